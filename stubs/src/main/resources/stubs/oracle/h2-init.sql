-- Stand-in for Oracle, run by H2's INIT on each connection: the DSSUSER schema (an Oracle user)
-- and the function that OracleSqlInspector puts in place of Oracle's TIMEZONE_ABBR.
CREATE SCHEMA IF NOT EXISTS DSSUSER;
CREATE ALIAS IF NOT EXISTS ORA_TZ_ABBR FOR 'stubs.oracle.OracleSqlInspector.timeZoneAbbreviation';
