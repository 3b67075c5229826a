/*
 * Stand-in for Oracle behaviour that H2 (in MODE=Oracle) lacks; not part of the product.
 * Switched on only by the container property
 * ASRestEasyDS.hibernate.session_factory.statement_inspector=stubs.oracle.OracleSqlInspector,
 * it rewrites two Oracle constructs in the SQL before H2 sees it:
 * - "(... )/24)": Oracle divides as decimals, H2 divides integers as integers, so the division is
 *   made a decimal one;
 * - "extract(timezone_abbr from SYSTIMESTAMP at time zone 'Zone')", which H2 refuses, becomes
 *   ORA_TZ_ABBR('Zone'), the H2 function that h2-init.sql registers for timeZoneAbbreviation.
 */
package stubs.oracle;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import org.hibernate.resource.jdbc.spi.StatementInspector;

public class OracleSqlInspector implements StatementInspector {

	private static final long serialVersionUID = 1L;

	private static final Pattern HOURS_TO_DAYS = Pattern.compile("\\)/24\\)");

	private static final Pattern TIMEZONE_ABBR = Pattern.compile(
			"extract\\(timezone_abbr\\s+from\\s+SYSTIMESTAMP\\s+at\\s+time\\s+zone\\s+('[^']*')\\)",
			Pattern.CASE_INSENSITIVE);

	@Override
	public String inspect(String sql) {
		// Only the exact text ")/24)" becomes decimal; other integer divisions stay integer in H2,
		// unlike Oracle.
		String decimal = HOURS_TO_DAYS.matcher(sql).replaceAll(")/24.0)");
		return TIMEZONE_ABBR.matcher(decimal).replaceAll("ORA_TZ_ABBR($1)");
	}

	/**
	 * The abbreviation of the named zone at the current time, as Oracle's TIMEZONE_ABBR gives it,
	 * e.g. "EST" or "EDT" for US/Eastern.
	 */
	public static String timeZoneAbbreviation(String zone) {
		return ZonedDateTime.now(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("zzz", Locale.US));
	}
}
