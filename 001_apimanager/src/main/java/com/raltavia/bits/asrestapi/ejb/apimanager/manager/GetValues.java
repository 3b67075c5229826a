/*
 * Remote contract for a deal's billing product id and a table's distinct API ids.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface GetValues {
	Object getObject(String dealName);
	List<Integer> getAPIIDs(String tableName);
}
