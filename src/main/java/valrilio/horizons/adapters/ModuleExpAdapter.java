/*
 * Drives an expandable list of course modules in which each module is one group with exactly one
 * child row: the group row shows the module number and title, and the child row holds a thumbnail,
 * video, audio, exam and long-press menu controls. A tap stores the chosen module in static fields
 * (Module.currentMid, Course.currentCoursePage, Module.currentModulePosition) and only then posts
 * a Runnable to mThreadHandler. The Runnable makes blocking server requests on that worker thread.
 * Results return to mHandler as message codes, which dismiss the loading dialog and open a
 * fragment or activity or update row icons. Audio playback is shared through the static
 * AudioPlayer.mediaPlayer and static references to the views of the row that started it.
 */
package valrilio.horizons.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.BookmarkFragment;
import valrilio.horizons.CommentFragment;
import valrilio.horizons.CourseFragment;
import valrilio.horizons.CustomVideoActivity;
import valrilio.horizons.ExamFragment;
import valrilio.horizons.MYSTUVideoActivity;
import valrilio.horizons.ModuleImageFragment;
import valrilio.horizons.PlayerwYoutubeAPI;
import valrilio.horizons.ProductFragment;
import valrilio.horizons.R;
import valrilio.horizons.YoukuActivity;
import valrilio.horizons.functions.ColorManager;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.Media;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.MYSTUVideo;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.youku;
import valrilio.horizons.utils.YouTubeUtil;

public class ModuleExpAdapter extends BaseExpandableListAdapter{
	private Context myContext;
	private CourseFragment courseFragment;
	private Resources res;
	private ArrayList<Module> moduleList;
	private int catId;
	/**
	 * Views of the child row bound most recently; getChildView reassigns them on every bind, and
	 * the hasExam, noExam, hasAudio and noAudio cases of mHandler act on whatever they hold when
	 * the message arrives.
	 */
	private ImageView module_exam,module_audio_play,module_audio_pause;
	private ImageView moduleVideoPlayButton,moduleVideoImg;
	/**
	 * Set by the audio play tap to that row's progress bar, so Playing and Ended can update the
	 * row that started playback even after other rows have been bound.
	 */
	private static ProgressBar module_audio_progress_public=null;
	private FragmentTransaction transaction;
	/**
	 * The one loading dialog. Each action dismisses any earlier dialog before it creates and shows
	 * a non-cancelable one, and the handler cases or noConnectionDialog dismiss it.
	 */
	private Dialog daloading;
	/**
	 * Group that onGroupExpanded collapses when another group opens, so at most one module stays
	 * expanded; it starts at 0.
	 */
	private int lastExpandedGroupPosition = 0;
	private int currentExpandedGroupPosition;
	/**
	 * Set when the last group's child has asked the list to refresh, and cleared when a group is
	 * expanded.
	 */
	private boolean lastChildRefreshed;
	/**
	 * Module id of the row bound or tapped last; checkAudio and checkExam read it when they run on
	 * the worker, not when they are posted.
	 */
	private int mid;
	private ExpandableListView expListView;
	/**
	 * Returned as is by areAllItemsEnabled.
	 */
	public static boolean ignoreDisabled = false;
	/**
	 * Group whose audio was last started; Complete marks that module viewed.
	 */
	private static int currentGroupPosition=0;
	/**
	 * The module whose audio AudioPlayer.mediaPlayer holds, set when a play tap fetches it. A
	 * paused player is resumed only by a tap on that module.
	 */
	private static int audioMid;
	/**
	 * These point to the views of the row whose play icon was tapped last, assigned at the end of
	 * that tap, so the audio messages reach that row.
	 */
	private static ImageView module_exam_public=null;
	private static ImageView module_audio_pause_public=null;
	private static ImageView module_audio_play_public=null;
	private static ImageView moduleVideoPlayButton_public=null;
	/**
	 * The connection-failure dialog; noConnectionDialog dismisses any earlier one before it shows
	 * a new one.
	 */
	private Dialog danoconnection;
	/**
	 * Index of this adapter's course in Course.courseListArray; every tap copies it into
	 * Course.currentCoursePage so the runnables and handler read the same course.
	 */
	private int PagerPosition;
	private PagerContainer mContainer;
	private HandlerThread mThread;
	/**
	 * Posts onto mThread, so every Runnable here runs one at a time on that single worker, in the
	 * order posted.
	 */
	private Handler mThreadHandler;
	/**
	 * Overlay that receives the long-press menu buttons; the menu taps clear it and bring
	 * mContainer back to the front.
	 */
	private RelativeLayout flowerRL;
	private Button bookmark, product, falvourCourse, comment, email;
	/**
	 * Message codes for mHandler's switch; as case labels they must all differ, and each runnable
	 * names the screen or icon change it wants.
	 */
	private final int YOUTUBEVIDEO = 93093029;
	private final int GOTOEXAM = 9998878;
	private final int STAY = 9998870;
	private final int PRODUCT = 9997700;
	private final int RELOADQUESTION = 10789969;
	private final int Complete=89707098;
	private final int Ended=89707099;
	private final int Playing=93730947;
	private final int YOUKUVIDEO=309378393;
	private final int MYSTUVIDEO=5349;
	private final int MODULE_IMAGE=9998770;
	private final int CUSTOMVIDEO=12345675;	
	private final int noAudio=18151915;
	private final int noExam=18152807;
	private final int hasAudio=18151916;
	private final int hasExam=18152808;
	/**
	 * Milliseconds saved when audio is paused and passed to seekTo on resume; it returns to 0 each
	 * time the player is released, so a new playback starts from the beginning.
	 */
	private int playbackPosition=0;
	/**
	 * Only stores the collaborators and caches the Resources; nothing is fetched until rows are
	 * bound or tapped.
	 */
	public ModuleExpAdapter(Context context, ArrayList<Module> moduleList, int catId, ExpandableListView expListView, 
			CourseFragment courseFragment, int PagerPosition, Handler mThreadHandler, HandlerThread mThread,
			RelativeLayout flowerRL, PagerContainer mContainer) {
		myContext = context;
		this.moduleList = moduleList;
		this.catId = catId;
		this.expListView = expListView;
		this.courseFragment = courseFragment;
		this.PagerPosition = PagerPosition;
		this.mThreadHandler = mThreadHandler;
		this.mThread = mThread;
		this.flowerRL = flowerRL;
		this.mContainer = mContainer;
		res = context.getResources();
	}

