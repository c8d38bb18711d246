/*
 * Plays audio files from the cache folder through a player the caller supplies, and maps a member
 * id to a fixed picture or video file under the ProfilePic folder. Playback errors are logged and
 * swallowed, so callers get no signal that playback failed.
 */
package valrilio.horizons.functions;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Media {
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * `setDataSource` needs the player in its idle state, so a reused player must be reset first
	 * or the call throws and is only logged. `prepare()` runs synchronously on the calling thread.
	 */
	public static void playAudio(String filename, MediaPlayer mediaPlayer){
		try {
			String path = Link.cacheFile + File.separator + "audio" + File.separator; 
			path += filename;
			FileInputStream fis = new FileInputStream (path);
			// The player keeps its own copy of the descriptor, so the stream is closed in any case.
			try {
				FileDescriptor fd = fis.getFD();
				if(fd != null){
					mediaPlayer.setDataSource(fd);
					mediaPlayer.prepare();
					mediaPlayer.start();

				}
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			Log.e("Audio Player Error", e.toString());
		}
		
	}
	
	public static void pauseAudio(MediaPlayer mediaPlayer){
		mediaPlayer.pause();
	}
	
	/**
	 * For a type other than the two constants, `getOutputMediaFile` returns null and that null is
	 * passed to `Uri.fromFile`.
	 */
	public static Uri getOutputMediaFileUri(int type, int memberId){
		return Uri.fromFile(getOutputMediaFile(type, memberId));
	}
	
	/**
	 * The name depends only on the member id and type, e.g. member 42 with `MEDIA_TYPE_IMAGE`
	 * gives ProfilePic/42.jpg, so each new capture reuses the same file. No directory is created
	 * here.
	 */
	private static File getOutputMediaFile(int type, int memberId) {
		File mediaFile = null;
		
		@SuppressWarnings("unused")
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());  
        if(type == MEDIA_TYPE_IMAGE){
        	mediaFile = new File( Link.cacheFile + File.separator + "ProfilePic" + File.separator + memberId + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO){
        	mediaFile = new File( Link.cacheFile + File.separator + "ProfilePic" + File.separator + memberId + ".mp4");
        } else {
        	return null;
        }
        return mediaFile;
	}
}
