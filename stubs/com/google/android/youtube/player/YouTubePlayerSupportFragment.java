// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: a support-v4 Fragment
// with a plain view that hands out a player which plays nothing but goes through the state
// callbacks (onLoading, onLoaded, onVideoStarted, onVideoEnded) on the main looper.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Player player = new Player();

	public YouTubePlayerSupportFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/** Any non-empty key is accepted; the answer comes on the main looper. */
	@Override
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		mainHandler.post(() -> {
			if (developerKey == null || developerKey.isEmpty()) {
				listener.onInitializationFailure(YouTubePlayerSupportFragment.this,
						YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			} else {
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
			}
		});
	}

	private final class Player implements YouTubePlayer {
		private PlayerStateChangeListener stateListener;
		private OnFullscreenListener fullscreenListener;
		private int fullscreenFlags;

		/** Each step is posted separately and reaches the listener set at that time. */
		@Override
		public void loadVideo(final String videoId) {
			mainHandler.removeCallbacksAndMessages(this);
			if (videoId == null || videoId.isEmpty()) {
				post(l -> l.onError(ErrorReason.NOT_PLAYABLE));
				return;
			}
			post(l -> l.onLoading());
			post(l -> l.onLoaded(videoId));
			post(l -> l.onVideoStarted());
			post(l -> l.onVideoEnded());
		}

		private void post(final Step step) {
			mainHandler.postAtTime(() -> {
				if (stateListener != null) {
					step.run(stateListener);
				}
			}, this, SystemClock.uptimeMillis());
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public int getFullscreenControlFlags() {
			return fullscreenFlags;
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			fullscreenFlags = flags;
		}

		@Override
		public void addFullscreenControlFlag(int flag) {
			fullscreenFlags |= flag;
		}
	}

	private interface Step {
		void run(YouTubePlayer.PlayerStateChangeListener listener);
	}
}
