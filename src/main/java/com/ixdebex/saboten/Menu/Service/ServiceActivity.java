/*
 * Hosts the customer service screen. onCreate removes the window title, then installs a
 * ServiceFragment built on the layout_service layout as the root of the inherited fragment stack.
 * onKeyDown intercepts Back. ConfirmExit shows a yes/no dialog: the positive button finishes the
 * activity, and the negative button only closes the dialog.
 */
package com.ixdebex.saboten.Menu.Service;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class ServiceActivity extends GHWCommonFragmentActivity
{
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Window features have to be requested before any content view exists, so this runs ahead of
    // super.onCreate and the fragment setup.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    ServiceFragment serviceFragment = new ServiceFragment();
    serviceFragment.setLayoutResourceId(R.layout.layout_service);
    initWithRootFragment(serviceFragment);
  }
  
  // Back pops the fragment stack; on the root fragment it asks before leaving
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if(getSupportFragmentManager().getBackStackEntryCount() > 1)
      {
        super.onBackPressed();
      }
      else
      {
        ConfirmExit();
      }
      // Both branches return true, so Back is consumed and the default handling never also closes
      // the activity.
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }



  public void ConfirmExit()//離開程式詢問
  {
    AlertDialog.Builder ad=new AlertDialog.Builder(ServiceActivity.this);
    ad.setTitle("離開");
    ad.setMessage("是否要離開？");
    ad.setPositiveButton("是", new DialogInterface.OnClickListener() {//按"是",則退出應用程式
      @Override
      public void onClick(DialogInterface dialog, int i) {
          finish();
      }
    });
    ad.setNegativeButton("否",new DialogInterface.OnClickListener() {//按"否",則不執行任何操作
      @Override
      public void onClick(DialogInterface dialog, int i) {

      }
    });
    ad.show();
  }

}
