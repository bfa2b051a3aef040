/*
 * Shows one coupon's details from a DataObject given through setData and lets the user redeem an
 * unused coupon with a store password. viewDidAppear fills the views and toolbar. Tapping the use
 * button on a status-0 coupon opens the password dialog, whose OK button calls
 * requestPostExchange. A successful exchange opens the done dialog, whose back button returns to
 * the root fragment. setData must run before the fragment appears, since data is read without a
 * null check, and act and the dialogs are fields shared across these steps.
 */
package com.ixdebex.saboten.Menu.Coupon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.dataobject.DataObject;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONObject;

public class CouponDetailFragment extends GHWFragment {
    private static final String TAG = "CASEYDEBUG";
    private Activity act = null;
    /**
     * Keys read from it: img_large, status, name, user_tip and coupon_id; status 0 means unused, 1
     * used, and any other value is shown as expired.
     */
    private DataObject data = null;
    private ImageView imgLogo = null;
    private TextView textPoint = null;
    private TextView textUsed = null;
    private Button btnUse = null;
    private TextView textName = null;
    private TextView textDesc = null;
    private AlertDialog dialog;

    private Dialog useDialog = null;
    private Dialog doneDialog = null;

    @Override
    protected void viewDidAppear(ViewGroup containerView) {
        super.viewDidAppear(containerView);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        imgLogo = (ImageView) containerView.findViewById(R.id.img_logo);
        Glide.with(act).load(String.format("%s", data.getVariable("img_large").toString())).into(imgLogo);
        textUsed = (TextView) containerView.findViewById(R.id.text_used);
        textPoint = (TextView) containerView.findViewById(R.id.text_point);
        textPoint.setVisibility(View.INVISIBLE);
        btnUse = (Button) containerView.findViewById(R.id.btn_use);
        btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // status is parsed on every tap; a non-numeric value throws NumberFormatException
                // inside the click handler.
                if (Integer.parseInt(data.getVariable("status").toString()) == 0){
                    doUse();
                }
            }
        });

        textName = (TextView) containerView.findViewById(R.id.text_name);
        textName.setText(String.format("%s", data.getVariable("name").toString()));
        textDesc = (TextView) containerView.findViewById(R.id.text_desc);
        // A tip whose text is the literal "null" is shown as blank.
        String desc = (data.getVariable("user_tip").toString().equals("null")) ? "" : String.format("%s", data.getVariable("user_tip").toString());
        textDesc.setText(desc);

        textUsed.setVisibility(View.INVISIBLE);
        // Example: status "1" sets the used background and the label "used"; "2" shows "expired";
        // "0" leaves the label hidden and lets the button open doUse.
        if (Integer.parseInt(data.getVariable("status").toString()) != 0) {
            btnUse.setBackgroundResource(R.mipmap.btn_coupon_used_bg);
            textUsed.setVisibility(View.VISIBLE);
            textUsed.setText( (Integer.parseInt(data.getVariable("status").toString()) == 1 ? "已使用" : "已過期" ));
        }
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.point_detail_title));
    }

    /**
     * Builds a titleless dialog with a transparent window from dialog_use. It stays open while the
     * request runs, so a failed exchange can be retried; it closes only on Cancel or after a
     * successful exchange.
     */
    private void doUse() {
        useDialog = new Dialog(act);
        useDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        useDialog.setContentView(R.layout.dialog_use);

        final EditText editPass = (EditText) useDialog.findViewById(R.id.edit_password);

        Button btnCancel = (Button) useDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useDialog.dismiss();
            }
        });
        Button btnOK = (Button) useDialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password shows a notice and sends nothing; whitespace alone counts as
                // non-empty.
                if (editPass.getText().toString().equals("")){
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.point_enter_password), getString(R.string.yes), null, null, null).show();
                } else {
                    requestPostExchange(editPass.getText().toString());
                }
            }
        });
        useDialog.show();
    }

    /**
     * Confirms the redemption ("coupon used successfully"); its back button closes the dialog and
     * then pops the fragment stack to its root.
     */
    private void doDone() {
        doneDialog = new Dialog(act);
        doneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doneDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        doneDialog.setContentView(R.layout.dialog_done);

        TextView textResult = (TextView) doneDialog.findViewById(R.id.text_result);
        textResult.setText(String.format("票券已成功使用！"));

        Button btnBack = (Button) doneDialog.findViewById(R.id.btn_back);
        btnBack.setBackgroundResource(R.mipmap.btn_coupon_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneDialog.dismiss();
                getFragmentActivity().popFragmentToRoot();
            }
        });
        doneDialog.show();
    }

    public void setData(DataObject d) {
        data = d;
    }

    /**
     * Opens a progress dialog, then POSTs user_token, store_password and coupon_id through the
     * handler registered under "ghw.request". A new listener is added to that shared handler on
     * every call, including retries.
     */
    protected void requestPostExchange(final String password) {
        dialog = Constants.ProgressBar(act, getString(R.string.processing));
        dialog.show();
        RequestHandler requestHandle = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject requestObj = new RequestObject();
        requestObj.setUrl("https://member.rewards-portal.example/rewards/system_info/api/doExchangeCoupon.php");
        requestObj.setMethod(RequestObject.METHOD.POST);
        requestObj.addParameter("user_token", AccountManager.getToken(act));
        requestObj.addParameter("store_password", password);
        requestObj.addParameter("coupon_id", String.format("%s", data.getVariable("coupon_id").toString()));
        requestHandle.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestStatus requestStatus) {
                // The body is parsed as JSON before any status check, so a non-JSON body throws
                // and is only logged. Both the HTTP status and the JSON "code" must be 200. For
                // example, HTTP 200 with {"code":403,...} shows the "reason" text and keeps the
                // password dialog open.
                if (requestStatus == RequestStatus.Finish) {
                    try {
                        if (dialog.isShowing())
                            dialog.cancel();
                        JSONObject response = new JSONObject(handler.getReceiveString());
                        if (handler.getResponseCode() != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), response.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }
                        if (response.getInt("code") != 200) {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), response.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }
                        // The done dialog opens before the password dialog is dismissed, so both
                        // are on screen briefly.
                        doDone();
                        useDialog.dismiss();

                    } catch (Exception e) {
                        Log.e("Casey", "Get data error reason = " + e.toString());
                    }
                } else if (requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {
                    if (dialog.isShowing())
                        dialog.cancel();
                    // Retry calls requestPostExchange again with the same password, which shows a
                    // fresh progress dialog and resends the request.
                    Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPostExchange(password);
                        }
                    }).show();
                }
            }
        });
        requestHandle.request(requestObj);
    }
}
