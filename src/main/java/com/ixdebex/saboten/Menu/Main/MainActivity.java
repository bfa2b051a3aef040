/*
 * Hosts the main screen. onCreate builds a MainFragment with the main layout and hands it to the
 * base class as the root. The back key then either pops one fragment level or, at the root, asks
 * the user before closing the activity.
 */
package com.ixdebex.saboten.Menu.Main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class MainActivity extends GHWCommonFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, so this runs ahead of
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        MainFragment rootFragment = new MainFragment();
        rootFragment.setLayoutResourceId(R.layout.layout_main);
        initWithRootFragment(rootFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 還有上一層Fragment時返回上一層
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                super.onBackPressed();
            } else {
                // 顯示Dialog
                MainActivity.this.ConfirmExit();
            }
            // Returning true consumes the back key in both branches, so the default back handling
            // does not also run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the positive button finishes the activity. The negative listener is empty, so pressing
     * it only lets the dialog close.
     */
    public void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("離開");
        ad.setMessage("是否要離開？");

        // 按下結束鍵就結束本程式
        ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finish();
            }
        });

        // 按下否只關閉對話視窗
        ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        });

        ad.show();
    }
}
