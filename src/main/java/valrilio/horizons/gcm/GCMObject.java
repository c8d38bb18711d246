/*
 * Static holders for the messaging client, registration id and sender id, starting empty.
 */
package valrilio.horizons.gcm;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMObject {
	public static GoogleCloudMessaging gcm = null;
	public static String regid = "";
	public static String SENDER_ID = "";
}
