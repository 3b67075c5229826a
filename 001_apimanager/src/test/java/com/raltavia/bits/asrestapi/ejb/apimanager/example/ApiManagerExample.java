package com.raltavia.bits.asrestapi.ejb.apimanager.example;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.APIParameters;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRESTAPIAudit;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.ASRestAPIWorkFlow;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.JupiterUsage;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.AuditAPIReqResp;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.DashBoardTranscations;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.GetReqRespParams;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.GetUsage;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.GetValues;
import com.raltavia.bits.asrestapi.ejb.apimanager.manager.GetWorkFlowInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.NamingException;

import stubs.oracle.OracleSqlInspector;

/**
 * Boots the module in the embeddable EJB container over H2 in Oracle mode (the stand-in for
 * Oracle), adds a few rows to the tables that the module only reads, looks each bean up through
 * JNDI and calls each job once, printing what comes back.
 */
public class ApiManagerExample {

	/** Starts the container with the module over the named in-memory database. */
	public static EJBContainer start(String database) {
		Properties p = new Properties();
		p.put("ASRestEasyDB", "new://Resource?type=DataSource");
		p.put("ASRestEasyDB.JdbcDriver", "org.h2.Driver");
		p.put("ASRestEasyDB.JdbcUrl", url(database));
		p.put("ASRestEasyDB.JtaManaged", "true");
		p.put("tomee.jpa.cdi", "false");
		p.put("ASRestEasyDS.javax.persistence.schema-generation.database.action", "create");
		p.put("ASRestEasyDS.javax.persistence.schema-generation.create-source", "script");
		p.put("ASRestEasyDS.javax.persistence.schema-generation.create-script-source", "META-INF/schema.sql");
		p.put("ASRestEasyDS.hibernate.session_factory.statement_inspector", OracleSqlInspector.class.getName());
		return EJBContainer.createEJBContainer(p);
	}

	public static String url(String database) {
		return "jdbc:h2:mem:" + database
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:stubs/oracle/h2-init.sql'";
	}

	/** The bean behind a remote interface, at java:global/001_apimanager/NameBean!Name. */
	@SuppressWarnings("unchecked")
	public static <T> T bean(EJBContainer container, Class<T> type) throws NamingException {
		return (T) container.getContext()
				.lookup("java:global/001_apimanager/" + type.getSimpleName() + "Bean!" + type.getName());
	}

