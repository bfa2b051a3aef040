/*
 * Shows the member-rights page as remote web content inside a WebView, with JavaScript and DOM
 * storage turned on. The toolbar gets a back button and a title, and the user button is hidden.
 */
package com.ixdebex.saboten.Menu.Member;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.ui.GHWFragment;

public class MemberRightFragment extends GHWFragment {
	
	private Activity act = null;
	
	private AlertDialog dialog;
	
	private WebView webView = null;

	@Override
	protected void viewDidAppear(ViewGroup view) {
		super.viewDidAppear(view);
		
		fragmentBar.setVisibility(View.GONE);
		
		act = getActivity();
		
		webView = (WebView)view.findViewById(R.id.webview);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// With a WebViewClient set, links the page opens load inside this WebView instead of
		// leaving the app for an external browser.
		webView.setWebViewClient(new WebViewClient());
		
		webView.loadUrl("https://member.example/app/page.php?level1_id=2");
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_right_title));
	}
}
