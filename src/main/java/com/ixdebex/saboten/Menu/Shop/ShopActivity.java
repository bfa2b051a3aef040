/*
 * Hosts the shop screen: it asks for a window with no title and installs a ShopFragment built from
 * the shop layout as its root fragment. It also takes over the Back key, so Back pops stacked
 * fragments while more than one is on the stack and otherwise asks for confirmation before the
 * activity finishes.
 */
package com.ixdebex.saboten.Menu.Shop;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class ShopActivity extends GHWCommonFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is added to the window, so this
		// call stays ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		ShopFragment f = new ShopFragment();
		f.setLayoutResourceId(R.layout.layout_shop);
		initWithRootFragment(f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With one back-stack entry or none, the root fragment is showing, so Back leads to
			// the exit prompt instead of popping.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				super.onBackPressed();
			}
			else
			{
				ConfirmExit();
			}
			// Returning true marks Back as handled, so the default handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void ConfirmExit()
	{
		AlertDialog.Builder ad=new AlertDialog.Builder(ShopActivity.this);  
          ad.setTitle("離開");  
          ad.setMessage("是否要離開？");  
          ad.setPositiveButton("是", new DialogInterface.OnClickListener() {  
          
           @Override  
           public void onClick(DialogInterface dialog, int which) {  
            ShopActivity.this.finish(); 
           }  
  
          });  
          ad.setNegativeButton("否",new DialogInterface.OnClickListener() {  
           
           @Override  
           public void onClick(DialogInterface dialog, int which) {  
           }  
          });  
          ad.show();  
	}
}
