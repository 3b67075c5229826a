/*
 * Answers two lookups through native SQL: the billing product id priced for a named deal, and the
 * distinct API_ID values of a table whose name matches TABLE_NAME. Both return null instead of
 * throwing when their query fails, and getObject also returns null when no deal matches.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

@Stateless
public class GetValuesBean implements GetValues{
	
	private static final Logger logger = Logger.getLogger(GetReqRespParamsBean.class);
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");
	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;
	
	@Override
	public Object getObject(String dealName)
	{
		// ROWNUM = 1 keeps a single row, so getSingleResult sees at most one, and no ORDER BY
		// decides which pricing row that is. No match makes getSingleResult throw, and the catch
		// turns that into null.
		String query = "SELECT b.BILLING_PRODUCT_ID FROM BILLING_DEAL a, BILLING_DEAL_PRICING b WHERE a.BILLING_DEAL_ID=b.BILLING_DEAL_ID " +
		"AND a.BILLING_DEAL_NM =?1 AND ROWNUM =1";
		logger.debug("GetValuesBean : Query to be fectched "+query);
		Query nativeQuery = em.createNativeQuery(query);
		nativeQuery.setParameter(1, dealName);
		try{
			Object obj = nativeQuery.getSingleResult();
			logger.debug("GetValuesBean : Returning "+obj);
			return obj;
		}
		catch(Exception e){	
			logger.error("GetValuesBean : Returning null");
			logger.error("GetValuesBean : "+e.getMessage());
			return null;
		}
	}
	
	@Override
	public List<Integer> getAPIIDs (String tableName)
	{
		logger.debug("GetAPIID : In GET");
		if(tableName == null || !TABLE_NAME.matcher(tableName).matches())
		{
			logger.error("GetAPIID : Returning null");
			return null;
		}
		String query = "SELECT DISTINCT(API_ID) FROM "+tableName;
		logger.debug("GetAPIID() : Query to be fectched "+query);
		Query nativeQuery = em.createNativeQuery(query);		
		try{
			List<Integer> list = new ArrayList<>();
			for(Object o : nativeQuery.getResultList())
			{
				// The cast expects each API_ID as a BigDecimal. intValueExact accepts 12 or 12.0
				// but throws for 12.5 or a value beyond int range, and a null id fails here too;
				// any of these makes the whole call return null.
				BigDecimal bd = (BigDecimal) o;
				list.add(bd.intValueExact());
			}
			logger.debug("GetAPIID : Returning list of size"+list.size());
			return list;
		}
		catch(Exception e){	
			logger.error("GetAPIID : Returning null");
			logger.error("GetAPIID : "+e.getMessage());
			return null;
		}
	}
}