	// Loads the exam questions of the current module (Module.currentMid, which the exam click
	// set; mid changes with every bind of a row) and starts the exam on the server.
	private Runnable getQuestion =  new Runnable() {
    	public void run() {
    		JSONObject jobject= new JSONObject();
    		JSONObject startExamJSON = new JSONObject();
		    try {
		    	// Posts Member.param to the question URL of the module that the exam tap stored.
		    	String getQuestionURL = URLs.postQuestionURL(Module.currentMid);
		    	jobject = getJSON.postJSONObject(getJSON.httpClient, getQuestionURL, Member.param);
		    	// A reply without "result" throws JSONException and ends in the failure dialog,
		    	// whose Retry posts this same runnable again.
		    	String result = jobject.getString("result");
		    	if ( result.equals("success")){
		    		JSONArray questionList = jobject.getJSONArray("Question List");
		    		ArrayList<Question> tempQuestionList  = new ArrayList<Question>();
		    		if (questionList != null) {
		    			for (int i = 0; i < questionList.length(); i++){
		    				Question q = new Question();
		    				JSONObject questionJSON = questionList.getJSONObject(i);
		    				// Each question needs "title", "qid" and "optList"; "explanation" is
		    				// optional and becomes "" when absent. A missing required key throws
		    				// and aborts the whole load.
		    				q.setTitle(questionJSON.getString("title"));
		    				q.setQid(questionJSON.getInt("qid"));
		    				q.setExplanation(questionJSON.optString("explanation", ""));
		    				JSONArray optionList = questionJSON.getJSONArray("optList");
		    				ArrayList<Option> tempOptionList = new ArrayList<Option>();
		    				if ( optionList != null) {
		    					for (int j = 0; j < optionList.length(); j++){
		    						Option o = new Option();
		    						o.setOid(optionList.getJSONObject(j).getInt("oid"));
		    						o.setOptTitle(optionList.getJSONObject(j).getString("title"));
		    						tempOptionList.add(o);
		    					}
		    					q.setOptList(tempOptionList);
		    					q.setOptNumber(tempOptionList.size());
		    					tempQuestionList.add(q);
		    				}
		    			}
		    			// The static Question state is replaced only after every question has
		    			// parsed, so a parse failure leaves the previous list in place.
		    			Question.questionList = tempQuestionList;
		    			// optInt gives 0 for an absent key, so a reply with "showExp":1 turns
		    			// explanations on and one without it turns them off; forceRetry works the
		    			// same way.
		    			Question.showExplanation = jobject.optInt("showExp") == 1 ? true : false;
		    			Question.forceRetry = jobject.optInt("forceRetry") == 1 ? true : false;
		    			Question.totalQuestionNo = Question.questionList.size();
		    			// The exam is started on the server only after the questions are stored.
		    			// GOTOEXAM needs both a successful start and at least one question; an
		    			// empty list shows the not-ready toast and STAY only closes the loader.
		    			String getStart_examURL = URLs.postStart_examURL(Module.currentMid);
		    			startExamJSON = getJSON.postJSONObject(getJSON.httpClient, getStart_examURL, Member.param);
		    			result = startExamJSON.getString("result");
		    			if (result.equals("success") && Question.questionList.size() > 0){
		    				mHandler.sendEmptyMessage(GOTOEXAM);
		    			}else{
		    				Toast.makeText(myContext, res.getString(R.string.question_is_not_ready), Toast.LENGTH_SHORT).show();
		    				mHandler.sendEmptyMessage(STAY);
		    			}
		    		}
		    		
		    		
		    	}else{
		    		// A non-success reply dismisses the loader here directly, without going
		    		// through mHandler.
		    		if (daloading != null)
		    			daloading.dismiss();
		    		Toast.makeText(myContext, res.getString(R.string.question_is_not_ready), Toast.LENGTH_SHORT).show();
		    	}
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    	noConnectionDialog(getQuestion);
		    } catch (JSONException e) {
		    	noConnectionDialog(getQuestion);
		    	e.printStackTrace();
		    } catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    	noConnectionDialog(getQuestion);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	noConnectionDialog(getQuestion);
		    }

    	}
    };
	// Handles on the UI thread the results posted by the worker runnables.
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Each video case marks the page in PageControl, starts its player activity and
			// finishes the hosting activity, so the course screen is left, not kept underneath.
			case MYSTUVIDEO:
			if(daloading!=null)
				daloading.dismiss();
				PageControl.setCurrentPage(PageControl.MYSTUVideo);
				Intent mtstuVideoPage = new Intent();
				mtstuVideoPage.setClass(courseFragment.getActivity().getBaseContext(), MYSTUVideoActivity.class);
				courseFragment.getActivity().startActivity(mtstuVideoPage);
				courseFragment.getActivity().finish();
				break;
			// Swaps the registered row from the progress bar to the pause icon once getAudio has
			// started playback.
			case Playing:
				module_audio_pause_public.setVisibility(View.VISIBLE);
				module_audio_play_public.setVisibility(View.GONE);
				module_audio_progress_public.setVisibility(View.GONE);
				break;
			// These four cases answer checkExam and checkAudio and only change visibility; the
			// icons keep the click listeners set in getChildView.
			case hasExam:
				module_exam.setVisibility(View.VISIBLE);
				break;
			case noExam:
				module_exam.setVisibility(View.INVISIBLE);
				break;
			case hasAudio:
				module_audio_play.setVisibility(View.VISIBLE);
				break;
			case noAudio:
				module_audio_play.setVisibility(View.INVISIBLE);
				break;
			case CUSTOMVIDEO:
				if(daloading!=null)
					daloading.dismiss();
				PageControl.setCurrentPage(PageControl.CUSTOMVIDEO);
				Intent intent = new Intent(courseFragment.getActivity().getBaseContext(), CustomVideoActivity.class);
				// getVideoLink carries the custom video URL in the message Bundle under the key
				// "url".
				intent.putExtra("url",msg.getData().getString("url"));
				courseFragment.getActivity().startActivity(intent);
				courseFragment.getActivity().finish();
				break;
			case Complete:
				// Marks the module at currentGroupPosition of the current course viewed and shows
				// the exam icon. There is no break, so control continues into Ended and the row is
				// reset as well.
				Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(currentGroupPosition).setViewed(1);
				module_exam_public.setVisibility(View.VISIBLE);
			// Ended, when the audio could not be had or its end was not reported, only resets the
			// row, since the player is gone.
			case Ended:
				module_audio_pause_public.setVisibility(View.GONE);
				module_audio_play_public.setVisibility(View.VISIBLE);
				module_audio_progress_public.setVisibility(View.GONE);
				moduleVideoPlayButton_public.setEnabled(true);
				// Clearing the position keeps a later play from seeking, and removeCallbacks drops
				// a getAudio still queued on the worker.
				playbackPosition=0;
				if(mThreadHandler!=null)
					mThreadHandler.removeCallbacks(getAudio);
				break;
			case MODULE_IMAGE:
				PageControl.setPreviousPage(PageControl.COURSE_PAGE);
				Fragment moduleImageFragment = new ModuleImageFragment();
				// The image, product and fragment screens are added to the back stack so Back
				// returns to the course list; the loader is dismissed before commit.
				FragmentTransaction moduleImageTransaction = courseFragment.getFragmentManager().beginTransaction();
				moduleImageTransaction.replace(R.id.content,moduleImageFragment);
				moduleImageTransaction.addToBackStack(null);
				if(daloading!=null)
					daloading.dismiss();
				moduleImageTransaction.commit();
				break;
			case PRODUCT:
				// Logs the product-list view for the current module before the fragment opens.
				Logs.addToLogs(Logs.VIEW_CLASS_PRODUCT_LIST, "" + Module.currentMid, myContext);
				PageControl.setPreviousPage(PageControl.COURSE_PAGE);
				Fragment productFragment = new ProductFragment();
	    		FragmentTransaction transaction = courseFragment.getFragmentManager().beginTransaction();
				transaction.replace(R.id.content,productFragment);
				transaction.addToBackStack(null);
				if(daloading!=null)
					daloading.dismiss();
				transaction.commit();
				break;
			case YOUTUBEVIDEO:
				if(daloading!=null)
					daloading.dismiss();
				PageControl.setCurrentPage(PageControl.YOUTUBE_PAGE);
				Intent youtubePage = new Intent();
				youtubePage.setClass(courseFragment.getActivity().getBaseContext(), PlayerwYoutubeAPI.class);
				courseFragment.getActivity().startActivity(youtubePage);
				courseFragment.getActivity().finish();
				break;
			case YOUKUVIDEO:
				if(daloading!=null)
					daloading.dismiss();
				PageControl.setCurrentPage(PageControl.YOUKUVIDEO);
				Intent youkuVideo = new Intent();
				youkuVideo.setClass(courseFragment.getActivity().getBaseContext(), YoukuActivity.class);
				courseFragment.getActivity().startActivity(youkuVideo);
				courseFragment.getActivity().finish();
				break;
			// The exam fragment replaces the content without addToBackStack, unlike the other
			// fragment cases here.
			case GOTOEXAM:
				PageControl.setPreviousPage(PageControl.COURSE_PAGE);
				Fragment newFragment = new ExamFragment();

				transaction = courseFragment.getFragmentManager().beginTransaction();
				transaction.replace(R.id.content, newFragment);
				
				if(daloading!=null)
					daloading.dismiss();
				transaction.commit();
				break;			
			case STAY:
				if(daloading!=null)
					daloading.dismiss();
				break;
			case RELOADQUESTION:
				// Runs the question load again on the worker, not on the UI thread.
				mThreadHandler.post(getQuestion);
				break;
			default:
			break;
			}
		}
	};
	// Fetches the audio of the current module, downloads it and starts playback.
	private Runnable getAudio=new Runnable() {

		@Override
		public void run() {
			// If the request throws, the failure dialog is queued and jobject stays empty, so the
			// reads below throw, result stays "" and the row is reset through Ended.
			JSONObject jobject= new JSONObject();
			try {
				String getAudioURL = URLs.postAudioURL(Module.currentMid);
				jobject = getJSON.postJSONObject(getJSON.httpClient, getAudioURL, Member.param);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				noConnectionDialog(getAudio);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(getAudio);
			} catch (IOException e) { 
				e.printStackTrace(); 
				noConnectionDialog(getAudio);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(getAudio);
			}
			String result = "";
			String audioFilename = "";
			try {
				result = jobject.getString("result");
				audioFilename = jobject.getString("filename");
			} catch (JSONException e) {
				e.printStackTrace(); 
			}
			if (result.equals("success")) {
				// The file name is appended to Link.URLResources; for example, a reply naming
				// "a.mp3" downloads Link.URLResources + "a.mp3" under the name "a.mp3" before
				// anything plays.
				String audioURL = Link.URLResources+audioFilename;
				FileManager.DownloadFromUrl(audioURL, audioFilename);
			}
			// Without the module's audio (a failed request, which the failure dialog above
			// reports, or a reply without a file) nothing is played: the placeholder goes and
			// Ended resets the row.
			if (!result.equals("success") || audioFilename.equals("")) {
				if (AudioPlayer.mediaPlayer != null) {
					AudioPlayer.mediaPlayer.release();
					AudioPlayer.mediaPlayer = null;
				}
				mHandler.sendEmptyMessage(Ended);
				return;
			}
			// A fresh player takes the place of the one the tap stored, and playAudio starts it on
			// the downloaded file.
			AudioPlayer.mediaPlayer = new MediaPlayer();
			AudioPlayer.mediaPlayer.reset();
			Media.playAudio(audioFilename, AudioPlayer.mediaPlayer);

			// Playing is sent as soon as playAudio returns, before the completion listener is
			// attached.
			mHandler.sendEmptyMessage(Playing);
			
			// MediaPlayer delivers this callback on the looper of the thread that created the
			// player, which is the thread running getAudio. The blocking finish request below therefore
			// stays off the UI thread.
			AudioPlayer.mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					JSONObject jobject= new JSONObject();
					try {
						// Reports the finished module to the server; a failure shows the dialog
						// whose Retry posts getAudio, which downloads and plays the audio again.
						String getVideo_finishURL = URLs.postVideo_finishURL(Module.currentMid);
						jobject = getJSON.postJSONObject(getJSON.httpClient, getVideo_finishURL, Member.param);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						noConnectionDialog(getAudio);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						noConnectionDialog(getAudio);
					} catch (IOException e) {
						e.printStackTrace();
						noConnectionDialog(getAudio);
					} catch (JSONException e) {
						e.printStackTrace();
						noConnectionDialog(getAudio);
					}
					String result = "";
					try {
						result = jobject.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Complete, which marks the module viewed, is sent only when the server
					// accepts the finish report; otherwise Ended resets the row. The player is
					// released in both cases.
					if (result.equals("success")) {
						mHandler.sendEmptyMessage(Complete);
						Logs.addToLogs(Logs.LISTEN_AUDIO, "" + Module.currentMid, myContext);
					} else {
						mHandler.sendEmptyMessage(Ended);
					}
					
					
				// Clears the shared player only if no other action has already released it, and
				// resets the saved position for the next play.
				if (AudioPlayer.mediaPlayer != null) {
					AudioPlayer.mediaPlayer.stop();
					AudioPlayer.mediaPlayer.release();
					AudioPlayer.mediaPlayer = null;
					playbackPosition=0;
				}

				}
			});


		}
	};
	/**
	 * Fetches the current module's products and replaces Product.productList only when the reply
	 * succeeds. PRODUCT is sent after every attempt, including one that raised the failure dialog,
	 * so the product screen opens with the list as it then stands.
	 */
	private Runnable getProductList = new Runnable() {
		public void run(){
			JSONObject jobject= new JSONObject();
			try {
				String getProductListURL = URLs.postProductListURL(Module.currentMid);


				jobject = getJSON.postJSONObject(getJSON.httpClient, getProductListURL, Member.param);

				if (jobject != null) {
					String result = jobject.getString("result");
					if (result.equals("success")) {
			    		JSONArray tempProductList = jobject.getJSONArray("productList");
			    		ArrayList<Product> productList  = new ArrayList<Product>();;
			    		if (tempProductList != null) {
			    			for (int i = 0; i < tempProductList.length(); i++){
			    				Product p = new Product();
			    				p.setDescription(tempProductList.getJSONObject(i).getString("description"));
			    				p.setImgURL(tempProductList.getJSONObject(i).getString("imgUrl"));
			    				p.setName(tempProductList.getJSONObject(i).getString("name"));
			    				p.setPid(tempProductList.getJSONObject(i).getInt("pid"));
			    				productList.add(p);
			    			}
			    			Product.productList = productList;
			    		}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				noConnectionDialog(getProductList);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(getProductList);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(getProductList);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(getProductList);
			}
			mHandler.sendEmptyMessage(PRODUCT);
		}
	};
    // Resolves the video of the current module and opens the matching player.
    private Runnable getVideoLink = new Runnable() {
    	public void run() {
    		JSONObject jobject= new JSONObject();
			try {
				 String getVideoFromIPURL = URLs.postVideoFromIPURL(Module.currentMid);
				 jobject = getJSON.postJSONObject(getJSON.httpClient, getVideoFromIPURL, Member.param);
				 // Both "type" and "url" are required; a missing key throws into the catch below
				 // and shows the failure dialog.
				 String type=jobject.getString("type");
				 String videoURL=jobject.getString("url");
				 Log.i("type", type);
				 // getString turns a JSON null into the text "null", so this test catches a module
				 // with no video.
				 if(!videoURL.equals("null")){
					 Logs.addToLogs(Logs.VIEW_VIDEO, "" + Module.currentMid, myContext);
					 // Each known type stores its link in a static holder and sends the message
					 // that opens its player. An unknown type opens the module images when there
					 // are any; otherwise it shows the not-ready toast and sends STAY.
					 if(type.equals("youtube")){
							// Extracts the video id from the URL into YouTubeUtil.currentYoutubeId
							// before the player message is sent.
							YouTubeUtil.currentYoutubeId = YouTubeUtil.getYoutubeID(videoURL,courseFragment.getActivity());
							mHandler.sendEmptyMessage(YOUTUBEVIDEO);
							if(daloading!=null)
								daloading.dismiss();
					 }
					 else if("custom".equals(type)){
						Message msg = mHandler.obtainMessage(CUSTOMVIDEO);
						Bundle data = new Bundle();
						data.putString("url", videoURL);
						msg.setData(data);
						mHandler.sendMessage(msg);
						if(daloading!=null)
							daloading.dismiss();
					 }
					 else if(type.equals("shantou")){
						 MYSTUVideo.currentVideo=videoURL;
						 mHandler.sendEmptyMessage(MYSTUVIDEO);
						 if(daloading!=null)
								daloading.dismiss();
					 }
					 else if(type.equals("youku")){
							youku.currentYoukuLink=videoURL;
							// "android_html" is optional; without it fullYoukuLink keeps whatever
							// value it held before.
							if(jobject.has("android_html"))
								youku.fullYoukuLink=jobject.getString("android_html")==null?"":jobject.getString("android_html");
							mHandler.sendEmptyMessage(YOUKUVIDEO);
							if(daloading!=null)
								daloading.dismiss();	
					 }
					 else if(moduleList.get(Module.currentModulePosition).getImages().size()>0)
					 {
						 mHandler.sendEmptyMessage(MODULE_IMAGE);
					 }
					 else{
						 Toast.makeText(courseFragment.getActivity().getBaseContext(), res.getString(R.string.video_is_not_ready),Toast.LENGTH_SHORT).show();
						 mHandler.sendEmptyMessage(STAY);
					 }
					 
				 }
				 else{
					 Toast.makeText(courseFragment.getActivity().getBaseContext(), res.getString(R.string.video_is_not_ready),Toast.LENGTH_SHORT).show();
					 mHandler.sendEmptyMessage(STAY);
				 }
			} catch (Exception e) {
				e.printStackTrace();
				noConnectionDialog(getVideoLink);
			}
    	}
    };
    private Runnable addCourseToFavour = new Runnable() {
        public void run() {
        	JSONObject jobject= new JSONObject();
    		try {
    			// Adds the current course to Folder.myFavourFolder; an empty "result" counts as
    			// failure and any other text as success.
    			String getAddCourseToFavourURL = URLs.postAddCourseToFavourURL(Course.courseListArray.get(Course.currentCoursePage).getCid(), Folder.myFavourFolder);
    			jobject = getJSON.postJSONObject(getJSON.httpClient, getAddCourseToFavourURL, Member.param);
    			if (jobject.getString("result").equals("")){
    				Toast.makeText(myContext, res.getString(R.string.add_course_failure), Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(myContext, res.getString(R.string.course_added_to_my_fav), Toast.LENGTH_SHORT).show();
    			}
    		} catch (MalformedURLException e1) {
    			e1.printStackTrace();
    			noConnectionDialog(addCourseToFavour);
    		} catch (JSONException e) {
    			e.printStackTrace();
    			noConnectionDialog(addCourseToFavour);
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    			noConnectionDialog(addCourseToFavour);
    		} catch (IOException e) {
    			e.printStackTrace();
    			noConnectionDialog(addCourseToFavour);
    		}
    		// The loader is dismissed after either outcome; on failure noConnectionDialog has
    		// already closed it.
    		if(daloading!=null)
    			daloading.dismiss();
        }    	    	
    };
    /**
     * Builds the share mail from the current module's name and description and opens the system
     * chooser; it runs on the worker but only builds an Intent.
     */
    private Runnable sendEmail = new Runnable() {
        public void run() {
        	Logs.addToLogs(Logs.SEND_EMAIL, "" + Module.currentMid, myContext);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy");  
			String realDateString=sdf.format(new Date());  
			String tempemail = shareEmailHtml(Member.name,realDateString,Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getDescription(),Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getName());
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			String subject = Member.name+" "+res.getString(R.string.would_like_to_share);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
			// Html.fromHtml turns the markup into styled text for EXTRA_TEXT, while the type stays
			// text/html.
			emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(tempemail));
			Log.i("email content",tempemail);
			myContext.startActivity(Intent.createChooser(emailIntent,""));
        	}
    };
    /**
     * Asks for the audio of mid, the row bound last when this runs; a non-success reply hides the
     * play icon and a success shows it.
     */
    private Runnable checkAudio = new Runnable() {
        public void run() {
        	try {
				String getAudioURL = URLs.postAudioURL(mid);
				JSONObject jobject= new JSONObject();
				jobject = getJSON.postJSONObject(getJSON.httpClient, getAudioURL, Member.param);
				
				if (!jobject.getString("result").equals("success")){
					mHandler.sendEmptyMessage(noAudio);
				}else{
					mHandler.sendEmptyMessage(hasAudio);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
        }};
    /**
     * Same check as checkAudio but on the question URL, toggling the exam icon.
     */
    private Runnable checkExam = new Runnable() {
        public void run() {
        	try {
				String getQuestionURL = URLs.postQuestionURL(mid);
				JSONObject jobject= new JSONObject();
				jobject = getJSON.postJSONObject(getJSON.httpClient, getQuestionURL, Member.param);
				
				if (!jobject.getString("result").equals("success")){
					mHandler.sendEmptyMessage(noExam);
				}else{
					mHandler.sendEmptyMessage(hasExam);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
        }};
	/**
	 * Returns null because getChildView reads moduleList directly instead of asking for a child
	 * object.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Binds the single child row of a module; the click listeners capture groupPosition, so each
	 * tap works on the module of the row it was bound for.
	 */
	@Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
		// convertView is reused, so the visibility resets below are needed: a reused row could
		// otherwise still show another module's pause icon or progress bar.
		if (convertView == null) {
		    LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = infalInflater.inflate(R.layout.module_child_row, null);			    
		}
		TextView moduleDetail = (TextView) convertView.findViewById(R.id.moduleDetail);
		TextView moduleTitleWord = (TextView) convertView.findViewById(R.id.moduleTitleWord);
		module_audio_play=(ImageView)convertView.findViewById(R.id.module_audio_play);
		module_audio_pause=(ImageView)convertView.findViewById(R.id.module_audio_pause);
		module_exam=(ImageView)convertView.findViewById(R.id.module_exam);
		moduleVideoImg=(ImageView)convertView.findViewById(R.id.moduleVideoImg);
		moduleVideoPlayButton=(ImageView)convertView.findViewById(R.id.moduleVideoPlayButton);
		final ProgressBar module_audio_progress=(ProgressBar)convertView.findViewById(R.id.module_audio_progress);
		module_audio_play.setVisibility(View.VISIBLE);
		module_audio_pause.setVisibility(View.GONE);
		module_audio_progress.setVisibility(View.GONE);
		// Sets mid for this row and posts both checks; their replies toggle the audio and exam
		// icons through mHandler.
		mid=moduleList.get(groupPosition).getMid();
		mThreadHandler.post(checkAudio);
		mThreadHandler.post(checkExam);
		
		try
		{
			// getCatRGB is expected as hex without '#', for example "3366CC" becomes "#3366CC"; a
			// value parseColor rejects is only logged and the default backgrounds stay.
			module_audio_play.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
			module_exam.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
			module_audio_pause.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Uses the first module image as the thumbnail, otherwise the video thumbnail derived
		// from a non-empty path, and else the layout's default picture, since the row is reused.
		if (moduleList.get(groupPosition).getImages().size() > 0) {
			AQuery aq = new AQuery(courseFragment.getActivity(), convertView);
			String modulepicLink = Link.getModulePicURL(moduleList.get(groupPosition).getImages().get(0).getFilename());
			aq.id(R.id.moduleVideoImg).image(modulepicLink, false, true);
		} else if (moduleList.get(groupPosition).getPath() != null && !moduleList.get(groupPosition).getPath().equals("")) {
			String youtubeId = YouTubeUtil.getYoutubeID(moduleList.get(groupPosition).getPath(),courseFragment.getActivity());
			AQuery aq = new AQuery(courseFragment.getActivity(), convertView);
			aq.id(R.id.moduleVideoImg).image(Link.getVideoImageURL(youtubeId), false, true);
		} else {
			moduleVideoImg.setImageResource(R.drawable.class_default_bg);
		}

		module_exam.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// A read-only course only shows a toast; otherwise the loader goes up and any
				// audio is released before the exam loads.
				if(Course.courseListArray.get(Course.currentCoursePage).getIsReading()){
					Toast.makeText(myContext, res.getString(R.string.this_is_read_only_course), Toast.LENGTH_SHORT).show();
	    		} else {
	    			if(daloading!=null)
		    			daloading.dismiss();
					daloading =new Dialog(myContext);
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					if (AudioPlayer.mediaPlayer != null) {
		    			AudioPlayer.mediaPlayer.release();
		    			AudioPlayer.mediaPlayer = null;
		    			playbackPosition=0;
		    		}
	    			if (!(Course.courseListArray.get(Course.currentCoursePage).getIsReading())) {
	    				// Enrolls the course locally when it is not yet enrolled: its cid joins
	    				// the first index folder and the folder size is set to the new child
	    				// count.
	    				if (!Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getIsEnrolled()) {
		    				Folder.IndexFolder.get(0).getChildCourses().add(Course.courseListArray.get(Course.currentCoursePage).getCid());
			    			Folder.IndexFolder.get(0).setSize(Folder.IndexFolder.get(0).getChildCourses().size());	
		    				Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).setIsEnrolled(true);
		    			}
	    			}
	    			// The module fields must be set before the post, since getQuestion reads
	    			// Module.currentMid on the worker.
	    			mid = moduleList.get(groupPosition).getMid();
					Module.currentMid = mid;
					Course.currentCoursePage = PagerPosition;
					Module.currentModulePosition = groupPosition;
					Module.isGroupOpen = true;
					mThreadHandler.post(getQuestion);
	    		}  		
			}
			});

			// Stops and releases any audio so the video does not play over it, then records this
			// module as the current one.
			moduleVideoPlayButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				if (AudioPlayer.mediaPlayer != null) {
					AudioPlayer.mediaPlayer.stop();
	    			AudioPlayer.mediaPlayer.release();
	    			AudioPlayer.mediaPlayer = null;
	    			playbackPosition=0;
	    		}
				mid = moduleList.get(groupPosition).getMid();
				Module.currentMid = mid;
				Course.currentCoursePage = PagerPosition;
				Module.currentModulePosition = groupPosition;
				// For read-only courses readed is posted before getVideoLink on the same worker,
				// so the read report runs first. The score is written to both the page list and
				// the full list so they agree.
				if (Course.courseListArray.get(Course.currentCoursePage).getIsReading()){
					mThreadHandler.post(readed);
					Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).setModuleScore(6);
					Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getModuleList().get(Module.currentModulePosition).setModuleScore(6);
				}
				if(daloading!=null)
					daloading.dismiss();
				daloading =new Dialog(myContext);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				// If show throws, the failure is only logged and the video lookup still goes
				// ahead.
				try{
					daloading.show();
				}catch(Exception e){
					e.printStackTrace();
				}
				mThreadHandler.post(getVideoLink);
			}
		});
		
		module_audio_play.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				mid = moduleList.get(groupPosition).getMid();
				Module.currentMid=mid;
				Course.currentCoursePage = PagerPosition;
				Module.currentModulePosition=groupPosition;
				// The video button stays disabled while audio is active. It is re-enabled on pause
				// and on Complete or Ended.
				moduleVideoPlayButton.setEnabled(false);
				// With no player, a placeholder is stored and getAudio downloads and plays. A player
				// paused on this module resumes at playbackPosition. A playing one, or one holding
				// another module's audio, is stopped, released, replaced by a placeholder and
				// fetched again through getAudio.
				if (AudioPlayer.mediaPlayer == null) {
					AudioPlayer.mediaPlayer = new MediaPlayer();
					module_audio_play.setVisibility(View.GONE);
					module_audio_progress.setVisibility(View.VISIBLE);
					currentGroupPosition=groupPosition;
					Module.currentMid = moduleList.get(groupPosition).getMid();
					audioMid = mid;
					mThreadHandler.post(getAudio);
				} else if (!AudioPlayer.mediaPlayer.isPlaying() && audioMid == mid) {
					AudioPlayer.mediaPlayer.seekTo(playbackPosition);
					AudioPlayer.mediaPlayer.start();
					module_audio_play.setVisibility(View.GONE);
					module_audio_pause.setVisibility(View.VISIBLE);
					currentGroupPosition=groupPosition;
					Module.currentMid = moduleList.get(groupPosition).getMid();
				}else{
					AudioPlayer.mediaPlayer.stop();
					AudioPlayer.mediaPlayer.release();
					AudioPlayer.mediaPlayer = new MediaPlayer();
					module_audio_play.setVisibility(View.GONE);
					module_audio_progress.setVisibility(View.VISIBLE);
					currentGroupPosition=groupPosition;
					Module.currentMid = moduleList.get(groupPosition).getMid();
					audioMid = mid;
					mThreadHandler.post(getAudio);
				}
				// Registers this row's views as the targets of Playing, Complete and Ended from
				// the worker.
				module_audio_play_public=module_audio_play;
				module_audio_pause_public=module_audio_pause;
				module_audio_progress_public=module_audio_progress;
				module_exam_public=module_exam;
				moduleVideoPlayButton_public=moduleVideoPlayButton;
				moduleVideoPlayButton.setEnabled(false);
			}
			
		});
		
		module_audio_pause.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The pause icon is made visible only by Playing and by the resume branch above,
				// both of which run after a player has been stored.
				playbackPosition=AudioPlayer.mediaPlayer.getCurrentPosition();
				AudioPlayer.mediaPlayer.pause();
				module_audio_pause.setVisibility(View.GONE);
				module_audio_play.setVisibility(View.VISIBLE);
				module_audio_progress.setVisibility(View.GONE);
				moduleVideoPlayButton.setEnabled(true);
			}
			
		});
		// The title takes the same category colour as the buttons; a bad colour only logs.
		try{
			moduleTitleWord.setTextColor(Color.parseColor("#" + Course.courseListArray.get(PagerPosition).getCatRGB()));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		moduleDetail.setText(moduleList.get(groupPosition).getDescription());
		
		moduleDetail.setOnLongClickListener(new OnLongClickListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onLongClick(View v) {
				// Stores the module as current so the menu actions below act on the module that
				// was long-pressed.
				mid = moduleList.get(groupPosition).getMid();
				Module.currentMid = mid;
				Course.currentCoursePage = PagerPosition;
				Module.currentModulePosition = groupPosition;
				int[] values = new int[2];
				v.getLocationOnScreen(values);
				Log.d("X & Y", "" + values[0] + " " + values[1]);

				
		        WindowManager wm = (WindowManager)myContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();

		        Context context =myContext.getApplicationContext();
		        Resources resources =context.getResources();
		        DisplayMetrics metrics =resources.getDisplayMetrics();
		        int width = 0;
		        int height = 0;
		        // Up to HONEYCOMB the older getWidth and getHeight give the screen size; later
		        // versions fill a Point through getSize.
		        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB) {
		        	width = display.getWidth();
		        	height = display.getHeight();
				}else {
				    Point size = new Point();
				    display.getSize(size);
				    width = size.x;
				    height = size.y;
				}
				
				// Keep the menu centre inside the screen, away from the top and bottom edges.
				if (values[1] < (height - height/15) && values[1] > height/15) {
					height = values[1]+50;
				} else if ((values[1] > (height - height/15))){
					height = height - height/15;
				} else if ((values[1] < (height/15))) {
					height = height / 15;
				}
				
				Log.d("width", "" + width);
				Log.d("height", "" + height);
				int dpWidth = px2dip(myContext,width);
				int dpHeight = px2dip(myContext,height);
				flowerRL.bringToFront();
				bookmark = new Button(myContext.getApplicationContext());
				product = new Button(myContext.getApplicationContext());
				falvourCourse = new Button(myContext.getApplicationContext());
				comment = new Button(myContext.getApplicationContext());
				email = new Button(myContext.getApplicationContext());
				// Each menu button is a square one eighth of the screen width, for example 135 px
				// on a 1080 px screen.
				LayoutParams buttonParams = new LayoutParams(width/8, width/8);
				bookmark.setLayoutParams(buttonParams);
				product.setLayoutParams(buttonParams);
				falvourCourse.setLayoutParams(buttonParams);
				comment.setLayoutParams(buttonParams);
				email.setLayoutParams(buttonParams);
				bookmark.setBackgroundResource(R.drawable.a1);
				product.setBackgroundResource(R.drawable.a3);
				falvourCourse.setBackgroundResource(R.drawable.a2);
				comment.setBackgroundResource(R.drawable.a4);
				email.setBackgroundResource(R.drawable.a5);
				bookmark.bringToFront();
				product.bringToFront();
				falvourCourse.bringToFront();
				comment.bringToFront();
				email.bringToFront();
				
				bookmark.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each menu tap first clears the overlay and brings the pager container
						// back in front, so the menu closes before the action runs.
						flowerRL.removeAllViews();
						mContainer.bringToFront();
						Module.isGroupOpen = true;

						Logs.addToLogs(Logs.VIEW_CLASS_KEYWORD, "" + Module.currentMid, myContext);
						
						PageControl.setPreviousPage(PageControl.COURSE_PAGE);
						Fragment bookmarkFragment = new BookmarkFragment();
			    		// The bookmark, product and comment screens replace the content on the
			    		// back stack, so Back returns to the course list.
			    		FragmentTransaction transaction = courseFragment.getFragmentManager().beginTransaction();
						transaction.replace(R.id.content,bookmarkFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					
				});
				
				product.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flowerRL.removeAllViews();
						mContainer.bringToFront();
						Module.isGroupOpen = true;
						
						PageControl.setPreviousPage(PageControl.COURSE_PAGE);

						Logs.addToLogs(Logs.VIEW_CLASS_PRODUCT_LIST, "" + Module.currentMid, myContext);
						
						Fragment bookmarkFragment = new ProductFragment();
			    		FragmentTransaction transaction = courseFragment.getFragmentManager().beginTransaction();
						transaction.replace(R.id.content,bookmarkFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					
				});
				
				falvourCourse.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flowerRL.removeAllViews();
						mContainer.bringToFront();
						Module.isGroupOpen = true;
						
						// Adding the course to the favourites runs on the worker behind the
						// non-cancelable loader, which addCourseToFavour dismisses when it
						// finishes.
						if(daloading!=null)
			    			daloading.dismiss();
						daloading =new Dialog(myContext);
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						
						mThreadHandler.post(addCourseToFavour);
					}
					
				});
				
				comment.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flowerRL.removeAllViews();
						mContainer.bringToFront();
						Module.isGroupOpen = true;
						
						PageControl.setPreviousPage(PageControl.COURSE_PAGE);
						Fragment commentFragment = new CommentFragment();
			    		FragmentTransaction transaction = courseFragment.getFragmentManager().beginTransaction();
						transaction.replace(R.id.content,commentFragment);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					
				});
				
				email.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flowerRL.removeAllViews();
						mContainer.bringToFront();
						Module.isGroupOpen = true;
						
						// The share mail is prepared by sendEmail on the worker rather than in the
						// click.
						mThreadHandler.post(sendEmail);

						
					}
					
				});
				
				
				
				
				flowerRL.addView(bookmark);
				flowerRL.addView(product);
				flowerRL.addView(comment);
				flowerRL.addView(email);
				
				// Buttons are placed on a circle around the centre at 90, 0, -90 and -180 degrees.
				int radius = width/6;
				float centerX = width/2.5f;
				float centerY = height;
				Float AX = (float) (centerX + radius*Math.cos(Math.PI/2));
				Float AY = (float) (centerY - radius*Math.sin(Math.PI/2));
				Float BX = (float) (centerX + radius*Math.cos(0/2));
				Float BY = (float) (centerY - radius*Math.sin(0/2));
				Float CX = (float) (centerX + radius*Math.cos(-Math.PI/2));
				Float CY = (float) (centerY - radius*Math.sin(-Math.PI/2));
				Float DX = (float) (centerX + radius*Math.cos(-Math.PI));
				Float DY = (float) (centerY - radius*Math.sin(-Math.PI));
				
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Every button starts at the centre and passes through the earlier points, so
					// bookmark stops at A, email at B, comment at C and product at D, fanning out
					// one after another.
					ObjectAnimator animXa = ObjectAnimator.ofFloat(bookmark, "x", centerX, AX.floatValue());
					ObjectAnimator animYa = ObjectAnimator.ofFloat(bookmark, "y", centerY, AY.floatValue());
					ObjectAnimator animXb = ObjectAnimator.ofFloat(email, "x", centerX,  AX.floatValue(),BX.floatValue());
					ObjectAnimator animYb = ObjectAnimator.ofFloat(email, "y",  centerY, AY.floatValue(),BY.floatValue());
					ObjectAnimator animXc = ObjectAnimator.ofFloat(comment, "x", centerX, AX.floatValue(),BX.floatValue(),CX.floatValue());
					ObjectAnimator animYc = ObjectAnimator.ofFloat(comment, "y", centerY, AY.floatValue(),BY.floatValue(),CY.floatValue());
					ObjectAnimator animXd = ObjectAnimator.ofFloat(product, "x", centerX, AX.floatValue(),BX.floatValue(),CX.floatValue(),DX.floatValue());
					ObjectAnimator animYd = ObjectAnimator.ofFloat(product, "y",  centerY, AY.floatValue(),BY.floatValue(),CY.floatValue(),DY.floatValue());
					
					AnimatorSet animSetXY = new AnimatorSet();
					animSetXY.playTogether(animXa, animYa, animXb, animYb, animXc, animYc, animXd, animYd);
					animSetXY.start();
					
				} else {
					// Without the animator, each button is placed directly at its rounded point
					// through top and left margins.
					LayoutParams l1 = new LayoutParams(width/8, width/8);
					LayoutParams l2 = new LayoutParams(width/8, width/8);
					LayoutParams l3 = new LayoutParams(width/8, width/8);
					LayoutParams l4 = new LayoutParams(width/8, width/8);
					l1.setMargins(Math.round(AX.floatValue()), Math.round(AY.floatValue()), 0, 0);
					l2.setMargins(Math.round(BX.floatValue()), Math.round(BY.floatValue()), 0, 0);
					l3.setMargins(Math.round(CX.floatValue()), Math.round(CY.floatValue()), 0, 0);
					l4.setMargins(Math.round(DX.floatValue()), Math.round(DY.floatValue()), 0, 0);
					
					bookmark.setLayoutParams(l1);
					email.setLayoutParams(l2);
					comment.setLayoutParams(l3);
					product.setLayoutParams(l4);


				}
				
				// Returning false reports the long press as not handled.
				return false;
			}
			
			
		});
		// Binding the last group's child asks the list to refresh, once each time that group is
		// opened, since the refresh binds the child again.
		if (groupPosition == moduleList.size()-1 && !lastChildRefreshed) {
			lastChildRefreshed = true;
			notifyDataSetChanged();
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		// Each module has exactly one child row, the detail panel.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		
		// Groups map one to one onto moduleList, so the list changes only when the shared
		// ArrayList or notifyDataSetChanged does.
		return moduleList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		// A position beyond moduleList returns convertView unchanged, which may be null.
		if(groupPosition<moduleList.size()){
		if (convertView == null) {
		    LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = infalInflater.inflate(R.layout.module_group_row, null);
		}
		TextView moduleNo = (TextView) convertView.findViewById(R.id.moduleNo);
		TextView moduleTitle = (TextView) convertView.findViewById(R.id.moduleTitle);
		ImageView ivArrow = (ImageView) convertView.findViewById(R.id.arrow);
		if (isExpanded){
			ivArrow.setImageResource(R.drawable.down_arrow);  
        }else{
        	ivArrow.setImageResource(R.drawable.right_arrow);
        }
		moduleTitle.setText(moduleList.get(groupPosition).getName());
		// Positions 0 to 8 show "01" to "09" and 9 to 98 show "10" to "99"; from 99 on the text is
		// left as the reused view had it.
		if (groupPosition < 9) {
			moduleNo.setText("0"+(groupPosition + 1));
		}else if (groupPosition >=9 && groupPosition< 99) {
			moduleNo.setText((groupPosition + 1) + "");
		}
		// The number colour comes from ColorManager according to the module score.
		moduleNo.setTextColor(Color.parseColor(ColorManager.getResultColor(moduleList.get(groupPosition).getModuleScore())));
		// The font is loaded from assets again on every bind of a group row.
		Typeface number_font = Typeface.createFromAsset(courseFragment.getActivity().getAssets(), "number_font.otf");
		moduleNo.setTypeface(number_font);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
    public boolean areAllItemsEnabled() {
        return ignoreDisabled;
    }
	@Override
	public void onGroupExpanded(int groupPosition) {
		currentExpandedGroupPosition = groupPosition;
		Log.d("expand", "expand2" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
	  // Collapsing the previous group keeps one module open; expanding the same group again
	  // collapses nothing.
	  if(groupPosition != lastExpandedGroupPosition){
		  expListView.collapseGroup(lastExpandedGroupPosition);
	  }    
	  super.onGroupExpanded(groupPosition);
	  // Set after the collapse above, because collapsing a group calls onGroupCollapsed, which
	  // clears the flag.
	  Module.isGroupOpen = true;
	  // Allows the last group's child to trigger its one refresh again now that a group has
	  // opened.
	  lastChildRefreshed = false;

	  Logs.addToLogs(Logs.VIEW_CLASS, "" + Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(groupPosition).getMid(), myContext);
	  
	  sendLogToServer slts = new sendLogToServer();
	  // The server view log runs in an AsyncTask and is keyed by the module at this position of
	  // this adapter's course.
	  slts.execute(Course.courseListArray.get(PagerPosition).getModuleList().get(groupPosition).getMid());
	  

	  
	  
	  lastExpandedGroupPosition = groupPosition;
	  Log.d("expand", "1" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
	  // Opening a module of a read-only course enrolls it locally when it is not yet enrolled.
	  if (Course.courseListArray.get(Course.currentCoursePage).getIsReading()) {
		  if (!Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).getIsEnrolled()) {
		   Folder.IndexFolder.get(0).getChildCourses().add(Course.courseListArray.get(Course.currentCoursePage).getCid());
		   Course.fullCourseListArray.get(Course.courseListArray.get(Course.currentCoursePage).getCid()).setIsEnrolled(true);
		  }
	  }
	 }
	@Override
	public void onGroupCollapsed (int groupPosition){
		super.onGroupCollapsed(groupPosition);
		Log.d("collapsed", "collapsed1" + lastExpandedGroupPosition + groupPosition + currentExpandedGroupPosition);
		// Cleared on every collapse, including the one onGroupExpanded triggers before it sets the
		// flag again.
		Module.isGroupOpen = false;
	}
	
	/**
	 * Divides by the display density and adds 0.5 before truncation, rounding to the nearest dp:
	 * 1080 px at density 3.0 gives 360.5, so 360.
	 */
	public static int px2dip(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
	/**
	 * Puts the member name, module title and description into a bilingual HTML greeting and the
	 * year into the footer; the result goes to Html.fromHtml in sendEmail.
	 */
	private String shareEmailHtml(String name, String Year, String classdescription, String classtitle) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("<html>")
	    .append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>")
	    .append("<body style=\"text-align:center; background-color: #D0E3E7; font-family: helvetica, arial\">");
	    sb.append("<p>你好：</p>")
	        .append("<p>"+name+" 剛在Pocket U完成了一個課程，想與您分享PocketU應用程式內的一個課程。</p>")
	        .append("<p>Hello,</p>")
	        .append("<p>"+name+" has just completed a class on Pocket U and shared with you what s/he has learnt.</p>")
	        .append("<p></p>")
	        .append("<p>"+classtitle+"</p>")
	        .append("<p>"+classdescription+"</p>")
	        .append("<p></p>")
	        .append("<p><a href=\"https://itunes.apple.com/hk/app/pocket-u-30-mqa/id570587298?l=zh\">Pocket U iPhone Version</a></p>")
	        .append("<p>https://itunes.apple.com/hk/app/pocket-u-30-mqa/id570587298?l=zh</p>")
	        .append("<p><a href=\"https://play.google.com/store/apps/details?id=valrilio.horizons\">Pocket U Android Version</a></p>")
	        .append("<p>https://play.google.com/store/apps/details?id=valrilio.horizons</p>")
	        
	        .append("<table><tr>")
	        .append("<td width=\"640\" width=\"640\" height=\"30\" style=\"background: #0D316A; color: #ffffff;\">")
	        .append("<span style=\"font-size: 12px; line-height:16px; color: #ffffff\">&nbsp;Copyright&copy;" + Year + " Pocket U. All rights reserved.</span>")
	        .append("</td></tr></table>")
	        .append("</body></html>");
	    return sb.toString();
	    }
	
	private void noConnectionDialog(final Runnable r) {
		// The workers fail on their own thread: the dialog is built and shown on the main one.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					noConnectionDialog(r);
				}
			});
			return;
		}
		// Closes the loader and any earlier failure dialog first, so only one failure dialog is
		// shown at a time.
		if (daloading!=null)
			daloading.dismiss();
		if(danoconnection!=null)
			danoconnection.dismiss();
		danoconnection = new Dialog(myContext);
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		// Not cancelable, so the user must pick confirm, which only closes it, or retry.
		danoconnection.setCancelable(false);
		Button confirm=(Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (danoconnection != null)
					danoconnection.dismiss();
			}});
		Button retry=(Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (daloading!=null)
					daloading.dismiss();
				if(danoconnection!=null)
					danoconnection.dismiss();
				if(daloading!=null)
					daloading.dismiss();
				daloading=new Dialog(myContext);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// Retry shows a fresh loader and posts the same failed runnable onto the worker
				// again.
				mThreadHandler.post(r);
			}});
		danoconnection.show();
	}
	/**
	 * Posts a module-view log for the id passed to execute; the reply is ignored, failures are
	 * only logged and the result is null.
	 */
	private class sendLogToServer extends AsyncTask<Integer, Void, Integer>{
		@Override
		protected Integer doInBackground(Integer...params){
			JSONObject jobject = new JSONObject();
			String urls = URLs.postViewModuleLogURL(params[0]);
			try {
				jobject = getJSON.postJSONObject(urls, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	// Marks the current module as read on the server.
	private Runnable readed=new Runnable(){
		@Override
		public void run() {
			try {
				String url= URLs.readModuleURL(Module.currentMid);
				// A GET request whose reply is not read; failures are only logged.
				JSONObject result=getJSON.getJSONObject(getJSON.httpClient, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}};
}
