/*
 * Lets the member write a comment and send it to the server, then moves on to the comment list
 * when the server accepts it. A button click builds the shared param list from the static Member
 * and Module values and the typed text. It then shows a loading dialog and posts
 * leaveCommentRunnable to a worker HandlerThread, which does the network post. The runnable
 * reports back through mHandler on the main thread: on success the content is replaced with
 * CommentFragment, and otherwise a failure dialog offers Retry, which posts the same runnable
 * again. The worker thread is created in onCreateView and quit in onDestroyView, so posts only run
 * while the view exists.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CommentLeaveFragment extends Fragment {
	private EditText leaveComment;
	private String message;
	private int folderId = 0;
	/**
	 * Codes the worker sends to mHandler: FINISHEDLOADCOMMENT when the server answers "success",
	 * STAY for anything else.
	 */
	private final int FINISHEDLOADCOMMENT = 999123;
	private final int STAY = 999887;
	private ListView listView;
	private HandlerThread mThread;
	/**
	 * Posts to mThread's looper, so runnables run off the main thread one at a time in the order
	 * they were posted.
	 */
	private Handler mThreadHandler;
	private AQuery aq;
	/**
	 * Written on the main thread by the click listener and read on the worker by
	 * leaveCommentRunnable; Retry resends whatever it holds at that moment.
	 */
	private List<NameValuePair> param = new ArrayList<NameValuePair>();
	/**
	 * Only one loading dialog is tracked; any earlier one is dismissed before a new one replaces
	 * it.
	 */
	private Dialog daloading;
	private Dialog danoconnection;

	/**
	 * Runs on the main thread, so the fragment transaction and the failure dialog happen here
	 * rather than on the worker thread, and not once the page is left. Any message code other than
	 * FINISHEDLOADCOMMENT and STAY is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STAY:
				if (isAdded())
					// Passes the runnable so Retry reposts the same request with the same param list.
					noConnectionDialog(leaveCommentRunnable);
				break;
			case FINISHEDLOADCOMMENT:
				if (daloading != null)
					daloading.dismiss();
				if (!isAdded())
					break;
				// Records this screen (COMMENT_LEAVE) as the previous page before switching to the
				// comment list.
				PageControl.setPreviousPage(PageControl.COMMENT_LEAVE);
				Fragment commentFragment = new CommentFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.content, commentFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Runs on the worker thread and does only the network call, touching no views; its outcome
	 * reaches the UI solely as a message to mHandler.
	 */
	private Runnable leaveCommentRunnable = new Runnable() {

		@Override
		public void run() {
			// Starts as an empty object so the result lookup below still has an object to read
			// when the post fails.
			JSONObject sendResult = new JSONObject();
			try {
				sendResult = getJSON.postJSONObject(getJSON.httpClient,
						URLs.postSendCommentURL(), param);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			String result = "";
			try {
				// If the post threw, sendResult is still the empty object, so this throws. Then, as
				// for any result other than "success", the no-connection dialog is shown.
				result = sendResult.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the exact string "success" counts; for example "Success" or "error" both lead
			// to STAY.
			if (result.equals("success"))
				mHandler.sendEmptyMessage(FINISHEDLOADCOMMENT);
			else
				mHandler.sendEmptyMessage(STAY);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Apply the language chosen in the app settings
		Resources res = getResources();
		// "current_locale" is read from the "ValriLio" preferences; when it is unset the empty
		// string matches no branch and the last branch picks Locale.US.
		String locale_string = getActivity().getSharedPreferences("ValriLio",
				Activity.MODE_PRIVATE).getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();

		Configuration conf = res.getConfiguration();
		// The two Chinese codes must match exactly, while the others match by prefix: "de_AT" gets
		// German, but "zh_HK" falls through to Locale.US.
		if (locale_string.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale_string.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale_string.startsWith("th")) {
			conf.locale = new Locale("th", "th", "TH");
		} else if (locale_string.startsWith("ro")) {
			conf.locale = new Locale("ro", "ro", "RO");
		} else if (locale_string.startsWith("es")) {
			conf.locale = new Locale("es", "es", "ES");
		} else if (locale_string.startsWith("pt")) {
			conf.locale = new Locale("pt", "pt", "PT");
		} else if (locale_string.startsWith("de")) {
			conf.locale = new Locale("de", "de", "DE");
		} else if (locale_string.startsWith("fr")) {
			conf.locale = new Locale("fr", "fr", "FR");
		} else if (locale_string.startsWith("it")) {
			conf.locale = new Locale("it", "it", "IT");
		} else if (locale_string.startsWith("cs")) {
			conf.locale = new Locale("cs", "cs", "CS");
		} else if (locale_string.startsWith("sk")) {
			conf.locale = new Locale("sk", "sk", "SK");
		} else if (locale_string.startsWith("hu")) {
			conf.locale = new Locale("hu", "hu", "HU");
		} else {
			conf.locale = Locale.US;
		}
		// Updating the shared Resources before the inflate below makes the layout's strings come
		// out in the chosen language.
		res.updateConfiguration(conf, dm);

		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		PageControl.setCurrentPage(PageControl.COMMENT_LEAVE);

		View v = inflater.inflate(R.layout.comment_leave, container, false);

		IndexActivity.viewActionsContentView.setSwipingType(0);
		FrameLayout leftmenu_call = (FrameLayout) v
				.findViewById(R.id.leftmenu_call);

		leftmenu_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the side menu: hides it if it is shown, shows it otherwise.
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});

		Button leaveMessage = (Button) v.findViewById(R.id.leaveCommentButton);
		ImageView view = (ImageView) v.findViewById(R.id.userPic);
		leaveComment = (EditText) v.findViewById(R.id.leaveComment);
		leaveMessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String commentText = leaveComment.getText().toString();
				// Clearing first rebuilds the list from scratch on every click, so values from an
				// earlier send never carry over; empty text is still sent.
				param.clear();
				param.add(new BasicNameValuePair("bt", Member.token));
				param.add(new BasicNameValuePair("bi", Member.memberId));
				param.add(new BasicNameValuePair("comment", commentText));
				Log.i("Mid", "" + Module.currentMid);
				param.add(new BasicNameValuePair("mid", "" + Module.currentMid));
				// The field is cleared before the server answers, so after a failure the text is
				// gone from the screen but still in param for Retry.
				leaveComment.setText("");
				if (daloading != null)
					daloading.dismiss();
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				// Not cancelable, so back cannot dismiss it during the request; mHandler closes it
				// on success and noConnectionDialog closes it on failure.
				daloading.setCancelable(false);
				daloading.show();
				// Returns at once; the result arrives later as a message to mHandler.
				mThreadHandler.post(leaveCommentRunnable);

			}

		});
		aq = new AQuery(getActivity(), v);
		// AQuery loads the member's picture into userPic with memory and file caching off, falling
		// back to default_pic.
		aq.id(R.id.userPic).image(Link.getProfilePicURL(Member.memberId),
				false, false, 0, R.drawable.default_pic);
		return v;
	}

	/**
	 * Must run on the main thread while the fragment is attached, since it builds dialogs from
	 * getActivity(). It replaces the loading dialog with a non-cancelable failure dialog whose
	 * only exits are Confirm, which just closes it, and Retry, which shows the loading dialog
	 * again and posts r to the worker.
	 */
	private void noConnectionDialog(final Runnable r) {
		if (daloading != null)
			daloading.dismiss();
		if (danoconnection != null)
			danoconnection.dismiss();
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (danoconnection != null)
					danoconnection.dismiss();
			}

		});

		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (daloading != null)
					daloading.dismiss();
				if (danoconnection != null)
					danoconnection.dismiss();
				if (daloading != null)
					daloading.dismiss();
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// Reposts the same runnable, which reads param as it stands, so the same comment
				// is sent again.
				mThreadHandler.post(r);
			}

		});

		danoconnection.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// quit drops posts that have not started yet; a run already under way still finishes, and
		// its message is handled by mHandler, which checks isAdded before touching the UI.
		mThread.quit();
	}
}
