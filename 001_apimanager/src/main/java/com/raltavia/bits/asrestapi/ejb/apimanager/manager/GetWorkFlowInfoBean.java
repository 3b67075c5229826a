/*
 * Stateless EJB that reads the workflow rows of one API through the ASRestEasyDS persistence unit
 * and returns them sorted by sequence. Any exception is logged and null is returned in place of a
 * list.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRestAPIWorkFlow;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Stateless
public class GetWorkFlowInfoBean implements GetWorkFlowInfo {
	private static final Logger logger = Logger.getLogger(GetWorkFlowInfoBean.class);

	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;

	@Override
	public List<ASRestAPIWorkFlow> getWorkflow(int newApiID) {
		List<ASRestAPIWorkFlow> al = null;

		try {

			String ejbQL = "From ASRestAPIWorkFlow p where p.apiID=" + newApiID + "order by p.sequence";
			Query query = em.createQuery(ejbQL);

			al = query.getResultList();

		} catch (Exception e) {
			logger.error("GetParams() : Exception");
			logger.error(e.getMessage());
		}

		// Null means the query failed, while an empty list means the API has no workflow rows.
		return al;
	}
}
