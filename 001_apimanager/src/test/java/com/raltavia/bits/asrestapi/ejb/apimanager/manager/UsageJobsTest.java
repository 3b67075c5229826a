package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import static com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample.bean;
import static com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.JupiterUsage;
import com.raltavia.bits.asrestapi.ejb.apimanager.example.ApiManagerExample;

import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.embeddable.EJBContainer;
import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The usage and time-zone jobs through the container. */
class UsageJobsTest {

	private static EJBContainer container;
	private static GetUsage usage;

	@BeforeAll
	static void start() throws Exception {
		container = ApiManagerExample.start("usage");
		usage = bean(container, GetUsage.class);
		execute("usage",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-09', '20:00', 9, 9, 9, 9)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-09', '22:00', 1, 2, 3, 0)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-10', '10:00', 10, 1, 5, 0)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-10', '10:00', 20, 2, 5, 1)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-10', '11:00', 40, 4, 7, 0)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-11', '20:00', 100, 10, 1, 0)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-11', '21:00', 200, 20, 2, 0)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN1', DATE '2026-12-11', '22:00', 9, 9, 9, 9)",
				"INSERT INTO DSSUSER.JUPITER_USAGE_V VALUES ('SAN2', DATE '2026-12-10', '10:00', 9, 9, 9, 9)",
				"INSERT INTO DSSUSER.HNS_TIME_ZONES VALUES (1, 'EST', 'Y', '10001')",
				"INSERT INTO DSSUSER.HNS_TIME_ZONES VALUES (2, 'MST', 'N', '85001')",
				"INSERT INTO DSSUSER.SITE VALUES ('SAN-NY', 5, '10001-0001')",
				"INSERT INTO DSSUSER.SITE VALUES ('SAN-AZ', 5, '85001')",
				"INSERT INTO DSSUSER.SITE VALUES ('SAN-OTHER', 4, '85001')");
	}

	@AfterAll
	static void stop() {
		container.close();
	}

	private static List<String> rows(List<JupiterUsage> usages) {
		List<String> rows = new ArrayList<>();
		for (JupiterUsage u : usages) {
			rows.add(u.getCollectionDate() + " " + u.getCollectionStartTime() + " " + u.getAggBytesDownload() + " "
					+ u.getAggBytesUpload() + " " + u.getMinutesUsed() + " " + u.getCurrentVolUsageThrot());
		}
		return rows;
	}

	@Test
	void getDailyUsageSumsEachDayAndShiftedHourInsideTheWindow() {
		// Shifted by 3 hours, 12/09 22:00 falls on 12/10 01:00 and 12/11 21:00 on the window's end,
		// 12/12 00:00; 12/09 20:00 and 12/11 22:00 fall outside it.
		assertEquals(List.of("12/09/2026 01 1 2 3 0", "12/10/2026 13 30 3 10 1", "12/10/2026 14 40 4 7 0",
				"12/11/2026 00 200 20 2 0", "12/11/2026 23 100 10 1 0"),
				rows(usage.getDailyUsage("SAN1", "12102026", "12122026", 3)));
	}

	@Test
	void getHourlyUsageTotalsEachDay() {
		assertEquals(List.of("12/09/2026 null 1 2 3 0", "12/10/2026 null 70 7 17 1", "12/11/2026 null 300 30 3 0"),
				rows(usage.getHourlyUsage("SAN1", "12102026", "12122026", 3)));
	}

	@Test
	void getHNSTimeZoneInfoGivesZoneOffsetWithDaylightSaving() {
		int eastern = ZoneId.of("US/Eastern").getRules().isDaylightSavings(Instant.now()) ? -4 : -5;

		assertEquals(eastern, usage.getHNSTimeZoneInfo("SAN-NY"));
		assertEquals(-7, usage.getHNSTimeZoneInfo("SAN-AZ"));
	}

	@Test
	void getHNSTimeZoneInfoGivesEstForUnknownSite() {
		assertEquals(-5, usage.getHNSTimeZoneInfo("NO-SUCH-SAN"));
		assertEquals(-5, usage.getHNSTimeZoneInfo("SAN-OTHER"));
	}

	@Test
	void usageMarshalsToXmlWithQueryAliasNames() throws Exception {
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(JupiterUsage.class).createMarshaller()
				.marshal(usage.getDailyUsage("SAN1", "12102026", "12122026", 3).get(1), xml);

		for (String element : List.of("<JupiterUsage>", "<StartDate>12/10/2026</StartDate>", "<StartHour>13</StartHour>", "<Download>30</Download>",
				"<Upload>3</Upload>", "<ConnectMinute>10</ConnectMinute>", "<Fapped>1</Fapped>")) {
			assertTrue(xml.toString().contains(element), xml.toString());
		}
	}
}
