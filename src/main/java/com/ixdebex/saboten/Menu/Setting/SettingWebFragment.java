/*
 * Shows one web page inside the settings flow. The opener sets a title and address through setUrl
 * before pushing the fragment. When the view appears, the WebView loads that address with
 * JavaScript and DOM storage enabled, and the main toolbar shows the title with a back button.
 */
package com.ixdebex.saboten.Menu.Setting;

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

public class SettingWebFragment extends GHWFragment
{
	private Activity act = null;
	private AlertDialog dialog = null;
	
	private Button btnAgree = null;
	private WebView webView = null;
	
	private String title = "";
	private String url = "";
	
	@Override
	protected void viewDidAppear(ViewGroup wrapperView)
	{
		super.viewDidAppear(wrapperView);
		fragmentBar.setVisibility(View.GONE);
		act = getActivity();
		
		webView = (WebView) wrapperView.findViewById(R.id.webview);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Setting a plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(true);
		MainTabActivity.getMainTab().showToolbarTitle(title);
	}
	
	/**
	 * Must be called before the view appears, because viewDidAppear reads these fields only at
	 * that point.
	 */
	public void setUrl(String title, String url)
	{
		this.title = title;
		this.url = url;
	}
}
