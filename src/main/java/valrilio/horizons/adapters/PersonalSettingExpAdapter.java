/*
 * Drives a one-child-per-group expandable settings list: each group header shows a title and
 * arrow, and each child row is a password-change form or a language picker. Password submits
 * validate on the UI thread, store the entered text in shared fields, show a non-cancelable
 * loading dialog and post changePW to mThreadHandler for the network calls. changePW and
 * changeLocale report back only by sending message codes to mHandler, which dismisses the dialog
 * and shows a toast or relaunches IndexActivity. onGroupExpanded and onGroupCollapsed together
 * keep at most one group open.
 */
package valrilio.horizons.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.IndexActivity;
import valrilio.horizons.PersonalSettingFragment;
import valrilio.horizons.R;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.gcm.GCMObject;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;

@SuppressLint({ "CommitPrefEdits", "NewApi" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PersonalSettingExpAdapter extends BaseExpandableListAdapter {
	
	// Used to inflate rows, read strings and show toasts and dialogs, so it must be a context that
	// can host a Dialog.
	private Context myContext;
	// Its length alone sets getGroupCount; header text is taken from string resources in
	// getGroupView, not from these entries.
	private String[] arrGroupelements = { 
			"\u91cd\u8a2d\u5bc6\u78bc" };
	private String[][] arrChildelements = { new String[] {} };;
	private AQuery aq;
	
	// Static, so one value is shared by every instance; areAllItemsEnabled returns it, false by
	// default.
	public static boolean ignoreDisabled = false;
	private ExpandableListView expListView;
	// Group that was open before the current expand; onGroupExpanded collapses it when a different
	// group opens.
	private int lastExpandedGroupPosition = 0;
	private static int currentGroupPosition=0;
	// Set at the start of every expand, before lastExpandedGroupPosition is updated, so
	// onGroupCollapsed can tell a user collapse from one triggered by opening another group.
	private int currentExpandedGroupPosition = 0;
	private Handler mThreadHandler;
	private HandlerThread mThread;
	// Message codes for mHandler's switch; only their distinctness matters, since each case is
	// matched by value.
	private final int WRONGPW = 9998878, ChangePWSuccess = 9998870,ChangePWFail=9997700, 
			ChangeLocaleFail=10789969,ChangeLocaleSuccess=89707098,Playing=93730947,GOEXAM=309378393,
			FOURFIFTH=93093029;
	private final int DONE = 5349;
	// The single loading dialog shared by every submit path; each result case in mHandler
	// dismisses it.
	private Dialog daloading;
	private PersonalSettingFragment psf;
	
	// mThreadHandler receives the network runnables, and psf supplies the activity used for
	// preferences and for the relaunch after a locale change.
	public PersonalSettingExpAdapter(Context context, ExpandableListView expListView, Handler mThreadHandler,
			HandlerThread mThread, PersonalSettingFragment psf) {
		this.myContext = context;
		this.expListView = expListView;
		this.mThreadHandler = mThreadHandler;
		this.mThread = mThread;
		this.psf = psf;
	}

	public Context getContext(){
		return this.myContext;
	}
	// Rows are built straight from positions, so no backing data objects are returned and ids are
	// all 0.
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	// A new row is inflated on every call and the passed view is ignored, so listeners are
	// attached fresh and any text typed into a previously built row is not carried over.
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		
	
		
		// Group 0 is the password form; the row holds both the form and a message panel, and only
		// one is made visible.
		if(groupPosition == 0){
			view = ((LayoutInflater) this.myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.personal_setting_child_row, null);
			// change password
			LinearLayout changePassword = (LinearLayout) view.findViewById(R.id.changePassword);

			// no Password Change Reason
			RelativeLayout cannotChangePassword = (RelativeLayout) view.findViewById(R.id.cannotChangePassword);
			TextView cannotchangepassword = (TextView) view.findViewById(R.id.noPasswordChangeReason);
			// no Password Change Reason end
			
			if (Member.LoginType.equals("facebook")){
				changePassword.setVisibility(View.GONE);
				cannotChangePassword.setVisibility(View.VISIBLE);
				cannotchangepassword.setText(this.myContext.getText(R.string.please_change_password_with_facebook_application));
			}else if(Member.LoginType.equals("google_plus")){
				changePassword.setVisibility(View.GONE);
				cannotChangePassword.setVisibility(View.VISIBLE);
				cannotchangepassword.setText(this.myContext.getText(R.string.please_change_password_with_gp_application));
			}else{
				changePassword.setVisibility(View.VISIBLE);
				cannotChangePassword.setVisibility(View.GONE);
			}
			
			final EditText oldpw = (EditText) view.findViewById(R.id.oldpw);
			final EditText newpw1 = (EditText) view.findViewById(R.id.newpw1);
			final EditText newpw2 = (EditText) view.findViewById(R.id.newpw2);
			TextView submitnewpw = (TextView) view.findViewById(R.id.submitnewpw);
			
			submitnewpw.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
					// Copied into fields rather than locals because changePW reads them later on
					// the handler's thread.
					oldpassword = oldpw.getText().toString();
					newpassword1 = newpw1.getText().toString();
					newpassword2 = newpw2.getText().toString();
					// Checks run in order and only the first failure is toasted; for example, an
					// empty old password stops here even if the new fields differ.
					if (!(oldpassword != null && !oldpassword.equals(""))) {
						Toast.makeText(myContext,
								myContext.getResources().getString(R.string.please_enter_old_pw), Toast.LENGTH_SHORT).show();
					} else if (!(newpassword1 != null && !newpassword1.equals(""))){
						Toast.makeText(myContext,
								myContext.getResources().getString(R.string.please_enter_new_pw), Toast.LENGTH_SHORT).show();
					} else if (!(newpassword2 != null && !newpassword2.equals(""))){
						Toast.makeText(myContext,
								myContext.getResources().getString(R.string.please_enter_confirm_pw), Toast.LENGTH_SHORT).show();
					} else if (!newpassword1.equals(newpassword2)) {
	
						Toast.makeText(
								myContext,
								myContext.getResources().getString(R.string.incorrect_confirm_password),
								Toast.LENGTH_SHORT).show();
	
					} else if (newpassword1.equals(newpassword2)) {
						// Only the dismiss is guarded; the lines below always run, so any earlier
						// dialog is closed and a new one is created and shown.
						if(daloading != null)
							daloading.dismiss();
							daloading = new Dialog(myContext);
	                		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	                		daloading.setContentView(R.layout.loading);
	                		// Not cancelable, so the user cannot submit again until mHandler
	                		// dismisses it on WRONGPW, ChangePWSuccess or ChangePWFail.
	                		daloading.setCancelable(false);
	                		daloading.show();    
						
						// Posted after the fields are set and the dialog is up, so the runnable
						// sees this click's values and no second click can overwrite them
						// mid-request.
						mThreadHandler.post(changePW);
					}
				}
				
				
				
			});
		}else if (groupPosition == 1){
			// Group 1 is the language picker; the highlighted option is the one with light text on
			// the dark background.
			view = ((LayoutInflater) this.myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.personal_setting_child_row2, null);
			final TextView englishtv = (TextView) view.findViewById(R.id.englishtv);
			final TextView chinese_tradtv = (TextView) view.findViewById(R.id.chinese_tradtv);
			final TextView chinese_simtv = (TextView) view.findViewById(R.id.chinese_simtv);
			final TextView thaitv = (TextView) view.findViewById(R.id.thaitv);
			
			// The saved locale lives in the "ValriLio" preferences under "current_locale"; a
			// missing entry reads as "", which matches none of the checks below and leaves the
			// layout's own colors.
			SharedPreferences sp = psf.getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
			final SharedPreferences.Editor spe = sp.edit();
			String locale_string = sp.getString("current_locale", "");
			
			// Checked as substrings in this order: "en" first, then "zh" split by region, then
			// "th". For example "zh_TW" skips "en", matches "zh" and "TW", and highlights
			// traditional Chinese, while "zh_CN" falls to the simplified branch.
			if (locale_string.contains("en")){
				englishtv.setTextColor(Color.parseColor("#eae8df"));
				englishtv.setBackgroundColor(Color.parseColor("#575653"));
				chinese_tradtv.setTextColor(Color.parseColor("#575653"));
				chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
				chinese_simtv.setTextColor(Color.parseColor("#575653"));
				chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
				thaitv.setTextColor(Color.parseColor("#575653"));
				thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
			}else if (locale_string.contains("zh")){
				if (locale_string.contains("HK") || locale_string.contains("TW")){
					englishtv.setTextColor(Color.parseColor("#575653"));
					englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setTextColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#575653"));
					chinese_simtv.setTextColor(Color.parseColor("#575653"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
					thaitv.setTextColor(Color.parseColor("#575653"));
					thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
				}else{
					englishtv.setTextColor(Color.parseColor("#575653"));
					englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setTextColor(Color.parseColor("#575653"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_simtv.setTextColor(Color.parseColor("#eae8df"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#575653"));
					thaitv.setTextColor(Color.parseColor("#575653"));
					thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
				}
			}else if (locale_string.contains("th")){
				englishtv.setTextColor(Color.parseColor("#575653"));
				englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
				chinese_tradtv.setTextColor(Color.parseColor("#575653"));
				chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
				chinese_simtv.setTextColor(Color.parseColor("#575653"));
				chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
				thaitv.setTextColor(Color.parseColor("#eae8df"));
				thaitv.setBackgroundColor(Color.parseColor("#575653"));
			}
				
			
			
			
			
			
			englishtv.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					englishtv.setTextColor(Color.parseColor("#eae8df"));
					englishtv.setBackgroundColor(Color.parseColor("#575653"));
					chinese_tradtv.setTextColor(Color.parseColor("#575653"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_simtv.setTextColor(Color.parseColor("#575653"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
					thaitv.setTextColor(Color.parseColor("#575653"));
					thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
					// The stored code is what the highlight logic above reads back, so it must
					// contain the substrings checked there.
					spe.putString("current_locale", "en_US");
					Member.locale = "en_US";
					// commit writes synchronously and returns a result, apply writes in the
					// background; either way the value is saved before changeLocale triggers the
					// relaunch.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						spe.commit();
					} else {
						spe.apply();
					}
					// Same dialog pattern as the password submit: only the dismiss depends on the
					// null check.
					if(daloading != null)
						daloading.dismiss();
						daloading = new Dialog(myContext);
                		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                		daloading.setContentView(R.layout.loading);
                		daloading.setCancelable(false);
                		daloading.show();    
					// changeLocale does no network work and immediately reports success, so this
					// dialog shows only until mHandler handles that message.
					mThreadHandler.post(changeLocale);
				}
			});
			chinese_tradtv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					englishtv.setTextColor(Color.parseColor("#575653"));
					englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setTextColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#575653"));
					chinese_simtv.setTextColor(Color.parseColor("#575653"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
					thaitv.setTextColor(Color.parseColor("#575653"));
					thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
					spe.putString("current_locale", "zh_TW");
					// "zh_TW" contains both "zh" and "TW", so the saved-locale check highlights
					// traditional Chinese when this row is next built.
					Member.locale = "zh_TW";
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						spe.commit();
					} else {
						spe.apply();
					}
					if(daloading != null)
						daloading.dismiss();
						daloading = new Dialog(myContext);
                		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                		daloading.setContentView(R.layout.loading);
                		daloading.setCancelable(false);
                		daloading.show();    
					mThreadHandler.post(changeLocale);
				}
			});
			chinese_simtv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					englishtv.setTextColor(Color.parseColor("#575653"));
					englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setTextColor(Color.parseColor("#575653"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_simtv.setTextColor(Color.parseColor("#eae8df"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#575653"));
					thaitv.setTextColor(Color.parseColor("#575653"));
					thaitv.setBackgroundColor(Color.parseColor("#eae8df"));
					spe.putString("current_locale", "zh_CN");
					// "zh_CN" has "zh" but neither "HK" nor "TW", so it lands in the
					// simplified-Chinese branch on the next build.
					Member.locale = "zh_CN";
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						spe.commit();
					} else {
						spe.apply();
					}
					if(daloading != null)
						daloading.dismiss();
						daloading = new Dialog(myContext);
                		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                		daloading.setContentView(R.layout.loading);
                		daloading.setCancelable(false);
                		daloading.show();   
					mThreadHandler.post(changeLocale);
				}
			});
			thaitv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					englishtv.setTextColor(Color.parseColor("#575653"));
					englishtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_tradtv.setTextColor(Color.parseColor("#575653"));
					chinese_tradtv.setBackgroundColor(Color.parseColor("#eae8df"));
					chinese_simtv.setTextColor(Color.parseColor("#575653"));
					chinese_simtv.setBackgroundColor(Color.parseColor("#eae8df"));
					thaitv.setTextColor(Color.parseColor("#eae8df"));
					thaitv.setBackgroundColor(Color.parseColor("#575653"));
					spe.putString("current_locale", "th_TH");
					// "th_TH" contains neither "en" nor "zh", so the "th" branch matches it.
					Member.locale = "th_TH";
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						spe.commit();
					} else {
						spe.apply();
					}
					if(daloading != null)
						daloading.dismiss();
						daloading = new Dialog(myContext);
                		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                		daloading.setContentView(R.layout.loading);
                		daloading.setCancelable(false);
                		daloading.show();   
					mThreadHandler.post(changeLocale);
				}
			});
		}
		
		

		return view;
	}
	// Written by the submit listener on the UI thread and read by changePW on the handler's
	// thread; they hold only the latest submission.
	private String oldpassword = "", newpassword1 = "", newpassword2 = "";

	// Every group has exactly one child, the row that holds that group's whole form.
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return null;
	}

	public int getGroupCount() {
		return arrGroupelements.length;
	}

	public long getGroupId(int groupPosition) {
		return 0;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		// Positions beyond the group array get the passed view back unchanged, which may be null.
		if (groupPosition < arrGroupelements.length) {
			// Header rows, unlike child rows, reuse the recycled view when one is passed in.
			if (view == null)
				view = ((LayoutInflater) this.myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.personal_setting_group_row, null);
			TextView resetPasswordTitle = (TextView) view
					.findViewById(R.id.resetPasswordTitle);
			ImageView ivArrow = (ImageView) view.findViewById(R.id.arrow);
			
			ImageView title_icon = (ImageView) view.findViewById(R.id.title_icon);
			if(groupPosition == 0){

				resetPasswordTitle.setText(this.myContext.getResources().getString(R.string.resetPassword));
				title_icon.setImageResource(R.drawable.setting_icon1);
				
			} else if (groupPosition == 1){

				resetPasswordTitle.setText(this.myContext.getResources().getString(R.string.language));
				title_icon.setImageResource(R.drawable.translate);
			} 
			
			// The arrow follows the expanded state the list passes in, so it updates whenever the
			// header is redrawn.
			if (isExpanded) {
				ivArrow.setImageResource(R.drawable.down_arrow);

			} else {
				ivArrow.setImageResource(R.drawable.right_arrow);
			}
		}
		return view;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return ignoreDisabled;
	}

	// Accordion behaviour: opening group B while A is open collapses A. With last=0, expanding 1
	// sets current=1, collapses 0, then sets last=1.
	public void onGroupExpanded(int groupPosition) {
		currentExpandedGroupPosition = groupPosition;
		Log.d("expand", "expand2"+lastExpandedGroupPosition+groupPosition+currentExpandedGroupPosition);
		// No collapse when the same group is reopened, e.g. the first expand of group 0 with last
		// already 0.
		if (groupPosition != lastExpandedGroupPosition) {
			// collapse the previously expanded group
			expListView.collapseGroup(lastExpandedGroupPosition);
			

		}		
		super.onGroupExpanded(groupPosition);

		// Keep track of currently expanded group
		lastExpandedGroupPosition = groupPosition;
		Log.d("expand", "1"+lastExpandedGroupPosition+groupPosition+currentExpandedGroupPosition);
		

	}

	// When current equals last, the user collapsed the open group itself and it is expanded again,
	// so one group stays open; when they differ, this collapse was set off by onGroupExpanded
	// opening another group, and last is collapsed again.
	public void onGroupCollapsed(int groupPosition) {
		Log.d("collapsed", "collapse2"+lastExpandedGroupPosition+groupPosition+currentExpandedGroupPosition);
		if (currentExpandedGroupPosition == lastExpandedGroupPosition) {
			expListView.expandGroup(currentExpandedGroupPosition);
		}else if(currentExpandedGroupPosition != lastExpandedGroupPosition){
			expListView.collapseGroup(lastExpandedGroupPosition);
		}		
		super.onGroupCollapsed(groupPosition);
		Log.d("collapsed", "collapsed1"+lastExpandedGroupPosition+groupPosition+currentExpandedGroupPosition);
	}
	
	// Runs on mThreadHandler's thread. It first re-posts the login with the old password, and only
	// on "success" sends the profile update. loginJson starts empty, so a failed request makes
	// getString throw and leaves result as "". Any result other than "fail" or "success" sends
	// ChangePWFail, which closes the non-cancelable loading dialog.
	private Runnable changePW = new Runnable() {
		public void run() {
			JSONObject loginJson = new JSONObject();
			try {
				// Re-sends the login with the old password the user typed plus the stored employee
				// id, request params and GCM registration id; the server's "result" decides
				// whether the update is tried.
				String getLoginURL = URLs.postLoginURL(getContext(),
						Member.employeeId, oldpassword, GCMObject.regid);
				loginJson = getJSON
						.postJSONObject(getJSON.httpClient,
								getLoginURL, Member.param);

			} catch (MalformedURLException e1) {

				e1.printStackTrace();
			} catch (ClientProtocolException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			}
			String result = "";
			try {
				result = loginJson.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result.equals("fail")) {
				mHandler.sendEmptyMessage(WRONGPW);
			} else if (result.equals("success")) {
				try {

					// Only the new password is sent; the two null arguments leave the other
					// profile fields out of this request.
					String getUpdateProfileURL = URLs.postUpdateProfileURL(
							newpassword2, null, null);
					JSONObject jsonObject = new JSONObject();

					jsonObject = getJSON.postJSONObject(getJSON.httpClient,
							getUpdateProfileURL, Member.param);

					// Any result other than "success", and an exception here, count as a failure.
					if (jsonObject.getString("result").equals("success"))
						mHandler.sendEmptyMessage(ChangePWSuccess);
					else
						mHandler.sendEmptyMessage(ChangePWFail);

				} catch (MalformedURLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ChangePWFail);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ChangePWFail);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ChangePWFail);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ChangePWFail);
				}
			} else {
				mHandler.sendEmptyMessage(ChangePWFail);
			}
		}
	};
	// Runs on mThreadHandler's thread but posts success right away; the saved preference and
	// Member.locale set by the click listener are what the relaunch picks up.
	private Runnable changeLocale = new Runnable() {
	public void run() {
		
		JSONObject jsonObject = new JSONObject();
		mHandler.sendEmptyMessage(ChangeLocaleSuccess);
	}
};
	// Created with the no-argument constructor during construction, so it is tied to the looper of
	// the thread that builds the adapter; that is why dialog and toast work from changePW is
	// routed through it.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Each password case dismisses the shared dialog before the toast, since the dialog
			// cannot be closed by the user.
			case WRONGPW:
				if(daloading != null)
					daloading.dismiss();
				Toast.makeText(
						myContext,
						myContext.getResources().getString(R.string.incorrect_old_password),
						Toast.LENGTH_SHORT).show();
				break;

			case ChangePWSuccess:
			
				if(daloading != null)
					daloading.dismiss();
				Toast.makeText(
						myContext,
						myContext.getResources().getString(R.string.change_password_success),
						Toast.LENGTH_SHORT).show();
				break;
			case ChangePWFail:
			
				if(daloading != null)
					daloading.dismiss();
				Toast.makeText(
						myContext,
						myContext.getResources().getString(R.string.change_password_fail),
						Toast.LENGTH_SHORT).show();
				break;	
				
			// Handled for a failed locale change, though changeLocale as shown sends only the
			// success code.
			case ChangeLocaleFail:
				
				if(daloading != null)
					daloading.dismiss();
				Toast.makeText(
						myContext,
						myContext.getResources().getString(R.string.change_locale_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case ChangeLocaleSuccess:
				
				if(daloading != null)
					daloading.dismiss();
				
				// Starting IndexActivity again and finishing the fragment's activity rebuilds the
				// screens after the new locale has been stored.
				Intent refresh_page = new Intent();
				refresh_page.setClass(psf.getActivity(), IndexActivity.class);
				psf.getActivity().startActivity(refresh_page);
				psf.getActivity().finish();
				break;
			
			}
			
		}
	};
}
