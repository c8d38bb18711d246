/*
 * Returns the current time as a 17-digit local string from year down to milliseconds, or as epoch
 * milliseconds.
 */
package valrilio.horizons.functions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeManager {
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");  
	private static Calendar c = Calendar.getInstance();
	public static String getCurrentTime(){
		c = Calendar.getInstance();
		return sdf.format(c.getTime());
	}
	
	public static long getCurrentTimeStamp(){
		return System.currentTimeMillis();
		
	}
}
