/*
 * Lets the user pick an app language from a list and applies it by restarting the index screen.
 * onCreateView applies the saved locale to Resources before inflating, records the page in
 * PageControl, and starts a HandlerThread. Picking an item saves its key under "current_locale"
 * and in Member.locale, shows a blocking loading dialog, and posts changeLocale to the background
 * thread. That thread sends a message to mHandler, which dismisses the dialog and relaunches
 * IndexActivity so the pages rebuild with the new locale.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

import valrilio.horizons.adapters.LanguageListViewAdapter;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

/**
 *
 *  Language Setting Page
 *
 */
public class LanguageSettingFragment extends Fragment{
	private ListView lvLangOption;
	private LanguageSettingFragment lsf = this;
	private LanguageListViewAdapter langAdapter;
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;
	private Dialog daloading;
	private Handler mThreadHandler;
	private HandlerThread mThread;

	private final int ChangeLocaleFail = 10789969;
	private final int ChangeLocaleSuccess = 89707098;
	
	
	/**
	 * Created without a looper argument, this handler runs on the thread that constructs the
	 * fragment, so the dialog and activity work in handleMessage happens there rather than on
	 * mThread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			// On failure the dialog is closed and the user stays on this page with a short toast.
			case ChangeLocaleFail:
				if(daloading!=null)
					daloading.dismiss();
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.change_locale_fail), Toast.LENGTH_SHORT).show();
				break;
			case ChangeLocaleSuccess:
				if(daloading!=null)
					daloading.dismiss();
				// Starting IndexActivity and finishing the current one makes each screen read the
				// saved locale again when it is recreated.
				Intent refresh_page = new Intent();
				refresh_page.setClass(getActivity(),IndexActivity.class);
				getActivity().startActivity(refresh_page);
				getActivity().finish();
				break;
			}
		}
	};
	
	/**
	 * Runs on mThread and only reports success back to mHandler.
	 */
	private Runnable changeLocale = new Runnable() {
		
		@Override
		public void run() {
			mHandler.sendEmptyMessage(ChangeLocaleSuccess);
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		Resources res = getResources();
		sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		spe = sp.edit();
		String locale_string = sp.getString("current_locale","");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Same mapping as on the course list page: exact matches for zh_TW and zh_CN, two-letter
		// prefixes for the rest, and Locale.US for anything else or the empty default.
		if(locale_string.equals("zh_TW"))
			conf.locale = Locale.TRADITIONAL_CHINESE;
		else if(locale_string.equals("zh_CN"))
			conf.locale =Locale.SIMPLIFIED_CHINESE;
		else if(locale_string.startsWith("th"))
			conf.locale = new Locale("th","th","TH");
		else if(locale_string.startsWith("ro"))
			conf.locale = new Locale("ro","ro","RO");
		else if(locale_string.startsWith("es"))
			conf.locale = new Locale("es","es","ES");
		else if(locale_string.startsWith("pt"))
			conf.locale = new Locale("pt","pt","PT");
		else if(locale_string.startsWith("de"))
			conf.locale = new Locale("de","de","DE");
		else if(locale_string.startsWith("fr"))
			conf.locale = new Locale("fr","fr","FR");
		else if(locale_string.startsWith("it"))
			conf.locale = new Locale("it","it","IT");
		else if(locale_string.startsWith("cs"))
			conf.locale = new Locale("cs","cs","CS");
		else if(locale_string.startsWith("sk"))
			conf.locale = new Locale("sk","sk","SK");
		else if(locale_string.startsWith("hu"))
			conf.locale = new Locale("hu","hu","HU");
		else
			conf.locale = Locale.US;
			
		// 在這裡加上特殊語系
		res.updateConfiguration(conf, dm);

		
		// The page being left is recorded as the previous page only when PageControl counts it as
		// backable.
		if(PageControl.isBackablePage(PageControl.getCurrentPage()))
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		
		PageControl.setCurrentPage(PageControl.LANGUAGE_SETTING);
		View v = inflater.inflate(R.layout.language_setting, container,false);

		mThread = new HandlerThread("name");
		mThread.start();

		// Create a new Handler
		mThreadHandler = new Handler(mThread.getLooper());

		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenuimage);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		leftmenuimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (IndexActivity.viewActionsContentView.isActionsShown())
					IndexActivity.viewActionsContentView.showContent();
				else
					IndexActivity.viewActionsContentView.showActions();
			}
		});

		lvLangOption = (ListView) v.findViewById(R.id.lvLangOption);
		langAdapter = new LanguageListViewAdapter(getActivity());
		lvLangOption.setAdapter(langAdapter);
		lvLangOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// The adapter's items are the locale keys themselves, so the string stored here is
				// what onCreateView later matches.
				String key = (String) adapterView.getItemAtPosition(position);
				spe.putString("current_locale", key);
				Member.locale = key;				
				// Below Honeycomb the edit is written with the synchronous commit; newer systems
				// use apply, which writes in the background.
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
					spe.commit();
				else 
					spe.apply();
		
				// Any earlier dialog is dismissed first so repeated taps do not stack dialogs; the
				// new one cannot be cancelled, so it stays up until mHandler dismisses it.
				if(daloading!=null)
			    daloading.dismiss();
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			  daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			  daloading.setContentView(R.layout.loading);
			  daloading.setCancelable(false);
			  daloading.show();
			  
			  mThreadHandler.post(changeLocale);
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the background thread that onCreateView started, together with the view.
		mThread.quit();
	}

}
