/*
 * Shows the current module's keywords as a list of bookmark rows and lets the user toggle each one
 * on or off. onCreateView applies the saved locale, shows a modal loading dialog and posts
 * getBookmark to a background HandlerThread. getBookmark builds the static Bookmark.moduleBookmark
 * list from the course data and hands control back through mHandler, which fills or hides the list
 * and dismisses the dialog. Tapping a row's button stores the row's tid and position in static
 * Bookmark fields and posts bookmarkTag or unbookmarkTag, whose messages make mHandler update the
 * shared bookmark collections and rebuild the list.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

public class BookmarkFragment extends Fragment {
	/**
	 * Codes for the what field of messages sent to mHandler; the values only need to differ from
	 * each other.
	 */
	final private int FINISHEDLOADBOOKMARK = 999123;
	final private int BOOKMARKED = 999887;
	final private int UNBOOKMARKED = 998789;
	/**
	 * Only one loading dialog is kept in daloading, and each place that shows a new one dismisses
	 * the previous one first.
	 */
	private Dialog daloading, danoconnection;
	private ListView listView;
	private int folderId = 0;
	private ImageView bookmarkbuttonfocused;
	private JSONObject jsonObject;
	/**
	 * The background looper runs posted runnables one at a time in posting order; it is created in
	 * onCreateView and quit in onDestroyView.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private TextView noRelatedBookmark;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Language local
		Resources res = getResources();
		// An empty or unknown value falls through to Locale.US. The two Chinese cases need an
		// exact match, so "zh_HK" also gets US, while the others match by prefix: "pt_BR" starts
		// with "pt" and gets Locale("pt", "pt", "PT").
		String locale_string = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (locale_string.equals("zh_TW"))
			conf.locale = Locale.TRADITIONAL_CHINESE;
		else if (locale_string.equals("zh_CN"))
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		else if (locale_string.startsWith("th"))
			conf.locale = new Locale("th", "th", "TH");
		else if (locale_string.startsWith("ro"))
			conf.locale = new Locale("ro", "ro", "RO");
		else if (locale_string.startsWith("es"))
			conf.locale = new Locale("es", "es", "ES");
		else if (locale_string.startsWith("pt"))
			conf.locale = new Locale("pt", "pt", "PT");
		else if (locale_string.startsWith("de"))
			conf.locale = new Locale("de", "de", "DE");
		else if (locale_string.startsWith("fr"))
			conf.locale = new Locale("fr", "fr", "FR");
		else if (locale_string.startsWith("it"))
			conf.locale = new Locale("it", "it", "IT");
		else if (locale_string.startsWith("cs"))
			conf.locale = new Locale("cs", "cs", "CS");
		else if (locale_string.startsWith("sk"))
			conf.locale = new Locale("sk", "sk", "SK");
		else if (locale_string.startsWith("hu"))
			conf.locale = new Locale("hu", "hu", "HU");
		else
			conf.locale = Locale.US;
		// The configuration is updated before the layout is inflated so that the inflated views
		// pick up strings in the chosen language.
		res.updateConfiguration(conf, dm);
		// Language local
		mThread = new HandlerThread("name");
		// The thread is started before getLooper is called, because the handler needs the thread's
		// running looper.
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		PageControl.setCurrentPage(PageControl.BOOKMARK);
		final View v = inflater.inflate(R.layout.bookmark, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		FrameLayout leftmenu_call = (FrameLayout) v.findViewById(R.id.leftmenu_call);
		leftmenu_call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts as a toggle: it opens the side actions panel when content is shown and
				// closes it otherwise.
				if (IndexActivity.viewActionsContentView.isActionsShown())
					IndexActivity.viewActionsContentView.showContent();
				else
					IndexActivity.viewActionsContentView.showActions();
			}
		});
		listView = (ListView) v.findViewById(R.id.bookmarkList);
		noRelatedBookmark = (TextView) v.findViewById(R.id.noRelatedBookmark);
		// A dialog can still be left from an earlier view of this fragment, so it is dismissed
		// before being replaced.
		if (daloading != null) {
			daloading.dismiss();
		}
		daloading = new Dialog(getActivity());
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		daloading.setContentView(R.layout.loading);
		// The dialog cannot be cancelled, so it stays up until the FINISHEDLOADBOOKMARK branch of
		// mHandler dismisses it.
		daloading.setCancelable(false);
		daloading.show();
		// The list is built off the UI thread, and the result comes back only through mHandler.
		mThreadHandler.post(getBookmark);
		return v;
	}

	private void createList(final ListView listView, final ArrayList<Bookmark> bookmarkList) {
		BaseAdapter ba = new BaseAdapter() {

			@Override
			public int getCount() {
				// The count comes from the list passed in, which is Bookmark.moduleBookmark when
				// mHandler calls this.
				return bookmarkList.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem and getItemId return fixed values, so rows are identified by position
				// alone.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A fresh cell is inflated for every call and convertView is ignored, so each row
				// gets its own button with its own id.
				View bookmarkCell = getActivity().getLayoutInflater().inflate(R.layout.bookmark_cell, parent, false);
				TextView bookmarkTitle = (TextView) bookmarkCell.findViewById(R.id.bookmarkTitle);
				TextView bookmarkDescription = (TextView) bookmarkCell.findViewById(R.id.bookmarkDescription);
				bookmarkTitle.setText(bookmarkList.get(position).getTag());
				bookmarkDescription.setText(bookmarkList.get(position).getTagDesc());
				final ImageView bookmarkButton = (ImageView) bookmarkCell.findViewById(R.id.bookmarkButton);
				// The id 2000 + position lets mHandler find this button again through the
				// activity, for example 2003 for position 3.
				bookmarkButton.setId(2000 + position);
				if (bookmarkList.get(position).getIsBookmarked()) {
					bookmarkButton.setImageResource(R.drawable.item3);
				} else {
					bookmarkButton.setImageResource(R.drawable.item4);
				}
				bookmarkButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The branch is chosen from the row's current flag. The icon is swapped
						// right away, but the flag itself changes only later, when mHandler
						// handles BOOKMARKED or UNBOOKMARKED.
						if (bookmarkList.get(position).getIsBookmarked()) {
							bookmarkButton.setImageResource(R.drawable.item4);
							// mHandler reads these static fields to know which entry to update, so
							// they must be set before the task is posted.
							Bookmark.currentTid = bookmarkList.get(position).getTid();
							Bookmark.currentBookmarkPosition = position;
							if (daloading != null) {
								daloading.dismiss();
							}
							daloading = new Dialog(getActivity());
							daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
							daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							daloading.setContentView(R.layout.loading);
							daloading.setCancelable(false);
							daloading.show();
							mThreadHandler.post(unbookmarkTag);
						} else {
							bookmarkButton.setImageResource(R.drawable.item3);
							Bookmark.currentTid = bookmarkList.get(position).getTid();
							Bookmark.currentBookmarkPosition = position;
							if (daloading != null) {
								daloading.dismiss();
							}
							daloading = new Dialog(getActivity());
							daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
							daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							daloading.setContentView(R.layout.loading);
							daloading.setCancelable(false);
							daloading.show();
							mThreadHandler.post(bookmarkTag);
						}
					}
				});
				return bookmarkCell;
			}
		};
		listView.setAdapter(ba);
	}

	/**
	 * Replaces any loading dialog with a connection-failure dialog. Confirm only closes it, while
	 * Retry shows the loading dialog again and reposts reloadTask on the background thread.
	 */
	private void noConnectionDialog(final Runnable reloadTask) {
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
				mThreadHandler.post(reloadTask);
			}
		});
		danoconnection.show();
	}

	/**
	 * Runs on the looper of the thread that created the fragment and applies each background
	 * result to the views and to the shared Bookmark data.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// A new list is built for each message, so userBookmark is replaced rather than
			// changed in place.
			ArrayList<Bookmark> userbookmark = new ArrayList<Bookmark>();
			switch (msg.what) {
			case FINISHEDLOADBOOKMARK:
				// When the module has no keywords, the list is hidden and the "no related
				// bookmark" text is shown in its place.
				if (Bookmark.moduleBookmark.size() <= 0) {
					listView.setVisibility(View.GONE);
					noRelatedBookmark.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					noRelatedBookmark.setVisibility(View.GONE);
					// A new adapter is created each time, so after a toggle every row is inflated
					// again from moduleBookmark.
					createList(listView, Bookmark.moduleBookmark);
				}
				if (daloading != null) {
					daloading.dismiss();
				}
				break;
			case BOOKMARKED:
				// Both copies are updated: the module row by its position and the shared entry in
				// AllBookmark by its tid.
				Bookmark.moduleBookmark.get(Bookmark.currentBookmarkPosition).setIsBookmarked(true);
				Bookmark.AllBookmark.get(Bookmark.currentTid).setIsBookmarked(true);
				Logs.addToLogs(Logs.BOOKMARK_KEYWORD, "" + Bookmark.currentTid, getActivity());

				// userBookmark is rebuilt to hold every AllBookmark entry whose flag is currently
				// set.
				for (Bookmark b : Bookmark.AllBookmark.values()) {
					if (b.getIsBookmarked()) {
						userbookmark.add(b);
					}
				}
				Bookmark.userBookmark = userbookmark;
				// Looks up the tapped row's button by the id that getView gave it.
				ImageView bookmarkButton = (ImageView) getActivity().findViewById(2000 + Bookmark.currentBookmarkPosition);
				bookmarkButton.setImageResource(R.drawable.item3);
				break;
			case UNBOOKMARKED:
				Bookmark.moduleBookmark.get(Bookmark.currentBookmarkPosition).setIsBookmarked(false);
				Bookmark.AllBookmark.get(Bookmark.currentTid).setIsBookmarked(false);
				Logs.addToLogs(Logs.UNBOOKMARK_KEYWORD, "" + Bookmark.currentTid, getActivity());

				for (Bookmark b : Bookmark.AllBookmark.values()) {
					if (b.getIsBookmarked()) {
						userbookmark.add(b);
					}
				}
				Bookmark.userBookmark = userbookmark;
				ImageView unbookmarkedButton = (ImageView) getActivity().findViewById(2000 + Bookmark.currentBookmarkPosition);
				unbookmarkedButton.setImageResource(R.drawable.item4);
				break;
			}
		}
	};

	/**
	 * Copies tid, tag and description for each keyword of the current course and module, taking
	 * the bookmark flag from AllBookmark by tid. Every keyword's tid therefore needs an entry in
	 * AllBookmark.
	 */
	private Runnable getBookmark = new Runnable() {
		public void run() {
			Log.i("getBookMark", "1");
			ArrayList<Bookmark> tempBookmarkList = new ArrayList<Bookmark>();
			int bookmarklistsize = Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition)
					.getKeyWordsList().size();
			// A module with zero keywords gets an empty list, which leads mHandler to show the
			// empty-state text.
			if (bookmarklistsize > 0) {
				for (int i = 0; i < bookmarklistsize; i++) {
					Bookmark b = new Bookmark();
					int tid = Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition)
							.getKeyWordsList().get(i).getTid();
					b.setTid(tid);
					b.setTag(Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition)
							.getKeyWordsList().get(i).getTag());
					b.setTagDesc(Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition)
							.getKeyWordsList().get(i).getTagDesc());
					b.setIsBookmarked(Bookmark.AllBookmark.get(tid).getIsBookmarked());
					tempBookmarkList.add(b);
				}
				Bookmark.moduleBookmark = tempBookmarkList;
			} else {
				Bookmark.moduleBookmark = new ArrayList<Bookmark>();
			}
			// The message is sent in both cases, because it is also what dismisses the loading
			// dialog.
			mHandler.sendEmptyMessage(FINISHEDLOADBOOKMARK);
			Log.i("getBookMark", "6");
		}
	};
	private Runnable bookmarkTag = new Runnable() {

		@Override
		public void run() {

			// Both messages go to the same queue in order, so the flag is set before
			// FINISHEDLOADBOOKMARK rebuilds the list from moduleBookmark.
			mHandler.sendEmptyMessage(BOOKMARKED);
			mHandler.sendEmptyMessage(FINISHEDLOADBOOKMARK);
		}
	};
	private Runnable unbookmarkTag = new Runnable() {

		@Override
		public void run() {
			// Same order as bookmarkTag: the flag is cleared first, then the list is rebuilt.
			mHandler.sendEmptyMessage(UNBOOKMARKED);
			mHandler.sendEmptyMessage(FINISHEDLOADBOOKMARK);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quitting stops the looper. onCreateView starts a new thread the next time the view is
		// created.
		mThread.quit();
	}
}
