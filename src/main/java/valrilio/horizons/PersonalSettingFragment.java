/*
 * Builds the personal settings screen. It applies a locale stored in the "ValriLio" preferences to
 * the resources, records the page in PageControl, and wires views for renaming the user, logging
 * out, four web-content dialogs and changing the profile picture. Network and decoding work runs
 * as Runnables posted to a private HandlerThread, which onCreateView creates and onDestroyView
 * quits. Results reach the UI through mHandler message codes or a main-looper Handler. A picture
 * from the camera or gallery is put in BitmapPool.bp and handed to CropImageFragment. Failed
 * background steps go to noConnectionDialog, whose retry button posts the same Runnable again.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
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
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.PersonalSettingExpAdapter;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.UploadLogs;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.gcm.GCMObject;
import valrilio.horizons.objects.BitmapPool;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.URLs;

public class PersonalSettingFragment extends Fragment {

	/**
	 * Gallery content URI. onActivityResult stores it on the UI thread, and getBitmapFromGallery
	 * reads it later on mThread.
	 */
	private Uri tempImageUri;
	/**
	 * Each field holds at most one live dialog of its kind. Every code path that opens one
	 * dismisses the previous instance first, so repeated taps never stack dialogs.
	 */
	private Dialog dachoose, dawebview, dachangename, daloading, danoconnection;
	private ImageView module_audio_play_public, module_audio_pause_public,
			profilePic;
	private MediaPlayer mediaPlayer;
	/**
	 * mThreadHandler posts to mThread's looper, so every posted Runnable (rename, logout, gallery
	 * decode, retries) runs one at a time in posting order on that single thread.
	 */
	private Handler mThreadHandler;
	private HandlerThread mThread;
	PagerAdapter adapter;
	private ViewPager pager;
	PagerContainer mContainer;
	View thisview;
	/**
	 * Reference to this fragment, handed to PersonalSettingExpAdapter so the adapter can call back
	 * into it.
	 */
	private PersonalSettingFragment psf = this;
	private TextView changeUserNameTV;
	/**
	 * Message codes that changeUserNameThread sends to mHandler. Only their distinctness matters.
	 */
	private final int PASTE_USERNAME = 998898;
	private final int FAIL_CHANGEUSERNAME = 889978;
	/**
	 * Latest captured or decoded bitmap. Each time it is set, it is also copied into BitmapPool.bp
	 * for CropImageFragment.
	 */
	private Bitmap bp = null;
	/**
	 * Written on the UI thread by the rename dialog's enter button before changeUserNameThread is
	 * posted. The runnable reads it on mThread, and so does any retry, which resends the same
	 * name.
	 */
	private String newName = "";
	private AQuery aq;
	private List<NameValuePair> param = new ArrayList<NameValuePair>();

	public PersonalSettingFragment() {

	}

	/**
	 * Sets up the whole screen on each view creation. A fresh HandlerThread is started here, and
	 * onDestroyView quits it, so the two calls always come in pairs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Maps the stored "current_locale" string onto a Locale. zh_TW and zh_CN need exact
		// matches, while the other languages match by prefix. For example, "th_TH" starts with
		// "th" and selects new Locale("th", "th", "TH"). A value that matches no branch, including
		// the default when nothing is stored, selects Locale.US.
		Resources res = getResources();
		SharedPreferences sp = getActivity().getSharedPreferences("ValriLio",
				getActivity().MODE_PRIVATE);
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		if (locale_string.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale_string.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale_string.startsWith("th")) {
			conf.locale = new Locale("th", "th", "TH");
		}else if (locale_string.startsWith("ro")) {
			conf.locale = new Locale("ro", "ro", "RO");
		}else if (locale_string.startsWith("es")) {
			conf.locale = new Locale("es", "es", "ES");
		}else if (locale_string.startsWith("pt")) {
			conf.locale = new Locale("pt", "pt", "PT");
		}else if (locale_string.startsWith("de")) {
			conf.locale = new Locale("de", "de", "DE");
		}else if (locale_string.startsWith("fr")) {
			conf.locale = new Locale("fr", "fr", "FR");
		}else if (locale_string.startsWith("it")) {
			conf.locale = new Locale("it", "it", "IT");
		}else if (locale_string.startsWith("cs")) {
			conf.locale = new Locale("cs", "cs", "CS");
		}else if (locale_string.startsWith("sk")) {
			conf.locale = new Locale("sk", "sk", "SK");
		}else if (locale_string.startsWith("hu")) {
			conf.locale = new Locale("hu", "hu", "HU");
		}else {
			conf.locale = Locale.US;
		}
		// The configuration must be updated before the layout is inflated below, so that the
		// inflated strings and the later getString calls resolve in the chosen locale.
		res.updateConfiguration(conf, dm);
		// Only a backable page is remembered as the previous page, so leaving a non-backable page
		// does not overwrite the stored back target.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);
		View v = inflater.inflate(R.layout.personal_setting, container, false);
		// The thread must be running before its looper is requested. Otherwise getLooper would
		// block until it starts.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenuimage);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		// Toggles the shared IndexActivity side menu between actions and content.
		leftmenuimage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});
		LinearLayout rulesandtreatysLL = (LinearLayout) v
				.findViewById(R.id.rulesandtreatysLL);
		LinearLayout privacyPolicyLL = (LinearLayout) v
				.findViewById(R.id.privatePolicyLL);
		LinearLayout termsLL = (LinearLayout) v.findViewById(R.id.termsLL);
		LinearLayout logoutWord = (LinearLayout) v.findViewById(R.id.logout);
		TextView contactus = (TextView) v.findViewById(R.id.contactus);
		TextView version = (TextView) v.findViewById(R.id.version);
		version.setText(Profile.version);
		ToggleButton proOrUat = (ToggleButton) v.findViewById(R.id.proOrUat);
		proOrUat.setVisibility(View.GONE);
		if (Link.isgoogleversion) {
			proOrUat.setSelected(true);
			proOrUat.setChecked(true);
			proOrUat.setText("Production");
		} else {
			proOrUat.setSelected(false);
			proOrUat.setChecked(false);
			proOrUat.setText("UAT");
		}
		proOrUat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		changeUserNameTV = (TextView) v.findViewById(R.id.changeUserNametv);
		// Shows the in-memory name. changeUserNameThread refreshes this label after a successful
		// rename.
		changeUserNameTV.setText(Member.name);

		changeUserNameTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dachangename != null) {
					dachangename.dismiss();
				}

				// Non-cancelable, so the dialog closes only through cancel, a server reply handled
				// in mHandler, or a new open.
				dachangename = new Dialog(getActivity());
				dachangename.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dachangename.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dachangename.setContentView(R.layout.change_username_dialog);
				dachangename.setCancelable(false);
				final EditText newname = (EditText) dachangename
						.findViewById(R.id.changeUserName);
				TextView enter = (TextView) dachangename
						.findViewById(R.id.enter);
				TextView cancel = (TextView) dachangename
						.findViewById(R.id.cancel);

				enter.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only an exact empty string is rejected. A name made of spaces passes and
						// is sent.
						if (newname.getText().toString().equals("")) {
							Toast.makeText(
									getActivity(),
									getActivity().getResources().getString(
											R.string.cannot_no_name),
									Toast.LENGTH_SHORT).show();
						} else {
							newName = newname.getText().toString();
							if (daloading != null) {
								daloading.dismiss();
							}
							// The loading dialog stays up until mHandler handles the result, or
							// until noConnectionDialog replaces it on a failure.
							daloading = new Dialog(getActivity());
							daloading
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							daloading.getWindow().setBackgroundDrawable(
									new ColorDrawable(Color.TRANSPARENT));
							daloading.setContentView(R.layout.loading);
							daloading.setCancelable(false);
							daloading.show();
							// Posted to the background thread because the rename is a blocking
							// HTTP call.
							mThreadHandler.post(changeUserNameThread);
						}
					}
				});

				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dachangename.dismiss();
					}
				});
				dachangename.show();
			}
		});

		logoutWord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				// Before the logout request is posted, the folder order is written to the log and
				// the logs are uploaded, so that upload starts while the member's data is still in
				// place.
				daloading.show();
				FolderOrder.putFolderOrderJSONStringTOLog(getActivity());
				UploadLogs ul = new UploadLogs(getActivity());
				ul.uploadLogs();
				mThreadHandler.post(Logout);
			}
		});
		
		// The privacy, rules, terms and contact handlers below build the same non-cancelable web
		// dialog. They differ only in the Link URL they load.
		privacyPolicyLL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dawebview != null) {
					dawebview.dismiss();
				}

				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				final ImageView exitDialog = (ImageView) dawebview
						.findViewById(R.id.exitButton);
				final WebView webview = (WebView) dawebview
						.findViewById(R.id.webView1);
				WebSettings webSettings = webview.getSettings();
				webSettings.setPluginState(PluginState.ON);
				
				webview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				webview.getSettings()
						.setUserAgentString(
								"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				// YourWebClient keeps link navigation inside this dialog and routes mailto links
				// to sendEmail.
				webview.setWebViewClient(new YourWebClient());
				exitDialog.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dawebview != null) {
							dawebview.dismiss();
						}
					}
				});
				// The URL is loaded before show(), so the page may already be loading when the
				// dialog appears.
				webview.loadUrl(Link.privacy);
				dawebview.show();
			}
		});

		rulesandtreatysLL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dawebview != null) {
					dawebview.dismiss();
				}

				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				final ImageView exitDialog = (ImageView) dawebview
						.findViewById(R.id.exitButton);
				final WebView webview = (WebView) dawebview
						.findViewById(R.id.webView1);
				WebSettings webSettings = webview.getSettings();
				webSettings.setPluginState(PluginState.ON);
				
				webview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				webview.getSettings()
						.setUserAgentString(
								"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				webview.setWebViewClient(new YourWebClient());
				exitDialog.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dawebview != null) {
							dawebview.dismiss();
						}
					}
				});
				webview.loadUrl(Link.rulesandtreaty);
				dawebview.show();
			}
		});

		termsLL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dawebview != null) {
					dawebview.dismiss();
				}

				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				final ImageView exitDialog = (ImageView) dawebview
						.findViewById(R.id.exitButton);
				final WebView webview = (WebView) dawebview
						.findViewById(R.id.webView1);
				WebSettings webSettings = webview.getSettings();
				webSettings.setPluginState(PluginState.ON);
				
				webview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				webview.getSettings()
						.setUserAgentString(
								"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				webview.setWebViewClient(new YourWebClient());
				exitDialog.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dawebview != null) {
							dawebview.dismiss();
						}
					}
				});

				 webview.loadUrl(Link.terms);
				dawebview.show();
			}
		});
		contactus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dawebview != null) {
					dawebview.dismiss();
				}
				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				final ImageView exitDialog = (ImageView) dawebview
						.findViewById(R.id.exitButton);
				final WebView webview = (WebView) dawebview
						.findViewById(R.id.webView1);
				WebSettings webSettings = webview.getSettings();
				webSettings.setPluginState(PluginState.ON);
				
				webview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				webview.getSettings()
						.setUserAgentString(
								"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				webview.setWebViewClient(new YourWebClient());
				exitDialog.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (dawebview != null) {
							dawebview.dismiss();
						}
					}
				});
				webview.loadUrl(Link.contactus);
				dawebview.show();

			}
		});

		profilePic = (ImageView) v.findViewById(R.id.profileUserPic);
		aq = new AQuery(getActivity(), v);
		// AQuery loads the picture for the current member with memory and file caching off, so
		// each call fetches it anew. default_pic is shown as the fallback.
		aq.id(R.id.profileUserPic).image(
				Link.getProfilePicURL(Member.memberId), false, false, 0,
				R.drawable.default_pic);
		FrameLayout changeProfilePic = (FrameLayout) v
				.findViewById(R.id.changeProfilePic);
		changeProfilePic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dachoose != null) {
					dachoose.dismiss();
				}
				dachoose = new Dialog(getActivity());
				dachoose.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dachoose.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dachoose.setContentView(R.layout.camera_gallery_dialog);
				dachoose.setCancelable(false);
				final ImageView exitDialog = (ImageView) dachoose
						.findViewById(R.id.exitButton);
				TextView camera = (TextView) dachoose.findViewById(R.id.Camera);
				TextView gallery = (TextView) dachoose
						.findViewById(R.id.Gallery);
				exitDialog.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dachoose != null) {
							dachoose.dismiss();
						}
					}
				});
				camera.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, Profile.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
						dachoose.dismiss();
					}
				});

				gallery.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent pickPhoto = new Intent(
								Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// 1888 is the gallery request code. onActivityResult checks for this same
						// literal, so the two must stay equal.
						startActivityForResult(pickPhoto, 1888);
						dachoose.dismiss();
					}
				});

				dachoose.show();

			}
		});

		ExpandableListView personalSettingExpandableListView = (ExpandableListView) v
				.findViewById(R.id.personSettingEXPListView);
		// The adapter receives the fragment's background handler and thread, so it shares this
		// fragment's single worker thread.
		personalSettingExpandableListView
				.setAdapter(new PersonalSettingExpAdapter(
						getActivity(),
						personalSettingExpandableListView,
						mThreadHandler,
						mThread,
						psf));

		// The first group starts expanded.
		personalSettingExpandableListView.expandGroup(0);

		return v;
	}

	public void sendEmail(String email) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email.substring(email.indexOf(":") + 1) });

		String mySubject = "";
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);

		String myBodyText = "";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, myBodyText);

		getActivity()
				.startActivity(
						Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the fragment. changeUserNameThread sends it the two message codes, so the toasts
	 * and dialog dismissals run on that thread rather than on mThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On failure, both the loading dialog and the rename dialog close, so the user must
			// reopen the rename dialog to try again.
			case FAIL_CHANGEUSERNAME:
				if (daloading != null) {
					daloading.dismiss();
				}
				if (dachangename != null) {
					dachangename.dismiss();
				}
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.change_name_fail),
								Toast.LENGTH_SHORT).show();
				break;
			// The label itself is updated by a separate main-looper post in changeUserNameThread.
			// This case only reports success and closes the dialogs.
			case PASTE_USERNAME:
				// 更新成功，此時 tv name已更新成功
				Toast.makeText(
						getActivity(),
						getResources()
								.getString(R.string.change_name_successfully),
								Toast.LENGTH_SHORT).show();
				if (daloading != null) {
					daloading.dismiss();
				}
				if (dachangename != null) {
					dachangename.dismiss();
				}
				Log.i("finish upload name", "true");
				break;
			}
		}
	};

	/**
	 * Runs on mThread. It resolves the gallery URI to a file path through the MediaStore DATA
	 * column, then decodes in two passes so that a large photo is never loaded at full size.
	 */
	private Runnable getBitmapFromGallery = new Runnable() {
		public void run() {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(
					tempImageUri, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			BitmapFactory.Options options = new BitmapFactory.Options();

			// With inJustDecodeBounds set, decodeFile returns no pixels and only fills outWidth,
			// outHeight and outMimeType, which calculateInSampleSize needs.
			options.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(picturePath, options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			String imageType = options.outMimeType;

			// Targets roughly 200×200. The decoder then shrinks by the returned factor, rounded
			// down to a power of two.
			options.inSampleSize = calculateInSampleSize(options, 200, 200);

			// 2. 這次使用新的options來擷取圖像
			options.inJustDecodeBounds = false;

			bp = BitmapFactory.decodeFile(picturePath, options);
			// CropImageFragment takes the bitmap from BitmapPool.bp, so it must be set before the
			// transaction.
			BitmapPool.bp = bp;
			// 3. 存入BitmapPool，交給CropImageFragment裁切
			Fragment newFragment = new CropImageFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			// Replaces the content area and adds the change to the back stack, so Back returns to
			// the settings screen.
			transaction.replace(R.id.content, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};

	/**
	 * Handles the two picture sources. Camera results arrive as a thumbnail Bitmap and go straight
	 * to cropping. Gallery results arrive as a URI, and the decode is posted to mThread. With no
	 * data, the current picture is loaded again from the server.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Profile.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (data != null) {
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				bp = photo;
				BitmapPool.bp = bp;
				// 取得相片 變成大頭貼
				Fragment newFragment = new CropImageFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.content, newFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			} else {
				aq.id(profilePic.getId()).image(
						Link.getProfilePicURL(Member.memberId), false, false,
						0, R.drawable.default_pic);
			}
		} else if (requestCode == 1888) {
			if (data != null) {
				final Uri selectedImage = data.getData();
				// Stored in a field because the posted Runnable takes no arguments.
				tempImageUri = selectedImage;
				mThreadHandler.post(getBitmapFromGallery);
			} else {
				aq.id(profilePic.getId()).image(
						Link.getProfilePicURL(Member.memberId), false, false,
						0, R.drawable.default_pic);
			}
		}
	}

	/**
	 * Shared by all four web dialogs.
	 */
	private class YourWebClient extends WebViewClient {

		public void onPageStarted(WebView view, String url) {

		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		/**
		 * A mailto: URL opens a mail chooser. Every other link is loaded in the same
		 * dialog WebView, so the user never leaves the app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both branches return true, which tells the WebView the app has handled the URL
			// itself. Mail links go to sendEmail, and all other links are loaded explicitly into
			// the same view.
			boolean isReturnSuper = false;
			if (url.startsWith("mailto:")) {
				sendEmail(url);
				isReturnSuper = true;
			} else {
				view.loadUrl(url);
				isReturnSuper = true;
			}
			return isReturnSuper;
		}
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when neither side exceeds
	 * the request. Example with 200×200: a 1600×1200 image gives round(1200/200)=6 and
	 * round(1600/200)=8, so 6 is returned, and the decoder uses 4 to give 400×300. A 300×150 image
	 * gives round(0.75)=1 and round(1.5)=2, so 1 is returned. If the bounds decode failed, the
	 * outputs are -1 and the result stays 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 取得原圖的長與寬
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height
					/ (float) reqHeight);
			final int halfWidth = Math.round((float) width / (float) reqWidth);

			if (halfHeight < halfWidth) {
				inSampleSize = halfHeight;
			} else {
				inSampleSize = halfWidth;
			}
		}
		return inSampleSize;
	}

	private Runnable postImageBitmap = new Runnable() {
		public void run() {
			File furl = new File(Link.cacheFile);
			File f = new File(Link.cacheFile + File.separator
					+ "tempProfilepic.jpg");
			Log.d("file",
					Link.cacheFile + File.separator + "tempProfilepic.jpg");
			if (!furl.exists())
				furl.mkdir();
			try {
				f.createNewFile(); // 創檔案
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bp.compress(CompressFormat.JPEG, 70, bos); // 壓縮bitmap
				byte[] bitmapdata = bos.toByteArray(); // 轉成陣列
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(bitmapdata);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postImageBitmap);
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("bi", Member.memberId);
			params.put("bt", Member.token);
			Map<String, File> files = new HashMap<String, File>();
			files.put("uploadFile", f);

			try {
				String request = FileManager.post(URLs.postPicUpdateURL(),
						params, files);
				Log.i("request", request);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postImageBitmap);
			}
		}
	};

	/**
	 * Runs on mThread. If the request throws, jsonObject stays an empty object, so getString
	 * fails, result stays "" and FAIL_CHANGEUSERNAME is sent. Any result other than "success"
	 * counts as a failure.
	 */
	private Runnable changeUserNameThread = new Runnable() {
		public void run() {

			JSONObject jsonObject = new JSONObject();
			// The new name is built into the request URL. Member.param supplies the other POST
			// parameters.
			String profileURL = URLs.postUpdateProfileURL(null, null, newName);
			try {
				jsonObject = getJSON.postJSONObject(
						getJSON.httpClient, profileURL, Member.param);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				noConnectionDialog(changeUserNameThread);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
			}
			String result = "";
			try {
				result = jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
			}
			// Only an exact "success" updates the in-memory name and the persisted "name"
			// preference. Any other reply leaves both unchanged.
			if (result.equals("success")) {
				Member.name = newName;
				SharedPreferences spp = getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
				SharedPreferences.Editor spe = spp.edit();
				spe.putString("name", newName);
				spe.commit();
				// The TextView must be changed on the main thread. This runnable is on mThread, so
				// the update is posted to the main looper.
				Handler refresh = new Handler(Looper.getMainLooper());
				refresh.post(new Runnable() {
				    public void run()
				    {
				    	changeUserNameTV.setText(Member.name);
				    }
				});
				mHandler.sendEmptyMessage(PASTE_USERNAME);
			} else {
				mHandler.sendEmptyMessage(FAIL_CHANGEUSERNAME);
			}
		}
	};

	/**
	 * Runs on mThread. Network and parse errors are only logged, leaving result "". In that case
	 * the loading dialog closes and the user stays on this screen without a retry prompt.
	 */
	private Runnable Logout = new Runnable() {
		public void run() {
			JSONObject jsonObject = new JSONObject();
			String logoutURL = URLs.postLogoutURL(GCMObject.regid);
			try {
				jsonObject = getJSON.postJSONObject(logoutURL, Member.param);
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
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (daloading != null) {
				daloading.dismiss();
			}
			// On success it ends the provider session, wipes the stored preferences, resets the
			// page to INDEX, opens LoginActivity, clears the course-ready flag and finishes this
			// activity.
			if (result.equals("success")) {
				SharedPreferences sp = getActivity().getSharedPreferences(
						"ValriLio", Activity.MODE_PRIVATE);
				if (Member.LoginType.equals("facebook")) {
					// facebook
					if (Member.LoginType.equals("facebook")) {
						Log.i("login type", "facebook");
						Session session = Session.getActiveSession();
						// Only a session that is still open is closed and cleared of its token, so
						// an already closed session is left alone.
						if (!session.isClosed()) {
							Log.i("session is not closed",
									"session is not closed");
							session.closeAndClearTokenInformation();
						}
					}
				} else if (Member.LoginType.equals("google_plus")) {
					// 這裡是 Google+
					if (LoginActivity.mPlusClient.isConnected()) {
						LoginActivity.mPlusClient.clearDefaultAccount();
						LoginActivity.mPlusClient.disconnect();
						LoginActivity.mPlusClient.connect();
					}
				}
				// Clears every key in "ValriLio", including "name" and "current_locale", so the
				// next launch falls back to the default locale.
				SharedPreferences.Editor spe = sp.edit();
				spe.clear().commit();
				PageControl.setCurrentPage(PageControl.INDEX);
				Intent logout = new Intent(getActivity().getApplicationContext(),
						LoginActivity.class);
				startActivity(logout);
				IndexActivity.isCourseDataReady = false;
				// startActivity is called before finish, so LoginActivity is launched before this
				// activity goes away.
				getActivity().finish();
			}
		}
	};

	/**
	 * Shows a non-cancelable connection-failure dialog. Confirm only closes it. Retry replaces the
	 * loading dialog and posts the same Runnable to mThread again, so the failed step reruns with
	 * the current field values, such as newName.
	 */
	private void noConnectionDialog(final Runnable r) {
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}
		});
		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (daloading != null) {
					daloading.dismiss();
				}
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				mThreadHandler.post(r);
			}
		});
		danoconnection.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quitting the looper ends mThread and drops any posted runnables that have not started. A
		// new thread is created in the next onCreateView.
		mThread.quit();
	}

}
