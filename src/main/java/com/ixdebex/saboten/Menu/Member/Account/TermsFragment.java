/*
 * Terms screen shown before registration. It loads the terms page in an embedded web view, and
 * when the user agrees it pushes the first registration step.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.ui.GHWFragment;

public class TermsFragment extends GHWFragment
{
	private Activity act = null;
	private Button btnAgree = null;
	private WebView webView = null;

	private AlertDialog dialog;

	protected void viewDidAppear(ViewGroup viewGroup)
	{
		super.viewDidAppear(viewGroup);
		
		// Hide FragmentBar
		fragmentBar.setVisibility(View.GONE);
				
		act = this.getActivity();
		
		btnAgree = (Button) viewGroup.findViewById(R.id.btn_agree);
		btnAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRegist();
			}
		});
		
		webView = (WebView) viewGroup.findViewById(R.id.webview);
		// JavaScript and DOM storage are turned on so the page can run its scripts; the plain
		// WebViewClient keeps link navigation inside this view instead of opening a browser.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("https://member.shop.example/app/page.php?level1_id=5");
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(this.getString(R.string.member_regist_title));
	}
	
	// doRegist method
	private void doRegist()
	{
		// Agreeing builds step one, gives it its layout and pushes it on top of the terms screen.
		RegistStepOneFragment fragment = new RegistStepOneFragment();
		fragment = (RegistStepOneFragment) fragment.setLayoutResourceId(R.layout.layout_member_regist_one);
		getFragmentActivity().pushFragment(fragment, true);
	}
}