	public static void execute(String database, String... statements) throws SQLException {
		try (Connection connection = DriverManager.getConnection(url(database), "sa", "");
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		EJBContainer container = start("example");
		try {
			execute("example",
					"INSERT INTO BILLING_DEAL VALUES (1, 'GOLD-50')",
					"INSERT INTO BILLING_DEAL_PRICING VALUES (1, 5001)",
					"INSERT INTO DSSUSER.SITE VALUES ('SAN100', 5, '10001-2345')",
					"INSERT INTO DSSUSER.SITE VALUES ('SAN200', 5, '85001')",
					"INSERT INTO DSSUSER.HNS_TIME_ZONES VALUES (1, 'EST', 'Y', '10001')",
					"INSERT INTO DSSUSER.HNS_TIME_ZONES VALUES (2, 'MST', 'N', '85001')",
					"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN100', DATE '2026-12-10', '02:00', 800, 80, 5, 0)",
					"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN100', DATE '2026-12-10', '10:00', 100, 10, 60, 0)",
					"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN100', DATE '2026-12-10', '11:00', 200, 20, 30, 1)",
					"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN100', DATE '2026-12-11', '03:00', 400, 40, 15, 0)",
					"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN100', DATE '2026-12-11', '09:00', 300, 30, 10, 0)");

			System.out.println("auditReqResp: " + bean(container, AuditAPIReqResp.class)
					.auditReqResp(new ASRESTAPIAudit("12/10/2026", "example", "GET", "{\"san\":\"SAN100\"}", "{}", "12/10/2026")));

			DashBoardTranscations dashboard = bean(container, DashBoardTranscations.class);
			System.out.println("insertAPIParameters: " + dashboard.insertAPIParameters("{\"LIST\":["
					+ "{\"apiID\":7,\"apiName\":\"getUsage\",\"parameterName\":\"san\",\"fieldName\":\"SAN\",\"mandatory\":\"Y\",\"position\":\"1\"},"
					+ "{\"apiID\":7,\"apiName\":\"getUsage\",\"parameterName\":\"from\",\"fieldName\":\"FROM\",\"defaultValue\":\"12012026\",\"position\":\"2\"}]}"));
			System.out.println("insertworkflowInfo: " + dashboard.insertworkflowInfo("{\"LIST\":["
					+ "{\"apiID\":7,\"apiName\":\"getUsage\",\"refAPI\":\"getSite\",\"sequence\":2,\"apiURL\":\"/usage\",\"httpMethod\":\"GET\"},"
					+ "{\"apiID\":7,\"apiName\":\"getUsage\",\"refAPI\":\"login\",\"sequence\":1,\"apiURL\":\"/login\",\"httpMethod\":\"POST\"}]}"));

			GetReqRespParams params = bean(container, GetReqRespParams.class);
			APIParameters first = params.getParams(7).get(0);
			System.out.println("updateDB: " + dashboard.updateDB("{\"TNAME\":\"AS_RESTAPI_PARAMETERS\",\"UpdateList\":{\"columnid\":"
					+ first.getColumnid() + ",\"parameterName\":\"siteId\",\"fieldName\":\"SITE_ID\",\"mandatory\":\"Y\",\"index\":\"1\"}}"));
			System.out.println("getParams(7):");
			for (APIParameters parameter : params.getParams(7)) {
				System.out.println("  " + parameter);
			}

			System.out.println("getWorkflow(7):");
			for (ASRestAPIWorkFlow step : bean(container, GetWorkFlowInfo.class).getWorkflow(7)) {
				System.out.println("  " + step.getSequence() + " " + step.getRefAPI() + " " + step.getHttpMethod() + " " + step.getApiURL());
			}
			System.out.println("getAPIIDS(AS_RESTAPI_WORKFLOW): " + dashboard.getAPIIDS("AS_RESTAPI_WORKFLOW"));

			GetValues values = bean(container, GetValues.class);
			System.out.println("getAPIIDs(AS_RESTAPI_PARAMETERS): " + values.getAPIIDs("AS_RESTAPI_PARAMETERS"));
			System.out.println("getObject(GOLD-50): " + values.getObject("GOLD-50"));
			System.out.println("deleteDB: " + dashboard.deleteDB("{\"TNAME\":\"AS_RESTAPI_PARAMETERS\",\"COLUMNID\":" + first.getColumnid() + "}"));

			GetUsage usage = bean(container, GetUsage.class);
			int offset = usage.getHNSTimeZoneInfo("SAN100");
			System.out.println("getHNSTimeZoneInfo(SAN100): " + offset);
			System.out.println("getHNSTimeZoneInfo(SAN200): " + usage.getHNSTimeZoneInfo("SAN200"));
			System.out.println("getHNSTimeZoneInfo(UNKNOWN): " + usage.getHNSTimeZoneInfo("UNKNOWN"));
			System.out.println("getDailyUsage(SAN100, 12102026, 12112026, " + offset + "):");
			for (JupiterUsage row : usage.getDailyUsage("SAN100", "12102026", "12112026", offset)) {
				System.out.println("  " + row.getCollectionDate() + " " + row.getCollectionStartTime() + " down=" + row.getAggBytesDownload()
						+ " up=" + row.getAggBytesUpload() + " minutes=" + row.getMinutesUsed() + " throttled=" + row.getCurrentVolUsageThrot());
			}
			System.out.println("getHourlyUsage(SAN100, 12102026, 12112026, " + offset + "):");
			for (JupiterUsage row : usage.getHourlyUsage("SAN100", "12102026", "12112026", offset)) {
				System.out.println("  " + row.getCollectionDate() + " down=" + row.getAggBytesDownload() + " up=" + row.getAggBytesUpload()
						+ " minutes=" + row.getMinutesUsed() + " throttled=" + row.getCurrentVolUsageThrot());
			}
		} finally {
			container.close();
		}
	}
}
