/*
 * Shows one bookmark's tag and description. The entry comes from the user's bookmark list or from
 * the search results, chosen by Bookmark.isUserBookmark, and both lists are indexed by
 * Bookmark.currentBookmarkIndex. onCreateView first applies the saved locale to the app's
 * Resources, then starts a HandlerThread for network work and records the page in PageControl. A
 * description request runs on that worker thread and reports back through mHandler: STAY on
 * failure, and FINISHEDLOADBOOKMARK at the end. mHandler then either shows the retry dialog or
 * writes tagDesc into the view, and the worker thread is stopped in onDestroyView.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class ShowBookmarkFragment extends Fragment {
	
	private JSONObject jsonObject1 = new JSONObject();
	private int folderId = 0;

	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Message codes for mHandler; they only need to differ from each other, since only this
	 * fragment's runnable sends them.
	 */
	private final int FINISHEDLOADBOOKMARK = 999123;
	private final int STAY = 999887;
	/**
	 * Starts empty and is changed only by a successful description response.
	 */
	private String tagDesc = "";
	/**
	 * Current loading and failure dialogs; each is dismissed before being replaced, so at most one
	 * of each is on screen.
	 */
	private Dialog daloading;
	private Dialog danoconnection;
	private TextView bookmarkDescription;
	public ShowBookmarkFragment() {
		// Empty constructor required for fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources(); 
		SharedPreferences sp = this.getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
		// An empty default means no saved choice, which falls through every test below to
		// Locale.US.
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale",locale_string);	
		// Apply the locale saved in the preferences
		DisplayMetrics dm = res.getDisplayMetrics(); 
		Configuration conf = res.getConfiguration(); 
		// zh_TW and zh_CN must match exactly, and any other zh value ends in Locale.US. The rest
		// match on prefix, so "de" or "de_AT" both build a Locale whose language and country come
		// from the prefix and whose variant is the upper-case prefix.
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
		// Writes the choice into the app's Resources, so strings loaded afterwards, including this
		// layout, come in that language.
		res.updateConfiguration(conf, dm);			
		// Worker thread for network requests; mThreadHandler queues runnables on its looper, and
		// onDestroyView quits it, so each new view starts its own thread.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// Only backable pages are kept as the previous page, so arriving from a non-backable page
		// keeps the older previous page for going back.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.SHOWBOOKMARK);		
		View v = inflater.inflate(R.layout.bookmark_show, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		TextView BookmarkTitle = (TextView) v.findViewById(R.id.bookmarkTitle);
		bookmarkDescription = (TextView) v.findViewById(R.id.bookmarkDescription);		
		// Value 1 selects the user's own bookmarks and any other value reads the search results.
		// In the user case the title comes from userBookmark, but the description is looked up in
		// AllBookmark by the entry's tid passed through Integer.valueOf.
		if(Bookmark.isUserBookmark == 1){
			BookmarkTitle.setText(Bookmark.userBookmark.get(Bookmark.currentBookmarkIndex).getTag());
			bookmarkDescription.setText(Bookmark.AllBookmark.get(Integer.valueOf(Bookmark.userBookmark.get(Bookmark.currentBookmarkIndex).getTid())).getTagDesc());
		}else{
			BookmarkTitle.setText(Bookmark.searchBookmark.get(Bookmark.currentBookmarkIndex).getTag());
			bookmarkDescription.setText(Bookmark.searchBookmark.get(Bookmark.currentBookmarkIndex).getTagDesc());
		}
		return v;
	}
	/**
	 * Shows the non-cancelable connection-failure dialog on the calling thread, which must be the
	 * main one; here it is reached only from mHandler. Retry puts up a fresh loading dialog and
	 * queues r on the worker thread, which reports back through mHandler again.
	 */
	private void noConnectionDialog(final Runnable r){
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		// Built against the current activity, so the fragment must be attached; mHandler checks
		// isAdded before calling.
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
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
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
            	// The post goes to the worker looper; once onDestroyView has quit it, the runnable
            	// is not run.
            	mThreadHandler.post(r);
            }
        });
		danoconnection.show();		
	}
	
	/**
	 * Requests the tag description for the selected bookmark on the worker thread, taking the tid
	 * from the same list onCreateView used.
	 */
	private Runnable getBookmarkDetail = new Runnable(){
		public void run(){
			JSONObject jsonObject = new JSONObject();
			try {
				String jsonUrl = "";
				if(Bookmark.isUserBookmark == 1){
					jsonUrl = URLs.postTagDescriptionURL(Bookmark.userBookmark.get(Bookmark.currentBookmarkIndex).getTid());
					jsonObject = getJSON.postJSONObject(getJSON.httpClient, jsonUrl, Member.param);
				}else{
					jsonUrl = URLs.postTagDescriptionURL(Bookmark.searchBookmark.get(Bookmark.currentBookmarkIndex).getTid());
					jsonObject = getJSON.postJSONObject(getJSON.httpClient, jsonUrl, Member.param);
				}
				// A missing result or tagDesc key throws JSONException and takes the STAY path.
				if(jsonObject.getString("result").equals("success")){
					tagDesc = jsonObject.getString("tagDesc");
				}
			} 
			catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(STAY);
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(STAY);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(STAY);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(STAY);
			}
			// Sent after the try in every case, including after a caught exception, so the view is
			// refreshed from tagDesc and the loading dialog closed whenever the request ends.
			mHandler.sendEmptyMessage(FINISHEDLOADBOOKMARK);
		}
	};
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; the worker only sends
	 * message codes, so all view and dialog work happens here.
	 */
	private Handler mHandler = new Handler(){
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case STAY:
				  // The worker's failure, shown here on the main thread, unless the page was left.
				  if (isAdded())
					  noConnectionDialog(getBookmarkDetail);
				  break;
				case FINISHEDLOADBOOKMARK:
				  // tagDesc was written on the worker thread before this message was sent, so it
				  // holds this request's text if that request succeeded.
				  bookmarkDescription.setText(tagDesc);
				  if (daloading != null) {
					  daloading.dismiss();
					}
				  break;	
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the worker looper and drops requests still queued; a view created later starts its
		// own thread.
		mThread.quit();
	}
}
