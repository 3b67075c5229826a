/*
 * Applies edits to the API parameter and workflow tables, each write taking its JSON request as a
 * string and running in a transaction of its own. Updates and deletes build native SQL keyed by
 * COLUMN_ID, while inserts map each element of a LIST array onto an entity and persist it. A read
 * returns distinct id-name strings from a named table. The writes catch their exceptions, log them
 * and answer "FAIL", and the read answers null on failure. A table name reaches SQL text only
 * after it passes TABLE_NAME or equals one of two fixed names.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.APIParameters;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRestAPIWorkFlow;

import java.util.List;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@Stateless
public class DashBoardTranscationsBean implements DashBoardTranscations{		
	
	private static final Logger logger = Logger.getLogger(DashBoardTranscationsBean.class);
	/**
	 * Accepts an identifier that starts with a letter, followed by letters, digits, _, $ or #,
	 * with at most one dot-qualified part: "DSSUSER.AS_RESTAPI_WORKFLOW" passes, while "a.b.c" and
	 * "T1; X" do not.
	 */
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");

	/**
	 * Returns the name unchanged when it matches TABLE_NAME; the exception it throws otherwise is
	 * caught by deleteDB and becomes "FAIL".
	 */
	private static String checkTableName(String name) {
		if (name == null || !TABLE_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid table name: " + name);
		}
		return name;
	}
	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public String updateDB(String input) {
		try{
			JSONObject obj = new JSONObject(input);
			logger.debug("UpdateDB() : INPUT "+input);
			String query ="";			
			// text values bound to the positional parameters ?1..?n of the query
			Object[] values = new Object[0];
			// TNAME enters the SQL only after it equals one of the two known table names, ignoring
			// case; any other name leaves both query and values empty.
			if(obj.getString("TNAME").equalsIgnoreCase("AS_RESTAPI_PARAMETERS"))
			{
				query = "UPDATE "+obj.getString("TNAME")+" SET PARAMETER_NAME =?1"+
				",FIELD_NAME=?2"+
				",OPERATION_TYPE ='"+obj.getJSONObject("UpdateList").optInt("type", 0)+
				"',REGEX=?3"+
				",TRAVERSE_PATH=?4"+
				",DEFAULT_VALUE=?5"+
				",POST_BODY='"+obj.getJSONObject("UpdateList").optInt("postBody", 0)+
				"',OPTIONAL_PARENT=?6"+
				",MANDATORY=?7"+
				",PARENTS=?8"+
				",POSITION=?9"+
				" WHERE COLUMN_ID = '"+obj.getJSONObject("UpdateList").getInt("columnid")+"'";
				// Order must follow ?1..?9 in the query above: the first entry fills
				// PARAMETER_NAME and the ninth, read from key index, fills POSITION. Missing keys
				// bind as empty strings.
				values = new Object[]{
					obj.getJSONObject("UpdateList").optString("parameterName"),
					obj.getJSONObject("UpdateList").optString("fieldName"),
					obj.getJSONObject("UpdateList").optString("regex",""),
					obj.getJSONObject("UpdateList").optString("traversePath",""),
					obj.getJSONObject("UpdateList").optString("defalutValue",""),
					obj.getJSONObject("UpdateList").optString("optionalParent",""),
					obj.getJSONObject("UpdateList").optString("mandatory",""),
					obj.getJSONObject("UpdateList").optString("parents",""),
					obj.getJSONObject("UpdateList").optString("index","")
				};
			}
			else if(obj.getString("TNAME").equalsIgnoreCase("AS_RESTAPI_WORKFLOW"))
			{
				query = "UPDATE "+obj.getString("TNAME")+" SET API_NAME =?1"+
				",REFERENCE_API=?2"+
				",SEQUENCE ='"+obj.getJSONObject("UpdateList").optInt("sequence", 0)+
				"',API_URL=?3"+
				",INPUT_PARAMETERS=?4"+
				",PARAMETERS_TO_CHECK=?5"+
				",HTTP_METHOD=?6"+
				",PATH_PARAMS=?7"+
				" WHERE COLUMN_ID = '"+obj.getJSONObject("UpdateList").getInt("columnid")+"'"; 				
				// Fills ?1..?7 in order; HTTP_METHOD falls back to "POST" when httpMethod is
				// absent, and SEQUENCE above defaults to 0.
				values = new Object[]{
					obj.getJSONObject("UpdateList").optString("apiName"),
					obj.getJSONObject("UpdateList").optString("refAPI"),
					obj.getJSONObject("UpdateList").optString("apiURL",""),
					obj.getJSONObject("UpdateList").optString("inputParams",""),
					obj.getJSONObject("UpdateList").optString("checkParam",""),
					obj.getJSONObject("UpdateList").optString("httpMethod","POST"),
					obj.getJSONObject("UpdateList").optString("pathParams","")
				};
			}
			Query queryToUpdate = em.createNativeQuery(query);			
			for(int i=0;i<values.length;i++)
			{
				// Query positions start at 1, so values[0] goes to ?1.
				queryToUpdate.setParameter(i+1, values[i]);
			}
			logger.debug("UpdateDB() : QUERY "+query);
			int results = queryToUpdate.executeUpdate();				
			// A COLUMN_ID that matches no row updates zero rows and is reported as "FAIL", the
			// same answer an exception gives.
			if(results > 0 ){
				logger.debug("UpdateDB() : Return Success"+results);
				return "SUCCESS";
			}
			logger.debug("UpdateDB() : Return Fail"+results);
			return "FAIL";
		}
		catch(Exception e){
			logger.error("UpdateDB() : Exception");
			logger.error(e.getMessage());			
			return "FAIL";
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public String deleteDB(String input) {
		try{
			logger.debug("DeleteDB() : INPUT "+input);
			JSONObject obj = new JSONObject(input);
			String tname = checkTableName(obj.getString("TNAME"));
			int columnid = obj.getInt("COLUMNID");
			
			String query = "DELETE "+tname+" WHERE COLUMN_ID = '"+columnid+"'";
			logger.debug("DeleteDB() : QUERY "+query);
			Query queryToDelete = em.createNativeQuery(query);
			int results = queryToDelete.executeUpdate();				
			// Zero deleted rows, for example when the id was already removed, returns "FAIL".
			if(results > 0 ){
				logger.debug("DeleteDB() : Return Success "+results);
				return "SUCCESS";
			}
			logger.debug("DeleteDB() : Return Fail "+results);
			return "FAIL";
		}
		catch(Exception e){			
			logger.error("DeleteDB() : Exception ");
			logger.error(e.getMessage());			
			return "FAIL";
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public String insertAPIParameters(String input) {
		try{			
			JSONObject obj = new JSONObject(input);
			logger.debug("InsertAPIParameters() : Input "+input);
			JSONArray array = obj.getJSONArray("LIST");
			for(int i=0;i<array.length();i++)
			{
				APIParameters param = new APIParameters();
				JSONObject jobj = array.getJSONObject(i);
				param.setApiID(jobj.optInt("apiID"));
				param.setApiName(jobj.optString("apiName"));
				param.setParameterName(jobj.optString("parameterName"));
				param.setFieldName(jobj.optString("fieldName"));				
				param.setType(jobj.optInt("type"));
				param.setRegex(jobj.optString("regex"));
				param.setTraversePath(jobj.optString("traversePath"));
				param.setDefalutValue(jobj.optString("defaultValue"));
				param.setPostBody(jobj.optInt("postBody"));
				param.setOptionalParent(jobj.optString("optionalParent") );
				param.setMandatory(jobj.optString("mandatory"));
				param.setParents(jobj.optString("parents"));
				param.setPosition(jobj.optString("position"));
				logger.debug("InsertAPIParameters() : INSERTING  ROW : "+param.toString());
				// Persist only queues the row; the insert is written at flush or commit, so a
				// database error can surface after this method has already returned "SUCCESS".
				em.persist(param);				
			}
			return "SUCCESS";
		}
		catch(Exception e){
			// When a later element is malformed, its JSONException is caught here, and rows
			// persisted for earlier elements stay in this method's transaction.
			logger.error("InsertAPIParameters() : Exception");
			logger.error(e.getMessage());
			return "FAIL";
		}
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public String insertworkflowInfo(String input) {
		try{			
			JSONObject obj = new JSONObject(input);
			JSONArray array = obj.getJSONArray("LIST");
			logger.debug("InsertWorkFlowInfo() : Input"+input);
			for(int i=0;i<array.length();i++)
			{				
				JSONObject jobj = array.getJSONObject(i);
				ASRestAPIWorkFlow param = new ASRestAPIWorkFlow();
				param.setApiID(jobj.optInt("apiID"));
				param.setApiName(jobj.optString("apiName"));
				param.setRefAPI(jobj.optString("refAPI"));
				param.setSequence(jobj.optInt("sequence"));
				param.setApiURL(jobj.optString("apiURL"));
				param.setInputParams(jobj.optString("inputParams"));
				param.setCheckParam(jobj.optString("checkParam"));
				param.setHttpMethod(jobj.optString("httpMethod"));
				param.setPathParams(jobj.optString("pathParams"));
				logger.debug("InsertWorkFlowInfo() : INSERTING ROw : "+param.toString());
				em.persist(param);
			}			
			return "SUCCESS";			
		}
		catch(Exception e){		
			logger.error("InsertWorkFlowInfo() : Exception");
			logger.error(e.getMessage());			
			return "FAIL";
		}
	}
	
	/**
	 * Runs in the caller's transaction, unlike the writes. Returns null both for a name rejected
	 * by TABLE_NAME and for a query error, so the result alone does not tell the two cases apart.
	 */
	@Override
	public List<Object> getAPIIDS (String tableName)
	{
		logger.debug("GETAPIID() : Table Name "+tableName);
		if(tableName == null || !TABLE_NAME.matcher(tableName).matches())
		{
			logger.error("GetAPIID : Returning null");
			return null;
		}
		// DISTINCT applies to the whole concatenated value, so each row is one string: API_ID 7
		// with API_NAME "Quote" gives "7-Quote", and two names under one id give two rows.
		String query = "SELECT DISTINCT(API_ID) || '-' || API_NAME FROM "+tableName;
		logger.debug("GETAPIID() : QUERY "+query);
		try{
			Query nativeQuery = em.createNativeQuery(query);
			List<Object> list = nativeQuery.getResultList();
			logger.debug("GetAPIID() : Returned List");
			for(int i=0;i<list.size();i++)
			{
				logger.debug(list.get(i));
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
