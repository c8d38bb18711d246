// Stand-in for ExoMedia 3.x's OnPreparedListener: the video is ready to start.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
	void onPrepared();
}
