/*
 * Hosts the food section by installing a FoodFragment, built with the food layout, as the root of
 * the common fragment activity. It also intercepts the back key. When fragments have been pushed
 * above the root, back pops one of them; otherwise the user must confirm before the activity
 * finishes.
 */
package com.ixdebex.saboten.Menu.Food;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.ixdebex.saboten.Menu.GHWCommonFragmentActivity;
import com.ixdebex.saboten.R;

public class FoodActivity extends GHWCommonFragmentActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features have to be set before any
		// content view is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		FoodFragment food_fragment = new FoodFragment();
		food_fragment.setLayoutResourceId(R.layout.layout_food);
		initWithRootFragment(food_fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// More than one back-stack entry means a fragment sits above the root; with only the
        	// root left, exit is confirmed instead.
        	if(getSupportFragmentManager().getBackStackEntryCount()>1){
                super.onBackPressed();
            }else {
            	
        		ConfirmExit();
        	}
            // The event is consumed in both branches, so the default back handling does not also
            // run.
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	public void ConfirmExit() {

		AlertDialog.Builder ad = new AlertDialog.Builder(FoodActivity.this);

		ad.setTitle("離開");

		ad.setMessage("是否要離開？");

		
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {

				FoodActivity.this.finish();
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {

			}
		});
		
		ad.show();
	}

}
