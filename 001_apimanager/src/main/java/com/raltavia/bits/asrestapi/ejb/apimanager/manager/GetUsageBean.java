/*
 * Reads usage totals for one device from DSSUSER.JUPITER_USAGE_V through native Oracle SQL and
 * works out an hour offset for a site's time zone. Both usage queries bind the device id to ?1 and
 * take MMDDYYYY date strings in ?2 and ?3. Each usage row is shifted by offSet hours before
 * filtering and grouping. getHNSTimeZoneInfo looks up the site's zone by ZIP code and hands it to
 * ASRestAPIEJBUtils.getTimeZoneOffset for the int result.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.HnsTimeZone;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.JupiterUsage;
import com.raltavia.bits.asrestapi.ejb.apimanager.dto.TimeZoneInfo;
import com.raltavia.bits.asrestapi.ejb.apimanager.util.ASRestAPIEJBUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class GetUsageBean implements GetUsage{
	@PersistenceContext(unitName = "ASRestEasyDS")
	public EntityManager em;

	/**
	 * Returns one row per collection date and shifted hour. The hour is the part of
	 * COLLECTION_START_TIME before ':' plus offSet, divided by 24 so it is added as a fraction of
	 * a day: "14:00" with offSet -5 adds 9/24 day, so StartHour is "09". The inner select reaches
	 * one day before startDate, so rows that the shift moves forward across midnight are still
	 * found. The outer filter then keeps shifted times from startDate midnight to endDate
	 * midnight. StartDate stays the unshifted collection date.
	 */
	public List<JupiterUsage> getDailyUsage(String san, String startDate, String endDate, int offSet) {
		List<JupiterUsage> usageList = null;
		// ?1 = san, ?2 = startDate, ?3 = endDate
		String query=	"SELECT TO_CHAR(COLLECTION_DATE, 'mm/dd/yyyy') AS StartDate, TO_CHAR(COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet +")/24), 'HH24') AS StartHour," +
								"SUM(AGG_BYTES_DOWNLOADED) AS Download,SUM(AGG_BYTES_UPLOADED) AS Upload,SUM(MINUTES_USED) AS ConnectMinute,MAX(CURRENT_VOL_USAGE_THROT_S) AS Fapped FROM " +
								"(SELECT COLLECTION_DATE ,COLLECTION_START_TIME,AGG_BYTES_DOWNLOADED,AGG_BYTES_UPLOADED,MINUTES_USED,CURRENT_VOL_USAGE_THROT_S FROM DSSUSER.JUPITER_USAGE_V " +
								"WHERE COLLECTION_DATE >= TO_DATE(TO_CHAR(TO_DATE(?2,'MMDDYYYY')-1,'dd-mm-yyyy'),'dd-mm-yyyy') AND COLLECTION_DATE <= " +
								"TO_DATE(TO_CHAR(TO_DATE(?3,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') AND Device_ID = ?1) " +
								"WHERE COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet + ")/24)>= " +
								"TO_DATE(TO_CHAR(TO_DATE(?2,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') AND COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet +")/24)" +
								"<= TO_DATE(TO_CHAR(TO_DATE(?3,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') AND 1 = 1 GROUP BY to_char(COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet +")/24), 'HH24'), COLLECTION_DATE " +
								"ORDER BY TO_CHAR(COLLECTION_DATE, 'mm/dd/yyyy'), TO_CHAR(COLLECTION_DATE + " +
								"((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet +")/24), 'HH24')";
		System.out.println("Query To be Fetched "+ query);
		// Relies on the mapping named JupiterDailyUsageMapping to turn each row into a
		// JupiterUsage; offSet is written into the SQL text as an int, while the three strings are
		// bound.
		Query queryJuDailyUsage=em.createNativeQuery(query,"JupiterDailyUsageMapping");
		queryJuDailyUsage.setParameter(1, san);
		queryJuDailyUsage.setParameter(2, startDate);
		queryJuDailyUsage.setParameter(3, endDate);
		usageList=queryJuDailyUsage.getResultList();
		return usageList;
	}
	
	
	
	/**
	 * Uses the same window and shift as getDailyUsage but groups by COLLECTION_DATE alone, so each
	 * row sums one whole day, and StartHour is the largest COLLECTION_START_TIME string of that
	 * day.
	 */
	@SuppressWarnings("unchecked")
	public List<JupiterUsage> getHourlyUsage(String san, String startDate, String endDate, int offSet) {
		System.out.println("Inside Method for Get Hourly Usage");
		// ?1 = san, ?2 = startDate, ?3 = endDate
		String query = 	"SELECT TO_CHAR(COLLECTION_DATE, 'mm/dd/yyyy') AS StartDate,MAX(COLLECTION_START_TIME) AS StartHour, " + 
						"SUM(AGG_BYTES_DOWNLOADED) AS Download,SUM(AGG_BYTES_UPLOADED) AS Upload,SUM(MINUTES_USED) AS ConnectMinute,MAX(CURRENT_VOL_USAGE_THROT_S) AS Fapped FROM " +
						"(SELECT COLLECTION_DATE,COLLECTION_START_TIME,AGG_BYTES_DOWNLOADED,AGG_BYTES_UPLOADED,MINUTES_USED,CURRENT_VOL_USAGE_THROT_S FROM DSSUSER.JUPITER_USAGE_V " +
						"WHERE COLLECTION_DATE >= TO_DATE(TO_CHAR(TO_DATE(?2,'MMDDYYYY')-1,'dd-mm-yyyy'),'dd-mm-yyyy') AND COLLECTION_DATE <= TO_DATE(TO_CHAR(TO_DATE(?3,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') AND " +
						"Device_ID = ?1) " +
						"WHERE COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet +")/24)>= TO_DATE(TO_CHAR(TO_DATE(?2,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') AND " +
						"COLLECTION_DATE + ((substr(COLLECTION_START_TIME, 1, instr(COLLECTION_START_TIME, ':') -1) + "+ offSet+")/24)<= TO_DATE(TO_CHAR(TO_DATE(?3,'MMDDYYYY'),'dd-mm-yyyy'),'dd-mm-yyyy') " +
						"AND 1 = 1 GROUP BY  COLLECTION_DATE ORDER BY " +
						"TO_CHAR(COLLECTION_DATE, 'mm/dd/yyyy')";
		
		System.out.println("Query to be Feteched "+query);
		Query queryJuHourlyUsage=em.createNativeQuery(query,"JupiterHourlyUsageMapping");
		queryJuHourlyUsage.setParameter(1, san);
		queryJuHourlyUsage.setParameter(2, startDate);
		queryJuHourlyUsage.setParameter(3, endDate);
		// Copies five fields of each mapped row into a fresh JupiterUsage; any other field keeps
		// the new object's default.
		List<JupiterUsage> usageArrayList=new ArrayList<JupiterUsage>();
		List<JupiterUsage> usageList=queryJuHourlyUsage.getResultList();
		for(JupiterUsage jupiterUsageHourly: usageList){
			JupiterUsage jupiterUsage= new JupiterUsage();
			jupiterUsage.setCollectionDate(jupiterUsageHourly.getCollectionDate());
			jupiterUsage.setAggBytesDownload(jupiterUsageHourly.getAggBytesDownload());
			jupiterUsage.setAggBytesUpload(jupiterUsageHourly.getAggBytesUpload());
			jupiterUsage.setMinutesUsed(jupiterUsageHourly.getMinutesUsed());
			jupiterUsage.setCurrentVolUsageThrot(jupiterUsageHourly.getCurrentVolUsageThrot());
			usageArrayList.add(jupiterUsage);
		}
		return usageArrayList;
	}
	
	/**
	 * Looks up the site with SAN ?1 by joining SITE rows of SITE_TYPE 5 to HNS_TIME_ZONES on the
	 * first five characters of the contact ZIP.
	 */
	@SuppressWarnings("unchecked")
	public int getHNSTimeZoneInfo(String san) {
		
		System.out.println("Inside Method for getHNSTimeZoneInfo");
		// DSTOffset is 1 only when HNSDST is 'Y' and the current US/Eastern abbreviation has 'D'
		// as its second letter, as in EDT. Every other case gives 0, so parseInt below sees only
		// "0" or "1".
		String query = "SELECT htz.HNSTIMEZONEID AS HNSTIMEZONEID,htz.HNSTimeZone AS HNSTimeZone,htz.HNSDST AS HNSDST, decode(htz.HNSDST, 'Y', 1, 0) * decode(substr(extract(timezone_abbr " +
					   "from SYSTIMESTAMP at time zone 'US/Eastern'), 2, 1), 'D', 1, 'S', 0, 0) AS DSTOffset FROM DSSUSER.SITE site, DSSUSER.HNS_TIME_ZONES htz " +
					   "WHERE site.SITE_TYPE = 5 AND  substr(site.SITE_CONTACT_ZIP_CD, 1, 5) = htz.HNSZipCode AND site.SAN=?1";
		System.out.println("Query to be Feteched "+query);
		// HNSTimeZoneMapping yields two-entry rows, with the HnsTimeZone entity first and the
		// DSTOffset value second.
		Query queryGetHNSTimeZoneInfo=em.createNativeQuery(query,"HNSTimeZoneMapping");
		queryGetHNSTimeZoneInfo.setParameter(1, san);
		List<Object[]> results = queryGetHNSTimeZoneInfo.getResultList();
		TimeZoneInfo timeZoneInfo=new TimeZoneInfo();
		if(!results.isEmpty()){
			// With several rows the last one wins; no row, an unknown site, takes the EST default.
			for(Iterator it=results.iterator();it.hasNext();){
			Object[] result = (Object[])it.next();
			HnsTimeZone hnsTimeZone = (HnsTimeZone) result[0];
			timeZoneInfo.setTimeZone(hnsTimeZone.getHnsTimeZone());
			timeZoneInfo.setDstOffSet(Integer.parseInt(result[1].toString()));
			// Only an exact "N" turns DST off; "Y", any other value or null keeps it on.
			if("N".equals(hnsTimeZone.getHnsDst())){
				timeZoneInfo.setDst(false);	
			}else{
				timeZoneInfo.setDst(true);	
			}
			}
		}else{
			//UNKNOWN TIME ZONE
			timeZoneInfo.setTimeZone("EST");
			timeZoneInfo.setDstOffSet(0);
			timeZoneInfo.setDst(true);
		}
		// The int offset is computed by ASRestAPIEJBUtils.getTimeZoneOffset from the zone name,
		// DST flag and DST offset set above.
		int offSet=ASRestAPIEJBUtils.getTimeZoneOffset(timeZoneInfo);
		System.out.println("Calculated value of timeZoneOffSet "+offSet);
		return offSet;
	}
}
