// Stand-in for ExoMedia 3.x's EMVideoView: a plain view that plays nothing but reports on the main
// looper: a set URI leads to onPrepared, start() to onCompletion, no URI to onError.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class EMVideoView extends FrameLayout {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private Uri videoUri;

	public EMVideoView(Context context) {
		super(context);
	}

	public EMVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * Loads nothing: onPrepared is posted at once for any non-empty URI, where ExoMedia reports it
	 * only after preparing the media.
	 */
	public void setVideoURI(Uri uri) {
		mainHandler.removeCallbacksAndMessages(null);
		videoUri = uri;
		if (uri == null || uri.toString().isEmpty()) {
			mainHandler.post(() -> {
				if (errorListener != null) {
					errorListener.onError();
				}
			});
		} else {
			mainHandler.post(() -> {
				if (preparedListener != null) {
					preparedListener.onPrepared();
				}
			});
		}
	}

	/**
	 * onCompletion follows at once, with no playback.
	 */
	public void start() {
		if (videoUri == null || videoUri.toString().isEmpty()) {
			return;
		}
		mainHandler.post(() -> {
			if (completionListener != null) {
				completionListener.onCompletion();
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		mainHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
}
