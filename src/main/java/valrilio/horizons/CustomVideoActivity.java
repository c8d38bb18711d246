/*
 * Plays the video whose address comes from the "url" intent extra and reports to the server when
 * viewing ends. Playback starts on prepare, and both completion and the back key go through
 * completeVideo. That method marks the current module viewed in the static course list and posts
 * postVideoFinish to a lazily started HandlerThread. The worker sends GOBACK or NOCONNECTION to
 * mHandler on the main thread. GOBACK returns to IndexActivity on the course page, and
 * NOCONNECTION shows a dialog whose retry re-posts the request.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CustomVideoActivity extends Activity implements OnPreparedListener, OnCompletionListener, OnErrorListener {
	private EMVideoView emVideoView;

    private String url;
    private Dialog daloading, danoconnection;
    /**
     * These are the message codes that postVideoFinish sends to mHandler.
     */
    private static final int GOBACK = 1, NOCONNECTION = 2;
    
	private HandlerThread mThread;
	private Handler mThreadHandler;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_video);
        url = getIntent().getStringExtra("url");
        setupVideoView();
    }

    private void setupVideoView() {
        emVideoView = (EMVideoView)findViewById(R.id.video_view);
        emVideoView.setOnPreparedListener(this);
        emVideoView.setOnCompletionListener(this);
        emVideoView.setOnErrorListener(this);
        emVideoView.setVideoURI(Uri.parse(url));
    }

    /**
     * Playback starts as soon as the video is prepared.
     */
    @Override
    public void onPrepared() {
        emVideoView.start();
    }
    
    /**
     * super is not called, so back does not close the activity by itself; it finishes only when
     * the server answers with success.
     */
    @Override
    public void onBackPressed(){
    	completeVideo();
    }

    @Override
    public boolean onError() {
        return false;
    }

    @Override
    public void onCompletion() {
    	completeVideo();
    }
    
    /**
     * The module is marked viewed in memory before the request is sent, whatever the server
     * answers.
     */
    private void completeVideo(){
		Course.courseListArray.get(Course.currentCoursePage).getModuleList()
		.get(Module.currentModulePosition).setViewed(1);
		
		// The thread is created on the first call and reused afterwards.
		if (mThread == null) {
			mThread = new HandlerThread("name");
			mThread.start();
			mThreadHandler = new Handler(mThread.getLooper());
		}
		mThreadHandler.post(postVideoFinish);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// quit stops the looper, and tasks still queued on it do not run.
    	if (mThread != null)
    		mThread.quit();
    }

	private Runnable postVideoFinish = new Runnable() {
		public void run() {
			// On IOException or JSONException the run sends NOCONNECTION and returns.
			JSONObject finishResult = null;
			try {
				String getVideo_finishURL = URLs
						.postVideo_finishURL(Module.currentMid);
				finishResult = getJSON.postJSONObject(
						getJSON.httpClient, getVideo_finishURL,
						Member.param);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
				return;
			}
			// If the "result" key is missing, the run sends NOCONNECTION and keeps "", which is
			// not "success". Any value other than "success" sends no GOBACK.
			String result = "";
			try {
				result = finishResult.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			}
			if (result.equals("success"))
				mHandler.sendEmptyMessage(GOBACK);
		}
	};
	/**
	 * The handler is created as a field during construction on the main thread, so handleMessage
	 * runs there and can show UI.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GOBACK:
				// The toast appears only when getIsReading() is false for the current course.
				if (!Course.courseListArray.get(Course.currentCoursePage)
						.getIsReading())
					Toast.makeText(
							getBaseContext(),
							getResources().getString(
									R.string.please_join_exam),
							Toast.LENGTH_SHORT).show();
				
				// COURSE_PAGE is selected before IndexActivity is started. CLEAR_TOP reuses an existing
				// IndexActivity and removes the activities above it.
				PageControl.setCurrentPage(PageControl.COURSE_PAGE);
				Intent index = new Intent();
				index.setClass(CustomVideoActivity.this, IndexActivity.class);
				index.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(index);
				if (daloading != null)
					daloading.dismiss();
				finish();
				break;
			case NOCONNECTION:
				noConnectionDialog(postVideoFinish);
				break;
			}
		}
	};
    
	/**
	 * Retry can post to mThreadHandler because completeVideo creates it before the first request
	 * runs.
	 */
	private void noConnectionDialog(Runnable retryTask) {
		if (daloading != null)
			daloading.dismiss();
		if (danoconnection != null)
			danoconnection.dismiss();
		danoconnection = new Dialog(CustomVideoActivity.this);
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (danoconnection != null)
					danoconnection.dismiss();
			}
		});

		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (daloading != null)
					daloading.dismiss();
				if (danoconnection != null)
					danoconnection.dismiss();
				if (daloading != null)
					daloading.dismiss();
				daloading = new Dialog(CustomVideoActivity.this);

				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(retryTask);
			}
		});
		// The dialog cannot be cancelled, so the user must pick confirm or retry.
		danoconnection.show();

	}
}
