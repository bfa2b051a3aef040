/*
 * Shows the points how-to page in a WebView with JavaScript and DOM storage enabled. It sets the
 * toolbar for a pushed screen, with the back button visible.
 */
package com.ixdebex.saboten.Menu.Point;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.ui.GHWFragment;

public class PointHowFragment extends GHWFragment {

    private static final String TAG = "DEVDEBUG";

    private Activity act = null;

    private WebView webView = null;

    private AlertDialog dialog;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();

        webView = (WebView)view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.loadUrl("https://member.store.example/portal/page.php?level1_id=3");

        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.point_how_title));
    }
}
