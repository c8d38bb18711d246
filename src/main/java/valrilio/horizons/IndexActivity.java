/*
 * Runs the app's main screen: a sliding side menu with an expandable list and a keyword search,
 * and a content area where showFragment swaps in the fragment for a PageControl page. Menu taps
 * either open a page at once or show a non-cancelable loading dialog and post a Runnable to one
 * background HandlerThread. Those Runnables fetch JSON from the server and store what they get in
 * static fields of model classes such as Rank, Course, Member, msgList and workshops. They then
 * call showFragment, which moves itself onto the main thread. A network failure goes through
 * noConnectionDialog, whose retry re-posts the same Runnable, and the back key walks a fixed page
 * map built on PageControl's current and previous page.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.LeftmenuExpAdapter;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.UploadLogs;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.gcm.GCMObject;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.PushMsg;
import valrilio.horizons.objects.Rank;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.UpdateUtil;

import shared.ui.actionscontentview.ActionsContentView;

public class IndexActivity extends FragmentActivity {

	/**
	 * Gives the anonymous listeners and Runnables below the activity as Context, because inside
	 * them `this` is the inner object.
	 */
	IndexActivity indexActivity = this;
	/**
	 * A single worker thread, so every loader posted through mThreadHandler runs in turn: a second
	 * menu tap waits until the first loader ends.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Each dialog is kept in a field so that an older copy can be dismissed before a new one is
	 * built, which stops copies from piling up on screen.
	 */
	private Dialog daExit = null;
	private Dialog daloading = null;
	private Dialog daExamExit = null;
	private Dialog danoconnection;
	private Dialog ws_back_dialog = null;
	/**
	 * Static so that the static menuButton listener can reach it. It is assigned in onCreate, so
	 * menuButton works only once an IndexActivity has been created.
	 */
	public static ActionsContentView viewActionsContentView;
	/** The header menu button of the notification centre, terms and privacy pages: opens or closes the side menu. */
	static final View.OnClickListener menuButton = new View.OnClickListener() {
		public void onClick(View v) {
			if (viewActionsContentView.isActionsShown()) {
				viewActionsContentView.showContent();
			} else {
				viewActionsContentView.showActions();
			}
		}
	};
	private Resources r;
	/**
	 * Set to false here when both static course lists are empty, and again on a successful logout.
	 */
	public static boolean isCourseDataReady = false;

	/**
	 * The left menu's data. Group labels are index, member name, keyword and a blank fourth label,
	 * and arrChildelements holds one child array for each group.
	 */
	static String[] arrGroupelements = null;
	static String[][] arrChildelements = null;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Filled by getPushMsgList just before the notification centre page is shown.
	 */
	public static ArrayList<PushMsg> msgList = null;
	/**
	 * The highest user update date seen so far. It is static, so it outlives a recreated activity.
	 */
	private static long userVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// When neither static course list holds any course, the page shown at the end of onCreate
		// is reset to INDEX instead of a page kept in PageControl.
		if (Course.fullCourseListArray.size() == 0
				&& Course.courseListArray.size() == 0) {
			isCourseDataReady = false;
			PageControl.setCurrentPage(PageControl.INDEX);
		}
		super.onCreate(savedInstanceState);

		// FLAG_HARDWARE_ACCELERATED exists only from API 11 (Honeycomb), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.activity_index);
		/**
		 * initial the facebook session
		 */

		if (Member.LoginType != null && Member.LoginType.equals("facebook")) {

			// Reuses the active session. Otherwise it restores one from the saved state, or
			// creates a new one, and opens it for reading at once when a cached token was loaded.
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(indexActivity, null,
							statusCallback, savedInstanceState);
				}
				if (session == null) {
					session = new Session(indexActivity);
				}
				Session.setActiveSession(session);
				if (session.getState()
						.equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(indexActivity)
							.setCallback(statusCallback));
				}
			}

			// The callback is added on every facebook start, also when a session already existed.
			// The catch covers getActiveSession returning null.
			try {
				Session.getActiveSession().addCallback(statusCallback);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		r = this.getResources();

		// set language
		SharedPreferences sp = getSharedPreferences("ValriLio", MODE_PRIVATE);
		// "zh_TW" and "zh_CN" must match exactly, while the other languages match by prefix, so
		// "pt_BR" becomes the pt/PT locale. An unsaved or unknown value falls back to Locale.US.
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale", locale_string);

		Configuration conf = getResources().getConfiguration();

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
		// Must run before the r.getString calls below, because r is this same Resources object and
		// the menu labels must come out in the chosen language.
		getResources().updateConfiguration(conf, null);
		Log.i("Index", getResources().getString(R.string.index));

		// The member's name fills group 1's header, under which the account pages are listed.
		String[] tempArr = { r.getString(R.string.index), Member.name,
				r.getString(R.string.keyword), "" };

		String[] group2Child = { r.getString(R.string.average_result_point),
				r.getString(R.string.courseWord), r.getString(R.string.ranking),
				r.getString(R.string.workshops),
				r.getString(R.string.language),
				r.getString(R.string.personal_setting),
				r.getString(R.string.index_notification_center),
				r.getString(R.string.index_achievements) };

		// Without workshops the Workshops entry is left out and every later child moves up one
		// place. onChildClick makes up for this with its workshopAvailable checks.
		if (!Member.workshopAvailable) {

			group2Child = new String[] { r.getString(R.string.average_result_point),
					r.getString(R.string.courseWord), r.getString(R.string.ranking),
					r.getString(R.string.language),
					r.getString(R.string.personal_setting),
					r.getString(R.string.index_notification_center),
					r.getString(R.string.index_achievements) };
		}

		// Groups 0 and 2 get no children here. Group 3 holds rules, privacy policy, terms and
		// logout, in the order its click cases expect.
		String[][] tempChildArr = new String[4][];

		tempChildArr[0] = new String[0];
		tempChildArr[1] = group2Child;
		tempChildArr[2] = new String[0];
		tempChildArr[3] = new String[] { r.getString(R.string.rulesandtreaty),
				r.getString(R.string.privactpolicy),
				r.getString(R.string.terms), r.getString(R.string.login_out) };

		arrGroupelements = tempArr;
		arrChildelements = tempChildArr;

		// The thread is started before its Looper is fetched, because getLooper waits for a
		// started thread.
		mThread = new HandlerThread("name");
		mThread.start();

		mThreadHandler = new Handler(mThread.getLooper());
		// Kept in the static field so that menuButton and showFragment can switch between the menu
		// and the content.
		viewActionsContentView = (ActionsContentView) findViewById(R.id.actionsContentView);

		RelativeLayout leftmenu = (RelativeLayout) findViewById(R.id.leftmenu);
		final ExpandableListView expandableListView1 = (ExpandableListView) leftmenu
				.findViewById(R.id.expandableListView1);
		final EditText searchKeyWord = (EditText) leftmenu
				.findViewById(R.id.searchKeyWord);
		final Button cancel = (Button) leftmenu
				.findViewById(R.id.cancelSearchKeyWord);
		final ListView searchKeywordlv = (ListView) leftmenu
				.findViewById(R.id.searchKeywordlv);

		// Labels come from r after the locale update, so they follow the saved language.
		searchKeyWord.setHint(r.getString(R.string.search));
		cancel.setText(r.getString(R.string.cancel));

		searchKeywordlv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes Bookmark.searchBookmark, which is replaced on every text change.
				// Flag 0 marks a search result, while a tap in group 2 sets 1 for the user's own
				// bookmarks.
				Bookmark.currentBookmarkIndex = position;
				Bookmark.isUserBookmark = 0;
				Logs.addToLogs(Logs.SEARCH_KEYWORD, searchKeyWord.getText()
						.toString(), indexActivity);
				Logs.addToLogs(Logs.VIEW_KEYWORD_DETAIL,
						Bookmark.searchBookmark.get(position).getTid() + "",
						indexActivity);
				showFragment(PageControl.SHOWBOOKMARK);

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// setText comes first because it fires the watcher, whose beforeTextChanged shows
				// the search views again. The three visibility calls after it must run later to
				// hide them.
				searchKeyWord.setText("");
				cancel.setVisibility(View.GONE);
				searchKeywordlv.setVisibility(View.GONE);
				expandableListView1.setVisibility(View.VISIBLE);
			}
		});

		searchKeyWord.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Matching is a case-sensitive substring test over allBookmarkTag, whose entries
				// line up by index with allBookmarkTid. Typing "gra" keeps "Program" and "graph"
				// but not "Graph". Empty text keeps every tag.
				String searchingword = searchKeyWord.getText().toString();
				ArrayList<Bookmark> searchedtag = new ArrayList<Bookmark>();
				for (int i = 0; i < Bookmark.allBookmarkTag.size(); i++) {
					if (Bookmark.allBookmarkTag.get(i).contains(searchingword)) {
						Bookmark m = new Bookmark();
						m.setTag(Bookmark.allBookmarkTag.get(i));
						m.setTid(Bookmark.allBookmarkTid.get(i));
						// The description is looked up in AllBookmark by tid, not by list index.
						m.setTagDesc(Bookmark.AllBookmark.get(
								Bookmark.allBookmarkTid.get(i)).getTagDesc());
						searchedtag.add(m);
					}
				}
				Bookmark.searchBookmark = searchedtag;

				// A new adapter is set on every change, so the list always shows the current
				// searchBookmark.
				createList(searchKeywordlv, Bookmark.searchBookmark);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				cancel.setVisibility(View.VISIBLE);
				expandableListView1.setVisibility(View.GONE);
				searchKeywordlv.setVisibility(View.VISIBLE);
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		// Groups 1 and 3 start open. Group 3 cannot be closed because its group clicks are
		// consumed.
		LeftmenuExpAdapter adapter = new LeftmenuExpAdapter(this,
				arrChildelements, arrGroupelements);
		expandableListView1.setAdapter(adapter);
		expandableListView1.expandGroup(1);
		expandableListView1.expandGroup(3);
		expandableListView1
				.setOnGroupClickListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						Log.i("expandableListView1", "onGroupClick groupPosition= " + groupPosition);
						// Group 0 has no children and works as a link back to the index page.
						if (groupPosition == 0) {
							Folder.isIndex = true;
							showFragment(PageControl.INDEX);
						}
						// Returning true consumes the click, so group 3 stays expanded. Other
						// groups get the default expand and collapse.
						if (groupPosition == 3) {

							return true;
						} else {

							return false;
						}
					}
				});

		expandableListView1
				.setOnChildClickListener(new OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// Child positions depend on workshopAvailable. With workshops the order is
						// 0 average, 1 course result, 2 ranking, 3 workshops, 4 language, 5
						// personal, 6 notifications, 7 achievements. Without workshops, 3 is
						// language through 6 achievements, so case 7 only fires with workshops.
						if (groupPosition == 1) {
							switch (childPosition) {
							// The loading dialog is shown on the main thread before the loader is
							// posted. The matching showFragment case or noConnectionDialog closes
							// it later.
							case 0:
								if (daloading != null) {
									daloading.dismiss();
								}
								daloading = new Dialog(indexActivity);
								daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								daloading.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();
								mThreadHandler
										.post(getAveragePointData);
								break;
							case 1:
								if (daloading != null) {
									daloading.dismiss();
								}
								daloading = new Dialog(indexActivity);
								daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								daloading.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();
								mThreadHandler.post(getCourseResult);
								break;
							case 2:
								if (daloading != null) {
									daloading.dismiss();
								}
								daloading = new Dialog(indexActivity);
								daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								daloading.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();
								mThreadHandler.post(getRankings);
								break;
							case 3:
								if (Member.workshopAvailable) {
									if (daloading != null) {
										daloading.dismiss();
									}
									daloading = new Dialog(indexActivity);
									daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
									daloading.getWindow().setBackgroundDrawable(
											new ColorDrawable(Color.TRANSPARENT));
									daloading.setContentView(R.layout.loading);
									daloading.setCancelable(false);
									daloading.show();
									mThreadHandler.post(getWorkshopInfo);
								} else {
									showFragment(PageControl.LANGUAGE_SETTING);
								}
								break;
							case 4:
								if (Member.workshopAvailable) {
									showFragment(PageControl.LANGUAGE_SETTING);
								} else {
									showFragment(PageControl.PERSONAL_SETTING);
								}
								break;
							case 5:
								if (Member.workshopAvailable){
									showFragment(PageControl.PERSONAL_SETTING);
								}else{
									showLoading();
									mThreadHandler.post(getPushMsgList);
								}
								break;
							case 6:
								showLoading();
								// Child 6 is notifications with workshops and achievements without
								// them.
								mThreadHandler.post(Member.workshopAvailable ? getPushMsgList : getSpider);
								break;
							case 7:
								showLoading();
								mThreadHandler.post(getSpider);
								break;
							}
						} else if (groupPosition == 2) {
							// The child position indexes Bookmark.userBookmark, which must line up
							// with the children shown in group 2.
							Bookmark.currentBookmarkIndex = childPosition;
							Bookmark.isUserBookmark = 1;
							Logs.addToLogs(Logs.VIEW_KEYWORD_DETAIL,
									Bookmark.userBookmark.get(childPosition)
											.getTid() + "", indexActivity);
							showFragment(PageControl.SHOWBOOKMARK);
						} else if (groupPosition == 3) {
							switch (childPosition) {
							case 0:
								Log.i("LeftMenu G3",
										childPosition + " rulesandtreaty click");
								showFragment(PageControl.RULESANDTREATY);
								break;
							case 1:
								Log.i("LeftMenu G3",
										childPosition + " privactpolicy click");
								showFragment(PageControl.PRIVACTPOLICY);
								break;
							case 2:
								Log.i("LeftMenu G3", childPosition + " terms click");
								showFragment(PageControl.TERMS);
								break;
							case 3:
								Log.i("LeftMenu G3",
										childPosition + " login_out click");
								
								// The folder order is written to the log and the logs are uploaded
								// before the logout request is queued.
								if (daloading != null) {
									daloading.dismiss();
								}
								daloading = new Dialog(indexActivity);
								daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading.getWindow().setBackgroundDrawable(
										new ColorDrawable(Color.TRANSPARENT));
								daloading.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();
								FolderOrder
										.putFolderOrderJSONStringTOLog(indexActivity);
								UploadLogs ul = new UploadLogs(indexActivity);
								ul.uploadLogs();
								mThreadHandler.post(Logout);
								break;
							default:
								Log.i("LeftMenu G3", "default click");
								break;
							}
						}

						Log.i("groupPosition", groupPosition + "");
						Log.i("childPosition", childPosition + "");
						// Returning false leaves the list's own click handling in place.
						return false;
					}
				});

		Log.i("currentPage", PageControl.getCurrentPage() + "");
		// Shows the page stored in PageControl, or INDEX after the reset above.
		showFragment(PageControl.getCurrentPage());
	}

	@Override
	public void onPause() {
		super.onPause();
		// removeCallbacks only drops posts still waiting in the queue. A Runnable already running
		// goes on and still calls showFragment or noConnectionDialog.
		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(getSpider);
			mThreadHandler.removeCallbacks(getRankings);
			mThreadHandler.removeCallbacks(getAveragePointData);
			mThreadHandler.removeCallbacks(getCourseResult);
			mThreadHandler.removeCallbacks(postProfilePic);
			mThreadHandler.removeCallbacks(terminateExam);
		}
		if (daloading != null) {
			daloading.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only when this activity is the root of its task: the AQuery cache is trimmed to
		// 5,000,000 bytes once it passes 30,000,000 bytes.
		if (isTaskRoot()) {
			long triggerSize = 30000000;
			long targetSize = 5000000;
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}

		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(getSpider);
			mThreadHandler.removeCallbacks(getRankings);
			mThreadHandler.removeCallbacks(getAveragePointData);
			mThreadHandler.removeCallbacks(getCourseResult);
			mThreadHandler.removeCallbacks(postProfilePic);
			mThreadHandler.removeCallbacks(terminateExam);
			mThreadHandler.removeCallbacks(getPushMsgList);
		}
		if (daloading != null) {
			daloading.dismiss();
		}
	}

	/**
	 * Workshop id mapped to the WSinfo string for that id. getWorkshopInfo fills it on the worker
	 * thread, and showFragment hands it to IndexFragment as a Serializable argument.
	 */
	private HashMap<Integer, String> workshops;

	private void showFragment(final int position) {
		// The loaders call this on the worker thread: the page is made and shown on the main one.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					showFragment(position);
				}
			});
			return;
		}

		Fragment f;
		// Each page that is reached through a loader dismisses daloading here, because the loader
		// itself only calls showFragment. Some cases also log a view event.
		switch (position) {
		case PageControl.INDEX:
			f = new IndexFragment();
			break;
		case PageControl.FOLDER_PAGE:
			// The folder page uses the same fragment class as the index page.
			f = new IndexFragment();
			break;
		case PageControl.INVI_PAGE:
			f = new InviFragment();
			break;
		case PageControl.COURSE_PAGE:
			f = new CourseFragment();
			break;
		case PageControl.AVERAGE_POINT_PAGE:
			if (daloading != null) {
				daloading.dismiss();
			}
			Logs.addToLogs(Logs.VIEW_GPA, null, indexActivity);
			f = new AveragePointFragment();
			break;
		case PageControl.COURSE_RESULT:
			if (daloading != null) {
				daloading.dismiss();
			}
			Logs.addToLogs(Logs.VIEW_COURSE_SCORE, null, indexActivity);
			f = new CourseResultFragment();

			break;
		case PageControl.RANKING:
			if (daloading != null) {
				daloading.dismiss();
			}
			Logs.addToLogs(Logs.VIEW_RANKING, null, indexActivity);
			f = new RankingFragment();
			break;
		case PageControl.ACHIEVEING_PAGE:
			if (daloading != null) {
				daloading.dismiss();
			}
			Logs.addToLogs(Logs.VIEW_SPIDER_VIEW, null, indexActivity);
			f = new AchevingFragment();
			break;
		case PageControl.PERSONAL_SETTING:
			Logs.addToLogs(Logs.VIEW_PERSONAL_SETTING, null, indexActivity);
			f = new PersonalSettingFragment();
			break;
		case PageControl.PRODUCT:
			f = new ProductFragment();
			break;
		case PageControl.COMMENT:
			f = new CommentFragment();
			break;
		case PageControl.BOOKMARK:
			f = new BookmarkFragment();
			break;
		case PageControl.SHOWBOOKMARK:
			f = new ShowBookmarkFragment();
			break;
		case PageControl.COMMENT_LEAVE:
			f = new CommentLeaveFragment();
			break;
		case PageControl.WORKSHOPS:
			if (daloading != null) {
				daloading.dismiss();
			}
			// The workshop page is an IndexFragment that also receives the workshops map built by
			// getWorkshopInfo.
			f = new IndexFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("workshopsInfo", workshops);
			f.setArguments(bundle);
			break;
		case PageControl.RULESANDTREATY:
			f = TermAndConditionFragment
					.newInstance(Link.rulesandtreaty);
			break;
		case PageControl.PRIVACTPOLICY:
			f = TermAndConditionFragment
					.newInstance(Link.privacy);
			break;
		case PageControl.TERMS:
			f = TermAndConditionFragment
					.newInstance(Link.terms);
			break;
		case PageControl.NOTIFICATION_CENTER:
			if (daloading != null) {
				daloading.dismiss();
			}
			f = new NotificationCenterFragment();
			break;
		case PageControl.LANGUAGE_SETTING:
			Logs.addToLogs(Logs.VIEW_LANGUAGE_SETTING, null, indexActivity);
			f = new LanguageSettingFragment();
			break;

		// These pages and any unknown value return early, so the current content and side menu
		// stay as they are.
		case PageControl.T_and_C_Page:
			return;
		case PageControl.WORKSHOP_DETAIL:
			return;
		case PageControl.WORKSHOP_EXAM1:
			return;
		case PageControl.WORKSHOP_EXAM2:
			return;
		case PageControl.YOUKUVIDEO:
			return;
		case PageControl.MYSTUVideo:
			return;
		case PageControl.INVIVIEW:
			return;
		case PageControl.MODULE_IMAGE:
			return;
		case PageControl.CROP_IMAGE:
			return;
		default:
			return;
		}

		// replace swaps out whatever page is in R.id.content, and the side menu is then closed so
		// the new page is in view.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, f).commit();
		viewActionsContentView.showContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any back press stops and releases the shared media player before the page handling
			// below, even when the press is then consumed or ignored.
			if (AudioPlayer.mediaPlayer != null) {
				AudioPlayer.mediaPlayer.stop();
				AudioPlayer.mediaPlayer.release();
				AudioPlayer.mediaPlayer = null;
			}
		}

		// An open side menu is closed first, whatever the page is.
		if (keyCode == KeyEvent.KEYCODE_BACK && viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.INDEX) {
			if (daExit != null) {
				daExit.dismiss();
			}
			daExit = new Dialog(indexActivity);
			daExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daExit.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#55C1BDB3")));
			daExit.setContentView(R.layout.exit_dialog);
			daExit.setCancelable(true);
			TextView exit = (TextView) daExit.findViewById(R.id.exit);
			exit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Kills the app's own process after the user confirms exit.
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);
					indexActivity.finish();

				}
			});
			TextView cancelExit = (TextView) daExit.findViewById(R.id.cancelexit);
			cancelExit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					daExit.dismiss();
				}
			});

			daExit.show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.EXAM_PAGE) {
			if (daExamExit != null) {
				daExamExit.dismiss();
			}
			daExamExit = new Dialog(indexActivity);
			daExamExit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daExamExit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daExamExit.setContentView(R.layout.exam_back_dialog);
			daExamExit.setCancelable(true);
			Button exam_back_confirm = (Button) daExamExit
					.findViewById(R.id.exam_back_confirm);
			Button exam_back_cancel = (Button) daExamExit
					.findViewById(R.id.exam_back_cancel);
			exam_back_confirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (daloading != null) {
						daloading.dismiss();
					}

					daloading = new Dialog(indexActivity);
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					// Confirming shows the loading dialog and posts terminateExam, which decides
					// from the server reply whether to leave the exam.
					mThreadHandler.post(terminateExam);
				}
			});
			exam_back_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					daExamExit.dismiss();
				}
			});
			daExamExit.show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && (PageControl.getCurrentPage() == PageControl.WORKSHOP_EXAM1 || PageControl.getCurrentPage() == PageControl.WORKSHOP_EXAM2)){
			if (ws_back_dialog != null) {
				ws_back_dialog.dismiss();
			}
			ws_back_dialog = new Dialog(indexActivity);
			ws_back_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ws_back_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			ws_back_dialog.setContentView(R.layout.workshop_back_dialog);
			// Unlike the other back dialogs, this one cannot be dismissed by touch or back, so one
			// of its two buttons must be pressed.
			ws_back_dialog.setCancelable(false);
			Button ws_back = (Button) ws_back_dialog.findViewById(R.id.ws_back);
			Button ws_back_cancel = (Button) ws_back_dialog.findViewById(R.id.ws_back_cancel);
			ws_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showFragment(PageControl.INDEX);
					ws_back_dialog.dismiss();
					Log.e("fast check 013", "back button");
					// Both flags are reset after the index page is requested, marking that the
					// user has left the workshop.
					Folder.isIndex=true;
					Folder.isWorkshop = false;
				}
			});
			ws_back_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ws_back_dialog.dismiss();
				}
			});
			ws_back_dialog.show();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.FOLDER_PAGE) {
			Folder.isIndex = true;
			showFragment(PageControl.INDEX);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& (PageControl.getCurrentPage() == PageControl.PRODUCT
						|| PageControl.getCurrentPage() == PageControl.COMMENT || PageControl
						.getCurrentPage() == PageControl.BOOKMARK)) {
			Log.i("check return from product", "12");
			showFragment(PageControl.COURSE_PAGE);
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& PageControl.getCurrentPage() == PageControl.COURSE_PAGE
				&& Folder.folderType.equals("C")) {
			Module.isGroupOpen = false;
			PageControl.setPreviousPage(PageControl.COURSE_PAGE);

			Log.i("current Folder id and my fav folder id",
					Folder.currentFolderId + " & " + Folder.myFavourFolder);

			// In the favourites folder, courses whose list index is in deleteCourseList are
			// dropped. With four courses and deleteCourseList {1, 3}, indexes 0 and 2 are kept.
			// The int i is boxed to Integer for the contains test.
			if (Folder.currentFolderId == Folder.myFavourFolder) {

				ArrayList<Course> tmpModifiedList = new ArrayList<Course>();

				for (int i = 0; i < Course.courseListArray.size(); i++) {
					if (!Course.deleteCourseList.contains(i)) {
						tmpModifiedList.add(Course.courseListArray.get(i));
					}
				}

				Log.i("Course List Size", Course.courseListArray.size() + "");

				Course.courseListArray = tmpModifiedList;

			}

			// An empty favourites list goes back to the index with a toast. Otherwise the list
			// page is shown.
			if (Course.courseListArray.size() == 0) {
				showFragment(PageControl.INDEX);
				Toast.makeText(indexActivity, r.getString(R.string.my_fav_is_clear),
						Toast.LENGTH_SHORT).show();
			} else if (Course.courseListArray.size() > 0) {
				showFragment(PageControl.INVI_PAGE);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& PageControl.getCurrentPage() == PageControl.COURSE_PAGE
				&& Folder.folderType.equals("A")) {
			PageControl.setPreviousPage(PageControl.COURSE_PAGE);

			showFragment(PageControl.INDEX);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.INVI_PAGE) {
			PageControl.setPreviousPage(PageControl.INVI_PAGE);

			showFragment(PageControl.INDEX);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.COMMENT_LEAVE) {
			PageControl.setPreviousPage(PageControl.COMMENT_LEAVE);

			showFragment(PageControl.COMMENT);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.PRIVACY) {
			showFragment(PageControl.COURSE_RESULT);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& (PageControl.getCurrentPage() == PageControl.ACHIEVEING_PAGE
						|| PageControl.getCurrentPage() == PageControl.AVERAGE_POINT_PAGE
						|| PageControl.getCurrentPage() == PageControl.RANKING
						|| PageControl.getCurrentPage() == PageControl.COURSE_RESULT
						|| PageControl.getCurrentPage() == PageControl.PERSONAL_SETTING
						|| PageControl.getCurrentPage() == PageControl.SHOWBOOKMARK
						|| PageControl.getCurrentPage() == PageControl.T_and_C_Page
						|| PageControl.getCurrentPage() == PageControl.NOTIFICATION_CENTER)) {

			showFragment(PageControl.getPreviousPage());
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.WORKSHOP_DETAIL) {
			Folder.isIndex = true;
			showFragment(PageControl.INDEX);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && PageControl.getCurrentPage() == PageControl.MODULE_IMAGE) {
			Folder.isIndex = false;
			showFragment(PageControl.COURSE_PAGE);
			return true;
		}

		// No page-specific action applies, so the event is reported as not handled.
		return false;
	}

	private void createList(ListView listView,
			final ArrayList<Bookmark> bookmarkList) {

		// Rows read bookmarkList by position. A new row is inflated for every call, because
		// convertView is not reused.
		BaseAdapter ba = new BaseAdapter() {

			@Override
			public int getCount() {
				return bookmarkList.size();
			}

			@Override
			public Object getItem(int position) {
				// Item clicks work through the position passed to onItemClick, not through getItem
				// or getItemId.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View productCell = getLayoutInflater().inflate(
						R.layout.leftmenu_child_row, parent, false);
				TextView tvPlayerName = (TextView) productCell
						.findViewById(R.id.tvPlayerName);
				tvPlayerName.setText(bookmarkList.get(position).getTag());
				return productCell;
			}
		};
		listView.setAdapter(ba);
	}

	private void noConnectionDialog(final Runnable r) {
		// The loaders fail on the worker thread: the dialog is built and shown on the main one.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					noConnectionDialog(r);
				}
			});
			return;
		}
		// A failed loader leaves its loading dialog open, so it is closed here before the error
		// dialog appears.
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(indexActivity);
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		// Confirm only closes the dialog and leaves the current page as it is.
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}

		});

		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		// Retry shows a fresh loading dialog and re-posts the Runnable that failed, so each loader
		// retries itself.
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
				daloading = new Dialog(indexActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();

				mThreadHandler.post(r);

			}
		});

		danoconnection.show();
	}

	/**
	*
	* Get Data
	*/

	private Runnable getSpider = new Runnable() {

		@Override
		public void run() {
			// Refreshes member data first, so the achievements page reads current Member fields.
			checkUserUpdate();
			
			showFragment(PageControl.ACHIEVEING_PAGE);
		}
	};

	/**
	 * Workshop info list Runnable
	 */

	private Runnable getWorkshopInfo = new Runnable() {

		@Override
		public void run() {
			checkUserUpdate();
			
			// A new map is built on every run, so a reply that is empty or not a success leaves an
			// empty map, and the workshop page is still shown.
			JSONObject workshopJSON = new JSONObject();
			workshops = new HashMap<Integer, String>();
			try {
				String getWorkshopURL = URLs.getWorkshopsInfo();
				workshopJSON = getJSON.doGet(getWorkshopURL,
						Member.memberId, Member.token);

				if(workshopJSON != null){
					if(workshopJSON.has("result") && workshopJSON.has("WSinfo")){
						// The expected shape is {"result":"success","WSinfo":{"12":"..."}}. The
						// key "12" becomes the Integer 12, and a key that is not a number is
						// skipped.
						if(workshopJSON.get("result").equals("success") && workshopJSON.get("WSinfo") != null ){
							Iterator<String> iter = ((JSONObject) workshopJSON.get("WSinfo")).keys();
							while (iter.hasNext()) {
								String key = iter.next();
								try {
									workshops.put(
											Integer.parseInt(key),
											((JSONObject) workshopJSON
													.get("WSinfo"))
													.getString(key));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				showFragment(PageControl.WORKSHOPS);
			} catch (MalformedURLException e) {
				noConnectionDialog(getWorkshopInfo);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(getWorkshopInfo);
			} catch (Exception e1) {
				// Any other error, such as an answer that cannot be read, also offers a retry.
				e1.printStackTrace();
				noConnectionDialog(getWorkshopInfo);
			}
		}
	};

	private Runnable getRankings = new Runnable() {

		@Override
		public void run() {
			checkUserUpdate();
			JSONObject rankingJSON = new JSONObject();
			// Built fresh and published to Rank.rankingMap only after the loop ends. A null reply
			// therefore shows the ranking page with an empty map.
			HashMap<String, Rank> ranking = new HashMap<String, Rank>();
			try {
				String getRankingURL = URLs.getRankings();
				rankingJSON = getJSON.doGet(getRankingURL,
						Member.memberId, Member.token);
				Log.d("rankingJson", rankingJSON + "");

				if(rankingJSON != null){
					Iterator<String> iter = rankingJSON.keys();

					while (iter.hasNext()) {
						String key = iter.next();

						// This local r shadows the Resources field r within the loop.
						Rank r;
						try {
							r = new Rank();
							// Each key maps to an array read by position: member id, name, mark,
							// finished course count and image URL. An entry with a missing or
							// wrong element is skipped, and the others are kept.
							JSONArray rankArray = rankingJSON.getJSONArray(key);

							r.setTempmemberId(rankArray.getInt(0));
							Log.i("rank name", rankArray.getString(1));
							r.setTempusername(rankArray.getString(1));
							r.setTempmark(rankArray.getDouble(2));
							r.setFinishedCourseCount(rankArray.getInt(3));
							r.setImgUrl(rankArray.getString(4));
							ranking.put(key, r);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				Rank.rankingMap = ranking;
				showFragment(PageControl.RANKING);
			} catch (MalformedURLException e) {
				noConnectionDialog(getRankings);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(getRankings);
			} catch (Exception e1) {
				e1.printStackTrace();
				noConnectionDialog(getRankings);
			}
		}
	};

	private Runnable getAveragePointData = new Runnable() {

		@Override
		public void run() {
			checkUserUpdate();
			// Only refreshes member data. The average point page is then built from Member fields.
			showFragment(PageControl.AVERAGE_POINT_PAGE);
		}
	};

	private Runnable getCourseResult = new Runnable() {

		@Override
		public void run() {
			checkUserUpdate();
			// get course result from server
			ArrayList<Course> tmpComcourselist = new ArrayList<Course>();
			ArrayList<Course> tmpElecourselist = new ArrayList<Course>();
			ArrayList<Course> tmpReadingcourselist = new ArrayList<Course>();

			// The reading list is fetched first. Any failure here leaves it empty, and the
			// compulsory and elective lists are still built from local data.
			try {
				JSONObject json = getJSON.getJSONObject(getJSON.httpClient,
						URLs.getReadCourseListURL());
				if(json != null){
					if (json.has("result") && json.getString("result").equals("success")){
						Gson gson = new Gson();
						tmpReadingcourselist = gson.fromJson(
								json.getString("courses"),
								new TypeToken<ArrayList<Course>>() {
								}.getType());
					}		
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Complusory
			if(Folder.orgFolder != null && Folder.orgFolder.get(5) != null && Folder.orgFolder.get(5).getChildCourses() != null){
				// Entry 5 of Folder.orgFolder lists the compulsory course ids and entry 6 the
				// elective ones. Each course gets its private flag from
				// Member.coursePrivateSetting, and courses marked as reading are left out.
				for (int i = 0; i < Folder.orgFolder.get(5).getChildCourses().size(); i++) {

					try {
						Integer cid = Folder.orgFolder.get(5).getChildCourses().get(i);
						// A course id missing from either map raises NullPointerException, which
						// skips only that course.
						Course.fullCourseListArray.get(cid).setIsPrivate(
								Member.coursePrivateSetting.get(cid));

						if (!Course.fullCourseListArray.get(cid).getIsReading()) {
							tmpComcourselist.add(Course.fullCourseListArray
									.get(cid));
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			// Elective
			if(Folder.orgFolder != null && Folder.orgFolder.get(6) != null && Folder.orgFolder.get(6).getChildCourses() != null){
				for (int i = 0; i < Folder.orgFolder.get(6).getChildCourses().size(); i++) {

					try {
						Integer cid = Folder.orgFolder.get(6).getChildCourses().get(i);
						Log.i("cid for course result", cid + "");

						Course.fullCourseListArray.get(cid).setIsPrivate(Member.coursePrivateSetting.get(cid));

						if (!Course.fullCourseListArray.get(cid).getIsReading()) {
							tmpElecourselist.add(Course.fullCourseListArray.get(cid));
						}

					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			// Credit totals are summed from Member.courseCredits by course id. Two compulsory
			// courses with 2 and 3 credits give ccount 5.
			int tmpccount = 0;
			int tmpecount = 0;

			Course.courseResultArrayComplusory = tmpComcourselist;
			Course.courseResultArrayElective = tmpElecourselist;
			Course.courseResultArrayReading = tmpReadingcourselist;

			for (Course c : Course.courseResultArrayComplusory) {
				tmpccount += Member.courseCredits.get(c.getCid());
			}

			for (Course c : Course.courseResultArrayElective) {
				tmpecount += Member.courseCredits.get(c.getCid());
			}

			// A negative total is not stored, so Member keeps the count it had before.
			if (tmpccount >= 0) {
				Member.ccount = tmpccount;
			}

			if (tmpecount >= 0) {
				Member.ecount = tmpecount;
			}

			showFragment(PageControl.COURSE_RESULT);
		}
	};

	private Runnable postProfilePic = new Runnable() {
		@Override
		public void run() {
			// Uploads the cached photo <cacheFile>/ProfilePic/<memberId>.jpg as the multipart
			// field "uploadFile", with bi and bt sent both in the URL and as form fields.
			String file = Link.cacheFile + File.separator + "ProfilePic"
					+ File.separator + Member.memberId + ".jpg";
			String picUpdateURL = Link.URLhead + "picUpdate?bi=" + Member.memberId
					+ "&bt=" + Member.token;
			Map<String, String> params = new HashMap<String, String>();
			params.put("bi", Member.memberId);
			params.put("bt", Member.token);
			Map<String, File> files = new HashMap<String, File>();
			files.put("uploadFile", new File(file));
			try {
				String request = FileManager.post(picUpdateURL, params, files);
				Log.i("request", request);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postProfilePic);
			}
			// Runs after both outcomes, so after a failure the personal setting page is shown next
			// to the retry dialog.
			showFragment(PageControl.PERSONAL_SETTING);
		}
	};

	private Runnable terminateExam = new Runnable() {
		@Override
		public void run() {
			// Asks the server to end the current exam of Module.currentMid. Only a "success"
			// result moves to the course page, and any other result just closes both dialogs and
			// stays on the exam.
			JSONObject jsonObject = new JSONObject();
			try {
				String getRetakeURL = URLs
						.postRetakeURL(Module.currentMid);
				jsonObject = getJSON.postJSONObject(
						getJSON.httpClient, getRetakeURL, Member.param);
				String result = jsonObject.getString("result");
				if (result.equals("success")) {
					if (daloading != null) {
						daloading.dismiss();
					}
					if (daExamExit != null) {
						daExamExit.dismiss();
					}

					showFragment(PageControl.COURSE_PAGE);
				} else {
					if (daloading != null) {
						daloading.dismiss();
					}
					if (daExamExit != null) {
						daExamExit.dismiss();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				noConnectionDialog(terminateExam);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(terminateExam);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(terminateExam);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(terminateExam);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// Removing the callback here means the session stops calling into the activity once it
			// is stopped. onCreate adds it back only when the activity is created again.
			if (Session.getActiveSession() != null && statusCallback != null) {
				Session.getActiveSession().removeCallback(statusCallback);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume the folder order is logged, the logs are uploaded and an app update
		// check is started.
		FolderOrder.putFolderOrderJSONStringTOLog(indexActivity);
		UploadLogs ul = new UploadLogs(indexActivity);
		ul.uploadLogs();

		/**
		 * check update
		 */

		UpdateUtil uu = new UpdateUtil();
		uu.checkUpdates(indexActivity);
	}

	/**
	 * Facebook Session listener
	 */

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The token is copied only while the session is open. Other state changes are ignored.
			if (session.isOpened()) {
				Member.fbAccessToken = session.getAccessToken();
			}
		}
	}

	private Runnable getPushMsgList = new Runnable() {

		@Override
		public void run() {

			try {
				String url = URLs.getPushMsgList();
				JSONObject json = getJSON.doGet(url,
						Member.memberId, Member.token);

				// A response that is not a success yields an empty list, so page 30 never gets a
				// null list from this path. Any exception offers a retry.
				if (json.has("result") && json.getString("result").equals("success")) {
					Gson gson = new Gson();
					msgList = gson.fromJson(
							json.getString("list"),
							new TypeToken<ArrayList<PushMsg>>() {
							}.getType());
				} else {
					msgList = new ArrayList<PushMsg>();
				}
				// showFragment runs only after msgList is set, so the notification page always
				// reads the list of this run.
				showFragment(PageControl.NOTIFICATION_CENTER);

			} catch (Exception e) {
				e.printStackTrace();
				noConnectionDialog(getPushMsgList);
			}
		}
	};
	
	private Runnable Logout = new Runnable() {

		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject();
			// The logout URL carries the device's GCM registration id.
			String logoutURL = URLs.postLogoutURL(GCMObject.regid);

			try {
				jsonObject = getJSON.postJSONObject(logoutURL,
						Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// If the request throws, jsonObject stays the empty object, so getString fails and
			// result stays empty. Then only the loading dialog is closed, and the user stays on
			// this screen.
			String result = "";
			try {
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (daloading != null) {
				daloading.dismiss();
			}
			if (result.equals("success")) {

				// On success, the session is closed with the login provider, then all ValriLio
				// preferences are cleared (including the saved locale and the cached profile), and
				// the login screen replaces this activity.
				SharedPreferences sp = indexActivity
						.getSharedPreferences("ValriLio", MODE_PRIVATE);
				if (Member.LoginType.equals("facebook")) {
					if (Member.LoginType.equals("facebook")) {
						Log.i("login type", "facebook");
						Session session = Session.getActiveSession();
	
						if (!session.isClosed()) {
							Log.i("session is not closed", "session is not closed");
							session.closeAndClearTokenInformation();
	
						}
					}
				} else if (Member.LoginType.equals("google_plus")) {
					// A connected Google+ client has its default account cleared, then is
					// disconnected and connected again.
					if (LoginActivity.mPlusClient.isConnected()) {
						LoginActivity.mPlusClient.clearDefaultAccount();
						LoginActivity.mPlusClient.disconnect();
						LoginActivity.mPlusClient.connect();
	
					}
				}
				SharedPreferences.Editor spe = sp.edit();
				// Clearing the preferences removes everything in the ValriLio file, including the
				// saved locale read by onCreate.
				spe.clear().commit();
				PageControl.setCurrentPage(PageControl.INDEX);
				Intent logout = new Intent(
						indexActivity.getApplicationContext(),
						LoginActivity.class);
				startActivity(logout);
				// Reset so that course data is treated as not ready for the next login.
				isCourseDataReady = false;
				indexActivity.finish();
			}
		}
	};private void checkUserUpdate(){
		// Runs on the worker thread, called at the start of most loaders. getUpdateDate sets
		// UpdateUtil.userLastUpdateDate, and userVersion keeps the highest value seen.
		UpdateUtil.getUpdateDate(indexActivity);
		if (UpdateUtil.userLastUpdateDate > userVersion) {
			userVersion = UpdateUtil.userLastUpdateDate;
		}
		// A negative date makes the whole profile load again from the server. The JSON is applied
		// to Member and stored under "UserJsonStorage". If the fetch fails, the empty object is
		// applied and stored instead.
		if (UpdateUtil.userLastUpdateDate < 0) {
			SharedPreferences sp = getSharedPreferences("ValriLio",MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();

			String tempUrl = URLs.getUserProfile();
			JSONObject userJson = new JSONObject();
			try {
				userJson = getJSON.doGet(tempUrl,Member.memberId, Member.token);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			UpdateUtil.putJsontoUserObject(userJson);
			UpdateUtil.putTmpMemberToMember();

			spe.putString("UserJsonStorage", userJson.toString()).commit();
		} else if (UpdateUtil.isUpdateUserUpdateDate) {
			Log.i("IndexFragment", "User need update");
			UpdateUtil.putTmpMemberToMember();
			UpdateUtil.isUpdateUserUpdateDate = false;
		}
	}
	
	/**
	 * Shows the same non-cancelable loading dialog that several click cases build inline, after
	 * dismissing any earlier one.
	 */
	private void showLoading(){
		if (daloading != null) {
			daloading.dismiss();
		}
		daloading = new Dialog(indexActivity);
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		daloading.setContentView(R.layout.loading);
		daloading.setCancelable(false);
		daloading.show();
	}
}
