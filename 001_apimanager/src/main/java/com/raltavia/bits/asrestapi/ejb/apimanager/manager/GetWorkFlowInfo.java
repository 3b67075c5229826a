package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRestAPIWorkFlow;

import java.util.List;

import javax.ejb.Remote;

/**
 * Remote interface for looking up the workflow steps of an API
 */
@Remote
public interface GetWorkFlowInfo {

	/**
	 * Returns the workflow steps of the given API ordered by sequence
	 */
	public List<ASRestAPIWorkFlow> getWorkflow(int newApiID);
}
