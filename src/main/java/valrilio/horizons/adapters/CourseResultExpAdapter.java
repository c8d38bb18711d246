/*
 * Shows course results in an expandable list with three fixed groups: compulsory, elective and
 * read-only courses. Child rows come from the static lists Course.courseResultArrayComplusory,
 * courseResultArrayElective and courseResultArrayReading. Credit values are looked up in
 * Member.courseCredits by course id, and group headers take required and taken counts from Member
 * fields. Each row is inflated afresh on every call, so settings made for one group never carry
 * over to another.
 */
package valrilio.horizons.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import valrilio.horizons.CourseResultFragment;
import valrilio.horizons.R;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Member;

@SuppressLint({ "CommitPrefEdits", "NewApi" })
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CourseResultExpAdapter extends BaseExpandableListAdapter  {

	private Context myContext;

	// Static, so every instance of this adapter reports the same areAllItemsEnabled value.
	public static boolean ignoreDisabled = false;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private Dialog daloading;
	private String[] arrGroupelements = {"", "", ""};//the array of the names of courses types 
	private String[][] arrChildelements = new String[][]{{}};
	
	private ExpandableListView expListView;//the expandable list view for the adapter
	private static int currentGroupPosition = 0;//current group position
	private int lastExpandedGroupPosition = 0;//Last expanded group
	private int currentExpandedGroupPosition = 0;
	private boolean isPrivatePage = false;
	private AQuery aq;
	private CourseResultFragment psf;
	
	private final int WRONGPW = 9998878;
	private final int ChangePWSuccess = 9998870;
	private final int ChangePWFail = 9997700;
	private final int ChangeLocaleFail = 10789969;
	private final int ChangeLocaleSuccess = 89707098;
	private final int Playing = 93730947;
	private final int GOEXAM = 309378393;
	private final int FOURFIFTH = 93093029;
	private final int DONE = 5349;
	private String oldpassword = "";
	private String newpassword1 = "";
	private String newpassword2 = "";
	
	// Only the context is kept; all row data is read from Course and Member at bind time, so the
	// list reflects whatever those static lists hold when it is redrawn.
	public CourseResultExpAdapter(Context context){
		myContext = context;
	
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// getChild, getGroup and the id methods return placeholders; rows are built directly from
		// the static lists by position.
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
		// A new view is inflated on every call and convertView is ignored, so visibility changes
		// such as hiding the credit field for group 2 cannot leak into recycled rows.
		View view = layoutInflater_child.inflate(R.layout.course_result_cell, null);
		final TextView courseResultCourseTitle = (TextView) view.findViewById(R.id.courseResultCourseTitle);
		final TextView courseResultGPA = (TextView) view.findViewById(R.id.courseResultGPA);
		// The value stays 0 for the read-only group, where the credit field is hidden anyway.
		Integer gpa = 0;
		if(groupPosition == 0)
		{
			courseResultCourseTitle.setText(Course.courseResultArrayComplusory.get(childPosition).getName());
			// The credit is fetched by the course's cid and not by list position, so it stays
			// correct whatever order the list is in.
			gpa = Member.courseCredits.get(Course.courseResultArrayComplusory.get(childPosition).getCid());
		}
		else if(groupPosition == 1)
		{
			courseResultCourseTitle.setText(Course.courseResultArrayElective.get(childPosition).getName());
			gpa = Member.courseCredits.get(Course.courseResultArrayElective.get(childPosition).getCid());
		}
		else if(groupPosition == 2)
		{
			courseResultCourseTitle.setText(Course.courseResultArrayReading.get(childPosition).getName());
			courseResultGPA.setVisibility(View.GONE);
		}
		// String concatenation turns the Integer into text; the read-only group sets it too, but
		// its view is already GONE.
		courseResultGPA.setText(gpa+"");
		
		


		return view;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions outside 0 to 2 report no children.
		int size = 0;
		if(groupPosition == 0)
			size = Course.courseResultArrayComplusory.size();
		else if(groupPosition == 1)
			size = Course.courseResultArrayElective.size();
		else if(groupPosition == 2)
			size = Course.courseResultArrayReading.size();
		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Must stay in step with the three branches in getChildView, getChildrenCount and
		// getGroupView.
		return 3;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater_group = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater_group .inflate(R.layout.course_result_group_cell, null);
		final TextView takedCourseC = (TextView) view.findViewById(R.id.takedCourseC);
		final TextView totalNumberOfcomCourse = (TextView) view.findViewById(R.id.totalNumberOfcomCourse);
		
		final TextView complusoryWord = (TextView) view.findViewById(R.id.complusoryWord);
		final TextView finishedWord = (TextView) view.findViewById(R.id.finishedWord);
		final TextView takedCourseWord = (TextView) view.findViewById(R.id.takedCourseWord);
		
		if(groupPosition == 0)
		{
			complusoryWord.setText(myContext.getResources().getString(R.string.complusive_course));
			// Shown as "(required)" beside the taken count; for example comReq 5 and ccount 3
			// display "3" and "(5)".
			totalNumberOfcomCourse.setText("("+Member.comReq+")");
			takedCourseC.setText(Member.ccount+"");

		}
		else if(groupPosition == 1)
		{
			complusoryWord.setText(myContext.getResources().getString(R.string.elective_course));
			totalNumberOfcomCourse.setText("("+Member.eleReq+")");
			takedCourseC.setText(Member.ecount+"");
		}
		else if(groupPosition == 2)
		{
			complusoryWord.setText(myContext.getResources().getString(R.string.read_only_course));
			// The read-only group has no requirement, so its count and label views are hidden and
			// only the group title remains.
			totalNumberOfcomCourse.setVisibility(View.GONE);
			finishedWord.setVisibility(View.GONE);
			takedCourseWord.setVisibility(View.GONE);
			takedCourseC.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// All ids are 0, so they cannot be declared stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public boolean areAllItemsEnabled() {
		
		// Returns the shared static flag rather than a per-instance value.
		return ignoreDisabled;
	}
	

	
}
