/*
 * Hosts the settings screen. It creates a SettingFragment with the settings layout and installs it
 * as the root fragment. It also takes over the back key: while more than one back-stack entry
 * exists, back pops the top fragment; otherwise a dialog asks the user to confirm before the
 * activity closes.
 */
package com.ixdebex.saboten.Menu.Setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class SettingActivity extends GHWCommonFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this call stays ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		SettingFragment fragment = new SettingFragment();
		fragment.setLayoutResourceId(R.layout.layout_setting);
		
		initWithRootFragment(fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed in both branches, so the default back handling never runs from
		// here.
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
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only the positive button finishes the activity; the negative button's listener is empty, so
	 * the dialog just closes and the screen stays.
	 */
	public void ConfirmExit()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("離開");
	    builder.setMessage("是否要離開？");
	    builder.setPositiveButton("是", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	finish();
	        }
	    });
	    builder.setNegativeButton("否", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	    		
	        }
	    });
	    builder.show();
	}
}
