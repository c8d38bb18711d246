/*
 * Drives the app's module social features end to end through Robolectric: the comment list,
 * leaving a comment, keyword bookmarks and the product list, all reached from a module's
 * long-press menu. Each test starts with openModuleMenu, which logs in, walks the folder, course
 * and module lists and taps one menu button. The small helpers read rows, texts and star icons
 * from the shown views. The failure tests stop the server from answering one call, wait for the
 * failure dialog, then let the server answer again and tap reconnect.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import valrilio.horizons.objects.Bookmark;


/** Comments, keyword bookmarks and products of a module, reached through the module's long-press menu. */
public class SocialTest extends HorizonsTestCase {
	/**
	 * Indexes of the buttons among the children of the flowerRL view group, in the order
	 * openModuleMenu taps them with getChildAt.
	 */
	static final int MENU_BOOKMARK = 0, MENU_PRODUCT = 1, MENU_COMMENT = 2;

	/** Logs in as Alice, opens folder "New this month", course "Welcome to Horizons", module "Meet the team", long-presses it and taps the menu button. */
	static IndexActivity openModuleMenu(int button) throws Exception {
		IndexActivity index = login("E1001", "alice123");
		((ListView) index.findViewById(R.id.indexListView)).performItemClick(null, 2, 0);
		ListView courses = waitFor("course list", () -> (ListView) index.findViewById(R.id.dragSortListView1));
		idleFor(100);
		courses.performItemClick(null, 1, 0);
		// The module rows are only looked up once at least one is laid out, because getChildAt(0)
		// below would otherwise give null.
		ExpandableListView modules = waitFor("modules", () -> {
			ExpandableListView l = (ExpandableListView) index.findViewById(R.id.moduleExpandableListView);
			return l != null && l.getChildCount() > 0 ? l : null;
		});
		if (!modules.isGroupExpanded(0)) // the app reopens the module last used
			modules.performItemClick(modules.getChildAt(0), 0, 0);
		// The module detail view only exists inside an expanded group, so this waits for the
		// expansion before the long-press.
		View detail = waitFor("module detail", () -> modules.findViewById(R.id.moduleDetail));
		detail.performLongClick();
		((ViewGroup) index.findViewById(R.id.flowerRL)).getChildAt(button).performClick();
		return index;
	}

