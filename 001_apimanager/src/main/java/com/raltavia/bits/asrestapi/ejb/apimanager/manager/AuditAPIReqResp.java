/*
 * Remote contract for saving a request/response audit record and getting back a status string.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRESTAPIAudit;

import javax.ejb.Remote;

@Remote
public interface AuditAPIReqResp {
	String auditReqResp(ASRESTAPIAudit auditobj);
}
