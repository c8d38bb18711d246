/*
 * Backs the expandable side menu. Group labels and the child strings of groups 0, 1 and 3 are
 * passed in as arrays. Group 2 lists the tags of Bookmark.userBookmark, read on each bind, and the
 * group 1 header shows Member.name and the member's profile picture loaded through AQuery. Rows
 * are recycled, so getGroupView first resets the visibility that a recycled row may carry from
 * another group. The nested AsyncTask loads a bitmap either from a drawable or from a URL and sets
 * it through a weak reference to the target ImageView.
 */
package valrilio.horizons.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import valrilio.horizons.R;
import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Member;

public class LeftmenuExpAdapter extends BaseExpandableListAdapter{

	private Context myContext;
	public static boolean ignoreDisabled = false;
	private String[][] arrChildelements;
	private String[] arrGroupelements;
	private AQuery aq;
	
	/**
	 * Static and overwritten on each getGroupView call, so it refers to the name view of the last
	 * group row bound.
	 */
	public static TextView tvGroupName;
	
	
	/**
	 * childElements needs a row for each of groups 0, 1 and 3 that groupElements exposes; row 2 is
	 * never read because bookmarks replace it.
	 */
	public LeftmenuExpAdapter(Context context, String[][] childElements, String[] groupElements){
		myContext = context;
		this.arrChildelements = childElements;
		this.arrGroupelements = groupElements;
	}
	

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater_child = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(convertView == null){
			convertView = layoutInflater_child.inflate(R.layout.leftmenu_child_row, null);
		}
		
		final TextView tvPlayerName = (TextView) convertView.findViewById(R.id.tvPlayerName);
		// For groups 0, 1 and 3 the text comes from the array, and for group 2 it comes from the
		// bookmark list at the same index.
		if(groupPosition == 0 || groupPosition == 1 || groupPosition == 3){
			tvPlayerName.setText(arrChildelements[groupPosition][childPosition]);
		}
		
		if(groupPosition == 2){
			tvPlayerName.setText(Bookmark.userBookmark.get(childPosition).getTag());
			Log.d("bookmarked tag", Bookmark.userBookmark.get(childPosition).getTag());
		}
		

		return convertView;
	}
	

	
	@Override
	public int getChildrenCount(int groupPosition) {	
		int length = 0;
		if(groupPosition == 0 || groupPosition == 1 || groupPosition == 3)
			length = arrChildelements[groupPosition].length;
		if(groupPosition == 2){
			// Read live on each call, so bookmarks added to the static list appear after the list
			// is redrawn.
			length = Bookmark.userBookmark.size();
			Log.d("length", Bookmark.userBookmark.size()+"");
		}
		return length;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// The number of groups follows the label array, while the behaviour of each group is tied
		// to its fixed positions 0 to 3.
		return arrGroupelements.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			LayoutInflater layoutInflater_group = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater_group.inflate(R.layout.leftmenu_group_row, null);
		}
		
		//get the group image view and set the image view
		ImageView ivArrow = (ImageView) convertView.findViewById(R.id.imageView1);//indicator
		ImageView groupPic = (ImageView) convertView.findViewById(R.id.groupPic);
		FrameLayout groupPicFL = (FrameLayout) convertView.findViewById(R.id.groupPicFL);
		// A recycled row may come from another group: group 0 hides all three, group 3 the picture.
		ivArrow.setVisibility(View.VISIBLE);
		groupPic.setVisibility(View.VISIBLE);
		groupPicFL.setVisibility(View.VISIBLE);

		if(groupPosition == 0)
		{
			ivArrow.setVisibility(View.INVISIBLE);
			groupPic.setVisibility(View.INVISIBLE);
			groupPicFL.setVisibility(View.GONE);
		}
		if(groupPosition == 1){
			// AQuery with memory and file caching off, no target width, and default_pic as
			// fallback, so the picture is fetched again on every bind of this row.
			aq = new AQuery(convertView);
			
			aq.id(R.id.groupPic).image(Link.getProfilePicURL(Member.memberId),
        			false, false, 0, R.drawable.default_pic);
		}
		if(groupPosition == 2){
			groupPic.setVisibility(View.VISIBLE);
			groupPic.setImageResource(R.drawable.kwicon);
		}
		if(groupPosition ==3){
			groupPic.setVisibility(View.INVISIBLE);
		}
		
		tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
		
    	// Group 0's arrow is already invisible, so this icon only matters for the other groups.
    	if(isExpanded)//if group is expanded
    		ivArrow.setImageResource(R.drawable.down_arrow);
    	else
    		ivArrow.setImageResource(R.drawable.right_arrow);
		// The member's name replaces the array label for group 1, so arrGroupelements[1] is never
		// shown.
		if(groupPosition == 1){
			tvGroupName.setText(Member.name);
			Log.i("setting name", "setting name");
		}
		else
    		tvGroupName.setText(arrGroupelements[groupPosition]);

		return convertView;
	}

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
	
	/**
	 * Expects params[0] as an image URL and params[1] as "0" for the bundled home_1 drawable or
	 * "1" to download; any other number yields null and leaves the view unchanged.
	 */
	private class postUserImage extends AsyncTask<String, Void, Bitmap>{
		
		/**
		 * Held weakly so that a pending task does not keep a discarded row's ImageView in memory.
		 */
		private final WeakReference<ImageView> imageViewReference;

        public postUserImage(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap tempbp = null;
			// Integer.parseInt throws NumberFormatException if params[1] is not a number, and that
			// exception is not caught here.
			if(Integer.parseInt(params[1]) == 0){
				tempbp = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.home_1);
			}
			else if(Integer.parseInt(params[1]) == 1){
				
				try{
					tempbp = download_Image(params[0]);
					Log.i("get image URL",params[0]); 
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tempbp;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap, from a failed download or an unknown mode, skips this block entirely.
			if (imageViewReference != null && bitmap != null) {
	            final ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	            	try{
	            		imageView.setImageBitmap(bitmap);
	            	}catch(NullPointerException e){
	            		e.printStackTrace();
	            	}
	            	
	            	Log.i("Have Pic","Have Pic");
	            	
	            } else {
	            	try{
	            		imageView.setVisibility(View.INVISIBLE);
	            	}catch(NullPointerException e){
	            		e.printStackTrace();
	            	}
	            	Log.i("No Pic","No Pic");
	            }
				
			}
		}
		/**
		 * Returns null if the connection or read throws IOException; BitmapFactory also returns
		 * null for data it cannot decode.
		 */
		public Bitmap download_Image(String url) {
	        
	        Bitmap bm = null;
	       
	        try {
	            URL aURL = new URL(url);
	            URLConnection conn = aURL.openConnection();
	            conn.connect();
	            InputStream is = conn.getInputStream();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            bm = BitmapFactory.decodeStream(bis);
	            bis.close();
	            is.close();
	        } catch (IOException e) {
	            Log.e("Hub","Error getting the image from server : " + e.getMessage().toString());
	        }
	        return bm;
	    }
	}
}
