/*
 * Builds a screen that draws a hexagon graphic with an animated status view over it, sized and
 * placed from the display's pixel dimensions. onCreateView first applies the locale saved in the
 * "ValriLio" preferences to the resources. It then starts a background HandlerThread, records
 * navigation state in PageControl, inflates the layout and hands its hexFL frame to init, which
 * adds both custom views. The HandlerThread lives from onCreateView until onDestroyView quits it.
 * A nested callback stores the Facebook access token in Member once a session opens, then requests
 * the user from the Graph API.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.views.HexagonView;
import valrilio.horizons.views.StatusView;

public class AchevingFragment  extends Fragment{
	private int folderId = 0;
	private JSONObject jsonObject;
	private Dialog daloading;
    private HandlerThread mThread;
    private Handler mThreadHandler;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	
    @Override  
    public View onCreateView(LayoutInflater inflater,  
            ViewGroup container, Bundle savedInstanceState) {
    	
    	Resources res = getResources(); 
    	final SharedPreferences sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
    	String locale_string = sp.getString("current_locale", "");
    	Log.i("locale", locale_string);
    	DisplayMetrics dm = res.getDisplayMetrics();     
    	Configuration conf = res.getConfiguration();
    	// Only the exact strings zh_TW and zh_CN select Chinese, and other codes are matched by
    	// their two-letter prefix, so "de_AT" gives the German locale; an empty or unmatched
    	// value, including the empty default, falls back to US English.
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

    	// Writes the chosen locale into these Resources so the strings in the layout inflated
    	// below use it, which is why this runs before inflate.
    	res.updateConfiguration(conf, dm); 
    	// Each view creation starts a new HandlerThread and onDestroyView quits it, so the two
    	// calls must stay paired.
    	mThread = new HandlerThread("name");
  	    mThread.start();
  	    // Create a handler attached to the HandlerThread's Looper
  	    mThreadHandler = new Handler(mThread.getLooper());
  	    // The outgoing page is read before setCurrentPage overwrites it, and is kept as the
  	    // previous page only when PageControl treats it as backable.
  	    if (PageControl.isBackablePage(PageControl.getCurrentPage()))
    		PageControl.setPreviousPage(PageControl.getCurrentPage());
    	PageControl.setCurrentPage(6);
		View v = inflater.inflate(R.layout.spider, container, false);
		FrameLayout hexLayout = (FrameLayout)v.findViewById(R.id.hexFL);
		init(hexLayout);
	
		
		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenuimage);
		// Toggles the side menu held by IndexActivity: it is hidden if showing, otherwise opened.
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
		
		
		return v;
    }
    
    /**
     * Measures the display in pixels, using getWidth and getHeight before Honeycomb and getSize
     * from Honeycomb on, then centres both views horizontally and picks a vertical centre from the
     * height.
     */
    @SuppressLint("NewApi") private void init(FrameLayout layout)
    {
    	 HexagonView hexagonView = new HexagonView(getActivity()); 
    	 Display display = getActivity().getWindowManager().getDefaultDisplay();
    	 int w, h;
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
         {
                 w = display.getWidth();
                 h = display.getHeight();
         } 
         else
         {
                 Point size = new Point();
                 display.getSize(size);
                 w = size.x;
                 h = size.y;
         }  
          
         Log.i("size", w + " x " + h);

    	 // Minimum sizes are the dp equivalent of the pixel size; for a width of 1080 px at
    	 // density 3.0 this is 360.
    	 int widthDp = px2dip(getActivity(), w);
    	 int heightDp = px2dip(getActivity(), h);
    	 hexagonView.setMinimumHeight(heightDp);
    	 hexagonView.setMinimumWidth(widthDp);
    	 hexagonView.setCenterX(w/2);
    	 // Taller screens place the centre higher as a fraction of height: h = 320 gives 106, h =
    	 // 480 gives 480/3 - 30 = 130, and h = 800 gives 200, since both branches above 480 use
    	 // h/4.
    	 if(h>320 && h<=480)
    	 hexagonView.setCenterY(h/3-30);
    	 else if(h<=320)hexagonView.setCenterY(h/3);
    	 else if(h>480 && h<=720)hexagonView.setCenterY(h/4);
    	 else if(h>720)hexagonView.setCenterY(h/4);
    	 
    	 // Font size and inner length scale with screen width; at w = 1080 they are 40 and 72.
    	 hexagonView.setFontsize(w/27);
    	 hexagonView.setInnerLength(w/15);
    	 hexagonView.invalidate();
    	 layout.addView(hexagonView);
    	 
    	 // The status view reuses the hexagon's centre rules so the two drawings line up, and
    	 // because it is added to the FrameLayout afterwards it is drawn on top.
    	 StatusView statusView = new StatusView(getActivity());
    	 statusView.setMinimumHeight(heightDp);
    	 statusView.setMinimumWidth(widthDp);
    	 statusView.setCenterX(w/2);
    	 if(h>320 && h<=480)statusView.setCenterY(h/3-30);
    	 else if(h<=320)statusView.setCenterY(h/3);
    	 else if(h>480 && h<=720)statusView.setCenterY(h/4);
    	 else if(h>720)statusView.setCenterY(h/4);
    	
    	 statusView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scaleani));
    	 statusView.setInnerLength(w/15);
    	 statusView.invalidate();
    	 layout.addView(statusView);
 
    }
    
    
    /**
     * Converts pixels to density-independent pixels, rounding to nearest by adding 0.5 before
     * truncating: 300 px at density 2.0 gives (int)150.5 = 150, and 301 px gives (int)151.0 = 151.
     */
    public static int px2dip(Context context,float pxValue)
    {     
	     final float scale = context.getResources().getDisplayMetrics().density;     
	     return (int)(pxValue / scale + 0.5f);     
    }

	/**
	 * Reacts to Facebook session changes; only an opened session acts, and its token is stored in
	 * Member before the /me request, so the token is set even if that request returns no user.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
	            // make request to the /me API
	            Log.i("access token", "received");
	            Member.fbAccessToken = session.getAccessToken();
	            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	                // callback after Graph API response with user object
	                @Override
	                public void onCompleted(GraphUser user, Response response) {

	                	// A null user is skipped; otherwise its name, id and email are only
	                	// logged.
	                	if(user!=null)
	                	{
	                		Log.i("user name", user.getUsername());
	                		Log.i("user ID", user.getId()+"");
	                		Log.i("user Email", user.asMap().get("email").toString());
	                	}

	                }
	            });
	        }
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the looper of the thread started in onCreateView so it does not outlive the view.
		mThread.quit();
	}
}
