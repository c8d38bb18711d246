package valrilio.horizons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valrilio.horizons.objects.PageControl;

/**
 * Shows the rules, privacy or terms page from the side menu in a WebView under the menu header.
 */
public class TermAndConditionFragment extends Fragment {

	public static TermAndConditionFragment newInstance(String url) {
		TermAndConditionFragment f = new TermAndConditionFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Page 26 is in IndexActivity's Back list, which returns to the previous page.
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.T_and_C_Page);
		View v = inflater.inflate(R.layout.term_and_condition, container, false);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		v.findViewById(R.id.leftmenuimage).setOnClickListener(IndexActivity.menuButton);
		WebView webview = (WebView) v.findViewById(R.id.webView1);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getArguments().getString("url"));
		return v;
	}
}
