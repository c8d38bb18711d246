package valrilio.horizons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import valrilio.horizons.objects.PageControl;

/**
 * Plays YouTubeUtil.currentYoutubeId. The layout holds the player fragment R.id.youtube_fragment;
 * YoutubePlayerAPIFragment, added without a container, looks that player up in this activity's
 * fragment manager, starts it and reports the end of the video. Back returns to the course page.
 */
public class PlayerwYoutubeAPI extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_player_fragment);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(new YoutubePlayerAPIFragment(), "YoutubePlayerAPIFragment").commit();
	}

	@Override
	public void onBackPressed() {
		backToCourse(this);
	}

	/**
	 * Opens IndexActivity again on the course page (COURSE_PAGE) and closes the player, as the other
	 * players do. IndexActivity was finished when the player started.
	 */
	static void backToCourse(Activity player) {
		PageControl.setCurrentPage(PageControl.COURSE_PAGE);
		Intent index = new Intent();
		index.setClass(player, IndexActivity.class);
		index.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		player.startActivity(index);
		player.finish();
	}
}
