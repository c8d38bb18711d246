/*
 * Runs a timed multiple-choice exam over the static Question.questionList, one question at a time,
 * and reports each step to a server. On the UI side, a question is laid out and a Timer is
 * started. Its 100 ms ticks drive timerHandler's progress bars until an answer button or the
 * 30-second timeout posts postNewAnswer to the background HandlerThread mThread. The network
 * runnables run one after another on mThread, share jsonObject and the answer fields, and report
 * back through resultHandler. resultHandler marks the buttons and shows the per-question dialog,
 * or on failure shows a retry dialog that posts the same runnable again. The per-question dialog
 * either restarts the clock for the next or repeated question or, after the last one, posts
 * postEndExam, computes a 0 to 5 score and moves to the next module, the next course or the index
 * page.
 */
package valrilio.horizons;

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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.ExamResult;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.URLs;

/**
 * All exam progress lives in instance fields. onCreateView resets the question index and the stop
 * flag, while correctCount starts at zero only with a new instance.
 */
public class ExamFragment extends Fragment {
	
	/**
	 * Both bars always get the same progress value; timerHandler only changes which one is drawn
	 * on top.
	 */
	private ProgressBar ProgressRed, ProgressGreen;
	private TextView ExamQuestionNo, ExamQuestion;
	private Button ans1, ans2, ans3, ans4;
	/**
	 * Tick or cross marks beside ans1 to ans4, in the same order; NEXTQUESTION fills them in and
	 * the per-question dialog's button hides them again.
	 */
	private ImageView correctOrNot1,correctOrNot2, correctOrNot3, correctOrNot4;
	
	/**
	 * CurrentQuestionNo indexes Question.questionList and is advanced in NEXTQUESTION, so after a
	 * counted answer to the last question it equals TotalQuestionNo.
	 */
	private int TotalQuestionNo, CurrentOptionNo, CurrentQuestionNo = 0;
	/**
	 * correctAnswerOid holds the reply's answer field: the literal correct, or otherwise text that
	 * NEXTQUESTION compares with the option ids. answerWord holds the reply's msg for the dialog.
	 */
	private String CurrentQuestion, currentOpt1, currentOpt2, currentOpt3, currentOpt4, correctAnswerOid, answerWord;
	/**
	 * timerstart creates a new Timer each time, since a cancelled java.util.Timer cannot be
	 * scheduled again.
	 */
	private Timer t;
	/**
	 * A single background thread for network calls. Runnables posted through mThreadHandler run
	 * one at a time in post order, so they never touch jsonObject, cal or sdf at the same moment.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Counts 100 ms ticks for the current question and is incremented on the Timer's thread; 300
	 * ticks, 30 s, is the timeout. Only the per-question dialog's button resets it, so a
	 * timerstart reached through onStart continues from the old count.
	 */
	private int timercount = 0;
	/**
	 * Index of the chosen button, 0 to 3, or 4 after a timeout, which matches no button in
	 * NEXTQUESTION.
	 */
	private int answer;
	private Calendar cal;
	/**
	 * Start and end times are sent to the server as a 17-digit string running from year down to
	 * milliseconds.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmssSSS");
	/**
	 * Static, so every instance shares it. It is true while the per-question dialog is up, and
	 * timerstart then lays out the question but schedules no ticks.
	 */
	private static boolean isExamStop = false;
	/**
	 * Holds the last reply of whichever runnable ran last on mThread.
	 */
	private JSONObject jsonObject = new JSONObject();   
	private Dialog daresult, daloading, danoconnection, nextDialog; // dialog
	/**
	 * currentOid is the option id sent with the answer, or -1 after a timeout. currentOid1 to
	 * currentOid4 are the ids of the options on the buttons, used to find the correct option after
	 * a wrong answer.
	 */
	private int currentQid, currentOid, currentOid1, currentOid2, currentOid3, currentOid4;
	
	/**
	 * These are message codes for resultHandler. timerHandler is a separate Handler that uses
	 * msg.what for tick counts, so these values never reach it.
	 */
	private final int NEXTQUESTION = 9988778;
	private final int WATCHRESULT = 999999;
	private final int NOCONNECTION = 9988779;
	private final int STAY = 9988780;
	/**
	 * Set by the WATCHRESULT branch and committed at its end.
	 */
	FragmentTransaction transaction = null;
	/**
	 * Counts replies marked correct. Under forceRetry only a correct reply advances the question,
	 * so each question adds at most one.
	 */
	private int correctCount = 0;
	/**
	 * Verdict of the last reply. Under Question.forceRetry, a false value keeps CurrentQuestionNo
	 * on the same question.
	 */
	private boolean correctAnswerSelected;
	
	/**
	 * Set at the start of postNewAnswer and cleared only at the end of its success path, so it
	 * stays true after a failed send until a retry succeeds. While it is true, onStart does not
	 * start the clock.
	 */
	private boolean callingAPI = false;
	
