/*
 * Shows the current module's images: a ViewPager of zoomable pages inside a PagerContainer, and a
 * separate frame that shows the selected image. onCreateView applies the saved locale, starts a
 * background HandlerThread that onDestroyView quits, records the page in PageControl and loads the
 * first image into the frame. The adapter builds one page per image, and the page-change listener
 * swaps the frame's content for the newly selected image. Both read the same static course page
 * and module position, so the count and image URLs follow whatever those hold when they are read.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.views.MyZoomImageView;

public class ModuleImageFragment extends Fragment{
	private ViewPager pager = null;
	PagerAdapter adapter;
	/**
	 * Reassigned for every image loaded, so it refers only to the most recently created view.
	 */
	private AQuery aq;
	private Dialog daloading;
	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;
	private PagerContainer mContainer;
	private FrameLayout imageViewContainer;
	private RelativeLayout.LayoutParams params;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	final private int GOTOCOURSE = 999123, STAY = 999887;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Resources res = getResources();
		SharedPreferences sp = getActivity().getSharedPreferences("ValriLio",Context.MODE_PRIVATE);
		String locale_string = sp.getString("current_locale","");//getting saved locale setting
		Log.i("locale",locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		if(locale_string.equals("zh_TW"))//Traditional Chinese setting
			conf.locale = Locale.TRADITIONAL_CHINESE;
		else if(locale_string.equals("zh_CN"))//Simplified Chinese Setting
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		else if(locale_string.startsWith("th"))
			conf.locale = new Locale("th", "th", "TH");//other setting
		else if(locale_string.startsWith("ro"))
			conf.locale = new Locale("ro", "ro", "RO");
		else if(locale_string.startsWith("es"))
			conf.locale = new Locale("es", "es", "ES");
		else if(locale_string.startsWith("pt"))
			conf.locale = new Locale("pt", "pt", "PT");
		else if(locale_string.startsWith("de"))
			conf.locale = new Locale("de", "de", "DE");
		else if(locale_string.startsWith("fr"))
			conf.locale = new Locale("fr", "fr", "FR");
		else if(locale_string.startsWith("it"))
			conf.locale = new Locale("it", "it", "IT");
		else if(locale_string.startsWith("cs"))
			conf.locale = new Locale("cs", "cs", "CS");
		else if(locale_string.startsWith("sk"))
			conf.locale = new Locale("sk", "sk", "SK");
		else if(locale_string.startsWith("hu"))
			conf.locale = new Locale("hu", "hu", "HU");
		else
			conf.locale = Locale.US;
		res.updateConfiguration(conf, dm);
		// A new thread is started on each onCreateView and paired with the quit in onDestroyView.
		mThread = new HandlerThread("name");
		mThread.start(); 
   
		mThreadHandler = new Handler(mThread.getLooper());
		PageControl.setCurrentPage(PageControl.MODULE_IMAGE);
		View v = inflater.inflate(R.layout.module_image, container , false);
		mContainer = (PagerContainer) v.findViewById(R.id.module_image_container);	
		imageViewContainer = (FrameLayout) v.findViewById(R.id.image_display);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView choosedImage = new MyZoomImageView(getActivity());
		aq = new AQuery(getActivity(),choosedImage);
		
		// Index 0 requires the module to have at least one image; an empty list throws
		// IndexOutOfBoundsException here.
		String imgUrl=Link.getModulePicURL(Course.courseListArray.get(Course.currentCoursePage).getModuleList()
				.get(valrilio.horizons.objects.Module.currentModulePosition).getImages().get(0).getFilename());
		aq.id(choosedImage).image(imgUrl);
		// Clearing first keeps exactly one image in the frame.
		if(imageViewContainer!=null){
			imageViewContainer.removeAllViews();
		}
		imageViewContainer.addView(choosedImage);
		Log.d("Fragment 1", "onStart");
		pager = mContainer.getViewPager();
		adapter = new MyPagerAdapter();
		Log.d("Course currentPage", ""+Course.currentCoursePage);
		// Two pages on each side stay alive, and with clipChildren off the neighbouring pages stay
		// visible past the pager's bounds inside the container.
		pager.setOffscreenPageLimit(2);
		pager.setPageMargin(5);
		pager.setClipChildren(false);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) 
			{
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{
			}

			@Override
			public void onPageSelected(int arg0) 
			{
				ImageView choosedImage = new MyZoomImageView(getActivity());
				aq = new AQuery(getActivity(),choosedImage);
				
				String imgUrl=Link.getModulePicURL(Course.courseListArray.get(Course.currentCoursePage).getModuleList()
						.get(valrilio.horizons.objects.Module.currentModulePosition).getImages().get(arg0).getFilename());
				aq.id(choosedImage).image(imgUrl);
				if(imageViewContainer!=null){
					imageViewContainer.removeAllViews();
				}
				imageViewContainer.addView(choosedImage);
			}
		});
		
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mThread.quit();
	}

	private class MyPagerAdapter extends PagerAdapter
	{
		private MyPagerAdapter mypageadapter = this;
		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			ImageView view = new MyZoomImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			aq = new AQuery(view);
			String imgUrl=Link.getModulePicURL(Course.courseListArray.get(Course.currentCoursePage).getModuleList()
					.get(valrilio.horizons.objects.Module.currentModulePosition).getImages().get(position).getFilename());
			// AQuery's flags skip the memory cache and keep the file cache for each page image.
			aq.id(view).image(imgUrl, false, true);
			container.addView(view);
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);

		}

		@Override
		public int getCount() {
			// Read from the static module list on every call, so the page count follows the
			// current course page and module position.
			return Course.courseListArray.get(Course.currentCoursePage).getModuleList()
					.get(valrilio.horizons.objects.Module.currentModulePosition).getImages().size();
			
		}
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v==obj;
		}
		@Override
		public int getItemPosition(Object object){
			// POSITION_NONE makes notifyDataSetChanged discard and rebuild every page instead of
			// keeping existing views.
			return POSITION_NONE;
		}
	}
}
