/*
 * Shows the shared bitmap in a crop canvas, lets the user turn it in 90-degree steps, and on
 * confirm uploads the cropped area as the member's picture before returning to
 * PersonalSettingFragment. The UI locale is set from shared preferences before the layout is
 * inflated. Rotation replaces the static BitmapPool.bp, so the canvas and later rotations all work
 * on the latest image. The confirm button posts postImageBitmap to a private HandlerThread, which
 * writes a JPEG to the cache folder and sends it with FileManager.post. A failed write or upload
 * opens a dialog whose retry button posts the same runnable again.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.objects.BitmapPool;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.views.Crop_Canvas;

public class CropImageFragment extends Fragment {
	private JSONObject jsonObject = new JSONObject();
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private int folderId = 0;
	/**
	 * These fields are static, so every instance shares them; the pre-draw listener overwrites
	 * them with the canvas's measured size on every pass.
	 */
	public static int finalHeight;
	public static int finalWidth;
	private final int GOTOCOURSE = 999123;
	private final int STAY = 999887;
	private Dialog daloading, danoconnection;
	private Crop_Canvas canvas = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Resources res = getResources();
		String locale_string = getActivity()
				.getSharedPreferences("ValriLio", Context.MODE_PRIVATE)
				.getString("current_locale", "");
		Log.i("locale", locale_string);
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The two Chinese codes must match exactly, while the rest match on prefix: "pt_BR" starts
		// with "pt" and gives Locale("pt", "pt", "PT"), "zh_HK" falls through to Locale.US, and
		// the "" default also gives Locale.US.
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
		// This runs before inflate below, so the layout's strings resolve in the chosen locale.
		res.updateConfiguration(conf, dm);

		// The upload runs on this thread's looper, so the network and file work stays off the main
		// thread.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());

		View v = inflater.inflate(R.layout.crop_image, container, false);
		IndexActivity.viewActionsContentView
				.setSwipingType(1);
		IndexActivity.viewActionsContentView.setSwipingEdgeWidth(0);
		canvas = (Crop_Canvas) v.findViewById(R.id.myCanvas);
		// Record the canvas size once it has been measured
		ViewTreeObserver vto = canvas.getViewTreeObserver();
		// The listener is never removed, and returning true lets each frame draw.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				finalHeight = canvas.getMeasuredHeight();
				finalWidth = canvas.getMeasuredWidth();
				return true;
			}
		});
		if (BitmapPool.bp != null) {
			canvas.setBitmap(BitmapPool.bp);

		}
		final Button rotateleft = (Button) v.findViewById(R.id.rotateleft);
		final Button rotateright = (Button) v.findViewById(R.id.rotateright);
		final Button confirm = (Button) v.findViewById(R.id.confirmImage);
		final Button cancel = (Button) v.findViewById(R.id.cancelImage);
		// The rotated bitmap has its width and height swapped, so 400x300 becomes 300x400. It
		// replaces BitmapPool.bp, so each press turns the result of the one before.
		rotateleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int w = BitmapPool.bp.getWidth();
				int h = BitmapPool.bp.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(-90);
				Bitmap rotatedBMP = Bitmap.createBitmap(BitmapPool.bp, 0, 0, w,
						h, mtx, true);
				BitmapPool.bp = rotatedBMP;
				Crop_Canvas.isRotate = true;
				canvas.setBitmap(BitmapPool.bp);
			}
		});
		// This mirrors rotate-left with +90 degrees, so one press of each returns the original
		// orientation.
		rotateright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int w = BitmapPool.bp.getWidth();
				int h = BitmapPool.bp.getHeight();
				Matrix mtx = new Matrix();
				mtx.postRotate(90);
				Bitmap rotatedBMP = Bitmap.createBitmap(BitmapPool.bp, 0, 0, w,
						h, mtx, true);
				BitmapPool.bp = rotatedBMP;
				Crop_Canvas.isRotate = true;
				canvas.setBitmap(BitmapPool.bp);
			}
		});
		// This leaves without uploading and puts a new PersonalSettingFragment in R.id.content,
		// with the change added to the back stack.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment newFragment = new PersonalSettingFragment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.content, newFragment);
				transaction.addToBackStack(null);
				transaction.commit();	
			}
		});
		// The click only queues the upload on the worker thread and returns at once.
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mThreadHandler.post(postImageBitmap);
			}
		});
		return v;
	}

	/**
	 * The canvas's current subset becomes its whole bitmap.
	 */
	public void confirmFunction(View view) {
		canvas.setBitmap(canvas.getSubsetBitmap());
	}
	
	/**
	 * This runs on mThread in this order: write the cached JPEG, upload it, dismiss any loading
	 * dialog, then navigate. Each failure stops the run at its own step.
	 */
	private Runnable postImageBitmap = new Runnable() {
		public void run() {
			File cacheDir = new File(Link.cacheFile);
			File tempFile = new File(Link.cacheFile + File.separator + "tempProfilepic.jpg");
			Log.d("file", Link.cacheFile + File.separator + "tempProfilepic.jpg");
			// mkdir creates only the last folder level.
			if (!cacheDir.exists())
				cacheDir.mkdir();
			try {
				// If the file already exists, createNewFile leaves it in place, and the
				// FileOutputStream below truncates and overwrites it.
				tempFile.createNewFile();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The cropped subset is encoded at JPEG quality 70 into memory and then written in
				// one call.
				canvas.getSubsetBitmap().compress(Bitmap.CompressFormat.JPEG, 70, bos); 
				byte[] bitmapdata = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(tempFile);
				fos.write(bitmapdata);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postImageBitmap);
				return;
			}

			// Member.memberId and Member.token go in as form fields, and the file goes in as the
			// "uploadFile" part.
			Map<String, String> params = new HashMap<String, String>();
			params.put("bi", Member.memberId);
			params.put("bt", Member.token);
			Map<String, File> files = new HashMap<String, File>();
			files.put("uploadFile", tempFile);

			try {
				// The response text is only logged; any returned string counts as success.
				String request = FileManager.post(URLs.postPicUpdateURL(),
						params, files);
				Log.i("request", request);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postImageBitmap);
				return;
			}
			// A retry's loading dialog would stay over the settings page.
			if (daloading != null)
				daloading.dismiss();
			// Success ends on the same screen as cancel.
			Fragment newFragment = new PersonalSettingFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};
	/**
	 * Both old dialogs are dismissed first, so at most one of each stays referenced. The dialog
	 * cannot be cancelled; confirm only closes it, while retry shows a loading dialog and re-posts
	 * retryTask to the worker thread.
	 */
	private void noConnectionDialog(Runnable retryTask) {
		if (daloading != null)
			daloading.dismiss();
		if (danoconnection != null)
			danoconnection.dismiss();
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirm = (Button) danoconnection
				.findViewById(R.id.confirm_connection_fail);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (danoconnection != null)
					danoconnection.dismiss();
			}
		});

		Button retry = (Button) danoconnection.findViewById(R.id.reconnect);
		retry.setOnClickListener(new View.OnClickListener() {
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
				daloading.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The reposted task dismisses daloading itself once the upload succeeds.
				mThreadHandler.post(retryTask);
			}
		});
		danoconnection.show();

	}
	
	/**
	 * removeCallbacks drops only a queued run; an upload already in progress keeps going.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mThreadHandler != null)
			mThreadHandler.removeCallbacks(postImageBitmap);
	}

	@Override
	public void onDestroy() {
		// This clears the queued upload again in case none was removed at pause.
		super.onDestroy();
		if (mThreadHandler != null) {
			mThreadHandler.removeCallbacks(postImageBitmap);
		}
	}
}
