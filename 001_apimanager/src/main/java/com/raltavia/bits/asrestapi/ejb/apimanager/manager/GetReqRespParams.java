/*
 * Remote contract for fetching the stored parameter definitions of one API by its numeric id.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.APIParameters;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface GetReqRespParams {

	List<APIParameters> getParams(int apiID);
	
	
}
