/*
 * Loads and shows the comment list for the current module. onCreateView applies the saved locale,
 * starts a worker HandlerThread, shows a loading dialog and posts the getComment runnable to that
 * thread. The runnable fetches and parses comments into the static Comment.commentList and
 * Comment.serverCurrentTime, then messages mHandler on the main thread. mHandler then either fills
 * the ListView through createList or shows the empty-list text. On failure it opens a dialog whose
 * retry button posts the same runnable again; onDestroyView quits the worker thread.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Comment;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CommentFragment extends Fragment {
    /**
     * danoconnection is the connection-failure dialog and daloading the loading dialog; each is
     * dismissed before it is replaced, so a new one never stacks on an old one.
     */
    private Dialog danoconnection, daloading;
    private ListView listView;
    /**
     * The worker thread and the handler bound to its looper run the network call off the main
     * thread; both are created anew in each onCreateView.
     */
    private Handler mThreadHandler;
    private HandlerThread mThread;
    private int folderId = 0;
    private TextView noComment;
    private AQuery aq;
    /**
     * Message codes sent from getComment to mHandler; they only need to differ from each other.
     */
    private final int FINISHEDLOADCOMMENT = 999123, STAY = 999887;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment, and handleMessage may touch the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            // Only FINISHEDLOADCOMMENT and STAY are acted on; any other message code is ignored.
            switch (msg.what) {
                case STAY:
                    // The worker's failure, shown here on the main thread, unless the page was left.
                    if (isAdded())
                        noConnectionDialog(getComment);
                    break;
                // Sent after every run of getComment, including after a STAY, so after a failure
                // the list shows whatever Comment.commentList held before.
                case FINISHEDLOADCOMMENT:
                    if(Comment.commentList.size()<=0){
                    	listView.setVisibility(View.GONE);
                    	noComment.setVisibility(View.VISIBLE);
                    }else{
                    	listView.setVisibility(View.VISIBLE);
                    	noComment.setVisibility(View.GONE);
                    	createList(listView, Comment.commentList);
                    }

                    // After a STAY, noConnectionDialog has already dismissed this dialog, so this
                    // call then has no visible effect.
                    if (daloading != null)
                        daloading.dismiss();
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        // The empty default matches no branch below and so selects Locale.US.
        String locale_string = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", "");
        Log.i("locale",locale_string);
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The two Chinese codes must match exactly; the others only need a matching prefix, so a
        // stored "pt_BR" selects the pt locale built below.
        if (locale_string.equals("zh_TW"))
            conf.locale = Locale.TRADITIONAL_CHINESE;
        else if (locale_string.equals("zh_CN"))
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        else if (locale_string.startsWith("th"))
            conf.locale = new Locale("th", "th", "TH");
        else if (locale_string.startsWith("ro"))
            conf.locale = new Locale("ro", "ro", "RO");
        else if (locale_string.startsWith("es"))
            conf.locale = new Locale("es", "es", "ES");
        else if (locale_string.startsWith("pt"))
            conf.locale = new Locale("pt", "pt", "PT");
        else if (locale_string.startsWith("de"))
            conf.locale = new Locale("de", "de", "DE");
        else if (locale_string.startsWith("fr"))
            conf.locale = new Locale("fr", "fr", "FR");
        else if (locale_string.startsWith("it"))
            conf.locale = new Locale("it", "it", "IT");
        else if (locale_string.startsWith("cs"))
            conf.locale = new Locale("cs", "cs", "CS");
        else if (locale_string.startsWith("sk"))
            conf.locale = new Locale("sk", "sk", "SK");
        else if (locale_string.startsWith("hu"))
            conf.locale = new Locale("hu", "hu", "HU");
        else
            conf.locale = Locale.US;
        // This must run before inflate below, so that the layout's strings resolve in the chosen
        // locale; later lookups through the same Resources use it as well.
        res.updateConfiguration(conf, dm);
        mThread = new HandlerThread("name");
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        // COMMENT is also stored as the previous page when opening CommentLeaveFragment, so
        // both places must stay in step.
        PageControl.setCurrentPage(PageControl.COMMENT);
        View v = inflater.inflate(R.layout.comment, container, false);
        IndexActivity.viewActionsContentView.setSwipingType(0);

        FrameLayout leftmenu_call = (FrameLayout) v.findViewById(R.id.leftmenu_call);
        LinearLayout leaveComment = (LinearLayout)v.findViewById(R.id.leaveComment);
        // Opens CommentLeaveFragment in R.id.content and keeps it on the back stack. Going back
        // recreates this view, so onCreateView runs again and reloads the comments.
        leaveComment.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				PageControl.setPreviousPage(PageControl.COMMENT);
				Fragment newFragment = new CommentLeaveFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.replace(R.id.content, newFragment);
		        transaction.addToBackStack(null);
		        transaction.commit();
		        
			}
        	
        });
        // Toggles the side menu between shown and hidden.
        leftmenu_call.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IndexActivity.viewActionsContentView.isActionsShown())
                    IndexActivity.viewActionsContentView.showContent();
                else
                    IndexActivity.viewActionsContentView.showActions();
            }
        });
        listView = (ListView) v.findViewById(R.id.commentList);
        
        noComment = (TextView)v.findViewById(R.id.noComment);

        // The fragment instance can outlive its view, so a dialog left from an earlier
        // onCreateView is closed before a new one is made.
        if (daloading != null)
            daloading.dismiss();
        daloading = new Dialog(getActivity());
        daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        daloading.setContentView(R.layout.loading);
        // Not cancelable, so it closes only through mHandler's FINISHEDLOADCOMMENT case or
        // noConnectionDialog.
        daloading.setCancelable(false);
        daloading.show();

        // Posted after the dialog is shown, so the dialog is already up before the fetch can
        // finish.
        mThreadHandler.post(getComment);
        return v;
    }


    /**
     * Runs on mThread, both from onCreateView and from the retry button of noConnectionDialog.
     */
    private Runnable getComment = new Runnable() {


        @Override
        public void run() {

            JSONObject jsonObject = new JSONObject();

            try {
                String tempgetCommentURL = URLs.postCommentURL(valrilio.horizons.objects.Module.currentMid);
                // The request goes to a URL built from Module.currentMid and carries Member.param
                // as its body.
                jsonObject = getJSON.postJSONObject(getJSON.httpClient,tempgetCommentURL,Member.param);

                // A missing "result" key throws JSONException, which ends in a STAY message.
                String result = jsonObject.getString("result");
                	
                // Any result other than "success" leaves both static fields untouched, and the
                // previous list is rendered.
                if(result.equals("success")){
                	// The timestamp is taken as milliseconds by Date. It becomes the "now" for
                	// every relative time in getView, so the device clock is not used.
                	Long tempServerDate = jsonObject.getLong("current_timestamp");
                	Date realServerDate = new Date(tempServerDate);
                	Comment.serverCurrentTime = realServerDate;
                	
                	JSONArray commentList = jsonObject.getJSONArray("comment");
                	ArrayList<Comment> tempCommentList = new ArrayList<Comment>();
                	if(commentList!=null){
                		// The array is read from its end. For example, [A, B, C] becomes the list
                		// [C, B, A].
                		for(int i = commentList.length()-1;i>=0;i--){
                			
                		Comment c = new Comment();
                		c.setMemberId(commentList.getJSONObject(i).getInt("memberId"));
                		c.setName(commentList.getJSONObject(i).getString("name"));
                		c.setComment(commentList.getJSONObject(i).getString("comment"));
                		c.setCommentId(commentList.getJSONObject(i).getInt("commentId"));
                		c.setImgUrl(commentList.getJSONObject(i).getString("imgUrl"));
                		Long tempDate = commentList.getJSONObject(i).getLong("createDate");
                		Date realDate = new Date(tempDate);
                		// realDateString keeps the text before the last space, which is the
                		// "yyyy-MM-dd" part. It is only logged.
                		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                		String realDateString = sdf.format(realDate).substring(0, sdf.format(realDate).lastIndexOf(" "));
                		Log.i("Date",realDateString);
                		c.setUpdateDate(realDate);
                		tempCommentList.add(c);
                		}
                		// The whole list is swapped in after the loop, so a parse error partway
                		// through the array leaves the previous list in place.
                		Comment.commentList = tempCommentList;
                	}
                	
                }

                
            } catch (MalformedURLException e) {
                // MalformedURLException and ClientProtocolException are subclasses of IOException,
                // so their catch blocks must come before the IOException one for the code to
                // compile.
                e.printStackTrace();
                mHandler.sendEmptyMessage(STAY);
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(STAY);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(STAY);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(STAY);
            }
            // This runs after the catch blocks too, so a failure produces STAY followed by
            // FINISHEDLOADCOMMENT.
            mHandler.sendEmptyMessage(FINISHEDLOADCOMMENT);

        }
    };


    /**
     * Builds a new adapter over the given list each time it is called. getItem and getItemId
     * return fixed values because rows read the list directly.
     */
    private void createList(ListView listView, final ArrayList<Comment> commentList) {
        BaseAdapter ba = new BaseAdapter() {
            @Override
            public int getCount() {
                return commentList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get view for row item
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // convertView is ignored, so every call inflates a new row.
                @SuppressLint("ViewHolder")
                View commentCell = inflater.inflate(R.layout.comment_cell, parent, false);
                TextView person = (TextView) commentCell.findViewById(R.id.person);
                TextView ago = (TextView) commentCell.findViewById(R.id.ago);
                TextView comment = (TextView) commentCell.findViewById(R.id.comment);
                ImageView view = (ImageView) commentCell.findViewById(R.id.userPic);
                person.setText(commentList.get(position).getName());
                comment.setText(commentList.get(position).getComment());
                // The aq field is replaced for each row built.
                aq = new AQuery(getActivity(), commentCell);
                // The picture URL combines the member id with the prefix plus imgUrl. The two
                // false arguments turn off memory and file caching, and default_pic is used when
                // loading fails.
                aq.id(R.id.userPic).image(Link.getProfilePicURL(""+commentList.get(position).getMemberId(), Link.getProfilePicPrefix+commentList.get(position).getImgUrl()), false, false, 0, R.drawable.default_pic);
                
                Date now = Comment.serverCurrentTime;
                SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
                SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
                SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
                // Finds the largest calendar field (year, month, day, hour, minute, second) whose
                // value differs from the server time, and reports only the difference in that
                // field. For example, a comment at 11:58 on the same day with now at 12:03 differs
                // first in the hour, so it shows |12-11| = 1 with hour_ago.
                if(!yearFormat.format(commentList.get(position).getUpdateDate()).equals(yearFormat.format(now))){
                	int different = Math.abs(Integer.parseInt(yearFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(yearFormat.format(now)));
                	// A difference above 1 takes the plural string; otherwise the singular one is
                	// used.
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.years_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.year_ago));

                }else if(!monthFormat.format(commentList.get(position).getUpdateDate()).equals(monthFormat.format(now))){
                	// Example: month 03 against 05 in the same year gives |3-5| = 2 and
                	// months_ago.
                	int different = Math.abs(Integer.parseInt(monthFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(monthFormat.format(now)));
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.months_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.month_ago));
                }else if(!dayFormat.format(commentList.get(position).getUpdateDate()).equals(dayFormat.format(now))){
                	int different = Math.abs(Integer.parseInt(dayFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(dayFormat.format(now)));
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.days_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.day_ago));
                }else if(!hourFormat.format(commentList.get(position).getUpdateDate()).equals(hourFormat.format(now))){
                	int different = Math.abs(Integer.parseInt(hourFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(hourFormat.format(now)));
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.hours_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.hour_ago));
                }else if(!minuteFormat.format(commentList.get(position).getUpdateDate()).equals(minuteFormat.format(now))){
                	int different = Math.abs(Integer.parseInt(minuteFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(minuteFormat.format(now)));
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.minutes_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.minute_ago));
                }else if(!secondFormat.format(commentList.get(position).getUpdateDate()).equals(secondFormat.format(now))){
                	int different = Math.abs(Integer.parseInt(secondFormat.format(commentList.get(position).getUpdateDate()))-Integer.parseInt(secondFormat.format(now)));
                	if(different>1)
                		ago.setText(""+different+" "+getActivity().getResources().getString(R.string.secs_ago));
                	else
						ago.setText(""+different+" "+getActivity().getResources().getString(R.string.sec_ago));
                }else if(secondFormat.format(commentList.get(position).getUpdateDate()).equals(secondFormat.format(now))){
                	ago.setText(getActivity().getResources().getString(R.string.now));
                }
              
                
                
                return commentCell;
            }


        };
        // Setting a new adapter replaces any earlier one.
        listView.setAdapter(ba);

    }


    /**
     * r is the runnable that the retry button posts again to the worker thread.
     */
    private void noConnectionDialog(final Runnable r) {
        /** Connection fail alert dialog */
        if (daloading != null)
            daloading.dismiss();
        if (danoconnection != null)
            danoconnection.dismiss();
        danoconnection = new Dialog(getActivity());
        danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
        danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        danoconnection.setContentView(R.layout.connection_fail);
        danoconnection.setCancelable(false);

        // Confirm only closes the dialog; the list stays as FINISHEDLOADCOMMENT left it.
        Button confirm = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (danoconnection != null)
                    danoconnection.dismiss();
            }

        });

        // Retry shows a new loading dialog and posts r again. That run ends, as before, with
        // FINISHEDLOADCOMMENT or with STAY followed by FINISHEDLOADCOMMENT.
        Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (daloading != null)
                    daloading.dismiss();
                if (danoconnection != null)
                    danoconnection.dismiss();
                if (daloading != null)
                    daloading.dismiss();
                daloading = new Dialog(getActivity());
                daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
                daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                daloading.setContentView(R.layout.loading);
                daloading.setCancelable(false);
                daloading.show();
                mThreadHandler.post(r);
            }

        });
        danoconnection.show();
    }

    /**
     * Each onCreateView starts its own thread, so quitting it here pairs one thread with one view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // quit drops runnables still queued on the worker. A getComment already running completes
        // and still sends its messages to mHandler.
        mThread.quit();
    }
}
