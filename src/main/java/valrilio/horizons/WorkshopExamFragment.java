/*
 * Runs a timed multiple-choice workshop exam. A ViewPager shows one question per page, and each
 * option tap stores the chosen option id under the question id in QuestionAnswerMap, then moves to
 * the next page; the last page opens a summary dialog instead. When Workshop.TimeConstraint is
 * non-zero, a java.util.Timer ticks every 100 ms on its own thread and hands each tick to
 * timerRunnable on the UI thread, which fills two progress bars and forces a submit-only dialog
 * once time is up. Every submit path shows a loading dialog and posts submitRunnable to a private
 * HandlerThread, which posts the answers over HTTP and reports back through resultHandler with a
 * score, error or retry dialog. Static state in Workshop, Member, PageControl and Folder is read
 * and written here and is shared with the rest of the app.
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
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.FixedSpeedScroller;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Workshop;

public class WorkshopExamFragment extends Fragment{
	/**
	 * Created only by timerstart, so it exists only when TimeConstraint is non-zero; this is why
	 * every cancel outside timerRunnable is guarded by isTimerStart.
	 */
	private Timer timer;
	/**
	 * Both bars use a maximum of 100 and always get the same progress value; the phase is shown by
	 * which bar is brought to the front, green before the warning time and red after it.
	 */
	private ProgressBar WsProgressRed,WsProgressGreen;
	/**
	 * Number of 100 ms ticks since timerstart, so 10 ticks make one second; it is incremented only
	 * on the Timer thread.
	 */
	private int timercount;
	private TextView WsTimeCount;
	/**
	 * Each field holds the one dialog of its kind; the code dismisses the old instance before
	 * building a new one, so repeated taps do not stack copies of the same dialog.
	 */
	private Dialog daSubmitExam,daloading,danoconnection,ws_back_dialog,daresult;
	/**
	 * Written by submitRunnable on the worker thread and read right after, in the same run, to
	 * pick the success or error branch.
	 */
	private JSONObject jsonObject = new JSONObject();
	
	/**
	 * Message code handled by nextPositionHandler.
	 */
	private final int NEXTPOSITION = 9988998;
	/**
	 * Message code sent by submitRunnable after a successful post and handled by resultHandler to
	 * show the score.
	 */
	private final int GOTORESULT = 999998;
	
	/**
	 * Maps a question id (getQid) to the chosen option id (getOid). A key exists only once its
	 * question is answered, and answering again overwrites it, so comparing the size with
	 * questionList.size() tells whether every question has an answer.
	 */
	private final HashMap<Integer, Integer> QuestionAnswerMap = new HashMap<Integer, Integer>();
	PagerContainer mContainer;
	ViewPager pager;
	/**
	 * Reused request parameters; submitRunnable clears the list before filling it, so a retry
	 * sends one copy of each parameter.
	 */
	private List<NameValuePair> param = new ArrayList<NameValuePair>();

	/**
	 * Worker thread for the network submit, started in onCreateView; work posted to mThreadHandler
	 * runs there one job at a time in post order, off the UI thread.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Read by nextPositionHandler as the page to step past.
	 */
	private int currentPosition;
	/**
	 * True only when onCreateView started the timer.
	 */
	private boolean isTimerStart;
	/**
	 * Latest tick, replaced on the Timer thread each tick; timerRunnable reads whichever tick was
	 * stored last when it runs on the UI thread.
	 */
	private Message bigMsg;
	
	/**
	 * A Handler made with no looper argument binds to the looper of the thread that constructs the
	 * fragment; on NEXTPOSITION it moves the pager to the page after currentPosition without
	 * checking the page count.
	 */
	@SuppressLint("HandlerLeak")
	private Handler nextPositionHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage (Message msg){
			switch(msg.what){
			case NEXTPOSITION:
				pager.setCurrentItem(currentPosition+1);
				Log.i("Inside NEXTPOSITION","INSIDE NEXT POSITION");
				break;
			}
		}
	};
	
	/**
	 * Applies the saved language, starts the worker thread, records the current page, builds the
	 * question pager, starts the timer when the exam has a time limit and wires the Submit button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//change language
		Resources res = getResources();
		// Any value not matched below, including a missing preference, ends in Locale.US.
		String locale_string = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration(); 
		// The two Chinese codes must match exactly, while the other languages match by prefix, so
		// both "de" and "de_AT" select the German locale.
		if(locale_string.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE; 
		}
		else if(locale_string.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE; 
		}
		else if(locale_string.startsWith("th")){
			conf.locale = new Locale("th","th","TH");
		}
		else if(locale_string.startsWith("ro")){
			conf.locale = new Locale("ro","ro","RO");
		}
		else if(locale_string.startsWith("es")){
			conf.locale = new Locale("es","es","ES");
		} 
		else if(locale_string.startsWith("pt")){
			conf.locale = new Locale("pt","pt","PT");
		}
		else if(locale_string.startsWith("de")){
			conf.locale = new Locale("de","de","DE");
		}
		else if(locale_string.startsWith("fr")){
			conf.locale = new Locale("fr","fr","FR");
		}
		else if(locale_string.startsWith("it")){
			conf.locale = new Locale("it","it","IT");
		}
		else if(locale_string.startsWith("cs")){
			conf.locale = new Locale("cs","cs","CS");
		}
		else if(locale_string.startsWith("sk")){
			conf.locale = new Locale("sk","sk","SK");
		}
		else if(locale_string.startsWith("hu")){
			conf.locale = new Locale("hu","hu","HU");
		}
		else{
			conf.locale = Locale.US;
		}
		// Updating the app Resources before inflating means the layout text and every later
		// getString call in this fragment use the chosen language.
		res.updateConfiguration(conf, dm);
		
		// The thread must be started before getLooper is called, since getLooper waits for the
		// thread's looper to exist; the handler built on it runs submitRunnable away from the UI
		// thread.
		mThread = new HandlerThread("workshop exam thread");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// Records in shared static state which page is on screen.
		PageControl.setCurrentPage(PageControl.WORKSHOP_EXAM2);
		View v = inflater.inflate(R.layout.workshop_exam2, container, false);
		// Changes the swipe settings of the activity's shared content view while the exam is
		// shown.
		IndexActivity.viewActionsContentView.setSwipingType(1);	
		IndexActivity.viewActionsContentView.setSwipingEdgeWidth(0);
		LinearLayout timerFL = (LinearLayout) v.findViewById(R.id.Timerll);
		Button wsExamSubmitButton = (Button) v.findViewById(R.id.wsExamSubmitButton);
		WsProgressGreen = (ProgressBar) v.findViewById(R.id.WsProgressGreen);
		WsProgressRed = (ProgressBar) v.findViewById(R.id.WsProgressRed);
		WsTimeCount = (TextView) v.findViewById(R.id.WsTimeCount);
		// A TimeConstraint of 0 means no time limit: the timer row is hidden and no Timer is
		// created.
		if(Workshop.TimeConstraint==0){
			timerFL.setVisibility(View.GONE);
			isTimerStart=false;
		}else{
			// timerstart uses the progress bars and time label found above, so it has to run after
			// those lookups.
			timerstart();
			isTimerStart=true;
		}
	        mContainer = (PagerContainer) v.findViewById(R.id.pager_container);
	        pager = mContainer.getViewPager();
			PagerAdapter adapter = new MyPagerAdapter();
	        pager.setAdapter(adapter);
	        // Keeping every page alive means a page's highlighted option stays visible when the
	        // user pages back, since that highlight lives only in the page view.
	        pager.setOffscreenPageLimit(adapter.getCount());
	        // With clipChildren off, neighbouring pages can draw outside the pager's bounds inside
	        // PagerContainer, so they show beside the current question across the 15 px gap.
	        pager.setPageMargin(15); 
	        pager.setClipChildren(false);
	        pager.setCurrentItem(0);
	        
	        // swap the pager's private scroller to control the page scroll speed
	        Interpolator sInterpolator = new AccelerateInterpolator();
	        try {
	            Field mScroller;
	            // If the field lookup or assignment fails, the exception is swallowed and the
	            // pager keeps its default scroller, so paging still works at normal speed.
	            mScroller = ViewPager.class.getDeclaredField("mScroller");
	            mScroller.setAccessible(true);
	            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
	            mScroller.set(pager, scroller);
	        } catch (NoSuchFieldException e) {} 
	        catch (IllegalArgumentException e) {} 
	        catch (IllegalAccessException e) {}
	        
	        
	        // Submit always opens the summary dialog whatever the number of answers; each row
	        // shows the question and whether it has an answer, and tapping a title jumps the pager
	        // to that question and closes the dialog.
	        wsExamSubmitButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(daSubmitExam!=null)daSubmitExam.dismiss();
				daSubmitExam = new Dialog(getActivity());
				daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daSubmitExam.setContentView(R.layout.workshop_submit_exam);
				daSubmitExam.setCancelable(false);
				LinearLayout examQuestionll = (LinearLayout)daSubmitExam.findViewById(R.id.examQuestionll);
				Button cancelWsExam = (Button)daSubmitExam.findViewById(R.id.cancelWsExam);
				Button submitWsExam = (Button)daSubmitExam.findViewById(R.id.submitWsExam);
				// Rows follow questionList order, so row i corresponds to pager page i, which the
				// title click relies on.
				for(int i=0;i<Workshop.questionList.size();i++){
					View examQuestion = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
					TextView questionNo = (TextView)examQuestion.findViewById(R.id.questionNo);
					TextView question = (TextView)examQuestion.findViewById(R.id.question);
					TextView isFinished = (TextView)examQuestion.findViewById(R.id.isFinished);
					questionNo.setText("Q:"+(i+1));
					question.setText(Workshop.questionList.get(i).getTitle());
					// The loop variable is copied into a final local because the anonymous
					// listener can only capture final values.
					final int tempPosition = i;
					question.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							pager.setCurrentItem(tempPosition);
							daSubmitExam.dismiss();
						}
					});
					// A null lookup means no option has been stored for this question id.
					if(QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
						isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
						isFinished.setTextColor(Color.RED);
					}else{
						isFinished.setText(getActivity().getResources().getString(R.string.finished2));
						isFinished.setTextColor(Color.GREEN);
					}
					examQuestionll.addView(examQuestion);
				}
				cancelWsExam.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						daSubmitExam.dismiss();
					}
				});
				submitWsExam.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// The timer is cancelled before the post so no overtime dialog appears
						// while the answers are being sent; the non-cancelable loading dialog
						// blocks further taps until a result, error or retry dialog replaces it.
						if(isTimerStart)timer.cancel();
						if(daloading!=null)daloading.dismiss();
						daloading = new Dialog(getActivity());
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						// The HTTP work runs on the worker thread; its result comes back through
						// resultHandler or noConnectionDialog.
						mThreadHandler.post(submitRunnable);
					}
					
				});
				daSubmitExam.show();
			}
		
		});
		return v;
	}

	/**
	 * The timer is stopped with the view, so leaving the exam (e.g. by the Back dialog) ends its
	 * ticks and no overtime dialog follows.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(isTimerStart)timer.cancel();
	}
	
	/**
	 * Runs on the UI thread once per tick and picks one of three phases by comparing the tick
	 * count with TimeConstraint*10 and TimeWarn*10, both taken as seconds. Example: TimeConstraint
	 * 300 and TimeWarn 60 give green for ticks 1 to 2399, red for 2400 to 2999 and the overtime
	 * dialog from 3000.
	 */
	private Runnable timerRunnable = new Runnable(){
		@Override
		public void run() {
		// The counter starts at 1, so the lower bound holds from the first tick.
		if(bigMsg.what>0 && bigMsg.what < Workshop.TimeConstraint*10-Workshop.TimeWarn*10){
			WsProgressGreen.bringToFront();
			// Dividing by 10.0 turns ticks into seconds with one decimal, so 125 ticks display as
			// 12.5 followed by the seconds label.
			Double temp = bigMsg.what/10.0;
			if(temp<60)WsTimeCount.setText(temp+getActivity().getResources().getString(R.string.sec));
			else{
				// Past a minute the label shows whole minutes and seconds: 754 ticks give 75.4 s,
				// so 1 minute and 15 seconds, with the fraction dropped by the int casts.
				int min =(int) (temp/60);
				int sec = (int) (temp%60);
			WsTimeCount.setText(min+getActivity().getResources().getString(R.string.minutes)+sec+getActivity().getResources().getString(R.string.sec));
			}
			// Percent done is ticks / (TimeConstraint*10) * 100, which is ticks /
			// (TimeConstraint/10); with 300 s, tmpTime is 30 and tick 1500 gives 50. A limit under
			// 10 s makes the integer division 0, so it is raised to 1 to avoid dividing by zero,
			// and ProgressBar caps the value at its maximum of 100.
			int tmpTime = Workshop.TimeConstraint/10;
			if(tmpTime<=0)tmpTime=1;
			WsProgressGreen.setProgress(bigMsg.what/tmpTime);
			WsProgressRed.setProgress(bigMsg.what/tmpTime);
		}else if(bigMsg.what >= Workshop.TimeConstraint*10-Workshop.TimeWarn*10 && bigMsg.what < Workshop.TimeConstraint*10){
			// From the warning time on, the red bar is shown on top while both bars keep the same
			// percentage.
			WsProgressRed.bringToFront();
			Double temp = bigMsg.what/10.0;
			if(temp<=60)WsTimeCount.setText(temp+getActivity().getResources().getString(R.string.sec));
			else{
				int min =(int) (temp/60);
				int sec = (int) (temp%60);
			WsTimeCount.setText(min+getActivity().getResources().getString(R.string.minutes)+sec+getActivity().getResources().getString(R.string.sec));
			}
			int tmpTime = Workshop.TimeConstraint/10;
			if(tmpTime<=0)tmpTime=1;
			WsProgressGreen.setProgress(bigMsg.what/tmpTime);
			WsProgressRed.setProgress(bigMsg.what/tmpTime);
		}else if(bigMsg.what >= Workshop.TimeConstraint*10){
			WsProgressGreen.setProgress(100);
			WsProgressRed.setProgress(100);
			Double temp = bigMsg.what/10.0;
			if(temp<=60)WsTimeCount.setText(temp+getActivity().getResources().getString(R.string.sec));
			else{
				int min =(int) (temp/60);
				int sec = (int) (temp%60);
			WsTimeCount.setText(min+getActivity().getResources().getString(R.string.minutes)+sec+getActivity().getResources().getString(R.string.sec));
			}
			
			timer.cancel();
			if(daSubmitExam!=null)daSubmitExam.dismiss();
			daSubmitExam = new Dialog(getActivity());
			daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daSubmitExam.setContentView(R.layout.workshop_submit_exam);
			daSubmitExam.setCancelable(false);
			LinearLayout examQuestionll = (LinearLayout)daSubmitExam.findViewById(R.id.examQuestionll);
			Button cancelWsExam = (Button)daSubmitExam.findViewById(R.id.cancelWsExam);
			Button submitWsExam = (Button)daSubmitExam.findViewById(R.id.submitWsExam);
			TextView WsSubmitWarning = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning);
			TextView WsSubmitWarning2 = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning2);
			// With Cancel hidden and no click listeners on the rows, the only way out of this
			// dialog is submitting.
			cancelWsExam.setVisibility(View.GONE);
			WsSubmitWarning.setText(getActivity().getResources().getString(R.string.overtime));
			WsSubmitWarning2.setText(getActivity().getResources().getString(R.string.please_submit_question_and_answer));
			for(int i=0;i<Workshop.questionList.size();i++){
				View examQuestion = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
				TextView questionNo = (TextView)examQuestion.findViewById(R.id.questionNo);
				TextView question = (TextView)examQuestion.findViewById(R.id.question);
				TextView isFinished = (TextView)examQuestion.findViewById(R.id.isFinished);
				questionNo.setText(""+(i+1));
				question.setText(Workshop.questionList.get(i).getTitle());
				if(QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
					isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
					isFinished.setTextColor(Color.RED);
				}else{
					isFinished.setText(getActivity().getResources().getString(R.string.finished2));
					isFinished.setTextColor(Color.GREEN);
				}
				examQuestionll.addView(examQuestion);
			}
			// No timer.cancel here, because the timer was already cancelled when this overtime
			// dialog was built.
			submitWsExam.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(daloading!=null)daloading.dismiss();
					daloading = new Dialog(getActivity());
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(submitRunnable);
				}
				
			});
			daSubmitExam.show();
		}
			
		}
	};
	
	/**
	 * Creates a new Timer, resets both bars and the counter, and schedules a task with no delay
	 * and a 100 ms period, so the first tick runs at once with count 1.
	 */
	private void timerstart(){
		timer = new Timer();
		WsProgressGreen.bringToFront();
		WsProgressGreen.setMax(100);
		WsProgressRed.setMax(100);
		WsProgressGreen.setProgress(0);
		WsProgressRed.setProgress(0);
		timercount = 0;
		// Brings the time label to the front so it stays readable above whichever progress bar is
		// on top.
		WsTimeCount.bringToFront();
		timer.schedule(new TimerTask(){

		@Override
		public void run() {
				Message msg = new Message();
				timercount=timercount+1;
				msg.what = timercount;
				// A new message is stored on each tick for timerRunnable to read on the UI thread.
				bigMsg = new Message();
				bigMsg.what = timercount;
				// Views may only be changed on the main thread, so each tick hands the UI work to
				// runOnUiThread instead of touching the bars here.
				getActivity().runOnUiThread(timerRunnable);
			}
		}, 0, 100);
	}
	
	/**
	 * Called when an option is chosen on the last page. If every question has an answer, it shows
	 * a finished message; otherwise it says how many remain. Both variants list all questions with
	 * jump-to links, a Cancel button and a Submit that stops the timer and posts submitRunnable.
	 */
	public void getExamEndMessage(){
		// The sizes match only when every question has an answer, because keys are question ids
		// and a second answer to the same question overwrites the first.
		if(Workshop.questionList.size() == QuestionAnswerMap.size() ){
			if(daSubmitExam!=null)daSubmitExam.dismiss();
			daSubmitExam = new Dialog(getActivity());
			daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daSubmitExam.setContentView(R.layout.workshop_submit_exam);
			daSubmitExam.setCancelable(false);
			LinearLayout examQuestionll = (LinearLayout)daSubmitExam.findViewById(R.id.examQuestionll);
			Button cancelWsExam = (Button)daSubmitExam.findViewById(R.id.cancelWsExam);
			Button submitWsExam = (Button)daSubmitExam.findViewById(R.id.submitWsExam);
			TextView WsSubmitWarning = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning);
			TextView WsSubmitWarning2 = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning2);
			WsSubmitWarning.setText(getActivity().getResources().getString(R.string.you_have_finished_all_question));
			WsSubmitWarning2.setText(getActivity().getResources().getString(R.string.please_hand_in_answer));
			for(int i=0;i<Workshop.questionList.size();i++){
				View examQuestion = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
				TextView questionNo = (TextView)examQuestion.findViewById(R.id.questionNo);
				TextView question = (TextView)examQuestion.findViewById(R.id.question);
				TextView isFinished = (TextView)examQuestion.findViewById(R.id.isFinished);
				questionNo.setText("Q:"+(i+1));
				question.setText(Workshop.questionList.get(i).getTitle());
				final int tempPosition = i;
				question.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(tempPosition);
						daSubmitExam.dismiss();
					}
				});
				if(QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
					isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
					isFinished.setTextColor(Color.RED);
				}else{
					isFinished.setText(getActivity().getResources().getString(R.string.finished2));
					isFinished.setTextColor(Color.GREEN);
				}
				examQuestionll.addView(examQuestion);
			}
			cancelWsExam.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					daSubmitExam.dismiss();
				}
			});
			submitWsExam.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					if(isTimerStart)timer.cancel();
					if(daloading!=null)daloading.dismiss();
					daloading = new Dialog(getActivity());
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(submitRunnable);
				}
				
			});
			daSubmitExam.show();
		}else{
			if(daSubmitExam!=null)daSubmitExam.dismiss();
			daSubmitExam = new Dialog(getActivity());
			daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daSubmitExam.setContentView(R.layout.workshop_submit_exam);
			daSubmitExam.setCancelable(false);
			LinearLayout examQuestionll = (LinearLayout)daSubmitExam.findViewById(R.id.examQuestionll);
			Button cancelWsExam = (Button)daSubmitExam.findViewById(R.id.cancelWsExam);
			Button submitWsExam = (Button)daSubmitExam.findViewById(R.id.submitWsExam);
			TextView WsSubmitWarning = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning);
			TextView WsSubmitWarning2 = (TextView)daSubmitExam.findViewById(R.id.WsSubmitWarning2);
			// Remaining count is total minus answered: 10 questions with 7 answers show 3.
			WsSubmitWarning.setText(getActivity().getResources().getString(R.string.you_still_have)+(Workshop.questionList.size()-QuestionAnswerMap.size())+getActivity().getResources().getString(R.string.of_question));
			WsSubmitWarning2.setText(getActivity().getResources().getString(R.string.you_can_submit_now_or_after_finish));
			for(int i=0;i<Workshop.questionList.size();i++){
				View examQuestion = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
				TextView questionNo = (TextView)examQuestion.findViewById(R.id.questionNo);
				TextView question = (TextView)examQuestion.findViewById(R.id.question);
				TextView isFinished = (TextView)examQuestion.findViewById(R.id.isFinished);
				questionNo.setText("Q:"+(i+1));
				question.setText(Workshop.questionList.get(i).getTitle());
				final int tempPosition = i;
				question.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(tempPosition);
						daSubmitExam.dismiss();
					}
				});
				if(QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
					isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
					isFinished.setTextColor(Color.RED);
				}else{
					isFinished.setText(getActivity().getResources().getString(R.string.finished2));
					isFinished.setTextColor(Color.GREEN);
				}
				examQuestionll.addView(examQuestion);
			}
			cancelWsExam.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					daSubmitExam.dismiss();
				}
			});
			submitWsExam.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					if(isTimerStart)timer.cancel();
					if(daloading!=null)daloading.dismiss();
					daloading = new Dialog(getActivity());
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(submitRunnable);
				}
				
			});
			daSubmitExam.show();
		}
	}
	
	/**
	 * Runs on the worker thread: it turns the answers into a JSON string, posts them with the
	 * member and workshop ids, then hands the outcome to the UI thread, either through
	 * resultHandler or through noConnectionDialog.
	 */
	private Runnable submitRunnable = new Runnable(){

		@Override
		public void run() {
			String workshopQuestionAnswerMap;
			if(Workshop.questionList.size() == QuestionAnswerMap.size()){
				// When every question has an answer, the map is sent as it is.
				workshopQuestionAnswerMap = getJSON.getJSONStringfromMap(QuestionAnswerMap);
			}else{
				// unanswered questions are sent as -1, from a copy, so that they still show as
				// unanswered if the submit fails and the user stays on the exam
				HashMap<Integer, Integer> sentAnswerMap = new HashMap<Integer, Integer>(QuestionAnswerMap);
				// Example: question ids 11, 12 and 13 with only 11 answered as option 5 send
				// {11:5, 12:-1, 13:-1}.
				for(int i=0;i<Workshop.questionList.size();i++){
					if(sentAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
						sentAnswerMap.put(Workshop.questionList.get(i).getQid(),-1);
					}
				}
				workshopQuestionAnswerMap = getJSON.getJSONStringfromMap(sentAnswerMap);
			}
			
			// The list is a field, so it is cleared first; otherwise a retry would send every
			// parameter twice.
			param.clear();
			// The member id and token from the shared Member state go along with the answers and
			// the workshop id.
			param.add(new BasicNameValuePair("bi", Member.memberId));
			param.add(new BasicNameValuePair("bt", Member.token));
			param.add(new BasicNameValuePair("qMap", workshopQuestionAnswerMap));
			param.add(new BasicNameValuePair("wid",""+Workshop.wid));
			// The endpoint name is appended to the shared base address from Link.
			String getWsExamMarkURL = Link.URLhead+"ws_postAllAns";
			Log.i("submit workshop result URL",getWsExamMarkURL);
	        try {
	            // On failure, jsonObject keeps its earlier value, which starts as an empty
	            // object. Reading "result" below then throws, result stays empty, and only the
	            // no-connection dialog follows.
	            jsonObject = getJSON.postJSONObject(getJSON.httpClient, getWsExamMarkURL, param);
	        } catch (ClientProtocolException e1) {
	            e1.printStackTrace();
	            // Passing submitRunnable means the retry button reruns the whole submit,
	            // rebuilding the answer map and the parameters from the current state.
	            noConnectionDialog(submitRunnable);
	        } catch (IOException e1) {
	            e1.printStackTrace();
	            noConnectionDialog(submitRunnable);
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	            noConnectionDialog(submitRunnable);
	        }

            // An empty default matches neither the "success" nor the "error" branch, so a reply
            // without a usable "result" shows no result or error dialog from here.
            String result = "";
            try {
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            if(result.equals("success")){
				try {
					// If "score" is missing, the exception is logged and Workshop.workshopExamMark
					// keeps its previous value, which the result dialog then shows.
					Workshop.workshopExamMark = jsonObject.getInt("score");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The result dialog is built by resultHandler
				// on the thread that created this fragment.
				resultHandler.sendEmptyMessage(GOTORESULT);
			}else if(result.equals("error")){
				// A reply without "reason" shows an empty message in the error dialog.
				String reason = "";
				try {
					reason = jsonObject.getString("reason");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A final copy is needed so the runnable posted to the UI thread can capture the
				// reason.
				final String errorReason = reason;
				// The error dialog is built on the UI thread, unless the exam page is gone by then.
				resultHandler.post(new Runnable(){
					@Override
					public void run() {
						if(!isAdded())return;
						// Any earlier error dialog and the loading dialog are closed first, so
						// only this one remains.
						if(ws_back_dialog!=null)ws_back_dialog.dismiss();
						if(daloading!=null)daloading.dismiss();
						ws_back_dialog = new Dialog(getActivity());
						ws_back_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						ws_back_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						ws_back_dialog.setContentView(R.layout.workshop_back_dialog);
						ws_back_dialog.setCancelable(false);
						final Button ws_back = (Button)ws_back_dialog.findViewById(R.id.ws_back);
						Button ws_back_cancel = (Button)ws_back_dialog.findViewById(R.id.ws_back_cancel);
						final TextView ws_back_dialog_title = (TextView)ws_back_dialog.findViewById(R.id.ws_back_dialog_title);
						final TextView ws_back_dialog_content = (TextView)ws_back_dialog.findViewById(R.id.ws_back_dialog_content);
						ws_back_dialog_title.setText(getActivity().getResources().getString(R.string.error));
						ws_back_dialog_content.setText(errorReason);
						// Leaves the exam for the index page: it resets the shared page and folder
						// flags, replaces the content with a new IndexFragment using a slide
						// animation, and keeps the transaction on the back stack so Back reverses
						// it. Open exam dialogs are closed before the commit.
						ws_back.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Log.e("fast check 012","ws_back.setOnClickListener");
								PageControl.setCurrentPage(PageControl.INDEX);
								Folder.isIndex = true;
								Folder.isWorkshop = false;
								Fragment newFragment = new IndexFragment();
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
								transaction.replace(R.id.content, newFragment);
								transaction.addToBackStack(null);
								if(daSubmitExam!=null)daSubmitExam.dismiss();
								if(daresult!=null)daresult.dismiss();
								transaction.commit();
								ws_back_dialog.dismiss();
							}
						});
						// Hiding Cancel leaves "back" as the only way out of the error dialog.
						ws_back_cancel.setVisibility(View.GONE);
						ws_back_dialog.show();
					}
				});
			}
		}
	};
	
	/**
	 * Page count comes from Workshop.Ws_question_number, while page content comes from
	 * Workshop.questionList by position, so the count must not exceed the list size or
	 * get(position) throws.
	 */
	private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount(){
            return Workshop.Ws_question_number;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	// Each page gets a freshly inflated view; the chosen-option highlight lives only in
        	// this view.
        	View view = View.inflate(getActivity().getBaseContext(), R.layout.workshop_exam_cell, null);
				TextView questionNo = (TextView)view.findViewById(R.id.WsExamQuestionNo);
				TextView questionContent = (TextView)view.findViewById(R.id.WsExamQuestion);
				Button opt1 = (Button)view.findViewById(R.id.WsExamButton1);
				Button opt2 = (Button)view.findViewById(R.id.WsExamButton2);
				Button opt3 = (Button)view.findViewById(R.id.WsExamButton3);
				Button opt4 = (Button)view.findViewById(R.id.WsExamButton4);
				questionNo.setText(getActivity().getResources().getString(R.string.question)+" "+(position+1));
				questionContent.setText((position+1)+". "+Workshop.questionList.get(position).getTitle());
				// The option count decides how many buttons show: 2 hides buttons 3 and 4, and 3
				// hides button 4. Any other value leaves all four buttons visible and sets none of
				// their texts here.
				switch (Workshop.questionList.get(position).getOptNumber()){
				case 2:
					opt1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
					opt2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
					opt3.setVisibility(View.GONE);
					opt4.setVisibility(View.GONE);
					break;
				case 3:
					opt1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
					opt2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
					opt3.setText(Workshop.questionList.get(position).getOptList().get(2).getOptTitle());
					opt4.setVisibility(View.GONE);
					break;
				case 4:
					opt1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
					opt2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
					opt3.setText(Workshop.questionList.get(position).getOptList().get(2).getOptTitle());
					opt4.setText(Workshop.questionList.get(position).getOptList().get(3).getOptTitle());
					break;
				}
				// Each of the four option listeners works the same way. It darkens its own button,
				// resets the other three to grey, stores its option id for this question, then
				// moves to the next page or, on the last page, opens the end-of-exam summary.
				opt1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						opt1.setBackgroundResource(R.drawable.dark_greybtnstyle);
						opt2.setBackgroundResource(R.drawable.greybtnstyle);
						opt3.setBackgroundResource(R.drawable.greybtnstyle);
						opt4.setBackgroundResource(R.drawable.greybtnstyle);
						opt1.setTextColor(Color.WHITE);
						opt2.setTextColor(Color.BLACK);
						opt3.setTextColor(Color.BLACK);
						opt4.setTextColor(Color.BLACK);
						// Storing under the question id replaces any earlier choice for this
						// question, so changing an answer does not change the answered count.
						QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(0).getOid());
						// Comparing with questionList.size() - 1 detects the last question, where
						// the pager has no next page to move to.
						if(position == Workshop.questionList.size()-1){
							getExamEndMessage();
						}else{
							pager.setCurrentItem(position+1);
						}
					}
				});
				opt2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						opt1.setBackgroundResource(R.drawable.greybtnstyle);
						opt2.setBackgroundResource(R.drawable.dark_greybtnstyle);
						opt3.setBackgroundResource(R.drawable.greybtnstyle);
						opt4.setBackgroundResource(R.drawable.greybtnstyle);
						opt1.setTextColor(Color.BLACK);
						opt2.setTextColor(Color.WHITE);
						opt3.setTextColor(Color.BLACK);
						opt4.setTextColor(Color.BLACK);
						QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(1).getOid());
						if(position == Workshop.questionList.size()-1){
							getExamEndMessage();
						}else{
							pager.setCurrentItem(position+1);
						}
					}
				});
				opt3.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						opt1.setBackgroundResource(R.drawable.greybtnstyle);
						opt2.setBackgroundResource(R.drawable.greybtnstyle);
						opt3.setBackgroundResource(R.drawable.dark_greybtnstyle);
						opt4.setBackgroundResource(R.drawable.greybtnstyle);
						opt1.setTextColor(Color.BLACK);
						opt2.setTextColor(Color.BLACK);
						opt3.setTextColor(Color.WHITE);
						opt4.setTextColor(Color.BLACK);
						QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(2).getOid());
						if(position == Workshop.questionList.size()-1){
							getExamEndMessage();
						}else{
							pager.setCurrentItem(position+1);
						}
					}
				});
				opt4.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						opt1.setBackgroundResource(R.drawable.greybtnstyle);
						opt2.setBackgroundResource(R.drawable.greybtnstyle);
						opt3.setBackgroundResource(R.drawable.greybtnstyle);
						opt4.setBackgroundResource(R.drawable.dark_greybtnstyle);
						opt1.setTextColor(Color.BLACK);
						opt2.setTextColor(Color.BLACK);
						opt3.setTextColor(Color.BLACK);
						opt4.setTextColor(Color.WHITE);
						QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(3).getOid());
						if(position == Workshop.questionList.size()-1){
							getExamEndMessage();
						}else{
							pager.setCurrentItem(position+1);
						}
					}
				});
            // The page view itself is returned as the key object, which is what isViewFromObject
            // checks by identity.
            container.addView(view);
            return view;
        }
        

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view, so removing it from the container is all the cleanup needed.
            container.removeView((View)object);
        }
    }
	
	/**
	 * Records the pager's scroll state and, during a drag, jumps without animation: resting on
	 * page 0 goes to the last page (Ws_question_number - 1), and resting on page
	 * Ws_question_number goes to page 1.
	 */
	class MyListener implements ViewPager.OnPageChangeListener{
		private int state = 0;
		@Override
		public void onPageScrollStateChanged(int state) {
			// The state is stored so that onPageScrolled can tell a user drag from settling or
			// idle scrolling.
			this.state=state;
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			// An offset of zero means the pager rests exactly on page arg0.
			if(arg2+arg1==0f){
				if(state==ViewPager.SCROLL_STATE_DRAGGING && arg0==0){
					pager.setCurrentItem(Workshop.Ws_question_number-1,false);
				}else if(state==ViewPager.SCROLL_STATE_DRAGGING && arg0==Workshop.Ws_question_number){
					pager.setCurrentItem(1,false);
				}
			}
		}
		@Override
		public void onPageSelected(int arg0) {}
	}
	
	/**
	 * Shows a connection-failure dialog with Confirm, which just closes it, and Retry, which shows
	 * the loading dialog again and posts the given runnable back to the worker thread.
	 */
	private void noConnectionDialog(final Runnable r){
		// The workers fail on their own thread: the dialog is built and shown on the main one,
		// while the page is there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			resultHandler.post(new Runnable() {
				public void run() {
					if (isAdded())
						noConnectionDialog(r);
				}
			});
			return;
		}
		// The loading dialog is closed first, so the failure dialog does not sit on top of a
		// spinner that never ends.
		if(daloading!=null)daloading.dismiss();
		if(danoconnection!=null)danoconnection.dismiss();
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button confirm = (Button)danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closing this dialog leaves the user on the exam page with the recorded answers
				// still in QuestionAnswerMap.
				if(danoconnection!=null)danoconnection.dismiss();
			}
		});
		Button retry = (Button)danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(daloading!=null)daloading.dismiss();
				if(danoconnection!=null)danoconnection.dismiss();
				
				if(daloading!=null)daloading.dismiss();
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The same runnable runs again on the worker thread, so a submit retry sends
				// whatever answers exist at the time of the retry.
				mThreadHandler.post(r);
			}
		});
		danoconnection.show();
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; submitRunnable and
	 * noConnectionDialog post here to get back from the worker thread.
	 */
	private Handler resultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				// Closes the loading, summary and any earlier result dialog, then shows the score
				// against the number of questions: a score of 7 with 10 questions shows "7/10".
				case GOTORESULT:
					if(daloading!=null)daloading.dismiss();
					if(daSubmitExam!=null)daSubmitExam.dismiss();
					if(daresult!=null)daresult.dismiss();
					daresult = new Dialog(getActivity());
					daresult.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daresult.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daresult.setContentView(R.layout.workshop_result_page);
					daresult.setCancelable(false);
					TextView wsExamResult = (TextView)daresult.findViewById(R.id.wsExamResult);
					wsExamResult.setText(Workshop.workshopExamMark+"/"+Workshop.questionList.size());
					Button backtoCourse = (Button)daresult.findViewById(R.id.backtoCourse);
					backtoCourse.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Leaves the exam for a new IndexFragment using the same slide
							// animation and back-stack entry as the error path, closing the result
							// dialog before the commit.
							PageControl.setCurrentPage(PageControl.INDEX);
							Folder.isIndex=true;
							Fragment newFragment = new IndexFragment();
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
							transaction.replace(R.id.content, newFragment);
							transaction.addToBackStack(null);
							if(daresult!=null)daresult.dismiss();
							transaction.commit();
						}
					});
				daresult.show();
			break;
			}
		}
	};
}