	/** The page in the content area. */
	static Fragment page(IndexActivity index) {
		return index.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static void back(IndexActivity index) {
		// Only a key-down event is sent, straight to the activity's onKeyDown, without a matching
		// key-up.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Throws ClassCastException if the view under that id is not a TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The rows the list shows. */
	static View row(ListView list, int i) {
		// getChildAt counts only laid-out views, so i is a position on screen and matches the
		// adapter position only while the list is scrolled to its top.
		return list.getChildAt(i);
	}

	/**
	 * getCount would count adapter items even before layout; checking getChildCount ensures row()
	 * has views to read.
	 */
	static ListView shownList(IndexActivity index, int id) throws Exception {
		return waitFor("list", () -> {
			ListView l = (ListView) index.findViewById(id);
			return l != null && l.getVisibility() == View.VISIBLE && l.getChildCount() > 0 ? l : null;
		});
	}

	@Test
	public void commentsListedNewestFirstWithNamesAndAges() throws Exception {
		IndexActivity index = openModuleMenu(MENU_COMMENT);
		ListView list = shownList(index, R.id.commentList);
		// Both comments come from the seed data for this module.
		assertEquals(2, list.getCount());
		assertEquals("Carla Diaz", text(row(list, 0), R.id.person));
		assertEquals("The team video was helpful.", text(row(list, 0), R.id.comment));
		assertEquals("Brian Lee", text(row(list, 1), R.id.person));
		// In 2026 this gives years = 2 and expects "2 years ago"; in 2025 it gives 1 and expects
		// "1 year ago".
		int years = Calendar.getInstance().get(Calendar.YEAR) - 2024; // seeded in March 2024
		assertEquals(years + (years > 1 ? " years ago" : " year ago"), text(row(list, 1), R.id.ago));
	}

	@Test
	public void leftCommentIsListedFirst() throws Exception {
		IndexActivity index = openModuleMenu(MENU_COMMENT);
		shownList(index, R.id.commentList);
		index.findViewById(R.id.leaveComment).performClick();
		EditText box = waitFor("comment box", () -> (EditText) index.findViewById(R.id.leaveComment));
		// The page's thread is handed to waitQuit at the end of the test.
		Thread worker = worker(page(index));
		box.setText("Looking forward to the next module.");
		index.findViewById(R.id.leaveCommentButton).performClick();
		// Three comments means the two seeded ones plus the new one; a laid-out row is also
		// required before row 0 is read.
		ListView list = waitFor("new comment", () -> {
			ListView l = (ListView) index.findViewById(R.id.commentList);
			return l != null && l.getCount() == 3 && l.getChildCount() > 0 ? l : null;
		});
		assertEquals("Alice Chen", text(row(list, 0), R.id.person));
		assertEquals("Looking forward to the next module.", text(row(list, 0), R.id.comment));
		waitQuit(Arrays.asList(worker));
	}

	@Test
	public void commentsThatFailToLoadAreRetried() throws Exception {
		// The drop is set before the menu opens, so the very first comment load goes unanswered
		// and the failure dialog appears.
		server.drop("/study/loadComment");
		IndexActivity index = openModuleMenu(MENU_COMMENT);
		Dialog fail = failureDialog();
		// With no paths the drop list is emptied, so the retry from reconnect is answered.
		server.drop();
		fail.findViewById(R.id.reconnect).performClick();
		waitFor("the comments", () -> shownList(index, R.id.commentList).getCount() == 2);
	}

	@Test
	public void aRefusedOrLostCommentShowsTheFailureAndIsSentAgain() throws Exception {
		IndexActivity index = openModuleMenu(MENU_COMMENT);
		shownList(index, R.id.commentList);
		index.findViewById(R.id.leaveComment).performClick();
		EditText box = waitFor("comment box", () -> (EditText) index.findViewById(R.id.leaveComment));
		index.findViewById(R.id.leaveCommentButton).performClick(); // empty: the server refuses it
		// The refused empty comment is dismissed with the confirm button, not retried.
		failureDialog().findViewById(R.id.confirm_connection_fail).performClick();
		// Now the request itself goes unanswered, which takes the reconnect path rather than the
		// refusal path.
		server.drop("/study/addComment");
		box.setText("Looking forward to the next module.");
		index.findViewById(R.id.leaveCommentButton).performClick();
		Dialog fail = failureDialog();
		server.drop();
		fail.findViewById(R.id.reconnect).performClick();
		// A count of 3 shows the lost comment was sent again and stored once.
		waitFor("new comment", () -> {
			ListView l = (ListView) index.findViewById(R.id.commentList);
			return l != null && l.getCount() == 3;
		});
	}

	/** The side menu's rows of a group, after the user taps the group open and it is scrolled into view: the views by their text. */
	static java.util.Map<String, View> menuGroup(IndexActivity index, int group) throws Exception {
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		// The flat position of the group header, which is what performItemClick and setSelection
		// expect.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		// Clicking a header toggles it, so an already expanded group must not be clicked again.
		if (!menu.isGroupExpanded(group))
			menu.performItemClick(null, flat, 0);
		// Scrolling the header to the top brings the group's children into view so they get laid
		// out as children.
		menu.setSelection(flat);
		idleFor(100);
		java.util.Map<String, View> rows = new java.util.LinkedHashMap<>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			// Child view i sits at flat position firstVisible + i; unpacking it tells header rows
			// from child rows and gives their group.
			long packed = menu.getExpandableListPosition(menu.getFirstVisiblePosition() + i);
			// Only child rows of the asked group are kept, keyed by their text in screen order;
			// two rows with the same text would keep only the last.
			if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& ExpandableListView.getPackedPositionGroup(packed) == group)
				rows.put(text(menu.getChildAt(i), R.id.tvPlayerName), menu.getChildAt(i));
		}
		return rows;
	}

