/*
 * Remote contract that edits the parameter and workflow tables from JSON strings and lists API ids
 * paired with names.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface DashBoardTranscations {
	String updateDB(String input);
	String deleteDB (String input);
	String insertAPIParameters(String input);
	String insertworkflowInfo (String input);
	List<Object> getAPIIDS (String tableName);
}
