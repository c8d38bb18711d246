/*
 * Drives the exam screens of a logged-in IndexActivity under Robolectric against the test server,
 * clicking views as a user would and checking texts, marks, dialogs, the page shown and the
 * records the server keeps. Each test reaches its screen through the helpers at the end (menu,
 * startExam, startWorkshop, page) and waits for every asynchronous result with waitFor instead of
 * assuming it is there. Network failures come from server.drop on one path, and requests go
 * through again after the no-argument drop. Server state is read back with serverPage and
 * serverRecord under a freshly issued token, and the timers are moved on by writing the fragments'
 * timercount field through reflection.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import valrilio.horizons.functions.ColorManager;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.views.HexagonView;
import valrilio.horizons.views.StatusView;

/**
 * The exams area's jobs as a user does them: module exam, workshops, course results and privacy,
 * average points, ranking, achievements.
 */
public class ExamsTest extends HorizonsTestCase {

	// ---- module exam ----

	@Test
	public void moduleExamMarksEachAnswerAndRecordsTheMark() throws Exception {
		// This member is member 3 on the server, whose record serverRecord(3) reads at the end.
		IndexActivity index = login("carla.diaz@mail.example", "carla123");
		View exam = startExam(index, "Meet the team").getView();
		assertEquals("Question 1", text(exam, R.id.ExamQuestionNo));
		assertEquals("1. How many regional teams does Horizons have?", text(exam, R.id.ExamQuestion));
		// The first question has fewer than four options, so the fourth button is hidden.
		assertEquals(View.GONE, exam.findViewById(R.id.ExamButton4).getVisibility());

		Dialog d = answer(exam, "Four");
		// correctOrNot2 is the mark beside the second option, the one picked.
		assertMark(exam, R.id.correctOrNot2, R.drawable.tick_white);
		// The score counts right answers so far out of the three questions.
		assertDialog(d, "Correct!", "1/3", "There is one team for each of the four regions.", "Next question");
		d.findViewById(R.id.exitDialog).performClick();

		// a wrong answer: the pick is crossed, the right option ticked
		assertEquals("2. Who should you ask about your training plan?", text(exam, R.id.ExamQuestion));
		d = answer(exam, "The help desk");
		// A wrong pick is crossed in white, and the right first option gets the plain tick.
		assertMark(exam, R.id.correctOrNot2, R.drawable.cross_white);
		assertMark(exam, R.id.correctOrNot1, R.drawable.tick);
		assertDialog(d, "Not quite. The right answer is: Your team leader", "1/3",
				"Your team leader owns your training plan.", "Next question");
		d.findViewById(R.id.exitDialog).performClick();

		// The marks of the previous question are cleared on the next one.
		assertEquals(View.GONE, exam.findViewById(R.id.correctOrNot1).getVisibility());
		d = answer(exam, "Monday");
		// On the last question the button reads Submit instead of Next question; closing the
		// dialog ends the exam.
		assertDialog(d, "Correct!", "2/3", "Teams meet every Monday morning.", "Submit");
		d.findViewById(R.id.exitDialog).performClick();

		// 2 of 3 is a mark of 3, a pass: the course page opens at the next module, the module's
		// number in the mark's colour
		View course = page(index, CourseFragment.class).getView();
		assertEquals(PageControl.COURSE_PAGE, PageControl.getCurrentPage());
		View module = waitFor("module row", () -> row(course, "Meet the team"));
		assertEquals(Color.parseColor(ColorManager.getResultColor(3.0)), ((TextView) module.findViewById(R.id.moduleNo)).getCurrentTextColor());
		// Group 1 is the module after the one just passed.
		assertTrue(((ExpandableListView) module.getParent()).isGroupExpanded(1));
		// The lambda gives null until the server holds the scores of module 101; 1001 keys the
		// exam's mark inside it.
		JSONObject scores = waitFor("the mark on the server", () -> serverRecord(3).getJSONObject("moduleScores").optJSONObject("101"));
		assertEquals(3, scores.getInt("1001"));
		// Leaves the next module collapsed again, as closeOpenModule checks.
		closeOpenModule(index);
	}

