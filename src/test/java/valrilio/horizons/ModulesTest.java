/*
 * Robolectric tests that drive a course page's module list the way a user does: log in as member
 * E1001, tap through index folders to a course, open a module row, then use the row's icons,
 * audio, video buttons, images and long-press menu. Results are checked in the UI and on the test
 * server's records, mainly its logs and viewed(1). The helpers chain openCourse, then modules,
 * then openModule. Polling goes through waitFor, and each round looks views up again because lists
 * are rebuilt between taps. waitPlaying also advances the main looper's clock so media playback
 * can reach its end. server.drop(path) makes a path fail, and drop() with no path lifts that
 * before a retry.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.views.MyZoomImageView;

/**
 * The module jobs of a course page (ModuleExpAdapter): icons, audio, the video players by type,
 * the images, sharing and the long-press menu. Alice (E1001) has viewed module 1001 in the seed.
 */
public class ModulesTest extends HorizonsTestCase {

	/**
	 * MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so ten
	 * 100 ms waitPlaying rounds carry a track to its end.
	 */
	@Before
	public void media() {
		// The media the players get (audio from the server's material folder, video URLs) plays
		// for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	// ---- the way a user goes: index -> folder -> course page -> module ----

	/** Taps the row of the list (looked up again each time) that shows the text in textId. */
	private static void tapRow(Callable<ListView> list, int textId, String text) throws Exception {
		// The lambda yields null until a matching row exists, then yields the list together with
		// the row's position, because a single value must carry both.
		Object[] found = waitFor("row " + text, () -> {
			ListView l = list.call();
			Adapter a = l == null ? null : l.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				// Each row view is built fresh from the adapter with no convertView, so rows that
				// are off screen are matched too.
				TextView t = a.getView(i, null, l).findViewById(textId);
				// The match is on the whole text, and the first row that matches is the one
				// tapped.
				if (t != null && text.equals(t.getText().toString()))
					return new Object[] {l, i};
			}
			return null;
		});
		ListView l = (ListView) found[0];
		int position = (Integer) found[1];
		// A null view still runs the list's item click listener, with the adapter's own id for
		// that position, as a tap would.
		l.performItemClick(null, position, l.getItemIdAtPosition(position));
	}

	/** Logs in as Alice and opens the course page of the course, through the folders named. */
	private static IndexActivity openCourse(String course, String... folders) throws Exception {
		IndexActivity index = login("E1001", "alice123");
		// Folders are tapped in the order given, one level down per tap, on the index list; the
		// course is then tapped on the course list.
		for (String folder : folders)
			tapRow(() -> (ListView) index.findViewById(R.id.indexListView), R.id.indexTitle, folder);
		tapRow(() -> (ListView) index.findViewById(R.id.dragSortListView1), R.id.courseTitle, course);
		return index;
	}

