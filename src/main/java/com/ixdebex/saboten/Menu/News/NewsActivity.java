/*
 * Hosts the news screens with a NewsFragment on the news layout as root. The back key pops pushed
 * fragments while the back stack holds more than one entry; otherwise it asks before finishing the
 * activity.
 */
package com.ixdebex.saboten.Menu.News;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class NewsActivity extends GHWCommonFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this stays above
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題列
        super.onCreate(savedInstanceState);

        NewsFragment n = (NewsFragment)new NewsFragment().setLayoutResourceId(R.layout.layout_news);
        this.initWithRootFragment(n);

    }

    //鍵盤事件接聽器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always returns true, so it never reaches super.onKeyDown. With two or more entries,
        // super.onBackPressed pops the top; with one or none, the exit dialog shows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.getSupportFragmentManager().getBackStackEntryCount() > 1){
                super.onBackPressed();
            }
            else{
                this.ConfirmExit();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Only the positive button finishes the activity. The negative listener is empty, so the
     * dialog just closes.
     */
    public void ConfirmExit()
    {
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
        ad.show();// 顯示對話盒
    }

}
