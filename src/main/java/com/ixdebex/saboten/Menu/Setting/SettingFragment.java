/*
 * Settings screen body. When it appears, it wires up three server-backed notification switches, a
 * local auto-login switch and three buttons that open web pages. If the user is logged in, it then
 * loads the current notification state from the server. Each notification tap sends a register or
 * unregister request, chosen from that switch's cached Boolean. Only a successful reply flips the
 * Boolean and redraws the switches through refreshButtonStatus. All three requests share one
 * progress dialog field, show the server's reason when a reply is rejected, and offer a retry
 * dialog on network failure.
 */
package com.ixdebex.saboten.Menu.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingFragment extends GHWFragment
{
	/**
	 * Set from getActivity() in viewDidAppear. It is the context for every dialog, account lookup
	 * and package lookup afterwards.
	 */
	private Activity act = null;
	/**
	 * Holds the progress dialog of the latest request; each request callback cancels whatever
	 * dialog this field holds when it fires.
	 */
	private AlertDialog dialog = null;
	
	private Button btnPush = null;
	private Button btnLogin = null;
	private Button btnPoint = null;
	private Button btnActivity = null;
	private Button btnTerm = null;
	private Button btnPrivacy = null;
	private Button btnAbout = null;
	private TextView textVersion = null;
	
	// Notification types: "1" normal push, "2" point, "3" activity
	private Boolean boolPush = false;
	/**
	 * Has no initializer; viewDidAppear assigns it from the saved auto-login setting before any
	 * tap can reach the toggle, which unboxes it.
	 */
	private Boolean boolLogin;
	/**
	 * boolPoint and boolActivity, like boolPush, start false and change only on a successful
	 * status, register or unregister reply.
	 */
	private Boolean boolPoint = false;
	private Boolean boolActivity = false;
	
	@Override
	protected void viewDidAppear(ViewGroup wrapperView)
	{
		super.viewDidAppear(wrapperView);
		// Hides the framework's fragment bar; the title and buttons are set on the main tab
		// toolbar further down.
		fragmentBar.setVisibility(View.GONE);
		act = getActivity();
		
		textVersion = (TextView) wrapperView.findViewById(R.id.text_version);
		
		PackageInfo info;
		// Fallback used when the package lookup fails, giving the label "v 1.0"; a versionName of
		// "2.3" would read "v 2.3".
		String version = "1.0";
		
		try
		{
			info = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		String strVersion = String.format("v %s", version);
		textVersion.setText(strVersion);
		
		btnPush = (Button) wrapperView.findViewById(R.id.btn_push);
		btnPush.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every notification switch handler starts with this login gate, because the
				// requests carry the user token; a logged-out tap shows a notice and changes
				// nothing.
				if(AccountManager.isLogin(act) == false)
				{
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.setting_login), getString(R.string.yes), null, null, null).show();
					return;
				}
				
				// The cached state picks the direction: on sends unregister, off sends register.
				// The flag itself flips only after the server confirms.
				if(boolPush == true)
				{
					requestUnRegistNotification("1");
				}
				else
				{
					requestRegistNotification("1");
				}
			}
		});
		
		btnLogin = (Button) wrapperView.findViewById(R.id.btn_autologin);
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(AccountManager.isLogin(act) == false)
				{
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.setting_login), getString(R.string.yes), null, null, null).show();
					return;
				}
				
				// Auto-login is local only: it is flipped, redrawn and saved at once, with no
				// server call and nothing to roll back.
				boolLogin = !boolLogin;
				btnLogin.setBackgroundResource(boolLogin ? R.mipmap.img_switch_on : R.mipmap.img_switch_off);
				AccountManager.saveEnableAutoLogin(act, boolLogin);
			}
		});
		
		btnPoint = (Button) wrapperView.findViewById(R.id.btn_point);
		btnPoint.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(AccountManager.isLogin(act) == false)
				{
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.setting_login), getString(R.string.yes), null, null, null).show();
					return;
				}
				
				if(boolPoint == true)
				{
					requestUnRegistNotification("2");
				}
				else
				{
					requestRegistNotification("2");
				}
			}
		});
		
		btnActivity = (Button) wrapperView.findViewById(R.id.btn_activity);
		btnActivity.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(AccountManager.isLogin(act) == false)
				{
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.setting_login), getString(R.string.yes), null, null, null).show();
					return;
				}
				
				if(boolActivity == true)
				{
					requestUnRegistNotification("3");
				}
				else
				{
					requestRegistNotification("3");
				}
			}
		});
		
		btnTerm = (Button) wrapperView.findViewById(R.id.btn_terms);
		btnTerm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doTerm();
			}
		});
		
		btnPrivacy = (Button) wrapperView.findViewById(R.id.btn_privacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doPrivacy();
			}
		});
		
		btnAbout = (Button) wrapperView.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doAbout();
			}
		});
		
		// The toggle handler above flips from this value, so it has to be loaded here before the
		// user can tap.
		boolLogin = AccountManager.getEnableAutoLogin(act);
		btnLogin.setBackgroundResource(boolLogin ? R.mipmap.img_switch_on : R.mipmap.img_switch_off);
		
		// Root settings page: no toolbar back button, the user button is shown, and the settings
		// title is set.
		MainTabActivity.getMainTab().showToolbarBackBtn(false);
		MainTabActivity.getMainTab().showToolbarUserBtn(true);
		MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.setting_title));
		
		// Notification state is known only from the server. A logged-out user therefore sees every
		// switch off, auto-login included, whatever its saved value is.
		if(AccountManager.isLogin(act))
		{
			requestGetNotificationStatus();
		}
		else
		{
			btnLogin.setBackgroundResource(R.mipmap.img_switch_off);
			btnActivity.setBackgroundResource(R.mipmap.img_switch_off);
			btnPoint.setBackgroundResource(R.mipmap.img_switch_off);
			btnPush.setBackgroundResource(R.mipmap.img_switch_off);
		}
	}
	
	/**
	 * Each of the three page openers builds a web fragment with a title and page address, then
	 * pushes it on the hosting activity's fragment stack. They differ only in the title string and
	 * the page query.
	 */
	protected void doTerm()
	{
		SettingWebFragment frag = new SettingWebFragment();
		frag.setLayoutResourceId(R.layout.layout_setting_web);
		frag.setUrl(getString(R.string.setting_term), "https://member.shop.example/app/page.php?level1_id=5");
		
		getFragmentActivity().pushFragment(frag, true);
	}
	
	protected void doPrivacy()
	{
		SettingWebFragment frag = new SettingWebFragment();
		frag.setLayoutResourceId(R.layout.layout_setting_web);
		frag.setUrl(getString(R.string.setting_privacy), "https://member.shop.example/app/page.php?level1_id=4");
		
		getFragmentActivity().pushFragment(frag, true);
	}
	
	protected void doAbout()
	{
		SettingWebFragment frag = new SettingWebFragment();
		frag.setLayoutResourceId(R.layout.layout_setting_web);
		frag.setUrl(getString(R.string.setting_about), "https://member.shop.example/app/page.php?level1_id=1");
		
		getFragmentActivity().pushFragment(frag, true);
	}
	
	protected void requestGetNotificationStatus()
	{
		// Replaces the shared dialog field; the callback below cancels whatever the field holds
		// when the reply arrives.
		dialog = Constants.ProgressBar(act, getString(R.string.loading));
		dialog.show();
		
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/getNotificationStatus.php");
		object.setMethod(RequestObject.METHOD.POST);
		object.addParameter("user_token", AccountManager.getToken(act));
		
		request.addListener(new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestStatus state)
			{
				// Only Finish, NoNetworkConnection and Fail are handled; any other status passes
				// through untouched.
				if (state == RequestStatus.Finish)
				{
					try
					{
						if (dialog.isShowing())
							dialog.cancel();
						
						// The body is parsed before the HTTP status is checked, so a body that is
						// not JSON lands in the catch below, which only logs.
						JSONObject object = new JSONObject(handler.getReceiveString());
						
						if (handler.getResponseCode() != 200)
						{
							String reason = object.getString("reason");
							
							Constants.ErrorAlertDialog(act, getString(R.string.notice), reason, getString(R.string.yes), null, null, null).show();
							
							return;
						}
						
						// A 200 HTTP status can still carry a rejection: any code field other than
						// 200 shows the server's reason the same way.
						int code = object.getInt("code");
						if (code != 200)
						{
							String reason = object.getString("reason");
							
							Constants.ErrorAlertDialog(act, getString(R.string.notice), reason, getString(R.string.yes), null, null, null).show();
							
							return;
						}
						
						// Only the first element of data is read. Each of normal, point and
						// activity maps 0 to off and any other integer to on; for example, 2
						// becomes on.
						JSONArray array = object.getJSONArray("data");
						JSONObject data = (JSONObject) array.get(0);
						
						boolPush = data.getInt("normal") == 0 ? false : true;
						boolPoint = data.getInt("point") == 0 ? false : true;
						boolActivity = data.getInt("activity") == 0 ? false : true;

						refreshButtonStatus();
					}
					catch (Exception e)
					{
						// Catches parse errors, missing keys and an empty data array. The progress
						// dialog is already cancelled at this point, so nothing is shown to the
						// user.
						Log.e("Devon", "Get data error reason = " + e.toString());
					}
				}
				else if (state == RequestStatus.NoNetworkConnection || state == RequestStatus.Fail)
				{
					if (dialog.isShowing())
						dialog.cancel();
					
					// The left button gets no listener. The retry button re-runs the whole
					// request, which opens a new progress dialog.
					DialogInterface.OnClickListener onLeftTap = null;
					DialogInterface.OnClickListener onRightTap = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							requestGetNotificationStatus();
						}
					};
					
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), onLeftTap, onRightTap).show();
				}
			}
		});
		
		request.request(object);
	}
	
	/**
	 * Posts a subscribe request for one notification type, together with the user token and the
	 * device's push token.
	 */
	protected void requestRegistNotification(final String type)
	{
		dialog = Constants.ProgressBar(act, getString(R.string.processing));
		dialog.show();
		
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/doRegisterNotification.php");
		object.setMethod(RequestObject.METHOD.POST);
		object.addParameter("user_token", AccountManager.getToken(act));
		object.addParameter("device", "2");
		object.addParameter("token", AccountManager.getPushToken(act));
		object.addParameter("type", type);
		
		request.addListener(new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestStatus state)
			{
				if (state == RequestStatus.Finish)
				{
					try
					{
						if (dialog.isShowing())
							dialog.cancel();
						
						JSONObject object = new JSONObject(handler.getReceiveString());
						
						// The || short-circuits: when the HTTP status is not 200, the JSON code is
						// never read and the reason is shown directly. A missing reason key falls
						// into the catch.
						if (handler.getResponseCode() != 200 || object.getInt("code") != 200)
						{
							String reason = object.getString("reason");
							
							Constants.ErrorAlertDialog(act, getString(R.string.notice), reason, getString(R.string.yes), null, null, null).show();
							
							return;
						}
						
						// Only a confirmed success turns the matching flag on; a type outside "1"
						// to "3" sets no flag but still triggers a redraw.
						if(type.equals("1")) boolPush = true;
						if(type.equals("2")) boolPoint = true;
						if(type.equals("3")) boolActivity = true;
						
						refreshButtonStatus();
					}
					catch (Exception e)
					{
						Log.e("Devon", "Get data error reason = " + e.toString());
					}
				}
				else if (state == RequestStatus.NoNetworkConnection || state == RequestStatus.Fail)
				{
					if (dialog.isShowing())
						dialog.cancel();
					
					DialogInterface.OnClickListener onLeftTap = null;
					DialogInterface.OnClickListener onRightTap = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Retries with the same captured type, so the same switch is targeted
							// again.
							requestRegistNotification(type);
						}
					};
					
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), onLeftTap, onRightTap).show();
				}
			}
		});
		
		request.request(object);
	}
	
	/**
	 * Works like requestRegistNotification, but against the unregister endpoint; a success turns
	 * the matching flag off.
	 */
	protected void requestUnRegistNotification(final String type)
	{
		dialog = Constants.ProgressBar(act, getString(R.string.processing));
		dialog.show();
		
		RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
		RequestObject object = new RequestObject();
		object.setUrl("https://member.shop.example/app/system_info/api/doUnRegisterNotification.php");
		object.setMethod(RequestObject.METHOD.POST);
		object.addParameter("user_token", AccountManager.getToken(act));
		object.addParameter("device", "2");
		object.addParameter("token", AccountManager.getPushToken(act));
		object.addParameter("type", type);
		
		request.addListener(new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestStatus state)
			{
				if (state == RequestStatus.Finish)
				{
					try
					{
						if (dialog.isShowing())
							dialog.cancel();
						
						JSONObject object = new JSONObject(handler.getReceiveString());
						
						if (handler.getResponseCode() != 200 || object.getInt("code") != 200)
						{
							String reason = object.getString("reason");
							
							Constants.ErrorAlertDialog(act, getString(R.string.notice), reason, getString(R.string.yes), null, null, null).show();
							
							return;
						}
						
						if(type.equals("1")) boolPush = false;
						if(type.equals("2")) boolPoint = false;
						if(type.equals("3")) boolActivity = false;
						
						refreshButtonStatus();
					}
					catch (Exception e)
					{
						Log.e("Devon", "Get data error reason = " + e.toString());
					}
				}
				else if (state == RequestStatus.NoNetworkConnection || state == RequestStatus.Fail)
				{
					if (dialog.isShowing())
						dialog.cancel();
					
					DialogInterface.OnClickListener onLeftTap = null;
					DialogInterface.OnClickListener onRightTap = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							requestUnRegistNotification(type);
						}
					};
					
					Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), onLeftTap, onRightTap).show();
				}
			}
		});
		
		request.request(object);
	}
	
	/**
	 * Redraws only the three notification switches; the auto-login switch is drawn by its own
	 * handler and in viewDidAppear.
	 */
	private void refreshButtonStatus()
	{
		btnPush.setBackgroundResource(boolPush ? R.mipmap.img_switch_on : R.mipmap.img_switch_off);
		btnPoint.setBackgroundResource(boolPoint ? R.mipmap.img_switch_on : R.mipmap.img_switch_off);
		btnActivity.setBackgroundResource(boolActivity ? R.mipmap.img_switch_on : R.mipmap.img_switch_off);
	}
}
