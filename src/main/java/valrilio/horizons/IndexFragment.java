/*
 * Shows a list of folders, or of workshops, below a header menu row, and opens a sub-folder,
 * course list or workshop page when a row is tapped. onCreateView first copies staged results from
 * UpdateUtil into the shared static Folder, Course, Bookmark and Member state and applies the
 * saved locale. It then builds Folder.tempFolder from Folder.IndexFolder or Folder.subFolder and
 * binds the adapter ba to the drag-sort list. Row taps post getFolderStructure or
 * getWorkshopExamQuestion to a private HandlerThread; those runnables fill static fields and send
 * a message code to mHandler, which dismisses the loading dialog and runs the fragment
 * transaction. On the index page, dragging a row reorders Folder.tempFolder and saves the order
 * through FolderOrder, and helpers at the end download an update apk and hand it to the package
 * installer.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.GetQuestionAction;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.Workshop;
import valrilio.horizons.utils.IntentUtil;
import valrilio.horizons.utils.UpdateUtil;

public class IndexFragment extends Fragment {

	public static boolean needupdate = false;
	/**
	 * Read by downloadAndInstall: 0 opens the Play store page through IntentUtil, and any other
	 * value downloads the apk directly.
	 */
	public static int isGoogleServiceAvaliable = 0;

	// Variable
	private Resources r;
	private AQuery aq;
	/**
	 * Background looper started in onCreateView and quit in onDestroyView; runnables posted to
	 * mThreadHandler run one at a time, off the main thread.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Set by the item click listener just before getFolderStructure is posted, and read by that
	 * runnable on the worker thread; folderListPosition indexes Folder.tempFolder, so it is the
	 * list position minus one for the header row.
	 */
	private int folderId = 0;
	private int folderListPosition = 0;
	/**
	 * Message codes sent to mHandler by the worker runnables; the values only need to differ from
	 * one another.
	 */
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	private final int GOTOSUBFOLDER = 998897;
	private final int GOTOWORKSHOPDETAILPAGE = 998877;
	private final int GOTOINVI = 987880;
	/**
	 * Read with optInt and optString by saveToTempFile and downloadAndInstall, so a missing key
	 * yields a default instead of throwing.
	 */
	private JSONObject jsonResult = new JSONObject();
	/**
	 * Type letter of the tapped folder; the code branches on "A", "B", "C" and "W".
	 */
	private String folderType = "";
	private ArrayList<Folder> tempFolder = new ArrayList<Folder>();
	/**
	 * daloading is the shared loading overlay, and every path dismisses an existing one before it
	 * makes a new one, so at most one is referenced at a time; daworkshop holds the verify-code
	 * dialog, which closes when the detail page opens.
	 */
	private Dialog daloading,daworkshop;
	/**
	 * Saved locale code; it decides both the Configuration locale and which localized folder name
	 * each row shows.
	 */
	private String locale_string ="";
	/**
	 * Workshop id to title, taken from the "workshopsInfo" argument; null when that argument is
	 * absent, which switches ba into folder mode.
	 */
	private HashMap<Integer, String> workshops;
	private DragSortListView listView;
	private Dialog danoconnection;
	/**
	 * Sorted copy of workshops; it keeps the id and title lists parallel and in ascending id
	 * order, so row i shows title i and verifies id i.
	 */
	private Map<Integer, String> workshopTreeMap;
	private ArrayList<String> workshopsIdArrayList;
	private ArrayList<String> workshopsTitleArrayList;

	/**
	 * Bound to the looper of the thread that constructs the fragment, so worker runnables hand
	 * their results back here before any view or fragment transaction is touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only closes the loading dialog and leaves the user on this page.
			case STAY:
				if (daloading != null) {
					daloading.dismiss();
				}
				break;
			// Folder.isIndex is cleared before the new IndexFragment is created because its
			// onCreateView reads isIndex and isWorkshop to choose its rows from Folder.subFolder.
			// getFolderStructure sends this code only when subFolder has at least one entry, so
			// get(0) exists. The workshop flag follows the type of that first entry alone.
			case GOTOSUBFOLDER: // Goto Sub Folder
				PageControl.setPreviousPage(PageControl.INDEX);
				Folder.isIndex = false;
				if(Folder.subFolder.get(0).getType().equals("W")){
					Log.i("Type","workshop");
					Folder.isWorkshop = true;
				}else{
					Folder.isWorkshop = false;
				}
				// No arguments are set, so the new fragment has workshops null and shows folders.
				Fragment subFolderFragment = new IndexFragment();
				FragmentTransaction subFolderTransaction = getFragmentManager()
						.beginTransaction();
				subFolderTransaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left);
				subFolderTransaction.replace(R.id.content, subFolderFragment);
				// Added to the back stack so pressing back returns to this list.
				subFolderTransaction.addToBackStack(null);
				if (daloading != null) {
					daloading.dismiss();
				}
				// Course.currentCoursePage is reset before the next page opens, so that page does
				// not inherit a page index from an earlier visit.
				Course.currentCoursePage = 0;
				// Commit the transaction
				subFolderTransaction.commit();
				break;
			// Sent by getWorkshopExamQuestion after it has filled the Workshop statics; both the
			// loading dialog and the verify dialog are closed before the transaction commits.
			case GOTOWORKSHOPDETAILPAGE:// Goto Workshop Detail Page
				PageControl.setPreviousPage(PageControl.INDEX);
				Folder.isIndex = false;
				Fragment workshopDetailFragment = new WorkshopDetailFragment();
				FragmentTransaction workshopDetailTransaction = getFragmentManager()
						.beginTransaction();
				workshopDetailTransaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left);
				workshopDetailTransaction.replace(R.id.content, workshopDetailFragment);
				workshopDetailTransaction.addToBackStack(null);
				if (daloading != null) {
					daloading.dismiss();
				}
				if (daworkshop != null){
					daworkshop.dismiss();
				}
				workshopDetailTransaction.commit();
				break;
			case GOTOCOURSE: // Goto Course
				PageControl.setPreviousPage(PageControl.INDEX);
				Fragment newFragment = new CourseFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left);
				transaction.replace(R.id.content, newFragment);
				transaction.addToBackStack(null);
				if (daloading != null) {
					daloading.dismiss();
				}
				Course.currentCoursePage = 0;
				// Commit the transaction
				transaction.commit();
				break;
			// Target for course folders of type A and C; getFolderStructure has already put the
			// folder's courses in Course.courseListArray and Course.modifiedCourseListArray.
			case GOTOINVI: // Goto Invi
				PageControl.setPreviousPage(PageControl.INDEX);
				Fragment inviFragment = new InviFragment();
				FragmentTransaction inviTransaction = getFragmentManager()
						.beginTransaction();
				inviTransaction.setCustomAnimations(R.anim.slide_in_right,
						R.anim.slide_out_left);
				inviTransaction.replace(R.id.content, inviFragment);
				inviTransaction.addToBackStack(null);
				if (daloading != null) {
					daloading.dismiss();
				}
				Course.currentCoursePage = 0;
				// Commit the transaction
				inviTransaction.commit();
			}
		}
	};

	/**
	 * The update flags are applied before the rows are built so the list shows freshly fetched
	 * data, and mThreadHandler is created before createList attaches any click listener that posts
	 * to it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.folderfirst, container, false);
		TextView tv_no_workshop = (TextView) v.findViewById(R.id.tv_no_workshop);
		tv_no_workshop.setVisibility(View.GONE);
		Resources res = getResources();
		SharedPreferences sp = getActivity().getSharedPreferences(
				"ValriLio", Activity.MODE_PRIVATE);
		// With no saved value, none of the locale branches below match, so Locale.US and English
		// folder names are used.
		locale_string = sp.getString("current_locale", "");
		Log.i("locale", locale_string);

		Bundle bundle = getArguments();
		workshops = new HashMap<Integer, String>();
		workshopsIdArrayList = new ArrayList<String>();
		workshopsTitleArrayList = new ArrayList<String>();
		// Three cases: "workshopsInfo" present and non-empty fills the parallel lists; present but
		// empty leaves them empty and shows the no-workshop text; no such key or no bundle sets
		// all four to null, which puts ba in folder mode.
		if(bundle!=null){
			if(bundle.containsKey("workshopsInfo")){
				Folder.isWorkshop = true;
				workshops = (HashMap<Integer, String>) bundle.getSerializable("workshopsInfo");
				if (workshops.size()>0){
					// Example: {7:"B", 3:"A"} gives ids ["3","7"] and titles ["A","B"].
					workshopTreeMap = new TreeMap<Integer, String>(workshops);
					for(Integer key : workshopTreeMap.keySet())
					{
						workshopsIdArrayList.add(key.toString());
						workshopsTitleArrayList.add(workshopTreeMap.get(key));
					}
					tv_no_workshop.setVisibility(View.GONE);
					Log.e("fast check 007","workshops.size() > 0.");
				}else{
					tv_no_workshop.setVisibility(View.VISIBLE);
					Log.e("fast check 003", "in workshop page; no workshops.");
				}
			}else{
				workshops = null;
				workshopsIdArrayList = null;
				workshopsTitleArrayList = null;
				workshopTreeMap = null;
				Log.e("fast check 006", "no workshopsInfo in bundle. workshops all set to null.");
			}
		}else{
			workshops = null;
			workshopsIdArrayList = null;
			workshopsTitleArrayList = null;
			workshopTreeMap = null;
			Log.e("fast check 005", "no bundle in index fragment. workshops all set to null.");
		}

		// Each block below copies data staged by UpdateUtil into the live statics; where a block
		// clears its flag, that copy is not repeated on the next onCreateView.
		if (UpdateUtil.isUpdateBookmarkUpdateDate) {
			Log.i("IndexFragment", "Bookmark need update");
			Bookmark.allBookmarkTid = UpdateUtil.updatedtid;
			Bookmark.allBookmarkTag = UpdateUtil.updatedtag;
			Bookmark.AllBookmark = UpdateUtil.updatedAllTag;
			UpdateUtil.isUpdateBookmarkUpdateDate = false;
		}
		if (UpdateUtil.isUpdateCourseUpdateDate) {
			Log.i("IndexFragment", "Course need update");
			// After the course map is replaced, the user JSON kept under "UserJsonStorage" is
			// applied again; if it does not parse, jo stays an empty object.
			Course.fullCourseListArray = UpdateUtil.updatedCourse; 
			
			for(Map.Entry<Integer, Course> entry : Course.fullCourseListArray.entrySet()){
				Log.i("IndexFragment Course cid", entry.getValue().getCid()+"");
			}
			
			// Update Course List status
			String jsonString = sp.getString("UserJsonStorage", "");
			JSONObject jo = new JSONObject();
			try {
				jo = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UpdateUtil.putJsontoUserObject(jo);
			this.ba.notifyDataSetChanged();
			UpdateUtil.isUpdateCourseUpdateDate = false;
		}
		if (UpdateUtil.isUpdateFolderUpdateDate) {
			Log.i("IndexFragment", "Folder need update");
			Folder.orgFolder = UpdateUtil.updatedFolder;
			// Update index folder add organization folder
			ArrayList<Folder> tempIndexFolder = new ArrayList<Folder>();
			// Guards against a missing folder map, a missing root folder or a root without a child
			// list; in those cases only the user folders are listed.
			if(Folder.orgFolder!=null && Folder.orgFolder.get(0)!=null && Folder.orgFolder.get(0).getChildFolders()!=null){
				Log.i("ChildFolder size", Folder.orgFolder
						.get(Integer.valueOf(0)).getChildFolders().size() + "");
				for (int i = 0; i < Folder.orgFolder.get(0)
						.getChildFolders().size(); i++) {
					tempIndexFolder.add(Folder.orgFolder.get(Folder.orgFolder
							.get(Integer.valueOf(0)).getChildFolders().get(i)));
				}
			}else{
				Log.i("ChildFolder size", "Folder.orgFolder.get(0).getChildFolders() null");
			}

			Log.i("Member.userIndexFolders size", Member.userIndexFolders.size()
					+ "");
			// The user folder with id 1 is inserted at the front, and every other user folder is
			// appended after the organization folders.
			for (Folder f : Member.userIndexFolders.values()) {
				if (f.getFolderId() == 1) {
					Log.i("Folder size in Auth", f.getSize() + "");
					tempIndexFolder.add(0, f);
				} else {
					Log.i("Folder size in Auth",
							f.getSize() + " & " + f.getName());
					tempIndexFolder.add(f);
				}
			}
			Folder.IndexFolder = tempIndexFolder;

			try {
				// The saved order is applied only when FolderOrder.getFolderOrder reports that one
				// exists; the rebuilt list is kept if loading it throws.
				if (FolderOrder.getFolderOrder(getActivity())) {
					ArrayList<Folder> tmpFolderList = new ArrayList<Folder>();
					tmpFolderList = FolderOrder.reOrderIndexArray(
							0,
							Folder.IndexFolder);
					Folder.IndexFolder = tmpFolderList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.ba.notifyDataSetChanged();
		}
		if (UpdateUtil.isUpdateLikeCountUpdateDate) {
			Log.i("IndexFragment", "Like Count need update");
			UpdateUtil.isUpdateLikeCountUpdateDate = false;
		}
		if (UpdateUtil.isUpdateUserUpdateDate) {
			Log.i("IndexFragment", "User need update");
			UpdateUtil.putTmpMemberToMember();
			UpdateUtil.isUpdateUserUpdateDate = false;
		}

		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The same set of locale codes is matched in ba.getView, so the interface language and the
		// folder names agree.
		if (locale_string.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale_string.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale_string.startsWith("ro")) {
			conf.locale = new Locale("ro", "ro", "RO");
		} else if (locale_string.startsWith("th")) {
			conf.locale = new Locale("th", "th", "TH");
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
		// Strings loaded from these resources after this call follow the chosen locale.
		res.updateConfiguration(conf, dm);

		r = getActivity().getResources();

		// The worker thread is started once per view, and onDestroyView quits it.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		aq = new AQuery(v);
		aq.id(R.id.index_background).image(Background.bgId);

		IndexActivity.viewActionsContentView.setSwipingType(0);
		// Three page modes. Index shows Folder.IndexFolder entries with size above 0. A folder
		// page moves Folder.currentFolderId to the parent of the folder recorded there and shows
		// sub-folders with size above 0. A workshop page copies every sub-folder.
		if (Folder.isIndex) {
			PageControl.setCurrentPage(PageControl.INDEX);
			Folder.currentFolderId = 0;

			for (int i = 0; i < Folder.IndexFolder.size(); i++) {
				if (Folder.IndexFolder.get(i).getSize() > 0) {
					Log.i(Folder.IndexFolder.get(i).getName(),
							Folder.IndexFolder.get(i).getSize() + " & "
									+ Folder.IndexFolder.get(i).getChildCourses().size()
									+ " & "
									+ Folder.IndexFolder.get(i).getChildFolders().size());
					tempFolder.add(Folder.IndexFolder.get(i));
				}
			}
			Log.e("fast check 010", "Folder.isIndex");
		} else if (!Folder.isIndex && !Folder.isWorkshop) {
			// Folder.orgFolder must contain Folder.currentFolderId as a key here.
			Folder.currentFolderId = Folder.orgFolder.get(
					Folder.currentFolderId).getParentFolderId();
			PageControl.setCurrentPage(PageControl.FOLDER_PAGE);
			for (int i = 0; i < Folder.subFolder.size(); i++) {
				if (Folder.subFolder.get(i).getSize() > 0) {
					tempFolder.add(Folder.subFolder.get(i));
				}
			}
			Log.e("fast check 010", "!Folder.isIndex && !Folder.isWorkshop");
		}else if (!Folder.isIndex && Folder.isWorkshop){
			PageControl.setCurrentPage(17);
			for (int i = 0; i < Folder.subFolder.size(); i++) {
				tempFolder.add(Folder.subFolder.get(i));
			}
			Log.e("fast check 011", "!Folder.isIndex && Folder.isWorkshop");
		}
		// Only folders with size above 0 reach Folder.tempFolder, which ba, the click listener and
		// the drop listener all index into. Example: sizes [3, 0, 5] leave two rows, the folders
		// of size 3 and 5.
		ArrayList<Folder> folders = new ArrayList<Folder>();
		for (Folder folder : tempFolder) {
			if (folder.getSize() > 0) {
				folders.add(folder);
			}
		}
		Folder.tempFolder = folders;
		listView = (DragSortListView) v.findViewById(R.id.indexListView);
		// BUILD LIST
		createList(listView);

		// The app update runnable is posted to the worker thread when UpdateUtil has flagged a
		// newer version.
		if (UpdateUtil.isAppVersionNeedUpdate) {
			Log.i("IndexFragment", "App need Update");
			mThreadHandler.post(updateApp);
		}
		return v;
	}


	/**
	 * A drag starts on a long press of the indexCellLL2 view in a row. Sorting is enabled only on
	 * the index page, and removal is turned off.
	 */
	private void createList(DragSortListView dlistView) {
		DragSortController controller = new DragSortController(dlistView);
		controller.setDragHandleId(R.id.indexCellLL2);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		controller.setRemoveEnabled(false);
		if (Folder.isIndex) {
			controller.setSortEnabled(true);
			dlistView.setDragEnabled(true);
		} else {
			controller.setSortEnabled(false);
			dlistView.setDragEnabled(false);
		}
		dlistView.setDrawingCacheEnabled(true);
		dlistView.setFloatViewManager(controller);
		dlistView.setOnTouchListener(controller);
		dlistView.setDropListener(onDrop);
		dlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long row) {
				Log.i("position", position+"");
				// Taps are refused with a toast until IndexActivity.isCourseDataReady is set.
				if(IndexActivity.isCourseDataReady){
					// Row 0 is the header menu cell, so list position p maps to folder p - 1 of
					// Folder.tempFolder, the list the rows are drawn from and a drag reorders.
					if(position>=1){
						folderType = Folder.tempFolder.get(position - 1).getType();
						Log.i("Folder Type", Folder.tempFolder.get(position - 1).getType());

						folderId = Folder.tempFolder.get(position - 1)
								.getFolderId();
						folderListPosition = position - 1;
						Logs.addToLogs(Logs.VIEW_FOLDER, "" +folderId, IndexFragment.this.getActivity());
						// Only types A, B and C start a fetch; workshop rows get their own click
						// listener in ba.getView.
						if (folderType.equals("A") || folderType.equals("B")
								|| folderType.equals("C")) {
							Log.d("Type", folderType);
							if (daloading != null) {
								daloading.dismiss();
							}
							daloading = new Dialog(getActivity());
							daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
							daloading.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							daloading.setContentView(R.layout.loading);
							// The dialog is not cancelable, so it stays until a handler message,
							// noConnectionDialog or onPause dismisses it.
							daloading.setCancelable(false);
							daloading.show();
							mThreadHandler.post(getFolderStructure);
						}else{
							if (folderType.equals("W")){
								Log.d("Type W", folderType);
							}
						}
					}
				}else{
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.preparing_msg), Toast.LENGTH_SHORT).show();
				}
			}
		});
		dlistView.setAdapter(ba);
	}

	@Override
	public void onPause() {
		super.onPause();
		// removeCallbacks drops only runnables that have not started yet; one already running on
		// the worker thread still finishes and sends its message. The loading dialog is dismissed
		// so it does not outlive the page.
		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(getFolderStructure);
			mThreadHandler.removeCallbacks(getWorkshopExamQuestion);
			if (daloading != null) {
				daloading.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(getFolderStructure);
			mThreadHandler.removeCallbacks(getWorkshopExamQuestion);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quitting the looper discards anything still queued; the next onCreateView starts a fresh
		// thread.
		mThread.quit();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Updates are checked only on the index page; UpdateUtil stores what it finds in the flags
		// that the next onCreateView reads.
		if(PageControl.getCurrentPage() == PageControl.INDEX){
			UpdateUtil uu = new UpdateUtil();
			uu.checkUpdates(getActivity());
		}
	}

	/**
	 * One header row plus one row per workshop, or per Folder.tempFolder entry in folder mode. An
	 * empty workshop map gives a count of 1, so only the header shows, next to the no-workshop
	 * text.
	 */
	public BaseAdapter ba = new BaseAdapter() {
		public int getCount() {
			int count = 0;
			if (workshops != null && workshopsIdArrayList!=null && workshopsTitleArrayList!=null) {
				Log.e("fate check 008","getcount : workshops.size() = "+workshops.size());
				count = workshops.size()+1;
			} else {
				Log.e("fate check 009","getcount : Folder.tempFolder.size() = "+Folder.tempFolder.size());
				count = Folder.tempFolder.size()+1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Clicks are handled by position, so neither getItem nor getItemId is used to look
			// rows up.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is not reused; every call inflates a new row view.
			View v;
			if (position == 0){
				v = getActivity().getLayoutInflater().inflate(
						R.layout.folder_top_menu_cell, parent, false);

				ImageView leftmenuimage = (ImageView)v.findViewById(R.id.leftmenuimage);
				leftmenuimage.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The header icon toggles the side actions panel of IndexActivity.
						if (IndexActivity.viewActionsContentView.isActionsShown()) {
							IndexActivity.viewActionsContentView.showContent();
						} else {
							IndexActivity.viewActionsContentView.showActions();
						}
					}
				});
			}else{
				v = getActivity().getLayoutInflater().inflate(
						R.layout.index_cell, parent, false);
				// Adapter position p maps to entry p - 1 of the workshop lists or of
				// Folder.tempFolder, because row 0 is the header.
				final int new_position = position-1;
				TextView title = (TextView) v
						.findViewById(R.id.indexTitle);
				TextView count = (TextView) v
						.findViewById(R.id.indexCount);
				LinearLayout cellLayout = (LinearLayout) v.findViewById(R.id.indexCellLL2);
				cellLayout.setBackgroundResource(R.drawable.listview_bg);
				ImageView catRGB = (ImageView) v.findViewById(R.id.rightColorBar);

				// The category color bar appears only on folder pages; catRGB holds hex digits
				// without "#", so "FF8800" becomes #FF8800. Color.parseColor throws
				// IllegalArgumentException for a string it cannot read.
				if (PageControl.getCurrentPage() == PageControl.FOLDER_PAGE) {
					String colorCode = Folder.tempFolder.get(new_position).getCatRGB();
					if (colorCode != null && !colorCode.equals("")) {
						catRGB.setBackgroundColor(Color.parseColor("#" + colorCode));
						catRGB.setVisibility(View.VISIBLE);
					} else {
						catRGB.setVisibility(View.GONE);
					}
				} else {
					catRGB.setVisibility(View.GONE);
				}

				// Workshop mode shows only the title; the folder count view is hidden.
				if(workshops!=null){
					title.setVisibility(View.VISIBLE);
					count.setVisibility(View.GONE);
					if (workshops.size()>0) {
						title.setText(workshopsTitleArrayList.get(new_position));
						// The whole row opens the verify-code dialog; its submit button stores the
						// code and workshop id in Workshop statics before posting the fetch.
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d("on click workshop", folderType);
								if (daworkshop != null) {
									daworkshop.dismiss();
								}
								daworkshop = new Dialog(getActivity());
								daworkshop.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daworkshop.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								daworkshop.setContentView(R.layout.workshop_verify);
								daworkshop.setCancelable(false);
								Button submitverifycode = (Button) daworkshop.findViewById(R.id.submitverifycode);
								Button cancelverifycode = (Button) daworkshop.findViewById(R.id.cancelverifycode);
								final EditText workshop_verify_text = (EditText) daworkshop.findViewById(R.id.workshop_verify_text);
								submitverifycode.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Workshop.verifyCode = workshop_verify_text.getText().toString();
										if (daloading != null) {
											daloading.dismiss();
										}
										daloading = new Dialog(getActivity());
										daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
										daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										daloading.setContentView(R.layout.loading);
										daloading.setCancelable(false);
										daloading.show();
										// The id is taken from the same index as the title shown
										// in this row; the ids came from Integer keys, so parsing
										// them back succeeds.
										Workshop.wid = Integer.parseInt(workshopsIdArrayList.get(new_position));
										mThreadHandler.post(getWorkshopExamQuestion);
									}
								});
								cancelverifycode.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										daworkshop.dismiss();
									}
								});
								daworkshop.show();
							}
						});
					}else{
						title.setText(getResources().getString(R.string.no_workshop));
					}
				}else{
					// Picks the localized folder name in the same order as the locale switch in
					// onCreateView, with English as the fallback.
					if (locale_string.equals("zh_TW")) {
						title.setText(Folder.tempFolder.get(new_position).getName_tw());
					} else if (locale_string.equals("zh_CN")) {
						title.setText(Folder.tempFolder.get(new_position).getName_cn());
					} else if (locale_string.startsWith("th")) {
						title.setText(Folder.tempFolder.get(new_position).getName_th());
					} else if (locale_string.startsWith("ro")) {
						title.setText(Folder.tempFolder.get(new_position).getName_ro());
					} else if (locale_string.startsWith("es")) {
						title.setText(Folder.tempFolder.get(new_position).getName_es());
					} else if (locale_string.startsWith("pt")) {
						title.setText(Folder.tempFolder.get(new_position).getName_pt());
					} else if (locale_string.startsWith("de")) {
						title.setText(Folder.tempFolder.get(new_position).getName_de());
					} else if (locale_string.startsWith("fr")) {
						title.setText(Folder.tempFolder.get(new_position).getName_fr());
					} else if (locale_string.startsWith("it")) {
						title.setText(Folder.tempFolder.get(new_position).getName_it());
					} else if (locale_string.startsWith("cs")) {
						title.setText(Folder.tempFolder.get(new_position).getName_cs());
					} else if (locale_string.startsWith("sk")) {
						title.setText(Folder.tempFolder.get(new_position).getName_sk());
					} else if (locale_string.startsWith("hu")) {
						title.setText(Folder.tempFolder.get(new_position).getName_hu());
					} else {
						title.setText(Folder.tempFolder.get(new_position).getName_en());
					}

					Log.i("Folder size", Folder.tempFolder.get(new_position).getSize() + "");
					count.setText(Folder.tempFolder.get(new_position).getSize() + "");
					// Folders of type W hide their count and use a title size of 15 scaled pixels.
					if (Folder.tempFolder.get(new_position).getType().equals("W")){
						count.setVisibility(View.GONE);
						title.setTextSize(15);
					}

					count.setText(Folder.tempFolder.get(new_position).getSize() + "");
					if (Folder.tempFolder.get(new_position).getType().equals("W")){
						count.setVisibility(View.GONE);
						title.setTextSize(15);
					}
				}
			}

			return v;
		}
	};

	/** Drag and Drop Listener **/
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Positions include the header row, so a drop from or onto position 0 is ignored, and
			// list index = position - 1. Example: from 3 to 1 removes tempFolder[2] and inserts it
			// at index 0, shifting the former entries 0 and 1 down by one.
			if (from != to && from != 0 && to != 0) {
				Log.i("from and to", from + " & " + to);
				Folder item = Folder.tempFolder.get(from - 1);
				/** 暫存移動的資料，然後依序移動 **/
				Folder.tempFolder.remove(from - 1);
				Folder.tempFolder.add(to - 1, item);
				ba.notifyDataSetChanged();

				// Update Folder Reorder
				FolderOrder.folderReorder(Folder.currentFolderId,
						item.getFolderId(), (Folder.isIndex) ? Folder.IndexFolder
								: Folder.subFolder, Folder.tempFolder, getActivity());
				ArrayList<Folder> tmpFolderList = new ArrayList<Folder>();
				tmpFolderList = FolderOrder.reOrderIndexArray(
						Folder.currentFolderId,
						(Folder.isIndex) ? Folder.IndexFolder
								: Folder.subFolder);
				if (Folder.isIndex) {
					Folder.IndexFolder = tmpFolderList;
				} else {
					Folder.subFolder = tmpFolderList;
				}
			}
		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			/** 移轉到垃圾桶的where項目 **/
			Folder.tempFolder.remove(which);
			ba.notifyDataSetChanged();
		}
	};

	private Runnable getFolderStructure = new Runnable() {

		@Override
		public void run() {
			// Runs on the worker thread. Folder.currentFolderId becomes the tapped folder before
			// any branch, so the next page sees it.
			Folder.currentFolderId = folderId;
			Log.i("Folder Type", folderType);
			// Types A and C collect the folder's courses. Type B collects its sub-folders. Any
			// other type stays on this page with an invalid-page toast.
			if (folderType.equals("A") || folderType.equals("C")) {
				Folder.folderType = folderType;
				
				ArrayList<Course> tmpCourseList = new ArrayList<Course>();
				
				Log.i("Folder is Index", (Folder.isIndex)?"true":"false");
				if(Folder.isIndex){
					Log.i("Folder Size", Folder.tempFolder.get(folderListPosition).getChildCourses().size()+"");
					if (Folder.tempFolder.get(folderListPosition).getChildCourses().size() > 0) {
						for(int j = 0 ; j<Folder.tempFolder.get(folderListPosition).getChildCourses().size(); j++){
							try{
								// Calling getName forces a NullPointerException when a child
								// course id has no entry in the full course map, and catching it
								// skips that id. Example: children [4, 9] with no course 9 give a
								// list holding course 4 alone.
								String s = Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(j)).getName();
								tmpCourseList.add(Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(j)));
							}catch(NullPointerException e){
								continue;
							}
						}
						
						if (daloading != null) {
							daloading.dismiss();
						}
						Course.courseListArray = tmpCourseList;
						// clone gives a second list object holding the same Course references, so
						// reordering one list does not reorder the other.
						Course.modifiedCourseListArray = (ArrayList<Course>) tmpCourseList.clone();
						mHandler.sendEmptyMessage(GOTOINVI);
						
					}else{
						mHandler.sendEmptyMessage(STAY);
						Toast.makeText(getActivity().getBaseContext(),r.getString(R.string.this_page_has_no_course),Toast.LENGTH_SHORT).show();
					}
				}else if(!Folder.isIndex && !Folder.isWorkshop){
					// Get Course
					if (Folder.tempFolder.get(folderListPosition).getChildCourses().size() > 0) {
						for(int j = 0 ; j<Folder.tempFolder.get(folderListPosition).getChildCourses().size(); j++){
							try{
								String s = Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(j)).getName();
								tmpCourseList.add(Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(j)));
							}catch(NullPointerException e){
								continue;
							}
						}
						
						if (daloading != null) {
							daloading.dismiss();
						}
						Course.courseListArray = (ArrayList<Course>) tmpCourseList.clone();
						Course.modifiedCourseListArray = (ArrayList<Course>) tmpCourseList.clone();
						mHandler.sendEmptyMessage(GOTOINVI);
						
					}else{
						mHandler.sendEmptyMessage(STAY);
						Toast.makeText(getActivity().getBaseContext(),r.getString(R.string.this_page_has_no_course),Toast.LENGTH_SHORT).show();
					}
				}
			} else if (folderType.equals("B")) {
				ArrayList<Folder> folder = new ArrayList<Folder>();

				if (Folder.tempFolder.get(folderListPosition).getChildFolders() != null && Folder.tempFolder.get(folderListPosition).getChildFolders().size() > 0) {

					/**
					 * Get Sub Folders
					 */
					for (int i = 0; i < Folder.tempFolder.get(folderListPosition).getChildFolders().size(); i++) {
						// Each child folder id is looked up in Folder.orgFolder; the new
						// IndexFragment reads the result from Folder.subFolder.
						folder.add(Folder.orgFolder.get(Folder.tempFolder.get(folderListPosition).getChildFolders().get(i)));
					}
					Folder.subFolder = folder;
					mHandler.sendEmptyMessage(GOTOSUBFOLDER);
				} else {
					mHandler.sendEmptyMessage(STAY);
					Toast.makeText(getActivity().getBaseContext(),r.getString(R.string.this_page_has_no_course),Toast.LENGTH_SHORT).show();
				}
			} else {
				mHandler.sendEmptyMessage(STAY);
				Toast.makeText(getActivity().getBaseContext(),r.getString(R.string.this_page_is_not_valid),Toast.LENGTH_SHORT).show();
			}

		}
	};

	/*
	 * get question and answer of the selected workshop.
	 */
	private Runnable getWorkshopExamQuestion = new Runnable() {
		@Override
		public void run() {
			Log.i("go to workshop", "true");
			// Cleared first so a score from an earlier workshop does not remain if this request
			// fails.
			Workshop.LastScore = null;

			try {
				JSONObject jsonObject = new JSONObject();
				// Sends the entered verify code and the selected workshop id with the member
				// parameters; a result other than "success" is shown to the user through its
				// "reason" text.
				String getWs_verify_URL = URLs.postWs_verify_URL(Workshop.verifyCode, Workshop.wid);
				jsonObject = getJSON.postJSONObject(getJSON.httpClient, getWs_verify_URL,
						Member.param);
				if (jsonObject.getString("result").equals("success")) {
					Workshop.workshopTitle = jsonObject.getString("WorkshopTitle");
					Workshop.Exam_Status = jsonObject.getInt("ExamStatus");
					// The question list is parsed before the other fields are read, and its
					// outcome decides the navigation below; Workshop.wid is replaced by the
					// "CurWid" value the server returns.
					boolean isQuestionGet = GetQuestionAction.setQuestionList(jsonObject.getJSONArray("QuestionList"));
					Workshop.Exam_type = jsonObject.getInt("TYPE");
					Workshop.AllowRetake = jsonObject.getInt("AllowRetake");
					Workshop.TimeWarn = jsonObject.getInt("TimeWarn");
					Workshop.TimeConstraint = jsonObject.getInt("TimeConstraint");
					Workshop.wid = jsonObject.getInt("CurWid");
					Workshop.LastScore = jsonObject.getString("LastScore");
					// The fragment navigates only if the question list was parsed; otherwise the
					// loading dialog closes and the verify dialog stays.
					if (isQuestionGet){
						mHandler.sendEmptyMessage(GOTOWORKSHOPDETAILPAGE);
					}else{
						Log.i("Get Question Fail", "Get Question Fail");
						mHandler.sendEmptyMessage(STAY);
					}
				}else{
					if (daloading != null) {
						daloading.dismiss();
					}
					String reason = jsonObject.getString("reason");
					Toast.makeText(getActivity().getBaseContext(),reason,Toast.LENGTH_SHORT).show();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				noConnectionDialog(getWorkshopExamQuestion);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(getWorkshopExamQuestion);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(getWorkshopExamQuestion);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(getWorkshopExamQuestion);
			}
		}
	};

	/**
	 * Confirm only closes the dialog. Retry shows the loading overlay again and reposts r to the
	 * worker thread, so the same request runs again with the statics it read before.
	 */
	private void noConnectionDialog(final Runnable r) {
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
		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}
		});

		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new View.OnClickListener() {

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

	private Runnable updateApp = new Runnable() {

		@Override
		public void run() {

		}
	};

	private Dialog waitingDialog;
	private AlertDialog alert = null;
	private ArrayList<String> features = new ArrayList<String>();

	/**
	 * Pairs an HTTP status with a body that is a String or a byte[], depending on which reader
	 * produced it; getContentAsString throws ClassCastException when the body is bytes.
	 */
	class Result {

		private int status;
		private Object content;

		public int getStatus() {
			return status;
		}

		public String getContentAsString() {
			return (String) content;
		}

		public Object getContent() {
			return content;
		}

		public Result(int status, Object content) {
			this.status = status;
			this.content = content;
		}

		/**
		 * Only status 200 counts as success.
		 */
		public boolean isOk() {
			return HttpStatus.SC_OK == status;
		}

	}

	/**
	 * The connection manager is shut down in finally, after readAsString has consumed the body, so
	 * the response is read before its connection closes.
	 */
	private Result getAsString(String url) throws IOException {
		HttpClient cl = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse resp = cl.execute(get);

			int status = resp.getStatusLine().getStatusCode();
			return new Result(status, readAsString(resp));
		} finally {
			cl.getConnectionManager().shutdown();
		}
	}

	/**
	 * A 200 response is read as raw bytes for saving to disk; any other status is read as text.
	 */
	private Result getAsBytes(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);

		HttpResponse resp = client.execute(get);

		int status = resp.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			return new Result(status, readAsBytes(resp));
		} else {
			return new Result(status, readAsString(resp));
		}
	}

	/**
	 * Writes the download to download/ValriLio<versionCode>.apk on external storage; for example,
	 * versionCode 42 gives ValriLio42.apk. optInt yields 0 when the key is missing, giving
	 * ValriLio0.apk. Returns null if the write fails.
	 */
	private File saveToTempFile(byte[] b) {
		File file = null;
		FileOutputStream out = null;
		try {

			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/download/");
			// The mkdirs result is not checked; when the folder already exists the write goes
			// ahead anyway.
			dir.mkdirs();
			file = new File(dir, "ValriLio" + jsonResult.optInt("versionCode")
					+ ".apk");

			out = new FileOutputStream(file);

			out.write(b);

			return file;

		} catch (FileNotFoundException error) {
			error.printStackTrace();
		} catch (IOException error) {
			error.printStackTrace();
		} finally {
			// flush and close run on both the success path and the failure path; an exception
			// while closing is ignored.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception error) {

				}
			}
		}
		return null;
	}

	/**
	 * Lines are decoded as UTF-8 and appended without their separators, so a body of "a\nb" comes
	 * back as "ab".
	 */
	private String readAsString(HttpResponse resp) throws IOException {
		StringBuilder buf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resp.getEntity()
					.getContent(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				buf.append(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buf.toString();
	}

	private byte[] readAsBytes(HttpResponse resp) throws IOException {
		// The buffer starts at 30000 bytes and grows as needed; the body is copied 512 bytes at a
		// time until read returns -1.
		ByteArrayOutputStream out = new ByteArrayOutputStream(30000);
		InputStream ins = resp.getEntity().getContent();
		try {
			{
				int len;
				byte[] b = new byte[512];
				do {
					len = ins.read(b);
					if (len > 0) {
						out.write(b, 0, len);
					}
				} while (len > 0);
			}

		} finally {
			try {
				ins.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}

	private void downloadAndInstall() {
		/* Without Google services: download the apk ourselves and prompt the installer */
		if (isGoogleServiceAvaliable != 0) {
			// The progress dialog cannot be cancelled, so it stays until onPostExecute dismisses
			// it on the main thread.
			waitingDialog = ProgressDialog.show(getActivity(), null,
					getActivity().getString(R.string.m_app_downloading));
			waitingDialog.setCancelable(false);
			new AsyncTask<Void, Void, File>() {
				@Override
				protected File doInBackground(Void... params) {
					try {
						// The apk is saved only when the status is 200; any other status, or an
						// IOException, yields null and the failure toast.
						Result rslt = getAsBytes(jsonResult.optString("url"));
						if (rslt.isOk()) {
							return saveToTempFile((byte[]) rslt.getContent());
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(File file) {
					waitingDialog.dismiss();

					if (file != null) {
						Intent promptInstall = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.fromFile(file),
										"application/vnd.android.package-archive");

						// FLAG_ACTIVITY_NEW_TASK lets the installer start as a separate task.
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().startActivity(promptInstall); // prompt
																	// user to
																	// install
																	// the
																	// update
					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.m_failed_to_download_app),
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute((Void[]) null);
		} else {
			/*
			 * Open the app's page in Google Play
			 */
			Intent intent = IntentUtil.getMarketDownloadIntent("valrilio.horizons");
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Fetches the size of one folder in the root folder structure and writes it into a TextView.
	 */
	private class PostFolderSize extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Held weakly so a running task does not keep the row view alive after the list discards
		 * it.
		 */
		private final WeakReference<TextView> textViewReference;

		public PostFolderSize(TextView textView) {
			textViewReference = new WeakReference<TextView>(textView);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer folderSize = null;
			JSONObject jsonObject = new JSONObject();
			try {
				// Requests the structure of folder 0 and reads the "size" of list entry params[0];
				// a failed request, a missing key or an out-of-range index leaves folderSize null.
				String getFolderStructureURL = URLs.postFolderStructureURL(0);
				jsonObject = getJSON.postJSONObject(
						getFolderStructureURL, Member.param);
				Log.i("folderStructure", getFolderStructureURL);
				if (jsonObject != null) {
					JSONArray list = jsonObject.getJSONArray("list");
					if (list != null) {

						folderSize = list.getJSONObject(params[0]).getInt("size");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return folderSize;
		}

		@Override
		protected void onPostExecute(Integer folderSize) {
			// The text changes only when a size was read and the view still exists.
			if (textViewReference != null && folderSize != null) {
				final TextView textView = textViewReference.get();
				if (textView != null) {
					textView.setText(folderSize + "");
				}
			}

		}
	}
}
