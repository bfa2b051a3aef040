/*
 * Hosts the link list as the root fragment of a screen without a title bar and handles the back
 * key. While more than one back-stack entry exists, back pops the top one. Otherwise the user is
 * asked to confirm, and only a "yes" closes the activity.
 */
package com.ixdebex.saboten.Menu.Link;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class LinkActivity extends GHWCommonFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate, because a window feature must be set before any content
        // is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        LinkFragment frag = new LinkFragment();
        frag.setLayoutResourceId(R.layout.layout_link);

        initWithRootFragment(frag);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            // More than one entry means there is a pushed fragment to return from; at the bottom
            // entry, back becomes an exit prompt.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1){
                super.onBackPressed();
            }
            else{
                ConfirmExit();
            }
            // Returning true consumes the back key, so the default finish never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Builds a yes/no dialog: "yes" finishes the activity, and "no" has an empty listener, so the
     * dialog only closes.
     */
    public void ConfirmExit(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("離開");
        ad.setMessage("是否要離開？");
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });
        ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        ad.show();
    }

}
