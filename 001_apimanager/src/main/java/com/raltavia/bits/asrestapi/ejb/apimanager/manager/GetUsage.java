/*
 * Remote contract for per-day and per-hour usage totals of a device over a date range shifted by
 * an hour offset, plus a site's time-zone offset.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.manager;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.JupiterUsage;

import java.util.List;

import javax.ejb.Remote;

@Remote
public interface GetUsage {
	List<JupiterUsage> getDailyUsage(String san, String startDate, String endDate,int offSet);
	List<JupiterUsage> getHourlyUsage(String san, String startDate, String endDate, int offSet);
	int getHNSTimeZoneInfo(String san);
}
