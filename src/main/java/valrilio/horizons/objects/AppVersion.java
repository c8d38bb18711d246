/*
 * Static holder for a version code and name, starting at 0 and empty.
 */
package valrilio.horizons.objects;

public class AppVersion {

	public static int versionCode = 0;
	public static String versionName = "";
	
}
