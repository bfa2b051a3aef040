/*
 * Drives phone-and-password sign-in: viewDidAppear wires three buttons, doLogin checks the phone
 * field, and requestLogin posts the credentials. A successful login stores the returned token
 * through AccountManager and chains into requestGetProfile. That method copies the profile into
 * AccountManager, starts requestRegistNotification and hands control back to MainTabActivity
 * according to its loginPage value. The progress dialog lives in one field shared by both request
 * methods, so each callback cancels whatever dialog the field holds at that moment. Network
 * failures offer a retry button that reruns the same request method.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONObject;

/**
 * 會員登入
 */

public class LoginFragment extends GHWFragment {
    /**
     * log TAG
     */
    private final static String TAG = "DEVDEBUG";
    /**
     * Host activity captured in viewDidAppear; every dialog and AccountManager call below uses it,
     * so the request methods rely on viewDidAppear having run first.
     */
    private Activity act = null;
    /**
     * Progress dialog of the request in flight; requestLogin and requestGetProfile both assign it,
     * and their callbacks read this field, not a local, when they cancel it.
     */
    private AlertDialog dialog;
    private Button btnReset = null;
    private Button btnLogin = null;
    private Button btnRegist = null;
    private EditText editAccount = null;
    private EditText editPassword = null;
    private String strFBName = null;


