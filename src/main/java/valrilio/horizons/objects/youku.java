package valrilio.horizons.objects;

/**
 * The youku video YoukuActivity shows: the page URL and, when the server sends it, the HTML that
 * embeds the player.
 */
public class youku {

	public static String currentYoukuLink = "";
	public static String fullYoukuLink = "";
}
