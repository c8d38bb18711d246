/*
 * Drives IndexActivity the way a user does after logging in, and checks both what the screen shows
 * and what the backend server recorded. The helpers open a page by running an action and then
 * polling until a new fragment with a created view fills the content area. They read list rows by
 * inflating them through the list's adapter. They also call the server directly with a token
 * issued for a member, as a second device would, to read likes, bookmarks, profiles and usage
 * logs. Every test begins with login(), after the base class's freshStart has reset the server and
 * the app's static page state. Tests that replace other statics either restore them or set them
 * again before use.
 */
package valrilio.horizons;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import androidx.test.platform.app.InstrumentationRegistry;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import shared.ui.actionscontentview.ActionsContentView;

import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.TmpMember;
import valrilio.horizons.utils.UpdateUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * IndexActivity's jobs as login opens it: side menu, keyword search, folders and drag order, course
 * pages, background refresh and log upload, logout, info pages, notification centre.
 */
public class IndexTest extends HorizonsTestCase {

	// ---- helpers ----

	/** Does the action, then waits for a new page of that type in the content area. */
	static <T extends Fragment> T open(IndexActivity index, Class<T> type, Runnable action) throws Exception {
		// The fragment shown before the action is kept so the wait only accepts a different
		// instance; the check is by identity, so an IndexFragment replaced by another
		// IndexFragment (a sub-folder, or going back up) still counts as a new page.
		Fragment before = index.getSupportFragmentManager().findFragmentById(R.id.content);
		action.run();
		// Returning null keeps waitFor polling, for at most 20 seconds; a non-null view means the
		// page's layout exists and rows can be read from it.
		return waitFor(type.getSimpleName(), () -> {
			Fragment f = index.getSupportFragmentManager().findFragmentById(R.id.content);
			return f != before && type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
		});
	}

	/** The index page login opens. */
	static IndexFragment home(IndexActivity index) throws Exception {
		// Unlike open, no earlier fragment is compared, so an IndexFragment that is already
		// showing is returned at once.
		return waitFor("the index", () -> {
			Fragment f = index.getSupportFragmentManager().findFragmentById(R.id.content);
			return f instanceof IndexFragment && f.getView() != null ? (IndexFragment) f : null;
		});
	}

