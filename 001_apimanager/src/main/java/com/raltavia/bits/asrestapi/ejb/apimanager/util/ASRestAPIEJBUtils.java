/*
 * Converts a time zone abbreviation plus its daylight-saving shift into a whole-hour offset from
 * UTC.
 */
package com.raltavia.bits.asrestapi.ejb.apimanager.util;

import com.raltavia.bits.asrestapi.ejb.apimanager.dto.TimeZoneInfo;

public class ASRestAPIEJBUtils {

	public static int getTimeZoneOffset(TimeZoneInfo timeZoneInfo) {
		int timeZoneOffSet = 0;

		if (timeZoneInfo != null) {
			// Method to do conversions based upon TimeZone String
			String timeZone = timeZoneInfo.getTimeZone();
			// Any code other than the four cases leaves the offset at 0, as a null argument does.
			switch (timeZone) {
				case "EST":
					// For example, EST with a DST offset of 1 gives -5 + 1 = -4.
					timeZoneOffSet = -5 + timeZoneInfo.getDstOffSet();
					break;
				case "CST":
					timeZoneOffSet = -6 + timeZoneInfo.getDstOffSet();
					break;
				case "MST":
					timeZoneOffSet = -7 + timeZoneInfo.getDstOffSet();
					break;
				case "PST":
					timeZoneOffSet = -8 + timeZoneInfo.getDstOffSet();
					break;
			}
		}

		return timeZoneOffSet;
	}
}
