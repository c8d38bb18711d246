/*
 * Shows a YouTube video for the current course module and reports to the server once it has
 * finished playing. onCreateView applies the language saved in shared preferences to the
 * resources, inflates the layout, and starts initialising the nested player fragment with this
 * class as listener. onInitializationSuccess locks the activity to portrait and loads
 * YouTubeUtil.currentYoutubeId unless the player was restored. When the video ends, the module is
 * marked viewed in the static course lists and postVideoFinish runs on a lazily created background
 * thread. A successful reply sends GOBACK to mHandler, which shows a Toast if the fragment still
 * has an activity.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.YouTubeUtil;

public class YoutubePlayerAPIFragment extends YouTubePlayerSupportFragment
		implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {

	/**
	 * Sensor-driven portrait, which allows upside-down portrait, is only used from Gingerbread on;
	 * older releases get the fixed portrait constant.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
			? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

	private LinearLayout baseLayout;

	private boolean fullscreen;
	private HandlerThread mThread;
	private Handler mThreadHandler;
    /**
     * Message code shared by postVideoFinish, which sends it, and mHandler, which switches on it.
     */
    private final int GOBACK = 2823242;
	private YoutubePlayerAPIFragment youtubePlayerAPIFragment = this;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources();
        // An absent preference yields "", which matches none of the branches below and so falls
        // through to Locale.US.
        String locale_string = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", "");
        Log.i("locale", locale_string);
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The two Chinese codes are matched exactly, while the rest match only on the language
        // prefix; for example "th_TH" passes startsWith("th") and becomes Locale("th","th","TH").
        if (locale_string.equals("zh_TW")){
        	conf.locale = Locale.TRADITIONAL_CHINESE;    	
        }else if(locale_string.equals("zh_CN")){
        	conf.locale = Locale.SIMPLIFIED_CHINESE;
        }else if (locale_string.startsWith("th")){        	
        	conf.locale = new Locale("th","th","TH");
        }else if (locale_string.startsWith("ro")){        	
        	conf.locale = new Locale("ro","ro","RO");
        }else if (locale_string.startsWith("es")){        	
        	conf.locale = new Locale("es","es","ES");
        }else if (locale_string.startsWith("pt")){        	
        	conf.locale = new Locale("pt","pt","PT");
        }else if (locale_string.startsWith("de")){        	
        	conf.locale = new Locale("de","de","DE");
        }else if (locale_string.startsWith("fr")){        	
        	conf.locale = new Locale("fr","fr","FR");
        }else if (locale_string.startsWith("it")){        	
        	conf.locale = new Locale("it","it","IT");
        }else if (locale_string.startsWith("cs")){        	
        	conf.locale = new Locale("cs","cs","CS");
        }else if (locale_string.startsWith("sk")){        	
        	conf.locale = new Locale("sk","sk","SK");
        }else if (locale_string.startsWith("hu")){        	
        	conf.locale = new Locale("hu","hu","HU");
        }else
        	conf.locale = Locale.US;
        // The configuration is pushed into the shared Resources before inflating, so strings in
        // the inflated layout and later getString calls resolve in the chosen language.
        res.updateConfiguration(conf, dm);
		View v = inflater.inflate(R.layout.youtube_player_fragment, container, false);

        YouTubePlayerSupportFragment youTubePlayerSupportfragment =
                (YouTubePlayerSupportFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
        // Initialisation is asynchronous: this class receives either onInitializationSuccess or
        // onInitializationFailure later.
        youTubePlayerSupportfragment.initialize("YOUR_YOUTUBE_API_KEY", this);

		return v;
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// The custom-layout flag keeps the player from changing the activity layout itself when it
		// goes fullscreen; onFullscreen receives the switch.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		player.setOnFullscreenListener(this);
		int controlFlags = player.getFullscreenControlFlags();
		// Requesting portrait together with the landscape flag below means the video goes
		// fullscreen when the device is turned to landscape.
		getActivity().setRequestedOrientation(PORTRAIT_ORIENTATION);
		controlFlags |= YouTubePlayer.FULLSCREEN_FLAG_FULLSCREEN_WHEN_DEVICE_LANDSCAPE;
		player.setFullscreenControlFlags(controlFlags);
		
		// A restored player already holds its video and position, so the video is loaded again
		// only for a fresh player.
		if (!wasRestored)
		{
			player.loadVideo(YouTubeUtil.currentYoutubeId);

		}
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			
			@Override
			public void onLoading() {
				
			}
			
			@Override
			public void onLoaded(String arg0) {
				
			}
			
			@Override
			public void onAdStarted() {
				
			}
			
			@Override
			public void onVideoStarted() {
				
			}
			/**
			 * When the video is complete, marks the module
			 * as viewed and reports it to the server.
			 * */
			@Override
			public void onVideoEnded() {
				// Course.currentCoursePage and Module.currentModulePosition must still point at
				// the playing module when the video ends, because the viewed flag is set through
				// them.
				Course.courseListArray.get(Course.currentCoursePage).
				getModuleList().get(Module.currentModulePosition).setViewed(1);
				// A HandlerThread, started at the first finished video, runs the network post off
				// the main thread.
				if (mThread == null) {
					mThread = new HandlerThread("name");
					mThread.start();
					mThreadHandler = new Handler(mThread.getLooper());
				}
				// Every later finish reuses the same thread, and its posts run one after another
				// in order.
				mThreadHandler.post(postVideoFinish);
			}
			
			@Override
			public void onError(YouTubePlayer.ErrorReason arg0) {
				
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread exists only if a video has finished, hence the null check before quitting its
		// looper.
		if (mThread != null)
			mThread.quit();
	}

	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Same lookup as in onCreateView, so it returns the player fragment that was initialised
        // there.
        return (YouTubePlayerSupportFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);

	}
	/**
	 * Converts pixels to density-independent pixels.
	 * */
    public static int px2dip(Context context, float pxValue) { 
        // For example, 301 px at density 2.0 gives 150.5 + 0.5 = 151 after truncation, so adding
        // 0.5 rounds positive values to the nearest integer.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f); 
    }
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorResult) {
		
	}
	

	
	@Override
	public void onFullscreen(boolean isFullscreen) {
	}
	private Runnable postVideoFinish = new Runnable(){
		@Override
		public void run() {
			String getVideo_finishURL = URLs.postVideo_finishURL(Module.currentMid);
			// Starting with an empty object means a failed post still reaches the lookup below,
			// which then throws JSONException and leaves result as "".
			JSONObject finishResult=new JSONObject();
			try {
				finishResult = getJSON.postJSONObject(getVideo_finishURL, Member.param);
				
			} catch (ClientProtocolException e1) {
			
				e1.printStackTrace();
			} catch (IOException e1) {
				
				e1.printStackTrace();
			} catch (JSONException e1) {
				
				e1.printStackTrace();
			}
			
			String result = "";
			try {
				result = finishResult.getString("result");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			// Only the exact reply "success" triggers the Toast; any other value or a failed
			// request sends nothing.
			if(result.equals("success"))
			{
				if(result != null){
				// The work is handed back through mHandler because a Toast cannot be shown from
				// the background HandlerThread.
				mHandler.sendEmptyMessage(GOBACK);
				
				}
			}
		}
	};
	/**
	 * This handler binds to the thread that constructs the fragment, so handleMessage runs there
	 * and can show a Toast, while the fragment is still attached.
	 */
	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what)
			{
			
				case GOBACK:
					// The reply may arrive after the fragment has been detached, and in that case
					// the Toast is skipped.
					if (getActivity() != null)
						Toast.makeText(getActivity().getBaseContext(), "請參加考試!", Toast.LENGTH_SHORT).show();
					break;
					
			}
		}
	};
}
