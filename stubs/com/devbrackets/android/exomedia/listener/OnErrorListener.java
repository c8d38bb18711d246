// Stand-in for ExoMedia 3.x's OnErrorListener: the video could not be played; true if handled.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
	boolean onError();
}
