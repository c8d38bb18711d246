package valrilio.horizons.utils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeUtil {

	/**
	 * The id PlayerwYoutubeAPI plays.
	 */
	public static String currentYoutubeId = "";

	private static final Pattern ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/)([\\w-]+)");

	/**
	 * The video id in a watch?v=, youtu.be/ or embed/ URL. Any other text is returned as it is, so
	 * a bare id stays the id; null gives "".
	 */
	public static String getYoutubeID(String url, Context context) {
		if (url == null)
			return "";
		Matcher m = ID.matcher(url);
		return m.find() ? m.group(1) : url;
	}
}
