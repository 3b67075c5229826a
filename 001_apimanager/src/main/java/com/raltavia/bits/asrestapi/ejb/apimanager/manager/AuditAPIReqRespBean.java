/*
 * Stores one audit record per call through JPA and reports the outcome to the caller as a plain
 * string.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRESTAPIAudit;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class AuditAPIReqRespBean implements AuditAPIReqResp {
	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;

	/**
	 * Returns "success" once persist accepts the object, or else the exception's toString; a
	 * database error found later, at flush or commit, can still reach the caller.
	 */
	@Override
	public String auditReqResp(ASRESTAPIAudit auditobj) {
		try{
			em.persist(auditobj);
			return "success";			
		}
		catch(Exception e){
			return e.toString();
		}
	}
}
