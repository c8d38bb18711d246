/*
 * Static, process-wide profile values with no methods; each field keeps whatever was last written
 * to it. CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE is a fixed request code of 100.
 */
package valrilio.horizons.objects;

import android.net.Uri;

public class Profile {
	
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static Uri fileUri = null;
	public static int finishedModuleCount2 = 0;
	public static String thirtydaysres = "";
	public static int activitycount = 0;
	public static int finishedModuleCount = 0;
	public static int starCount = 0;
	public static String gpa = "";
	public static int selfRank = 0;
	public static int isbackfromactivity = 0;
	public static int progressBlock = 0;
	public static int progressStar = 0;
	public static String version ="";
	public static String osVersion = "";
}
