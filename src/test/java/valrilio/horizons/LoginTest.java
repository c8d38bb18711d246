/*
 * Drives the login screen end to end under Robolectric, one test per job the screen does. Each
 * test starts the app with startApp, acts on LoginActivity's views or on its dialogs, and then
 * checks the outcome: the next started activity, Member's static fields, toasts, dialogs, stored
 * preferences or notifications. The dialog helpers find the showing dialog that holds a given view
 * and run taps and typing on that dialog's own thread through its decor view. The shared server
 * fixture supplies tokens and codes and can make endpoints fail. Tests lean on static state
 * (Member, IndexActivity.isCourseDataReady, LoginActivity.needupdate), so some tests reset it
 * before or after use.
 */
package valrilio.horizons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import valrilio.horizons.gcm.gcm_intent_service;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PublicReg;

/** The login screen's jobs (issue 8), from LoginActivity as the app starts, against the replacement server. */
public class LoginTest extends HorizonsTestCase {

	/** The name the side menu shows for the member logged in. */
	private static String menuName(IndexActivity index) {
		// Group 1 of the menu adapter holds the member's name; its view is built with no view to
		// recycle and the list as parent, then flattened to text.
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		return texts(menu.getExpandableListAdapter().getGroupView(1, false, null, menu));
	}

	private static String texts(View v) {
		// A TextView gives its text and a ViewGroup gives its children's texts joined depth-first
		// in order; any other view gives "". For example, a row holding an icon and a TextView "X"
		// yields "X".
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		// The instanceof test sits in the loop condition, so a view that is not a group skips the
		// loop and returns "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Waits for the dialog showing with the view of that id. */
	private static Dialog dialogWith(int id) throws Exception {
		// The lambda returns null until the latest dialog is showing, attached and holds the id,
		// and waitFor hands back the dialog. Only the latest dialog is looked at, so a dialog
		// opened on top of the wanted one keeps this waiting.
		return waitFor("a dialog with view " + id, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.getWindow().getDecorView().isAttachedToWindow() && d.findViewById(id) != null ? d : null;
		});
	}

