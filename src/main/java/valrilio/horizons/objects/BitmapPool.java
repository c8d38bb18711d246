/*
 * Holds one shared Bitmap in a static field, null until assigned.
 */
package valrilio.horizons.objects;

import android.graphics.Bitmap;

public class BitmapPool {

	public static Bitmap bp = null;	
	
}
