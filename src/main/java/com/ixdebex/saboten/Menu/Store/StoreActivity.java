/*
 * Hosts the store screen in the same way: a window with no title and a StoreFragment on the store
 * layout as its root. Back pops stacked fragments and, at the root, shows a yes/no prompt whose
 * yes finishes the activity.
 */
package com.ixdebex.saboten.Menu.Store;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class StoreActivity extends GHWCommonFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is added, so this call comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		StoreFragment f = new StoreFragment();
		f.setLayoutResourceId(R.layout.layout_store);
		initWithRootFragment(f);
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// More than one entry means a fragment sits above the root, so Back pops it instead of
			// prompting.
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
		AlertDialog.Builder ad=new AlertDialog.Builder(StoreActivity.this);  
          ad.setTitle("離開");  
          ad.setMessage("是否要離開？");  
          ad.setPositiveButton("是", new DialogInterface.OnClickListener() {  
          
           @Override  
           public void onClick(DialogInterface dialog, int which) {  
            StoreActivity.this.finish(); 
           }  
  
          });  
          ad.setNegativeButton("否",new DialogInterface.OnClickListener() {  
           
           @Override  
           public void onClick(DialogInterface dialog, int which) {  
           }  
          });  
          // The no button has an empty listener, and the dialog closes itself when either button
          // is pressed.
          ad.show();  
	}
}