	@Test
	public void nextExamTimesOutRetriesAndLeavesByBack() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		View exam = startExam(index, "Meet the team").getView();
		// Finishes the first module's exam before the second one is started.
		for (String pick : new String[] {"Four", "Your team leader", "Monday"})
			answer(exam, pick).findViewById(R.id.exitDialog).performClick();
		page(index, CourseFragment.class);

		// the next exam's first question has its clock (timeouts after 30 s; the clock is moved on)
		ExamFragment next = startExam(index, "Our values");
		exam = next.getView();
		assertEquals("1. Which of these is one of our values?", text(exam, R.id.ExamQuestion));
		// 295 ticks of 100 ms is 29.5 s of the 30 s limit, so the time-up dialog follows within
		// half a second.
		setField(next, "timercount", 295);
		Dialog d = dialogWith(R.id.resultWord);
		// At time-up the red bar stands full.
		assertEquals(100, ((ProgressBar) exam.findViewById(R.id.ProgressRed)).getProgress());
		// forced retry: no right option shown, the same question again
		assertDialog(d, "Time is up. The right answer is: Respect", "0/2", "", "Retry");
		assertEquals(View.GONE, exam.findViewById(R.id.correctOrNot2).getVisibility());
		d.findViewById(R.id.exitDialog).performClick();
		// The timed-out question is asked again, with its options usable.
		assertEquals("1. Which of these is one of our values?", text(exam, R.id.ExamQuestion));
		assertTrue(exam.findViewById(R.id.ExamButton1).isEnabled());

