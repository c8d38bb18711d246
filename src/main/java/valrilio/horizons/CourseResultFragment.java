/*
 * Shows the member's course results in an expandable list, with a heading that states the required
 * credits. It applies the language saved in preferences, then records page history through
 * PageControl before inflating the layout. CourseResultExpAdapter supplies the list rows, and
 * groups 0, 1 and 2 are opened here when the matching compulsory, elective and reading list in
 * Course has entries. Group header clicks are consumed, so what starts expanded stays expanded. A
 * side-menu toggle and a link to PrivacyFragment are wired as well.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.adapters.CourseResultExpAdapter;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;

@SuppressLint("DefaultLocale")
public class CourseResultFragment extends Fragment {
	private ExpandableListView courseResultEL;
	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	private Dialog daloading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Apply the language chosen in the app settings
		Resources res = getResources();
		// An empty or unset "current_locale" matches no branch and ends at Locale.US; the two
		// Chinese codes must match exactly, the rest by prefix.
		String locale_string = getActivity().getSharedPreferences("ValriLio",
				Activity.MODE_PRIVATE).getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();

		Configuration conf = res.getConfiguration();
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
		// Must come before the inflate below so the layout's text, including the credit
		// placeholders, is loaded in the chosen language.
		res.updateConfiguration(conf, dm);
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		// Only a backable page is recorded as previous, so going back skips pages that are not
		// backable. This screen then becomes COURSE_RESULT.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		Log.i("previous page number", "" + PageControl.getPreviousPage());
		PageControl.setCurrentPage(PageControl.COURSE_RESULT);

		View v = inflater.inflate(R.layout.course_result, container, false);

		IndexActivity.viewActionsContentView.setSwipingType(0);
		ImageView leftmenuimage = (ImageView) v
				.findViewById(R.id.leftmenuimage);
		leftmenuimage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the side menu: hides it if shown, shows it otherwise.
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});

		LinearLayout privacy = (LinearLayout) v.findViewById(R.id.privacy);
		privacy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Fragment newFragment = new PrivacyFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				// Adding to the back stack lets back return to this results screen from the
				// privacy page.
				transaction.replace(R.id.content, newFragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}

		});
		TextView orgCourseDetail = (TextView) v
				.findViewById(R.id.orgCourseDetail);

		courseResultEL = (ExpandableListView) v
				.findViewById(R.id.courseResultEL);
		CourseResultExpAdapter cre = new CourseResultExpAdapter(getActivity());
		courseResultEL.setAdapter(cre);
		// The expand calls treat group 0, 1 and 2 as the compulsory, elective and reading lists.
		// An empty list leaves its group collapsed, and since header clicks are consumed below,
		// that group cannot be opened by tapping.
		if (Course.courseResultArrayComplusory.size() > 0) {
			courseResultEL.expandGroup(0);
		}
		if (Course.courseResultArrayElective.size() > 0) {
			courseResultEL.expandGroup(1);
		}
		if (Course.courseResultArrayReading.size() > 0) {
			courseResultEL.expandGroup(2);
		}
		// The placeholders come from the layout's own text and are replaced in place. With numeric
		// values, comReq 30 and eleReq 12 show 30, 12 and a total of 42.
		String tmp = orgCourseDetail.getText().toString();
		tmp = tmp.replace("__comcredit__", "" + Member.comReq);
		tmp = tmp.replace("__elecredit__", "" + Member.eleReq);
		tmp = tmp.replace("__totalcredit__", "" + (Member.eleReq + Member.comReq));
		orgCourseDetail.setText(tmp);
		// Groups stay expanded; clicking a group header does nothing
		courseResultEL.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true tells the list the click was handled, so its default expand or
				// collapse toggle never runs.
				return true;
			}
		});
		return v;
	}

}
