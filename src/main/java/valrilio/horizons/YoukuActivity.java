package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.youku;

/**
 * Shows the youku video in a WebView: the player HTML youku.fullYoukuLink when the server sent
 * one, else the page youku.currentYoukuLink. A web page does not tell when its video ends, so
 * Back counts as the end: the module is marked viewed and video_finish is posted, and the course
 * page opens once the server answers "success".
 */
public class YoukuActivity extends Activity {
	private static final int GOBACK = 1;
	private static final int RETRY = 2;
	private HandlerThread mThread;
	private Handler mThreadHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		if (youku.fullYoukuLink != null && !youku.fullYoukuLink.equals(""))
			webview.loadDataWithBaseURL(youku.currentYoukuLink, youku.fullYoukuLink, "text/html",
					"UTF-8", null);
		else
			webview.loadUrl(youku.currentYoukuLink);
		setContentView(webview);
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mThread.quit();
	}

	@Override
	public void onBackPressed() {
		Course.courseListArray.get(Course.currentCoursePage).getModuleList()
				.get(Module.currentModulePosition).setViewed(1);
		mThreadHandler.post(postVideoFinish);
	}

	private Runnable postVideoFinish = new Runnable() {
		public void run() {
			try {
				JSONObject json = getJSON.postJSONObject(getJSON.httpClient,
						URLs.postVideo_finishURL(Module.currentMid), Member.param);
				mHandler.sendEmptyMessage(json.getString("result").equals("success") ? GOBACK : RETRY);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(RETRY);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GOBACK:
				if (!Course.courseListArray.get(Course.currentCoursePage).getIsReading())
					Toast.makeText(getBaseContext(), getResources().getString(R.string.please_join_exam),
							Toast.LENGTH_SHORT).show();
				PlayerwYoutubeAPI.backToCourse(YoukuActivity.this);
				break;
			case RETRY:
				// The user stays here and can press Back again.
				Toast.makeText(getBaseContext(),
						getResources().getString(R.string.network_error_please_retry),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
