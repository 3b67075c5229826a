/*
 * Loads the stored parameter rows of one API, ordered by Columnid, through a query built from the
 * int apiID.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.APIParameters;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Stateless
public class GetReqRespParamsBean implements GetReqRespParams {

	private static final Logger logger = Logger.getLogger(GetReqRespParamsBean.class);
	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;

	
	/**
	 * A failed query returns null, while an API with no rows returns an empty list, so null
	 * signals an error.
	 */
	@Override
	public List<APIParameters> getParams(int apiID) {
		try{		
			
			String ejbQL="From APIParameters p where p.apiID="+apiID+" Order by p.Columnid";
	        Query query = em.createQuery(ejbQL);	        
	        return query.getResultList();
		}
		catch(Exception e){
			logger.error("GetParams() : Exception");
			logger.error(e.getMessage());
			return null;
		}
	}
	
	
}