	/** Taps a row of the side menu as the user does. */
	static void tapMenuRow(IndexActivity index, View row) {
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		int pos = menu.getPositionForView(row);
		// The row's own position and id are passed so the list's click listener gets the same
		// arguments as a real tap.
		menu.performItemClick(row, pos, menu.getItemIdAtPosition(pos));
	}

	static int icon(ImageView star) {
		// Robolectric's shadow records the resource the drawable was built from, so the star's
		// state is compared as a drawable id.
		return shadowOf(star.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void keywordStarTogglesBookmarkAndMenuListFollows() throws Exception {
		IndexActivity index = openModuleMenu(MENU_BOOKMARK);
		ListView list = shownList(index, R.id.bookmarkList);
		Thread bookmarks = worker(page(index));
		assertEquals("Teamwork", text(row(list, 0), R.id.bookmarkTitle)); // bookmarked in the seed
		assertEquals("Onboarding", text(row(list, 1), R.id.bookmarkTitle));
		assertEquals("The first weeks of a new colleague.", text(row(list, 1), R.id.bookmarkDescription));
		// The bookmarked row 0 shows item3 and the plain row 1 shows item4; the star views are
		// looked up by ids 2000 and 2001.
		assertEquals(R.drawable.item3, icon((ImageView) row(list, 0).findViewById(2000)));
		assertEquals(R.drawable.item4, icon((ImageView) row(list, 1).findViewById(2001)));

		// Bookmarking Onboarding brings the user's bookmarks from 1 (Teamwork) to 2.
		row(list, 1).findViewById(2001).performClick();
		waitFor("the bookmark's answer", () -> Bookmark.userBookmark.size() == 2);
		// Unbookmarking Teamwork leaves only Onboarding.
		row(list, 0).findViewById(2000).performClick();
		waitFor("the unbookmark's answer", () -> Bookmark.userBookmark.size() == 1);
		// The list is read again after the change so the rows reflect the new icons: Teamwork now
		// item4, Onboarding item3.
		ListView after = shownList(index, R.id.bookmarkList);
		assertEquals(R.drawable.item4, icon((ImageView) row(after, 0).findViewById(2000)));
		assertEquals(R.drawable.item3, icon((ImageView) row(after, 1).findViewById(2001)));

		index.findViewById(R.id.leftmenu_call).performClick();
		// Group 2 of the side menu lists the bookmarked keywords, so only Onboarding should remain
		// there.
		java.util.Map<String, View> menu = menuGroup(index, 2);
		assertEquals("[Onboarding]", menu.keySet().toString());
		tapMenuRow(index, menu.get("Onboarding"));
		TextView detail = waitFor("keyword detail", () -> (TextView) index.findViewById(R.id.bookmarkDescription));
		assertEquals("Onboarding", text(index.findViewById(R.id.content), R.id.bookmarkTitle));
		assertEquals("The first weeks of a new colleague.", detail.getText().toString());
		// The keyword page gets its own thread, and both threads are awaited after going back.
		Thread keyword = worker(page(index));
		back(index);
		waitQuit(Arrays.asList(bookmarks, keyword));
	}

	@Test
	public void productsListedWithNameDescriptionAndPicture() throws Exception {
		IndexActivity index = openModuleMenu(MENU_PRODUCT);
		ListView list = shownList(index, R.id.productList);
		assertEquals(1, list.getCount());
		assertEquals("Horizons Tablet", text(row(list, 0), R.id.productName));
		assertEquals("A 10-inch tablet with the learning app installed.", text(row(list, 0), R.id.productDetail));
		ImageView pic = (ImageView) row(list, 0).findViewById(R.id.productPic);
		// The picture arrives after the row is shown, so the test waits until the view holds a
		// bitmap instead of checking at once.
		waitFor("product picture", () -> pic.getDrawable() instanceof BitmapDrawable);
		Thread worker = worker(page(index));
		back(index);
		waitQuit(Arrays.asList(worker));
	}
}
