package valrilio.horizons.objects;

/**
 * The display size in pixels, set by LoginActivity.
 */
public class Screen {

	public static int width = 0;
	public static int height = 0;
}
