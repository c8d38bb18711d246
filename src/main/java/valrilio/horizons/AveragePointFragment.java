/*
 * Shows the signed-in member's profile picture, name, grade point average and progress as lit
 * stars and blocks, all read from static fields on Member. onCreateView applies the saved locale,
 * starts a HandlerThread that onDestroyView quits, records the page in PageControl, then inflates
 * average_result and fills it in. Progress views are found by name at run time, so the layout must
 * contain ids star1 to star5 and block201 to block225.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Locale;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

public class AveragePointFragment  extends Fragment{
	private AQuery aq;
	private HandlerThread mThread;
    private Handler mThreadHandler;
	
    @SuppressLint("DefaultLocale") @Override
    public View onCreateView(LayoutInflater inflater,  
            ViewGroup container, Bundle savedInstanceState) {
    	
    	Resources res = getResources(); 
    	SharedPreferences sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
    	String locale_string = sp.getString("current_locale", "");
    	Log.i("locale", locale_string);
    	DisplayMetrics dm = res.getDisplayMetrics();     
    	Configuration conf = res.getConfiguration();
    	// Same locale choice as in AchevingFragment: exact zh_TW or zh_CN, otherwise a two-letter
    	// prefix, otherwise US English.
    	if(locale_string.equals("zh_TW")){
    		conf.locale = Locale.TRADITIONAL_CHINESE;	
    	}
    	else if(locale_string.equals("zh_CN")){
    		conf.locale = Locale.SIMPLIFIED_CHINESE;
    	}
		else if(locale_string.startsWith("th")){
			conf.locale = new Locale("th", "th", "TH");				
		}
		else if(locale_string.startsWith("ro")){
			conf.locale = new Locale("ro", "ro", "RO");				
		}
		else if(locale_string.startsWith("es")){
			conf.locale = new Locale("es", "es", "ES");				
		}
		else if(locale_string.startsWith("pt")){
			conf.locale = new Locale("pt", "pt", "PT");				
		}
		else if(locale_string.startsWith("de")){
			conf.locale = new Locale("de", "de", "DE");				
		}
		else if(locale_string.startsWith("fr")){
			conf.locale = new Locale("fr", "fr", "FR");				
		}
		else if(locale_string.startsWith("it")){
			conf.locale = new Locale("it", "it", "IT");				
		}
		else if(locale_string.startsWith("cs")){
			conf.locale = new Locale("cs", "cs", "CS");				
		}
		else if(locale_string.startsWith("sk")){
			conf.locale = new Locale("sk", "sk", "SK");				
		}
		else if(locale_string.startsWith("hu")){
			conf.locale = new Locale("hu", "hu", "HU");				
		}
		else
    		conf.locale = Locale.US;  

    	// Must run before inflate so the layout's strings use the chosen locale.
    	res.updateConfiguration(conf, dm); 
    	mThread = new HandlerThread("name");
  	    mThread.start();
  	    // Create a handler attached to the HandlerThread's Looper
  	    mThreadHandler = new Handler(mThread.getLooper());
  	    // Reads the outgoing page before replacing it, keeping it as the previous page only if it
  	    // is backable.
  	    if (PageControl.isBackablePage(PageControl.getCurrentPage()))
    		PageControl.setPreviousPage(PageControl.getCurrentPage());
    	PageControl.setCurrentPage(PageControl.AVERAGE_POINT_PAGE);
		View v = inflater.inflate(R.layout.average_result, container, false);
		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenuimage);
		leftmenuimage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (IndexActivity.viewActionsContentView.isActionsShown())
	      		{
	      			//dismiss menu
	      			IndexActivity.viewActionsContentView.showContent();
	      		}
	      		else
	      		{
	      			//show menu
	      			IndexActivity.viewActionsContentView.showActions();
	      		}
			}
		});
		
		IndexActivity.viewActionsContentView.setSwipingType(0);
		
		aq = new AQuery(getActivity(),v);
		// Loads the picture from the URL built for Member.memberId without memory or file caching,
		// with default_pic shown as the fallback image.
		aq.id(R.id.userImage).image(Link.getProfilePicURL(Member.memberId), false, false, 0, R.drawable.default_pic);
		TextView username = (TextView) v.findViewById(R.id.username);
		TextView userGPA = (TextView) v.findViewById(R.id.userGPA);
		// If Member.gpa is null or not a number, the value stays 0.0 and displays as 0.00.
		Double gpa = 0.0;
		try{
			 gpa = Double.parseDouble(Member.gpa);
		}catch(Exception e){
			Log.i("AveragePointFragment", "parseDouble exception, Member.gpa= "+Member.gpa);
		}
		// Rounds to two decimals: a stored "3.456" shows as 3.46.
		String gpaString = String.format("%.2f", gpa);
		username.setText(Member.name);
		userGPA.setText(gpaString);
		// Stars are capped at five: progressStar 3 lights star1 to star3, 7 lights all five, and
		// zero or less leaves them unlit.
		if(Member.progressStar > 0 && Member.progressStar < 6)
		{
			for(int i = 1; i <= Member.progressStar; i++)
			{
				ImageView star = (ImageView) v.findViewById(getResources().getIdentifier("star"+i, "id", getActivity().getPackageName()));
				star.setImageResource(R.drawable.y_star);
			}			
		}
		else if(Member.progressStar >= 6)
		{
			for(int i = 1; i <= 5; i++)
			{
				ImageView star = (ImageView) v.findViewById(getResources().getIdentifier("star"+i, "id", getActivity().getPackageName()));
				star.setImageResource(R.drawable.y_star);
			}			
		}
		// Block ids are offset by 201: progressBlock 4 fills block201 to block204, any value above
		// 25 fills all 25 up to block225, and zero or less fills none.
		if(Member.progressBlock > 0 && Member.progressBlock <= 25)
		{
			for(int i = 0; i < Member.progressBlock; i++)
			{
				int squareNo = i + 201;
				ImageView square = (ImageView) v.findViewById(getResources().getIdentifier("block"+squareNo, "id", getActivity().getPackageName()));
				square.setImageResource(R.drawable.yellow_bg);
			}		
		}
		else if(Member.progressBlock > 25)
		{
			for(int i = 0; i < 25; i++)
			{
				int squareNo = i + 201;
				ImageView square = (ImageView) v.findViewById(getResources().getIdentifier("block"+squareNo, "id", getActivity().getPackageName()));
				square.setImageResource(R.drawable.yellow_bg);
			}
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Quits the HandlerThread started in onCreateView, keeping the start and quit paired per
		// view.
		mThread.quit();
	}
}
