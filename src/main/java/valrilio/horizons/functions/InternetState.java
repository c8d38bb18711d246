/*
 * Checks whether the device has a usable network and, when it does not, shows a non-cancelable
 * dialog. It returns true only when an active network exists, is connected and is available. The
 * dialog lives in a static field shared by all callers, and any earlier one is dismissed before a
 * new one is shown.
 */
package valrilio.horizons.functions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import valrilio.horizons.R;

public class InternetState {
	
	static Dialog da_no_internet;
	
	public static boolean networkIsConnect(final Context ctx, final boolean isFinish) {
		boolean connectState = false;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo(); 
		// No active network, or one that is not connected: the close button ends the app's own
		// process when isFinish is true, and otherwise only dismisses the dialog.
		if ((ni == null) || !ni.isConnected()) {

			if(da_no_internet != null){
	    		da_no_internet.dismiss();
	    	}
			da_no_internet = new Dialog(ctx);
			da_no_internet.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	da_no_internet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
	    	da_no_internet.setContentView(R.layout.nointernet);
	    	Button close = (Button)da_no_internet.findViewById(R.id.closenointernet);
	    	close.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(isFinish)
					{
						// killProcess on the app's own pid ends the process, so this call is the
						// last step that matters in this branch.
						int pid = android.os.Process.myPid();
				        android.os.Process.killProcess(pid);
				        da_no_internet.dismiss();
					}
					else
					{
						da_no_internet.dismiss();
					}					
				}
	    	});
	    	da_no_internet.setCancelable(false);
	    	da_no_internet.show();
			connectState = false;
		} else if(!ni.isAvailable())	{

			if(da_no_internet != null){
	    		da_no_internet.dismiss();
	    	}
	    	da_no_internet = new Dialog(ctx);
	    	da_no_internet.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	da_no_internet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
	    	da_no_internet.setContentView(R.layout.nointernet);
	    	Button close = (Button)da_no_internet.findViewById(R.id.closenointernet);
	    	close.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					da_no_internet.dismiss();
				}
	    	});
	    	da_no_internet.setCancelable(false);
	    	da_no_internet.show();
			connectState = false;
		} else 	{
			connectState = true;
		}
		return connectState;
	}
	
}
