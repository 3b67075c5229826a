package com.raltavia.bits.asrestapi.ejb.apimanager.dto;

import java.io.Serializable;

/**
 * Time zone of a site as looked up by GetUsageBean: the zone abbreviation, the hour added for
 * daylight saving time now, and whether the zone observes DST at all.
 */
public class TimeZoneInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String timeZone;

	private int dstOffSet;

	private boolean dst;

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getDstOffSet() {
		return dstOffSet;
	}

	public void setDstOffSet(int dstOffSet) {
		this.dstOffSet = dstOffSet;
	}

	public void setDst(boolean dst) {
		this.dst = dst;
	}

}
