/*
 * Hosts the coupon screens as a fragment stack rooted at a CouponListFragment using layout_coupon.
 * The back key pops pushed fragments, and on the root screen it asks for confirmation before
 * closing the activity.
 */
package com.ixdebex.saboten.Menu.Coupon;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class CouponActivity extends GHWCommonFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        CouponListFragment fragment = new CouponListFragment();
        fragment.setLayoutResourceId(R.layout.layout_coupon);
        initWithRootFragment(fragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // More than one back-stack entry means a pushed fragment is showing, so back pops it;
            // with one or none, the exit dialog appears instead. Returning true consumes the key
            // in both cases.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                ConfirmExit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a Yes/No dialog titled "Leave" that asks whether to leave; Yes finishes the activity
     * and No only dismisses the dialog.
     */
    public void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(CouponActivity.this);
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
