/*
 * Second registration step. The phone number comes in through setPhone, and the user can submit
 * the code they received or ask for a new one, each by one POST to the member server. Both
 * requests share one progress dialog field, which the callback closes before it reads the reply. A
 * reply counts as success only if the HTTP status and the JSON code field are both 200. A
 * successful verify pushes the final step screen, a successful resend shows the formatted number,
 * and network failures offer a retry that runs the same request again.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONObject;

public class RegistStepTwoFragment extends GHWFragment
{
	private Activity act = null;
	private Button btnVerify = null;
	private Button btnResend = null;
	private EditText editVerify = null;
	
	/**
	 * Both requests send this number unchanged, so it must be set through setPhone before the user
	 * taps either button.
	 */
	private String phone = null;
	/**
	 * Progress dialog of the request in flight; each request replaces it, and a callback closes
	 * whichever dialog this field holds when it runs.
	 */
	private AlertDialog dialog;

	protected void viewDidAppear(ViewGroup viewGroup)
	{
		super.viewDidAppear(viewGroup);
		
		// Hide FragmentBar
		fragmentBar.setVisibility(View.GONE);
				
		act = this.getActivity();
		
		editVerify = (EditText) viewGroup.findViewById(R.id.edit_verify);
		
		btnVerify = (Button) viewGroup.findViewById(R.id.btn_verify);
		btnVerify.setOnClickListener(_handleListener);
		
		btnResend = (Button) viewGroup.findViewById(R.id.btn_resend);
		btnResend.setOnClickListener(_handleListener);
		
		MainTabActivity.getMainTab().showToolbarBackBtn(false);
		MainTabActivity.getMainTab().showToolbarUserBtn(false);
		MainTabActivity.getMainTab().showToolbarTitle(this.getString(R.string.member_regist_title));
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
		// Only the verify and resend buttons are given this listener; any other id falls through
		// and does nothing.
		switch (v.getId()) 
		{
			case R.id.btn_verify:	doVerify();		break;
			case R.id.btn_resend:	doResend();		break;
		}
	}
	
	// setPhone method
	public void setPhone(String number)
	{
		phone = number;
	}

	// doVerify method
	private void doVerify()
	{
		// An empty code stops here with a notice and sends nothing; any non-empty text, even
		// spaces, is sent for the server to judge.
		if (editVerify.getText().toString().equals(""))
		{
			AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_verify_check), getString(R.string.yes), null, null, null);
			dialog.show();
	    	return;
		}
		
		requestVerify();
	}

	// doResend method
	private void doResend()
	{
		requestResend();
	}

	// requestVerify method
	protected void requestVerify()
	{
		dialog = Constants.ProgressBar(act, this.getString(R.string.processing));
		dialog.show();
		
		// The shared request handler is looked up by name on each call, and a listener is attached
		// below before the request is sent.
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		
		// Request RequestObject
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/doVerify.php");
		object.setMethod(RequestObject.METHOD.POST);
		object.addParameter("phone", phone);
		object.addParameter("code", editVerify.getText().toString());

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
						// Here dialog means the progress field; the local alerts declared further
						// down shadow it only inside their own blocks.
						if (dialog.isShowing())												dialog.cancel();
						
						// The body is parsed before the status checks, so a body that is not JSON
						// throws into the catch below and is only logged, with no alert shown.
						JSONObject json = new JSONObject(handler.getReceiveString());
				    	
				    	// Status Fail
				    	if (handler.getResponseCode() != 200)
				    	{
				    		// A non-200 HTTP status shows the server's reason text, and the user
				    		// stays on this screen to try again.
				    		AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), json.getString("reason"), getString(R.string.yes), null, null, null);
							dialog.show();
					    	return;
				    	}
				    	
				    	// System Fail
				    	if (json.getInt("code") != 200)
				    	{
				    		// HTTP succeeded but the JSON code field is not 200, so the server
				    		// rejected the request; only its reason is shown.
				    		AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), json.getString("reason"), getString(R.string.yes), null, null, null);
							dialog.show();
					    	return;
				    	}
						
				    	// Both checks passed, so the final step is given its layout and pushed on
				    	// top of this screen.
				    	RegistStepThreeFragment fragment = new RegistStepThreeFragment();
						fragment = (RegistStepThreeFragment) fragment.setLayoutResourceId(R.layout.layout_member_regist_three);
						getFragmentActivity().pushFragment(fragment, true);
					}
					catch (Exception e)
					{
						Log.e("AppDebug", "Get data error reason = " + e.toString());
					}
				}
				else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail)
				{
					// This still tests the progress field, because the local alert is declared
					// only on the next line.
					if (dialog.isShowing())												dialog.cancel();
					AlertDialog dialog = Constants.ErrorAlertDialog(act, RegistStepTwoFragment.this.getString(R.string.notice), RegistStepTwoFragment.this.getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{ 
							// Retry starts a new request with the stored phone and whatever code
							// the field holds at that moment.
							requestVerify();
						}
					});
					dialog.show();		
				}
			}
		});

		// The request is sent only after its listener is attached.
		request.request(object);
	}
	
	// requestResend method
	protected void requestResend()
	{
		dialog = Constants.ProgressBar(act, this.getString(R.string.processing));
		dialog.show();
		
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		
		// Request RequestObject
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/getVerifyCode.php");
		object.setMethod(RequestObject.METHOD.POST);
		// Resend posts only the phone, because no code is needed to get a new one.
		object.addParameter("phone", phone);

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
						
				    	String phoneNumber = phone;
				    	// A 10-digit number is shown grouped 4-3-3, for example 0912345678 becomes
				    	// 0912-345-678; any other length is shown unchanged.
				    	if (phone.length() == 10)
				    		phoneNumber = String.format("%s-%s-%s", phone.substring(0, 4), phone.substring(4, 7), phone.substring(7, 10));
				    	
				    	// Success is reported through the same alert helper used for errors, with
				    	// a fixed message followed by the number.
				    	AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), "驗證碼已送至" + phoneNumber, getString(R.string.yes), null, null, null);
						dialog.show();
					}
					catch (Exception e)
					{
						Log.e("AppDebug", "Get data error reason = " + e.toString());
					}
				}
				else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail)
				{
					if (dialog.isShowing())												dialog.cancel();
					AlertDialog dialog = Constants.ErrorAlertDialog(act, RegistStepTwoFragment.this.getString(R.string.notice), RegistStepTwoFragment.this.getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{ 
							// Retry sends the request again to the same stored phone.
							requestResend();
						}
					});
					dialog.show();		
				}
			}
		});

		request.request(object);
	}
}
