/*
 * Shows the products of the currently selected course module as a list. On view creation it
 * applies the locale saved in shared preferences, starts a private background thread and shows a
 * loading dialog. It then posts getProductList to that thread, which copies the module's products
 * into the static Product.productList and messages mHandler. mHandler dismisses the dialog, wires
 * the side-menu toggle and shows either the list or an empty-state text. The background thread is
 * quit when the view is destroyed.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Product;

public class ProductFragment extends Fragment {

	private JSONObject jsonObject = new JSONObject();
	private int folderId = 0;
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	private AQuery aq;
	private Dialog daloading;
	/**
	 * Message code that getProductList sends and mHandler's switch matches to know the product
	 * list is ready.
	 */
	private final int PRODUCT = 9986767;
	private Dialog danoconnection;
	private ListView listView;
	private FrameLayout leftmenu_call;
	private TextView noRelatedProduct;
	/**
	 * Background worker whose looper runs posted loads. It is started in onCreateView and quit in
	 * onDestroyView, so mThreadHandler is only usable between those two calls.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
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
				// The two Chinese variants need an exact match; the others match by prefix, so
				// "th" and "th_TH" both give Thai. An empty or unlisted value falls back to
				// Locale.US. The three-argument Locale constructor takes language, country and
				// variant in that order.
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
				// Runs before the layout is inflated below, so strings resolved during inflation
				// and binding use the chosen locale.
				res.updateConfiguration(conf, dm);
				mThread = new HandlerThread("name");
		        // The thread must be started before getLooper, or the looper would not exist yet
		        // for the Handler.
		        mThread.start();
		        mThreadHandler = new Handler(mThread.getLooper());
				PageControl.setCurrentPage(PageControl.PRODUCT);
				Log.i("Product Page Check current page", "" + PageControl.getCurrentPage());
				View v = inflater.inflate(R.layout.product, container, false);
				leftmenu_call = (FrameLayout) v.findViewById(R.id.leftmenu_call);
				listView = (ListView) v.findViewById(R.id.productList);
				noRelatedProduct = (TextView) v.findViewById(R.id.noRelatedProduct);
				// Dismisses a dialog left from an earlier view of this fragment before replacing
				// the reference, so the old one does not stay on screen.
				if (daloading != null) {
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				// The dialog cannot be cancelled by the user. Only mHandler's PRODUCT case or
				// noConnectionDialog dismisses it.
				daloading.setCancelable(false);
				daloading.show();
				
				// The load is posted only after the dialog exists, so the dismissal in mHandler
				// has a dialog to close.
				mThreadHandler.post(getProductList);

				return v;
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment. View updates therefore run there rather than on mThread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PRODUCT:
				if (daloading != null) {
					daloading.dismiss();
				}
				IndexActivity.viewActionsContentView.setSwipingType(0);
				leftmenu_call.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						if(IndexActivity.viewActionsContentView.isActionsShown()){
							IndexActivity.viewActionsContentView.showContent();
						} else {
							IndexActivity.viewActionsContentView.showActions();
						}

					}
				});
				// An empty list hides the ListView and shows the noRelatedProduct text instead.
				// Any other size builds a fresh adapter.
				if(Product.productList.size() <= 0){
					listView.setVisibility(View.GONE);
					noRelatedProduct.setVisibility(View.VISIBLE);
				} else {
					noRelatedProduct.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					createList(listView, Product.productList);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on mThread. It picks the course at Course.currentCoursePage, then that course's module
	 * at Module.currentModulePosition, and replaces the shared Product.productList with that
	 * module's products before notifying mHandler.
	 */
	private Runnable getProductList = new Runnable(){
		public void run(){
			Product.productList = Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getProductList();
			mHandler.sendEmptyMessage(PRODUCT);
		}
	};
	
	private void createList(ListView listView,
			final ArrayList<Product> productList) {
		BaseAdapter ba = new BaseAdapter() {

			@Override
			public int getCount() {
				// The row count follows the list passed in. getItem and getItemId return fixed
				// values, so rows are reached only by position.
				return productList.size();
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
					// A new row is inflated on every call and convertView is not reused.
					LayoutInflater inflater = getActivity().getLayoutInflater();
					convertView = inflater.inflate(R.layout.product_cell, parent, false);
					final TextView productName = (TextView) convertView
							.findViewById(R.id.productName);
					final TextView productDetail = (TextView) convertView
							.findViewById(R.id.productDetail);
					final ImageView view = (ImageView) convertView.findViewById(R.id.productPic);
					productName.setText(productList.get(position).getName());
					productDetail.setText(productList.get(position).getDescription());
					Log.d("product name", productList.get(position).getName());
					Log.d("product URL", productList.get(position).getImgURL());
					// The aq field is reassigned for each row, so it points at the most recently
					// bound row.
					aq = new AQuery(getActivity(), convertView);
					// When a cached file exists and the product does not need an update, the
					// picture is decoded from that file at target width 200. Otherwise it is
					// fetched from the URL with memory cache off, file cache on, width 200 and no
					// fallback image.
					File file = aq.getCachedFile(productList.get(position).getImgURL());
					if(file != null){
						if(productList.get(position).getNeedUpdate()){
							aq.id(R.id.productPic)
							.image(productList.get(position).getImgURL(), false, true, 200, 0);
						} else {
							aq.id(R.id.productPic).image(file,200);
						}
					} else {						
						aq.id(R.id.productPic)
						.image(productList.get(position).getImgURL(), false, true, 200, 0);
					}
					
					// After the branch, the same view is given the URL once more with memory cache
					// off, file cache on and no target width.
					aq.id(R.id.productPic)
					.image(productList.get(position).getImgURL(), false, true);
				return convertView;
			}
		};
		listView.setAdapter(ba);
	}
	
	/**
	 * Dismisses any loading and failure dialogs, then shows a non-cancellable failure dialog.
	 * Confirm only closes it. Retry shows a new loading dialog and reposts r on mThread, so r must
	 * lead to a dismissal of that loading dialog.
	 */
	private void noConnectionDialog(final Runnable r) {
		if (daloading != null) {
			daloading.dismiss();
		}
		if (danoconnection != null) {
			danoconnection.dismiss();
		}
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
			}
		});
		Button retry = (Button) danoconnection
				.findViewById(R.id.reconnect);
		retry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (daloading != null) {
					daloading.dismiss();
				}
				if (danoconnection != null) {
					danoconnection.dismiss();
				}
				if (daloading != null) {
					daloading.dismiss();
				}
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops mThread's looper; runnables still queued on mThreadHandler are not run after this.
		mThread.quit();
	}
}
