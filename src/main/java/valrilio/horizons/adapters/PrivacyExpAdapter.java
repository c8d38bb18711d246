/*
 * Shows courses in two expandable groups, compulsory then elective, where each row has a toggle
 * for whether the course is private, and sends the change to the server when a toggle is clicked.
 * A click stores the course id, the Y/N value, the row's group and child positions and the button
 * itself in fields. The getPrivate runnable reads those fields on a background HandlerThread. On
 * success it sends a message to mHandler, which reads the same fields on the main thread to redraw
 * the button and update the course objects. The fields hold only the latest click, so a result is
 * applied to whichever row was clicked last.
 */
package valrilio.horizons.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.R;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;

@SuppressLint({ "CommitPrefEdits", "NewApi" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PrivacyExpAdapter extends BaseExpandableListAdapter {
	
	// Message code sent to mHandler when the server answers with result "success".
	private final int SUBMIT_SUCCESS = 99771;
	private final int CHOOSEN_PRIVACY_TOGGLE = 99770;
	// Static, so it is shared by every adapter instance; set on each click and read by mHandler to
	// redraw the clicked button.
	private static ToggleButton tmptoggle;
	// Returned by areAllItemsEnabled; being static, a change affects every instance.
	public static boolean ignoreDisabled = false;
	private Context myContext;
	private Dialog daloading;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private int cid;
	private String YesOrNo;
	private int currentChildPosition = 0;
	private int currentGroupPosition = 0;


	public PrivacyExpAdapter(Context ctx) {
		myContext = ctx;
		// One background thread runs the posted getPrivate runnables one at a time, in the order
		// they were posted.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
	}

	@Override
	  public Object getChild(int groupPosition, int childPosition) {
  	   return null;
	  }

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{	
	  return 0;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{	
		
		View vi = null;
		// A new row is inflated on every call and convertView is not reused, so the toggle state
		// is always set afresh from the course data below.
		vi = ((LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.privacy_cell, null);
  	    TextView courseResultCourseTitle = (TextView)vi.findViewById(R.id.courseResultCourseTitle);
  	    final ToggleButton privacyToggleButton  = (ToggleButton)vi.findViewById(R.id.privacyToggleButton);
  	    
  	    // Group 0 reads the compulsory list and group 1 the elective list, both by child position;
  	    // any other group leaves the title and toggle as inflated.
  	    switch (groupPosition) {
  	    case 0:

  	    	 courseResultCourseTitle.setText(Course.courseResultArrayComplusory.get(childPosition).getName());
  	    	 Log.i("Privacy selected or not",""+Course.courseResultArrayComplusory.get(childPosition).getIsPrivate());
  	    	 // Selected and checked both mirror getIsPrivate; the click listener tests selected,
  	    	 // because only code changes it while a click flips checked.
  	    	 if(Course.courseResultArrayComplusory.get(childPosition).getIsPrivate())
  	    	 {
  	    		 privacyToggleButton.setSelected(true);
  	    		 privacyToggleButton.setChecked(true);
  	    	 }
  	    	 else
  	    	 {
  	    		 privacyToggleButton.setSelected(false);
  	    		 privacyToggleButton.setChecked(false);
  	    	 }
  	    	 
  	    	 break;
  	    case 1:
  	    	 courseResultCourseTitle.setText(Course.courseResultArrayElective.get(childPosition).getName());
  	    	 if(Course.courseResultArrayElective.get(childPosition).getIsPrivate())
  	    	 {
  	    		 privacyToggleButton.setSelected(true);
  	    		 privacyToggleButton.setChecked(true);
  	    	 }
  	    	 else
  	    	 {
  	    		 privacyToggleButton.setSelected(false);
  	    		 privacyToggleButton.setChecked(false);
  	    	 }
  	    	 break;
  	    }
  	    
  	  privacyToggleButton.setOnClickListener(new View.OnClickListener() 
  	  	{
  			@Override
  			public void onClick(View v) 
  			{	
  				// Positions are copied to fields because the runnable and mHandler run later and
  				// cannot see this row's parameters.
  				currentChildPosition = childPosition;
  				currentGroupPosition = groupPosition;
  				// A selected button shows a private course, so the request sends "N", which
  				// mHandler turns into not private on success; a clear button sends "Y".
  				if (privacyToggleButton.isSelected())
  				{
  					if(currentGroupPosition == 0)
  					{ 
  						cid = Course.courseResultArrayComplusory.get(currentChildPosition).getCid();
  						Log.i("privacy page cid", ""+cid );
  					}
  					else if(currentGroupPosition == 1)
  					{
  						cid = Course.courseResultArrayElective.get(currentChildPosition).getCid();
  						Log.i("privacy page cid", ""+cid );
  					}  					
  					// The ToggleButton flipped its checked state before this listener ran; setting
  					// it back keeps the old state shown until mHandler applies the server's
  					// answer.
  					privacyToggleButton.setChecked(true);
  					privacyToggleButton.setSelected(true);
  					privacyToggleButton.setText(myContext.getResources().getString(R.string.open));
  					YesOrNo = "N";
  					mThreadHandler.post(getPrivate);  					
  				}
  				else
  				{
  					if(currentGroupPosition == 0)
  					{
  						cid = Course.courseResultArrayComplusory.get(currentChildPosition).getCid();
  						Log.i("privacy page cid", ""+cid );
  					}  						
					else if(currentGroupPosition == 1)
					{
						cid = Course.courseResultArrayElective.get(currentChildPosition).getCid();
						Log.i("privacy page cid", ""+cid );
					}
  					
  					privacyToggleButton.setChecked(false);
					privacyToggleButton.setSelected(false);
					privacyToggleButton.setText(myContext.getResources().getString(R.string.close));
					YesOrNo = "Y";
  					mThreadHandler.post(getPrivate);
  				}
  				  				
  				// Kept so mHandler can redraw this button once the request succeeds; a later click
  				// replaces it.
  				tmptoggle = privacyToggleButton;
  			}
  	  	});
		return vi;
	}

	// Runs on mThread and sends cid and YesOrNo with Member.param. A "success" result is passed to
	// mHandler on the main thread, and any other result, or none when the request fails, just
	// dismisses the loading dialog.
	private Runnable getPrivate = new Runnable() 
	{		
		@Override
		public void run() 
		{	
			// The loading dialog shown here is closed by every outcome below, either directly or
			// by mHandler after success.
			LoadingDialog();
			JSONObject jo = null;
			try 
			{
				String postUrl = URLs.postPrivateURL(cid, YesOrNo);
				jo = getJSON.postJSONObject(getJSON.httpClient, postUrl,Member.param);
			}catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}catch (JSONException e) {
				e.printStackTrace();
			}			  				
			if(jo!=null)
			{				
				// Stays empty if the "result" key is missing, which falls through to the dismiss
				// branch.
				String result = "";
				try {
					result = jo.getString("result");
					Log.i("result", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(result.equals("success"))
				{
					mHandler.sendEmptyMessage(SUBMIT_SUCCESS);
				}
				else
				{
					DismissDialog();
				}
						
			}
			else
			{
				DismissDialog();
			}
		}
	};
	
	@Override
	public int getChildrenCount(int groupPosition) {
	  int size = 0;

	  	// Uses the same group-to-list mapping as getChildView; any group other than 0 or 1 has no
	  	// children.
	  	switch (groupPosition) {
	  	case 0:
	  		 size = Course.courseResultArrayComplusory.size();
	  		 break;
	  	case 1:
	  	     size = Course.courseResultArrayElective.size();
	  	    break;
	  	}

	  	return size;
	  }

	@Override
	public Object getGroup(int groupPosition) {
	  return null;
	}

	@Override
	  public int getGroupCount() {
	    // Fixed at two groups, matching the two cases handled in getGroupView and
	    // getChildrenCount.
	    return 2;
	  }

	@Override
	public long getGroupId(int groupPosition) {
	    return 0;
	  }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) 
	{	
		View vi = null;
		vi = ((LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.privacy_group_cell, null);
	    TextView complusoryWord = (TextView)vi.findViewById(R.id.complusoryWord);
	    switch (groupPosition) {
	  	case 0:

	  		complusoryWord.setText(myContext.getResources().getString(R.string.complusive_course));
	  	    break;
	  	case 1:

	  		complusoryWord.setText(myContext.getResources().getString(R.string.elective_course));
	  	    break;
	  	}	  	    
		return vi;
	}
	
	 // Bound to the main looper, so handleMessage runs on the UI thread, where the button and
	 // dialog are changed.
	 private Handler mHandler =new Handler(Looper.getMainLooper()){
	     	@Override
	     	public void handleMessage(Message msg) {
	     		switch(msg.what){
				case SUBMIT_SUCCESS:
					// "N" was sent for a private course, so on success the course becomes not
					// private and the button is cleared; the "Y" branch does the reverse.
					if(YesOrNo.equals("N"))
					{
						tmptoggle.setChecked(false);
						tmptoggle.setSelected(false);
						tmptoggle.setText(myContext.getResources().getString(R.string.close));
						// fullCourseListArray is indexed by the course id itself, while the two
						// section lists are indexed by the row's child position.
						Course.fullCourseListArray.get(cid).setIsPrivate(false);
						Log.i("privacy page is private?", ""+Course.fullCourseListArray.get(cid).getIsPrivate());
						// Any group other than 0 updates the elective list.
						if(currentGroupPosition == 0)
						{
							Course.courseResultArrayComplusory.get(currentChildPosition).setIsPrivate(false);
						}
						else
						{
							Course.courseResultArrayElective.get(currentChildPosition).setIsPrivate(false);
						}
						
					}
					else if(YesOrNo.equals("Y"))
					{
						tmptoggle.setChecked(true);
						tmptoggle.setSelected(true);
						tmptoggle.setText(myContext.getResources().getString(R.string.open));
						Course.fullCourseListArray.get(cid).setIsPrivate(true);
						Log.i("privacy page is private?", ""+Course.fullCourseListArray.get(cid).getIsPrivate());
						if(currentGroupPosition == 0)
						{
							Course.courseResultArrayComplusory.get(currentChildPosition).setIsPrivate(true);
						}
						else
						{
							Course.courseResultArrayElective.get(currentChildPosition).setIsPrivate(true);
						}
					}
					
					// The dialog closes only after the models are updated; the loops below just
					// log each course's flag.
					DismissDialog();
					for(Course b : Course.courseResultArrayComplusory)
					{
						Log.i("complusory is private",""+b.getIsPrivate());
					}
					for(Course b : Course.courseResultArrayElective)
					{
						Log.i("elective is private",""+b.getIsPrivate());
					}
					break;
	    		}
			}
	};
	
	@Override
	public boolean hasStableIds() {
	  return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	  return true;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
	  return ignoreDisabled;
	}
	
	private void LoadingDialog(){

    	// An earlier dialog is dismissed first, so daloading never holds more than one loading
    	// dialog.
    	if(daloading != null){
    		daloading.dismiss();
    	}
    	daloading = new Dialog(myContext);
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		daloading.setContentView(R.layout.loading);
		// Not cancelable, so it stays up until DismissDialog runs after the request.
		daloading.setCancelable(false);
		daloading.show();

	}
	
	private void DismissDialog(){
		// Guards the case where no dialog has been shown yet.
		if(daloading != null){
    		daloading.dismiss();
    	}
	}

}