	/** Runs r on the thread that built the dialog (the app builds most of them on its worker), as a tap would. */
	private static void onDialogThread(Dialog d, Runnable r) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// post runs r on the looper of the thread that owns the dialog's window. The flag lets the
		// caller block until r has run, so checks made after a click see what the click did at
		// once.
		d.getWindow().getDecorView().post(() -> {
			r.run();
			done.set(true);
		});
		waitFor("the dialog's thread", done::get);
	}

	private static void click(Dialog d, int id) throws Exception {
		onDialogThread(d, () -> d.findViewById(id).performClick());
	}

	private static void type(Dialog d, int id, String text) throws Exception {
		onDialogThread(d, () -> ((EditText) d.findViewById(id)).setText(text));
	}

	/**
	 * Unlike the dialog overload, this sets the text directly on the calling thread.
	 */
	private static void type(LoginActivity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private static void waitForToast(String text) throws Exception {
		// Only the latest toast is compared. That is why a test waiting twice for the same text
		// resets ShadowToast in between; otherwise the second wait would pass on the first toast.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String string(int id) {
		// Reads the text from the app's own resources, so the assertions follow whatever the
		// string resources hold.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the forgotten-password flow for that account from the employee-id panel. */
	/** Signs up by e-mail as a user does, up to the dialog that asks for the e-mailed code. */
	private static Dialog signUp(LoginActivity login, String email, String password) throws Exception {
		// Opens the registration panel, fills in e-mail and password, then taps register.
		login.findViewById(R.id.signup).performClick();
		type(login, R.id.pub_reg_email, email);
		type(login, R.id.pub_reg_password, password);
		login.findViewById(R.id.pubRegister).performClick();
		return dialogWith(R.id.verifyED);
	}

	private static LoginActivity forgotPassword(String account) throws Exception {
		// Returns as soon as the forget tap is made, without waiting for any dialog; each caller
		// waits for the dialog its kind of account should get.
		LoginActivity login = startApp();
		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, account);
		login.findViewById(R.id.login_forget_password).performClick();
		return login;
	}

	// ---- job 1: employee id and password ----

	@Test
	public void employeeIdAndPasswordOpenTheIndex() throws Exception {
		// The login helper returns the index after a successful login; the name is read back from
		// the side menu.
		IndexActivity index = login("E1001", "alice123");
		assertEquals("Alice Chen", menuName(index));
	}

	@Test
	public void wrongPasswordShowsLoginFail() throws Exception {
		LoginActivity login = startApp();
		login.findViewById(R.id.usernamelogin).performClick();
		type(login, R.id.login_username_input, "E1001");
		type(login, R.id.login_password_input, "wrong");
		login.findViewById(R.id.login_login_button).performClick();
		// The login_fail dialog is found by its confirm button and closed with it.
		Dialog fail = dialogWith(R.id.confirm_login_fail);
		click(fail, R.id.confirm_login_fail);
		waitFor("login_fail to close", () -> !fail.isShowing());
		// No started activity means the failed login never reached the index.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- job 2: resume an earlier login ----

	@Test
	public void storedTokenGoesStraightToTheIndex() throws Exception {
		Member.email = ""; // nothing left from an earlier test
		// commit writes synchronously, so the member id and the server-issued token for member 1
		// are stored before startApp reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).edit()
				.putString("memberId", "1").putString("token", server.issueToken(1)).commit();
		next(startApp(), IndexActivity.class);
		waitFor("course data", () -> IndexActivity.isCourseDataReady);
		assertEquals("alice.chen@horizons.example", Member.email); // her profile, loaded with the stored token
	}

	// ---- job 3: e-mail registration, resumed at the next start ----

	@Test
	public void registrationIsVerifiedAfterARestart() throws Exception {
		String email = "nina.ross@mail.example";
		LoginActivity login = startApp();
		Dialog verify = signUp(login, email, "nina123");
		click(verify, R.id.cancel); // the e-mail has not come yet
		waitFor("the code dialog to close", () -> !verify.isShowing());

		LoginActivity again = startApp(); // the pending ticket is checked (mobileregCheck) and asks for the code
		Dialog verify2 = dialogWith(R.id.verifyED);
		// The code is taken from the server, standing for the one it would have e-mailed.
		type(verify2, R.id.verifyED, server.verifyCode(email));
		click(verify2, R.id.submit);
		next(again, IndexActivity.class);
		waitFor("course data", () -> IndexActivity.isCourseDataReady);
		assertEquals("5", Member.memberId); // the new member the server made
	}

	@Test
	public void aPendingRegistrationThatCannotBeCheckedAtStartIsRetried() throws Exception {
		String email = "nina.ross@mail.example";
		LoginActivity login = startApp();
		Dialog verify = signUp(login, email, "nina123");
		click(verify, R.id.cancel);

		// The registration check endpoint is made to fail, so the start-up check ends in the
		// reconnect dialog.
		server.drop("/study/mobileregCheck");
		startApp(); // the stored ticket is checked
		Dialog fail = dialogWith(R.id.reconnect);
		// drop is called with no path before the retry tap; after it, the retried check is
		// expected to reach the server and ask for the code.
		server.drop();
		click(fail, R.id.reconnect);
		assertNotNull(dialogWith(R.id.verifyED)); // the ticket's code is still to come
	}

	@Test
	public void aWrongRegistrationCodeLeavesTheCodeDialogForAnotherTry() throws Exception {
		String email = "nina.ross@mail.example";
		LoginActivity login = startApp();
		Dialog verify = signUp(login, email, "nina123");
		type(verify, R.id.verifyED, "000000"); // the server refuses it
		click(verify, R.id.submit);
		// The latest dialog right after submit is taken as the loading dialog. Waiting for it to
		// close makes sure the server's refusal has been handled before checking that the code
		// dialog is still up.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		assertTrue(verify.isShowing());
		type(verify, R.id.verifyED, server.verifyCode(email));
		click(verify, R.id.submit);
		next(login, IndexActivity.class);
		assertEquals("5", Member.memberId);
	}

	@Test
	public void aRegistrationTicketIsStoredWithItsWholeDate() throws Exception {
		String email = "omar.haddad@mail.example";
		LoginActivity login = startApp();
		signUp(login, email, "omar123");
		SharedPreferences prefs = login.getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		String ticket = prefs.getString("pubRegTicket", "");
		// The part of the ticket before its first '_' must equal the stored pubRegDate.
		assertEquals(ticket.substring(0, ticket.indexOf('_')), prefs.getString("pubRegDate", ""));

		// A ticket without '_' is stored and restored; restore must report success and leave the
		// ticket exactly as it was.
		PublicReg.storePublicRegData(email, "20240311093000", login); // a ticket without "_"
		assertTrue(PublicReg.restorePublicRegData(login));
		assertEquals("20240311093000", prefs.getString("pubRegTicket", ""));
	}

	// ---- job 4: forgotten password ----

	@Test
	public void presetPasswordIsCheckedThenSet() throws Exception {
		forgotPassword("E1002");
		// The preset-password dialog is checked in three steps: an empty submit asks for the
		// password, a wrong one is refused, and the right one leads to the passwordset dialog.
		Dialog preset = dialogWith(R.id.edInt);
		click(preset, R.id.submitInitial);
		waitForToast(string(R.string.please_enter_your_preset_password));
		type(preset, R.id.edInt, "nope");
		click(preset, R.id.submitInitial);
		waitForToast(string(R.string.wrong_preset_password));
		type(preset, R.id.edInt, "welcome2");
		click(preset, R.id.submitInitial);
		click(dialogWith(R.id.passwordset), R.id.confirmresetbtn);

		// The preset password then works as the account's login password.
		assertEquals("Brian Lee", menuName(login("E1002", "welcome2")));
	}

	@Test
	public void emailCodeLetsANewPasswordBeSetAndLogsIn() throws Exception {
		String email = "carla.diaz@mail.example";
		LoginActivity login = forgotPassword(email);
		// An e-mail account first gets a confirmation that the mail was sent, then the dialog that
		// takes the code.
		click(dialogWith(R.id.emailSentConfirm), R.id.emailSentConfirm);
		Dialog forget = dialogWith(R.id.confirmCode);
		assertEquals(View.VISIBLE, forget.findViewById(R.id.hiddencode).getVisibility());
		// An empty code already gives the not-correct toast.
		click(forget, R.id.submit);
		waitForToast(string(R.string.confirmcode_is_not_correct));
		ShadowToast.reset();
		type(forget, R.id.confirmCode, "000000"); // a wrong code: the server refuses it
		click(forget, R.id.submit);
		waitForToast(string(R.string.confirmcode_is_not_correct));
		// Waiting for the loading dialog to close before tapping forget again shows that the
		// refused code leaves the login screen usable.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the loading dialog to close", () -> !loading.isShowing());
		login.findViewById(R.id.login_forget_password).performClick(); // the login screen is usable again
		click(dialogWith(R.id.emailSentConfirm), R.id.emailSentConfirm);
		forget = dialogWith(R.id.confirmCode);
		type(forget, R.id.confirmCode, server.resetCode(email));
		click(forget, R.id.submit);

		Dialog reset = dialogWith(R.id.newpassword1);
		type(reset, R.id.newpassword1, "carla456");
		// The two new passwords differ, so the dialog stays open and shows password_not_match in
		// correctCodeText.
		type(reset, R.id.newpassword2, "carla457");
		click(reset, R.id.confirmresetbtn);
		assertEquals(string(R.string.password_not_match), ((TextView) reset.findViewById(R.id.correctCodeText)).getText().toString());
		type(reset, R.id.newpassword1, "carla456");
		type(reset, R.id.newpassword2, "carla456");
		click(reset, R.id.confirmresetbtn);
		// Matching passwords lead to the passwordset dialog with the password_changed text.
		Dialog done = dialogWith(R.id.passwordset);
		assertEquals(string(R.string.password_changed), ((TextView) done.findViewById(R.id.passwordset)).getText().toString());
		click(done, R.id.confirmresetbtn); // logs in with the new password

		IndexActivity index = next(login, IndexActivity.class);
		waitFor("course data", () -> IndexActivity.isCourseDataReady);
		assertEquals("Carla Diaz", menuName(index));
	}

	@Test
	public void unknownAccountShowsNoAccountAndTheForgetDialog() throws Exception {
		forgotPassword("nobody");
		waitForToast(string(R.string.no_account));
		Dialog forget = dialogWith(R.id.Loginnameforgot);
		// The forget dialog is prefilled with the account name typed on the login screen.
		assertEquals("nobody", ((EditText) forget.findViewById(R.id.Loginnameforgot)).getText().toString());
	}

	// ---- jobs 5 and 6: Facebook and Google+ ----

	@Test
	public void facebookLoginOpensTheIndex() throws Exception {
		// These system properties supply the Facebook id and name that the login uses here. They
		// are cleared in finally so later tests do not see them.
		System.setProperty("horizons.fb.id", "100200300");
		System.setProperty("horizons.fb.name", "Dan Ford");
		try {
			LoginActivity login = startApp();
			login.findViewById(R.id.loginfacebook).performClick();
			IndexActivity index = next(login, IndexActivity.class);
			waitFor("course data", () -> IndexActivity.isCourseDataReady);
			assertEquals("4", Member.memberId); // the server knew this Facebook id
			assertEquals("Dan Ford", menuName(index));
		} finally {
			System.clearProperty("horizons.fb.id");
			System.clearProperty("horizons.fb.name");
		}
	}

	@Test
	public void googlePlusLoginOpensTheIndex() throws Exception {
		System.setProperty("horizons.gp.id", "110220330");
		System.setProperty("horizons.gp.name", "Carla Diaz");
		try {
			LoginActivity login = startApp();
			login.findViewById(R.id.sign_in_button).performClick();
			IndexActivity index = next(login, IndexActivity.class);
			waitFor("course data", () -> IndexActivity.isCourseDataReady);
			assertEquals("3", Member.memberId); // the server knew this Google+ id
			assertEquals("Carla Diaz", menuName(index));

			// On a second start, the stored Google+ login is resumed without touching the button.
			next(startApp(), IndexActivity.class); // the next start resumes the Google+ login
			waitFor("course data", () -> IndexActivity.isCourseDataReady);
			// No "Signing in..." progress dialog may be left showing after the resume.
			assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing())); // "Signing in..."
		} finally {
			System.clearProperty("horizons.gp.id");
			System.clearProperty("horizons.gp.name");
		}
	}

	// ---- job 7: forced update ----

	private static AlertDialog updateDialog(AlertDialog not) throws Exception {
		// The dialog passed as not is skipped, so a second call waits for a newly built update
		// dialog instead of returning the first one again.
		return waitFor("the update dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != not && d.isShowing() && d.getWindow().getDecorView().isAttachedToWindow() ? d : null;
		});
	}

	@Test
	public void forcedUpdateLeadsToTheStore() throws Exception {
		// The server reports a store version that the app is expected to treat as newer, which
		// forces the update.
		server.setStoreVersion("2.20.0");
		try {
			LoginActivity login = startApp();
			AlertDialog first = updateDialog(null);
			assertEquals(string(R.string.m_new_version_found), shadowOf(first).getTitle().toString());
			login.findViewById(R.id.usernamelogin).performClick(); // gated: the check runs again
			AlertDialog update = updateDialog(first);
			// While the update is pending, the username panel stays hidden.
			assertEquals(View.GONE, login.findViewById(R.id.username_login).getVisibility());
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Intent store = waitFor("the store intent", () -> shadowOf(login).getNextStartedActivity());
			assertEquals("market://details?id=valrilio.horizons", store.getDataString());
		} finally {
			// needupdate is static, so it is reset here to keep later tests from being gated.
			LoginActivity.needupdate = false;
		}
	}

	// ---- job 8: push ----

	@Test
	public void pushIdIsSentAtLoginAndAMessageIsNotified() throws Exception {
		login("E1001", "alice123");
		Context app = RuntimeEnvironment.getApplication();
		// The registration id the GCM client returns must equal the device token the server stored
		// for member 1 during login.
		String regid = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.SENDER_ID));
		assertEquals(regid, server.deviceToken(1));

		// The broadcast carries the push action, category and package that the app's receiver
		// listens for. The receiver then starts the push service, whose intent is picked up below.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("valrilio.horizons")
				.setPackage("valrilio.horizons").putExtra("msg", "New course: Customer care"));
		Intent toService = waitFor("the push service to start", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Robolectric records started services without running them, so the service is built from
		// that intent and handleIntent is run synchronously.
		Robolectric.buildIntentService(gcm_intent_service.class, toService).create().handleIntent();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(gcm_intent_service.NOTIFICATION_ID);
		assertNotNull(n);
		assertEquals("New course: Customer care", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the notification opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void aSecondPushMessageIsTheOneItsNotificationOpens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both messages are posted under the same notification id. Each check reads the
		// notification's saved intent, so after the second message its FromGCM extra must hold the
		// second text, not the first.
		for (String msg : new String[] { "New course: Customer care", "Workshop: Leadership day" }) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
			Robolectric.buildIntentService(gcm_intent_service.class, push).create().handleIntent();
			Notification n = shadowOf(nm).getNotification(gcm_intent_service.NOTIFICATION_ID);
			assertEquals(msg, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("FromGCM"));
		}
	}

	// ---- job 9: no network ----

	@Test
	public void noNetworkShowsTheNoInternetDialog() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the start-up check shows the no-internet
		// dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = startApp();
		assertNotNull(dialogWith(R.id.closenointernet));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- chooser panels ----

	@Test
	public void backFromRegistrationShowsOnlyTheChooser() throws Exception {
		LoginActivity login = startApp();
		login.findViewById(R.id.signup).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.public_reg).getVisibility());
		// onKeyDown is called directly with a back key-down event, as a press of back would.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_choose).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.public_reg).getVisibility());
	}
}
