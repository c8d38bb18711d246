// Stand-in for the YouTube Android Player API's YouTubePlayer: the player members, listeners, flags
// and error reasons the app uses.
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_FULLSCREEN_WHEN_DEVICE_LANDSCAPE = 4;
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

	/**
	 * This stub has only two reasons, while the YouTube Player API's ErrorReason has more, such as
	 * NETWORK_ERROR and EMBEDDING_DISABLED.
	 */
	enum ErrorReason {
		NOT_PLAYABLE,
		UNEXPECTED_SERVICE_DISCONNECTION
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	void loadVideo(String videoId);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setOnFullscreenListener(OnFullscreenListener listener);

	int getFullscreenControlFlags();

	void setFullscreenControlFlags(int flags);

	void addFullscreenControlFlag(int flag);
}
