/*
 * Shows the push messages held in IndexActivity.msgList as a two-line list, message over its date
 * and time, after recording this screen in PageControl and hooking the header's menu image to
 * IndexActivity.menuButton.
 */
package valrilio.horizons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.PushMsg;

/**
 * Lists the push messages in IndexActivity.msgList, each with its date.
 */
public class NotificationCenterFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only a page PageControl counts as backable is stored as the previous page; otherwise the
		// stored one stays.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.NOTIFICATION_CENTER);
		View v = inflater.inflate(R.layout.notification_center, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		v.findViewById(R.id.leftmenuimage).setOnClickListener(IndexActivity.menuButton);
		// One formatter serves every row: year-month-day, then hour and minute on a 24-hour clock.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ListView notificationList = (ListView) v.findViewById(R.id.notificationList);
		notificationList.setAdapter(new ArrayAdapter<PushMsg>(getActivity(),
				android.R.layout.simple_list_item_2, android.R.id.text1, IndexActivity.msgList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass recycles convertView and fills text1 with the item's toString, so
				// both texts are set again here.
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getMsg());
				((TextView) row.findViewById(android.R.id.text2)).setText(
						sdf.format(new Date(getItem(position).getCreateDate())));
				return row;
			}
		});
		return v;
	}
}
