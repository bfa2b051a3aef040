/*
 * Final screen of registration, reached after the code is verified. It hides the fragment bar and
 * the toolbar's back and user buttons and shows the verify title. Its one login button pops the
 * fragment stack back to the root fragment.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.ui.GHWFragment;

public class RegistStepThreeFragment extends GHWFragment 
{
	private Activity act = null;
	private Button btnLogin = null;
	
	private AlertDialog dialog;

	protected void viewDidAppear(ViewGroup viewGroup)
	{
		super.viewDidAppear(viewGroup);
		
		// Hide FragmentBar
		fragmentBar.setVisibility(View.GONE);
				
		act = this.getActivity();
		
		btnLogin = (Button) viewGroup.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(_handleListener);
		
		// With no toolbar back or user button, the login button is the only way out that this
		// screen offers.
		MainTabActivity.getMainTab().showToolbarBackBtn(false);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(this.getString(R.string.member_verify_title));
	}
	
	// Handle Listener
	private View.OnClickListener _handleListener = new View.OnClickListener() 
	{ 
		public void onClick(View v) 
		{
			invokeButton(v);
		} 
	};

	// invokeButton method
	protected void invokeButton(View v) 
	{
		// Every screen pushed on top of the root is removed in one step, so the user does not walk
		// back through the registration steps.
		this.getFragmentActivity().popFragmentToRoot();
	}
}
