/*
 * Shows the member's home screen: a name label, a QR code image and three buttons that each push a
 * further member screen. Each time the view appears, it clears the name and calls
 * requestGetProfile, which posts the stored user token. On a successful reply, the listener copies
 * the first profile record into AccountManager, then fills the name and QR image from the values
 * just stored. Server errors show the reply's reason, network failures offer a retry, and parse
 * failures are only logged.
 */
package com.ixdebex.saboten.Menu.Member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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

/**
 * Menu-Member Fragment
 * */
public class MemberFragment extends GHWFragment {
    /**
     * Captured in viewDidAppear and used as the context for dialogs, AccountManager and Glide.
     */
    private Activity act = null;
    private Button btnEdit = null;
    private Button btnRecord = null;
    private Button btnRight = null;
    private TextView textName = null;
    private ImageView imgQRCode = null;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        textName = view.findViewById(R.id.text_name);
        // Cleared so that no stale name shows before the profile reply arrives; it stays empty if
        // the request fails.
        textName.setText("");

        btnEdit = view.findViewById(R.id.btn_edit);
        btnEdit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                doEdit();
            }
        });

        btnRecord = view.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRecord();
            }
        });

        btnRight = view.findViewById(R.id.btn_rights);
        btnRight.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRight();
            }
        });

        imgQRCode = view.findViewById(R.id.img_qrcode);
        // Unlike the password screen, this one hides the toolbar back button as well as the user
        // button.
        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(false);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_title));

        // Runs on each appearance, so returning from a pushed screen refreshes both the stored
        // profile and the display.
        requestGetProfile();
    }

    private void doEdit() {
        // Each button creates a fresh screen on every tap, pairs it with its own layout and pushes
        // it onto the fragment activity's stack.
        MemberEditFragment f = (MemberEditFragment) new MemberEditFragment().setLayoutResourceId(R.layout.layout_member_edit);
        getFragmentActivity().pushFragment(f, true);
    }

    private void doRecord() {
        MemberRecordFragment f = (MemberRecordFragment) new MemberRecordFragment().setLayoutResourceId(R.layout.layout_member_record);
        getFragmentActivity().pushFragment(f, true);
    }

    private void doRight() {
        MemberRightFragment f = (MemberRightFragment) new MemberRightFragment().setLayoutResourceId(R.layout.layout_member_right);
        getFragmentActivity().pushFragment(f, true);
    }

    private AlertDialog dialog;
    protected void requestGetProfile(){
        // The progress dialog is created but not shown while the profile loads
        dialog = Constants.ProgressBar(act, getString(R.string.processing));

        RequestHandler handler = ((RequestHandler) Commander.instance().handlerWithName("ghw.request"));
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.example/member_app/system_info/api/doGetProfile.php");
        requestObject.setMethod(RequestObject.METHOD.POST);
        requestObject.addParameter("user_token", AccountManager.getToken(act));
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    try {
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        JSONObject obj = new JSONObject(requestHandler.getReceiveString());
                        if(requestHandler.getResponseCode() == 200){
                            // HTTP 200 together with JSON code 200 is the only path that saves
                            // anything; any other code or status shows the body's "reason".
                            if(obj.getInt("code") == 200) {
                                JSONArray dataArray = obj.getJSONArray("data");
                                // Only the first record is used. An empty array or a non-object
                                // element throws and is caught below, which leaves the previously
                                // stored profile untouched.
                                JSONObject data = (JSONObject)dataArray.get(0);
                                // Each getString or getInt throws if its key is missing. For
                                // example, a reply lacking "phone" saves the id, user name, QR
                                // code and point, then stops in the catch with the remaining
                                // fields unchanged.
                                AccountManager.saveId(act, String.format("%s", data.getString("user_id")));
                                AccountManager.saveUserName(act, String.format("%s", data.getString("username")));
                                AccountManager.saveQRCode(act, String.format("%s", data.getString("user_qrcode")));
                                AccountManager.savePoint(act, data.getInt("current_point"));
                                AccountManager.savePhone(act, String.format("%s", data.getString("phone")));
                                AccountManager.saveBirthday(act, String.format("%s", data.getString("birthday")));

                                String sex = data.getString("sex");
                                // Only the exact string "0" maps to 0; "1", "2" or an empty string
                                // all save 1.
                                if(sex.equals("0")){
                                    AccountManager.saveSex(act, 0);
                                } else {
                                    AccountManager.saveSex(act, 1);
                                }

                                AccountManager.saveMail(act, String.format("%s", data.getString("mail")));
                                AccountManager.saveCityId(act, String.format("%s", data.getString("city_id")));
                                AccountManager.saveDistrictId(act, String.format("%s", data.getString("district_id")));
                                AccountManager.saveCityName(act, String.format("%s", data.getString("city_name")));
                                AccountManager.saveDistrictName(act, String.format("%s", data.getString("district_name")));
                                AccountManager.saveAddress(act, String.format("%s", data.getString("address")));

                                // Stored as the raw string from the reply, not converted to a
                                // number or flag.
                                AccountManager.saveSubscribed(act, String.format("%s", data.getString("is_subscribed")));

                                // Reads back from AccountManager rather than from data, so the
                                // label shows exactly what was just saved.
                                textName.setText(String.format("%s", AccountManager.getUserName(act)));
                                // Hands the stored QR code string to Glide as the image source and
                                // loads it into the image view.
                                Glide.with(act).load(String.format("%s", AccountManager.getQRCode(act))).into(imgQRCode);
                            } else {
                                Constants.ErrorAlertDialog(act, getString(R.string.notice), obj.getString("reason"), getString(R.string.yes), null, null, null).show();
                            }
                        } else {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), obj.getString("reason"), getString(R.string.yes), null, null, null).show();
                        }
                    } catch(Exception e){
                        // Only logged; no dialog appears, and any fields saved before the failure
                        // stay saved.
                        Log.e("DevLog", "Get data error reason = "+e.toString());
                    }
                } else if (status == RequestStatus.NoNetworkConnection
                        || status == RequestStatus.Fail) {
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry sends the same token-only request again, which shows no
                            // progress dialog and registers another listener.
                            requestGetProfile();
                        }
                    }).show();
                }
            }
        });
        handler.request(requestObject);
    }
}
