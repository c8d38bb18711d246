package valrilio.horizons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import valrilio.horizons.adapters.PrivacyExpAdapter;
import valrilio.horizons.objects.PageControl;

/**
 * Lists the compulsory and elective course results, each with a toggle that makes the result
 * private or public (PrivacyExpAdapter posts update_private). Back returns to the course results.
 */
public class PrivacyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		PageControl.setCurrentPage(PageControl.PRIVACY);
		View v = inflater.inflate(R.layout.privacy, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		v.findViewById(R.id.leftmenuimage).setOnClickListener(IndexActivity.menuButton);
		ExpandableListView privacyEL = (ExpandableListView) v.findViewById(R.id.privacyEL);
		privacyEL.setAdapter(new PrivacyExpAdapter(getActivity()));
		privacyEL.expandGroup(0);
		privacyEL.expandGroup(1);
		return v;
	}
}
