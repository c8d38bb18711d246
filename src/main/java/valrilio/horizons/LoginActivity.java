/*
 * Runs the sign-in screen. It applies a saved or system-derived locale, prepares shared HTTP, GCM
 * and Google+ clients, and then lets the user sign in with a username and password, through
 * Facebook, through Google+, or through a public registration confirmed by an emailed code; it
 * also runs a forgotten-password flow. Network steps are Runnables posted to one HandlerThread, so
 * they run one after another off the UI thread, while the screen's dialogs are held in shared
 * fields and replaced as each step ends. The sign-in paths end in the authorize request, which
 * loads user data and queues folderRunnable and then courseRunnable; folderRunnable messages
 * mHandler, which opens IndexActivity and finishes this activity. Each onStart first runs
 * checkVersion, which either blocks with a forced-update dialog or resumes the saved login type
 * automatically.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import valrilio.horizons.functions.InternetState;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.TimeManager;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.gcm.GCMObject;
import valrilio.horizons.objects.AppVersion;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.C;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.ForgetPassword;
import valrilio.horizons.objects.Image;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.PublicReg;
import valrilio.horizons.objects.Screen;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.utils.IntentUtil;

/**
 * The activity is its own Google+ connection, connection-failure and people-loaded listener, and
 * its own click listener for the Google+ button, so those events arrive as methods of this class
 * rather than through inner listener objects.
 */
public class LoginActivity extends Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		View.OnClickListener, PlusClient.OnPeopleLoadedListener{

	public static final String EXTRA_MESSAGE = "message";

	private static final String TAG = "LoginActivity";

	/**
	 * Anonymous listeners and Runnables below use this field as their Context, because inside them
	 * `this` names the inner object rather than the activity.
	 */
	private LoginActivity loginActivity = this;


	/**
	 * Shared loading overlay. Each step that starts work first dismisses any earlier instance and
	 * then creates a new non-cancelable one, so only the latest is referenced; the step that
	 * finishes or fails dismisses it.
	 */
	private Dialog daloading;

	private Dialog daloginfail;

	private Dialog daconnectionfail;

	private EditText login_username_input;

	private EditText login_password_input;

	private EditText public_reg_email_input;

	private EditText public_reg_password_input;

	/**
	 * Holds the last server reply and is overwritten by checkAuthorizeRunnable,
	 * checkLoginRunnable, checkConfirmCode and the password-reset click. Read it right after the
	 * call that filled it.
	 */
	private JSONObject responseJson = new JSONObject();

	/**
	 * The tmp_ strings are copied from the input views on the UI thread before a runnable is
	 * posted, so the worker thread reads plain strings and does not touch the views.
	 */
	private String tmp_username;

	private String tmp_pub_email;

	private String tmp_pub_password;

	private String tmp_pub_verfy_code;

	private String tmp_password;

	private String currentTime;

	private FrameLayout login_choose;

	private FrameLayout username_login;

	private FrameLayout signup;

	private FrameLayout public_reg;

	private Session.StatusCallback statusCallback;

	/**
	 * Message code that mHandler switches on to open the index screen; folderRunnable sends it on
	 * every path.
	 */
	private final int GOTOLOADING = 999666;

	/**
	 * Counts re-posts of checkLoginRunnable after a non-success authorize reply. Its values run
	 * from 0 to 5: after five retries the sixth failure resets it to 0 and shows the
	 * connection-failed dialog.
	 */
	private int retryLogin = 0;

	/**
	 * Set to true by checkVersion when a forced update applies. While it is true, the username,
	 * Facebook, sign-up and Google+ buttons run checkVersion again instead of signing in.
	 */
	public static boolean needupdate = false;

	/**
	 * Status code from GooglePlayServicesUtil, stored by checkVersion. downloadAndInstall opens
	 * the store listing when it is 0 (ConnectionResult.SUCCESS) and otherwise downloads the APK
	 * itself.
	 */
	public static int isGoogleServiceAvaliable = 0;

	// 用来更新App版本
	private AlertDialog alert = null;
	/**
	 * Supplies the download "url" and "versionCode" read by downloadAndInstall and saveToTempFile;
	 * optString and optInt give "" or 0 when a key is absent.
	 */
	private JSONObject jsonResult = new JSONObject();
	private Dialog waitingDialog;
	private ArrayList<String> features = new ArrayList<String>();

	// google plus part

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/* Request code used to invoke sign in user interactions. */

	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	/**
	 * Last Google+ connection failure, saved by onConnectionFailed. When it is null, a sign-in
	 * click shows the progress dialog and waits; when it is set, the click starts its resolution
	 * at once.
	 */
	private ConnectionResult mConnectionResult;

	public static PlusClient mPlusClient;

	/**
	 * Whether this dialog is showing tells onConnectionFailed that the user has already asked to
	 * sign in, so a resolvable failure is resolved at once instead of only being saved.
	 */
	private ProgressDialog mConnectionProgressDialog;

	// google plus part

	//
	private int isemail = 0;

	/**
	 * The forgotten-password and registration dialogs live in fields so that each new one can
	 * dismiss the previous instance, and so that listeners created later can close them.
	 */
	private Dialog daforgetpassword;

	private Dialog daresetpassword;

	private Dialog dapasswordreset;

	private Dialog daemailsend;

	private Dialog daenterdefaultpassword;

	private Dialog daenterpubvercode;

	// email part

	private int isChooseLogin = 0;// 表示有沒有已经选好登入方式0表示还没，1表是已经选了

	//
	// worker Thread
	private HandlerThread mThread;
	/**
	 * Handler on mThread's looper. Every Runnable posted here runs on that single worker thread,
	 * in the order it was posted.
	 */
	private Handler mThreadHandler;

	// SharedPreferences
	private SharedPreferences sp;
	/**
	 * A second preferences file that holds only employeeId; onCreate reads it to prefill the
	 * username box, and a successful login writes it again.
	 */
	private SharedPreferences spUsername;
	private Editor spe;
	private Editor speUsername;

	// LastUpdateDate
	private static long jsonCourseLastUpdateDate = 0;
	/**
	 * Last* values are the stamps saved on the previous run, and Current* values are the ones just
	 * received from the authorize reply. updateDates fills both, and each get*Json method and data
	 * runnable downloads again when the two differ, when either is 0, or when nothing is cached.
	 * The fields are static, so they keep their values across activity instances in one process.
	 */
	private static long jsonFolderLastUpdateDate = 0;
	private static long jsonLikeLastUpdateDate = 0;
	private static long jsonKeywordLastUpdateDate = 0;
	private static long jsonUserLastUpdateDate = 0;

	// CurrentUpdateDate
	private static long jsonUserCurrentUpdateDate = 0;
	private static long jsonCourseCurrentUpdateDate = 0;
	private static long jsonFolderCurrentUpdateDate = 0;
	private static long jsonLikeCurrentUpdateDate = 0;
	private static long jsonKeywordCurrentUpdateDate = 0;

	// GCM preference keys
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Key under which storeRegistrationId saves the GCM id, in the preferences file named after
	 * this class.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";

	// context for GCM
	private Context context;

	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/**
	 * Order matters here. The locale is written into the Configuration before setContentView, so
	 * the inflated layout uses the chosen language, and the static Member, getJSON and Screen
	 * values are filled before onStart posts checkVersion.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Life Cycle", "On Create");

		// Cleared here and set to true only at the end of courseRunnable, so IndexActivity can
		// tell whether course data has been loaded for this sign-in.
		IndexActivity.isCourseDataReady = false;

		// google plus part
		mPlusClient = new PlusClient.Builder(this, this, this)
				.setActions("http://schemas.google.com/AddActivity",
						"http://schemas.google.com/BuyActivity").build();

		// Progress bar to be displayed if the connection failure is not
		// resolved.
		mConnectionProgressDialog = new ProgressDialog(this);
		mConnectionProgressDialog.setMessage("Signing in...");
		// google plus part

		// getPreferences
		Resources res = getResources(); // return an object for access to the
		// apps resources
		sp = getSharedPreferences("ValriLio", MODE_PRIVATE);
		// The main preferences file holds the session (token, memberId, loginType), the chosen
		// locale, the cached JSON and the update stamps.
		spUsername = getSharedPreferences("ValriLio_username", MODE_PRIVATE);
		spe = sp.edit();
		speUsername = spUsername.edit();
		// An empty stored locale means a first run or cleared data. Only then is a code derived
		// from the system locale and written, so a code already stored is kept.
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale_string from sp", locale_string);
		if (locale_string == null || locale_string.equals("")) {
			locale_string = getResources().getConfiguration().locale.toString();
			Log.i("system locale", locale_string);
			// Maps the system locale to a supported code. For example "zh_HK" contains "zh" and
			// "HK" and becomes "zh_TW", "zh_CN" becomes "zh_CN", "th_TH" starts with "th" and
			// becomes "th_TH", and an unmatched value such as "ja_JP" falls back to "en_US".
			// English is tested with contains, before the prefix tests.
			if (locale_string.contains("en")) {
				// 英文
				spe.putString("current_locale", "en_US");
			} else if (locale_string.contains("zh")){
				if(locale_string.contains("HK") || locale_string.contains("TW")){
					// 繁體中文
					spe.putString("current_locale", "zh_TW");
				}else{
					// 简体中文
					spe.putString("current_locale", "zh_CN");
				}
			}else if (locale_string.startsWith("th")) {
				// 泰文
				spe.putString("current_locale", "th_TH");
			}else if (locale_string.startsWith("ro")) {
				//罗马尼亚文
				spe.putString("current_locale", "ro_RO");
			}else if (locale_string.startsWith("es")) {
				//西班牙文
				spe.putString("current_locale", "es_ES");
			}else if (locale_string.startsWith("pt")) {
				//葡萄牙文
				spe.putString("current_locale", "pt_PT");
			}else if (locale_string.startsWith("de")) {
				//德文
				spe.putString("current_locale", "de_DE");
			}else if (locale_string.startsWith("fr")) {
				//法文
				spe.putString("current_locale", "fr_FR");
			}else if (locale_string.startsWith("it")) {
				//意大利文
				spe.putString("current_locale", "it_IT");
			}else if (locale_string.startsWith("cs")) {
				//捷克文
				spe.putString("current_locale", "cs_CS");
			}else if (locale_string.startsWith("sk")) {
				//斯洛伐克文
				spe.putString("current_locale", "sk_SK");
			}else if (locale_string.startsWith("hu")) {
				//匈牙利文
				spe.putString("current_locale", "hu_HU");
			}
			else {
				//非繁體中文及英文，返回英文
				spe.putString("current_locale", "en_US");
			}
		}

		// On a first run locale_string still holds the raw system value here, such as "zh_HK", not
		// the code just stored.
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics(); // info after determining
		// display and orientation
		Configuration conf = res.getConfiguration(); // object for device config
		// Builds a Locale from the code. The two Chinese codes use the JDK constants, each other
		// supported prefix uses the three-argument constructor, and anything else becomes
		// Locale.US.
		if(locale_string.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}else if(locale_string.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(locale_string.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");
		}else if(locale_string.startsWith("ro")){
			conf.locale = new Locale("ro", "ro", "RO");
		}else if(locale_string.startsWith("es")){
			conf.locale = new Locale("es", "es", "ES");
		}else if(locale_string.startsWith("pt")){
			conf.locale = new Locale("pt", "pt", "PT");
		}else if(locale_string.startsWith("de")){
			conf.locale = new Locale("de", "de", "DE");
		}else if(locale_string.startsWith("fr")){
			conf.locale = new Locale("fr", "fr", "FR");
		}else if(locale_string.startsWith("it")){
			conf.locale = new Locale("it", "it", "IT");
		}else if(locale_string.startsWith("cs")){
			conf.locale = new Locale("cs", "cs", "CS");
		}else if(locale_string.startsWith("sk")){
			conf.locale = new Locale("sk", "sk", "SK");
		}else if(locale_string.startsWith("hu")){
			conf.locale = new Locale("hu", "hu", "HU");
		}
		else{
			conf.locale = Locale.US;
		}
		
		// update configuration
		res.updateConfiguration(conf, null);
		// Persists the code chosen above; the putString calls take effect only once commit runs.
		spe.commit();
		setContentView(R.layout.activity_login);

		// set context for GCM
		context = getApplicationContext();

		// Initialization, Do not move
		C.initializeMapList();

		// Re-reads the committed preference and applies it again, this time with the display
		// metrics. On a first run with "zh_HK", only this pass sees the mapped "zh_TW" and sets
		// TRADITIONAL_CHINESE.
		res = getResources(); // return an object for access to the apps
		// resources
		locale_string = sp.getString("current_locale", "");
		Log.i("locale", locale_string);
		dm = res.getDisplayMetrics(); // info after determining display and
		// orientation
		conf = res.getConfiguration(); // object for device config
		if(locale_string.equals("zh_TW")){
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}else if(locale_string.equals("zh_CN")){
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(locale_string.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");
		}else if(locale_string.startsWith("ro")){
			conf.locale = new Locale("ro", "ro", "RO");
		}else if(locale_string.startsWith("es")){
			conf.locale = new Locale("es", "es", "ES");
		}else if(locale_string.startsWith("pt")){
			conf.locale = new Locale("pt", "pt", "PT");
		}else if(locale_string.startsWith("de")){
			conf.locale = new Locale("de", "de", "DE");
		}else if(locale_string.startsWith("fr")){
			conf.locale = new Locale("fr", "fr", "FR");
		}else if(locale_string.startsWith("it")){
			conf.locale = new Locale("it", "it", "IT");
		}else if(locale_string.startsWith("cs")){
			conf.locale = new Locale("cs", "cs", "CS");
		}else if(locale_string.startsWith("sk")){
			conf.locale = new Locale("sk", "sk", "SK");
		}else if(locale_string.startsWith("hu")){
			conf.locale = new Locale("hu", "hu", "HU");
		}
		else{
			conf.locale = Locale.US;
		}

		// update configuration
		res.updateConfiguration(conf, dm);
		// Publishes the stored code, for example "zh_TW", for other code that reads Member.locale.
		Member.locale = locale_string;
		//set current os version
		Profile.osVersion = "" + Build.VERSION.RELEASE;
		// GCM
		// Check device for Play Services APK.
		GCMObject.SENDER_ID = getResources().getString(R.string.SENDER_ID);
		// SENDER_ID comes from a string resource and must be set before registerInBackground reads
		// it.
		Log.i("first checking", "SENDER_ID = " + GCMObject.SENDER_ID);
		// GCM registration runs only when Play Services is available and no regid is held yet.
		// checkPlayServices may already have shown an error dialog, or finished the activity, when
		// it returns false.
		if (checkPlayServices()) {
			GCMObject.gcm = GoogleCloudMessaging.getInstance(this);
			if (GCMObject.regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("LoginActivity", "No valid Google Play Services APK found.");
		}
		// GCM

		// HttpClient
		Log.d(TAG, "StartOnCreate");
		// Shared client for the getJSON calls: 3000 ms to connect and 5000 ms of socket inactivity
		// before a read fails. Both timeouts surface as IOExceptions, which most runnables turn
		// into the connection-failed dialog.
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		getJSON.httpClient = new DefaultHttpClient(httpParameters);

		// getPreferences
		Log.d(TAG, "getPreferences");
		// Restores the last session. The "0" defaults for token and memberId mean not signed in,
		// which checkVersion tests before it authorizes a username login automatically.
		Member.token = sp.getString("token", "0");
		Member.memberId = sp.getString("memberId", "0");
		Log.i("bi", Member.memberId);
		Member.name = sp.getString("name", "");
		Member.lastLogin = sp.getString("lastLogin", "");
		Member.employeeId = spUsername.getString("employeeId", "");

		// loginType defaults to "username". It decides which path checkVersion resumes:
		// "facebook", "google_plus", or the stored-token check.
		Member.LoginType = sp.getString("loginType", "username");
		Member.imgUrl = sp.getString("memberImg", "");
		Log.i("loginType", Member.LoginType);

		// Time

		Log.d(TAG, "getTime");
		// Sent as the version value with the authorize request when Link.isgoogleversion is false.
		currentTime = TimeManager.getCurrentTime();
		// Time

		// worker Thread
		mThread = new HandlerThread("name");
		// A single background looper. All network runnables are posted to it, so they stay off the
		// UI thread and never overlap; onDestroy quits it.
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// worker Thread

		// get Screen Info
		Display display = getWindowManager().getDefaultDisplay();
		// Devices older than Honeycomb use the deprecated width and height getters; newer ones
		// fill a Point through getSize.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Screen.width = display.getWidth();
			Screen.height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			Screen.width = size.x;
			Screen.height = size.y;
		}

		// findView
		login_username_input = (EditText) this
				.findViewById(R.id.login_username_input);
		login_password_input = (EditText) this
				.findViewById(R.id.login_password_input);

		public_reg_email_input = (EditText) this
				.findViewById(R.id.pub_reg_email);
		public_reg_password_input = (EditText) this
				.findViewById(R.id.pub_reg_password);

		// Prefills the username box with the employeeId from the last successful login.
		if (Member.employeeId != null && !Member.employeeId.equals(""))
			login_username_input.setText(Member.employeeId);

		TextView loginButton = (TextView) this.findViewById(R.id.login_login_button);
		TextView login_forget_password = (TextView) this
				.findViewById(R.id.login_forget_password);
		TextView publicRegButton = (TextView) this
				.findViewById(R.id.pubRegister);

		TextView version = (TextView) this.findViewById(R.id.tv_version);
		// Builds the version label from PackageInfo. Any exception is only printed, leaving the
		// label as the layout defines it.
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			int appVersion = info.versionCode;
			String appVerName = info.versionName;
			// environment label of this build
			String envStr;
			switch (1) {
			case 2:
				envStr = "UAT";
				break;
			case 3:
				envStr = "DEV";
				break;
			case 4:
				envStr = "ASW UAT";
				break;
			case 5:
				envStr = "ASW";
				break;
			default:
				envStr = "";
				break;
			}

			// When the label is empty, as the default branch gives, only the version name follows
			// a space, e.g. " 2.1.3". A label that passes the check also shows versionCode, e.g.
			// "UAT 42 2.1.3".
			if (envStr != null && !envStr.equals("")
					&& !envStr.equals("ASW")) {
				version.setText(envStr + " " + appVersion + " " + appVerName);
			} else {
				version.setText(envStr + " " +appVerName);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		login_forget_password.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The username is copied into ForgetPassword because fw_checkusernamevalid reads
				// it from there on the worker thread.
				ForgetPassword.username = login_username_input.getText()
						.toString();
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(loginActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(
						Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The loading dialog stays up until fw_checkusernamevalid replaces it with one of
				// its result dialogs.
				mThreadHandler.post(fw_checkusernamevalid);
			}
		});

		// The login button and the public-registration submit each copy their inputs and post a
		// worker Runnable behind the loading dialog.
		loginButton.setOnClickListener(new loginClick());
		publicRegButton.setOnClickListener(new publicRegClick());

		Log.d(TAG, "getBackground");
		ImageView background = (ImageView) findViewById(R.id.login_background);
		background.setImageResource(Background.bgId_login);
		Log.d(TAG, "finishLoad");

		// The info page is optional in the layout; it is set up only when this layout contains it.
		WebView webview = (WebView) this.findViewById(R.id.wvinfo);
		if (webview != null) {
			webview.loadUrl(Link.serviceInfoUrl);
			webview.setBackgroundColor(0);
			webview.setVerticalScrollBarEnabled(false);
			webview.setHorizontalScrollBarEnabled(false);
			// Returning true for ACTION_MOVE consumes drags, so the page cannot be scrolled, while
			// other touch actions still reach the WebView.
			webview.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return (motionEvent.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
		}

		// facebook loginbtn
		FrameLayout loginfacebook = (FrameLayout) findViewById(R.id.loginfacebook);
		FrameLayout usernamelogin = (FrameLayout) findViewById(R.id.usernamelogin);
		public_reg = (FrameLayout) this.findViewById(R.id.public_reg);
		login_choose = (FrameLayout) this.findViewById(R.id.login_choose);
		username_login = (FrameLayout) this.findViewById(R.id.username_login);
		signup = (FrameLayout) this.findViewById(R.id.signup);

		// Google Plus Sign in button
		findViewById(R.id.sign_in_button).setOnClickListener(this);

		// Each login choice first honours a pending forced update by running checkVersion again.
		// Otherwise it sets isChooseLogin to 1, so Back returns to the choice panel instead of
		// ending the process.
		usernamelogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (needupdate) {
					mThreadHandler.post(checkVersion);
				} else {
					isChooseLogin = 1;
					login_choose.setVisibility(View.GONE);
					username_login.setVisibility(View.VISIBLE);
					public_reg.setVisibility(View.GONE);
				}
			}
		});
		loginfacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (needupdate) {
					mThreadHandler.post(checkVersion);
				} else {

					// FB
					statusCallback = new SessionStatusCallback();
					PublicReg.clearPublicRegData(loginActivity);
					// Storing "facebook" as the login type lets checkVersion resume a Facebook
					// sign-in on the next start, and lets onActivityResult pass results to the
					// session.
					Member.LoginType = "facebook";
					SharedPreferences sp = getSharedPreferences("ValriLio",
							MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putString("loginType", "facebook");
					spe.commit();
					// Makes the Facebook SDK include access tokens in its log output.
					Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

					Session session = Session.getActiveSession();

					// Runs only when no session is active. A session saved in the instance state
					// is restored first, otherwise a new one is created. A session already holding
					// a cached token (CREATED_TOKEN_LOADED) is opened straight from that token.
					if (session == null) {
						if (savedInstanceState != null) {
							session = Session.restoreSession(loginActivity,
									null, statusCallback, savedInstanceState);
						}

						if (session == null) {
							session = new Session(loginActivity);
						}
						Session.setActiveSession(session);

						if (session.getState().equals(
								SessionState.CREATED_TOKEN_LOADED)) {
							session.openForRead(new Session.OpenRequest(
									loginActivity).setCallback(statusCallback));
						}
					}

					// The callback is added to whichever session is active, so
					// SessionStatusCallback hears it open whether the session was made here or
					// earlier.
					Session.getActiveSession().addCallback(statusCallback);

					// Opens the session with the email permission, or restarts it when it is
					// already open or closed.
					onClickLogin();
				}
			}
		});

		// Shows the public registration form; it uses the same update check and isChooseLogin rule
		// as the other choices.
		signup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (needupdate) {
					mThreadHandler.post(checkVersion);
				} else {
					isChooseLogin = 1;
					public_reg.setVisibility(View.VISIBLE);
					login_choose.setVisibility(View.GONE);
					username_login.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Each start checks connectivity, shows the loading dialog and runs checkVersion, which shows
	 * an update dialog or continues into automatic sign-in for the saved login type. Without a
	 * connection nothing is posted, and the choice panel stays usable.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("Life Cycle", "On Start");
		if (InternetState.networkIsConnect(loginActivity, true)) {
			if (daloading != null) {
				daloading.dismiss();
			}
			daloading = new Dialog(loginActivity);
			daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daloading.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			daloading.setContentView(R.layout.loading);
			daloading.setCancelable(false);
			daloading.show();
			mThreadHandler.post(checkVersion);
		}

	}

	/**
	 * Dismisses the update alert so it does not outlive the visible activity; the next onStart
	 * runs checkVersion again and shows it again if it is still needed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (alert != null) {
			alert.dismiss();
		}
	}

	/**
	 * Each cleanup is wrapped for NullPointerException, because the Facebook callback exists only
	 * after a Facebook path has started, and there may be no active session.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (statusCallback != null) {
				Session.getActiveSession().removeCallback(statusCallback);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Disconnecting on stop means the next Google+ attempt reconnects and gets onConnected
		// again.
		try {
			mPlusClient.disconnect();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the version string sent with the authorize request, and records versionCode and
	 * versionName in AppVersion and Profile. When Link.URLhead contains a test-server marker, name
	 * "2.1.3" gives "UAT.version.2.1.3"; otherwise a different fixed prefix is used.
	 */
	private String getVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		String version = pInfo.versionName;

