/*
 * Shows a workshop's title, subtitle and an introduction page loaded in a WebView, and starts the
 * workshop exam when the start button is pressed. onCreateView applies the saved locale and starts
 * a HandlerThread, and the start button shows a loading dialog and queues startWorkshopExam on
 * that thread. The runnable posts the request and sends STARTEXAM or FAILTOSTART to mHandler. On
 * an exception it calls noConnectionDialog, which moves itself to the main thread and whose retry
 * button queues the same runnable again. STARTEXAM replaces this page with WorkshopExamFragment on
 * the back stack.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.Workshop;

public class WorkshopDetailFragment extends Fragment {
	
	/**
	 * Holds the latest start-exam response; the worker thread replaces it and reads it right after
	 * on the same thread.
	 */
	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;

	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Message codes for mHandler's switch.
	 */
	private final int STARTEXAM = 999123;
	private final int CONTINUEEXAM = 999887;
	private final int FAILTOSTART = 998997;
	private Dialog daloading;
	private Dialog danoconnection;
	public WorkshopDetailFragment() {
		// Empty constructor required for fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources(); 
		SharedPreferences sp = this.getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
		// The raw saved value is also sent as the lang parameter of the introduction URL, while
		// the Locale built from it only changes this app's resources.
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale",locale_string);	
		// Apply the locale saved in the preferences
		DisplayMetrics dm = res.getDisplayMetrics(); 
		Configuration conf = res.getConfiguration(); 
		// Exact match for zh_TW and zh_CN and prefix match for the others, e.g. "fr_CA" builds the
		// fr Locale; anything else, including the empty default, becomes Locale.US.
		if (locale_string.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE; 
		}
		else if(locale_string.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(locale_string.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");
		}else if(locale_string.startsWith("ro")){
			conf.locale = new Locale("ro", "ro", "RO");
		}else if(locale_string.startsWith("es")){
			conf.locale = new Locale("es", "es", "ES");
		}else if(locale_string.startsWith("pt")){
			conf.locale = new Locale("pt", "pt", "PT");
		}else if(locale_string.startsWith("de")){
			conf.locale = new Locale("de", "de", "DE");
		}else if(locale_string.startsWith("fr")){
			conf.locale = new Locale("fr", "fr", "FR");
		}else if(locale_string.startsWith("it")){
			conf.locale = new Locale("it", "it", "IT");
		}else if(locale_string.startsWith("cs")){
			conf.locale = new Locale("cs", "cs", "CS");
		}else if(locale_string.startsWith("sk")){
			conf.locale = new Locale("sk", "sk", "SK");
		}else if(locale_string.startsWith("hu")){
			conf.locale = new Locale("hu", "hu", "HU");
		}
		else{			
			conf.locale = Locale.US; 
		}
		// Updates the Resources before the layout is inflated, so its strings use the chosen
		// language.
		res.updateConfiguration(conf, dm);			
		// Worker thread for the exam request, quit in onDestroyView; each new view starts a fresh
		// one.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// Sets the current page without recording a previous one; the previous page is set to this
		// page only when the exam starts.
		PageControl.setCurrentPage(PageControl.WORKSHOP_DETAIL);		
		View v = inflater.inflate(R.layout.workshop_detail, container, false);
		
		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenu_call);
		// Toggles the side menu: hides it when shown, shows it otherwise.
		leftmenuimage.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}

		});
		
		IndexActivity.viewActionsContentView.setSwipingType(0);
		TextView ws_title = (TextView) v.findViewById(R.id.ws_title);
		TextView ws_subtitle = (TextView) v.findViewById(R.id.ws_subtitle);
		WebView ws_detail = (WebView) v.findViewById(R.id.ws_detail);
		FrameLayout ws_start_FL = (FrameLayout) v.findViewById(R.id.ws_start_FL);		
		FrameLayout ws_continues_FL = (FrameLayout) v.findViewById(R.id.ws_continues_FL);
		FrameLayout ws_restart_FL = (FrameLayout) v.findViewById(R.id.ws_restart_FL);
		Button ws_restart = (Button) v.findViewById(R.id.ws_restart);
		Button ws_continues = (Button) v.findViewById(R.id.ws_continues);
		Button ws_start = (Button) v.findViewById(R.id.ws_start);

		// The restart button is hidden on every view.
		ws_restart_FL.setVisibility(View.GONE);
	
		Workshop.AllowRetake = 1;
		if(Workshop.AllowRetake==0){
			if(Workshop.LastScore!=null&&!Workshop.LastScore.equals("null")&&!Workshop.LastScore.equals("")){
				ws_start_FL.setVisibility(View.GONE);
			}
		}
		ws_title.setText(Workshop.workshopTitle);
		ws_subtitle.setText(Workshop.workshopSub);
		
		// Enables plugins and sets a fixed mobile user agent on the intro WebView; link handling
		// goes through YourWebClient.
		ws_detail.getSettings().setPluginState(WebSettings.PluginState.ON);		
		ws_detail.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		ws_detail.setWebViewClient(new YourWebClient());

		ws_detail.setBackgroundColor(Color.TRANSPARENT);
		// The page is chosen by query parameters: wid for the workshop, bi and bt for the member's
		// id and token, and lang for the saved locale string, which is empty when none was saved.
		ws_detail.loadUrl(Link.workshopintroUrl+"?wid="+Workshop.wid+"&bi="+Member.memberId+"&bt="+Member.token+"&lang="+locale_string);
		
		// A non-cancelable loading dialog blocks the page while the request runs; mHandler or
		// noConnectionDialog closes it.
		ws_start.setOnClickListener(new OnClickListener() {           
            @Override
            public void onClick(View v) {
            	if (daloading != null) {
        			daloading.dismiss();
        		}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();				
            	mThreadHandler.post(startWorkshopExam);
            }
        });

		return v;
	}
	/**
	 * Closes any loading or earlier failure dialog before building a new non-cancelable one; retry
	 * shows a new loading dialog and queues r on the worker thread again.
	 */
	private void noConnectionDialog(final Runnable r){
		// The workers fail on their own thread: the dialog is built and shown on the main one,
		// while the page is there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					// The page may have been left while the message waited; without an attached
					// activity the dialog could not be built.
					if (isAdded())
						noConnectionDialog(r);
				}
			});
			// Returning here keeps the worker thread from touching any dialog itself.
			return;
		}
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new OnClickListener() {           
	                @Override
	                public void onClick(View v) {
	                	if (danoconnection != null) {
	            			danoconnection.dismiss();
	            		}
	                }
	            });
		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener() {           
            @Override
            public void onClick(View v) {
            	if (daloading != null) {
        			daloading.dismiss();
        		}
            	if (danoconnection != null) {
        			danoconnection.dismiss();
        		}
            	if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
            	// If onDestroyView has quit the looper, the posted runnable never runs.
            	mThreadHandler.post(r);
            }
        });
		danoconnection.show();		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quits the worker looper and drops queued requests.
		mThread.quit();
	}

	/**
	 * Keeps link navigation inside the intro WebView and hands mail links to a mail app.
	 */
	private class YourWebClient extends WebViewClient {
		public void onPageStarted(WebView view, String url) {       	
        }
		
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);            
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			// Mail links open the mail chooser
			if (url.contains("mailto")) {
				sendEmail(url);
				// For mail links the method returns whatever the base WebViewClient returns.
				result = super.shouldOverrideUrlLoading(view, url);
			}
			// Else, load request normally
			else {
				// Other links load in this same view; returning true tells the WebView this call
				// has handled the URL.
				view.loadUrl(url);
				result = true;
			}
			return  result;
		}
		/**
		 * Takes the recipient as everything after the first colon, so "mailto:name" gives "name".
		 * A URL with no colon gives indexOf -1, plus one is 0, so the whole string is used.
		 * Subject and body stay empty, and the user picks the app from a chooser.
		 */
		public void sendEmail(String email) {
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.setType("plain/text");
		    String body = email;
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { body.substring(body.indexOf(":")+1)});
		    
		    String mySubject = "";
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
		    
		    String myBodyText = "";
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, myBodyText);
		    getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
	
	/**
	 * Runs on the worker thread. jsonObject is replaced only when the request succeeds. After an
	 * exception, only the failure dialog follows, so an earlier response is not read again.
	 */
	private Runnable startWorkshopExam = new Runnable(){
		public void run(){

			try {
				// Posts Member.param to the start-exam URL for the current workshop id.
				String jsonUrl = URLs.postStartWsExamURL(Workshop.wid);
				jsonObject = getJSON.postJSONObject(getJSON.httpClient, jsonUrl, Member.param);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				// Runs on the worker thread; noConnectionDialog reposts itself to the main thread,
				// and the return skips the result check.
				noConnectionDialog(startWorkshopExam);
				return;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(startWorkshopExam);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(startWorkshopExam);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(startWorkshopExam);
				return;
			}
			
			// Defaults to empty, so a response without a result key counts as a failure.
			String result = "";
			try {
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the exact string success starts the exam; any other result, or none, shows the
			// network error toast.
			if(result.equals("success")) {
				mHandler.sendEmptyMessage(STARTEXAM);
			}
			else {
				mHandler.sendEmptyMessage(FAILTOSTART);
			}
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructed the fragment, so the worker's result
	 * codes reach the views and fragment manager here.
	 */
	private Handler mHandler = new Handler(){
		@Override
		@SuppressLint({ "HandlerLeak", "HandlerLeak" })
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case STARTEXAM:
				  // Create new fragment and transaction
				  if (daloading != null) {
					  daloading.dismiss();
					}
				  // Recorded so the exam page can go back to this workshop detail page.
				  PageControl.setPreviousPage(PageControl.WORKSHOP_DETAIL);
				  Fragment newFragment = new WorkshopExamFragment();				  
				  FragmentTransaction transaction = getFragmentManager().beginTransaction();
				  transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				  // Replace the content view with this fragment,
				  // and add the transaction to the back stack so the user can navigate back
				  transaction.replace(R.id.content, newFragment);
				  // With a null name the transaction can be popped by the back button, bringing
				  // this page back.
				  transaction.addToBackStack(null);
				  // Commit the transaction
				  transaction.commit();
				  break;
				case FAILTOSTART:
				  if (daloading != null) {
					  daloading.dismiss();
					}
					// Reached when the server answered without success; a thrown error takes the
					// noConnectionDialog path instead.
					Toast.makeText(getActivity().getBaseContext(), getActivity().getResources().getString(R.string.network_error_please_retry), Toast.LENGTH_SHORT).show();
				  break;
			}
		}
	};
}
