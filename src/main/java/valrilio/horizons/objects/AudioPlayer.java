package valrilio.horizons.objects;

import android.media.MediaPlayer;

/**
 * The one player for module audio, shared by the course page and the Back handling. Null while
 * nothing plays.
 */
public class AudioPlayer {

	public static MediaPlayer mediaPlayer = null;
}
