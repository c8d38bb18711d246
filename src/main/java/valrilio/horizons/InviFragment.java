/*
 * Shows the course list as the first page: a menu header row, then one row per course from the
 * shared static Course.courseListArray. Each course row shows its title, a category color bar,
 * module and like counts, and one colored dot per module. onCreateView first applies the locale
 * saved in the "ValriLio" preferences to the Resources configuration, then inflates the layout and
 * sets up the DragSortListView through createList. Tapping a course stores its index in
 * Course.currentCoursePage, logs the view and swaps in CourseFragment. The drop and remove
 * listeners edit the same shared list that the adapter reads.
 */
package valrilio.horizons;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.functions.ColorManager;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Screen;

/**
 *
 *  First Page ListView
 *
 */
@SuppressLint("DefaultLocale") public class InviFragment extends Fragment {

	private AQuery aq;
	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;
	DragSortListView listView;
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;

	private Dialog daloading;
	private Handler mThreadHandler;
	private HandlerThread mThread;

	/**
	 * Adapter positions are shifted by one against the course list: position 0 is the menu header
	 * and position n shows course n-1, which is why getCount adds one. For 3 courses the list has
	 * 4 rows, and position 2 shows course index 1.
	 */
	public BaseAdapter ba = new BaseAdapter() {

		@Override
		public int getCount() {
			return Course.courseListArray.size()+1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// Each call inflates a new cell instead of reusing v, so the colorball container
			// starts empty and the loop below adds exactly one dot per module.
			View inviview_cell;
			if (position == 0) {
				LayoutInflater inflater =  getActivity().getLayoutInflater();
				inviview_cell = inflater.inflate(R.layout.folder_top_menu_cell, parent,false);
				ImageView leftmenuimage = (ImageView) inviview_cell.findViewById(R.id.leftmenuimage);

				// The header's menu icon switches the shared side panel between showing its
				// content and showing its actions.
				leftmenuimage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (IndexActivity.viewActionsContentView.isActionsShown())
							IndexActivity.viewActionsContentView.showContent();
						else
							IndexActivity.viewActionsContentView.showActions();
					}
				});
			} else {
				final int new_position = position -1;
				LayoutInflater inflater =  getActivity().getLayoutInflater();
				inviview_cell  = inflater.inflate(R.layout.inviview_cell,parent, false);
				LinearLayout rrl = (LinearLayout) inviview_cell.findViewById(R.id.rrl);
				rrl.setBackgroundResource(R.drawable.listview_bg);
				// The shared aq field is rebound to this cell so that the id lookups below resolve
				// inside it.
				aq = new AQuery(getActivity(),inviview_cell);
				aq.id(R.id.courseTitle).text(Course.courseListArray.get(new_position).getName());

				// getCatRGB gets a '#' prefix for Color.parseColor; a malformed value throws, is
				// printed, and the bar keeps its layout background.
				try{
					aq.id(R.id.inviBlockRightBar).backgroundColor(Color.parseColor("#" + Course.courseListArray.get(new_position).getCatRGB()));
				}catch(Exception e){
					e.printStackTrace();
				}
				final int catId = Course.courseListArray.get(new_position).getCatId();

				aq.id(R.id.modulenumber).text(Course.courseListArray.get(new_position).getModuleListSize()+"");
				aq.id(R.id.peoplecount).text(Course.courseListArray.get(new_position).getLikeCount()+"");

				// one colored ball per module, sized by screen width
				for(int i = 0 ; i < Course.courseListArray.get(new_position).getModuleList().size() ; i++){
					LinearLayout blockll = (LinearLayout) inviview_cell.findViewById(R.id.colorball);
					FrameLayout tempfl = new FrameLayout(getActivity());
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
					tempfl.setLayoutParams(flp);
					// The same params object is given to both the frame and the image, so this
					// 5-pixel right margin is what spaces consecutive dots.
					flp.setMargins(0, 0, 5, 0);
					ImageView tempiv = new ImageView(getActivity());
					tempiv.setLayoutParams(flp);
					// Dot diameter in pixels steps with Screen.width: below 300 gives 10, 300–479
					// gives 18, 480–719 gives 20, and 720 or more gives 25.
					int colorballframe = 0;
					if(Screen.width < 300){
						colorballframe = 10;
					}else if(Screen.width >= 300 && Screen.width < 480){
						colorballframe = 18;
					}else if(Screen.width >= 480 && Screen.width < 720){
						colorballframe = 20 ;
					}else if(Screen.width >= 720){
						colorballframe = 25 ;
					}
					Bitmap bitmap = Bitmap.createBitmap(colorballframe, colorballframe,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					tempiv.setImageBitmap(bitmap);
					Paint p = new Paint();
					// The module score is parsed into a Double and mapped by
					// ColorManager.getResultColor to a color string, which parseColor must accept
					// or the cell fails to build.
					p.setColor(Color.parseColor(ColorManager.getResultColor(Double.valueOf(Course.courseListArray.get(new_position).getModuleList().get(i).getModuleScore()))));
					p.setStyle(Style.FILL);
					p.setAntiAlias(true);
					// Integer division halves the size before it is widened to float, so a
					// 25-pixel bitmap gives center and radius 12, which keeps the circle inside
					// the bitmap.
					float x = colorballframe/2;
					float y = colorballframe/2;
					float radius = colorballframe/2;
					canvas.drawCircle(x, y, radius, p);

					tempfl.addView(tempiv);
					blockll.addView(tempfl);
				}

			}
			return inviview_cell;


		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		Resources res = getResources();
		// The saved string is matched exactly for the two Chinese variants and by two-letter
		// prefix for the others; anything else, including the empty default, falls back to
		// Locale.US. For example, "th_TH" yields Locale("th","th","TH"). The configuration is
		// updated before inflating so the layout strings resolve in that locale.
		SharedPreferences sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		String locale_string = sp.getString("current_locale","");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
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

		mThread = new HandlerThread("name");
		mThread.start();

		// Create a new Handler
		mThreadHandler = new Handler(mThread.getLooper());

		// INVI_PAGE stands for this list; onItemClick records the same id as the previous page.
		PageControl.setCurrentPage(PageControl.INVI_PAGE);
		View v = inflater.inflate(R.layout.inviview, container,false);
		IndexActivity.viewActionsContentView.setSwipingType(1);
		aq = new AQuery(getActivity(),v);
		aq.id(R.id.inviRelative).background(Background.bgId);
		listView = (DragSortListView) v.findViewById(R.id.dragSortListView1);
		createList(listView);
		return v;
	}

	/**
	 * Moves the dragged course to its new index in the shared list and refreshes the adapter; a
	 * drop on its own slot changes nothing.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Course item = Course.courseListArray.get(from);
				Course.courseListArray.remove(from);
				Course.courseListArray.add(to, item);
				ba.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Deletes the course at the given index from the shared list, then refreshes so the row count
	 * follows it.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			Course.courseListArray.remove(which);
			ba.notifyDataSetChanged();
		}
	};


	private void createList(DragSortListView listView) {

		// Drags are set to start on a long press on the cell's rrl layout, while sorting, removal
		// and the list's drag flag are switched off.
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.rrl);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(false);
		listView.setDrawingCacheEnabled(true);

		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(false);
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				
				// Position 0 is the header row and opens nothing; every other row maps to course
				// index position - 1.
				if(position >= 1){
					Course.currentCoursePage = position - 1;
					Logs.addToLogs(Logs.VIEW_COURSE_FROM_COURSE_LIST, "" + Course.courseListArray.get(position-1).getCid(), getActivity());
					// Marking this list as the previous page and adding the transaction to the
					// back stack let back navigation return here.
					PageControl.setPreviousPage(PageControl.INVI_PAGE);
					Fragment newFragment = new CourseFragment();
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(
							R.anim.slide_in_right, R.anim.slide_out_left
							);
					transaction.replace(R.id.content, newFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		});
		listView.setAdapter(ba);
		// Scrolls so the last opened course appears a few rows below the top: with
		// currentCoursePage 5 the list selects position 2, while that course itself is at position
		// 6.
		listView.setSelection(Course.currentCoursePage - 3); 

	}

	/**
	 * On each draw it paints a filled, opaque red circle of radius 75 pixels centered at (75, 75).
	 */
	public class SampleView extends View {
		public SampleView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint mPaint = new Paint();

			mPaint.setColor(0xffff0000);
			canvas.drawCircle(75, 75, 75, mPaint);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each onCreateView starts a new HandlerThread, so the thread is stopped together with its
		// view.
		mThread.quit();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		// The AQuery cache is cleared in the background only when this activity is the root of its
		// task.
		if(getActivity().isTaskRoot()){
			AQUtility.cleanCacheAsync(getActivity());
		}

	}
}
