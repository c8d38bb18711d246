/*
 * Plays the video at the path in MYSTUVideo.currentVideo on a SurfaceView, with one image button
 * that toggles play and pause, and then reports the module as watched to the server before
 * returning to the index screen. surfaceCreated calls playVideo, which builds and prepares the
 * player; onPrepared and onVideoSizeChanged each set a flag, and playback starts from
 * onVideoSizeChanged once both are set, or later from the button. On completion, or on the first
 * Back press, a loading dialog is shown, the module is marked viewed locally, and finishRunnable
 * is posted to a background HandlerThread that is started lazily. The server's answer goes to
 * mHandler on the main thread, which either opens IndexActivity or shows a retry dialog. onPause
 * and onDestroy release the player and reset the flags.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.MYSTUVideo;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class MYSTUVideoActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, 
MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener{
	/**
	 * Self reference for the anonymous Runnable, Handler and click listeners, where `this` would
	 * be the inner object; it is the Context for every dialog and Intent built here.
	 */
	private MYSTUVideoActivity mystuvideoActivity = this;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private String path;
	private static final String TAG = "MediaPlayerDemo";
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Both flags must be true before onVideoSizeChanged starts playback; doCleanUp sets them back
	 * to false before each new player and on pause or destroy.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private ImageView play;
	/**
	 * Playback state used by onClick: 0 means stopped or paused and the icon shows play, 1 means
	 * playing and the icon shows pause; onCompletion resets it to 0.
	 */
	private int isPlay=0;
	/**
	 * daloading is the non-cancelable loading overlay shown while the upload runs; danoconnection
	 * is the failure dialog with confirm and reconnect buttons. Each is dismissed before it is
	 * replaced.
	 */
	private Dialog daloading,danoconnection;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystuvideo);
		Resources res = getResources();
		SharedPreferences sp = getSharedPreferences("ValriLio",Context.MODE_PRIVATE);
		// A missing setting yields "", which matches no branch below and falls through to
		// Locale.US.
		String locale_string = sp.getString("current_locale","");//getting saved locale setting
		Log.i("locale",locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		// Chinese needs the exact tag, while the other languages match by prefix, so "de_AT" and
		// "de" both give German; any other value, such as "en_GB", falls back to US English.
		if(locale_string.equals("zh_TW"))//Traditional Chinese setting
			conf.locale = Locale.TRADITIONAL_CHINESE;
		else if(locale_string.equals("zh_CN"))//Simplified Chinese Setting
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		else if(locale_string.startsWith("th"))
			conf.locale = new Locale("th", "th", "TH");//other setting
		else if(locale_string.startsWith("ro"))
			conf.locale = new Locale("ro", "ro", "RO");
		else if(locale_string.startsWith("es"))
			conf.locale = new Locale("es", "es", "ES");
		else if(locale_string.startsWith("pt"))
			conf.locale = new Locale("pt", "pt", "PT");
		else if(locale_string.startsWith("de"))
			conf.locale = new Locale("de", "de", "DE");
		else if(locale_string.startsWith("fr"))
			conf.locale = new Locale("fr", "fr", "FR");
		else if(locale_string.startsWith("it"))
			conf.locale = new Locale("it", "it", "IT");
		else if(locale_string.startsWith("cs"))
			conf.locale = new Locale("cs", "cs", "CS");
		else if(locale_string.startsWith("sk"))
			conf.locale = new Locale("sk", "sk", "SK");
		else if(locale_string.startsWith("hu"))
			conf.locale = new Locale("hu", "hu", "HU");
		else
			conf.locale = Locale.US;
		// Updating the shared Resources makes later getString calls, such as the exam toast in
		// mHandler, use the chosen locale.
		res.updateConfiguration(conf, dm);
		mPreview = (SurfaceView) findViewById(R.id.surfaceView1);
		holder = mPreview.getHolder();
		// With this callback registered, playback setup waits for surfaceCreated, because the
		// player needs an existing surface to draw on.
		holder.addCallback(this);//assign a handler to the holder which allows to capture the events for SurfaceView
		// Push buffers are required for MediaPlayer output on old releases; newer ones set the
		// type automatically and ignore this call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		play = (ImageView) findViewById(R.id.mystuVidoePlay);
		play.setOnClickListener(this);
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
		int width = 0;
		int height = 0;
		// Releases before API 13, which added getSize, size the screen with the deprecated getters.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			width = display.getWidth();  // deprecated
			height = display.getHeight();  // deprecated
		}else{
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		int widthdp = 0;
		int heightdp = 0;
		// Portrait: the screen width is converted to dp and the height is 5/6 of it. For example,
		// 1080 px at density 3 gives 360 dp wide and 300 dp high. Landscape uses the height
		// instead and a 6/5 width, so 1080 px high gives 360 by 432 dp.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			widthdp = px2dip(this, width);
			heightdp = Math.round(widthdp * (5f/6f));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			heightdp = px2dip(this, height );
			widthdp = Math.round(heightdp * (6f/5f));
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthdp,heightdp);
	}
	/**
	 * Any exception is logged and swallowed, so a bad path or network error leaves the screen
	 * without a usable player and without the play button.
	 */
	private void playVideo() {//Initiailizing MediaPlayer
		doCleanUp();
		try
		{
			path = MYSTUVideo.currentVideo;//getting video path
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setDisplay(holder);
			// prepare() is synchronous and blocks the calling main thread until the source can be
			// played.
			mMediaPlayer.prepare();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e){
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}
	@Override
	public void onCompletion(MediaPlayer arg0) {
		//This method will be called when the MediaPlayer reaches the end of stream
		Log.d(TAG, "onCompletion called");
		// pause rather than stop keeps the player in a state from which start works again, so the
		// play button can replay.
		mMediaPlayer.pause();
		isPlay=0;
		play.setImageResource(R.drawable.play_button);
		if(daloading!=null)
			daloading.dismiss();
		daloading = new Dialog(mystuvideoActivity);
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  
		daloading.setContentView(R.layout.loading);
		daloading.setCancelable(false);
		daloading.show();
		// The module is marked viewed locally before the server confirms, so it stays marked even
		// if the upload later fails.
		Course.courseListArray.get(Course.currentCoursePage).getModuleList()
				.get(valrilio.horizons.objects.Module.currentModulePosition).setViewed(1);
		// The background thread is created once and shared with onKeyDown and the reconnect
		// button; onDestroy quits it.
		if (mThread == null) {
			mThread = new HandlerThread("name");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
		}
		mThreadHandler.post(finishRunnable);
	}
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		// A zero dimension means the size is not yet known, so the flags stay unset and playback
		// waits for a later call with real sizes.
		if (width == 0 || height == 0)//invalid sizes, so exit immediately
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		// onPrepared only shows the button, so automatic start happens here, once preparation has
		// also finished.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)// If the video is prepared and its size is known
		{
			//Start the playback.
			startVideoPlayback();
		}
	}
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// Perform any initializations when the MediaPlayer is ready to playback.
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		// mIsVideoReadyToBePlayed was just set, so whether the button appears depends only on the
		// size already being known.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)//Show the play button.
		{
			play.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
		//Place to perform your custom tasks after any screen changes happen
		Log.d(TAG, "surfaceChanged called");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		playVideo();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the decoder while the screen is hidden; the player is built again
		// only when surfaceCreated calls playVideo.
		releaseMediaPlayer();
		doCleanUp();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
		if (mThread != null)
			mThread.quit();
	}
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		// Sizes the surface buffer to the video's own pixel dimensions, as reported to
		// onVideoSizeChanged.
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}
	private void pauseVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.pause();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.mystuVidoePlay://When a user presses the play button
			if(isPlay==0){
				isPlay=1;
				play.setImageResource(R.drawable.pause);//the play button will becomes pause button
				startVideoPlayback();//Start to play a video
			}else if(isPlay==1){
				isPlay=0;
				play.setImageResource(R.drawable.play_button);
				pauseVideoPlayback();
			}
			break;
		}
	}
	/**
	 * Converts pixels to dp by dividing by screen density and rounding to the nearest integer
	 * through +0.5 and truncation: 1000 px at density 1.5 gives 666.67 + 0.5, which truncates to
	 * 667.
	 */
	public static int px2dip(Context context, float pxValue) 
	{
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
	/**
	 * Message codes for mHandler: leave the video screen, or show the failure dialog.
	 */
	final private int GOBACK=990099, NOCONNECTION=990098;
	/**
	 * Runs on mThread. If the post throws, jsonObject stays the empty object created first, so
	 * getString throws, result stays "" and the failure branch is taken.
	 */
	Runnable finishRunnable = new Runnable(){
		@Override
		public void run(){
			JSONObject jsonObject = new JSONObject();
			try {
				//We fire a post data to record a status which student has been viewed this module
				String url = URLs.postVideo_finishURL(valrilio.horizons.objects.Module.currentMid);
				jsonObject = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Screen changes go through mHandler because this code runs on the background thread
			// and cannot touch views.
			String result = "";
			try {
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any other result, a failed post's among them, shows the failure dialog once, on the
			// main thread, and the screen stays as it is.
			if(result.equals("success") && result!=null){
					mHandler.sendEmptyMessage(GOBACK);
					}
			else
				mHandler.sendEmptyMessage(NOCONNECTION);
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, the main thread
	 * during activity construction, so handleMessage may update views and dialogs.
	 */
	Handler mHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GOBACK:
				if(Course.courseListArray.get(Course.currentCoursePage).getIsReading() == false)//the course still has exam that needs to join
					Toast.makeText(getBaseContext(), getResources().getString(R.string.please_join_exam), Toast.LENGTH_SHORT).show();
				// Records the target page before IndexActivity starts, so it can open the course
				// list.
				PageControl.setCurrentPage(PageControl.COURSE_PAGE);
				Intent index = new Intent();
				index.setClass(mystuvideoActivity, IndexActivity.class);
				// CLEAR_TOP removes any activities above an existing IndexActivity in the task
				// instead of stacking a new copy on top.
				index.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(index);
				if(daloading!=null)
					daloading.dismiss();
				// The loading dialog is dismissed first because a dialog still showing when its
				// activity finishes leaks its window.
				mystuvideoActivity.finish();
				break;
			case NOCONNECTION:
				// Passing finishRunnable lets the reconnect button repost the same upload.
				noConnectionDialog(finishRunnable);
				break;
			default:
				break;
			}
		}
	};
	private HandlerThread mThread;
	private Handler mThreadHandler;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Only the first press is handled; the repeat count stops a held key from posting the
    	// upload repeatedly. Returning true consumes Back, so the screen closes only after the
    	// server answers success.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		Log.i("event.getRepeatCount", "" + event.getRepeatCount());
    		if(daloading!=null)
    			daloading.dismiss(); 
    		daloading = new Dialog(mystuvideoActivity);
    		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  
    		daloading.setContentView(R.layout.loading);
    		daloading.setCancelable(false);
    		daloading.show();
			Course.courseListArray.get(Course.currentCoursePage).getModuleList()
					.get(valrilio.horizons.objects.Module.currentModulePosition).setViewed(1);
    		if (mThread == null) {
    			mThread = new HandlerThread("name");
    			mThread.start();
    			mThreadHandler = new Handler(mThread.getLooper());
    		}
			mThreadHandler.post(finishRunnable);
			return true;
    	}
		return false;
    }
    /**
     * The confirm button just closes the dialog and leaves the user on this screen; reconnect
     * shows the loading overlay again and reposts retryRunnable. This relies on mThreadHandler
     * already existing, which holds because the dialog is reached only from a result of
     * finishRunnable.
     */
    private  void noConnectionDialog(final Runnable retryRunnable){
    	if(daloading!=null)
    		daloading.dismiss();
    	if(danoconnection!=null)
    		danoconnection.dismiss();
		danoconnection = new Dialog(mystuvideoActivity);
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		danoconnection.setContentView(R.layout.connection_fail);
		// Non-cancelable, so the two buttons are the only way to close it.
		danoconnection.setCancelable(false);
		Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(danoconnection!=null)
					danoconnection.dismiss();
			}
		});
		Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
		reconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(daloading!=null)
					daloading.dismiss();
				if(danoconnection!=null)
					danoconnection.dismiss();
				if(daloading!=null)
					daloading.dismiss();
				daloading = new Dialog(mystuvideoActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));  
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(retryRunnable);
			}
		});
		danoconnection.show();
   }
    
}
