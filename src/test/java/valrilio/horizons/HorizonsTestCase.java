package valrilio.horizons;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.EditText;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;

import backend.BackendServer;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;

/**
 * Base of the job tests: the replacement backend server (stubs/backend) on a free loopback port, the app
 * pointed at it by the horizons.server setting, bounded waits, and the app's own login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HorizonsTestCase {

	protected static final BackendServer server = startServer();

	private static BackendServer startServer() {
		BackendServer s = BackendServer.start(0);
		System.setProperty("horizons.server", "http://127.0.0.1:" + s.port() + "/");
		return s;
	}

	/** The server's seed data, and the app's page state as in a new process, whatever the tests before left. */
	@Before
	public void freshStart() {
		server.reset();
		PageControl.setCurrentPage(PageControl.INDEX);
		Folder.isIndex = true;
		Folder.isWorkshop = false;
		Module.isGroupOpen = false;
		AudioPlayer.mediaPlayer = null;
		AjaxCallback.cancel(); // pictures a test before left loading
		BitmapAjaxCallback.clearCache();
	}

	/** Idles the main looper while the app's worker threads go on, until the condition gives a value. */
	protected static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		fail("timed out waiting for " + what);
		return null;
	}

	/** The app's worker threads (HandlerThreads) alive now. */
	protected static Set<Thread> workers() {
		Set<Thread> live = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && t.isAlive())
				live.add(t);
		return live;
	}

	/** The worker thread (its field mThread) of a page or player. */
	protected static Thread worker(Object owner) throws Exception {
		Field field = owner.getClass().getDeclaredField("mThread");
		field.setAccessible(true);
		return (Thread) field.get(owner);
	}

	/** Waits until none of the given worker threads is alive any more. */
	protected static void waitQuit(Collection<Thread> threads) throws Exception {
		waitFor("worker threads to quit", () -> threads.stream().noneMatch(Thread::isAlive));
	}

	/** The failure dialog (Retry or confirm) once it is on the screen, shown by the main thread. */
	protected static Dialog failureDialog() throws Exception {
		Dialog fail = waitFor("failure dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.reconnect) != null && d.getWindow().getDecorView().getHandler() != null ? d : null;
		});
		assertSame(Looper.getMainLooper(), fail.getWindow().getDecorView().getHandler().getLooper());
		return fail;
	}

	/** Starts the app at its launcher activity and waits for the start checks to finish. */
	protected static LoginActivity startApp() throws Exception {
		LoginActivity login = started(Robolectric.buildActivity(LoginActivity.class).setup());
		idleFor(300);
		return login;
	}

	/** Lets the app's workers and the main looper run for a while. */
	protected static void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity that the given one starts next and brings it up. */
	protected static <A extends android.app.Activity> A next(android.app.Activity from, Class<A> type) throws Exception {
		Intent intent = waitFor(type.getSimpleName() + " to start", () -> shadowOf(from).getNextStartedActivity());
		assertNotNull(intent);
		return started(Robolectric.buildActivity(type, intent).setup());
	}

	private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

	private static <A extends android.app.Activity> A started(ActivityController<A> controller) {
		activities.add(controller);
		return controller.get();
	}

	/** Destroys an activity that a test started, as Android does after it has finished. */
	protected static void destroy(android.app.Activity activity) {
		for (ActivityController<?> controller : activities)
			if (controller.get() == activity)
				controller.pause().stop().destroy();
	}

	/** Closes the windows of the activities a test started, so that none of them draws into the next test. */
	@After
	public void closeActivities() {
		for (ActivityController<?> controller : activities) {
			android.app.Activity activity = controller.get();
			if (activity.getWindow().getDecorView().isAttachedToWindow())
				activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
		}
		activities.clear();
	}

	/** Logs in with employee id and password as a user does, and returns the index the app opens. */
	protected static IndexActivity login(String employeeId, String password) throws Exception {
		LoginActivity login = startApp();
		login.findViewById(R.id.usernamelogin).performClick();
		((EditText) login.findViewById(R.id.login_username_input)).setText(employeeId);
		((EditText) login.findViewById(R.id.login_password_input)).setText(password);
		login.findViewById(R.id.login_login_button).performClick();
		IndexActivity index = next(login, IndexActivity.class);
		waitFor("course data", () -> IndexActivity.isCourseDataReady);
		return index;
	}
}