	PagerAdapter adapter;
	PagerContainer mContainer;
	
	/**
	 * Applies the saved language, starts mThread, inflates the exam layout and wires the four
	 * answer buttons. onStart then shows the question.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		Resources res = getResources(); 
		String locale_string = getActivity().getSharedPreferences("ValriLio",Context.MODE_PRIVATE).getString("current_locale", "");
		Log.i("locale",locale_string);
		DisplayMetrics dm = res.getDisplayMetrics(); 
		android.content.res.Configuration conf = res.getConfiguration(); 
		// zh_TW and zh_CN must match exactly, while the rest match by prefix. For example, th_TH
		// gives the Thai locale, and a missing or unmatched value falls to Locale.US.
		if(locale_string.equals("zh_TW"))
			conf.locale = Locale.TRADITIONAL_CHINESE; 
		else if(locale_string.equals("zh_CN"))
			conf.locale = Locale.SIMPLIFIED_CHINESE; 
		else if(locale_string.startsWith("th"))
			conf.locale = new Locale("th","th","TH");
		else if(locale_string.startsWith("ro"))
			conf.locale = new Locale("ro","ro","RO");
		else if(locale_string.startsWith("es"))
			conf.locale = new Locale("es","es","ES");
		else if(locale_string.startsWith("pt"))
			conf.locale = new Locale("pt","pt","PT");
		else if(locale_string.startsWith("de"))
			conf.locale = new Locale("de","de","DE");
		else if(locale_string.startsWith("fr"))
			conf.locale = new Locale("fr","fr","FR");
		else if(locale_string.startsWith("it"))
			conf.locale = new Locale("it","it","IT");
		else if(locale_string.startsWith("cs"))
			conf.locale = new Locale("cs","cs","CS");
		else if(locale_string.startsWith("sk"))
			conf.locale = new Locale("sk","sk","SK");
		else if(locale_string.startsWith("hu"))
			conf.locale = new Locale("hu","hu","HU");
		else
			conf.locale = Locale.US;
		// This updates the app's Resources, so strings fetched afterwards, such as
		// R.string.question, come in the chosen language.
		res.updateConfiguration(conf, dm);
		// The thread must be started before getLooper, which waits until the thread's Looper
		// exists.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());	

		View v = inflater.inflate(R.layout.exam, parent, false);
		// Marks the exam page as current in PageControl and sets swiping on IndexActivity's shared
		// content view, with an edge width of 0.
		PageControl.setCurrentPage(PageControl.EXAM_PAGE);
		IndexActivity.viewActionsContentView.setSwipingType(1);
		IndexActivity.viewActionsContentView.setSwipingEdgeWidth(0);
		
		
		// Every new view starts from the first question, with its clock running.
		CurrentQuestionNo = 0;
		isExamStop = false;
		ProgressRed = (ProgressBar) v.findViewById(R.id.ProgressRed);
		ProgressGreen = (ProgressBar) v.findViewById(R.id.ProgressGreen);		
		ExamQuestionNo = (TextView) v.findViewById(R.id.ExamQuestionNo);
		ExamQuestion = (TextView) v.findViewById(R.id.ExamQuestion);
		ans1 = (Button) v.findViewById(R.id.ExamButton1);
		ans2 = (Button) v.findViewById(R.id.ExamButton2);
		ans3 = (Button) v.findViewById(R.id.ExamButton3);
		ans4 = (Button) v.findViewById(R.id.ExamButton4);
		correctOrNot1 = (ImageView) v.findViewById(R.id.correctOrNot1);
		correctOrNot2 = (ImageView) v.findViewById(R.id.correctOrNot2);
		correctOrNot3 = (ImageView) v.findViewById(R.id.correctOrNot3);
		correctOrNot4 = (ImageView) v.findViewById(R.id.correctOrNot4);

		// Read once here; buildNextDialog and its button compare CurrentQuestionNo against this
		// value.
		TotalQuestionNo = Question.questionList.size();
		
		// All four buttons are disabled first, so a second tap cannot post another answer for the
		// same question. Cancelling t stops the clock, so no timeout can post one too. The other
		// three listeners differ only in the option index and the answer value.
		ans1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ans1.setEnabled(false);
				ans2.setEnabled(false);
				ans3.setEnabled(false);
				ans4.setEnabled(false);
				t.cancel();
				// Button n sends the id of option n of the current question, read by position from
				// the question list.
				currentOid = Question.questionList.get(CurrentQuestionNo).getOptList().get(0).getOid();
				answer = 0;
				// An earlier loading dialog is closed before the field is pointed at a new one, so
				// no dialog stays on screen without a reference.
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				// Not cancelable, so it stays up until resultHandler or noConnectionDialog
				// dismisses it.
				daloading.setCancelable(false);
				daloading.show();
				// Network work runs on mThread, and the outcome comes back to the UI through
				// resultHandler.
				mThreadHandler.post(postNewAnswer);
			}
		});

		ans2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ans1.setEnabled(false);
				ans2.setEnabled(false);
				ans3.setEnabled(false);
				ans4.setEnabled(false);
				t.cancel();
				currentOid = Question.questionList.get(CurrentQuestionNo).getOptList().get(1).getOid();
				answer = 1;
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(postNewAnswer);
			}
		});

		ans3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ans1.setEnabled(false);
				ans2.setEnabled(false);
				ans3.setEnabled(false);
				ans4.setEnabled(false);
				t.cancel();
				currentOid = Question.questionList.get(CurrentQuestionNo).getOptList().get(2).getOid();
				answer = 2;
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(postNewAnswer);
			}
		});

		ans4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ans1.setEnabled(false);
				ans2.setEnabled(false);
				ans3.setEnabled(false);
				ans4.setEnabled(false);
				t.cancel();
				currentOid = Question.questionList.get(CurrentQuestionNo).getOptList().get(3).getOid();
				answer = 3;
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(postNewAnswer);
			}
		});

		return v;
	}
	
	@Override
	public void onStart() { 
		super.onStart(); 

		// Shows the current question's options and, unless an answer is still being sent, calls
		// timerstart, which lays the question out again and starts the clock. When the index is
		// already past the end, only a log line is written.
		if (CurrentQuestionNo < Question.questionList.size()) {
			Log.i("CHEKCING", "CurrentQuestionNo < Question.questionList.size()?? Yes & CurrentQuestionNo="+CurrentQuestionNo+ "& Question.questionList.size()" + Question.questionList.size());
			
			Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
			CurrentQuestion = currentQuestion.getTitle();
			ArrayList<Option> options = currentQuestion.getOptList();
			// Only 2, 3 or 4 options are handled; any other count falls through the switch and
			// leaves the button texts as they were.
			CurrentOptionNo = options.size();
			currentQid = currentQuestion.getQid(); 
			Log.i("CHEKCING", "Question & Option No & qid " + CurrentQuestion + CurrentOptionNo + currentQid);

			ExamQuestionNo.setText(getActivity().getString(R.string.question) + " " + (CurrentQuestionNo+1));

			//process options (2, 3 or 4 choices)
			switch(CurrentOptionNo){
			case 2:
				currentOpt1 = options.get(0).getOptTitle();
				currentOpt2 = options.get(1).getOptTitle();
				currentOid1 = options.get(0).getOid();
				currentOid2 = options.get(1).getOid();

				ans3.setVisibility(View.GONE);
				ans4.setVisibility(View.GONE);
				ans1.setText(currentOpt1);
				ans2.setText(currentOpt2);
				break;
			case 3:
				currentOpt1 = options.get(0).getOptTitle();
				currentOpt2 = options.get(1).getOptTitle();
				currentOpt3 = options.get(2).getOptTitle();
				currentOid1 = options.get(0).getOid();
				currentOid2 = options.get(1).getOid();
				currentOid3 = options.get(2).getOid();

				ans4.setVisibility(View.GONE);
				ans1.setText(currentOpt1);
				ans2.setText(currentOpt2);
				ans3.setText(currentOpt3);
				break;
			case 4:
				currentOpt1 = options.get(0).getOptTitle();
				currentOpt2 = options.get(1).getOptTitle();
				currentOpt3 = options.get(2).getOptTitle();
				currentOpt4 = options.get(3).getOptTitle();
				currentOid1 = options.get(0).getOid();
				currentOid2 = options.get(1).getOid();
				currentOid3 = options.get(2).getOid();
				currentOid4 = options.get(3).getOid();

				ans1.setText(currentOpt1);
				ans2.setText(currentOpt2);
				ans3.setText(currentOpt3);
				ans4.setText(currentOpt4);
				break;
			} 
			
			if(!callingAPI)
				timerstart();
		} 
		else {
			Log.i("CurrentQuestionNo < Question.questionList.size()??", "No & CurrentQuestionNo="+CurrentQuestionNo+ "& Question.questionList.size()" + Question.questionList.size());
		}
	}
	
	
	/**
	 * Builds the non-cancelable per-question dialog from the fields postNewAnswer filled: the
	 * server's msg, the running score and, if Question.showExplanation is set, the explanation.
	 * NEXTQUESTION calls it before advancing CurrentQuestionNo, so the dialog reads the question
	 * just answered, while its button runs after the advance.
	 */
	private Dialog buildNextDialog(){
		
		Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
		//show dialog
		Dialog nextDialog = new Dialog(getActivity());
		nextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));            
		nextDialog.setContentView(R.layout.exam_result_page);
		nextDialog.setCancelable(false);
		
		
		RelativeLayout nextQuestionBtn = (RelativeLayout)nextDialog.findViewById(R.id.exitDialog);
		TextView eachQuestionResultWord = (TextView)nextDialog.findViewById(R.id.resultWord);
		eachQuestionResultWord.setText(answerWord);
		TextView examResultScore = (TextView)nextDialog.findViewById(R.id.examResultScore);
		// Shows correct replies over all questions; for example, three correct out of ten shows
		// 3/10.
		examResultScore.setText(""+ correctCount + "/" + Question.questionList.size());
		TextView detailTextView = (TextView)nextDialog.findViewById(R.id.explanationDetail);
		detailTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		TextView retryOrNextTextView = (TextView)nextDialog.findViewById(R.id.retakeOrNext);
		
		if(Question.showExplanation)
			detailTextView.setText(currentQuestion.getExplanation());
		else
			detailTextView.setText("");
		
		if(Question.forceRetry && !correctAnswerSelected)
			retryOrNextTextView.setText(R.string.retry);
		else
			retryOrNextTextView.setText(R.string.nextQuestion);
		
		// The last question always shows submit, set after the retry or next label so it overrides
		// both. With 5 questions, answering index 4 gives 4 >= 4.
		if(CurrentQuestionNo >= TotalQuestionNo-1)
			retryOrNextTextView.setText(R.string.submit);
		
		// While this flag is set, a timerstart reached through onStart schedules no ticks behind
		// the dialog.
		isExamStop = true;
		nextQuestionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// NEXTQUESTION has advanced the index by now. With 5 questions, a counted answer
				// to index 4 makes it 5, and 5 >= 5 ends the exam. A wrong answer under forceRetry
				// leaves it at 4, so the same question is shown again.
				if(CurrentQuestionNo >= TotalQuestionNo){
						if(ExamFragment.this.nextDialog != null){
							ExamFragment.this.nextDialog.dismiss();	
						}
						if(daloading != null){
							daloading.dismiss();	
						}
						daloading = new Dialog(getActivity());
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						timercount = 0;
						// postEndExam is queued on mThread, and WATCHRESULT keeps it in the queue
						// when it drops the other runnables.
						mThreadHandler.post(postEndExam);
						
						// Integer score from 0 to 5; for example, 7 correct out of 10 gives 35 /
						// 10 = 3. WATCHRESULT treats anything below 3 as a fail.
						ExamResult.score = (correctCount * 5 / TotalQuestionNo);
						// This is sent right after postEndExam is queued, so navigation does not wait for
						// postEndExam's response. The score is computed locally.
						resultHandler.sendEmptyMessage(WATCHRESULT); 
				}
				else{
					// Restores every button to grey and hides the marks NEXTQUESTION left, before
					// the next or repeated question.
					ans1.setBackgroundResource(R.drawable.greybtnstyle);
					ans1.setTextColor(Color.BLACK);
					correctOrNot1.setVisibility(View.GONE);
					
					ans2.setBackgroundResource(R.drawable.greybtnstyle);
					ans2.setTextColor(Color.BLACK);
					correctOrNot2.setVisibility(View.GONE);
					
					ans3.setBackgroundResource(R.drawable.greybtnstyle);
					ans3.setTextColor(Color.BLACK);
					correctOrNot3.setVisibility(View.GONE);
					
					ans4.setBackgroundResource(R.drawable.greybtnstyle);
					ans4.setTextColor(Color.BLACK);
					correctOrNot4.setVisibility(View.GONE);
					
					// The clock restarts from 0 and the flag is cleared before timerstart, which
					// schedules ticks only when isExamStop is false.
					timercount = 0;
					isExamStop = false;
					
					if(ExamFragment.this.nextDialog != null){
						ExamFragment.this.nextDialog.dismiss();	
					}
					timerstart();
					// Buttons are enabled again only after timerstart has set their texts for the
					// new question.
					ans1.setEnabled(true);
					ans2.setEnabled(true);
					ans3.setEnabled(true);
					ans4.setEnabled(true);
				}
			}
		});
		return nextDialog;
	}
	/**
	 * Shows all buttons, then lays out the question at CurrentQuestionNo and hides unused buttons.
	 * It reports the start time through postStart and then starts the countdown from the current
	 * timercount.
	 */
	private void timerstart(){
				ans1.setVisibility(View.VISIBLE);
				ans2.setVisibility(View.VISIBLE);
				ans3.setVisibility(View.VISIBLE);
				ans4.setVisibility(View.VISIBLE);
				
				Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
				CurrentQuestion = currentQuestion.getTitle();
				currentQid = currentQuestion.getQid(); 
				int tempqno = CurrentQuestionNo+1;	
				ExamQuestion.setText(tempqno + ". " + CurrentQuestion);
				ExamQuestionNo.setText(getActivity().getString(R.string.question) + " " + tempqno );
				
				ArrayList<Option> options = currentQuestion.getOptList();
				CurrentOptionNo = options.size();
				//process
				switch(CurrentOptionNo){
				case 2:
					 currentOpt1 = options.get(0).getOptTitle();
					 currentOpt2 = options.get(1).getOptTitle();
					currentOid1 = options.get(0).getOid();
					currentOid2 = options.get(1).getOid();

					ans3.setVisibility(View.GONE);
					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);
					break;
				case 3:
					 currentOpt1 = options.get(0).getOptTitle();
					 currentOpt2 = options.get(1).getOptTitle();
					 currentOpt3 = options.get(2).getOptTitle();
					currentOid1 = options.get(0).getOid();
					currentOid2 = options.get(1).getOid();
					currentOid3 = options.get(2).getOid();

					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);
					ans3.setText(currentOpt3);
					break;
				case 4:
					 currentOpt1 = options.get(0).getOptTitle();
					 currentOpt2 = options.get(1).getOptTitle();
					 currentOpt3 = options.get(2).getOptTitle();
					 currentOpt4 = options.get(3).getOptTitle();
					currentOid1 = options.get(0).getOid();
					currentOid2 = options.get(1).getOid();
					currentOid3 = options.get(2).getOid();
					currentOid4 = options.get(3).getOid();
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);
					ans3.setText(currentOpt3);
					ans4.setText(currentOpt4);
					break;
				} 
				
				// Every call reports a start time, including a repeat of the same question and a
				// restart through onStart.
				mThreadHandler.post(postStart);
				
				// Each tick is 100 ms and increments timercount. timerHandler maps the count to the
				// bars and to the timeout.
				t=new Timer();	
				ProgressGreen.bringToFront();
				ProgressGreen.setMax(100);
				ProgressRed.setMax(100);
				// The bars start from the current count; for example, 150 ticks left from an
				// earlier run shows 50 of 100.
				ProgressGreen.setProgress(timercount / 3);
				ProgressRed.setProgress(timercount / 3);
				if(!isExamStop)
				t.schedule(new TimerTask() {			
					@Override
					public void run() {
						Message msg = new Message();
						timercount++;
						msg.what = timercount;
						timerHandler.sendMessage(msg);
					}			
				},0,100); 
				
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the fragment. Dividing by 3 makes 300
	 * ticks reach the bars' maximum of 100; for example, 150 ticks gives 50.
	 */
	private Handler timerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);				
			// Fresh question
			if(msg.what>0 && msg.what<200)
			{

				ProgressGreen.bringToFront();
				Double timer = (msg.what/10.0);
				ProgressGreen.setProgress(msg.what/3);
				ProgressRed.setProgress(msg.what/3);
			}
			// Force to answer
			else if(msg.what>= 200 && msg.what < 300)
			{
				// From 200 ticks, 20 s, the red bar is drawn over the green one.
				ProgressRed.bringToFront();
				Double timer = (msg.what/10.0);
				ProgressGreen.setProgress(msg.what/3);
				ProgressRed.setProgress(msg.what/3);
			}
			// time out => To next Q
			else if(msg.what >= 300) 
			{
				Log.i("Killing Timer",""+msg.what);
				// The clock is stopped and the question is sent as unanswered: answer 4 marks no
				// button, and currentOid -1 is sent as the option.
				t.cancel();
				t = null;
				answer = 4;
				ProgressGreen.setProgress(100);
				ProgressRed.setProgress(100);
				Double timer = (msg.what/10.0);
				currentOid = -1;
				
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The loading dialog stays up until the reply is handled, as it does after a
				// button tap.
				mThreadHandler.post(postNewAnswer);
				if(t!=null)
				{
					t.cancel();	
					t=null;
				}
			}
		}
	};
	
	/**
	 * Reports the start time for currentQid. On any exception, the no-connection dialog offers to
	 * run this again; resultHandler shows it on the UI thread.
	 */
	private Runnable postStart = new Runnable(){
		@SuppressWarnings("deprecation")
		public void run() {   			
			// cal and the shared sdf are used only on mThread, by this runnable and postNewAnswer,
			// which never run at the same moment.
			cal = Calendar.getInstance();
			String startTime = sdf.format(cal.getTime());

			String getStartURL;

			try{
				getStartURL= URLs.postStartURL(
						currentQid, startTime
						);
				jsonObject = getJSON.getJSONObject(getJSON.httpClient, getStartURL); 
				resultHandler.sendEmptyMessage(STAY);
			}catch(Exception e){
				e.printStackTrace();
				resultHandler.obtainMessage(NOCONNECTION, postStart).sendToTarget();
			}

		}
	};

	/**
	 * Sends the module id, question id, chosen option id and end time, then reads the verdict. It
	 * runs on mThread, and every result reaches the screen only through resultHandler.
	 */
	private Runnable postNewAnswer = new Runnable(){
		@SuppressWarnings("deprecation")
		public void run() {
			
			callingAPI = true;
			
			cal = Calendar.getInstance();
			String endTime = sdf.format(cal.getTime());

			try{
				String getAnswerURL;
				getAnswerURL = URLs.postNewAnswerURL(
						Module.currentMid, currentQid, currentOid, endTime
						); 
				jsonObject = getJSON.getJSONObject(getJSON.httpClient, getAnswerURL);
			}catch(Exception e){
				e.printStackTrace();
				// Nothing was marked: the retry of the failure dialog sends the answer again.
				resultHandler.obtainMessage(NOCONNECTION, postNewAnswer).sendToTarget();
				return;
			}

			try {
				// The counter value is only logged; nothing else reads it.
				int isCorrect = jsonObject.getInt("counter");
				Log.i("isCorrect",""+isCorrect);
				correctAnswerOid = jsonObject.getString("answer");	
				Log.i("correctness",""+correctAnswerOid);  
				// The answer field is the literal correct when the choice was right. Otherwise
				// NEXTQUESTION compares it with the option ids to tick the right one.
				if(correctAnswerOid.equals("correct")){
					correctCount++;
					correctAnswerSelected = true;
				}
				else{
					correctAnswerSelected = false;
				}
				// buildNextDialog shows this text as the per-question result.
				answerWord = jsonObject.getString("msg");
				Log.i("answerWord",answerWord);
				
			} catch (JSONException e) {
				// A reply without these fields marks nothing either and goes to the failure
				// dialog.
				e.printStackTrace();
				resultHandler.obtainMessage(NOCONNECTION, postNewAnswer).sendToTarget();
				return;
			}

			// resultHandler marks the buttons and shows the result dialog on the UI thread.
			resultHandler.sendEmptyMessage(NEXTQUESTION);
			
			// Cleared after NEXTQUESTION is queued, on mThread.
			callingAPI = false;
		}
	};
	
	private Runnable postAnswer = new Runnable(){
		@SuppressWarnings("deprecation")
		public void run() {   			
			cal = Calendar.getInstance();
			String endTime = sdf.format(cal.getTime());
			String getAnswerURL;

			try {
				getAnswerURL = URLs.postAnswerURL(
						currentQid, currentOid, endTime
						);
				jsonObject = getJSON.postJSONObject(getJSON.httpClient, getAnswerURL,Member.param);
			}  catch (MalformedURLException e1) {
				e1.printStackTrace();
				noConnectionDialog(postAnswer);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(postAnswer);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postAnswer);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(postAnswer);
			}

			try {
				int isCorrect = jsonObject.getInt("counter");
				Log.i("isCorrect",""+isCorrect);
				correctAnswerOid = jsonObject.getString("answer");	
				Log.i("correctness",""+correctAnswerOid);  
				if(correctAnswerOid.equals("correct")){
					correctCount++;
					correctAnswerSelected = true;
				}
				else{
					correctAnswerSelected = false;
				}
				answerWord = jsonObject.getString("msg");
				Log.i("answerWord",answerWord);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			resultHandler.sendEmptyMessage(NEXTQUESTION);

		}
	};
	
	
	/**
	 * Reports the end of the exam for Module.currentMid. Success sends STAY, which only closes a
	 * loading dialog if one is set, and failure offers the same retry dialog as the other
	 * runnables.
	 */
	private Runnable postEndExam = new Runnable(){
		@SuppressWarnings("deprecation")
		public void run() {   
			String getEnd_examURL;
			try {
				getEnd_examURL= URLs.postEnd_examURL(
					Module.currentMid);
				jsonObject = getJSON.getJSONObject(getJSON.httpClient, getEnd_examURL); 
				Log.i("Exam Result", jsonObject.toString());
				resultHandler.sendEmptyMessage(STAY);
			}catch(Exception e){
				e.printStackTrace();
				resultHandler.obtainMessage(NOCONNECTION, postEndExam).sendToTarget();
			}
		}
	};
	
	/**
	 * Receives every outcome from mThread's runnables on the Looper of the thread that constructs
	 * the fragment. For NOCONNECTION, msg.obj carries the runnable to retry.
	 */
	private Handler resultHandler = new Handler(){
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// A worker's failure. The screen may have been replaced already (postEndExam runs after
				// WATCHRESULT), so the dialog goes over the next page, and only while there is an
				// activity to show it.
				case NOCONNECTION:
					if(getActivity() != null)
						noConnectionDialog((Runnable) msg.obj);
					break;
				// postStart or postEndExam went through: this closes the loading dialog that a retry of the failure
				// dialog put up.
				case STAY:
					if(daloading != null){
						daloading.dismiss();
					}
					break;
				// Stores the score if it beats the module's old one, then navigates. A fail
				// reopens the course page for the same module. A pass moves to the next module,
				// the next course, or, after the last module of the last course, the index page.
				case WATCHRESULT:
					if(daloading != null){
						daloading.dismiss();	
					}
					if(daresult != null){
						daresult.dismiss();	
					}
					// A higher score is written to the module at Module.currentModulePosition in
					// both courseListArray and fullCourseListArray, the latter looked up by the
					// course's cid. An equal or lower score leaves both unchanged.
					int cid = Course.courseListArray.get(Course.currentCoursePage).getCid();
					if(Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getModuleScore() < ExamResult.score){
						Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).setModuleScore(ExamResult.score);
						Course.fullCourseListArray.get(cid).getModuleList().get(Module.currentModulePosition).setModuleScore(ExamResult.score);
					}
					if(ExamResult.score >= 0 && ExamResult.score < 3){
						//fail
						Fragment newFragment; 
						newFragment = new CourseFragment();
						PageControl.setCurrentPage(PageControl.COURSE_PAGE);
						transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.content, newFragment);
						transaction.addToBackStack(null);
					}
					else{
						// With 3 modules, positions 0 and 1 move to the next module on the same
						// course page, and position 2 goes to the branches below.
						if(Module.currentModulePosition < Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1){
							Module.currentModulePosition++;
							PageControl.setCurrentPage(PageControl.COURSE_PAGE);
							Fragment newFragment = new CourseFragment();
							transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.content, newFragment);
							transaction.addToBackStack(null);
						}
						//current course page reaches last module
						else if(Module.currentModulePosition >= Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1 && Course.currentCoursePage < Course.courseListArray.size()-1){
							Module.currentModulePosition = 0;
							Course.currentCoursePage++;
							PageControl.setCurrentPage(PageControl.COURSE_PAGE);
							Fragment newFragment = new CourseFragment();
							transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.content, newFragment);
							transaction.addToBackStack(null);
						}
						//all pages reach last module -> turn to first page
						else if(Module.currentModulePosition >= Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1 
								&& Course.currentCoursePage >= Course.courseListArray.size()-1){
							Module.currentModulePosition = 0;
							Course.currentCoursePage = 0;
							PageControl.setCurrentPage(PageControl.COURSE_PAGE);
							Fragment newFragment = new IndexFragment();
							transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.content, newFragment);
							transaction.addToBackStack(null);
						}
					}
					// Queued network runnables are dropped before leaving, except postEndExam, which was
					// queued just before this message and ends the exam on the server. One already
					// running on mThread is not interrupted.
					if(t != null){
						t.cancel();
					}
					if(mThreadHandler != null){
						mThreadHandler.removeCallbacks(postStart);
						mThreadHandler.removeCallbacks(postAnswer);
						mThreadHandler.removeCallbacks(postNewAnswer);
					}
					// Every path above has set transaction: the fail branch, plus the three pass
					// branches, which between them cover every module position and course page.
					transaction.commit();
					break;
					
				// Marks the chosen button with a white tick or cross, ticks the correct option
				// when the answer was wrong, and then shows the per-question dialog.
				case NEXTQUESTION:
					if(daloading != null){
						daloading.dismiss();	
					}
					
					Log.i("currentQuestion",""+CurrentQuestion);
					
					if(correctAnswerOid.equals("correct")){
						
						if(answer == 0){
							ans1.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans1.setTextColor(Color.WHITE);
							correctOrNot1.setImageResource(R.drawable.tick_white);
							
							// Under forceRetry, the white tick image is set but stays hidden.
							if(!Question.forceRetry)
							correctOrNot1.setVisibility(View.VISIBLE);
						}
						else if(answer == 1){
							ans2.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans2.setTextColor(Color.WHITE);
							correctOrNot2.setImageResource(R.drawable.tick_white);
							if(!Question.forceRetry)
							correctOrNot2.setVisibility(View.VISIBLE);
						}
						else if(answer == 2){
							ans3.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans3.setTextColor(Color.WHITE);
							correctOrNot3.setImageResource(R.drawable.tick_white);
							if(!Question.forceRetry)
							correctOrNot3.setVisibility(View.VISIBLE);
						}
						else if(answer == 3){
							ans4.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans4.setTextColor(Color.WHITE);
							correctOrNot4.setImageResource(R.drawable.tick_white);
							if(!Question.forceRetry)
							correctOrNot4.setVisibility(View.VISIBLE);
						}
					}
					else{
						// A cross is always shown, even under forceRetry; after a timeout, answer
						// 4 matches none of these branches.
						if(answer == 0){
							ans1.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans1.setTextColor(Color.WHITE);
							correctOrNot1.setImageResource(R.drawable.cross_white);
							correctOrNot1.setVisibility(View.VISIBLE);
						}
						else if(answer == 1){
							ans2.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans2.setTextColor(Color.WHITE);
							correctOrNot2.setImageResource(R.drawable.cross_white);
							correctOrNot2.setVisibility(View.VISIBLE);
						}
						else if(answer == 2){
							ans3.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans3.setTextColor(Color.WHITE);
							correctOrNot3.setImageResource(R.drawable.cross_white);
							correctOrNot3.setVisibility(View.VISIBLE);
						}
						else if(answer == 3){
							ans4.setBackgroundResource(R.drawable.dark_greybtnstyle);	
							ans4.setTextColor(Color.WHITE);
							correctOrNot4.setImageResource(R.drawable.cross_white);
							correctOrNot4.setVisibility(View.VISIBLE);
						}
						Log.i("correctAnswerOid",correctAnswerOid);
						Log.i("currentOpt1",currentOid1+"");
						Log.i("currentOpt2",currentOid2+"");
						Log.i("currentOpt3",currentOid3+"");
						Log.i("currentOpt4",currentOid4+"");
						// The correct option is found by comparing the answer text with each shown
						// id as a string. For example, 57 against currentOid2 = 57 ticks the
						// second mark.
						if(correctAnswerOid.equals(currentOid1+"")){
							correctOrNot1.setImageResource(R.drawable.tick);

							if(!Question.forceRetry)
							correctOrNot1.setVisibility(View.VISIBLE);
						}
						else if(correctAnswerOid.equals(currentOid2+"")){
							correctOrNot2.setImageResource(R.drawable.tick);
							if(!Question.forceRetry)
							correctOrNot2.setVisibility(View.VISIBLE);
						}
						else if(correctAnswerOid.equals(currentOid3+"")){
							correctOrNot3.setImageResource(R.drawable.tick);
							if(!Question.forceRetry)
							correctOrNot3.setVisibility(View.VISIBLE);
						}
						else if(correctAnswerOid.equals(currentOid4+"")){
							correctOrNot4.setImageResource(R.drawable.tick);
							if(!Question.forceRetry)
							correctOrNot4.setVisibility(View.VISIBLE);
						}
					}
					
					// The dialog from an earlier answer is dismissed before the field takes the
					// new one.
					if(nextDialog != null){
						nextDialog.dismiss();	
					}
	    			nextDialog = buildNextDialog();
	    			nextDialog.show();
					// The index moves on only after the dialog is built, so buildNextDialog sees
					// the question just answered. Under forceRetry, a wrong answer keeps the
					// index, and the dialog's button repeats the question.
					if(correctAnswerSelected || !Question.forceRetry)
						CurrentQuestionNo++;
					
					
					break;
				}
			}
	};
	
	/**
	 * Only queued runnables are removed; one already executing on mThread keeps running. postEndExam is
	 * kept, as it is posted when the exam ends and this screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Stopping t means no timeout fires while paused. Later, onStart calls timerstart, which
		// creates a new Timer that continues from timercount and posts postStart again.
		if(t != null){
			t.cancel();
		}
		if(mThreadHandler != null){
			mThreadHandler.removeCallbacks(postStart);
			mThreadHandler.removeCallbacks(postAnswer);
			mThreadHandler.removeCallbacks(postNewAnswer);
		}
	}

	/**
	 * Stops the clock and drops queued requests in the same way as onPause.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(t != null){
			t.cancel();
		}
		if(mThreadHandler != null){
			mThreadHandler.removeCallbacks(postStart);
			mThreadHandler.removeCallbacks(postAnswer);
			mThreadHandler.removeCallbacks(postNewAnswer);
		}
	}

	/**
	 * Shows the non-cancelable failure dialog and replaces any earlier one. Confirm only closes it
	 * and leaves the screen as it was; after a failed answer, the buttons stay disabled and the
	 * clock stopped. Retry shows the loading dialog and posts r again.
	 */
	private void noConnectionDialog(final Runnable r){
		
		if(daloading != null){
			daloading.dismiss();	
		}
		
		if(danoconnection != null){
			danoconnection.dismiss();	
		}
		//show dialog	
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));            
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirm=(Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(danoconnection != null){
					danoconnection.dismiss();	
				}
			}
		});

		Button retry=(Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(daloading != null){
					daloading.dismiss();	
				}
				if(danoconnection != null){
					danoconnection.dismiss();	
				}
				if(daloading != null){
					daloading.dismiss();	
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// r is whichever runnable failed, for example postNewAnswer, so the same request
				// is sent again with the fields' current values, and its outcome returns through
				// resultHandler.
				mThreadHandler.post(r);
			}
		});
		danoconnection.show();
	}
}
