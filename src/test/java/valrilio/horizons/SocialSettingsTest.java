/*
 * Robolectric tests for the language and personal settings pages reached from the side menu. They
 * cover renaming, password changes and their failures, the info web pages, logout, switching
 * language and the profile photo from camera or gallery through the crop screen. Each test logs in
 * as E1001 and taps a row of menu group 1 through openFromMenu. Outcomes are checked in the UI
 * (toasts, dialogs, views) and directly on the test server by plain HTTP posts that bypass the
 * app. Gallery is a content provider registered under MediaStore's authority, so a picked image
 * resolves to a temp file.
 */
package valrilio.horizons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Language and personal settings, reached through the side menu. */
public class SocialSettingsTest extends HorizonsTestCase {
	/**
	 * Child positions within menu group 1; they hold only while the member's menu includes the
	 * workshops row.
	 */
	static final int LANGUAGE = 4, SETTINGS = 5; // menu group 1 rows when workshops are available (Alice)

	/** Logs in as Alice, opens the side menu and taps row `row` of her group. */
	static IndexActivity openFromMenu(int row) throws Exception {
		IndexActivity index = login("E1001", "alice123");
		index.findViewById(R.id.leftmenuimage).performClick();
		ExpandableListView menu = (ExpandableListView) index.findViewById(R.id.expandableListView1);
		// Turns the packed (group 1, row) position into the flat position that performItemClick
		// needs; idleFor(100) then lets the page switch run.
		int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, row));
		menu.performItemClick(null, flat, 0);
		idleFor(100);
		return index;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs in to the server directly with the employee id and password: true when it accepts them. */
	static boolean serverAccepts(String employeeId, String password) throws Exception {
		// Success is detected by the result field in the JSON body, so a refusal or an error body
		// gives false.
		return post("study/login", "employeeId=" + employeeId + "&password=" + password).contains("\"result\":\"success\"");
	}

	/** The member's profile as the server keeps it (users/<id>.json, read with a fresh token). */
	static String serverProfile(int memberId) throws Exception {
		// bi and bt carry the member id and a token issued for it.
		return post("API/users/" + memberId + ".json", "bi=" + memberId + "&bt=" + server.issueToken(memberId));
	}

	static String post(String path, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Codes of 400 and up are read from the error stream, so the body is returned either way
		// instead of getInputStream throwing.
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	/** Types the new name in the name dialog and taps OK. */
	static void enterName(IndexActivity index, String name) {
		index.findViewById(R.id.changeUserNametv).performClick();
		// The latest dialog is the name dialog the tap just opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.changeUserName)).setText(name);
		d.findViewById(R.id.enter).performClick();
	}

	/** Fills the password form of the reset-password group and taps Submit. */
	static void submitPasswords(IndexActivity index, String old, String new1, String new2) {
		((EditText) index.findViewById(R.id.oldpw)).setText(old);
		((EditText) index.findViewById(R.id.newpw1)).setText(new1);
		((EditText) index.findViewById(R.id.newpw2)).setText(new2);
		index.findViewById(R.id.submitnewpw).performClick();
	}

	@Test
	public void changeDisplayName() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		enterName(index, "Alice C. Chen");
		waitFor("name changed", () -> "The name has been changed".equals(toast()));
		// The name on the settings page is updated along with the server's profile.
		assertEquals("Alice C. Chen", text(index.findViewById(R.id.content), R.id.changeUserNametv));
		assertTrue(serverProfile(1).contains("\"name\":\"Alice C. Chen\""));
	}

	@Test
	public void changePassword() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		submitPasswords(index, "alice123", "newpass9", "newpass9");
		waitFor("password changed", () -> "The password has been changed".equals(toast()));
		// The new password is accepted and the old one refused.
		assertTrue(serverAccepts("E1001", "newpass9"));
		assertFalse(serverAccepts("E1001", "alice123"));
	}

	@Test
	public void aPasswordCheckThatFailsClosesTheLoadingDialog() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		// The old password is checked through /study/login before any update, so dropping it fails
		// the first step.
		server.drop("/study/login"); // the network fails as the old password is checked
		submitPasswords(index, "alice123", "newpass9", "newpass9");
		// The loading dialog is up as soon as Submit is tapped, before any network answer.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor("the failure notice", () -> "The password could not be changed".equals(toast()));
		assertFalse(loading.isShowing());
	}

	@Test
	public void aPasswordUpdateThatFailsClosesTheLoadingDialog() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		// Dropping only the update path lets the old-password check pass and fails the second
		// step.
		server.drop("/study/updateProfile"); // the old password is accepted, then the network fails
		submitPasswords(index, "alice123", "newpass9", "newpass9");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor("the failure notice", () -> "The password could not be changed".equals(toast()));
		assertFalse(loading.isShowing());
		server.drop();
		// The old password still works, so the failed update changed nothing on the server.
		assertTrue(serverAccepts("E1001", "alice123"));
	}

	@Test
	public void emptyNameMismatchedAndWrongOldPasswordsAreRefused() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		enterName(index, "");
		assertEquals("The name cannot be empty", toast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the name dialog stays for another try
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();

		// An empty old password and a mismatched confirmation are refused at once; only the wrong
		// old password goes to the server.
		submitPasswords(index, "", "x1", "x1");
		assertEquals("Please enter the old password", toast());
		submitPasswords(index, "alice123", "newpass9", "newpass8");
		assertEquals("The confirmation does not match the new password", toast());
		submitPasswords(index, "wrong", "newpass9", "newpass9");
		waitFor("wrong old password", () -> "The old password is not correct".equals(toast()));

		// Lets pending work finish before checking that neither the password nor the name changed.
		idleFor(100);
		assertTrue(serverAccepts("E1001", "alice123"));
		assertTrue(serverProfile(1).contains("\"name\":\"Alice Chen\""));
	}

	@Test
	public void infoPagesOpenInTheWebViewDialog() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		// Rows and page paths are paired by index.
		int[] rows = {R.id.privatePolicyLL, R.id.rulesandtreatysLL, R.id.termsLL, R.id.contactus};
		String[] pages = {"privacy", "terms", "disclaimer", "contactus"};
		for (int i = 0; i < rows.length; i++) {
			index.findViewById(rows[i]).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals(server.url() + "study/" + pages[i], shadowOf((android.webkit.WebView) d.findViewById(R.id.webView1)).getLastLoadedUrl());
			d.findViewById(R.id.exitButton).performClick();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void logoutReturnsToLogin() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		// The token is read before logout so the server's answer to it afterwards can be checked.
		String token = valrilio.horizons.objects.Member.token;
		index.findViewById(R.id.logout).performClick();
		next(index, LoginActivity.class);
		waitFor("the index to finish", index::isFinishing);
		assertTrue(post("study/authorize", "bi=1&bt=" + token).contains("Please log in again"));
	}

	@Test
	public void languageIsStoredAndIndexRestartsInIt() throws Exception {
		IndexActivity index = openFromMenu(LANGUAGE);
		android.widget.ListView langs = (android.widget.ListView) index.findViewById(R.id.lvLangOption);
		// Row 1 of the language list; trim drops padding around the label.
		assertEquals("繁體中文", text(langs.getChildAt(1), R.id.langCode).trim());
		langs.performItemClick(langs.getChildAt(1), 1, 0);
		IndexActivity restarted = next(index, IndexActivity.class);
		assertTrue(index.isFinishing());
		// The choice is stored in the ValriLio preferences under current_locale.
		assertEquals("zh_TW", index.getSharedPreferences("ValriLio", 0).getString("current_locale", ""));
		assertEquals(java.util.Locale.TRADITIONAL_CHINESE, restarted.getResources().getConfiguration().locale);
		IndexFragment home = IndexTest.open(restarted, IndexFragment.class, () -> IndexTest.menu(restarted, 0, -1));
		assertEquals("My courses|本月新課程|Library|必修課程|選修課程|My favourites", // the seed's titles, else the English one
				IndexTest.rows(IndexTest.list(home, R.id.indexListView), 1, R.id.indexTitle));
	}

	/** The member's picture on the settings page once the one of that size has loaded from the server, else null. */
	static Bitmap settingsPicture(IndexActivity index, int width, int height) {
		android.graphics.drawable.Drawable d = ((ImageView) index.findViewById(R.id.profileUserPic)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// Yields null until a bitmap of exactly this size is shown, so waitFor keeps polling past
		// the earlier picture.
		return b != null && b.getWidth() == width && b.getHeight() == height ? b : null;
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // real pixels through rotate, crop and JPEG
	public void profilePhotoFromCameraIsRotatedCroppedUploadedAndShownInSettings() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		index.findViewById(R.id.changeProfilePic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Camera).performClick();
		Intent camera = shadowOf(index).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888); // left half red, right half blue
		photo.eraseColor(Color.RED);
		for (int x = 60; x < 120; x++)
			for (int y = 0; y < 80; y++)
				photo.setPixel(x, y, Color.BLUE);
		// Answers the capture with the bitmap in the data extra.
		shadowOf(index).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Rotates the photo left once on the crop screen, then confirms.
		waitFor("crop screen", () -> (View) index.findViewById(R.id.rotateleft)).performClick();
		index.findViewById(R.id.confirmImage).performClick();
		waitFor("settings again", () -> index.findViewById(R.id.changeUserNametv));
		// rotated left, the right (blue) half is on top; the crop is the middle 64x64 square
		Bitmap shown = waitFor("the new picture", () -> settingsPicture(index, 64, 64));
		// Pixel (32, 8) in the top half must be blue and (32, 56) in the bottom half red; the
		// loose thresholds allow for JPEG loss.
		assertTrue(Color.blue(shown.getPixel(32, 8)) > 200 && Color.red(shown.getPixel(32, 8)) < 60);
		assertTrue(Color.red(shown.getPixel(32, 56)) > 200 && Color.blue(shown.getPixel(32, 56)) < 60);
	}

	@Test
	public void aProfilePhotoUploadThatFailsStaysOnTheCropScreenForARetry() throws Exception {
		IndexActivity index = openFromMenu(SETTINGS);
		index.findViewById(R.id.changeProfilePic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Camera).performClick();
		Intent camera = shadowOf(index).getNextStartedActivityForResult().intent;
		shadowOf(index).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));
		View confirm = waitFor("crop screen", () -> index.findViewById(R.id.confirmImage));
		server.drop("/study/picUpdate"); // the network fails
		confirm.performClick();
		// Waits for a dialog that has a reconnect button.
		Dialog failed = waitFor("the retry prompt", () -> ShadowDialog.getLatestDialog().findViewById(R.id.reconnect) != null ? ShadowDialog.getLatestDialog() : null);
		// After 300 ms the prompt is still up and the crop screen is still the page.
		idleFor(300);
		assertTrue(failed.isShowing());
		assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CropImageFragment);
		server.drop();
		failed.findViewById(R.id.reconnect).performClick();
		// The loading dialog opened by the retry is taken right after the tap, so it can be
		// checked to close.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("settings again", () -> index.findViewById(R.id.changeUserNametv));
		waitFor("the retry's loading dialog to close", () -> !loading.isShowing());
	}

	/** The picture library as the gallery app answers for a picked image: its file path in the DATA column. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Set by the test before the provider is queried; the query returns it.
		 */
		static java.io.File file;
		public boolean onCreate() { return true; }
		public android.database.Cursor query(android.net.Uri uri, String[] cols, String sel, String[] args, String order) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
			// One row whose single value is the file's path, whatever the query asks.
			c.addRow(new Object[] {file.getAbsolutePath()});
			return c;
		}
		public String getType(android.net.Uri uri) { return "image/png"; }
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void profilePhotoFromGalleryIsScaledDownCroppedAndUploaded() throws Exception {
		Gallery.file = java.io.File.createTempFile("picked", ".png");
		Gallery.file.deleteOnExit();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(Gallery.file)) {
			// A 400x300 PNG is the picked image.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Registered under MediaStore.AUTHORITY, so media content URIs resolve to this provider.
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		IndexActivity index = openFromMenu(SETTINGS);
		index.findViewById(R.id.changeProfilePic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Gallery).performClick();
		Intent pick = shadowOf(index).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked URI is the pick intent's data with id 7 appended; the provider does not read
		// the id.
		shadowOf(index).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.withAppendedPath(pick.getData(), "7")));
		// The crop is confirmed without rotating.
		waitFor("crop screen", () -> (View) index.findViewById(R.id.confirmImage)).performClick();
		waitFor("settings again", () -> index.findViewById(R.id.changeUserNametv));
		// decoded at half size (200x150) for the 200x200 target, then 80% of the shorter side cropped
		waitFor("the new picture", () -> settingsPicture(index, 120, 120));
	}
}
