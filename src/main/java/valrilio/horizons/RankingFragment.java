/*
 * Shows the signed-in member's ranking summary above a list of up to 100 ranked members. On view
 * creation it applies the locale saved in shared preferences and records the page change in
 * PageControl. It then fills the header from the static Member fields and binds a list whose rows
 * look up Rank.rankingMap by zero-padded rank. A background HandlerThread is started with the view
 * and quit in onDestroyView. When the fragment is destroyed and its activity is the task root,
 * AQuery's cache is cleared asynchronously.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.Rank;

/**
 * Suppresses the lint warning for String.format calls that use the default locale when formatting
 * the scores.
 */
@SuppressLint("DefaultLocale")
public class RankingFragment extends Fragment {
	private AQuery aq;
	private Dialog daloading;
	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	private HandlerThread mThread;
	private Handler mThreadHandler;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public RankingFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Resources res = getResources();
		SharedPreferences sp = getActivity().getSharedPreferences("ValriLio",
				Activity.MODE_PRIVATE);
		String locale_string = sp.getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		// Same mapping as the other fragment: exact match for zh_TW and zh_CN, prefix match for
		// the rest, and Locale.US for empty or unlisted values.
		if (locale_string.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale_string.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale_string.startsWith("th")) {
			conf.locale = new Locale("th", "th", "TH");
		} else if (locale_string.startsWith("ro")) {
			conf.locale = new Locale("ro", "ro", "RO");
		} else if (locale_string.startsWith("es")) {
			conf.locale = new Locale("es", "es", "ES");
		} else if (locale_string.startsWith("pt")) {
			conf.locale = new Locale("pt", "pt", "PT");
		} else if (locale_string.startsWith("de")) {
			conf.locale = new Locale("de", "de", "DE");
		} else if (locale_string.startsWith("fr")) {
			conf.locale = new Locale("fr", "fr", "FR");
		} else if (locale_string.startsWith("it")) {
			conf.locale = new Locale("it", "it", "IT");
		} else if (locale_string.startsWith("cs")) {
			conf.locale = new Locale("cs", "cs", "CS");
		} else if (locale_string.startsWith("sk")) {
			conf.locale = new Locale("sk", "sk", "SK");
		} else if (locale_string.startsWith("hu")) {
			conf.locale = new Locale("hu", "hu", "HU");
		} else {
			conf.locale = Locale.US;
		}
		// Applied before inflation so the layout and the R.string lookups below resolve in the
		// chosen language.
		res.updateConfiguration(conf, dm);
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// The outgoing page is remembered as the previous page only when it is backable. After
		// that, this page becomes RANKING.
		if(PageControl.isBackablePage(PageControl.getCurrentPage())){
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.RANKING);
		View v = inflater.inflate(R.layout.ranking, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		ImageView leftmenuimage = (ImageView) v.findViewById(R.id.leftmenuimage);
		leftmenuimage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(IndexActivity.viewActionsContentView.isActionsShown()){
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}

			}
		});
		ImageView view = (ImageView) v.findViewById(R.id.rankingUserPic);
		TextView username = (TextView) v.findViewById(R.id.usernametop);
		TextView userGPA = (TextView) v.findViewById(R.id.userGPA);
		TextView selfRank = (TextView) v.findViewById(R.id.selfRank);
		TextView tv_score = (TextView) v.findViewById(R.id.tv_score);
		aq = new AQuery(getActivity(), v);
		// Header picture loaded without memory or file cache, with no target width and default_pic
		// as the fallback.
		aq.id(R.id.rankingUserPic).image(
				Link.getProfilePicURL(Member.memberId), false, false, 0,
				R.drawable.default_pic);
		username.setText(Member.name);
		Double gpa = 0.0;
		try{
			// Rounds to two decimals. For example, "3.456" becomes 345.6, which Math.round turns
			// into 346, giving 3.46. If parsing throws, for example on a non-numeric string, the
			// exception is logged and gpa stays 0.0.
			gpa = Math.round(Double.parseDouble(Member.gpa)*100.0)/100.0;
		} catch (Exception e) {
			Log.i("RankingFragment", " parseDouble Exception Member.gpa= " + Member.gpa);
		}
		String GPA = "" + gpa;
		// The class count adds the two member counters. The total is the rounded GPA times that
		// count, formatted with two decimals. For example, 3.46 × 5 gives "17.30".
		int classCount = Member.ccount + Member.ecount;
		String totalScore = String.format("%.2f", gpa*classCount);
		userGPA.setText(getActivity().getResources().getString(R.string.gpa)+ " " + GPA + "\n" + 
				getActivity().getResources().getString(R.string.class_taken)+ " " + classCount);
		tv_score.setText(getActivity().getResources().getString(R.string.total_score) + " " + totalScore);
		selfRank.setText(Member.ranking + "");
		ListView listView = (ListView) v.findViewById(R.id.rankingListView);
		createList(listView);
		return v;
	}

	private void createList(ListView listView) {
		BaseAdapter ba = new BaseAdapter() {
			
			@Override
			public int getCount() {
				// Caps the list at 100 rows even when the map holds more entries.
				return Rank.rankingMap.size()<100?Rank.rankingMap.size():100;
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
				// A recycled row is reused, so every view in it must be set on each call,
				// including the highlight colours below.
				if (convertView == null) {
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					convertView = inflater.inflate(R.layout.ranking_cell, parent,
							false);
				}
				// ranking map keys are the 1-based rank, zero-padded to five digits
				String key = "";
				// Worked keys: position 0 gives "00001", position 9 gives "00010", position 99
				// gives "00100", and position 9999 gives "10000" with no padding.
				if (position < 9)
					key = "0000" + (position + 1);
				else if (position < 99 && position >= 9)
					key = "000" + (position + 1);
				else if (position < 999 && position >= 99)
					key = "00" + (position + 1);
				else if (position < 9999 && position >= 999)
					key = "0" + (position + 1);
				else
					key = "" + (position+1);
				Log.i("key", key);

				LinearLayout ranking_cell_LL = (LinearLayout) convertView.findViewById(R.id.ranking_cell_LL);
				final ImageView view = (ImageView) convertView.findViewById(R.id.profilepicp6rank);
				final TextView personname = (TextView) convertView
						.findViewById(R.id.personname);
				final TextView rankmark = (TextView) convertView
						.findViewById(R.id.rankmark);
				TextView userRanking = (TextView) convertView.findViewById(R.id.userRanking);
				TextView tv_cell_score = (TextView) convertView.findViewById(R.id.tv_cell_score);
				// The visible rank has at least two digits. Position 3 shows "04" and position 11
				// shows "12".
				if (position < 9) {
					userRanking.setText("0" + (position + 1));
				} else if (position >= 9) {
					userRanking.setText((position + 1) + "");
				}
				// A null name is shown as an empty string, so a recycled row does not keep the
				// previous member's name.
				if (Rank.rankingMap.get(key).getTempusername() != null)
					personname.setText(Rank.rankingMap.get(key).getTempusername());
				else
					personname.setText("");

				// Rounded to two decimals and multiplied by the finished-course count, the same
				// way as the header's GPA and total.
				Double gpa = Math.round(Rank.rankingMap.get(key).getTempmark()*100.0)/100.0;
				int classCount = Rank.rankingMap.get(key).getFinishedCourseCount();
				String GPA = "" + gpa;
				String totalScore = String.format("%.2f", gpa*classCount);
				rankmark.setText(getActivity().getResources().getString(R.string.gpa)+ " " + GPA + "\n" + 
						getActivity().getResources().getString(R.string.class_taken)+ " " + classCount);
				tv_cell_score.setText(getActivity().getResources().getString(R.string.total_score) + " " + totalScore);
				aq = new AQuery(getActivity(), convertView);
				// The picture URL is built from the entry's member id and image URL, with file
				// caching on and default_pic as the fallback.
				aq.id(R.id.profilepicp6rank)
						.image(Link.getProfilePicURL(Rank.rankingMap.get(key)
								.getTempmemberId() + "", Rank.rankingMap.get(key).getImgUrl()),
								false, true, 0, R.drawable.default_pic);
				
				// Highlights the row whose 1-based rank equals the member's own rank. A recycled
				// row that was highlighted gets the cell's own colours back.
				if(position+1 == Member.ranking){
					ranking_cell_LL.setBackgroundColor(Color.parseColor("#cecbc4"));
					personname.setTextColor(Color.WHITE);
					rankmark.setTextColor(Color.WHITE);
					userRanking.setTextColor(Color.WHITE);
				} else {
					ranking_cell_LL.setBackgroundColor(Color.TRANSPARENT);
					// tv_cell_score is never recoloured in this adapter, so its colour list serves
					// as the reference for the cell's normal text colours.
					personname.setTextColor(tv_cell_score.getTextColors());
					rankmark.setTextColor(tv_cell_score.getTextColors());
					userRanking.setTextColor(tv_cell_score.getTextColors());
				}
				return convertView;
			}
		};
		listView.setDrawingCacheEnabled(true);
		listView.setAdapter(ba);
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only when the hosting activity is the root of its task does this start AQuery's
		// background cache cleanup.
		if(getActivity().isTaskRoot()){
			AQUtility.cleanCacheAsync(getActivity());
		}		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the looper of the thread started in onCreateView.
		mThread.quit();
	}
}
