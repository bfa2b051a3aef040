/*
 * Starts MemberFragment as the root through initWithRootFragment and replaces the back key's
 * handling. Back pops the back stack while more than one entry is on it. On the last entry it
 * shows a yes/no dialog, and only "是" finishes the activity.
 */
package com.ixdebex.saboten.Menu.Member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

/**
 * Hosts the member screens (tab 3), with MemberFragment as the root fragment. Back is handled here
 * so the user gets asked before leaving from the root.
 */
public class MemberActivity extends GHWCommonFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This precedes super.onCreate because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        MemberFragment fragment = (MemberFragment)new MemberFragment().setLayoutResourceId(R.layout.layout_member);

        initWithRootFragment(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){

            // Only a count above 1 pops. With just the root entry (or none), back asks instead.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                ConfirmExit();
            }

            // Returning true marks the key handled, so the default back action does not also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void ConfirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("離開");
        builder.setMessage("是否要離開？");

        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The builder dismisses the dialog on any button, so this empty listener leaves the user
        // on the screen.
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }
}
