/*
 * Shows the courses in Course.courseListArray as a swipeable pager, one page per course, with its
 * image, a category name in the user's language, its module list and like and bookmark buttons. A
 * tap on like or bookmark changes the icon at once, disables it and queues a request on a
 * background HandlerThread. The worker posts to the server, updates the shared Course entry if the
 * reply is "success", and sends a result code with the page to mHandler. On the main thread
 * mHandler finds that page's views again by id and brings the icon, the like count and the static
 * Member and Folder lists into line. onCreateView must run before any page or tap, because it
 * creates the worker thread and its handler and then sets the adapter.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.ModuleExpAdapter;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CourseFragment extends Fragment {

	/**
	 * Handed to ModuleExpAdapter from inside MyPagerAdapter, where `this` would be the adapter and
	 * not the fragment.
	 */
	private CourseFragment courseFragment = this;
	
	/**
	 * Id bases for the per-page views: instantiateItem gives each one base plus page, so mHandler
	 * can find it from the activity by page alone. For example, page 3's like icon gets 800003 and
	 * its count gets 700003. The bases are 100000 apart, so the ids stay distinct while there are
	 * fewer than 100000 pages.
	 */
	private final int courseIconIdHead = 800000;

	private final int favourIconIdHead = 900000;

	private final int peopleCountIdHead = 700000;

	private final int likeCourseProgressHead = 600000;

	private final int bookmarkFolderProgressHead = 500000;

	private final int likeCourseHead = 400000;

	private final int bookmarkFolder = 300000;

	private PagerContainer mContainer;
	private RelativeLayout flowerRL;
	PagerAdapter adapter;
	private ViewPager pager;

	/**
	 * Result codes in Message.what for mHandler. LIKE, UNLIKE, BOOKMARK and UNBOOKMARK are sent
	 * only after a "success" reply. The two NOCHANGE codes are sent for any other reply or
	 * exception, and they reset the icon from the stored course data.
	 */
	private final int BOOKMARK = 9987709;
	private final int UNBOOKMARK = 9987760;
	private final int LIKE = 8493820;
	private final int UNLIKE = 9338739;
	private final int NOCHANGELIKE = 9273093;
	private final int NOCHANGEBOOKMARK = 9378392;
	

	/**
	 * Created in onCreateView. The worker runs its posted runnables one at a time in posting
	 * order, which is how a position runnable posted just before a request sets currentPosition
	 * for that request.
	 */
	private Handler mThreadHandler;
	private HandlerThread mThread;
	
	/**
	 * The page of the request the worker runs. It is set on the worker thread, just ahead of each
	 * request, and each reply carries it to mHandler in arg1.
	 */
	private int currentPosition = 0;
	
	private ImageView module_audio_pause_public;
	private ImageView module_audio_play_public;
	private MediaPlayer mediaPlayer;
	
	private AQuery aq;

	private Dialog daloading;
	
	/**
	 * Like request, run on the worker. The course is the one at currentPosition, and the POST
	 * carries Member.param. Only a "success" result marks the course liked and adds one to its
	 * like count, and it does so before the message is sent, so mHandler already reads the new
	 * count.
	 */
	private Runnable likeCourseR = new Runnable() {

		@Override
		public void run() {
			String getJsonString = "";
			JSONObject jsonObject = new JSONObject();
			String course_likeURL = URLs.postCourse_likeURL(Course.courseListArray
					.get(currentPosition).getCid());

			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						course_likeURL, Member.param);
				// getString throws JSONException when "result" is missing, so such a reply ends in
				// NOCHANGELIKE and the icon is enabled again.
				getJsonString = jsonObject.getString("result");

				if (getJsonString.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsLike(true);
					Course.courseListArray.get(currentPosition).setLikeCount(
							Course.courseListArray.get(currentPosition)
									.getLikeCount() + 1);
					mHandler.obtainMessage(LIKE, currentPosition, 0).sendToTarget();
				} else {
					mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			}

		}
	};

	/**
	 * Mirror of likeCourseR for the unlike URL. A "success" reply clears the like flag and takes
	 * one from the count before UNLIKE is sent. Any other outcome sends NOCHANGELIKE.
	 */
	private Runnable unlikeCourse = new Runnable() {

		@Override
		public void run() {
			String getJsonString = "";
			JSONObject jsonObject = new JSONObject();
			String course_likeURL = URLs.postCourse_unlikeURL(Course.courseListArray
					.get(currentPosition).getCid());

			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						course_likeURL, Member.param);
				getJsonString = jsonObject.getString("result");

				if (getJsonString.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsLike(false);
					Course.courseListArray.get(currentPosition).setLikeCount(
							Course.courseListArray.get(currentPosition)
									.getLikeCount() - 1);
					mHandler.obtainMessage(UNLIKE, currentPosition, 0).sendToTarget();
				} else {
					mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			}

		}
	};

	/**
	 * Adds the course at currentPosition to the folder Folder.myFavourFolder. Only the course's
	 * bookmark flag is changed here. The member and folder lists are changed later, on the main
	 * thread, when mHandler handles BOOKMARK.
	 */
	private Runnable bookmarkCourse = new Runnable() {

		@Override
		public void run() {
			String getJsonString = "";
			JSONObject jsonObject = new JSONObject();

			Log.i("course cid",
					Course.courseListArray.get(currentPosition).getCid() + "");
			Log.i("favourite folder", Folder.myFavourFolder + "");

			String bookmarkCourseURL = URLs.postAddCourseToFavourURL(Course.courseListArray
					.get(currentPosition).getCid(), Folder.myFavourFolder);

			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						bookmarkCourseURL, Member.param);
				getJsonString = jsonObject.getString("result");

				if (getJsonString.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsBookmarked(true);
					mHandler.obtainMessage(BOOKMARK, currentPosition, 0).sendToTarget();
				} else {
					mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			}

		}
	};

	/**
	 * Removes the course at currentPosition from the favourite folder. A "success" reply clears
	 * the bookmark flag and sends UNBOOKMARK. Any other reply or exception sends NOCHANGEBOOKMARK.
	 */
	private Runnable unbookmarkCourse = new Runnable() {

		@Override
		public void run() {
			String getJsonString = "";
			JSONObject jsonObject = new JSONObject();

			String unbookmarkCourseURL = URLs.postDeleteCourseFromFavourURL(
					Course.courseListArray.get(currentPosition).getCid(),
					Folder.myFavourFolder);

			Log.i("current course",
					Course.courseListArray.get(currentPosition).getCid() + "");
			Log.i("favourite folder", Folder.myFavourFolder + "");

			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						unbookmarkCourseURL, Member.param);
				getJsonString = jsonObject.getString("result");
				
				Log.i("unbookmarked course result", getJsonString);

				if (getJsonString.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsBookmarked(false);
					mHandler.obtainMessage(UNBOOKMARK, currentPosition, 0).sendToTarget();
				} else {
					mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			}

		}
	};
	

	/**
	 * Reads one count from the module-list reply and shows it. params[0] goes into the URL,
	 * params[1] selects the field (0 for enrollCount, 1 for bookmarkCount), and params[2] is the
	 * index in Course.courseListArray that gets the value. For example, params {x, 1, 4} stores
	 * bookmarkCount on entry 4 and writes it into the text view. The view is held weakly, so the
	 * task does not keep a page alive.
	 */
	private class PostEnrollCount extends AsyncTask<Integer, Void, Integer> {

		private final WeakReference<TextView> textViewReference;

		public PostEnrollCount(TextView textView) {
			this.textViewReference = new WeakReference<TextView>(textView);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			Integer tagWord = null;

			String result;
			JSONObject jsonObject = new JSONObject();
			try {
				
		    	String getModuleListURL = URLs.postModuleListURL(params[0]);
		    	jsonObject = getJSON.postJSONObject(getModuleListURL, Member.param);
				Log.i("moduleList", URLs.postModuleListURL(params[0]));
		    	
		    	// A null reply skips parsing, so tagWord stays null.
		    	if(jsonObject != null){
		    		
				result = jsonObject.getString("result");
				
				if(result.equals("success") && params[1] == 0){
					tagWord = jsonObject.getInt("enrollCount");
					Course.courseListArray.get(params[2]).setEnrollCount(tagWord);
				}else if(result.equals("success") && params[1] == 1){
					tagWord = jsonObject.getInt("bookmarkCount");
					Course.courseListArray.get(params[2]).setBookmarkCount(tagWord);
				}

    	       }
			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null when the request fails, the reply is null, the result is not "success", or
			// params[1] is neither 0 nor 1. In each of these cases onPostExecute leaves the text
			// unchanged.
			return tagWord;
		}

		@Override
		protected void onPostExecute(Integer tagWord) {

			// get() returns null once the view has been collected, for example after its page was
			// destroyed. The count is then only kept in the course data.
			if (textViewReference != null && tagWord != null) {
				TextView textView = textViewReference.get();
				if (textView != null) {
					textView.setText(tagWord + "");
					Log.i("Have Number", tagWord + "");
				} else {
					Log.i("No Number", "No number");
				}

			}
		}
	}

	/**
	 * The next view starts a new worker thread, so this one ends with the view. Module audio that
	 * plays on after the page is left reports its end through this thread, so while there is a
	 * player the thread is left running.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (AudioPlayer.mediaPlayer == null)
			mThread.quit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// When this activity is the root of its task, AQuery's cache is cleaned in the background.
		if(getActivity().isTaskRoot()){
			AQUtility.cleanCacheAsync(getActivity());
		}
	}
	
	/**
	 * Runs on the looper of the thread that builds the fragment. Each message carries a result
	 * code and, in arg1, the page of its request; the course data was already changed in
	 * Course.courseListArray before sending, and the views are found again through that page at
	 * handling time.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			// The page of the request this answers. The user may have left the screen, or swiped
			// that page away, by now: its views are then null and only the course data is updated.
			int currentPosition = msg.arg1;
			// The views stay null when the fragment has no activity or when the page is not
			// instantiated. The pager keeps only the pages within two of the current one, so the
			// views of a page further away are not found.
			ImageView tmplike = null;
			ImageView tmpbookmark = null;
			TextView templikecount = null;
			if (getActivity() != null) {
				tmplike = (ImageView) getActivity().findViewById(
						courseIconIdHead + currentPosition);
				tmpbookmark = (ImageView) getActivity().findViewById(
						favourIconIdHead + currentPosition);
				templikecount = (TextView) getActivity().findViewById(peopleCountIdHead + currentPosition);
			}
					
			switch (msg.what) {
			
			// The like count was already raised on the worker, so this case only updates the views
			// and the shared lists.
			case LIKE:
				if (tmplike != null) {
					tmplike.setEnabled(true);
					tmplike.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
							.get(currentPosition).getCatRGB()));
				}
				
				// The same course is also marked in fullCourseListArray, looked up by its cid, and
				// the cid is added to Member.likedCourses.
				Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsLike(true);
				Member.likedCourses.add(Course.courseListArray.get(currentPosition).getCid());
				
				int tempLikeCount = Course.courseListArray.get(currentPosition).getLikeCount();
				String LikeCountString = "";
				
				// Counts below 1000 show in full. Thousands and millions are cut down by integer
				// division: 1500 gives 1500/1000 = 1, so "1k", and 2,400,000 gives "2m".
				if(tempLikeCount < 1000){
					LikeCountString = tempLikeCount + "";
				}else if(tempLikeCount >= 1000 && tempLikeCount < 999999){
					LikeCountString = (tempLikeCount/1000) + "k";
				}else if(tempLikeCount >= 1000000){
					LikeCountString = (tempLikeCount/1000000) + "m";
				}
				if (templikecount != null)
					templikecount.setText(LikeCountString);
				
				break;
			case UNLIKE:
				if (tmplike != null) {
					tmplike.setEnabled(true);
					tmplike.setBackgroundColor(Color.parseColor("#cccccc"));
				}
				
				Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsLike(false);
				int Cid = Course.courseListArray.get(currentPosition).getCid();
				// Cid is an int, so == unboxes each list element and compares values. Each match
				// is removed by index.
				for(int i=0; i<Member.likedCourses.size(); i++){
					if(Member.likedCourses.get(i) == Cid){
						Member.likedCourses.remove(i);
					}
				}
				
				int tempLikeCount1 = Course.courseListArray.get(currentPosition).getLikeCount();
				String LikeCountString1 = "";
				
				if(tempLikeCount1 < 1000){
					LikeCountString1 = tempLikeCount1 + "";
				}else if(tempLikeCount1 >= 1000 && tempLikeCount1 < 999999){
					LikeCountString1 = (tempLikeCount1/1000) + "k";
				}else if(tempLikeCount1 >= 1000000){
					LikeCountString1 = (tempLikeCount1/1000000) + "m";
				}
				if (templikecount != null)
					templikecount.setText(LikeCountString1);
				
				break;
			// The data is unchanged, so the colour set at tap is undone from the stored like flag,
			// and the icon is enabled again.
			case NOCHANGELIKE:
				if (tmplike == null)
					break;
				tmplike.setEnabled(true);
				if(Course.courseListArray.get(currentPosition).getIsLike()){
				tmplike.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition)
						.getCatRGB()));
				}else{
				tmplike.setBackgroundColor(Color.parseColor("#cccccc"));
				}
				break;
			// The bookmark flag is already set in courseListArray. Here the icon is settled, and
			// the course is added to fullCourseListArray's entry, to the front of
			// Member.bookmarkedCourses and to the favourite folder.
			case BOOKMARK:
				if (tmpbookmark != null) {
					tmpbookmark.setEnabled(true);
					tmpbookmark.setImageResource(R.drawable.bookmarkedicon);
					tmpbookmark.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
							.get(currentPosition).getCatRGB()));
				}
				
				Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsBookmarked(true);
				Member.bookmarkedCourses.add(0, Course.courseListArray.get(currentPosition).getCid());
				
				// The cid is added to each folder whose id equals Folder.myFavourFolder, and that
				// folder's size goes up by one.
				for(int i=0; i<Folder.IndexFolder.size(); i++){
					if(Folder.IndexFolder.get(i).getFolderId() == Folder.myFavourFolder){
						Folder.IndexFolder.get(i).getChildCourses().add(Course.courseListArray.get(currentPosition).getCid());
						Folder.IndexFolder.get(i).setSize(Folder.IndexFolder.get(i).getSize()+1);
					}
				}
				
				//if at favourite folder
				Log.i("Folder CurrentId", Folder.currentFolderId + "");
				
				// When the favourite folder is the one being viewed, deleteCourseList holds the
				// pages unbookmarked during this view. Bookmarking a page again takes its position
				// out of that list.
				if(Folder.currentFolderId == Folder.myFavourFolder){
					for(int i=0; i<Course.deleteCourseList.size(); i++){
						if(Course.deleteCourseList.get(i) == currentPosition){
							Course.deleteCourseList.remove(i);
						}
					}
				}

				
				break;
			case UNBOOKMARK:
				
				// Logged before the view and list updates below, through the pager's context, which
				// stays when the screen has been left.
				Logs.addToLogs(Logs.UNBOOKMARK_COURSE, Course.courseListArray.get(currentPosition).getCid() + "", mContainer.getContext());
				
				if (tmpbookmark != null) {
					tmpbookmark.setEnabled(true);
					tmpbookmark.setImageResource(R.drawable.bkicon_new);
					tmpbookmark.setBackgroundColor(Color.TRANSPARENT);
				}
				
				Log.i("current position", "" + currentPosition);
				Log.i("current Folder id and my fav folder id", Folder.currentFolderId + " & " + Folder.myFavourFolder);
				
				Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsBookmarked(false);
				
				// Removes the cid from the favourite folder's child courses, comparing by
				// intValue. The size is lowered for each removal but never below zero.
				for(int i=0; i<Folder.IndexFolder.size(); i++){
					if(Folder.IndexFolder.get(i).getFolderId() == Folder.myFavourFolder){
						for(int j=0; j<Folder.IndexFolder.get(i).getChildCourses().size(); j++){
							if(Folder.IndexFolder.get(i).getChildCourses().get(j).intValue() == Course.courseListArray.get(currentPosition).getCid()){
								Folder.IndexFolder.get(i).getChildCourses().remove(j);
		
								if(Folder.IndexFolder.get(i).getSize() > 0){
									Folder.IndexFolder.get(i).setSize(Folder.IndexFolder.get(i).getSize()-1);
								}
							}
						}
					}
				}
				
				// Removes the cid from Member.bookmarkedCourses, comparing the unboxed values, as
				// in UNLIKE.
				for(int i=0; i<Member.bookmarkedCourses.size(); i++){
					if(Member.bookmarkedCourses.get(i) == Course.courseListArray.get(currentPosition).getCid()){
						Member.bookmarkedCourses.remove(i);
					}
				}
				
				//if at favourite folder
				Log.i("Folder CurrentId", Folder.currentFolderId + "");
				
				// Records this page's position, which onCreateView cleared at the start of the
				// view, when the favourite folder is the one being viewed.
				if(Folder.currentFolderId == Folder.myFavourFolder){
					Course.deleteCourseList.add(currentPosition); 
				}
				
				break;
			// Nothing changed on the server, so the image and background are reset from the stored
			// bookmark flag, undoing what the tap showed.
			case NOCHANGEBOOKMARK:
				if (tmpbookmark == null)
					break;
				tmpbookmark.setEnabled(true);
				if(Course.courseListArray.get(currentPosition).getIsBookmarked()){
					tmpbookmark.setImageResource(R.drawable.bookmarkedicon);
					tmpbookmark.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition).getCatRGB()));
				}else{
					tmpbookmark.setImageResource(R.drawable.bkicon_new);
					tmpbookmark.setBackgroundColor(Color.TRANSPARENT);
				}
				
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Applies the locale saved under "current_locale" to the resources before anything is
		// inflated, so the layouts built below pick up its strings. zh_TW and zh_CN must match
		// exactly, and the other languages match by prefix. Anything else, including an empty
		// value or "zh_HK", falls back to Locale.US.
		Resources res = getResources();
		String locale_string = getActivity().getSharedPreferences("ValriLio",
				Context.MODE_PRIVATE).getString("current_locale", "");

		Log.i("locale", locale_string);
    	
    	DisplayMetrics dm = res.getDisplayMetrics();
    	Configuration conf = res.getConfiguration();
    	
		if(locale_string.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}else if(locale_string.equals("zh_CN")){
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
	    }else{
	    	conf.locale = Locale.US;
	    }
		
		// This must come before inflate at the next steps. Otherwise the page's text would come
		// from the previous configuration.
		res.updateConfiguration(conf, dm);
		
		// A new worker thread is made for each view. onDestroyView quits it unless an audio player
		// is still live. The handler runs on the thread's looper.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		View v = inflater.inflate(R.layout.course_page, container, false);
		
		// Cleared so that the list only holds pages unbookmarked since this view was built.
		Course.deleteCourseList.clear();
		
		PageControl.setCurrentPage(PageControl.COURSE_PAGE);


		aq = new AQuery(v);
		aq.id(R.id.courseBackground).image(Background.bgId);

		mContainer = (PagerContainer) v.findViewById(R.id.CoursepagerContainer);
		flowerRL = (RelativeLayout) v.findViewById(R.id.flowerRL);
		
		// A tap on flowerRL clears whatever it holds and brings the pager back in front of it.
		// flowerRL is also given to each page's module adapter.
		flowerRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				flowerRL.removeAllViews();
				mContainer.bringToFront();
			}
		});
		
		IndexActivity.viewActionsContentView.setSwipingType(1);

		for (int i = 0; i < Course.courseListArray.size(); i++) {
			Log.i("Cid", Course.courseListArray.get(i).getCid() + "");
		}

		mContainer = (PagerContainer) v.findViewById(R.id.CoursepagerContainer);
		Log.d("Fragment 1", "onStart");

		pager = mContainer.getViewPager();

		adapter = new MyPagerAdapter();

		Log.d("Course currentPage", Course.currentCoursePage + "");
		// The pager keeps the current page and up to two pages on each side. Only those pages have
		// views that mHandler can find by id.
		pager.setOffscreenPageLimit(2);
		pager.setPageMargin(0);
		pager.setClipChildren(true);
		pager.setAdapter(adapter);
		// Reopens the page last selected, since onPageSelected stores each selection in
		// Course.currentCoursePage.
		pager.setCurrentItem(Course.currentCoursePage);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				// Every change of scroll state, such as the start of a drag, releases the shared
				// player, so module audio stops when the user swipes.
				if (AudioPlayer.mediaPlayer != null) {
					AudioPlayer.mediaPlayer.release();
					AudioPlayer.mediaPlayer = null;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Stored statically so the next view, and instantiateItem's check for a module
				// group to reopen, know the current page.
				Course.currentCoursePage = arg0;
			}

		});

		return v;
	}

	/**
	 * One page per entry of Course.courseListArray, with the count read live from that list.
	 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page from the
	 * current data.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		
		private MyPagerAdapter mypageadapter = this;

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public int getCount() {
			return Course.courseListArray.size();
		}

		/**
		 * Inflates a course page and gives its like icon, bookmark icon, count and progress bars
		 * the ids base plus position. It then loads the image, fills in the text, attaches the
		 * module list and wires the like and bookmark taps to the worker.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			final ImageView courseIcon;
			final ImageView favourIcon;
			TextView peopleCount;
			ProgressBar likeCourseProgress;
			ProgressBar bookmarkFolderProgress;
			RelativeLayout layout;
			TextView category;

			TextView courseTitle;
			TextView CreateDate;
			TextView courseDetail;
			TextView moduleCount;
			TextView organization;
			TextView bookmarkCount;
			LinearLayout courseTitleLL;

			ExpandableListView moduleExpandableListView;

			ImageView moduleIcon;
			ImageView courseImage;
			
			ImageView leftmenuimage;
			
			LinearLayout likeCourse;
			LinearLayout bookmarkFolder;

			TextView courseTitleWord;

			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated without a parent, and added to the pager container only at the end, after
			// all the views are set up.
			View view = inflater.inflate(R.layout.courselayout, null);
			
			layout = (RelativeLayout)view.findViewById(R.id.topBar);
			category =  (TextView)view.findViewById(R.id.category);
			leftmenuimage = (ImageView)view.findViewById(R.id.leftmenuimage);
			moduleIcon = (ImageView) view.findViewById(R.id.moduleIcon);
			courseIcon = (ImageView) view.findViewById(R.id.courseIcon);
			// After setId, the view can no longer be found by its layout id, which is why each one
			// is looked up before it is renumbered.
			courseIcon.setId(courseIconIdHead + position);
			favourIcon = (ImageView) view.findViewById(R.id.favourIcon);
			favourIcon.setId(favourIconIdHead + position);
			peopleCount = (TextView) view.findViewById(R.id.peopleCount);
			peopleCount.setId(peopleCountIdHead + position);
			likeCourseProgress = (ProgressBar) view
					.findViewById(R.id.likeCourseProgress);
			likeCourseProgress.setId(likeCourseProgressHead + position);
			bookmarkFolderProgress = (ProgressBar) view
					.findViewById(R.id.bookmarkFolderProgress);
			bookmarkFolderProgress.setId(bookmarkFolderProgressHead + position);

			courseTitle = (TextView) view.findViewById(R.id.CourseTitle);
			courseTitleWord = (TextView) view.findViewById(R.id.CourseTitleWord);
			courseDetail = (TextView) view.findViewById(R.id.courseDetail);
			CreateDate = (TextView) view.findViewById(R.id.CreateDate);
			moduleCount = (TextView) view.findViewById(R.id.moduleCount);
			organization = (TextView) view.findViewById(R.id.organization);

			bookmarkCount = (TextView) view.findViewById(R.id.bookmarkCount);

			courseTitleLL = (LinearLayout) view
					.findViewById(R.id.courseTitleLL);

			moduleExpandableListView = (ExpandableListView) view
					.findViewById(R.id.moduleExpandableListView);

			likeCourse = (LinearLayout) view
					.findViewById(R.id.likeCourse);

			bookmarkFolder = (LinearLayout) view
					.findViewById(R.id.bookmarkFolder);
			
			courseImage = (ImageView)view.findViewById(R.id.courseImage);

			courseImage.setImageResource(R.drawable.class_default_bg);
			
			String currentWideImgUrl = Course.courseListArray.get(position).getImgWideUrl();
			// The "?v=" plus current time makes the URL different each time, so AQuery's caches
			// keyed by URL are missed and the image is downloaded again.
			String newWideImgUrl = currentWideImgUrl + "?v=" + System.currentTimeMillis();
			String wideImgFileName = Course.courseListArray.get(position).getFilenameWide();

			aq = new AQuery(getActivity(), view);
			
			// The wide image is used when the course has a wide file name, and the regular image
			// otherwise. In both cases a cached file found under the plain URL is shown, unless
			// the course is marked as needing a new photo, in which case the versioned URL is
			// loaded with the memory cache off and the file cache on.
			if(wideImgFileName == null || wideImgFileName.equals("")){
				Log.i("Course Image 01", Course.courseListArray.get(position).getFilename());
				File file = aq.getCachedFile(Course.courseListArray.get(position).getImgUrl());
				if(file != null){
					if(Course.courseListArray.get(position).getIsPhotoNeedUpdate()){
						aq.id(R.id.courseImage).image(Course.courseListArray.get(position).getImgUrl() + "?v=" + System.currentTimeMillis(), false, true);
						Log.i("Course Image 02", Course.courseListArray.get(position).getImgUrl() + "1");
					}else{
						// Shows the cached file with a target width of 300.
						aq.id(R.id.courseImage).image(file, 300);
						Log.i("Course Image 03", Course.courseListArray.get(position).getImgUrl() + "2");
					}
				}else{
					aq.id(R.id.courseImage).image(Course.courseListArray.get(position).getImgUrl() + "?v=" + System.currentTimeMillis(), false, true);
					Log.i("Course Image 04", Course.courseListArray.get(position).getImgUrl() + "3");
				}
			}else{
				Log.i("Course Image 05", wideImgFileName);
				File file = aq.getCachedFile(currentWideImgUrl);
				if(file != null){
					if(Course.courseListArray.get(position).getIsPhotoNeedUpdate()){
						aq.id(R.id.courseImage).image(newWideImgUrl, false, true);
						Log.i("Course Image 06", newWideImgUrl);
					}else{
						aq.id(R.id.courseImage).image(file, 300);
						Log.i("Course Image 07", currentWideImgUrl + "2");
					}
				}else{
					aq.id(R.id.courseImage).image(newWideImgUrl, false, true);
					Log.i("Course Image 08", currentWideImgUrl + "3");
				}
			}
			
			// Nothing is set when no folder exists for the course's category. Here the name is
			// chosen by Member.locale and not by the saved preference read in onCreateView.
			if(Folder.orgFolder.get(Course.courseListArray
				.get(position).getCatId())  != null){
					
					// For Chinese, HK or TW gives the traditional name, so "zh_HK" shows
					// getName_tw, and any other Chinese locale shows getName_cn.
					if(Member.locale.contains("zh")){
						
						if(Member.locale.contains("HK") || Member.locale.contains("TW")){
							category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_tw());
						}else{
							category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_cn());
						}
						
					}else if(Member.locale.startsWith("th")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_th());
						
					}else if(Member.locale.startsWith("ro")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_ro());
						
					}else if(Member.locale.startsWith("es")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_es());
						
					}else if(Member.locale.startsWith("pt")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_pt());
						
					}else if(Member.locale.startsWith("de")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_de());
						
					}else if(Member.locale.startsWith("fr")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_fr());
						
					}else if(Member.locale.startsWith("it")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_it());
						
					}else if(Member.locale.startsWith("cs")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_cs());
						
					}else if(Member.locale.startsWith("sk")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_sk());
						
					}else if(Member.locale.startsWith("hu")){
						
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_hu());
						
					}else{
						category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_en());
					}
			}
			
			leftmenuimage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(IndexActivity.viewActionsContentView.isActionsShown()) {
						IndexActivity.viewActionsContentView.showContent();
					} else {
						IndexActivity.viewActionsContentView.showActions();
					}
				}
			});
			
			// Color.parseColor throws on a malformed value, and catching it here lets the page
			// still build with the layout's default colour.
			try{
				courseTitleLL.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
						.get(position).getCatRGB()));
			}catch(Exception e){
				e.printStackTrace();
				
			}
			
			// The organisation line is shown only for a non-empty name. Otherwise it keeps the
			// visibility set in the layout.
			if (Course.courseListArray.get(position).getOrgName() != null
					&& !Course.courseListArray.get(position).getOrgName()
							.equals("")) {
				organization.setText(Course.courseListArray.get(position)
						.getOrgName());
				organization.setVisibility(View.VISIBLE);

			}

			if (Course.courseListArray.get(position).getModuleList().size() > 0) {
				
				// Opening or closing a module releases any playing audio. Returning false keeps
				// the list's default expand and collapse.
				moduleExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v,
							int groupPosition, long id) {
						if(AudioPlayer.mediaPlayer != null){
							AudioPlayer.mediaPlayer.release();
							AudioPlayer.mediaPlayer = null;
						}
						return false;
					}
				});
				
				// The adapter is given the worker handler and thread along with this fragment, the
				// page, flowerRL and the pager container.
				moduleExpandableListView.setAdapter(new ModuleExpAdapter(
						getActivity(), Course.courseListArray.get(position)
								.getModuleList(), Course.courseListArray.get(
								position).getCatId(), moduleExpandableListView,
								courseFragment, position, mThreadHandler, mThread, flowerRL, mContainer));
			}

			// Reopen the module group that was open before
			try{
				
			// Reopens the module group that was open before, but only on the current page, and
			// only once, since the flag is cleared. Failures such as a missing adapter are
			// swallowed.
			if(position == Course.currentCoursePage && Module.isGroupOpen){
				moduleExpandableListView.expandGroup(Module.currentModulePosition);
				Module.isGroupOpen = false;
			}
			
			}catch(Exception e){
				e.printStackTrace();
			}

			try{
				moduleIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
						.get(position).getCatRGB()));
			}catch(Exception e){
				e.printStackTrace();
			}

			
			// Like colour from the stored flag: the category colour when liked, grey otherwise.
			if (Course.courseListArray.get(position).getIsLike()){
				courseIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
						.get(position).getCatRGB()));
			}else{
				courseIcon.setBackgroundColor(Color.parseColor("#cccccc"));			}

			// Only a bookmarked course changes the icon. An unbookmarked one keeps the layout's
			// default image.
			if (Course.courseListArray.get(position).getIsBookmarked()){
				favourIcon.setImageResource(R.drawable.bookmarkedicon);
				favourIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
						.get(position).getCatRGB()));
			}
			
				try{
					courseTitleWord.setTextColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
				}catch(Exception e){
					e.printStackTrace();
				}
				
			courseTitle.setText(Course.courseListArray.get(position).getName());
			courseDetail.setText(Course.courseListArray.get(position)
					.getDescription());
			CreateDate.setText(Course.courseListArray.get(position)
					.getPublishDateString());
			moduleCount.setText(Course.courseListArray.get(position)
					.getModuleListSize() + "");
			// Same count format as in mHandler: 12345 shows "12k".
			int tempLikeCount = Course.courseListArray.get(position).getLikeCount();
			if(tempLikeCount < 1000){
				peopleCount.setText(Course.courseListArray.get(position)
						.getLikeCount() + "");
				}else if(tempLikeCount >= 1000 && tempLikeCount < 999999){
					String LikeCountString = (tempLikeCount/1000) + "k";
					peopleCount.setText(LikeCountString);
				}else if(tempLikeCount >= 1000000){
					String LikeCountString = (tempLikeCount/1000000) + "m";
					peopleCount.setText(LikeCountString);
				}
			
			/* like */

			likeCourse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A disabled icon means a request for this page is still pending, so a second
					// tap does nothing until mHandler enables the icon again for any result.
					if (!courseIcon.isEnabled()) {
						return;
					}
					// The worker runnables read currentPosition when they run, not when posted,
					// so this page goes through the worker's queue just ahead of the request: a
					// tap on another page before the request runs cannot change it.
					mThreadHandler.post(new Runnable() {
						public void run() {
							currentPosition = position;
						}
					});

					courseIcon.setEnabled(false);

					// The choice rests on the stored like flag, which changes only after a
					// successful reply, and not on the colour just shown.
					if (Course.courseListArray.get(
							position)
							.getIsLike()) {
						
						courseIcon.setBackgroundColor(Color.parseColor("#cccccc"));	

						mThreadHandler.post(unlikeCourse);

					} else {
						courseIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
								.get(position).getCatRGB()));

						mThreadHandler.post(likeCourseR);

					}

				}
			});

			/* bookmark */

			bookmarkFolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same guard as for like: the icon stays disabled until mHandler handles this
					// page's bookmark result.
					if (!favourIcon.isEnabled()) {
						return;
					}
					mThreadHandler.post(new Runnable() {
						public void run() {
							currentPosition = position;
						}
					});
					favourIcon.setEnabled(false);

					// The image and colour flip before the request, and NOCHANGEBOOKMARK restores
					// them from the unchanged flag if the request fails.
					if (Course.courseListArray.get(
							position).getIsBookmarked()) {

						favourIcon.setImageResource(R.drawable.bkicon_new);
						favourIcon.setBackgroundColor(Color.TRANSPARENT);
						mThreadHandler.post(unbookmarkCourse);

					} else {
						favourIcon.setImageResource(R.drawable.bookmarkedicon);
						favourIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray
								.get(position).getCatRGB()));

						mThreadHandler.post(bookmarkCourse);

					}

				}
			});
			

			// The pager needs the view in the container before instantiateItem returns, and the
			// view is also the key that isViewFromObject compares.
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's renumbered views leave the activity with it, so later messages for this
			// page find null views.
			container.removeView((View) object);
			
		}
		
		@Override
		public int getItemPosition(Object object)
		{
		    // Each page counts as changed, so the pager destroys and rebuilds all of them whenever
		    // the data set changes.
		    return POSITION_NONE;
		}
	}
	
}
