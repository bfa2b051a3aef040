/*
 * Password reset screen. It checks that the entered account is 10 characters long, posts it to the
 * server's forget endpoint, and on success shows a custom dialog with the number partly masked.
 * That dialog's button sends the user back to the root fragment. The progress dialog field is
 * shared between the request and its callback. Failures show the server's reason or a network
 * prompt with retry.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONObject;

public class ResetFragment extends GHWFragment
{
	private Activity act = null;
	private Button btnReset = null;
	private EditText editAccount = null;
	/**
	 * Holds the success dialog so that its own button can dismiss it.
	 */
	private Dialog resetDialog = null;
	
	private AlertDialog dialog;

	protected void viewDidAppear(ViewGroup viewGroup)
	{
		super.viewDidAppear(viewGroup);
		
		// Hide FragmentBar
		fragmentBar.setVisibility(View.GONE);
				
		act = this.getActivity();
		
		editAccount = (EditText) viewGroup.findViewById(R.id.edit_account);
		
		btnReset = (Button) viewGroup.findViewById(R.id.btn_reset);
		// Input is checked in the listener so that no request is sent for empty or wrong-length
		// text.
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editAccount.getText().toString().equals(""))
				{
					AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_phone_check), getString(R.string.yes), null, null, null);
					dialog.show();
			    	return;
				}
				
				// Only the length is checked, not the characters; for example 9 or 11 characters
				// get a notice separate from the one for empty input.
				if (editAccount.getText().toString().length() != 10)
				{
					AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_phone_ten_check), getString(R.string.yes), null, null, null);
					dialog.show();
			    	return;
				}
				
				requestPostForget();
			}
		});
		
		MainTabActivity.getMainTab().showToolbarBackBtn(true);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(this.getString(R.string.member_reset_title));
	}
	
	// doReset method
	private void doReset(String phone)
	{
		// A new dialog is built for each success, with no title bar and a transparent window, so
		// only the layout's own background shows.
		resetDialog = new Dialog(act);
		resetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		resetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		String phoneNumber = phone;
    	// The middle three digits are masked, so 0912345678 is shown as 0912-XXX-678; other
    	// lengths are shown in full.
    	if (phone.length() == 10)
    		phoneNumber = String.format("%s-XXX-%s", phone.substring(0, 4), phone.substring(7, 10));
    	
		resetDialog.setContentView(R.layout.dialog_reset);
		TextView textPhone = (TextView) resetDialog.findViewById(R.id.text_phone);
		textPhone.setText(phoneNumber);
		
		Button btnReLogin = (Button) resetDialog.findViewById(R.id.btn_relogin);
		btnReLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the pop so it does not stay over the root screen.
				resetDialog.dismiss();
				getFragmentActivity().popFragmentToRoot();
			}
		});
		
		resetDialog.show();
	}
	
	// requestPostForget method
	protected void requestPostForget()
	{
		dialog = Constants.ProgressBar(act, this.getString(R.string.processing));
		dialog.show();
		
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		
		// Request RequestObject
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/doForget.php");
		object.setMethod(RequestObject.METHOD.POST);
		// The phone is read from the field when the request is sent, the same text the button just
		// checked.
		object.addParameter("phone", editAccount.getText().toString());

		// detect status
		request.addListener(new RequestCallback() 
		{
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestStatus status) 
			{
				if (status == RequestStatus.Finish)
				{
					try
					{
						if (dialog.isShowing())												dialog.cancel();
						
						// Parsing comes before the status checks, so a body that is not JSON lands
						// in the catch and is only logged.
						JSONObject json = new JSONObject(handler.getReceiveString());
				    	
				    	// Status Fail
				    	if (handler.getResponseCode() != 200)
				    	{
				    		AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), json.getString("reason"), getString(R.string.yes), null, null, null);
							dialog.show();
					    	return;
				    	}
				    	
				    	// System Fail
				    	if (json.getInt("code") != 200)
				    	{
				    		AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), json.getString("reason"), getString(R.string.yes), null, null, null);
							dialog.show();
					    	return;
				    	}
				    	
				    	// The masked dialog is built from the field's current text.
				    	doReset(editAccount.getText().toString());
					}
					catch (Exception e)
					{
						Log.e("AppDebug", "Get data error reason = " + e.toString());
					}
				}
				else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail)
				{
					if (dialog.isShowing())												dialog.cancel();
					AlertDialog dialog = Constants.ErrorAlertDialog(act, ResetFragment.this.getString(R.string.notice), ResetFragment.this.getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{ 
							// Retry calls the request directly, so it posts the field's current
							// text without the button's empty and length checks.
							requestPostForget();
						}
					});
					dialog.show();		
				}
			}
		});

		// The request is sent only after its callback is attached.
		request.request(object);
	}
}