		String versionword;
		if (Link.URLhead.contains("3tech")) {
			versionword = "UAT.version." + version;
		} else {
			versionword = "ValriLio.version." + version;
		}
		Profile.version = versionword;
		AppVersion.versionCode = pInfo.versionCode;
		AppVersion.versionName = pInfo.versionName;
		return versionword;

	}

	// checkAuthorizeRunnable
	private Runnable checkAuthorizeRunnable = new Runnable() {
		// Confirms the stored token with the server. On success it records workshopAvailable,
		// saves the update stamps, loads the user profile inline, and queues folderRunnable and
		// then courseRunnable, which run after it on the same thread. Any exception shows the
		// connection-failed dialog, whose Retry posts this Runnable again.
		public void run() {
			String url;
			// The version value sent is the package-based string in one build mode, and the launch
			// time in the other.
			if (Link.isgoogleversion) {
				url = URLs.postIsAuthorizeURL(loginActivity, getVersion());
			} else {
				url = URLs.postIsAuthorizeURL(loginActivity, currentTime);
				Profile.version = currentTime;
			}

			try {
				responseJson = getJSON.postJSONObject(
						getJSON.httpClient, url, Member.param);
				if (responseJson.has("result")
						&& responseJson.getString("result")
								.equals("success")) {
					if (responseJson.has("workshopAvailable")) {
						Member.workshopAvailable = responseJson
								.getBoolean("workshopAvailable");
					}
					if (responseJson.has("version")) {
						JSONObject versionJO = responseJson
								.getJSONObject("version");

						// updateDates must run before getUserJson and the queued runnables,
						// because they compare the Current and Last stamps it sets.
						updateDates(versionJO);
					}

					// Loads the user lists into Member before the course data, so
					// updateCourseIndexData and putJsontoAllTag can read them later.
					getUserJson();

					// Folder data is parsed first, and its Runnable sends the message that opens
					// the index screen; course data follows on the same thread, and courseRunnable
					// reports completion through IndexActivity.isCourseDataReady.
					mThreadHandler.post(folderRunnable);
					mThreadHandler.post(courseRunnable);
				} else {
					// A non-success reply only drops the loading dialog, leaving the user on the
					// choice panel to sign in again.
					if (daloading != null)
						daloading.dismiss();
				}

			} catch (Exception e) {
				e.printStackTrace();
				setConnectionfailDialog(checkAuthorizeRunnable);
			}
		}
	};

	// checkAuthorizeRunnable

	// onActivityResult
	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// Results are routed by login type and request code. A Facebook login passes every result
		// to the active session and calls onClickLogin again. A Google+ resolution or token
		// consent that returns RESULT_OK reconnects the PlusClient, so onConnected fires again.
		super.onActivityResult(requestCode, responseCode, intent);

		if (Member.LoginType.equals("facebook")) {
			Log.i("return to Login", "yes");
			Session.getActiveSession().onActivityResult(this, requestCode,
					responseCode, intent);
			onClickLogin();
		}

		if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK) {
			// Clearing the saved failure stops the next click from starting the same resolution
			// again.
			mConnectionResult = null;
			mPlusClient.connect();
		}

		if (requestCode == REQUEST_AUTHORIZATION && responseCode == RESULT_OK) {
			mPlusClient.connect();
		}

	}

	/**
	 * Removes the queued login and data runnables and quits the looper, which ends the worker
	 * thread once the Runnable it is running returns.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();


		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(checkAuthorizeRunnable);
			mThreadHandler.removeCallbacks(checkLoginRunnable);
			mThreadHandler.removeCallbacks(courseRunnable);
			mThreadHandler.removeCallbacks(folderRunnable);
		}
		if (mThread != null) {
			mThread.quit();
		}

	}

	/**
	 * Shows the non-cancelable connection-failed dialog for a failed step. Confirm only closes it.
	 * Retry shows the loading dialog and posts the given Runnable again, so each caller passes
	 * itself to be retried from the start. Any loading dialog or earlier failure dialog is closed
	 * first.
	 */
	public void setConnectionfailDialog(final Runnable r) {
		if (daloading != null) {
			daloading.dismiss();
		}
		if (daconnectionfail != null) {
			daconnectionfail.dismiss();
		}
		daconnectionfail = new Dialog(loginActivity);
		daconnectionfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daconnectionfail.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		daconnectionfail.setContentView(R.layout.connection_fail);
		daconnectionfail.setCancelable(false);
		Button confirm = (Button) daconnectionfail.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new loginconnectionConfirmClick());
		Button retry = (Button) daconnectionfail.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (daconnectionfail != null) {
					daconnectionfail.dismiss();
				}

				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(loginActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();

				// The retry runs on the worker thread like the first attempt, with the same tmp_
				// and ForgetPassword inputs.
				mThreadHandler.post(r);

			}
		});

		daconnectionfail.show();

	}

	// Login
	public class loginClick implements OnClickListener {
		/**
		 * Saves "username" as the login type and copies both fields into the tmp_ strings the
		 * worker reads. It then queues checkLoginRunnable and covers the screen with the loading
		 * dialog, which the Runnable's outcome replaces or dismisses.
		 */
		@Override
		public void onClick(View v) {
			SharedPreferences sp = getSharedPreferences("ValriLio",
					MODE_PRIVATE);
			Editor spe = sp.edit();
			spe.putString("loginType", "username");
			spe.commit();
			tmp_username = login_username_input.getText().toString();
			tmp_password = login_password_input.getText().toString();

			mThreadHandler.post(checkLoginRunnable);
			if (daloading != null) {
				daloading.dismiss();
			}
			daloading = new Dialog(loginActivity);
			daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daloading.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			daloading.setContentView(R.layout.loading);
			daloading.setCancelable(false);
			daloading.show();
		}
	}

	public class loginfailConfirmClick implements OnClickListener {
		/**
		 * Only closes the login-failed dialog; the typed username and password stay in their
		 * fields for another try.
		 */
		@Override
		public void onClick(View v) {
			if (daloginfail != null) {
				daloginfail.dismiss();
			}
		}
	}

	public class loginconnectionConfirmClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (daconnectionfail != null) {
				daconnectionfail.dismiss();
			}
		}
	}

	/**
	 * Starts public registration with the typed email and password. publicRegStart sends them and
	 * then either opens the code dialog or shows the server's reason in a toast.
	 */
	public class publicRegClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Public Reg part
			tmp_pub_email = public_reg_email_input.getText().toString();
			tmp_pub_password = public_reg_password_input.getText()
					.toString();
			Log.i("tmp_pub_email", tmp_pub_email);
			mThreadHandler.post(publicRegStart);
			if (daloading != null) {
				daloading.dismiss();
			}
			daloading = new Dialog(loginActivity);
			daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daloading.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			daloading.setContentView(R.layout.loading);
			daloading.setCancelable(false);
			daloading.show();
		}
	}

	// checkLoginRunnable
	private Runnable checkLoginRunnable = new Runnable() {
		// Signs in with tmp_username, tmp_password and the GCM regid. Only if that succeeds does
		// it perform the authorize step inline, which does the same work as
		// checkAuthorizeRunnable. On "fail" it shows the login-failed dialog, and an exception
		// shows the connection dialog with this Runnable as the retry.
		public void run() {
			String url = URLs.postLoginURL(loginActivity,
					tmp_username, tmp_password, GCMObject.regid);
			boolean loginSuccess = false;

			try {
				responseJson = getJSON
						.postJSONObject(getJSON.httpClient, url,
								Member.param);

				// result stays "" when the key is absent, so a reply that is neither "success" nor
				// "fail" changes nothing here.
				String result = "";
				if (responseJson.has("result"))
					result = responseJson.getString("result");

				if (result != null && result.equals("success")) {
					loginSuccess = true;
					// Only fields present in the reply overwrite Member; absent ones keep the
					// values restored from preferences in onCreate.
					if (responseJson.has("user")) {
						JSONObject user = responseJson.getJSONObject("user");
						if (user.has("lastLogin")) {
							Member.lastLogin = user.getString("lastLogin");
						}
						if (user.has("token")) {
							Member.token = user.getString("token");
						}
						if (user.has("employeeId")) {
							Member.employeeId = user.getString("employeeId");
						}
						if (user.has("memberId")) {
							Member.memberId = user.getString("memberId");
						}
						if (user.has("level")) {
							Member.level = user.getString("level");
						}
						if (user.has("name")) {
							Member.name = user.getString("name");
						}
						if (user.has("email")) {
							Member.email = user.getString("email");
						}
						if (user.has("imgUrl")) {
							Member.imgUrl = user.getString("imgUrl");
						}

						// Persisted so that the next launch can authorize without typing:
						// checkVersion posts checkAuthorizeRunnable when memberId and token are
						// neither "" nor "0".
						sp = getSharedPreferences("ValriLio", MODE_PRIVATE);
						spe = sp.edit();
						spe.putString("token", Member.token);
						spe.putString("memberId", Member.memberId);
						spe.putString("name", Member.name);
						spe.putString("lastLogin", Member.lastLogin);
						spe.putString("employeeId", Member.employeeId);
						spe.putString("loginType", "username");
						spe.putString("memberImg", Member.imgUrl);
						spe.commit();
						// employeeId also goes to the separate file that prefills the username
						// box.
						spUsername = getSharedPreferences("ValriLio_username",
								MODE_PRIVATE);
						speUsername = spUsername.edit();
						speUsername.putString("employeeId", Member.employeeId);
						speUsername.commit();
					}
					// workshopAvailable is read here and again from the authorize reply; the later
					// value wins.
					if (responseJson.has("workshopAvailable")) {
						Member.workshopAvailable = responseJson
								.getBoolean("workshopAvailable");
					}

				} else if (result != null && result.equals("fail")) {
					loginSuccess = false;
					if (daloading != null)
						daloading.dismiss();
					if (daloginfail != null) {
						daloginfail.dismiss();
					}
					// A fresh login-failed dialog replaces any earlier one, and its Confirm button
					// only closes it.
					daloginfail = new Dialog(loginActivity);
					daloginfail.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloginfail.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					daloginfail.setContentView(R.layout.login_fail);
					daloginfail.setCancelable(false);
					Button confirm = (Button) daloginfail
							.findViewById(R.id.confirm_login_fail);
					confirm.setOnClickListener(new loginfailConfirmClick());
					daloginfail.show();

				}

			} catch (Exception e1) {
				e1.printStackTrace();
				setConnectionfailDialog(checkLoginRunnable);
			}
			// Runs only after a successful login reply. A failed or thrown login has already shown
			// its own dialog.
			if (loginSuccess) {
				String authorizeUrl;
				if (Link.isgoogleversion) {
					authorizeUrl = URLs.postIsAuthorizeURL(loginActivity,
							getVersion());
				} else {
					authorizeUrl = URLs.postIsAuthorizeURL(loginActivity,
							currentTime);
					Profile.version = currentTime;
				}
				try {
					responseJson = getJSON
							.postJSONObject(getJSON.httpClient, authorizeUrl,
									Member.param);
					if (responseJson.has("result")
							&& responseJson.getString("result").equals(
									"success")) {
						if (responseJson.has("workshopAvailable")) {
							Member.workshopAvailable = responseJson
									.getBoolean("workshopAvailable");
						}
						if (responseJson.has("version")) {
							JSONObject versionJO = responseJson
									.getJSONObject("version");

							updateDates(versionJO);
						}

						// Same sequence as checkAuthorizeRunnable: the user profile first, then
						// the folder and course runnables in that order.
						getUserJson();

						mThreadHandler.post(folderRunnable);
						mThreadHandler.post(courseRunnable);
					} else {
						// A non-success authorize reply is retried by re-posting the whole login
						// while the network is up. retryLogin counts retries, so after five of
						// them the sixth failure resets it and shows the connection-failed dialog.
						if (InternetState.networkIsConnect(loginActivity, true)) {
							if (retryLogin < 5) {
								mThreadHandler.post(checkLoginRunnable);
								retryLogin++;
							} else {
								retryLogin = 0;
								if (daloading != null) {
									daloading.dismiss();
								}
								if (daconnectionfail != null) {
									daconnectionfail.dismiss();
								}
								daconnectionfail = new Dialog(loginActivity);
								daconnectionfail
										.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daconnectionfail
										.getWindow()
										.setBackgroundDrawable(
												new ColorDrawable(
														Color.TRANSPARENT));
								daconnectionfail
										.setContentView(R.layout.connection_fail);
								daconnectionfail.setCancelable(false);
								Button confirm = (Button) daconnectionfail
										.findViewById(R.id.confirm_connection_fail);
								confirm.setOnClickListener(new loginconnectionConfirmClick());
								daconnectionfail.show();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					setConnectionfailDialog(checkLoginRunnable);
				}
			}

		}
	};

	// public register part

	private Runnable publicRegStart = new Runnable() {

		// Sends the registration email and password. A "success" with a non-empty ticket stores
		// the email and ticket through PublicReg and opens the code dialog. "fail" or an empty
		// ticket shows the server's "reason" in a toast ("" if absent) and drops the loading
		// dialog.
		@Override
		public void run() {
			String url = URLs.postMobileRegLoadURL(tmp_pub_email,
					tmp_pub_password);
			Log.i("tmp_pub_email", tmp_pub_email);
			// Starts as an empty object, so a failed request makes getString throw JSONException.
			// That is caught, result and ticket stay "", and the empty ticket takes the failure
			// branch.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						url, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String result = "";
			String ticket = "";
			try {
				result = jsonObject.getString("result");
				Log.i("pub_reg_result", result);
				ticket = jsonObject.getString("ticket");
				Log.i("pub_reg_ticket", ticket);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Storing the ticket lets checkVersion resume verification with checkTicketValid on
			// the next start.
			if (result.equals("success") && !ticket.equals("")) {
				PublicReg.storePublicRegData(tmp_pub_email, ticket,
						loginActivity);
				startPubRegVerify();
			} else if (result.equals("fail") || ticket.equals("")) {
				String reason = "";
				try {
					reason = jsonObject.getString("reason");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(loginActivity, reason, Toast.LENGTH_SHORT)
						.show();
				if (daloading != null) {
					daloading.dismiss();
				}
			}
		}
	};

	private Runnable checkTicketValid = new Runnable() {

		// Asks whether the stored registration ticket has been verified. "true" adopts the
		// returned "bt" and "bi" as token and memberId, saves them, clears the registration data
		// and continues to checkAuthorizeRunnable; "false" reopens the code dialog. A failed
		// request also shows the connection dialog with this Runnable as the retry.
		@Override
		public void run() {
			String urlString = URLs.postMobileRegCheckURL(PublicReg.ticket);
			Log.i("PublicReg.ticket", PublicReg.ticket);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						urlString, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkTicketValid);
			} catch (IOException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkTicketValid);
			} catch (JSONException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkTicketValid);
			}
			String result = "";
			try {
				result = jsonObject.getString("verified");
				Log.i("result", result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result.equals("true")) {
				// Records personal settings as the current page, with index as the previous page,
				// before authorization starts.
				PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);
				PageControl.setPreviousPage(PageControl.INDEX);
				try {
					Member.token = jsonObject.getString("bt");
					Member.memberId = jsonObject.getString("bi");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SharedPreferences sp = getSharedPreferences("ValriLio",
						MODE_PRIVATE);
				Editor spe = sp.edit();
				spe.putString("token", Member.token);
				spe.putString("memberId", Member.memberId);
				spe.commit();

				// The registration data is cleared once the ticket is verified, so checkVersion
				// will not check the ticket again on later starts.
				PublicReg.clearPublicRegData(loginActivity);
				if (daenterpubvercode != null) {
					daenterpubvercode.dismiss();
				}
				mThreadHandler.post(checkAuthorizeRunnable);

			} else if (result.equals("false")) {
				startPubRegVerify();
			}
		}
	};

	private Runnable checkVerifyCode = new Runnable() {

		// Submits the emailed code for PublicReg.email. On "success" it stores the returned token,
		// memberId and member image URL, then continues to checkAuthorizeRunnable.
		@Override
		public void run() {
			String url = URLs.postMobileregVerifyURL(PublicReg.email,
					tmp_pub_verfy_code);
			Log.i("Public email", PublicReg.email);
			Log.i("ver code", tmp_pub_verfy_code);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = getJSON.postJSONObject(getJSON.httpClient,
						url, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String result = "";
			try {
				result = jsonObject.getString("result");
				Log.i("result", result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result.equals("success")) {

				PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);
				PageControl.setPreviousPage(PageControl.INDEX);
				// Fields are read in order inside one try, so a reply without the "member" object
				// also skips "bt" and "bi", leaving the earlier Member values to be saved.
				try {

					Member.imgUrl = jsonObject.getJSONObject("member")
							.getString("imgUrl");
					Member.token = jsonObject.getString("bt");
					Member.memberId = jsonObject.getString("bi");
					Log.i("bi", Member.memberId);
					Log.i("imgUrl", Member.imgUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SharedPreferences sp = getSharedPreferences("ValriLio",
						MODE_PRIVATE);
				Editor spe = sp.edit();
				spe.putString("token", Member.token);
				spe.putString("memberId", Member.memberId);
				spe.putString("memberImg", Member.imgUrl);
				spe.commit();

				mThreadHandler.post(checkAuthorizeRunnable);
			} else {
				// A wrong code or a failed request: the code dialog is left for another try.
				if (daloading != null) {
					daloading.dismiss();
				}
			}
		}
	};

	/**
	 * Shows the code entry dialog, replacing any earlier one and closing the loading dialog.
	 * Submit shows loading, copies the code into tmp_pub_verfy_code and posts checkVerifyCode;
	 * Cancel only closes the dialog.
	 */
	private void startPubRegVerify() {
		if (daenterpubvercode != null) {
			daenterpubvercode.dismiss();
		}
		if (daloading != null) {
			daloading.dismiss();
		}
		daenterpubvercode = new Dialog(loginActivity);
		daenterpubvercode.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daenterpubvercode.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		daenterpubvercode.setContentView(R.layout.verify_pub_reg_code);
		daenterpubvercode.setCancelable(false);
		final EditText verifyED = (EditText) daenterpubvercode
				.findViewById(R.id.verifyED);
		Button confirm = (Button) daenterpubvercode.findViewById(R.id.submit);
		Button cancel = (Button) daenterpubvercode.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				daenterpubvercode.dismiss();
			}
		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(loginActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The code is copied on the UI thread, because checkVerifyCode reads the string on
				// the worker thread.
				tmp_pub_verfy_code = verifyED.getText().toString();
				mThreadHandler.post(checkVerifyCode);

			}
		});

		daenterpubvercode.show();
	}
	// public register part end

	private Runnable fw_checkusernamevalid = new Runnable() {

		// Looks up ForgetPassword.username and branches on the reply's result. "validstaff" opens
		// the preset-password dialog, "validemail" shows the email-sent notice that leads to the
		// code dialog, and any other value shows a no-account toast and opens the forgot-password
		// dialog so the name can be changed.
		@Override
		public void run() {
			JSONObject jsonObject = new JSONObject();
			try {

				String url = URLs
						.postForgetpwUserURL(ForgetPassword.username);
				jsonObject = getJSON.postJSONObject(
						getJSON.httpClient, url, Member.param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				setConnectionfailDialog(fw_checkusernamevalid);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				setConnectionfailDialog(fw_checkusernamevalid);
			} catch (IOException e) {
				e.printStackTrace();
				setConnectionfailDialog(fw_checkusernamevalid);
			} catch (JSONException e) {
				e.printStackTrace();
				setConnectionfailDialog(fw_checkusernamevalid);
			}

			// Stays "" when the request or parsing failed, which sends control to the final
			// branch.
			String ismember = "";
			try {
				ismember = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				setConnectionfailDialog(fw_checkusernamevalid);
			}

			if (ismember.equals("validstaff")) {
				if (daloading != null) {
					daloading.dismiss();
				}
				if (daenterdefaultpassword != null) {
					daenterdefaultpassword.dismiss();
				}

				daenterdefaultpassword = new Dialog(loginActivity);
				daenterdefaultpassword
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daenterdefaultpassword.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daenterdefaultpassword.setContentView(R.layout.fgpw_initial_dialog);
				daenterdefaultpassword.setCancelable(false);

				final EditText defaultPassword = (EditText) daenterdefaultpassword
						.findViewById(R.id.edInt);
				final Button confirm = (Button) daenterdefaultpassword
						.findViewById(R.id.submitInitial);

				final Button forgetInt = (Button) daenterdefaultpassword
						.findViewById(R.id.forgetInt);
				
				final FrameLayout exitFL = (FrameLayout)daenterdefaultpassword.findViewById(R.id.exitFL);

				// The three controls are disabled while the preset password is checked, so it
				// cannot be sent twice. They are enabled again for an empty entry or a wrong
				// password; on success the dialog is dismissed instead.
				confirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						confirm.setEnabled(false);
						forgetInt.setEnabled(false);
						exitFL.setEnabled(false);
						String defaultpassword = defaultPassword.getText()
								.toString();
						if (defaultpassword.equals("")) {
							confirm.setEnabled(true);
							forgetInt.setEnabled(true);
							exitFL.setEnabled(true);
							Toast.makeText(loginActivity,
									R.string.please_enter_your_preset_password,
									Toast.LENGTH_SHORT).show();
						} else {
							JSONObject jsonObject = new JSONObject();
							try {
								String url = URLs
										.postEnterInitialpwURL(
												ForgetPassword.username,
												defaultpassword);
								jsonObject = getJSON.postJSONObject(
										getJSON.httpClient, url,
										Member.param);

							} catch (MalformedURLException e) {
								e.printStackTrace();
								setConnectionfailDialog(fw_checkusernamevalid);
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								setConnectionfailDialog(fw_checkusernamevalid);
							} catch (IOException e) {
								e.printStackTrace();
								setConnectionfailDialog(fw_checkusernamevalid);
							} catch (JSONException e) {
								e.printStackTrace();
								setConnectionfailDialog(fw_checkusernamevalid);
							}

							String result = "";
							try {
								result = jsonObject.getString("result");
							} catch (JSONException e) {
								e.printStackTrace();
								setConnectionfailDialog(fw_checkusernamevalid);
							}
							// On success the preset-password dialog closes, and a notice dialog
							// confirms the reset; its button only closes it.
							if (result.equals("success")) {

								daenterdefaultpassword.dismiss();

								if (dapasswordreset != null) {
									dapasswordreset.dismiss();
								}

								dapasswordreset = new Dialog(loginActivity);
								dapasswordreset
										.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dapasswordreset
										.getWindow()
										.setBackgroundDrawable(
												new ColorDrawable(
														Color.TRANSPARENT));
								dapasswordreset
										.setContentView(R.layout.fgpw_pwreset_dialog);
								dapasswordreset.setCancelable(false);

								Button confirmresetbtn = (Button) dapasswordreset
										.findViewById(R.id.confirmresetbtn);
								confirmresetbtn
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												dapasswordreset.dismiss();
											}
										});
								dapasswordreset.show();
							} else {
								confirm.setEnabled(true);
								forgetInt.setEnabled(true);
								exitFL.setEnabled(true);
								Toast.makeText(
										loginActivity,
										getResources()
										.getString(
												R.string.wrong_preset_password),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				// Switches to the forgot-password dialog with the name filled in. The mode it
				// opens in follows isemail.
				forgetInt.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						daenterdefaultpassword.dismiss();

						if (daforgetpassword != null) {
							daforgetpassword.dismiss();
						}

						daforgetpassword = new Dialog(loginActivity);
						daforgetpassword
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daforgetpassword.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						daforgetpassword.setContentView(R.layout.forget_password);
						daforgetpassword.setCancelable(false);

						RelativeLayout fgpwRL = (RelativeLayout) daforgetpassword
								.findViewById(R.id.fgpwRL);
						final ImageView applicationbutton = (ImageView) daforgetpassword
								.findViewById(R.id.applicationbutton);
						final EditText Loginnameforgot = (EditText) daforgetpassword
								.findViewById(R.id.Loginnameforgot);
						final LinearLayout hiddencode = (LinearLayout) daforgetpassword
								.findViewById(R.id.hiddencode);
						final EditText confirmCode = (EditText) daforgetpassword
								.findViewById(R.id.confirmCode);
						final Button submit = (Button) daforgetpassword
								.findViewById(R.id.submit);
						final TextView apply = (TextView) daforgetpassword
								.findViewById(R.id.apply);
						final TextView havecode = (TextView) daforgetpassword
								.findViewById(R.id.havecode);
						Loginnameforgot
								.setText(ForgetPassword.username);
						FrameLayout exitFL = (FrameLayout)daforgetpassword.findViewById(R.id.exitFL);

						// isemail selects the dialog's mode. With 0, "apply" is white and the code
						// row is hidden; with 1, "have code" is white and the code row is shown.
						// The same field decides what Submit does.
						if (isemail == 0) {
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtn);
							hiddencode.setVisibility(View.INVISIBLE);
							apply.setTextColor(Color.parseColor("#FFFFFF"));
							havecode.setTextColor(Color.parseColor("#8A8A8A"));
						} else {
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtnb);
							hiddencode.setVisibility(View.VISIBLE);
							apply.setTextColor(Color.parseColor("#8A8A8A"));
							havecode.setTextColor(Color.parseColor("#FFFFFF"));
						}

						// Tapping the toggle flips isemail between 0 and 1 and restyles to match.
						// The value lives on the activity, so the next forgot-password dialog
						// opens in the last mode.
						fgpwRL.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (isemail == 0) {
									isemail = 1;
									applicationbutton
											.setImageResource(R.drawable.forgotpwdbtnb);
									hiddencode.setVisibility(View.VISIBLE);
									apply.setTextColor(Color
											.parseColor("#8A8A8A"));
									havecode.setTextColor(Color
											.parseColor("#FFFFFF"));
								} else {
									isemail = 0;
									applicationbutton
											.setImageResource(R.drawable.forgotpwdbtn);
									hiddencode
											.setVisibility(View.INVISIBLE);
									apply.setTextColor(Color
											.parseColor("#FFFFFF"));
									havecode.setTextColor(Color
											.parseColor("#8A8A8A"));

								}
							}
						});

						// In mode 0, Submit runs the lookup again for the edited name. In mode 1
						// it requires a non-empty code and posts checkConfirmCode with the name
						// and code held in ForgetPassword.
						submit.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (isemail == 0) {
									daforgetpassword.dismiss();
									ForgetPassword.username = Loginnameforgot
											.getText().toString();
									mThreadHandler
											.post(fw_checkusernamevalid);
								} else {
									ForgetPassword.username = Loginnameforgot
											.getText().toString();
									ForgetPassword.confirmCode = confirmCode
											.getText().toString();
									if (ForgetPassword.confirmCode
											.equals("")
											|| ForgetPassword.confirmCode == null) {
										Toast.makeText(
												loginActivity,
												getResources()
														.getString(
																R.string.confirmcode_is_not_correct),
												Toast.LENGTH_SHORT)
												.show();
									} else {
										// The forgot-password dialog is replaced by the loading
										// dialog until checkConfirmCode answers.
										daforgetpassword.dismiss();
										if (daloading != null) {
											daloading.dismiss();
										}
										daloading = new Dialog(
												loginActivity);
										daloading
												.requestWindowFeature(Window.FEATURE_NO_TITLE);
										daloading
												.getWindow()
												.setBackgroundDrawable(
														new ColorDrawable(
																Color.TRANSPARENT));
										daloading
												.setContentView(R.layout.loading);
										daloading.setCancelable(false);
										daloading.show();

										mThreadHandler
												.post(checkConfirmCode);
									}
								}
							}
						});
						
						exitFL.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								daforgetpassword.dismiss();
							}
						});
						
						daforgetpassword.show();
					}
				});
				
				exitFL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						daenterdefaultpassword.dismiss();
					}
				});
				
				daenterdefaultpassword.show();
			} else if (ismember.equals("validemail")) {
				isemail = 1;
				if (daloading != null) {
					daloading.dismiss();
				}
				if (daemailsend != null) {
					daemailsend.dismiss();
				}

				daemailsend = new Dialog(loginActivity);
				daemailsend.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daemailsend.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daemailsend
						.setContentView(R.layout.fgpw_emailsent_dialog);
				daemailsend.setCancelable(false);

				Button emailSentConfirm = (Button) daemailsend
						.findViewById(R.id.emailSentConfirm);
				emailSentConfirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The notice's only button leads into the same forgot-password dialog used
						// by the other branches.
						daemailsend.dismiss();

						if (daforgetpassword != null) {
							daforgetpassword.dismiss();
						}

						daforgetpassword = new Dialog(loginActivity);
						daforgetpassword
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daforgetpassword.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						daforgetpassword.setContentView(R.layout.forget_password);
						daforgetpassword.setCancelable(false);

						RelativeLayout fgpwRL = (RelativeLayout) daforgetpassword
								.findViewById(R.id.fgpwRL);
						final ImageView applicationbutton = (ImageView) daforgetpassword
								.findViewById(R.id.applicationbutton);
						final EditText Loginnameforgot = (EditText) daforgetpassword
								.findViewById(R.id.Loginnameforgot);
						final LinearLayout hiddencode = (LinearLayout) daforgetpassword
								.findViewById(R.id.hiddencode);
						final EditText confirmCode = (EditText) daforgetpassword
								.findViewById(R.id.confirmCode);
						final Button submit = (Button) daforgetpassword
								.findViewById(R.id.submit);
						final TextView apply = (TextView) daforgetpassword
								.findViewById(R.id.apply);
						final TextView havecode = (TextView) daforgetpassword
								.findViewById(R.id.havecode);
						Loginnameforgot
								.setText(ForgetPassword.username);
						FrameLayout exitFL = (FrameLayout)daforgetpassword.findViewById(R.id.exitFL);
						if (isemail == 0) {
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtn);
							hiddencode.setVisibility(View.INVISIBLE);
							apply.setTextColor(Color.parseColor("#FFFFFF"));
							havecode.setTextColor(Color.parseColor("#8A8A8A"));
						} else {
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtnb);
							hiddencode.setVisibility(View.VISIBLE);
							apply.setTextColor(Color.parseColor("#8A8A8A"));
							havecode.setTextColor(Color.parseColor("#FFFFFF"));
						}
						fgpwRL.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isemail == 0) {
									isemail = 1;
									applicationbutton
											.setImageResource(R.drawable.forgotpwdbtnb);
									hiddencode.setVisibility(View.VISIBLE);
									apply.setTextColor(Color
											.parseColor("#8A8A8A"));
									havecode.setTextColor(Color
											.parseColor("#FFFFFF"));
								} else {
									isemail = 0;
									applicationbutton
											.setImageResource(R.drawable.forgotpwdbtn);
									hiddencode
											.setVisibility(View.INVISIBLE);
									apply.setTextColor(Color
											.parseColor("#FFFFFF"));
									havecode.setTextColor(Color
											.parseColor("#8A8A8A"));

								}
							}
						});

						submit.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isemail == 0) {
									daforgetpassword.dismiss();
									ForgetPassword.username = Loginnameforgot
											.getText().toString();
									mThreadHandler
											.post(fw_checkusernamevalid);
								} else {
									ForgetPassword.username = Loginnameforgot
											.getText().toString();
									ForgetPassword.confirmCode = confirmCode
											.getText().toString();
									if (ForgetPassword.confirmCode
											.equals("")
											|| ForgetPassword.confirmCode == null) {
										Toast.makeText(
												loginActivity,
												getResources()
														.getString(
																R.string.confirmcode_is_not_correct),
												Toast.LENGTH_SHORT)
												.show();
									} else {
										daforgetpassword.dismiss();
										if (daloading != null) {
											daloading.dismiss();
										}
										daloading = new Dialog(
												loginActivity);
										daloading
												.requestWindowFeature(Window.FEATURE_NO_TITLE);
										daloading
												.getWindow()
												.setBackgroundDrawable(
														new ColorDrawable(
																Color.TRANSPARENT));
										daloading
												.setContentView(R.layout.loading);
										daloading.setCancelable(false);
										daloading.show();

										mThreadHandler
												.post(checkConfirmCode);
									}
								}
							}
						});
						
						exitFL.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								daforgetpassword.dismiss();
							}
						});
						
						daforgetpassword.show();

					}
				});

				daemailsend.show();

			} else {
				// Any other result, including an unknown name, ends here. The no-account toast is
				// followed by the forgot-password dialog so the name can be edited and sent again.
				Toast.makeText(loginActivity,
						getResources().getString(R.string.no_account),
						Toast.LENGTH_SHORT).show();
				if (daloading != null) {
					daloading.dismiss();
				}
				// Forget password dialog
				if (daforgetpassword != null) {
					daforgetpassword.dismiss();
				}

				daforgetpassword = new Dialog(
						loginActivity);
				daforgetpassword
						.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daforgetpassword.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daforgetpassword
						.setContentView(R.layout.forget_password);
				daforgetpassword.setCancelable(false);

				RelativeLayout fgpwRL = (RelativeLayout) daforgetpassword
						.findViewById(R.id.fgpwRL);
				final ImageView applicationbutton = (ImageView) daforgetpassword
						.findViewById(R.id.applicationbutton);
				final EditText Loginnameforgot = (EditText) daforgetpassword
						.findViewById(R.id.Loginnameforgot);
				final LinearLayout hiddencode = (LinearLayout) daforgetpassword
						.findViewById(R.id.hiddencode);
				final EditText confirmCode = (EditText) daforgetpassword
						.findViewById(R.id.confirmCode);
				final Button submit = (Button) daforgetpassword
						.findViewById(R.id.submit);
				final TextView apply = (TextView) daforgetpassword
						.findViewById(R.id.apply);
				final TextView havecode = (TextView) daforgetpassword
						.findViewById(R.id.havecode);
				Loginnameforgot
						.setText(ForgetPassword.username);
				FrameLayout exitFL = (FrameLayout)daforgetpassword.findViewById(R.id.exitFL);

				// The dialog opens in whatever mode isemail was left in by earlier dialogs.
				if (isemail == 0) {
					applicationbutton
							.setImageResource(R.drawable.forgotpwdbtn);
					hiddencode.setVisibility(View.INVISIBLE);
					apply.setTextColor(Color.parseColor("#FFFFFF"));
					havecode.setTextColor(Color.parseColor("#8A8A8A"));
				} else {
					applicationbutton
							.setImageResource(R.drawable.forgotpwdbtnb);
					hiddencode.setVisibility(View.VISIBLE);
					apply.setTextColor(Color.parseColor("#8A8A8A"));
					havecode.setTextColor(Color.parseColor("#FFFFFF"));
				}

				fgpwRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isemail == 0) {
							isemail = 1;
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtnb);
							hiddencode.setVisibility(View.VISIBLE);
							apply.setTextColor(Color.parseColor("#8A8A8A"));
							havecode.setTextColor(Color.parseColor("#FFFFFF"));
						} else {
							isemail = 0;
							applicationbutton
									.setImageResource(R.drawable.forgotpwdbtn);
							hiddencode.setVisibility(View.INVISIBLE);
							apply.setTextColor(Color.parseColor("#FFFFFF"));
							havecode.setTextColor(Color.parseColor("#8A8A8A"));

						}
					}
				});

				submit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isemail == 0) {
							daforgetpassword.dismiss();
							ForgetPassword.username = Loginnameforgot
									.getText().toString();
							mThreadHandler.post(fw_checkusernamevalid);
						} else {
							ForgetPassword.username = Loginnameforgot
									.getText().toString();
							ForgetPassword.confirmCode = confirmCode
									.getText().toString();
							if (ForgetPassword.confirmCode.equals("")
									|| ForgetPassword.confirmCode == null) {
								Toast.makeText(
										loginActivity,
										getResources()
												.getString(
														R.string.confirmcode_is_not_correct),
										Toast.LENGTH_SHORT).show();
							} else {
								daforgetpassword.dismiss();
								if (daloading != null) {
									daloading.dismiss();
								}
								daloading = new Dialog(
										loginActivity);
								daloading
										.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading
										.getWindow()
										.setBackgroundDrawable(
												new ColorDrawable(
														Color.TRANSPARENT));
								daloading
										.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();

								mThreadHandler.post(checkConfirmCode);
							}
						}
					}
				});

				exitFL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						daforgetpassword.dismiss();
					}
				});

				daforgetpassword.show();
			}

		}
	};

	private Runnable checkConfirmCode = new Runnable() {
		// Checks the emailed code for ForgetPassword.username, calling postJSONObject without an
		// explicit client. On "success" the returned user fills Member, including token and
		// memberId, and a dialog asks for the new password twice. Otherwise the loading dialog
		// closes and a toast says the code is wrong.
		public void run() {

			String url = URLs.postEmailConfirmURL(
					ForgetPassword.username, ForgetPassword.confirmCode);
			try {
				responseJson = getJSON.postJSONObject(url, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkConfirmCode);
			} catch (IOException e) {
				setConnectionfailDialog(checkConfirmCode);
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkConfirmCode);
			}

			String result = "";
			try {
				result = responseJson.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				setConnectionfailDialog(checkConfirmCode);
			}
			if (result.equals("success")) {

				// Read in order inside one try, so the first missing key stops the fields after
				// it.
				try {
					JSONObject user = responseJson.getJSONObject("user");
					Member.lastLogin = user.getString("lastLogin");
					Member.token = user.getString("token");
					Member.employeeId = user.getString("employeeId");
					Member.memberId = user.getString("memberId");
					Member.level = user.getString("level");
					Member.name = user.getString("name");
					Member.email = user.getString("email");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (daloading != null) {
					daloading.dismiss();
				}
				daresetpassword = new Dialog(loginActivity);
				daresetpassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daresetpassword.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daresetpassword
						.setContentView(R.layout.fgpw_pwreset2_dialog);
				// Unlike the earlier dialogs this one can be cancelled, for example with Back.
				daresetpassword.setCancelable(true);

				final EditText newpw1 = (EditText) daresetpassword
						.findViewById(R.id.newpassword1);
				final EditText newpw2 = (EditText) daresetpassword
						.findViewById(R.id.newpassword2);

				final TextView correctCodeText = (TextView) daresetpassword
						.findViewById(R.id.correctCodeText);
				final TextView resetText = (TextView) daresetpassword
						.findViewById(R.id.resetText);

				final Button confirmResetButton = (Button) daresetpassword
						.findViewById(R.id.confirmresetbtn);
				final Button cancelButton = (Button) daresetpassword
						.findViewById(R.id.cancelbtn);
				confirmResetButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String newPassword1 = newpw1.getText().toString();
						String newPassword2 = newpw2.getText().toString();
						// Both entries must match exactly: "abc1" and "abc1" pass, while "abc1"
						// and "abc2" change the dialog texts to ask again and clear both fields
						// without sending anything.
						if (newPassword1.equals(newPassword2)) {
							String result = "not success";
							try {
								// The new password is sent as a profile update with null for the
								// other two arguments.
								String url = URLs.postUpdateProfileURL(
										newPassword2, null, null);
								responseJson = getJSON.postJSONObject(
										getJSON.httpClient, url,
										Member.param);

							} catch (MalformedURLException e) {
								setConnectionfailDialog(checkConfirmCode);
								e.printStackTrace();
							} catch (ClientProtocolException e) {
								e.printStackTrace();
								setConnectionfailDialog(checkConfirmCode);
							} catch (IOException e) {
								e.printStackTrace();
								setConnectionfailDialog(checkConfirmCode);
							} catch (JSONException e) {
								e.printStackTrace();
								setConnectionfailDialog(checkConfirmCode);
							}
							try {
								result = responseJson.getString("result");
							} catch (JSONException e) {
								e.printStackTrace();
								setConnectionfailDialog(checkConfirmCode);
							}
							// A "success" reply leads to a notice whose button signs in again with
							// the username and the new password.
							if (result.equals("success")) {
								daresetpassword.dismiss();
								if (dapasswordreset != null) {
									dapasswordreset.dismiss();
								}
								dapasswordreset = new Dialog(
										loginActivity);
								dapasswordreset
										.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dapasswordreset
										.getWindow()
										.setBackgroundDrawable(
												new ColorDrawable(
														Color.TRANSPARENT));
								dapasswordreset
										.setContentView(R.layout.fgpw_pwreset_dialog);
								dapasswordreset.setCancelable(true);

								final TextView passwordChangedText = (TextView) dapasswordreset
										.findViewById(R.id.passwordset);
								final TextView reloginText = (TextView) dapasswordreset
										.findViewById(R.id.passwordset2);
								passwordChangedText.setText(getResources().getString(
										R.string.password_changed));
								reloginText.setText(getResources()
										.getString(
												R.string.please_press_enter_and_relogin));
								Button passwordChangedConfirm = (Button) dapasswordreset
										.findViewById(R.id.confirmresetbtn);
								passwordChangedConfirm.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dapasswordreset.dismiss();
										// The new login goes through checkLoginRunnable, which
										// refreshes the token and session data from its reply.
										tmp_username = ForgetPassword.username;
										tmp_password = newPassword2;
										mThreadHandler.post(checkLoginRunnable);
									}
								});
								dapasswordreset.show();
							} else {
								// With the network up, the failure is shown in a toast and the
								// dialog stays for another try; without it, the dialog closes.
								if (InternetState.networkIsConnect(loginActivity, false)) {
									Toast.makeText(
											loginActivity,
											getResources()
													.getString(
															R.string.change_password_unsuccess),
											Toast.LENGTH_SHORT).show();
								} else {
									daresetpassword.dismiss();
								}
							}

						} else {

							correctCodeText.setText(getResources().getString(
									R.string.password_not_match));
							resetText.setText(getResources().getString(
									R.string.please_re_enter));
							newpw1.setText("");
							newpw2.setText("");

						}

					}

				});
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						daresetpassword.dismiss();

					}
				});

				daresetpassword.show();
			}

			else {
				if (daloading != null) {
					daloading.dismiss();
				}
				Toast.makeText(loginActivity,
						getResources().getString(R.string.confirmcode_is_not_correct),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	// onKeyDown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the choice panel (isChooseLogin 0) ends the whole process instead of finishing
		// the activity. On an opened form (1) it returns to the choice panel. Other keys are
		// reported as not consumed.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && isChooseLogin == 0) {
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && isChooseLogin == 1) {
			isChooseLogin = 0;
			username_login.setVisibility(View.GONE);
			public_reg.setVisibility(View.GONE);
			login_choose.setVisibility(View.VISIBLE);
			consumed = true;
		}
		return consumed;
	}

	/*************** FB part *********************/

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the active Facebook session, so that after recreation the Facebook click handler
		// can restore it from the saved state.
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	// FB
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * The two flags track the two Graph requests started when the session opens: the user's
		 * profile and the friend list. Whichever reply arrives second finds both true and posts
		 * postFacebookInfo, so the server call waits for both, in either order.
		 */
		private boolean isgetMefinish = false;
		private boolean isgetFdfinish = false;

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Only an opened session starts the requests; other states are ignored here.
			if (session.isOpened()) {

				// The token is sent to the server later by postFacebookInfo.
				Member.fbAccessToken = session.getAccessToken();

				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {

								// Email is read from the raw user map; it is available because
								// onClickLogin requests the "email" read permission.
								if (user != null) {
									Log.i("user name", user.getName());
									Log.i("user ID", "" + user.getId());

									Log.i("user Email", user.asMap()
											.get("email").toString());
									Member.fbemail = user.asMap().get("email")
											.toString();

									Member.fbname = user.getName();
									Member.fbId = "" + user.getId();
									Log.i("user ID", Member.fbId);
									// The profile picture URL is derived from the Facebook id by
									// Link.
									Member.fbimageURL = Link
											.getFacebookImageURL(Member.fbId);
									Log.i("user Image",
											Link.getFacebookImageURL(Member.fbId));

									// The loading dialog is shown on the profile reply and stays
									// until the server step finishes.
									if (daloading != null) {
										daloading.dismiss();
									}
									daloading = new Dialog(loginActivity);
									daloading
											.requestWindowFeature(Window.FEATURE_NO_TITLE);
									daloading
											.getWindow()
											.setBackgroundDrawable(
													new ColorDrawable(
															Color.TRANSPARENT));
									daloading.setContentView(R.layout.loading);
									daloading.setCancelable(false);
									daloading.show();

									isgetMefinish = true;
									if (isgetMefinish && isgetFdfinish) {
										mThreadHandler.post(postFacebookInfo);
									}
								}

							}

						});

				Request.newMyFriendsRequest(session,
						new Request.GraphUserListCallback() {

							@Override
							public void onCompleted(List<GraphUser> users,
									Response response) {
								ArrayList<String> friendList = new ArrayList<String>();
								// Only friend ids are kept; fbfdListToJson prepares the JSON form
								// that postFacebookInfo sends.
								for (int i = 0; i < users.size(); i++) {
									friendList.add(users.get(i).getId());
								}
								Member.fbfdList = friendList;
								Member.fbfdListToJson();

								isgetFdfinish = true;
								if (isgetMefinish && isgetFdfinish) {
									mThreadHandler.post(postFacebookInfo);
								}
							}
						}).executeAsync();

			}
		}

	}

	/**
	 * When the active session is neither opened nor closed, as with a newly created one, it is
	 * opened for reading with the "email" permission. Otherwise openActiveSession with
	 * allowLoginUI true starts over with a new active session, showing the login screen when
	 * needed.
	 */
	private void onClickLogin() {
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			String PERMISSION_ARRAY_READ[] = { "email" };

			List<String> PERMISSION_LIST = Arrays.asList(PERMISSION_ARRAY_READ);

			session.openForRead(new Session.OpenRequest(this)
					.setPermissions(PERMISSION_LIST).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private Runnable postFacebookInfo = new Runnable() {
		// Sends the Facebook token, id, email, picture URL, name and friend-list JSON to the
		// server. On "success" each listed status supplies "bi" and "bt" as memberId and token;
		// the Facebook name becomes Member.name, the session is saved with loginType "facebook",
		// and checkAuthorizeRunnable is queued. Any other result only closes the loading dialog.
		@Override
		public void run() {
			String urlString = URLs.postGetFbBiBtURL(Member.fbAccessToken,
					Member.fbId, Member.fbemail, Member.fbimageURL,
					Member.fbname, Member.fbfdListJson);

			JSONObject bibtByfb = new JSONObject();
			try {
				bibtByfb = getJSON.postJSONObject(getJSON.httpClient,
						urlString, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// bibtByfb stays the empty object when the request throws, so getString fails, result
			// stays null, and the else branch closes the loading dialog.
			if (bibtByfb != null) {
				Log.i("bibtByfb", bibtByfb.toString());
				String result = null;
				String status = null;
				try {
					result = bibtByfb.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (result != null && result.equals("success")) {
					try {
						status = bibtByfb.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// All four statuses are handled the same way. An unlisted status keeps
					// whatever memberId and token Member already held, and those values are still
					// saved below.
					if (status != null && status.equals("new_user_created")) {
						try {
							Member.memberId = bibtByfb.getString("bi");
							Member.token = bibtByfb.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("exist_email")) {
						try {
							Member.memberId = bibtByfb.getString("bi");
							Member.token = bibtByfb.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("blank_email")) {
						try {
							Member.memberId = bibtByfb.getString("bi");
							Member.token = bibtByfb.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("fbId_exist")) {
						try {
							Member.memberId = bibtByfb.getString("bi");
							Member.token = bibtByfb.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					Member.name = Member.fbname;
					SharedPreferences sp = getSharedPreferences("ValriLio",
							MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putString("token", Member.token);
					spe.putString("memberId", Member.memberId);
					spe.putString("loginType", "facebook");
					spe.putString("name", Member.name);
					spe.commit();

					mThreadHandler.post(checkAuthorizeRunnable);
				} else {
					if (daloading != null) {
						daloading.dismiss();
					}
				}
			}
		}
	};

	// FB

	/****************** FB Part Finished ******************/

	/****************** Google Plus Part *********************/

	private boolean isGP_Me_Finished = false;
	/**
	 * The same two-flag join as the Facebook callback: onConnected sets the profile flag,
	 * onPeopleLoaded sets the friends flag, and whichever arrives second starts
	 * getGooglePlusToken.
	 */
	private boolean isGP_FD_Finished = false;

	private Runnable getGooglePlusToken = new Runnable() {

		// Fetches an OAuth token for the signed-in account with SCOPES. GoogleAuthUtil.getToken
		// blocks, so this runs on the worker thread. A token queues postGPInfo.
		// UserRecoverableAuthException starts the consent screen, and onActivityResult reconnects
		// on RESULT_OK, which leads here again through onConnected.
		public void run() {
			try {
				Log.i("Get Google+ Token", "1");
				String accessToken = GoogleAuthUtil.getToken(loginActivity,
						mPlusClient.getAccountName(), SCOPES);
				// The token is stored even when it is null, but only a non-null one moves on to
				// the server step.
				Member.gpAccessToken = accessToken;

				if (accessToken != null) {
					mThreadHandler.post(postGPInfo);
				}
			} catch (IOException transientEx) {
				// Network or server error
				transientEx.printStackTrace();
			} catch (UserRecoverableAuthException e) {
				// Recover (with e.getIntent())
				e.printStackTrace();
				Intent recover = e.getIntent();
				startActivityForResult(recover, REQUEST_AUTHORIZATION);
			} catch (GoogleAuthException authEx) {
				authEx.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private Runnable postGPInfo = new Runnable() {
		// The Google+ counterpart of postFacebookInfo: it sends the token and profile, takes "bi"
		// and "bt" for the listed statuses, saves the session with loginType "google_plus", and
		// queues checkAuthorizeRunnable on "success".
		@Override
		public void run() {
			String urlString = URLs.postGetGPBiBtURL(Member.gpAccessToken,
					Member.gpId, Member.gpemail, Member.gpimageURL,
					Member.gpname, Member.gpfdListJson);

			JSONObject gpJO = new JSONObject();
			try {
				gpJO = getJSON.postJSONObject(getJSON.httpClient,
						urlString, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// gpJO stays the empty object when the request throws, so result stays null and the
			// loading dialog is closed.
			if (gpJO != null) {
				Log.i("gpJO", gpJO.toString());
				String result = null;
				String status = null;
				try {
					result = gpJO.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (result != null && result.equals("success")) {
					try {
						status = gpJO.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (status != null && status.equals("new_user_created")) {
						try {
							Member.memberId = gpJO.getString("bi");
							Member.token = gpJO.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("exist_email")) {
						try {
							Member.memberId = gpJO.getString("bi");
							Member.token = gpJO.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("blank_email")) {
						try {
							Member.memberId = gpJO.getString("bi");
							Member.token = gpJO.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else if (status != null && status.equals("googleId_exist")) {
						try {
							Member.memberId = gpJO.getString("bi");
							Member.token = gpJO.getString("bt");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// The Google+ display name becomes the member name saved to preferences.
					Member.name = Member.gpname;

					SharedPreferences sp = getSharedPreferences("ValriLio",
							MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putString("token", Member.token);
					spe.putString("memberId", Member.memberId);
					spe.putString("loginType", "google_plus");
					spe.putString("name", Member.name);
					spe.commit();

					mThreadHandler.post(checkAuthorizeRunnable);
				} else {
					if (daloading != null) {
						daloading.dismiss();
					}
				}
			}
		}
	};

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (mConnectionProgressDialog.isShowing()) {
			// The user clicked the sign-in button already. Start to resolve
			// connection errors. Wait until onConnected() to dismiss the
			// connection dialog.
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this,
							REQUEST_CODE_RESOLVE_ERR);
				} catch (SendIntentException e) {
					mPlusClient.connect();
				}
			}
		}
		// Save the result and resolve the connection failure upon a user click.
		mConnectionResult = result;

		Log.i("Google+ Login Fail", mConnectionResult.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Closes the sign-in progress dialog, asks for the visible people (delivered to
		// onPeopleLoaded), and copies the current person into Member, using the account name as
		// the Google+ email.
		mConnectionProgressDialog.dismiss();
		String accountName = mPlusClient.getAccountName();
		mPlusClient.loadVisiblePeople(this, null);
		// The profile flag is set only when a current person is available; without one the token
		// step never starts.
		if (mPlusClient.getCurrentPerson() != null) {
			Person currentPerson = mPlusClient.getCurrentPerson();
			String personName = currentPerson.getDisplayName();

			String personGooglePlusProfile = currentPerson.getUrl();
			String personalId = currentPerson.getId();

			// The picture URL is derived from the person's id by Link rather than read from the
			// profile.
			String personalImageURL = Link.getGoogleImageURL(personalId);
			Log.i("Personal Image URL", personalImageURL);
			Log.i("Person name", personName);
			Log.i("personGooglePlusProfile", personGooglePlusProfile);
			Log.i("Account Name", accountName);
			Log.i("Personal Id", personalId);
			Member.gpname = personName;
			Member.gpemail = accountName;
			Member.gpId = personalId;
			Member.gpimageURL = personalImageURL;

			isGP_Me_Finished = true;
			if (isGP_Me_Finished && isGP_FD_Finished) {
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(loginActivity);
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				
				// The token fetch is posted to the worker because getToken blocks.
				mThreadHandler.post(getGooglePlusToken);
			}
		}
	}

	@Override
	public void onDisconnected() {
		Log.d("Disconnect", "disconnected");
	}

	@Override
	public void onClick(View v) {
		// Handles only the Google+ button, and only while not connected. A click on an already
		// connected client does nothing.
		if (v.getId() == R.id.sign_in_button && !mPlusClient.isConnected()) {
			// The login type is saved before the update check, so checkVersion resumes Google+ on
			// the next start either way.
			Member.LoginType = "google_plus";
			SharedPreferences sp = getSharedPreferences("ValriLio",
					MODE_PRIVATE);
			Editor spe = sp.edit();
			spe.putString("loginType", "google_plus");
			spe.commit();

			if (needupdate) {
				mThreadHandler.post(checkVersion);
			} else {
				mPlusClient.connect();
				// With a saved failure its resolution starts at once. With none, the progress
				// dialog is shown so that onConnectionFailed knows to resolve the next failure.
				if (mConnectionResult != null) {
					try {
						mConnectionResult
								.startResolutionForResult(this,
										REQUEST_CODE_RESOLVE_ERR);
					} catch (SendIntentException e) {
						// Try connecting again.
						mConnectionResult = null;
						mPlusClient.connect();
					}
				} else if (mConnectionResult == null) {
					mConnectionProgressDialog.show();
				}
			}

		}
	}

	@Override
	public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer,
			String nextPageToken) {
		// Collects the ids from the given page of visible people into Member.gpfdList and its JSON
		// form. The buffer is closed and the friends flag set in finally, so an exception while
		// reading still lets the join go ahead. An error status skips both, so the token step does
		// not start from here.
		if (status.getErrorCode() == ConnectionResult.SUCCESS) {
			try {
				int count = personBuffer.getCount();
				ArrayList<String> tmpgpfdList = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					tmpgpfdList.add(personBuffer.get(i).getId());
					Log.d(TAG, "Display Name: "
							+ personBuffer.get(i).getId());
				}
				Member.gpfdList = tmpgpfdList;
				Member.gpfdListToJson();
				
			} finally {
				personBuffer.close();
				isGP_FD_Finished = true;
				if (isGP_FD_Finished && isGP_Me_Finished) {
					if (daloading != null) {
						daloading.dismiss();
					}
					daloading = new Dialog(loginActivity);
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					
					mThreadHandler.post(getGooglePlusToken);
				}
			}
		} else {
			Log.e(TAG, "Error listing people: " + status.getErrorCode());
		}
	}

	/**
	 * Google+ Service getToken scope
	 */
	private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	private static final String G_PLUS_SCOPE = "oauth2:https://www.googleapis.com/auth/plus.me";
	/**
	 * A space-separated list for GoogleAuthUtil.getToken: the "oauth2:" prefix on the first entry
	 * makes the whole string one OAuth2 request covering both scopes.
	 */
	private static final String SCOPES = G_PLUS_SCOPE + " " + USERINFO_SCOPE;
	/**
	 * Request code for the consent screen started from getGooglePlusToken; onActivityResult
	 * reconnects when it returns RESULT_OK.
	 */
	private static final int REQUEST_AUTHORIZATION = 9999;

	// Utilities for Http
	private Result getAsString(String urlString) throws IOException {
		// Performs one GET with a fresh client and returns the status code with the body as text.
		// The finally block shuts that client's connection manager down after the body has been
		// read.
		HttpClient cl = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlString);
		try {
			HttpResponse resp = cl.execute(get);
			int status = resp.getStatusLine().getStatusCode();
			return new Result(status, readAsString(resp));
		} finally {
			cl.getConnectionManager().shutdown();
		}
	}

	private String readAsString(HttpResponse resp) throws IOException {
		// Reads the body as UTF-8, line by line, and joins the lines without separators, so a body
		// of "a\nb" becomes "ab".
		StringBuilder buf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resp.getEntity()
					.getContent(), "UTF-8"));

			for (String line = reader.readLine(); line != null; line = reader
					.readLine()) {
				buf.append(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return buf.toString();
	}

	class Result {
		/**
		 * content holds a byte[] for a 200 reply from getAsBytes and a String otherwise. Check
		 * isOk before casting, because getContentAsString throws ClassCastException on bytes.
		 */
		private int status;
		private Object content;

		public int getStatus() {
			return status;
		}

		public String getContentAsString() {
			return (String) content;
		}

		public Object getContent() {
			return content;
		}

		public Result(int status, Object content) {
			this.status = status;
			this.content = content;
		}

		public boolean isOk() {
			return HttpStatus.SC_OK == status;
		}
	}

	// Down Load and install
	private File saveToTempFile(byte[] b) {
		// Writes the downloaded APK under the download folder of external storage, naming the file
		// from jsonResult's versionCode; versionCode 42 gives a name ending in "42.apk". It
		// returns null when the file cannot be opened or written, and onPostExecute reports that
		// with a failure toast.
		File file = null;
		FileOutputStream out = null;
		try {

			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/download/");
			// Creates the folder if needed; when it already exists, mkdirs only returns false,
			// which is ignored.
			dir.mkdirs();
			file = new File(dir, "ValriLio"
					+ jsonResult.optInt("versionCode") + ".apk");
			out = new FileOutputStream(file);
			out.write(b);
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	private byte[] readAsBytes(HttpResponse resp) throws IOException {
		// Copies the body in 512-byte chunks into a buffer that starts at 30000 bytes and grows as
		// needed. The loop stops when read returns -1 at the end of the stream, and the finally
		// block closes the stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream(30000);
		InputStream ins = resp.getEntity().getContent();
		try {
			byte b[] = new byte[512];
			int len;
			do {
				len = ins.read(b);
				if (len > 0) {
					out.write(b, 0, len);
				}
			} while (len > 0);
		} finally {
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}

	private Result getAsBytes(String urlString) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlString);
		HttpResponse resp = client.execute(get);
		int status = resp.getStatusLine().getStatusCode();
		// A 200 reply is read as bytes for saving. Any other status is read as text, so the Result
		// carries the error body and isOk is false.
		if (status == HttpStatus.SC_OK) {
			return new Result(status, readAsBytes(resp));
		} else {
			return new Result(status, readAsString(resp));
		}
	}

	private void downloadAndInstall() {
		// 0 is ConnectionResult.SUCCESS, so with Play Services present the store listing is
		// opened. Otherwise the APK named by jsonResult's "url" is fetched in an AsyncTask behind
		// a non-cancelable progress dialog and then handed to the package installer.
		if (LoginActivity.isGoogleServiceAvaliable != 0) {
			waitingDialog = ProgressDialog.show(LoginActivity.this, null,
					getString(R.string.m_app_downloading));
			waitingDialog.setCancelable(false);

			new AsyncTask<Void, Void, File>() {

				@Override
				protected File doInBackground(final Void... _input) {

					try {
						// Runs off the UI thread in doInBackground. Any IOException or non-200
						// status yields null, which leads to the failure toast.
						Result rslt = LoginActivity.this.getAsBytes(jsonResult
								.optString("url"));

						if (rslt.isOk()) {
							return saveToTempFile((byte[]) rslt
									.getContent());
						}
					} catch (final IOException _ioe) {
						_ioe.printStackTrace();
						return null;
					}
					return null;
				}

				@Override
				protected void onPostExecute(final File _file) {
					waitingDialog.dismiss();
					if (_file != null) {
						// ACTION_VIEW with the APK MIME type asks the system installer to install
						// the file. NEW_TASK starts it as a separate task.
						final Intent promptInstall = new Intent(
								Intent.ACTION_VIEW).setDataAndType(
								Uri.fromFile(_file),
								"application/vnd.android.package-archive");
						promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						loginActivity.startActivity(promptInstall);
					} else {
						Toast.makeText(
								loginActivity,
								loginActivity
										.getString(R.string.m_failed_to_download_app),
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else {
			final Intent intent = IntentUtil.getMarketDownloadIntent(loginActivity.getPackageName());
			loginActivity.startActivity(intent);
		}

	}

	// Down Load and install

	// checkVersion
	private Runnable checkVersion = new Runnable() {
		// Decides whether a forced update blocks sign-in, then starts the automatic sign-in. The
		// store version is scraped from the Play listing and compared with versionName, but only
		// when the server's forceUpdate flag is true; a mismatch sets needupdate and shows a
		// non-cancelable update dialog. Any exception, such as a changed page layout or a failed
		// request, counts as no update.
		public void run() {
			boolean result = false;
			try {
				int onlineVersion = 0;
				// Saved for downloadAndInstall, which chooses between the store and a direct
				// download from it.
				LoginActivity.isGoogleServiceAvaliable = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(loginActivity);
				// Takes the text of the first element whose itemprop is softwareVersion. When no
				// such element exists, first() returns null and the exception skips the update
				// check.
				String newVersion = Jsoup
						.connect(
								Link.server("https://play.google.com/store/apps/details?id=")
										+ loginActivity.getPackageName()
										+ "&hl=it")
						.timeout(30000)
						.userAgent(
								"Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get()
						.select("div[itemprop=softwareVersion]")
						.first()
						.ownText();

				if (newVersion == null || newVersion.trim().equals("")) {
					onlineVersion = 0;
				} else {
					// Dots are removed before parsing, so "2.1.3" becomes 213. The online and
					// installed values are compared only for inequality, so any difference
					// triggers the update.
					onlineVersion = Integer
							.parseInt(newVersion.replace(".", ""));
				}

				PackageInfo pi = loginActivity.getPackageManager()
						.getPackageInfo(loginActivity.getPackageName(),
								PackageManager.GET_ACTIVITIES);
				int currentVersion = Integer
						.parseInt(pi.versionName.replace(".", ""));
				// The force-update switch comes from the app's own server. When it is absent or
				// false, result stays false whatever the two versions are.
				JSONObject json = getJSON.getJSONObject(getJSON.httpClient, URLs.checkForceUpdateURL());
				if (json != null && json.has("forceUpdate")
						&& json.getBoolean("forceUpdate")) {
					if (onlineVersion != currentVersion) {
						result = true;
						LoginActivity.needupdate = true;
					} else {
						result = false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (result) {
				if (daloading != null) {
					daloading.dismiss();
				}
				Builder builder = new Builder(loginActivity);
				builder.setTitle(R.string.m_new_version_found);

				String message = ""
						+ loginActivity
								.getText(R.string.m_please_download_new_app);
				builder.setMessage(message);

				builder.setCancelable(false);
				builder.setPositiveButton(R.string.update_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								downloadAndInstall();
							}
						});

				// The alert is kept in the field so that onPause can dismiss it.
				if (!loginActivity.isFinishing()) {
					alert = builder.create();
					alert.show();
				}
			} else {

				// A saved registration ticket has priority over the login type, so an unfinished
				// public registration resumes with checkTicketValid.
				if (PublicReg.restorePublicRegData(loginActivity)) {
					// have Ticket
					Log.i("state", "have ticket");
					mThreadHandler.post(checkTicketValid);
				} else {
					// no ticket
					Log.i("state", "no ticket");
					// A saved Facebook login repeats the click handler's session setup, without
					// instance-state restore, and opens the session.
					if (Member.LoginType.equals("facebook")) {
						Log.i("state", "facebook login");
						// FB
						statusCallback = new SessionStatusCallback();
						Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
						Session session = Session.getActiveSession();

						if (session == null) {

							if (session == null) {
								session = new Session(loginActivity);
							}
							Session.setActiveSession(session);

							if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
								session.openForRead(new Session.OpenRequest(loginActivity).setCallback(statusCallback));
							}
						}

						Session.getActiveSession().addCallback(statusCallback);

						onClickLogin();
					} else if (Member.LoginType.equals("google_plus")) {
						Log.i("state", "g+ login");
						// PlusClient calls and the progress dialog are moved to the UI thread
						// because this Runnable runs on the worker.
						runOnUiThread(new Runnable() {
							public void run() {
								mPlusClient.connect();
								if (mConnectionResult == null) {
									mConnectionProgressDialog.show();
								} else {
									try {
										mConnectionResult
												.startResolutionForResult(
														loginActivity,
														REQUEST_CODE_RESOLVE_ERR);
									} catch (SendIntentException e) {
										// Try connecting again.
										mConnectionResult = null;
										mPlusClient.connect();
									}
								}
							}
						});
					} else {
						Log.i("state", "username login");
						// Authorizes automatically only with a real stored session. The "0"
						// defaults from onCreate and empty strings mean there is none, so the
						// loading dialog closes and the form stays.
						if (Member.memberId != null
								&& !Member.memberId.equals("")
								&& !Member.memberId.equals("0")
								&& Member.token != null
								&& !Member.token.equals("")
								&& !Member.token.equals("0")) {
							mThreadHandler.post(checkAuthorizeRunnable);
						} else {
							if (daloading != null) {
								daloading.dismiss();
							}
						}
					}
				}
			}
		}
	};

	// checkVersion

	@Override
	protected void onResume() {
		// Checks Play Services again on every resume, which may show the repair dialog again or
		// finish the activity on an unsupported device.
		Log.i("Life Cycle", "On Resume");
		super.onResume();
		checkPlayServices();
	}

	/**
	 * Checks the device for the Google Play Services APK. If it is missing,
	 * shows a dialog that lets the user get or enable it when possible.
	 */
	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. A user-recoverable error shows the Play Services dialog
		// with PLAY_SERVICES_RESOLUTION_REQUEST and returns false. Any other error finishes the
		// activity and also returns false.
		boolean result = true;
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
				result = false;
			} else {
				Log.i(TAG, "This device is not supported.");
				result = false;
				finish();
			}
		}
		return result;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saves regId together with the current versionCode in the preferences file named after
		// this class, separate from the main file.
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Registers with GCM in the background and stores the registration ID.
	 */
	private void registerInBackground() {
		// GCM registration blocks on the network, so it runs in an AsyncTask. The id goes into
		// GCMObject.regid, which checkLoginRunnable sends with the login, and is then stored. An
		// IOException leaves regid unchanged and is only logged in onPostExecute.
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Log.i("registerInBackground", "SENDER_ID = "
						+ GCMObject.SENDER_ID);
				String msg;
				try {
					// Creates the GCM instance here when onCreate did not, using the application
					// context.
					if (GCMObject.gcm == null)
						GCMObject.gcm = GoogleCloudMessaging
								.getInstance(context);

					GCMObject.regid = GCMObject.gcm.register(GCMObject.SENDER_ID);
					msg = "Device registered, registration ID=" + GCMObject.regid;

					sendRegistrationIdToBackend();

					// Persist the regID
					storeRegistrationId(context, GCMObject.regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i("AsyncTask get Reg id", msg);
			}
		}.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		// An app's own package is always installed, so NameNotFoundException is rethrown unchecked
		// rather than handled.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// getSimpleName gives "LoginActivity", so GCM data is kept apart from the session
		// preferences.
		return getSharedPreferences(LoginActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	// put All json part
	private void updateDates(JSONObject json) {
		// Loads the stamps saved last time into the Last* fields. Each stamp present in the
		// version object is copied into the matching Current* field and back into preferences. The
		// keys map as course, folder, like, tag to Keyword, and user. A key absent from the reply
		// leaves its Current* field at its previous value, which is 0 in a new process.
		sp = getSharedPreferences("ValriLio", MODE_PRIVATE);
		spe = sp.edit();
		jsonCourseLastUpdateDate = sp.getLong("CourseLastUpdate", 0);
		jsonFolderLastUpdateDate = sp.getLong("FolderLastUpdate", 0);
		jsonLikeLastUpdateDate = sp.getLong("LikeLastUpdate", 0);
		jsonKeywordLastUpdateDate = sp.getLong("KeywordLastUpdate", 0);
		jsonUserLastUpdateDate = sp.getLong("UserLastUpdate", 0);
		try {
			if (json.has("course")) {
				jsonCourseCurrentUpdateDate = json.getLong("course");
				spe.putLong("CourseLastUpdate", jsonCourseCurrentUpdateDate);
			}

			if (json.has("folder")) {
				jsonFolderCurrentUpdateDate = json.getLong("folder");
				spe.putLong("FolderLastUpdate", jsonFolderCurrentUpdateDate);
			}

			if (json.has("like")) {
				jsonLikeCurrentUpdateDate = json.getLong("like");
				spe.putLong("LikeLastUpdate", jsonLikeCurrentUpdateDate);
			}

			if (json.has("tag")) {
				jsonKeywordCurrentUpdateDate = json.getLong("tag");
				spe.putLong("KeywordLastUpdate", jsonKeywordCurrentUpdateDate);
			}

			if (json.has("user")) {
				jsonUserCurrentUpdateDate = json.getLong("user");
				spe.putLong("UserLastUpdate", jsonUserCurrentUpdateDate);
			}

			// One commit saves every stamp found; a JSONException partway through skips the
			// commit, so none of them is saved.
			spe.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Runnable courseRunnable = new Runnable() {
		// Loads course data, then keyword and like data, and finally sets
		// IndexActivity.isCourseDataReady. With stamps of Last 1000 and Current 1200 it downloads
		// the course map; with both at 1200 and a cached string, it parses the cache instead.
		public void run() {
			String CourseJsonString = sp.getString("CourseJsonStorage", "");
			Log.i("Course Json", CourseJsonString);

			JSONObject json = new JSONObject();

			// Any of these conditions forces a download: different stamps, a zero stamp, or an
			// empty cache.
			if (jsonCourseCurrentUpdateDate != jsonCourseLastUpdateDate
					|| jsonCourseLastUpdateDate == 0
					|| jsonCourseCurrentUpdateDate == 0
					|| CourseJsonString.equals("")
					|| CourseJsonString == null) {
				String url = URLs.getCourseHashMap();
				try {
					// The course map is fetched without member id or token, unlike the folder,
					// user, keyword and like data.
					json = getJSON.doGet(url, null, null);
					// Only a non-empty reply replaces the cache and its stamp, so an empty reply
					// leaves the last good copy in place.
					if (json != null) {
						if (json.length() > 0) {
							sp = getSharedPreferences("ValriLio",
									MODE_PRIVATE);
							spe = sp.edit();
							spe.putLong("CourseLastUpdate",
									jsonCourseCurrentUpdateDate);
							spe.putString("CourseJsonStorage",
									json.toString());
							spe.commit();
							putJsontoCourseObject(json,
									jsonCourseCurrentUpdateDate);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Handles both the case where no download was made (json is still the empty starting
			// object) and a failed or empty download. An empty cache string makes new JSONObject
			// throw; that is caught, and the previous course map stays.
			if (json == null || json.length() == 0) {
				JSONObject storedJson;
				try {
					storedJson = new JSONObject(CourseJsonString);
					putJsontoCourseObject(storedJson,
							jsonCourseCurrentUpdateDate);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs only after the course map exists, because it writes flags into those Course
			// objects. getLikeJson writes into them as well, and both rely on the Member lists
			// that getUserJson filled in checkAuthorizeRunnable.
			updateCourseIndexData();
			getKeywordJson();
			getLikeJson();

			IndexActivity.isCourseDataReady = true;
		}
	};

	/**
	 * put user folder file into Memory
	 */
	private Runnable folderRunnable = new Runnable() {
		// Loads the organisation folder tree with the same stamp-or-cache rule as courseRunnable,
		// but authenticated with memberId and token. It then builds Folder.IndexFolder and always
		// ends by messaging mHandler to open the index screen.
		public void run() {
			String FolderJsonString = sp.getString("FolderJsonStorage", "");
			Log.i("Folder Json", FolderJsonString);

			JSONObject json = new JSONObject();

			if (jsonFolderCurrentUpdateDate != jsonFolderLastUpdateDate
					|| jsonFolderLastUpdateDate == 0
					|| jsonFolderCurrentUpdateDate == 0
					|| FolderJsonString.equals("")
					|| FolderJsonString == null) {

				String url = URLs.getFolderHashMap();
				try {
					json = getJSON.doGet(url, Member.memberId,
							Member.token);
					if (json != null) {
						if (json.length() > 0) {
							sp = getSharedPreferences("ValriLio",
									MODE_PRIVATE);
							spe = sp.edit();

							spe.putLong("FolderLastUpdate",
									jsonFolderCurrentUpdateDate);
							spe.putString("FolderJsonStorage",
									json.toString());
							spe.commit();
							putJsontoOrgFolderObject(json);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (json == null || json.length() == 0) {
				JSONObject storedJson;
				try {
					storedJson = new JSONObject(FolderJsonString);
					putJsontoOrgFolderObject(storedJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Builds the index list: the children of folder 0 in their listed order, then the
			// user's folders, with folder id 1 moved to the front. With org children [5, 7] and
			// user folders 1 and 9, the list becomes [1, 5, 7, 9].
			if (Folder.orgFolder != null) {
				if (Folder.orgFolder.get(0) != null) {
					ArrayList<Folder> tempIndexFolder = new ArrayList<Folder>();
					for (int i = 0; i < Folder.orgFolder.get(0)
							.getChildFolders().size(); i++) {
						tempIndexFolder.add(Folder.orgFolder.get(Folder.orgFolder.get(
								0).getChildFolders().get(i)));
					}

					for (Folder f : Member.userIndexFolders.values()) {
						if (f.getFolderId() == 1) {
							Log.i("Folder size in Auth", f.getSize() + "");
							tempIndexFolder.add(0, f);
						} else {
							Log.i("Folder size in Auth", f.getSize() + " & "
									+ f.getName());
							tempIndexFolder.add(f);
						}
					}

					Folder.IndexFolder = tempIndexFolder;

					try {
						// When FolderOrder reports a saved custom order, it replaces the order
						// built above; a failure there keeps the built order.
						if (FolderOrder
								.getFolderOrder(loginActivity)) {
							ArrayList<Folder> tempFolderList = new ArrayList<Folder>();
							Folder.IndexFolder = FolderOrder
									.reOrderIndexArray(0,
											Folder.IndexFolder);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Each branch sends the message, so the index screen opens even when no folder
					// data is available.
					mHandler.sendEmptyMessage(GOTOLOADING);
				} else {
					mHandler.sendEmptyMessage(GOTOLOADING);
				}
			} else {
				mHandler.sendEmptyMessage(GOTOLOADING);
			}
		}
	};

	/**
	 * Loads the user profile with the stamp-or-cache rule and the member's id and token, and
	 * parses it into Member. It runs inline inside the authorize step, before the folder and
	 * course runnables.
	 */
	private void getUserJson() {
		String UserJsonString = sp.getString("UserJsonStorage", "");
		Log.i("User Json", UserJsonString);

		JSONObject json = new JSONObject();

		if (jsonUserCurrentUpdateDate != jsonUserLastUpdateDate
				|| jsonUserLastUpdateDate == 0 || jsonUserCurrentUpdateDate == 0
				|| UserJsonString.equals("") || UserJsonString == null) {
			String url = URLs.getUserProfile();
			try {
				Log.i("MemberId reg by  FB", Member.memberId);
				json = getJSON.doGet(url, Member.memberId,
						Member.token);
				if (json != null) {
					if (json.length() > 0) {
						sp = getSharedPreferences("ValriLio",
								MODE_PRIVATE);
						spe = sp.edit();

						spe.putLong("UserLastUpdate",
								jsonUserCurrentUpdateDate);
						spe.putString("UserJsonStorage", json.toString());
						spe.commit();

						putJsontoUserObject(json);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A failed or skipped download falls back to the cached profile. An empty cache makes the
		// parse throw, which is caught, and Member keeps its earlier values.
		if (json == null || json.length() == 0) {
			JSONObject storedJson;
			try {
				storedJson = new JSONObject(UserJsonString);
				putJsontoUserObject(storedJson);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads every keyword tag with the stamp-or-cache rule, then builds the tag lists and map in
	 * Bookmark. It runs after getUserJson, whose bookmarked tags it uses to mark entries.
	 */
	private void getKeywordJson() {
		String KeywordJsonString = sp.getString("KeywordJsonStorage", "");
		Log.i("Keyword Json", KeywordJsonString);

		JSONObject json = new JSONObject();

		if (jsonKeywordCurrentUpdateDate != jsonKeywordLastUpdateDate
				|| jsonKeywordLastUpdateDate == 0
				|| jsonKeywordCurrentUpdateDate == 0
				|| KeywordJsonString.equals("") || KeywordJsonString == null) {

			String url = URLs.getAllBookmark();
			try {
				json = getJSON.doGet(url, Member.memberId,
						Member.token);
				if (json != null) {
					if (json.length() > 0) {
						sp = getSharedPreferences("ValriLio",
								MODE_PRIVATE);
						spe = sp.edit();

						spe.putLong("KeywordLastUpdate",
								jsonKeywordCurrentUpdateDate);
						spe.putString("KeywordJsonStorage", json.toString());
						spe.commit();
						putJsontoAllTag(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (json == null || json.length() == 0) {
			JSONObject storedJson;
			try {
				storedJson = new JSONObject(KeywordJsonString);
				putJsontoAllTag(storedJson);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads like counts per course with the stamp-or-cache rule and writes them into the Course
	 * objects that courseRunnable has just parsed.
	 */
	private void getLikeJson() {
		String LikeJsonString = sp.getString("LikeJsonStorage", "");
		JSONObject json = new JSONObject();

		if (jsonLikeCurrentUpdateDate != jsonLikeLastUpdateDate
				|| jsonLikeLastUpdateDate == 0 || jsonLikeCurrentUpdateDate == 0
				|| LikeJsonString.equals("") || LikeJsonString == null) {

			String url = URLs.getLikeCount();
			try {
				json = getJSON.doGet(url, Member.memberId,
						Member.token);
				if (json != null) {
					if (json.length() > 0) {
						sp = getSharedPreferences("ValriLio",
								MODE_PRIVATE);
						spe = sp.edit();

						spe.putLong("LikeLastUpdate",
								jsonLikeCurrentUpdateDate);
						spe.putString("LikeJsonStorage", json.toString());
						spe.commit();
						putJsontoCourseCountLike(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (json == null || json.length() == 0) {
			JSONObject storedJson;
			try {
				storedJson = new JSONObject(LikeJsonString);
				putJsontoCourseCountLike(storedJson);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created during construction on the UI thread, so handleMessage runs there. GOTOLOADING
	 * closes the loading dialog, opens IndexActivity, sets Folder.isIndex and finishes this
	 * activity, so Back from the index does not return here.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GOTOLOADING:
				if (daloading != null) {
					daloading.dismiss();
				}
				Intent indexpage = new Intent();
				indexpage.setClass(getBaseContext(), IndexActivity.class);
				startActivity(indexpage);
				Folder.isIndex = true;
				loginActivity.finish();
				break;
			}
		}
	};

	// put All json part

	private void putJsontoCourseObject(JSONObject tmpJsonObject,
			long courseCurrentUpdateDate) throws JSONException {
		// Course
		HashMap<Integer, Course> tempCourseMap = new HashMap<Integer, Course>();
		// Parses each entry of the course map, keyed by course id as a string, into a Course with
		// its modules, products, keywords and images. Course.fullCourseListArray is replaced only
		// after every entry has parsed, so a JSONException on a required field reaches the caller
		// and leaves the old map in place.
		Iterator<?> iter = tmpJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			JSONObject tempjob = new JSONObject();
			tempjob = (JSONObject) tmpJsonObject.get(key);

			Course c = new Course();

			c.setCatId(tempjob.getInt("catId"));
			c.setCid(tempjob.getInt("cid"));
			c.setDescription(tempjob.getString("description"));
			c.setElectiveOrComplusory(tempjob.getString("ctype"));
			c.setImgUrl(tempjob.getString("imgUrl"));
			c.setImgWideUrl(tempjob.getString("imgWideUrl"));
			c.setFilename(tempjob.getString("filename"));
			c.setFilenameWide(tempjob.getString("filenameWide"));
			c.setIsPrivateType(tempjob.getString("privateType"));
			c.setName(tempjob.getString("name"));
			c.setUpdateDate(tempjob.getLong("updateDate"));
			// With a stamp of 0 every course photo is flagged for update. With a stamp of 1200, a
			// course updated at 1200 or later is flagged and one updated at 1100 is not.
			if (courseCurrentUpdateDate == 0) {
				c.setIsPhotoNeedUpdate(true);
			} else if (tempjob.getLong("updateDate") >= courseCurrentUpdateDate
					&& courseCurrentUpdateDate > 0) {
				c.setIsPhotoNeedUpdate(true);
			} else if (tempjob.getLong("updateDate") < courseCurrentUpdateDate
					&& courseCurrentUpdateDate > 0) {
				c.setIsPhotoNeedUpdate(false);
			}
			c.setCreateDate(tempjob.getLong("createDate"));
			c.setPublishDate(tempjob.getLong("publishDate"));
			c.setCatRGB(tempjob.getString("catRGB"));
			c.setCatName(tempjob.getString("catName"));

			c.setOrgName(tempjob.getString("orgName"));

			// "reading" is an int flag: 0 means not reading, and any other value means reading.
			if (tempjob.getInt("reading") == 0) {
				c.setIsReading(false);
			} else {
				c.setIsReading(true);
			}

			ArrayList<valrilio.horizons.objects.Module> tempModuleArray = new ArrayList<valrilio.horizons.objects.Module>();
			JSONArray tmpModuleJsonArray = new JSONArray(); // Module
			tmpModuleJsonArray = tempjob.getJSONArray("classes");
			for (int i = 0; i < tmpModuleJsonArray.length(); i++) {
				valrilio.horizons.objects.Module m = new valrilio.horizons.objects.Module();
				m.setMid(tmpModuleJsonArray.getJSONObject(i).getInt("mid"));
				m.setDescription(tmpModuleJsonArray.getJSONObject(i)
						.getString("description"));
				m.setName(tmpModuleJsonArray.getJSONObject(i).getString("name"));

				ArrayList<Product> tempProductArray = new ArrayList<Product>();
				JSONArray tmpProductJsonArray = new JSONArray(); // Product
				tmpProductJsonArray = tmpModuleJsonArray.getJSONObject(i)
						.getJSONArray("products");

				for (int j = 0; j < tmpProductJsonArray.length(); j++) {
					Product p = new Product();

					p.setName(tmpProductJsonArray.getJSONObject(j).getString(
							"name"));
					p.setPid(tmpProductJsonArray.getJSONObject(j)
							.getInt("pid"));
					p.setDescription(tmpProductJsonArray.getJSONObject(j)
							.getString("description"));
					p.setImgURL(tmpProductJsonArray.getJSONObject(j)
							.getString("imgUrl"));
					p.setUpdateDate(tmpProductJsonArray.getJSONObject(j)
							.getLong("updateDate"));
					// Products are compared with the Last stamp instead. A product updated at 1300
					// after a Last of 1200 is flagged; the others keep the Product default.
					if (tmpProductJsonArray.getJSONObject(j).getLong(
							"updateDate") > jsonCourseLastUpdateDate) {
						p.setNeedUpdate(true);
					}

					tempProductArray.add(p);
				}
				m.setProductList(tempProductArray);

				ArrayList<Bookmark> tempBookmarkArray = new ArrayList<Bookmark>();
				JSONArray tmpBookmarkJsonArray = new JSONArray(); // Keywords
				// The "keywords" array is optional. A missing or malformed array is caught here,
				// and the module keeps no keyword list, without failing the course.
				try {
					tmpBookmarkJsonArray = tmpModuleJsonArray.getJSONObject(i)
							.getJSONArray("keywords");
					for (int j = 0; j < tmpBookmarkJsonArray.length(); j++) {
						Bookmark b = new Bookmark();
						b.setTag(tmpBookmarkJsonArray.getJSONObject(j)
								.getString("tag"));
						b.setTid(tmpBookmarkJsonArray.getJSONObject(j)
								.getInt("tid"));
						b.setTagDesc(tmpBookmarkJsonArray.getJSONObject(j)
								.getString("description"));
						tempBookmarkArray.add(b);
					}

					m.setKeyWordsList(tempBookmarkArray);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A non-empty path is used as it is; otherwise the module's "photoURL" array
				// supplies its images as a list of URLs.
				if (tmpModuleJsonArray.getJSONObject(i).getString("path") != null
						&& !tmpModuleJsonArray.getJSONObject(i)
								.getString("path").equals("")) {
					m.setPath(tmpModuleJsonArray.getJSONObject(i).getString(
							"path"));
				} else {
					JSONArray tempPhotoURL = tmpModuleJsonArray
							.getJSONObject(i).getJSONArray("photoURL");
					ArrayList<String> tempPhotoURLList = new ArrayList<String>();
					for (int k = 0; k < tempPhotoURL.length(); k++) {
						tempPhotoURLList.add(tempPhotoURL.getString(k));
						Log.i("Module Image URL", tempPhotoURL.getString(k));
					}
					m.setPhotoURLList(tempPhotoURLList);
				}

				// Gson maps the "images" array straight onto Image objects; an empty array leaves
				// the module's images unset.
				if (tmpModuleJsonArray.getJSONObject(i)
						.getJSONArray("images").length() > 0) {
					JSONArray tmpImagesArray = tmpModuleJsonArray
							.getJSONObject(i).getJSONArray("images");
					ArrayList<Image> tmpimgArray = new ArrayList<Image>();
					Gson g = new Gson();
					tmpimgArray = g.fromJson(
							tmpImagesArray.toString(),
							new TypeToken<ArrayList<Image>>() {
							}.getType());

					m.setImages(tmpimgArray);
				}

				tempModuleArray.add(m);
			}
			c.setModuleList(tempModuleArray);
			c.setModuleListSize(tempModuleArray.size());

			// The map key is the JSON key, parsed with Integer.parseInt, not the course's cid
			// field.
			tempCourseMap.put(Integer.parseInt(key), c);
		}
		Course.fullCourseListArray = tempCourseMap;
	};

	private void putJsontoOrgFolderObject(JSONObject tmpJsonObject)
			throws JSONException {
		// Builds the organisation folder tree into a new map keyed by folder id and replaces
		// Folder.orgFolder at the end. The title, cn, en and tw titles are required through
		// getString; the other languages use optString and become "" when absent.
		HashMap<Integer, Folder> tempFolderMap = new HashMap<Integer, Folder>();
		Iterator<?> iter = tmpJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			JSONObject tempjob = new JSONObject();
			tempjob = (JSONObject) tmpJsonObject.get(key);

			Folder f = new Folder();
			f.setCanDelete(tempjob.getInt("canDelete"));
			f.setFolderId(tempjob.getInt("folderId"));
			f.setName(tempjob.getString("title"));

			f.setRanking(tempjob.getInt("ranking"));
			f.setSize(tempjob.getInt("size"));
			f.setType(tempjob.getString("type_"));
			f.setName_cn(tempjob.getString("title_cn"));
			f.setName_en(tempjob.getString("title_en"));
			f.setName_tw(tempjob.getString("title_tw"));
			f.setName_th(tempjob.optString("title_th"));
			f.setName_ro(tempjob.optString("title_ro"));
			f.setName_es(tempjob.optString("title_es"));
			f.setName_pt(tempjob.optString("title_pt"));
			f.setName_de(tempjob.optString("title_de"));
			f.setName_fr(tempjob.optString("title_fr"));
			f.setName_it(tempjob.optString("title_it"));
			f.setName_cs(tempjob.optString("title_cs"));
			f.setName_sk(tempjob.optString("title_sk"));
			f.setName_hu(tempjob.optString("title_hu"));
			f.setParentFolderId(tempjob.getInt("parentId"));
			f.setCatRGB(tempjob.getString("catRGB"));

			ArrayList<Integer> tempChildCoursesArray = new ArrayList<Integer>();

			JSONArray tmpChildCoursesJsonArray = new JSONArray();
			tmpChildCoursesJsonArray = tempjob.getJSONArray("childCourses");
			Log.i("fid", f.getFolderId() + "");
			Log.i("course size", tmpChildCoursesJsonArray.length() + "");
			// A folder with child courses is typed COURSE, and one with child folders is typed
			// FOLDER. When both are present, the later FOLDER wins. Empty lists leave both the
			// list and the type at their Folder defaults.
			if (tmpChildCoursesJsonArray.length() > 0) {
				for (int i = 0; i < tmpChildCoursesJsonArray.length(); i++) {
					tempChildCoursesArray.add(tmpChildCoursesJsonArray
							.getInt(i));
				}
				f.setChildCourses(tempChildCoursesArray);
				f.setThisFolderType(Folder.COURSE);
			}

			ArrayList<Integer> tempChildFoldersArray = new ArrayList<Integer>();
			JSONArray tmpChildFoldersJsonArray = new JSONArray();
			tmpChildFoldersJsonArray = tempjob.getJSONArray("childFolders");
			Log.i("fid", f.getFolderId() + "");
			Log.i("folder size", tmpChildFoldersJsonArray.length() + "");
			if (tmpChildFoldersJsonArray.length() > 0) {
				for (int i = 0; i < tmpChildFoldersJsonArray.length(); i++) {
					tempChildFoldersArray.add(tmpChildFoldersJsonArray
							.getInt(i));
				}
				f.setChildFolders(tempChildFoldersArray);
				f.setThisFolderType(Folder.FOLDER);
			}
			tempFolderMap.put(Integer.parseInt(key), f);
		}
		Folder.orgFolder = tempFolderMap;
	};

	private void updateCourseIndexData() {
		// Marks courses by id from the user lists; ids absent from the course map are skipped, and
		// an empty or absent map skips everything. Module scores match by course id and then by
		// module id, so {12: {3: 85.0}} sets 85.0 on module 3 of course 12.
		if (Course.fullCourseListArray != null
				&& Course.fullCourseListArray.size() > 0) {
			for (Integer cid : Member.bookmarkedCourses) {
				if (Course.fullCourseListArray.get(cid) != null) {
					Course.fullCourseListArray.get(cid).setIsBookmarked(true);
				}
			}

			for (Integer cid : Member.enrolledCourses) {
				if (Course.fullCourseListArray.get(cid) != null) {
					Course.fullCourseListArray.get(cid).setIsEnrolled(true);
				}
			}

			for (Integer cid : Member.likedCourses) {
				if (Course.fullCourseListArray.get(cid) != null) {
					Course.fullCourseListArray.get(cid).setIsLike(true);
				}
			}

			for (Map.Entry<Integer, HashMap<Integer, Double>> entry : Member.moduleScores
					.entrySet()) {
				if (Course.fullCourseListArray.get(entry.getKey()) != null
						&& Course.fullCourseListArray.get(entry.getKey())
								.getModuleList() != null) {
					for (valrilio.horizons.objects.Module m : Course.fullCourseListArray.get(
							entry.getKey()).getModuleList()) {
						if (entry.getValue().get(m.getMid()) != null) {
							m.setModuleScore(entry.getValue()
									.get(m.getMid()));
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the user profile into Member, Bookmark and Folder statics section by section. Each
	 * section catches its own errors, so a bad key is logged and the other sections still load;
	 * each replaces its target with a freshly built collection.
	 */
	private void putJsontoUserObject(JSONObject tmpJsonObject) {
		if (tmpJsonObject != null) {
			Log.i("User JSON object", tmpJsonObject.toString());

			JSONArray tmpJsonArray = new JSONArray();
			JSONObject tempJSONInFun = new JSONObject();
			ArrayList<Integer> tmpIntArray = new ArrayList<Integer>();

			try {
				tmpJsonArray = tmpJsonObject.getJSONArray("bookmarkedCourses");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			for (int i = 0; i < tmpJsonArray.length(); i++) {
				try {
					tmpIntArray.add(tmpJsonArray.getInt(i));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

			Member.bookmarkedCourses = tmpIntArray;

			try {
				tmpJsonArray = tmpJsonObject.getJSONArray("enrolledCourses");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			tmpIntArray = new ArrayList<Integer>();
			for (int i = 0; i < tmpJsonArray.length(); i++) {
				try {
					tmpIntArray.add(tmpJsonArray.getInt(i));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
				}
			}
			Member.enrolledCourses = tmpIntArray;

			try {
				tmpJsonArray = tmpJsonObject.getJSONArray("likedCourses");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			tmpIntArray = new ArrayList<Integer>();
			for (int i = 0; i < tmpJsonArray.length(); i++) {
				try {
					tmpIntArray.add(tmpJsonArray.getInt(i));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			Member.likedCourses = tmpIntArray;

			// Course credits map course id to an int. A non-numeric key or value skips only that
			// entry.
			HashMap<Integer, Integer> tmpCourseCredit = new HashMap<Integer, Integer>();
			try {
				tempJSONInFun = tmpJsonObject.getJSONObject("courseCredits");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Iterator<?> iter = tempJSONInFun.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					tmpCourseCredit.put(Integer.parseInt(key),
							tempJSONInFun.getInt(key));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Member.courseCredits = tmpCourseCredit;

			HashMap<Integer, String> tmpbookmarkedTags = new HashMap<Integer, String>();
			try {
				tempJSONInFun = tmpJsonObject.getJSONObject("bookmarkedTags");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			iter = tempJSONInFun.keys();
			ArrayList<Bookmark> tmpbookmark = new ArrayList<Bookmark>();
			Bookmark b;
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					// Each bookmarked tag fills both the id-to-text map and a Bookmark marked as
					// bookmarked. putJsontoAllTag later uses the map to flag tags in the full
					// list.
					tmpbookmarkedTags.put(Integer.parseInt(key),
							tempJSONInFun.getJSONObject(key).getString("tag"));
					b = new Bookmark();
					b.setTid(tempJSONInFun.getJSONObject(key).getInt("tid"));
					b.setTag(tempJSONInFun.getJSONObject(key)
							.getString("tag"));
					b.setTagDesc(tempJSONInFun.getJSONObject(key)
							.getString("description"));
					b.setIsBookmarked(true);
					tmpbookmark.add(b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Bookmark.userBookmark = tmpbookmark;
			Member.bookmarkedTags = tmpbookmarkedTags;

			HashMap<Integer, Boolean> tmpcoursePrivateSetting = new HashMap<Integer, Boolean>();
			try {
				tempJSONInFun = tmpJsonObject
						.getJSONObject("coursePrivateSetting");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			iter = tempJSONInFun.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					// The private setting is true only for the exact string "Y"; any other value,
					// such as "N", stores false.
					tmpcoursePrivateSetting.put(Integer.parseInt(key),
							tempJSONInFun.getString(key).equals("Y"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Member.coursePrivateSetting = tmpcoursePrivateSetting;

			HashMap<Integer, Double> tmpcourseScores = new HashMap<Integer, Double>();
			try {
				tempJSONInFun = tmpJsonObject.getJSONObject("courseScores");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			iter = tempJSONInFun.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					tmpcourseScores.put(Integer.parseInt(key),
							tempJSONInFun.getDouble(key));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Member.courseScores = tmpcourseScores;

			try {
				Gson g = new Gson();
				// moduleScores is read as a string and parsed by Gson into course id, then module
				// id, then score; updateCourseIndexData applies these scores to modules.
				Member.moduleScores = g.fromJson(tmpJsonObject
						.getString("moduleScores"),
						new TypeToken<HashMap<Integer, HashMap<Integer, Double>>>() {
						}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Folder f;
			HashMap<Integer, Folder> tempHash;
			try {
				tempJSONInFun = tmpJsonObject.getJSONObject("folders");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Unlike the organisation tree, user folders always get both child lists, using empty
			// lists when none are present, so their getChildCourses and getChildFolders return a
			// list.
			tempHash = new HashMap<Integer, Folder>();

			iter = tempJSONInFun.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				JSONObject tempjob = new JSONObject();
				try {
					tempjob = (JSONObject) tempJSONInFun.get(key);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				f = new Folder();

				try {

					f.setCanDelete(tempjob.getInt("canDelete"));
					f.setFolderId(tempjob.getInt("folderId"));
					f.setName(tempjob.getString("title"));
					f.setName_cn(tempjob.getString("title_cn"));
					f.setName_en(tempjob.getString("title_en"));
					f.setName_tw(tempjob.getString("title_tw"));
					f.setName_th(tempjob.optString("title_th"));
					f.setName_ro(tempjob.optString("title_ro"));
					f.setName_es(tempjob.optString("title_es"));
					f.setName_pt(tempjob.optString("title_pt"));
					f.setName_de(tempjob.optString("title_de"));
					f.setName_fr(tempjob.optString("title_fr"));
					f.setName_it(tempjob.optString("title_it"));
					f.setName_cs(tempjob.optString("title_cs"));
					f.setName_sk(tempjob.optString("title_sk"));
					f.setName_hu(tempjob.optString("title_hu"));
					f.setRanking(tempjob.getInt("ranking"));
					f.setSize(tempjob.getInt("size"));
					f.setType(tempjob.getString("type_"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tmpJsonArray = new JSONArray();
				try {
					tmpJsonArray = tempjob.getJSONArray("childCourses");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				ArrayList<Integer> tmpChildCourseArray = new ArrayList<Integer>();
				if (tmpJsonArray.length() > 0) {
					for (int i = 0; i < tmpJsonArray.length(); i++) {
						try {
							tmpChildCourseArray.add(tmpJsonArray.getInt(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					f.setChildCourses(tmpChildCourseArray);
				} else {
					f.setChildCourses(new ArrayList<Integer>());
				}

				tmpJsonArray = new JSONArray();
				try {
					tmpJsonArray = tempjob.getJSONArray("childFolders");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				tmpIntArray = new ArrayList<Integer>();
				if (tmpJsonArray.length() > 0) {
					for (int i = 0; i < tmpJsonArray.length(); i++) {
						try {
							tmpIntArray.add(tmpJsonArray.getInt(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					f.setChildFolders(tmpIntArray);
				} else {
					f.setChildFolders(new ArrayList<Integer>());
				}

				tempHash.put(Integer.parseInt(key), f);
			}

			Member.userIndexFolders = tempHash;

			// Read in sequence inside one try, so the first missing key stops every later field. A
			// reply without "spiderList", for example, leaves gpa, the counts, the progress values
			// and the ranking unchanged.
			try {
				Member.email = tmpJsonObject.getString("email");
				Member.employeeId = tmpJsonObject.getString("employeeId");
				Member.fbId = tmpJsonObject.getString("fbId");
				Member.lastLogin = tmpJsonObject.getString("lastLogin");
				Member.memberId = tmpJsonObject.getString("memberId");
				Folder.myFavourFolder = tmpJsonObject.getInt("favFolderId");

				JSONObject tempJSON = tmpJsonObject.getJSONObject("spiderList");
				Member.dperfectionist = tempJSON.getDouble("Perfectionist");
				Member.dachiever = tempJSON.getDouble("Achiever");
				Member.dexplorer = tempJSON.getDouble("Explorer");
				Member.defficient = tempJSON.getDouble("Efficient");
				Member.dconsistency = tempJSON.getDouble("Consistency");
				Member.dhelper = tempJSON.getDouble("Helper");

				Member.gpa = tmpJsonObject.getString("gpa");
				Member.ccount = tmpJsonObject.getInt("ccount");
				Member.ecount = tmpJsonObject.getInt("ecount");
				Member.comReq = tmpJsonObject.getInt("comReq");
				Member.eleReq = tmpJsonObject.getInt("eleReq");

				Member.progressBlock = tmpJsonObject.getInt("progressBlock");
				// progressBlock is lowered by one when it is positive: 3 becomes 2, while 0 stays
				// 0.
				if (Member.progressBlock > 0) {
					Member.progressBlock = Member.progressBlock - 1;
				}
				Member.progressStar = tmpJsonObject.getInt("progressStar");
				Log.i("star and Block", Member.progressStar + " and "
						+ Member.progressBlock);

				Member.ranking = tmpJsonObject.getInt("ranking");
				Member.reqMsg = tmpJsonObject.getString("reqMsg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sets like counts on loaded courses by id. Keys with no loaded course, and non-numeric keys,
	 * are skipped without logging.
	 */
	private void putJsontoCourseCountLike(JSONObject tmpJsonObject) {
		if (tmpJsonObject != null) {
			Iterator<?> iter = tmpJsonObject.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					Course.fullCourseListArray.get(Integer.parseInt(key))
							.setLikeCount(tmpJsonObject.getInt(key));
				} catch (NumberFormatException | NullPointerException e) {
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the full tag data: tag ids and texts in parallel lists, plus a map from tid to
	 * Bookmark, flagging tags found in Member.bookmarkedTags. A bad entry is skipped, and a null
	 * input publishes empty collections.
	 */
	private void putJsontoAllTag(JSONObject tmpJsonObject) {
		ArrayList<Integer> tmptid = new ArrayList<Integer>();
		ArrayList<String> tmptag = new ArrayList<String>();
		HashMap<Integer, Bookmark> tmpAllTag = new HashMap<Integer, Bookmark>();
		Bookmark b;
		if (tmpJsonObject != null) {
			Iterator<?> iter = tmpJsonObject.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				try {
					tmptid.add(tmpJsonObject.getJSONObject(key).getInt("tid"));
					tmptag.add(tmpJsonObject.getJSONObject(key).getString("tag"));
					b = new Bookmark();
					b.setTid(tmpJsonObject.getJSONObject(key).getInt("tid"));
					b.setTag(tmpJsonObject.getJSONObject(key).getString("tag"));
					b.setTagDesc(tmpJsonObject.getJSONObject(key).getString(
							"description"));
					try {
						// A null bookmarkedTags map, when no profile has been loaded, only leaves
						// the tag unflagged.
						if (Member.bookmarkedTags.get(tmpJsonObject
								.getJSONObject(key).getInt("tid")) != null) {
							b.setIsBookmarked(true);
						}
					} catch (NullPointerException e) {
					}
					tmpAllTag.put(
							tmpJsonObject.getJSONObject(key).getInt("tid"), b);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		// All three collections are replaced together after the loop, so their contents come from
		// the same input.
		Bookmark.allBookmarkTid = tmptid;
		Bookmark.allBookmarkTag = tmptag;
		Bookmark.AllBookmark = tmpAllTag;
	}

}
