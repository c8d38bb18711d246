package valrilio.horizons.objects;

/**
 * The video URL MYSTUVideoActivity plays, set before it starts.
 */
public class MYSTUVideo {

	public static String currentVideo = "";
}