	/** The module list on the page of the course. */
	private static ExpandableListView modules(IndexActivity index, String course) throws Exception {
		return waitFor("module list of " + course, () -> {
			// The container's first child is treated as the pager, and each of its pages is
			// searched because pages of neighbouring courses can be attached at the same time.
			ViewGroup container = index.findViewById(R.id.CoursepagerContainer);
			ViewGroup pager = container == null ? null : (ViewGroup) container.getChildAt(0);
			for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
				TextView title = pager.getChildAt(i).findViewById(R.id.CourseTitle);
				ExpandableListView list = pager.getChildAt(i).findViewById(R.id.moduleExpandableListView);
				// The list must have children, so a page whose list has not been filled with
				// modules yet is not returned.
				if (title != null && course.equals(title.getText().toString()) && list.getChildCount() > 0)
					return list;
			}
			return null;
		});
	}

	/** Taps the module's title row and returns its detail row once shown. */
	private static View openModule(ExpandableListView list, int module) throws Exception {
		// Turns the group index into a flat position; the clicked view is the visible child at
		// that position less the first visible one, so flat 3 with first visible 1 is child 2.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(module));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// The detail row is child 0 of the module's group.
		return waitFor("detail row of module " + module, () -> {
			// The module opened before closes, so the row may have moved up.
			int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(module, 0));
			// A negative flat position means the group is not expanded yet, so this round yields
			// null.
			View child = row < 0 ? null : list.getChildAt(row - list.getFirstVisiblePosition());
			return child != null && child.findViewById(R.id.moduleDetail) != null ? child : null;
		});
	}

	private static View openModule(IndexActivity index, String course, int module) throws Exception {
		return openModule(modules(index, course), module);
	}

	/** Like waitFor, but lets the clock run too (media playback). */
	private static <T> T waitPlaying(String what, Callable<T> condition) throws Exception {
		return waitFor(what, () -> {
			// Runs 100 ms of fake time on the main looper each round so the shadow media player
			// advances and its completion callback can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		});
	}

	/**
	 * From a course page whose module is open, through the side menu to the course "Product range",
	 * which opens with the module at the same position open: its row.
	 */
	private static View moduleOpenOnAnotherCourse(IndexActivity index) throws Exception {
		IndexTest.menu(index, 0, -1);
		tapRow(() -> (ListView) index.findViewById(R.id.indexListView), R.id.indexTitle, "Elective");
		tapRow(() -> (ListView) index.findViewById(R.id.dragSortListView1), R.id.courseTitle, "Product range");
		ExpandableListView list = modules(index, "Product range");
		// Position 0 is checked because the caller opened module 0 on the first course.
		return waitFor("the open module", () -> {
			int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
			View child = row < 0 ? null : list.getChildAt(row - list.getFirstVisiblePosition());
			return child != null && child.findViewById(R.id.moduleDetail) != null ? child : null;
		});
	}

	private static Fragment page(IndexActivity index) {
		// The fragment in the content container tells the tests which page is showing.
		return index.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	private static void back(IndexActivity index) {
		// Back goes through onKeyDown rather than onBackPressed, so the activity's own key
		// handling decides where it leads.
		index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The course page the app comes back to from a player. */
	private static void assertBackOnCoursePage(android.app.Activity player, String course) throws Exception {
		// The player must have started the index activity again and be finishing itself; the
		// module list must then appear on a CourseFragment.
		IndexActivity index = next(player, IndexActivity.class);
		assertTrue(player.isFinishing());
		modules(index, course);
		assertTrue(page(index) instanceof CourseFragment);
	}

	// ---- the jobs ----

	@Test
	public void openingModuleLogsViewAndShowsAudioAndExamAsServerHasThem() throws Exception {
		IndexActivity index = openCourse("Product range", "Elective");
		ExpandableListView list = modules(index, "Product range");
		View range = openModule(list, 0); // 1007: audio and an exam
		waitFor("audio and exam icons", () -> range.findViewById(R.id.module_audio_play).getVisibility() == View.VISIBLE
				&& range.findViewById(R.id.module_exam).getVisibility() == View.VISIBLE);
		View gallery = openModule(list, 1); // 1008: neither
		waitFor("no audio or exam icons", () -> gallery.findViewById(R.id.module_audio_play).getVisibility() == View.INVISIBLE
				&& gallery.findViewById(R.id.module_exam).getVisibility() == View.INVISIBLE);
		// The view_module log entries must be exactly 1007 then 1008, one per open, by the time
		// this is checked.
		waitFor("module views logged", () -> server.logs().stream().filter(l -> "view_module".equals(l.get("actionId")))
				.map(l -> l.get("id")).collect(java.util.stream.Collectors.toList()).equals(java.util.Arrays.asList("1007", "1008")));
		ImageView picture = gallery.findViewById(R.id.moduleVideoImg);
		waitFor("the gallery's picture", () -> picture.getDrawable() != null
				&& shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.class_default_bg);
		ImageView again = openModule(list, 0).findViewById(R.id.moduleVideoImg); // 1007 has no picture of its own
		assertEquals(R.drawable.class_default_bg, shadowOf(again.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void audioPlaysPausesResumesAndMarksModuleViewedAtTheEnd() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 1); // 1002, values.mp3
		View play = row.findViewById(R.id.module_audio_play), pause = row.findViewById(R.id.module_audio_pause);
		View video = row.findViewById(R.id.moduleVideoPlayButton);
		play.performClick();
		// While the audio plays, the row's video button is disabled.
		assertFalse(video.isEnabled());
		waitFor("playing", () -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);
		// The audio is first fetched into the cache's audio folder, then played from there.
		assertTrue(new java.io.File(valrilio.horizons.functions.Link.cacheFile + "/audio/values.mp3").length() > 0);
		pause.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		assertTrue(video.isEnabled());
		play.performClick();
		assertEquals(View.VISIBLE, pause.getVisibility());
		// Pausing and resuming do not record the view; only the end does.
		assertFalse(server.viewed(1).contains(1002));
		// With one-second media, about ten looper rounds bring the track to its end, and the end
		// report marks 1002 as viewed for member 1.
		waitPlaying("audio end reported", () -> server.viewed(1).contains(1002));
		waitFor("row reset", () -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
		assertTrue(video.isEnabled());
		assertEquals(View.VISIBLE, row.findViewById(R.id.module_exam).getVisibility());
	}

	@Test
	public void audioWhoseEndIsNotReportedLeavesItsRowReady() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 1); // 1002, values.mp3
		View play = row.findViewById(R.id.module_audio_play), pause = row.findViewById(R.id.module_audio_pause);
		// The audio end is reported to /study/video_finish, so dropping that path makes the report
		// fail.
		server.drop("/study/video_finish");
		play.performClick();
		waitFor("playing", () -> pause.getVisibility() == View.VISIBLE);
		waitPlaying("row reset after the failed report of the end", () -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE);
		// The failed report must show the failure dialog, while the row itself returns to its
		// ready state.
		failureDialog();
		assertTrue(row.findViewById(R.id.moduleVideoPlayButton).isEnabled());
	}

	@Test
	public void audioThatCannotBeFetchedShowsTheFailureAndPlaysOnRetry() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 1); // 1002, values.mp3
		View play = row.findViewById(R.id.module_audio_play), pause = row.findViewById(R.id.module_audio_pause);
		idleFor(300); // the row's own checks
		// Dropped only after the row's checks, so only the fetch started by the tap fails.
		server.drop("/study/audio");
		play.performClick();
		Dialog fail = failureDialog();
		waitFor("row reset", () -> play.getVisibility() == View.VISIBLE && pause.getVisibility() == View.GONE
				&& row.findViewById(R.id.module_audio_progress).getVisibility() == View.GONE);
		// The failed fetch leaves no static player behind.
		assertNull(AudioPlayer.mediaPlayer);
		server.drop();
		// The dialog's reconnect button repeats the fetch, which now succeeds and plays.
		fail.findViewById(R.id.reconnect).performClick();
		waitFor("playing", () -> pause.getVisibility() == View.VISIBLE && AudioPlayer.mediaPlayer.isPlaying());
	}

	@Test
	public void pausedAudioIsNotResumedForAnotherModule() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 0); // 1001, welcome.mp3
		View pause = row.findViewById(R.id.module_audio_pause);
		row.findViewById(R.id.module_audio_play).performClick();
		waitFor("playing", () -> pause.getVisibility() == View.VISIBLE);
		pause.performClick();
		// The paused player is kept to check its state once another module's audio starts.
		MediaPlayer paused = AudioPlayer.mediaPlayer;
		View range = moduleOpenOnAnotherCourse(index); // 1007, range.mp3
		range.findViewById(R.id.module_audio_play).performClick();
		waitFor("range.mp3", () -> new File(Link.cacheFile + "/audio/range.mp3").length() > 0);
		// END is the shadow's state after release, so starting another module's audio released the
		// paused one instead of resuming it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
	}

	@Test
	public void backWhileAnotherModulesAudioLoadsLeavesTheCourse() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 0); // 1001, welcome.mp3
		View pause = row.findViewById(R.id.module_audio_pause);
		row.findViewById(R.id.module_audio_play).performClick();
		waitFor("playing", () -> pause.getVisibility() == View.VISIBLE);
		// as on a device, a player used after its release throws
		shadowOf(AudioPlayer.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		View range = moduleOpenOnAnotherCourse(index); // 1007, range.mp3, while welcome.mp3 plays on
		// the page's worker is still busy with an earlier request when the user taps play, then Back
		Field worker = CourseFragment.class.getDeclaredField("mThreadHandler");
		worker.setAccessible(true);
		CountDownLatch busy = new CountDownLatch(1);
		((Handler) worker.get(page(index))).post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// Play is tapped and Back pressed while the request is still queued; releasing the latch
		// then lets the request run after the user left.
		range.findViewById(R.id.module_audio_play).performClick();
		back(index);
		busy.countDown();
		// Either fragment counts as the course list.
		waitFor("the course list", () -> page(index) instanceof InviFragment || page(index) instanceof IndexFragment);
	}

	@Test
	public void youtubeVideoPlaysInPlayerAndReportsTheEnd() throws Exception {
		IndexActivity index = openCourse("Selling basics", "Compulsory");
		openModule(index, "Selling basics", 1).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1006
		// The index activity finishes as the player starts.
		PlayerwYoutubeAPI player = next(index, PlayerwYoutubeAPI.class);
		assertTrue(index.isFinishing());
		waitFor("video_finish", () -> server.viewed(1).contains(1006));
		// The exam reminder toast is compared to its literal text.
		waitFor("exam reminder", () -> "請參加考試!".equals(ShadowToast.getTextOfLatestToast()));
		player.onBackPressed();
		assertBackOnCoursePage(player, "Selling basics");
	}

	@Test
	public void customVideoPlaysTheUrlAndReturnsToCourse() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		View row = openModule(index, "Welcome to Horizons", 1); // 1002
		// Threads alive before the tap; those found after Back, less these, are the player's, and
		// they must end once it is destroyed.
		Set<Thread> before = workers();
		row.findViewById(R.id.moduleVideoPlayButton).performClick();
		CustomVideoActivity player = next(index, CustomVideoActivity.class);
		// The URL handed to the player is the server's base URL followed by the module's material
		// path.
		assertEquals(server.url() + "RESOURCES/MQA/material/values.mp4", player.getIntent().getStringExtra("url"));
		player.onBackPressed(); // Back as the video ends: the end is reported again
		Set<Thread> started = workers();
		started.removeAll(before);
		assertBackOnCoursePage(player, "Welcome to Horizons");
		assertTrue(server.viewed(1).contains(1002));
		assertEquals(player.getString(R.string.please_join_exam), ShadowToast.getTextOfLatestToast());
		destroy(player);
		waitQuit(started);
	}

	@Test
	public void shantouVideoPlaysOnSurfaceAndReturnsToCourse() throws Exception {
		IndexActivity index = openCourse("Customer care", "New this month");
		openModule(index, "Customer care", 0).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1003
		MYSTUVideoActivity player = next(index, MYSTUVideoActivity.class);
		SurfaceView surface = player.findViewById(R.id.surfaceView1);
		// The shadow surface never creates a surface by itself, so each registered callback is
		// told by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		ImageView play = player.findViewById(R.id.mystuVidoePlay);
		play.performClick();
		// After the tap, the button shows the pause drawable.
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		waitPlaying("video end reported", () -> server.viewed(1).contains(1003));
		assertBackOnCoursePage(player, "Customer care");
		destroy(player);
		// The player's worker thread must end once the player is destroyed.
		waitQuit(Arrays.asList(worker(player)));
	}

	@Test
	public void shantouVideoEndThatFailsToReportIsRetried() throws Exception {
		IndexActivity index = openCourse("Customer care", "New this month");
		openModule(index, "Customer care", 0).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1003
		MYSTUVideoActivity player = next(index, MYSTUVideoActivity.class);
		server.drop("/study/video_finish");
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog fail = failureDialog();
		// Exactly one dialog with a reconnect button is shown.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.reconnect) != null).count());
		server.drop();
		// The retry reports the end again and, with the server answering, returns to the course
		// page.
		fail.findViewById(R.id.reconnect).performClick();
		assertBackOnCoursePage(player, "Customer care");
		assertTrue(server.viewed(1).contains(1003));
	}

	@Test
	public void youkuVideoShowsPlayerHtmlAndBackReportsTheEnd() throws Exception {
		IndexActivity index = openCourse("Customer care", "New this month");
		openModule(index, "Customer care", 1).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1004
		YoukuActivity player = next(index, YoukuActivity.class);
		// The WebView is the first child of the activity's content root.
		WebView web = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		// The player page is loaded as HTML through loadDataWithBaseURL and embeds the module's
		// video id.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("player.youku.com/embed/XMTIzNDU2Nzg5"));
		player.onBackPressed();
		assertBackOnCoursePage(player, "Customer care");
		assertTrue(server.viewed(1).contains(1004));
		destroy(player);
		waitQuit(Arrays.asList(worker(player)));
	}

	@Test
	public void moduleImagesShowInPagerAndLargeAndBackReturnsToCourse() throws Exception {
		IndexActivity index = openCourse("Selling basics", "Compulsory");
		// The video button of module 1005 opens the images page instead of a player.
		openModule(index, "Selling basics", 0).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1005
		waitFor("images page", () -> page(index) instanceof ModuleImageFragment);
		ViewPager pager = (ViewPager) ((ViewGroup) index.findViewById(R.id.module_image_container)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup large = index.findViewById(R.id.image_display);
		View first = large.getChildAt(0);
		// The large view is a MyZoomImageView; moving the pager to page 2 replaces it with a new
		// one that loads the third image.
		assertTrue(first instanceof MyZoomImageView);
		waitFor("first image loaded large", () -> ((ImageView) first).getDrawable() != null);
		pager.setCurrentItem(2);
		waitFor("third image loaded large", () -> large.getChildAt(0) != first && large.getChildAt(0) instanceof MyZoomImageView
				&& ((ImageView) large.getChildAt(0)).getDrawable() != null);
		back(index);
		waitFor("course page", () -> page(index) instanceof CourseFragment);
	}

	@Test
	public void videoNotReadyShowsToastAndReadingCourseRecordsModuleRead() throws Exception {
		// A null video URL for 1010 makes its video count as not ready.
		server.setVideoUrl(1010, null);
		IndexActivity index = openCourse("Company history", "Library", "Products and history");
		openModule(index, "Company history", 1).findViewById(R.id.moduleVideoPlayButton).performClick(); // 1010
		waitFor("toast", () -> index.getString(R.string.video_is_not_ready).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("module read", () -> server.viewed(1).contains(1010));
		// No activity is started and the course page stays.
		assertNull(shadowOf(index).getNextStartedActivity());
		assertTrue(page(index) instanceof CourseFragment);
	}

	@Test
	public void shareByEmailFromLongPressMenu() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		openModule(index, "Welcome to Horizons", 0).findViewById(R.id.moduleDetail).performLongClick(); // 1001
		ViewGroup menu = index.findViewById(R.id.flowerRL);
		// The menu holds four entries, added in the order bookmark, product, comment, e-mail.
		assertEquals(4, menu.getChildCount());
		menu.getChildAt(3).performClick(); // e-mail, the last one added
		// The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
		Intent chooser = waitFor("chooser", () -> shadowOf(index).getNextStartedActivity());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject is the member's display name followed by the share string.
		assertEquals("Alice Chen " + index.getString(R.string.would_like_to_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text, text.contains("Meet the team") && text.contains("A short tour of the people behind Horizons."));
	}

	@Test
	public void longPressMenuOpensKeywordsProductsAndComments() throws Exception {
		IndexActivity index = openCourse("Welcome to Horizons", "New this month");
		ExpandableListView list = modules(index, "Welcome to Horizons");
		Class<?>[] pages = {BookmarkFragment.class, ProductFragment.class, CommentFragment.class};
		for (int i = 0; i < pages.length; i++) {
			// The first round opens module 0; on return from each page it is still open, so its
			// detail row is looked up in the rebuilt list.
			View row = i == 0 ? openModule(list, 0) : waitFor("module row", () -> modules(index, "Welcome to Horizons").findViewById(R.id.moduleDetail));
			row.findViewById(R.id.moduleDetail).performLongClick();
			ViewGroup menu = index.findViewById(R.id.flowerRL);
			// Child i of the menu opens pages[i].
			menu.getChildAt(i).performClick(); // bookmark, product, comment in the order added
			Class<?> expected = pages[i];
			waitFor(expected.getSimpleName(), () -> expected.isInstance(page(index)));
			back(index);
			waitFor("course page", () -> page(index) instanceof CourseFragment);
		}
	}
}