	/** Taps a side-menu entry: a group header (child -1) or a child row. */
	static void menu(IndexActivity index, int group, int child) {
		ExpandableListView elv = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		// The flat position counts every visible group header and every expanded child above the
		// entry, so the same group and child give a different flat index depending on which groups
		// are expanded.
		int flat = elv.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child));
		// getChildAt indexes only the rows on screen, so the first visible position is subtracted;
		// for example flat 5 with rows scrolled to first visible 2 is on-screen child 3.
		elv.performItemClick(elv.getChildAt(flat - elv.getFirstVisiblePosition()), flat, 0);
	}

	/** The texts of one view id in a list's rows as its adapter draws them, from row `from` on. */
	static String rows(ListView list, int from, int id) {
		// Rows are inflated through the adapter with no convertView, so rows that are off screen
		// are read as well.
		ListAdapter a = list.getAdapter();
		StringBuilder b = new StringBuilder();
		// Texts are joined with "|"; most callers start from row 1 because row 0 of the folder
		// lists is the header that holds the menu button.
		for (int i = from; i < a.getCount(); i++)
			b.append(i > from ? "|" : "").append(((TextView) a.getView(i, null, list).findViewById(id)).getText());
		return b.toString();
	}

	static ListView list(Fragment page, int id) {
		return (ListView) page.getView().findViewById(id);
	}

	static void tap(ListView list, int row) {
		// The same offset from the first visible row as in menu() turns the adapter position into
		// an on-screen child.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
	}

	static boolean back(IndexActivity index) {
		// The result is onKeyDown's own; on the index it is true and the exit dialog opens.
		return index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The user leaves the app and comes back to it. */
	static void leaveAndReturn(IndexActivity index) {
		// Pause and then resume; the refresh and log-upload tests below wait for server-side
		// effects after this pair of calls.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(index);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(index);
	}

	static String text(IndexActivity index, int id) {
		return ((TextView) index.findViewById(id)).getText().toString();
	}

	/** A call to the server as the member's other device makes it (GET with a query, or POST with a form). */
	static JSONObject call(int memberId, String path, String form) throws Exception {
		// The token comes from the server for this member. For GET the auth pair is put into the
		// query, and for POST it goes in front of the form body. For example, call(1,
		// "API/likes.json", null) requests "API/likes.json?bi=1&bt=" followed by the token.
		String auth = "bi=" + memberId + "&bt=" + server.issueToken(memberId);
		return new JSONObject(fetch(form == null ? path + "?" + auth : path, form == null ? null : auth + "&" + form));
	}

	/** The server's answer, whatever its status. */
	static String fetch(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		if (form != null) {
			// Writing a body through the output stream makes HttpURLConnection send a POST.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Status 400 and above is read from the error stream, so an error body such as the logout
		// test's "Please log in again" is returned rather than thrown.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// body as one token.
			return s.useDelimiter("\\A").next();
		}
	}

	/**
	 * actionId is compared as a string so the match holds whatever numeric type the log map holds;
	 * the id must match exactly, so logged(232, "") accepts only entries whose id is empty.
	 */
	static boolean logged(int actionId, String id) {
		for (Map<String, Object> l : server.logs())
			if (String.valueOf(actionId).equals(String.valueOf(l.get("actionId"))) && id.equals(l.get("id")))
				return true;
		return false;
	}

	// ---- job 1: side menu ----

	@Test
	public void sideMenuOpensEachPageAndBackAsksToExit() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		IndexFragment home = home(index);
		ListView folders = list(home, R.id.indexListView);
		// The header is inflated from the adapter's row 0 and clicked there; each click toggles
		// the side menu open or closed.
		View header = folders.getAdapter().getView(0, null, folders).findViewById(R.id.leftmenuimage);
		header.performClick();
		assertTrue(IndexActivity.viewActionsContentView.isActionsShown());
		header.performClick();
		assertFalse(IndexActivity.viewActionsContentView.isActionsShown());

		// Each entry is the group, the child (-1 for the group header itself) and the page class
		// expected; the last entry taps the header of group 0 and comes back to the home index.
		Object[][] entries = { { 1, 0, AveragePointFragment.class }, { 1, 1, CourseResultFragment.class },
				{ 1, 2, RankingFragment.class }, { 1, 3, IndexFragment.class }, { 1, 4, LanguageSettingFragment.class },
				{ 1, 5, PersonalSettingFragment.class }, { 1, 6, NotificationCenterFragment.class },
				{ 1, 7, AchevingFragment.class }, { 3, 0, TermAndConditionFragment.class },
				{ 3, 1, TermAndConditionFragment.class }, { 3, 2, TermAndConditionFragment.class }, { 0, -1, IndexFragment.class } };
		for (Object[] e : entries) {
			index.findViewById(R.id.leftmenuimage).performClick(); // each page's header button opens the menu
			assertTrue(IndexActivity.viewActionsContentView.isActionsShown());
			// The array holds Objects, so the class needs an unchecked cast.
			@SuppressWarnings("unchecked")
			Fragment page = open(index, (Class<Fragment>) e[2], () -> menu(index, (Integer) e[0], (Integer) e[1]));
			// The menu closes after the page opens, so the loop waits for that before the next
			// header click opens it again.
			waitFor("the menu to close", () -> !IndexActivity.viewActionsContentView.isActionsShown());
			// The entry values are boxed Integers, so equals(1) and equals(3) select the group 1,
			// child 3 entry.
			if (e[0].equals(1) && e[1].equals(3))
				assertEquals("Leadership day|Safety briefing", rows(list(page, R.id.indexListView), 1, R.id.indexTitle));
		}
		// After the group 0 header the content is the home index, which shows the six top folders
		// in their seeded order.
		assertEquals("My courses|New this month|Library|Compulsory|Elective|My favourites",
				rows(list(index.getSupportFragmentManager().findFragmentById(R.id.content), R.id.indexListView), 1, R.id.indexTitle));

		// Back on the index shows the exit dialog instead of leaving; cancel closes it and the
		// activity stays.
		assertTrue(back(index));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertNotNull(exit.findViewById(R.id.exit));
		exit.findViewById(R.id.cancelexit).performClick();
		assertFalse(exit.isShowing());
	}

	@Test
	public void aMenuRowReusedForAnotherGroupShowsItsPictureAndArrow() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		ExpandableListAdapter groups = menu.getExpandableListAdapter();
		for (int group = 1; group <= 2; group++) { // the member with her picture, the keywords with their icon
			// Row 0's view is passed as convertView for groups 1 and 2 to mimic a recycled row;
			// the adapter has to make the hidden frame, picture and arrow visible again, not keep
			// them as the recycled row left them.
			View indexRow = groups.getGroupView(0, false, null, menu); // the index's row: no picture, no arrow
			View row = groups.getGroupView(group, false, indexRow, menu); // the same row as the list scrolls
			assertEquals(View.VISIBLE, row.findViewById(R.id.groupPicFL).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.groupPic).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.imageView1).getVisibility());
		}
	}

	@Test
	public void pagesThatALoaderOpensChangeOnTheMainThread() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		// The static layout is kept so the finally block can put it back; freshStart does not
		// reset this field.
		ActionsContentView menuLayout = IndexActivity.viewActionsContentView;
		List<Looper> callers = new CopyOnWriteArrayList<Looper>();
		// The subclass records the looper of each showContent call, while still doing the real
		// work through super.
		IndexActivity.viewActionsContentView = new ActionsContentView(index) {
			@Override
			public void showContent() { // the side-menu layout is a view: the main thread's alone
				callers.add(Looper.myLooper());
				super.showContent();
			}
		};
		try {
			open(index, RankingFragment.class, () -> menu(index, 1, 2)); // the ranking is loaded on the worker
		} finally {
			IndexActivity.viewActionsContentView = menuLayout;
		}
		// Exactly one call is expected, and it must come from the main looper.
		assertEquals(Arrays.asList(Looper.getMainLooper()), callers);
	}

	// ---- job 2: keyword search and own keyword bookmarks ----

	@Test
	public void keywordSearchAndOwnBookmarksOpenTheKeywordPage() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		((EditText) index.findViewById(R.id.searchKeyWord)).setText("Val");
		// Typing into the search field shows the keyword list and hides the side menu.
		ListView found = (ListView) index.findViewById(R.id.searchKeywordlv);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.expandableListView1).getVisibility());
		// The keyword list has no header row, so reading starts at row 0.
		assertEquals("Values", rows(found, 0, R.id.tvPlayerName));
		ShowBookmarkFragment keyword = open(index, ShowBookmarkFragment.class, () -> tap(found, 0));
		assertEquals("Values", text(index, R.id.bookmarkTitle));
		assertEquals("The principles that guide our decisions.", text(index, R.id.bookmarkDescription));

		// Cancelling the search swaps the two lists back.
		index.findViewById(R.id.cancelSearchKeyWord).performClick();
		assertEquals(View.GONE, found.getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.expandableListView1).getVisibility());
		menu(index, 2, -1); // the keyword group opens on the member's own bookmarks
		open(index, ShowBookmarkFragment.class, () -> menu(index, 2, 0));
		assertEquals("Teamwork", text(index, R.id.bookmarkTitle));
		assertEquals("Working together towards a shared goal.", text(index, R.id.bookmarkDescription));
	}

	// ---- job 3: folders, sub-folders, course list, drag order ----

	@Test
	public void foldersOpenAndTheDraggedOrderIsKeptAndLogged() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		// Each folder's course count, in the order of the titles asserted in the side-menu test.
		assertEquals("1|2|2|2|2|1", rows(folders, 1, R.id.indexCount));
		// Row 3 is the third folder, Library, because row 0 is the header.
		ListView library = list(open(index, IndexFragment.class, () -> tap(folders, 3)), R.id.indexListView);
		assertEquals("Sales skills|Products and history", rows(library, 1, R.id.indexTitle));
		InviFragment courses = open(index, InviFragment.class, () -> tap(library, 2));
		assertEquals("Product range|Company history", rows(list(courses, R.id.dragSortListView1), 1, R.id.courseTitle));
		// Back from a course list goes up one folder level, and back again returns to the top
		// index.
		ListView up = list(open(index, IndexFragment.class, () -> back(index)), R.id.indexListView);
		assertEquals("Sales skills|Products and history", rows(up, 1, R.id.indexTitle));
		ListView home = list(open(index, IndexFragment.class, () -> back(index)), R.id.indexListView);

		((DragSortListView) home).moveItem(3, 1); // Library dragged to the top
		assertEquals("Library|My courses|New this month|Compulsory|Elective|My favourites", rows(home, 1, R.id.indexTitle));
		// Row 1 is now Library and still opens Library's sub-folders, so the dragged order moves
		// the folders themselves and not just their titles.
		ListView reopened = list(open(index, IndexFragment.class, () -> tap(home, 1)), R.id.indexListView);
		assertEquals("Sales skills|Products and history", rows(reopened, 1, R.id.indexTitle));

		leaveAndReturn(index);
		// The logged id lists folder ids in their new order. Library, id 4, leads, so the seeded
		// order was 1,3,4,5,6,2; this matches the folder view of "New this month" being logged as
		// id 3 in the refresh test.
		waitFor("the folder order in the logs", () -> logged(402, "{\"0\":[4,1,3,5,6,2]}"));
	}

	@Test
	public void foldersCourseListsAndCoursePagesLeftEndTheirWorkerThreads() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		// The worker of each page is read while that page is still open; waitQuit then checks that
		// all three end once the pages have been left.
		Thread folder = worker(open(index, IndexFragment.class, () -> tap(folders, 3))); // Library
		ListView again = list(open(index, IndexFragment.class, () -> back(index)), R.id.indexListView);
		InviFragment month = open(index, InviFragment.class, () -> tap(again, 2));
		Thread course = worker(open(index, CourseFragment.class, () -> tap(list(month, R.id.dragSortListView1), 1)));
		open(index, IndexFragment.class, () -> back(index));
		waitQuit(Arrays.asList(folder, worker(month), course));
	}

	@Test
	public void aWorkshopWhoseQuestionsCannotBeReadLeavesItsCodeDialog() throws Exception {
		// This member logs in with an e-mail address instead of an employee id.
		IndexActivity index = login("carla.diaz@mail.example", "carla123");
		home(index);
		IndexFragment workshops = open(index, IndexFragment.class, () -> menu(index, 1, 3));
		assertEquals("Safety briefing|Customer promise", rows(list(workshops, R.id.indexListView), 1, R.id.indexTitle));
		ExamsTest.tap(workshops.getView(), "Customer promise"); // its one question has two options, fewer than the app reads
		Dialog verify = ExamsTest.dialogWith(R.id.workshop_verify_text);
		((EditText) verify.findViewById(R.id.workshop_verify_text)).setText("CARE5");
		verify.findViewById(R.id.submitverifycode).performClick();
		// After the submit, the latest dialog is the loading dialog; once it closes, the code
		// dialog is still open and the workshop list is still the page shown.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		assertTrue(verify.isShowing());
		assertSame(workshops, index.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	// ---- job 4: course pages, like and favourites ----

	@Test
	public void coursePagesLikeAndKeepFavourites() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		// Row 2 is "New this month".
		InviFragment month = open(index, InviFragment.class, () -> tap(folders, 2));
		assertEquals("Welcome to Horizons|Customer care", rows(list(month, R.id.dragSortListView1), 1, R.id.courseTitle));
		CourseFragment course = open(index, CourseFragment.class, () -> tap(list(month, R.id.dragSortListView1), 1));
		assertEquals("3", text(index, 700000));
		View like = (View) index.findViewById(800000).getParent();
		like.performClick();
		waitFor("the unlike", () -> text(index, 700000).equals("2"));
		// The server's like count for course 101, read as member 1, must follow the count shown on
		// the page.
		assertEquals(2, call(1, "API/likes.json", null).getInt("101"));
		like.performClick();
		waitFor("the like", () -> text(index, 700000).equals("3"));
		assertEquals(3, call(1, "API/likes.json", null).getInt("101"));

		// the star of the first course tapped twice, then a swipe to the next one before the server answers
		View star = (View) index.findViewById(900000).getParent();
		star.performClick();
		star.performClick();
		ViewPager pager = ((PagerContainer) course.getView().findViewById(R.id.CoursepagerContainer)).getViewPager();
		pager.setCurrentItem(1);
		// The star is disabled while its request runs; enabled again means the server has
		// answered.
		waitFor("the favourite", () -> index.findViewById(900000).isEnabled());
		// The two quick taps count as one: 101 is added once, after 102, which was the only
		// bookmark in the seeded profile.
		assertEquals("[102,101]", call(1, "API/users/1.json", null).getJSONArray("bookmarkedCourses").toString());
		ListView home = list(open(index, IndexFragment.class, () -> back(index)), R.id.indexListView);
		// The favourites count moves from 1 to 2.
		assertEquals("1|2|2|2|2|2", rows(home, 1, R.id.indexCount));
		ListView favourites = list(open(index, InviFragment.class, () -> tap(home, 6)), R.id.dragSortListView1);
		assertEquals("Customer care|Welcome to Horizons", rows(favourites, 1, R.id.courseTitle));

		// Row 2 of the favourites is "Welcome to Horizons", the course just added.
		open(index, CourseFragment.class, () -> tap(favourites, 2));
		((View) index.findViewById(900001).getParent()).performClick();
		waitFor("the removal", () -> index.findViewById(900001).isEnabled());
		// Only 102 is left as a bookmark after the removal.
		assertEquals("[102]", call(1, "API/users/1.json", null).getJSONArray("bookmarkedCourses").toString());
		ListView left = list(open(index, InviFragment.class, () -> back(index)), R.id.dragSortListView1);
		assertEquals("Customer care", rows(left, 1, R.id.courseTitle));
	}

	@Test
	public void aLikeAnsweredAfterTheCoursePageIsLeftIsRecorded() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		InviFragment month = open(index, InviFragment.class, () -> tap(folders, 2));
		open(index, CourseFragment.class, () -> tap(list(month, R.id.dragSortListView1), 1));
		((View) index.findViewById(800000).getParent()).performClick(); // unlike "Welcome to Horizons"
		// The server is polled directly, with its own 20-second deadline, so the test leaves the
		// page only after the server has counted the unlike and while the app may still be waiting
		// for its answer.
		for (long end = System.currentTimeMillis() + 20000; call(1, "API/likes.json", null).getInt("101") != 2; Thread.sleep(20))
			assertTrue("the unlike on the server", System.currentTimeMillis() < end);
		back(index); // and leave before the answer comes
		// Pending transactions are run so the course page is really removed before the app's
		// answer arrives.
		index.getSupportFragmentManager().executePendingTransactions();
		waitFor("the unlike in the app", () -> !Member.likedCourses.contains(101));
	}

	@Test
	public void aLikeAndAStarTappedOnTwoPagesGoToTheirOwnCourses() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		InviFragment month = open(index, InviFragment.class, () -> tap(folders, 2));
		CourseFragment course = open(index, CourseFragment.class, () -> tap(list(month, R.id.dragSortListView1), 1));
		// The like count of 102 is kept to show later that the unlike went only to 101.
		int otherLikes = call(1, "API/likes.json", null).getInt("102");
		// the page's worker is still busy with an earlier request while the user taps on two pages
		Field worker = CourseFragment.class.getDeclaredField("mThreadHandler");
		worker.setAccessible(true);
		// The runnable posted next blocks the page's worker handler until the latch opens, so both
		// taps queue behind it and run only after countDown.
		CountDownLatch busy = new CountDownLatch(1);
		((Handler) worker.get(course)).post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		((View) index.findViewById(800000).getParent()).performClick(); // unlike "Welcome to Horizons"
		((View) index.findViewById(900001).getParent()).performClick(); // unstar "Customer care" on the next page
		busy.countDown();
		waitFor("both answers", () -> index.findViewById(800000).isEnabled() && index.findViewById(900001).isEnabled());
		// 101 lost its like, 102's likes are unchanged, and its star removed 102, the only
		// bookmark; the page shows the new count of 2.
		assertEquals(2, call(1, "API/likes.json", null).getInt("101"));
		assertEquals(otherLikes, call(1, "API/likes.json", null).getInt("102"));
		assertEquals("[]", call(1, "API/users/1.json", null).getJSONArray("bookmarkedCourses").toString());
		assertEquals("2", text(index, 700000));
	}

	@Test
	public void removingTheLastFavouriteLeavesForTheIndex() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		// Row 6 is My favourites, which holds only course 102 in the seeded data.
		InviFragment favourites = open(index, InviFragment.class, () -> tap(folders, 6));
		open(index, CourseFragment.class, () -> tap(list(favourites, R.id.dragSortListView1), 1));
		((View) index.findViewById(900000).getParent()).performClick();
		waitFor("the removal", () -> index.findViewById(900000).isEnabled());
		ListView home = list(open(index, IndexFragment.class, () -> back(index)), R.id.indexListView);
		// On the way back the app says the folder is empty and the favourites row is gone from the
		// index.
		assertEquals("My Favourites is empty", ShadowToast.getTextOfLatestToast());
		assertEquals("My courses|New this month|Library|Compulsory|Elective", rows(home, 1, R.id.indexTitle));
		// the removal and the average page are logged under codes of their own
		open(index, AveragePointFragment.class, () -> menu(index, 1, 0));
		leaveAndReturn(index);
		// The average page is logged under 232 with an empty id; the removal of 102 is under 227,
		// and not under 232.
		waitFor("the average page in the server's logs", () -> logged(232, ""));
		assertTrue(logged(227, "102"));
		assertFalse(logged(232, "102"));
	}

	@Test
	public void folderClicksWaitForCourseDataAndTellOfAnEmptyFolder() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		IndexFragment home = home(index);
		ListView folders = list(home, R.id.indexListView);
		// With the flag false, a folder tap only shows the "Preparing..." notice and opens
		// nothing.
		IndexActivity.isCourseDataReady = false; // as while the courses are still loading after login
		tap(folders, 2);
		assertEquals("Preparing...", ShadowToast.getTextOfLatestToast());

		IndexActivity.isCourseDataReady = true;
		// Index 1 of tempFolder is the second folder, the one row 2 opens.
		Folder.tempFolder.get(1).getChildCourses().clear(); // "New this month" as a folder whose courses came empty
		tap(folders, 2);
		waitFor("the empty-folder notice", () -> "This page has no course".equals(ShadowToast.getTextOfLatestToast()));
		// The empty folder gives a notice, and the index stays the page shown.
		assertSame(home, index.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	// ---- job 5: background refresh and usage logs ----

	@Test
	public void aDataSetChangedOnTheServerIsPickedUpAndLogsGoOutOnResume() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		SharedPreferences prefs = index.getSharedPreferences("ValriLio", 0);
		// The stored like version is kept so the wait can tell when a refresh has replaced it.
		long likesVersion = prefs.getLong("LikeLastUpdate", 0);
		// Member 2 likes course 102 through the POST form path, as a second device would.
		assertEquals("success", call(2, "study/course_like", "cid=102").getString("result")); // Brian likes "Customer care"
		leaveAndReturn(index);
		waitFor("the new like counts", () -> prefs.getLong("LikeLastUpdate", 0) != likesVersion);
		InviFragment month = open(index, InviFragment.class, () -> tap(folders, 2));
		// The course list reads the refreshed counts: 3 for "Welcome to Horizons" and, after the
		// other member's like, 2 for "Customer care".
		assertEquals("3|2", rows(list(month, R.id.dragSortListView1), 1, R.id.peoplecount));

		leaveAndReturn(index);
		// Folder id 3 is "New this month", whose view was logged when it opened.
		waitFor("the folder view in the server's logs", () -> logged(400, "3"));
	}

	@Test
	public void logsWhoseUploadFailsStayStored() throws Exception {
		// Set before login so the wait below only sees the upload that the index starts.
		Logs.isLogUpload = 0;
		IndexActivity index = login("E1001", "alice123");
		ListView folders = list(home(index), R.id.indexListView);
		// The stored logs are read only after that upload ends, so that it cannot clear the entry
		// under test.
		waitFor("the upload the index starts with", () -> Logs.isLogUpload != 0); // its end may clear the stored logs
		open(index, InviFragment.class, () -> tap(folders, 2)); // a folder view, logged
		SharedPreferences prefs = index.getSharedPreferences("ValriLio", 0);
		// The entry is matched with any actionTime, since the time is set when the view is logged.
		Pattern view = Pattern.compile("\\{\"actionId\":400,\"actionTime\":\\d+,\"id\":\"3\"\\}");
		Matcher entry = view.matcher(prefs.getString("valrilio_log", ""));
		assertTrue(entry.find());
		server.drop("/study/uploadLog"); // the network fails
		// Reset again so the wait sees only the upload of this resume.
		Logs.isLogUpload = 0;
		leaveAndReturn(index);
		waitFor("the failed upload", () -> Logs.isLogUpload == Logs.LOG_NOT_UPLOADED);
		assertTrue(view.matcher(prefs.getString("valrilio_log", "")).find()); // kept for a later upload
		// The same text, timestamp included, is still stored, so a failed upload keeps the entry
		// as it was.
		assertTrue(prefs.getString("valrilio_log", "").contains(entry.group())); // at the time it was logged
	}

	@Test
	public void coursesRefetchedWithAModuleMoreStillTakeTheProfile() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		SharedPreferences prefs = index.getSharedPreferences("ValriLio", 0);
		// Course 101 is cut back to one module so that the server's copy has a module more than
		// the stored one.
		Course stored = Course.fullCourseListArray.get(101); // as stored before the server gave it its second module
		stored.getModuleList().remove(1);
		stored.setModuleListSize(1);
		for (int round = 0; round < 2; round++) { // the courses change on the server twice while the index stays open
			// Idling first lets the previous round's refresh finish before the versions are
			// changed again.
			idleFor(500);
			// Both stored versions are set to 1 so they differ from the server's and the next
			// resume refetches; commit writes at once, before the resume reads them.
			prefs.edit().putLong("CourseLastUpdate", 1).putLong("UserLastUpdate", 1).commit();
			leaveAndReturn(index);
			// The profile's version moving away from 1 shows that the profile was taken after the
			// courses were refetched.
			waitFor("the refetched profile", () -> prefs.getLong("UserLastUpdate", 1) != 1);
		}
	}

	@Test
	public void aProfileWithoutItsEnrolledAndLikedListsHasNone() throws Exception {
		// The profile is fetched straight from the server, so the parser can be given one with
		// keys taken out.
		JSONObject profile = call(1, "API/users/1.json", null);
		profile.remove("enrolledCourses");
		profile.remove("likedCourses");
		UpdateUtil.putJsontoUserObject(profile);
		// Bookmarks are still read while the two removed lists come out empty.
		assertEquals("[102]", TmpMember.bookmarkedCourses.toString());
		assertEquals("[]", TmpMember.enrolledCourses.toString());
		assertEquals("[]", TmpMember.likedCourses.toString());
		UpdateUtil.putJsontoUserObject(call(1, "API/users/1.json", null)); // the whole profile again, as the next refresh gives it
	}

	@Test
	public void aProfileWithoutItsFoldersAndPrivacySettingsHasNone() throws Exception {
		JSONObject profile = call(1, "API/users/1.json", null);
		profile.remove("coursePrivateSetting");
		profile.remove("folders");
		UpdateUtil.putJsontoUserObject(profile);
		// With both keys removed, both collections come out empty.
		assertTrue(TmpMember.coursePrivateSetting.isEmpty());
		assertTrue(TmpMember.userIndexFolders.isEmpty());
		UpdateUtil.putJsontoUserObject(call(1, "API/users/1.json", null)); // the whole profile again, as the next refresh gives it
	}

	// ---- job 6: logout ----

	@Test
	public void logoutEndsTheSessionAndOpensTheLogin() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		SharedPreferences prefs = index.getSharedPreferences("ValriLio", 0);
		// The token is kept so that the server can be asked, after logout, whether it still
		// accepts it.
		String token = prefs.getString("token", "");
		// Group 3, child 3 is the logout entry.
		menu(index, 3, 3);
		Intent intent = waitFor("the login screen", () -> shadowOf(index).getNextStartedActivity());
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		waitFor("the index to finish", index::isFinishing);
		// Logout clears every stored preference, and the server no longer accepts the old token.
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(fetch("API/versions.json?bi=1&bt=" + token, null).contains("Please log in again"));
	}

	// ---- job 7: rules, privacy and terms ----

	@Test
	public void rulesPrivacyAndTermsShowTheServersPages() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		// Each pair is the server path the web view should load and the heading that page
		// contains.
		String[][] pages = { { "study/terms", "Rules and terms" }, { "study/privacy", "Privacy" }, { "study/disclaimer", "Disclaimer" } };
		for (int i = 0; i < pages.length; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int child = i;
			TermAndConditionFragment page = open(index, TermAndConditionFragment.class, () -> menu(index, 3, child));
			WebView web = (WebView) page.getView().findViewById(R.id.webView1);
			// The web view's last loaded URL must be the server's page for that entry.
			assertEquals(server.url() + pages[i][0], shadowOf(web).getLastLoadedUrl());
			assertTrue(fetch(pages[i][0], null).contains("<h3>" + pages[i][1] + "</h3>"));
		}
	}

	// ---- job 8: notification centre ----

	@Test
	public void notificationCentreListsTheMembersMessages() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		NotificationCenterFragment centre = open(index, NotificationCenterFragment.class, () -> menu(index, 1, 6));
		// The notification rows are plain list items with no header, so reading starts at row 0
		// with text1.
		assertEquals("Selling basics is now available.|The service will be down on Sunday from 02:00 to 03:00.",
				rows(list(centre, R.id.notificationList), 0, android.R.id.text1));
		open(index, IndexFragment.class, () -> back(index));
	}

	@Test
	public void notificationsThatFailToLoadAreRetried() throws Exception {
		IndexActivity index = login("E1001", "alice123");
		home(index);
		// Only the message request fails, so the menu tap reaches the failure dialog.
		server.drop("/study/getPushMsg");
		menu(index, 1, 6);
		Dialog fail = failureDialog();
		// The failure is removed before Retry, so the second request succeeds and the centre opens
		// with both messages.
		server.drop();
		NotificationCenterFragment centre = open(index, NotificationCenterFragment.class, () -> fail.findViewById(R.id.reconnect).performClick());
		assertEquals(2, list(centre, R.id.notificationList).getCount());
	}
}