    /**
     * Runs each time the page is shown: hides the fragment bar, clears both inputs, attaches the
     * three button handlers and sets the shared toolbar to show only the title.
     */
    @Override
    protected void viewDidAppear(ViewGroup container) {
        super.viewDidAppear(container);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        editAccount = (EditText) container.findViewById(R.id.edit_account);
        // Cleared on every appearance, so returning from the reset or registration pages shows
        // empty fields.
        editAccount.setText("");
        editPassword = (EditText) container.findViewById(R.id.edit_password);
        editPassword.setText("");

        btnReset = (Button) container.findViewById(R.id.btn_reset);
        // ORs in the underline flag, keeping any paint flags already set, so the reset button
        // reads like a link.
        btnReset.setPaintFlags(btnReset.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReset();
            }
        });

        btnLogin = (Button) container.findViewById((R.id.btn_login));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        btnRegist = (Button) container.findViewById((R.id.btn_regist));
        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegist();
            }
        });

        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(false);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_login_title));

    }

    /**
     * 會員登入
     */
    protected void doLogin() {
        // Emptiness is checked first, so the length rule below only sees non-empty input; for
        // example "0912345678" has 10 characters and reaches requestLogin, while "091234567" has 9
        // and shows the ten-digit notice. The password is not checked here.
        if(editAccount.getText().toString().equals("")) {
            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_phone_check), getString(R.string.yes), null, null, null);
            dialog.show();
        } else {
            if(editAccount.getText().toString().length() != 10) {
                AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_phone_ten_check), getString(R.string.yes), null, null, null);
                dialog.show();
            } else {
                requestLogin();
            }
        }
    }

    /**
     * 進入註冊頁面
     */
    protected void doRegist() {
        // Registration starts at the terms page; the fragment gets its layout before it is pushed
        // onto the fragment stack.
        TermsFragment fragment = (TermsFragment) new TermsFragment().setLayoutResourceId(R.layout.layout_member_terms);
        getFragmentActivity().pushFragment(fragment, true);
    }

    /**
     * 導向重設密碼的頁面
     */
    protected void doReset() {
        // Same push pattern as doRegist, with the reset layout.
        ResetFragment resetFragment = (ResetFragment) new ResetFragment().setLayoutResourceId(R.layout.layout_member_reset);
        getFragmentActivity().pushFragment(resetFragment, true);
    }

    /**
     * 登入
     */
    protected void requestLogin() {
        // Progress dialog stays up until the callback sees Finish, NoNetworkConnection or Fail;
        // any other status leaves it showing.
        dialog = Constants.ProgressBar(act, "登入中...請稍候");
        dialog.show();
        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject request = new RequestObject();
        request.setUrl("https://member.example/member_api/system_info/api/doLogin.php");
        request.setMethod(RequestObject.METHOD.POST);
        // Phone and password are read from the inputs at call time, so a retry sends whatever the
        // fields hold then.
        request.addParameter("phone", editAccount.getText().toString());
        request.addParameter("password", editPassword.getText().toString());
        // Listener is registered on the named handler before request() is called below.
        req.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if(status == RequestStatus.Finish) {
                    try {
                        // Dialog is dismissed before parsing, so a parse error in this try leaves
                        // no dialog on screen and only a log line.
                        if(dialog.isShowing())
                            dialog.cancel();
                        JSONObject jsonObject = new JSONObject(requestHandler.getReceiveString());
                        // Body is parsed as JSON before the HTTP status is checked, so error
                        // replies are expected to carry JSON too; a non-200 reply shows the
                        // server's reason field.
                        if(requestHandler.getResponseCode() == 200) {
                            if(jsonObject.getInt("code") == 200) {
                                // Token must be saved before requestGetProfile, which reads it
                                // back from AccountManager instead of taking it as an argument.
                                AccountManager.saveToken(act, String.format("%s", jsonObject.getJSONObject("data").getString("user_token")));
                                requestGetProfile();
                            } else if(jsonObject.getInt("code") == 998) {
                                // account not verified yet: continue with the second registration step
                                AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_not_verify), null, getString(R.string.yes), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        RegistStepTwoFragment registStepTwoFragment = (RegistStepTwoFragment) new RegistStepTwoFragment().setLayoutResourceId(R.layout.layout_member_regist_two);
                                        // Phone typed on this page is handed on, so the second
                                        // registration step works on the same number.
                                        registStepTwoFragment.setPhone(editAccount.getText().toString());
                                        getFragmentActivity().pushFragment(registStepTwoFragment, true);
                                    }
                                });
                                dialog.show();
                            } else {
                                // Any other code shows the server's reason text with a single
                                // confirm button.
                                AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                                dialog.show();
                            }
                        } else {
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                            dialog.show();
                        }
                    } catch (Exception err) {
                        // Any JSON or missing-key error lands here and is only logged, with the
                        // progress dialog already gone.
                        Log.e("DevLog", "Get data error reason = " + err.toString());
                    }
                } else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    if(dialog.isShowing())
                        dialog.cancel();
                    // This local dialog shadows the progress field; its retry button calls
                    // requestLogin again, which opens a fresh progress dialog and sends a new
                    // request.
                    AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            requestLogin();
                        }
                    });
                    dialog.show();
                }
            }
        });
        req.request(request);
    }

    /**
     * 取得會員資料
     */
    protected void requestGetProfile() {
        // Reassigns the shared dialog field; the login callback has already cancelled the previous
        // dialog before calling here.
        dialog = Constants.ProgressBar(act, getString(R.string.loading));
        dialog.show();
        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject request = new RequestObject();
        request.setUrl("https://member.example/member_api/system_info/api/doGetProfile.php");
        request.setMethod(RequestObject.METHOD.POST);
        // Sends the token saved by the login callback.
        request.addParameter("user_token", AccountManager.getToken(act));
        req.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if(status == RequestStatus.Finish) {
                    try {
                        if(dialog.isShowing())
                            dialog.cancel();
                        JSONObject jsonObject = new JSONObject(requestHandler.getReceiveString());
                        // Logs the full raw reply at error level before any status check.
                        Log.e("DevLog", "json = " + requestHandler.getReceiveString());
                        if(requestHandler.getResponseCode() == 200) {
                            if(jsonObject.getInt("code") == 200) {
                                // Profile is the first element of the data array; an empty array
                                // throws here, and the catch below only logs it.
                                JSONObject profile = (JSONObject) jsonObject.getJSONArray("data").get(0);
                                AccountManager.saveId(act, String.format("%s", profile.getString("user_id")));
                                AccountManager.saveUserName(act, String.format("%s", profile.getString("username")));
                                AccountManager.saveQRCode(act, String.format("%s", profile.getString("user_qrcode")));
                                // Points are read as an int; every other field is stored as its
                                // string form.
                                AccountManager.savePoint(act, profile.getInt("current_point"));
                                AccountManager.savePhone(act, String.format("%s", profile.getString("phone")));
                                AccountManager.saveBirthday(act, String.format("%s", profile.getString("birthday")));
                                // Sex is stored as 0 only for the exact string "0"; any other
                                // value, including an empty one, is stored as 1.
                                if(String.format("%s", profile.getString("sex")).equals("0")) {
                                    AccountManager.saveSex(act, 0);
                                } else {
                                    AccountManager.saveSex(act, 1);
                                }
                                AccountManager.saveMail(act, String.format("%s", profile.getString("mail")));
                                AccountManager.saveCityId(act, String.format("%s", profile.getString("city_id")));
                                AccountManager.saveDistrictId(act, String.format("%s", profile.getString("district_id")));
                                AccountManager.saveCityName(act, String.format("%s", profile.getString("city_name")));
                                AccountManager.saveDistrictName(act, String.format("%s", profile.getString("district_name")));
                                AccountManager.saveAddress(act, String.format("%s", profile.getString("address")));
                                AccountManager.saveSubscribed(act, String.format("%s", profile.getString("is_subscribed")));
                                // Auto-login is switched on only after every profile field above
                                // has been stored, so a missing key throws before this line and
                                // leaves it unset.
                                AccountManager.saveEnableAutoLogin(act, true);
                                // Push registration is fired without waiting for its result; the
                                // navigation below happens right away.
                                requestRegistNotification();
                                // return to the page that asked for the login
                                if(MainTabActivity.getMainTab().loginPage.equals("point")){
                                    MainTabActivity.getMainTab().doOpenPoint();
                                } else if(MainTabActivity.getMainTab().loginPage.equals("coupon")){
                                    MainTabActivity.getMainTab().doOpenCoupon();
                                } else if(MainTabActivity.getMainTab().loginPage.equals("news")){
                                    MainTabActivity.getMainTab().doOpenNews();
                                } else {
                                    // Any loginPage other than the three named values opens the
                                    // user page.
                                    MainTabActivity.getMainTab().doOpenUser();
                                }
                            } else {
                                AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                                dialog.show();
                            }
                        } else {
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), jsonObject.getString("reason"), getString(R.string.yes), null, null, null);
                            dialog.show();
                        }
                    } catch (Exception err) {
                        Log.e("DevLog", "Get data error reason = " + err.toString());
                    }
                } else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    // Cancels only while still showing, since the dialog may already have been
                    // dismissed.
                    if(dialog.isShowing())
                        dialog.cancel();
                    // Retry reruns requestGetProfile with the stored token, without repeating the
                    // login.
                    AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            requestGetProfile();
                        }
                    });
                    dialog.show();
                }
            }
        });
        req.request(request);
    }

    /**
     * 註冊推播裝置
     */
    protected void requestRegistNotification() {
        // Uses the same named handler as the other requests but shows no progress dialog.
        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject request = new RequestObject();
        request.setUrl("https://member.example/member_api/system_info/api/doRegisterNotification.php");
        request.setMethod(RequestObject.METHOD.POST);
        request.addParameter("user_token", AccountManager.getToken(act));
        request.addParameter("device", "2");
        // Sends the login token with the push token kept in AccountManager; device and type are
        // sent as fixed strings.
        request.addParameter("token", AccountManager.getPushToken(act));
        request.addParameter("type", "1");
        req.addListener(new RequestCallback() {
            // Callback ignores every status, so a failed registration is neither reported nor
            // retried.
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
            }
        });
        req.request(request);
    }
}
