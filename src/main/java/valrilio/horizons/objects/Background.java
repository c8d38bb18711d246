/*
 * Static holder for two drawable resource ids that callers can reassign.
 */
package valrilio.horizons.objects;

import valrilio.horizons.R;

public class Background {

	public static int bgId = R.drawable.screen_bg_01;
	public static int bgId_login = R.drawable.screen_bg_01_logout;
	
}
