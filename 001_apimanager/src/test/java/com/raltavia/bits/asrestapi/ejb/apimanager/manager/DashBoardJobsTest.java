package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import static com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample.bean;
import static com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.APIParameters;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRESTAPIAudit;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRestAPIWorkFlow;
import com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.embeddable.EJBContainer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit, dashboard, parameter, workflow and value jobs through the container. */
class DashBoardJobsTest {

	private static final String DB = "dashboard";
	private static EJBContainer container;
	private static DashBoardTranscations dashboard;

	@BeforeAll
	static void start() throws Exception {
		container = ApiManagerExample.start(DB);
		dashboard = bean(container, DashBoardTranscations.class);
	}

	@AfterAll
	static void stop() {
		container.close();
	}

	/** The first column of each row that the query returns. */
	private static List<Object> column(String sql) throws Exception {
		List<Object> values = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(ApiManagerExample.url(DB), "sa", "");
				ResultSet rows = connection.createStatement().executeQuery(sql)) {
			while (rows.next()) {
				values.add(rows.getObject(1));
			}
		}
		return values;
	}

	private static String parameter(int apiID, String name, String position) {
		return "{apiID:" + apiID + ",apiName:'api" + apiID + "',parameterName:'" + name + "',fieldName:'" + name.toUpperCase()
				+ "',type:1,defaultValue:'d',mandatory:'Y',position:'" + position + "'}";
	}

	private static String step(int apiID, String refAPI, int sequence) {
		return "{apiID:" + apiID + ",apiName:'api" + apiID + "',refAPI:'" + refAPI + "',sequence:" + sequence
				+ ",apiURL:'/" + refAPI + "',httpMethod:'GET'}";
	}

	@Test
	void auditReqRespStoresRowWithSequenceId() throws Exception {
		String result = bean(container, AuditAPIReqResp.class)
				.auditReqResp(new ASRESTAPIAudit("12/01/2026", "audit-test", "POST", "{\"a\":1}", "{\"b\":2}", "12/02/2026"));

		assertEquals("success", result);
		assertEquals(List.of("{\"a\":1}|{\"b\":2}|POST"),
				column("SELECT API_REQUEST || '|' || API_RESPONSE || '|' || API_METHOD_TYPE FROM AS_RESTAPI_AUDIT WHERE API_SRC = 'audit-test'"));
		assertTrue(((BigDecimal) column("SELECT API_AUDIT_ID FROM AS_RESTAPI_AUDIT WHERE API_SRC = 'audit-test'").get(0)).intValue() > 0);
	}

	@Test
	void insertAPIParametersAddsEachRow() throws Exception {
		assertEquals("SUCCESS", dashboard.insertAPIParameters("{LIST:[" + parameter(11, "san", "1") + "," + parameter(11, "from", "2") + "]}"));

		assertEquals(List.of("san|SAN|1|d|1", "from|FROM|1|d|2"), column("SELECT PARAMETER_NAME || '|' || FIELD_NAME || '|' || OPERATION_TYPE"
				+ " || '|' || DEFAULT_VALUE || '|' || POSITION FROM AS_RESTAPI_PARAMETERS WHERE API_ID = 11 ORDER BY COLUMN_ID"));
	}

	@Test
	void insertworkflowInfoAddsEachStep() throws Exception {
		assertEquals("SUCCESS", dashboard.insertworkflowInfo("{LIST:[" + step(12, "login", 1) + "," + step(12, "getSite", 2) + "]}"));

		assertEquals(List.of("login|1|/login|GET", "getSite|2|/getSite|GET"), column("SELECT REFERENCE_API || '|' || SEQUENCE || '|' || API_URL"
				+ " || '|' || HTTP_METHOD FROM AS_RESTAPI_WORKFLOW WHERE API_ID = 12 ORDER BY COLUMN_ID"));
	}

	@Test
	void updateDBChangesParameterRow() throws Exception {
		dashboard.insertAPIParameters("{LIST:[" + parameter(13, "san", "1") + "]}");
		APIParameters row = bean(container, GetReqRespParams.class).getParams(13).get(0);

		assertEquals("SUCCESS", dashboard.updateDB("{TNAME:'AS_RESTAPI_PARAMETERS',UpdateList:{columnid:" + row.getColumnid()
				+ ",parameterName:'siteId',fieldName:'SITE_ID',type:4,regex:'[0-9]+',defalutValue:'x',postBody:1,mandatory:'N',index:'3'}}"));

		APIParameters updated = bean(container, GetReqRespParams.class).getParams(13).get(0);
		assertEquals("siteId SITE_ID 4 [0-9]+ x 1 N 3", updated.getParameterName() + " " + updated.getFieldName() + " " + updated.getType()
				+ " " + updated.getRegex() + " " + updated.getDefalutValue() + " " + updated.getPostBody() + " " + updated.getMandatory()
				+ " " + updated.getPosition());
	}

	@Test
	void updateDBChangesWorkflowRow() throws Exception {
		dashboard.insertworkflowInfo("{LIST:[" + step(14, "login", 1) + "]}");
		ASRestAPIWorkFlow row = bean(container, GetWorkFlowInfo.class).getWorkflow(14).get(0);

		assertEquals("SUCCESS", dashboard.updateDB("{TNAME:'as_restapi_workflow',UpdateList:{columnid:" + row.getColumnid()
				+ ",apiName:'api14',refAPI:'logout',sequence:5,apiURL:'/logout',pathParams:'id'}}"));

		ASRestAPIWorkFlow updated = bean(container, GetWorkFlowInfo.class).getWorkflow(14).get(0);
		assertEquals("logout 5 /logout POST id", updated.getRefAPI() + " " + updated.getSequence() + " " + updated.getApiURL() + " "
				+ updated.getHttpMethod() + " " + updated.getPathParams());
	}

	@Test
	void deleteDBRemovesRow() throws Exception {
		dashboard.insertAPIParameters("{LIST:[" + parameter(15, "san", "1") + "]}");
		int columnId = bean(container, GetReqRespParams.class).getParams(15).get(0).getColumnid();

		assertEquals("SUCCESS", dashboard.deleteDB("{TNAME:'AS_RESTAPI_PARAMETERS',COLUMNID:" + columnId + "}"));
		assertEquals(List.of(), column("SELECT COLUMN_ID FROM AS_RESTAPI_PARAMETERS WHERE API_ID = 15"));
	}

	@Test
	void getAPIIDSListsIdAndNameOfEachApi() throws Exception {
		execute(DB, "CREATE TABLE API_LIST (API_ID NUMBER, API_NAME VARCHAR2(32))",
				"INSERT INTO API_LIST VALUES (1, 'login')", "INSERT INTO API_LIST VALUES (1, 'login')", "INSERT INTO API_LIST VALUES (2, 'usage')");

		List<Object> apis = dashboard.getAPIIDS("API_LIST");
		apis.sort(null);
		assertEquals(List.of("1-login", "2-usage"), apis);
	}

	@Test
	void getParamsReturnsRowsOfOneApiInColumnIdOrder() throws Exception {
		dashboard.insertAPIParameters("{LIST:[" + parameter(16, "b", "2") + "," + parameter(16, "a", "1") + "," + parameter(17, "c", "1") + "]}");

		List<APIParameters> rows = bean(container, GetReqRespParams.class).getParams(16);
		assertEquals(List.of("b", "a"), List.of(rows.get(0).getParameterName(), rows.get(1).getParameterName()));
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).getColumnid() < rows.get(1).getColumnid());
	}

	@Test
	void getWorkflowReturnsStepsInSequenceOrder() throws Exception {
		dashboard.insertworkflowInfo("{LIST:[" + step(18, "third", 3) + "," + step(18, "first", 1) + "," + step(18, "second", 2) + "]}");

		List<String> steps = new ArrayList<>();
		for (ASRestAPIWorkFlow step : bean(container, GetWorkFlowInfo.class).getWorkflow(18)) {
			steps.add(step.getRefAPI());
		}
		assertEquals(List.of("first", "second", "third"), steps);
	}

	@Test
	void getObjectReturnsBillingProductOfDealOrNull() throws Exception {
		execute(DB, "INSERT INTO BILLING_DEAL VALUES (21, 'SILVER')", "INSERT INTO BILLING_DEAL_PRICING VALUES (21, 7001)");
		GetValues values = bean(container, GetValues.class);

		assertEquals(new BigDecimal(7001), values.getObject("SILVER"));
		assertNull(values.getObject("NO-SUCH-DEAL"));
	}

	@Test
	void getAPIIDsReturnsDistinctIdsAsIntegers() throws Exception {
		execute(DB, "CREATE TABLE API_IDS (API_ID NUMBER)", "INSERT INTO API_IDS VALUES (4)", "INSERT INTO API_IDS VALUES (4)",
				"INSERT INTO API_IDS VALUES (9)");

		List<Integer> ids = bean(container, GetValues.class).getAPIIDs("API_IDS");
		ids.sort(null);
		assertEquals(List.of(4, 9), ids);
	}

	@Test
	void tableNamesThatAreNotIdentifiersAreRefused() throws Exception {
		assertNull(dashboard.getAPIIDS("AS_RESTAPI_WORKFLOW; DROP TABLE BILLING_DEAL"));
		assertNull(bean(container, GetValues.class).getAPIIDs("A.B.C"));
		assertNull(bean(container, GetValues.class).getAPIIDs(null));
		assertEquals("FAIL", dashboard.deleteDB("{TNAME:'AS_RESTAPI_PARAMETERS WHERE 1=1 OR',COLUMNID:1}"));
	}

	@Test
	void updateOrDeleteOfNoRowFails() throws Exception {
		assertEquals("FAIL", dashboard.updateDB("{TNAME:'AS_RESTAPI_PARAMETERS',UpdateList:{columnid:999999,parameterName:'x'}}"));
		assertEquals("FAIL", dashboard.updateDB("{TNAME:'AS_RESTAPI_WORKFLOW',UpdateList:{columnid:999999,apiName:'x'}}"));
		assertEquals("FAIL", dashboard.deleteDB("{TNAME:'AS_RESTAPI_WORKFLOW',COLUMNID:999999}"));
	}

	@Test
	void inputThatIsNotJsonFails() throws Exception {
		assertEquals("FAIL", dashboard.insertAPIParameters("not json"));
		assertEquals("FAIL", dashboard.insertworkflowInfo("{LIST:"));
		assertEquals("FAIL", dashboard.updateDB(""));
		assertEquals("FAIL", dashboard.deleteDB("[1,2]"));
	}

	@Test
	void updateDBOfUnknownTableFails() throws Exception {
		assertEquals("FAIL", dashboard.updateDB("{TNAME:'BILLING_DEAL',UpdateList:{columnid:21,apiName:'x'}}"));
	}
}