		// Back asks, and leaving retakes the exam later: the course page again
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The confirm button shares its id with the view dialogWith looks for.
		dialogWith(R.id.exam_back_confirm).findViewById(R.id.exam_back_confirm).performClick();
		page(index, CourseFragment.class);
		assertEquals(PageControl.COURSE_PAGE, PageControl.getCurrentPage());
		closeOpenModule(index);
	}

	@Test
	public void anAnswerLostOnTheWayIsSentAgainByRetry() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		View exam = startExam(index, "Meet the team").getView();
		answer(exam, "Four").findViewById(R.id.exitDialog).performClick();
		// Only the answer call fails; the other paths still answer.
		server.drop("/study/newanswer");
		found(exam, "Your team leader").performClick();
		Dialog fail = failureDialog();
		server.drop();
		// After the no-argument drop, Reconnect sends the same answer again.
		fail.findViewById(R.id.reconnect).performClick();
		Dialog d = waitFor("result dialog", () -> {
			Dialog shown = ShadowDialog.getLatestDialog();
			return shown.isShowing() && shown.findViewById(R.id.resultWord) != null ? shown : null;
		});
		// 2/3 because the first answer was right as well.
		assertDialog(d, "Correct!", "2/3", "Your team leader owns your training plan.", "Next question");
		d.findViewById(R.id.exitDialog).performClick();
		// The exam moved on by exactly one question, so the resent answer counted once.
		assertEquals("3. Which day is the weekly team meeting?", text(exam, R.id.ExamQuestion));
	}

	@Test
	public void anAnswerTheServerRefusesShowsTheFailureNotAMark() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		View exam = startExam(index, "Meet the team").getView();
		// the session ends elsewhere: the answer's reply is a refusal without the answer's fields
		new URL(server.url() + "study/logout?bi=1&bt=" + Member.token).openStream().close();
		found(exam, "Four").performClick();
		Dialog fail = failureDialog();
		// Still the failure dialog after 200 ms: no result dialog came after it.
		idleFor(200);
		assertSame(fail, ShadowDialog.getLatestDialog());
		// The question stays as it was.
		assertEquals("1. How many regional teams does Horizons have?", text(exam, R.id.ExamQuestion));
	}

	@Test
	public void anExamEndLostOnTheWayIsSentAgainFromTheCoursePage() throws Exception {
		IndexActivity index = login("carla.diaz@mail.example", "carla123");
		View exam = startExam(index, "Meet the team").getView();
		answer(exam, "Four").findViewById(R.id.exitDialog).performClick();
		// One wrong answer gives 2 of 3, the same mark 3 as in the first test.
		answer(exam, "The help desk").findViewById(R.id.exitDialog).performClick();
		Dialog last = answer(exam, "Monday");
		// The end-of-exam call is dropped just before the last dialog is closed, the step that
		// sends it.
		server.drop("/study/end_exam");
		last.findViewById(R.id.exitDialog).performClick();
		page(index, CourseFragment.class);
		// The failure shows up on the course page, and Reconnect sends the end there.
		Dialog fail = failureDialog();
		server.drop();
		fail.findViewById(R.id.reconnect).performClick();
		JSONObject scores = waitFor("the mark on the server", () -> serverRecord(3).getJSONObject("moduleScores").optJSONObject("101"));
		assertEquals(3, scores.getInt("1001"));
		// The loading dialog must close once the resent end is answered.
		waitFor("the loading dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		closeOpenModule(index);
	}

	// ---- workshops ----

	@Test
	public void workshopFromCodeToResult() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		View list = workshops(index);
		tap(list, "Leadership day");
		Dialog verify = dialogWith(R.id.workshop_verify_text);
		((EditText) verify.findViewById(R.id.workshop_verify_text)).setText("WRONG");
		verify.findViewById(R.id.submitverifycode).performClick();
		assertEquals("The verify code is not correct", waitFor("toast", ShadowToast::getTextOfLatestToast));

		// The same verify dialog is reused, now with the accepted code.
		WorkshopExamFragment exam = startWorkshop(index, verify, "Leadership day");
		View v = exam.getView();
		ViewPager pager = ((PagerContainer) v.findViewById(R.id.pager_container)).getViewPager();
		// Three questions, one page each.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, v.findViewById(R.id.Timerll).getVisibility());
		// An answer moves the pager on, here from page 0 to page 1.
		tap(pager, "Removes obstacles");
		assertEquals(1, pager.getCurrentItem());
		tap(pager, "Vague");
		tap(pager, "Every quarter");
		// After the last answer the summary opens without a button press.
		Dialog summary = dialogWith(R.id.submitWsExam);
		assertEquals("You have answered all questions", text(summary, R.id.WsSubmitWarning));

		// back to question 2 from the summary: the other answers are kept
		tap(summary.findViewById(R.id.examQuestionll), "Feedback works best when it is...");
		assertEquals(1, pager.getCurrentItem());
		tap(pager, "Specific");
		// The submit button reopens the summary, now with every question answered.
		v.findViewById(R.id.wsExamSubmitButton).performClick();
		summary = dialogWith(R.id.submitWsExam);
		assertEquals("[Q:1][A good leader mainly...][Answered][Q:2][Feedback works best when it is...][Answered]"
				+ "[Q:3][How often should a team set goals?][Answered]", texts(summary.findViewById(R.id.examQuestionll)));
		summary.findViewById(R.id.submitWsExam).performClick();
		Dialog result = dialogWith(R.id.wsExamResult);
		// All three right.
		assertEquals("3/3", text(result, R.id.wsExamResult));
		result.findViewById(R.id.backtoCourse).performClick();
		page(index, IndexFragment.class);
		// The workshop's intro page now shows the score the server recorded.
		assertTrue(serverPage("study/workshop_intro?wid=11", 1).contains("Your last score: 3/3"));
	}

	@Test
	public void workshopUnansweredAndTimeUp() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		WorkshopExamFragment exam = startWorkshop(index, null, "Leadership day");
		View v = exam.getView();
		ViewPager pager = ((PagerContainer) v.findViewById(R.id.pager_container)).getViewPager();
		tap(pager, "Removes obstacles");
		v.findViewById(R.id.wsExamSubmitButton).performClick();
		// With unanswered questions the summary offers cancel as well.
		Dialog summary = dialogWith(R.id.cancelWsExam);
		assertEquals("[Q:1][A good leader mainly...][Answered][Q:2][Feedback works best when it is...][Not answered]"
				+ "[Q:3][How often should a team set goals?][Not answered]", texts(summary.findViewById(R.id.examQuestionll)));
		summary.findViewById(R.id.cancelWsExam).performClick();

		// the 600 s limit (the clock is moved on): a summary that must be submitted
		setField(exam, "timercount", 5990);
		// 5990 ticks of 100 ms is 599 s, 100 ms before the 600 s limit.
		Dialog overtime = waitFor("time up", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The earlier summary is skipped, so only the new time-up dialog counts.
			return d != summary && d.isShowing() && d.findViewById(R.id.WsSubmitWarning) != null ? d : null;
		});
		assertEquals("Time is up", text(overtime, R.id.WsSubmitWarning));
		// At time-up the summary can only be submitted.
		assertEquals(View.GONE, overtime.findViewById(R.id.cancelWsExam).getVisibility());
		overtime.findViewById(R.id.submitWsExam).performClick();
		// the unanswered ones go as -1: 1 of 3
		assertEquals("1/3", text(dialogWith(R.id.wsExamResult), R.id.wsExamResult));
		// The server keeps the 1/3 as the last score.
		assertTrue(serverPage("study/workshop_intro?wid=11", 1).contains("Your last score: 1/3"));
	}

	@Test
	public void workshopSubmitLostOnTheWayKeepsTheUnansweredOnes() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		View v = startWorkshop(index, null, "Leadership day").getView();
		tap(((PagerContainer) v.findViewById(R.id.pager_container)).getViewPager(), "Removes obstacles");
		server.drop("/study/ws_postAllAns");
		v.findViewById(R.id.wsExamSubmitButton).performClick();
		dialogWith(R.id.submitWsExam).findViewById(R.id.submitWsExam).performClick();
		// The failure is only confirmed; no retry.
		failureDialog().findViewById(R.id.confirm_connection_fail).performClick();
		// the user stays on the exam: the questions not answered are still shown so
		v.findViewById(R.id.wsExamSubmitButton).performClick();
		assertEquals("[Q:1][A good leader mainly...][Answered][Q:2][Feedback works best when it is...][Not answered]"
				+ "[Q:3][How often should a team set goals?][Not answered]", texts(dialogWith(R.id.cancelWsExam).findViewById(R.id.examQuestionll)));
	}

	@Test
	public void workshopBackLeavesTheExamAndItsClock() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		WorkshopExamFragment exam = startWorkshop(index, null, "Leadership day");
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog back = dialogWith(R.id.ws_back);
		back.findViewById(R.id.ws_back).performClick();
		page(index, IndexFragment.class);
		assertEquals(PageControl.INDEX, PageControl.getCurrentPage());
		// the left exam's clock is stopped: no time-up dialog over the index
		setField(exam, "timercount", 5990);
		idleFor(800);
		// The latest dialog is not a submit summary.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.WsSubmitWarning));
	}

	@Test
	public void workshopSubmittedElsewhereShowsTheServersReason() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		WorkshopExamFragment exam = startWorkshop(index, null, "Leadership day");
		// the same member hands the exam in from another device first
		serverPage("study/ws_postAllAns?wid=11&qMap=%7B%7D", 1);
		exam.getView().findViewById(R.id.wsExamSubmitButton).performClick();
		dialogWith(R.id.submitWsExam).findViewById(R.id.submitWsExam).performClick();
		Dialog error = dialogWith(R.id.ws_back_dialog_content);
		// The decor view has a handler only once the dialog's window is attached.
		waitFor("error dialog on the screen", () -> error.getWindow().getDecorView().getHandler() != null);
		// The dialog runs on the main looper, so it was shown from the UI thread.
		assertSame(Looper.getMainLooper(), error.getWindow().getDecorView().getHandler().getLooper());
		assertEquals("Error", text(error, R.id.ws_back_dialog_title));
		assertEquals("This exam was not started. Please start it again.", text(error, R.id.ws_back_dialog_content));
		// Without cancel, ws_back is the only way out, and it leads to the index.
		assertEquals(View.GONE, error.findViewById(R.id.ws_back_cancel).getVisibility());
		error.findViewById(R.id.ws_back).performClick();
		page(index, IndexFragment.class);
		assertEquals(PageControl.INDEX, PageControl.getCurrentPage());
	}

	// ---- results ----

	@Test
	public void courseResultsAndPrivacy() throws Exception {
		IndexActivity index = login("carla.diaz@mail.example", "carla123");
		// Child 1 of the menu's group 1 is the course results.
		menu(index, 1);
		View v = page(index, CourseResultFragment.class).getView();
		// The total is the sum of the two: 4 + 2 = 6.
		assertEquals("Compulsory credits required: 4\nElective credits required: 2\nTotal credits required: 6",
				text(v, R.id.orgCourseDetail));
		ExpandableListView list = (ExpandableListView) v.findViewById(R.id.courseResultEL);
		assertEquals("[Compulsory courses][Finished:][0][credits][(4)]", texts(row(list, "Compulsory courses")));
		assertEquals("[Welcome to Horizons][0]", texts(row(list, "Welcome to Horizons")));
		assertEquals("[Elective courses][Finished:][1][credits][(2)]", texts(row(list, "Elective courses")));
		assertEquals("[Customer care][1]", texts(row(list, "Customer care")));

		v.findViewById(R.id.privacy).performClick();
		ExpandableListView privacy = (ExpandableListView) page(index, PrivacyFragment.class).getView().findViewById(R.id.privacyEL);
		// Unchecked means public on the server at the start.
		ToggleButton toggle = (ToggleButton) waitFor("rows", () -> row(privacy, "Customer care")).findViewById(R.id.privacyToggleButton);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		// Checking it stores Y for course 102 in coursePrivateSetting.
		assertEquals("Y", waitFor("private", () -> privacy(3, "102", "Y")));
		assertEquals("Open", waitFor("toggle", () -> toggle.isChecked() ? toggle.getText() : null).toString());
		toggle.performClick();
		// A second click turns it back to N.
		assertEquals("N", waitFor("public", () -> privacy(3, "102", "N")));
		assertEquals("Close", waitFor("toggle", () -> toggle.isChecked() ? null : toggle.getText()).toString());
	}

	@Test
	public void aPrivacyChangeThatFailsClosesTheLoadingDialog() throws Exception {
		IndexActivity index = login("carla.diaz@mail.example", "carla123");
		menu(index, 1);
		page(index, CourseResultFragment.class).getView().findViewById(R.id.privacy).performClick();
		ExpandableListView privacy = (ExpandableListView) page(index, PrivacyFragment.class).getView().findViewById(R.id.privacyEL);
		ToggleButton toggle = (ToggleButton) waitFor("rows", () -> row(privacy, "Customer care")).findViewById(R.id.privacyToggleButton);
		// The dialog shown before the click, so the wait below needs a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		server.drop("/study/update_private"); // the network fails
		toggle.performClick();
		waitFor("the loading dialog to close", () -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		// The failed call leaves the toggle as it was.
		assertFalse(toggle.isChecked()); // still public
	}

	@Test
	public void averagePoints() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		// Child 0 is the average points.
		menu(index, 0);
		View v = page(index, AveragePointFragment.class).getView();
		assertEquals("Alice Chen", text(v, R.id.username));
		assertEquals("4.00", text(v, R.id.userGPA));
		// 4 stars of 5; one block (one passed exam)
		for (int i = 1; i <= 5; i++)
			assertEquals("star" + i, i <= 4, imageOf(v, "star" + i) == R.drawable.y_star);
		assertEquals(R.drawable.yellow_bg, imageOf(v, "block201"));
		// Block 202 has no drawable.
		assertEquals(0, imageOf(v, "block202"));
		assertQuitsOnLeaving(index, AveragePointFragment.class);
	}

	@Test
	public void rankingMarksOwnRow() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		// Child 2 is the ranking.
		menu(index, 2);
		View v = page(index, RankingFragment.class).getView();
		assertEquals("Alice Chen", text(v, R.id.usernametop));
		assertEquals("2", text(v, R.id.selfRank));
		assertEquals("GPA: 4.0\nCourses taken: 0", text(v, R.id.userGPA));
		ListView list = (ListView) v.findViewById(R.id.rankingListView);
		assertEquals(4, list.getAdapter().getCount());
		String[] names = {"Brian Lee", "Alice Chen", "Carla Diaz", "Dan Ford"};
		for (int i = 0; i < 4; i++) {
			View cell = list.getAdapter().getView(i, null, list);
			// Ranks are shown in two digits, 01 to 04.
			assertEquals("0" + (i + 1), text(cell, R.id.userRanking));
			assertEquals(names[i], text(cell, R.id.personname));
			ColorDrawable bg = (ColorDrawable) cell.findViewById(R.id.ranking_cell_LL).getBackground();
			// Only the own row, index 1, has the grey background 0xffcecbc4.
			assertEquals(names[i], i == 1, bg != null && bg.getColor() == 0xffcecbc4);
		}
		// the own row's view, recycled for the next rank, is drawn plain
		View own = list.getAdapter().getView(1, null, list);
		View next = list.getAdapter().getView(2, own, list);
		// A recycled own row gets a transparent background and a text colour other than white
		// again.
		assertEquals(0, ((ColorDrawable) next.findViewById(R.id.ranking_cell_LL).getBackground()).getAlpha());
		assertNotEquals(Color.WHITE, ((TextView) next.findViewById(R.id.personname)).getCurrentTextColor());
		assertQuitsOnLeaving(index, RankingFragment.class);
	}

	@Test
	public void achievementsDrawTheSpiderList() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		// Child 7 is the achievements.
		menu(index, 7);
		ViewGroup hex = (ViewGroup) page(index, AchevingFragment.class).getView().findViewById(R.id.hexFL);
		assertTrue(hex.getChildAt(0) instanceof HexagonView);
		assertTrue(hex.getChildAt(1) instanceof StatusView);
		// the member's polygon on a 320 px wide screen: centre x 160, inner length 21; its first
		// vertex at 21 × (1 + Achiever), Achiever 4.0 (her GPA), the next at 21 × (1 + Perfectionist 0)
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		hex.getChildAt(1).draw(canvas);
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		java.util.List<ShadowPath.Point> points = ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(0))).getPoints();
		// 160 + 21 × (1 + 4.0) = 265.
		assertEquals(160 + 21 * 5, points.get(0).getX(), 0.01);
		// 160 + 21 × (1 + 0) × 0.5 = 170.5; the 0.5 is the x share of a vertex 60 degrees round
		// from the first.
		assertEquals(160 + 21 * 0.5, points.get(1).getX(), 0.01);
		assertQuitsOnLeaving(index, AchevingFragment.class);
	}

	// ---- helpers ----

	/** Clicks the side menu's group 1 entry at that child position, as a user does. */
	static void menu(IndexActivity index, int child) {
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		// Expanded first so the child has a position in the flat list.
		menu.expandGroup(1);
		// Turns the packed (group 1, child) position into the list's flat position; no row view is
		// passed.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), 0);
	}

	/** The page's worker thread quits once the user goes on to the course list. */
	static void assertQuitsOnLeaving(IndexActivity index, Class<? extends Fragment> type) throws Exception {
		// Takes the page's worker before leaving, since the page is gone afterwards.
		Thread worker = worker(page(index, type));
		// Child 3 leads to an IndexFragment, the page waited for next.
		menu(index, 3);
		page(index, IndexFragment.class);
		waitQuit(java.util.Arrays.asList(worker));
	}

	/** The page shown in the content area once it is of that type. */
	static <F extends Fragment> F page(IndexActivity index, Class<F> type) throws Exception {
		return waitFor(type.getSimpleName(), () -> {
			Fragment f = index.getSupportFragmentManager().findFragmentById(R.id.content);
			// Null until the content area holds a fragment of that type with its view made.
			return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
		});
	}

	/** From the index: folder "New this month", course "Welcome to Horizons", the module's group, its exam icon. */
	static ExamFragment startExam(IndexActivity index, String module) throws Exception {
		// Already on a course page, the folder steps are skipped.
		if (!(index.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CourseFragment)) {
			ListView folders = (ListView) page(index, IndexFragment.class).getView().findViewById(R.id.indexListView);
			// The folder with id 3 is clicked at i + 1, one position past its index in
			// Folder.tempFolder.
			for (int i = 0; i < Folder.tempFolder.size(); i++)
				if (Folder.tempFolder.get(i).getFolderId() == 3)
					folders.performItemClick(null, i + 1, 0);
			((ListView) page(index, InviFragment.class).getView().findViewById(R.id.dragSortListView1)).performItemClick(null, 1, 0);
		}
		CourseFragment course = page(index, CourseFragment.class);
		View title = waitFor(module, () -> found(course.getView(), module));
		View group = title;
		while (!(group.getParent() instanceof ExpandableListView)) group = (View) group.getParent();
		ExpandableListView modules = (ExpandableListView) group.getParent();
		int flat = modules.getPositionForView(group);
		// Clicked only when collapsed, since a click on an expanded group closes it.
		if (!modules.isGroupExpanded(ExpandableListView.getPackedPositionGroup(modules.getExpandableListPosition(flat))))
			modules.performItemClick(group, flat, 0);
		View icon = waitFor("exam icon", () -> {
			// The first child row is at flat + 1; getChildAt counts only visible rows, hence the
			// offset.
			View row = modules.getChildAt(flat + 1 - modules.getFirstVisiblePosition());
			View e = row == null ? null : row.findViewById(R.id.module_exam);
			return e != null && e.isShown() ? e : null;
		});
		icon.performClick();
		return waitFor("exam", () -> {
			Fragment f = index.getSupportFragmentManager().findFragmentById(R.id.content);
			// Waits until the first question's text is filled in too.
			return f instanceof ExamFragment && f.getView() != null && !text(f.getView(), R.id.ExamQuestion).isEmpty() ? (ExamFragment) f : null;
		});
	}

	/** Closes the open module at a test's end. */
	static void closeOpenModule(IndexActivity index) throws Exception {
		View module = waitFor("module row", () -> row(page(index, CourseFragment.class).getView(), "Our values"));
		ExpandableListView modules = (ExpandableListView) module.getParent();
		// "Our values" is group 1; clicking the open group closes it.
		modules.performItemClick(module, modules.getPositionForView(module), 0);
		assertFalse(modules.isGroupExpanded(1));
		idleFor(200);
	}

	/** Taps the option with that text and returns the result dialog the app then shows. */
	static Dialog answer(View exam, String option) throws Exception {
		// Kept so that a dialog shown earlier is not taken as the result.
		Dialog before = ShadowDialog.getLatestDialog();
		found(exam, option).performClick();
		return waitFor("result dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d.isShowing() && d.findViewById(R.id.resultWord) != null ? d : null;
		});
	}

	static void assertDialog(Dialog d, String word, String score, String explanation, String button) {
		assertEquals(word, text(d, R.id.resultWord));
		assertEquals(score, text(d, R.id.examResultScore));
		assertEquals(explanation, text(d, R.id.explanationDetail));
		assertEquals(button, text(d, R.id.retakeOrNext));
	}

	static void assertMark(View exam, int id, int drawable) {
		ImageView mark = (ImageView) exam.findViewById(id);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The drawable must come from that resource id.
		assertEquals(drawable, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	/** The workshop list, from the side menu's Workshops entry. */
	static View workshops(IndexActivity index) throws Exception {
		menu(index, 3);
		return waitFor("workshop list", () -> {
			Fragment f = index.getSupportFragmentManager().findFragmentById(R.id.content);
			// The arguments tell this IndexFragment apart from one shown without any.
			return f instanceof IndexFragment && f.getArguments() != null && f.getView() != null ? f.getView() : null;
		});
	}

	/** Enters the code in the verify dialog (opened from the workshop list when null), checks the details page, starts. */
	static WorkshopExamFragment startWorkshop(IndexActivity index, Dialog verify, String title) throws Exception {
		if (verify == null) {
			tap(workshops(index), title);
			verify = dialogWith(R.id.workshop_verify_text);
		}
		((EditText) verify.findViewById(R.id.workshop_verify_text)).setText("LEAD2024");
		verify.findViewById(R.id.submitverifycode).performClick();
		View detail = page(index, WorkshopDetailFragment.class).getView();
		assertEquals(title, text(detail, R.id.ws_title));
		// The intro page is loaded for workshop 11 with member 1's credentials.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.ws_detail)).getLastLoadedUrl().contains("/study/workshop_intro?wid=11&bi=1&bt="));
		detail.findViewById(R.id.ws_start).performClick();
		return page(index, WorkshopExamFragment.class);
	}

	/** Taps the view showing that text, or the nearest of its parents that listens to clicks. */
	static void tap(View root, String text) throws Exception {
		View v = waitFor(text, () -> found(root, text));
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		idleFor(50);
	}

	static View found(View root, String text) {
		ArrayList<View> views = new ArrayList<>();
		// Android's text search matches case-insensitive containment, so only an exact match is
		// returned.
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : views)
			if (((TextView) v).getText().toString().equals(text)) return v;
		return null;
	}

	static Dialog dialogWith(int id) throws Exception {
		return waitFor("dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
		});
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The visible texts under the view, each in brackets. */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// A hidden or gone view is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		// A ToggleButton's own text is left out.
		if (v instanceof TextView && !(v instanceof ToggleButton)) b.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}

	/** The list row that shows that text (null while there is none). */
	static View row(View list, String text) {
		View v = found(list, text);
		while (v != null && !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
		return v;
	}

	/** The drawable resource an ImageView found by id name shows (0 for none). */
	static int imageOf(View root, String idName) {
		// Looks the id up by name, as in star1 to star5 or block201.
		ImageView image = (ImageView) root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Moves a screen's clock on (the exam and workshop timers count 100 ms ticks). */
	static void setField(Object target, String name, int value) throws Exception {
		// getDeclaredField finds only fields declared on the target's own class, not inherited
		// ones.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(target, value);
	}

	/** A plain read of the member's record on the server (API/users/<id>.json), with a fresh token. */
	static JSONObject serverRecord(int memberId) throws Exception {
		// The "?x" gives serverPage a query to join with &, e.g.
		// API/users/3.json?x&bi=3&bt=<token>.
		return new JSONObject(serverPage("API/users/" + memberId + ".json?x", memberId));
	}

	static String privacy(int memberId, String cid, String value) throws Exception {
		String v = serverRecord(memberId).getJSONObject("coursePrivateSetting").getString(cid);
		// Null unless the stored value matches, so a waitFor around it waits for the change.
		return v.equals(value) ? v : null;
	}

	/** GETs that server path as that member. */
	static String serverPage(String call, int memberId) throws Exception {
		// A new token is issued for each call.
		URL url = new URL("http://127.0.0.1:" + server.port() + "/" + call + "&bi=" + memberId + "&bt=" + server.issueToken(memberId));
		try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
			// With \A as the delimiter, the whole reply comes back as one token.
			return in.useDelimiter("\\A").next();
		}
	}
}
