/*
 * Shows one redeemable item from the DataObject given through setData, and runs its redemption.
 * When the view appears, the logo, point cost, name and tip are filled from that data. The use
 * button checks the cost against the count stored in AccountManager, then opens a password dialog
 * whose OK button posts the exchange request. On success the result dialog is shown, the password
 * dialog is dismissed, and the result dialog's back button returns to the root fragment. setData
 * must be called before the view appears, because every view step reads data.
 */
package com.ixdebex.saboten.Menu.Point;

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

public class PointDetailFragment extends GHWFragment {

    private static final String TAG = "DEVDEBUG";

    private Activity act = null;
    private DataObject data = null;

    private ImageView imgLogo = null;
    private TextView textPoint = null;
    private Button btnUse = null;
    private TextView textName = null;
    private TextView textDesc = null;

    /**
     * Password dialog built by doUse. It is kept as a field so the request callback can dismiss it
     * on success.
     */
    private Dialog useDialog = null;

    /**
     * Result dialog built by doDone. The field lets its own back button dismiss it.
     */
    private Dialog doneDialog = null;

    /**
     * Progress dialog for the exchange request. It is cancelled when the request finishes or
     * fails.
     */
    private AlertDialog dialog;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);

        fragmentBar.setVisibility(View.GONE);

        act = getActivity();

        imgLogo = (ImageView)view.findViewById(R.id.img_logo);
        // Glide loads the text of the img_large entry as the image source, asynchronously, into
        // imgLogo.
        Glide.with(act).load(String.format("%s", data.getVariable("img_large").toString())).into(imgLogo);

        textPoint = (TextView)view.findViewById(R.id.text_point);
        textPoint.setText(String.format("%s 點", data.getVariable("point").toString()));

        btnUse = (Button)view.findViewById(R.id.btn_use);
        btnUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cost is parsed from the point entry's text, e.g. "150" gives 150. Text that
                // is not an integer throws NumberFormatException inside this handler.
                int use_point = Integer.parseInt(data.getVariable("point").toString());

                // Compares against the count PointFragment saved after loading the balance. E.g.
                // stored 100 and cost 150 shows the shortage alert, and no password dialog opens.
                if(AccountManager.getPoint(act) < use_point){

                    Constants.ErrorAlertDialog(act,
                            getString(R.string.notice),
                            "點數不足，無法兌換",
                            getString(R.string.yes),
                            null,
                            null,
                            null).show();

                }else{

                    doUse();
                }
            }
        });

        textName = (TextView)view.findViewById(R.id.text_name);
        textName.setText(String.format("%s", data.getVariable("name").toString()));

        textDesc = (TextView)view.findViewById(R.id.text_desc);
        // A tip whose text is the literal "null" is shown as empty. Any other text is shown
        // unchanged.
        String desc_text = String.format("%s", data.getVariable("user_tip").toString().equals("null")?"":String.format("%s", data.getVariable("user_tip").toString()));
        textDesc.setText(desc_text);

        // The detail screen shows the toolbar back button, while the root PointFragment hides it.
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.point_detail_title));
    }

    /**
     * Builds a new password dialog on each call and stores it in useDialog, replacing any earlier
     * reference.
     */
    private void doUse(){

        useDialog = new Dialog(act);
        useDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the dialog_use layout's own views visible.
        useDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        useDialog.setContentView(R.layout.dialog_use);

        final EditText editPass = (EditText)useDialog.findViewById(R.id.edit_password);

        Button btnCancel = (Button)useDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                useDialog.dismiss();
            }
        });

        Button btnOk = (Button)useDialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input shows a prompt and keeps the dialog open. Whitespace-only text
                // counts as non-empty and is sent.
                if(editPass.getText().toString().equals("")){

                    Constants.ErrorAlertDialog(act,
                            getString(R.string.notice),
                            getString(R.string.point_enter_password),
                            getString(R.string.yes),
                            null,
                            null,
                            null).show();
                }else{

                    // The password dialog stays open while the request runs; only the success
                    // branch dismisses it.
                    requestPostExchange(editPass.getText().toString());
                }
            }
        });

        useDialog.show();
    }

    /**
     * The deducted amount shown comes from the item's point entry, not from the server reply.
     */
    private void doDone(){

        doneDialog = new Dialog(act);
        doneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doneDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        doneDialog.setContentView(R.layout.dialog_done);

        TextView textResult = (TextView)doneDialog.findViewById(R.id.text_result);
        textResult.setText(String.format("已從您的點數扣除 %s 點", data.getVariable("point").toString()));

        Button btnBack = (Button)doneDialog.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doneDialog.dismiss();

                // After closing the dialog, the fragment stack is popped back to its root.
                getFragmentActivity().popFragmentToRoot();
            }
        });

        doneDialog.show();
    }

    /**
     * Stores the DataObject reference that every view and request step in this fragment reads.
     */
    public void setData(DataObject d){

        data = d;
    }

    /**
     * Posts the user token, the entered password and the item's product_id. The password is final
     * so the retry listener can resend the same value.
     */
    protected void requestPostExchange(final String password){

        dialog = Constants.ProgressBar(act, getString(R.string.processing));
        dialog.show();

        RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.store.example/portal/system_info/api/doExchangePoint.php");
        object.setMethod(RequestObject.METHOD.POST);
        object.addParameter("user_token", AccountManager.getToken(act));
        object.addParameter("store_password", password);
        object.addParameter("product_id", String.format("%s", data.getVariable("product_id").toString()));
        request.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler request, RequestStatus status) {

                // Finish means a reply arrived. The HTTP status and the JSON code field are then
                // checked separately.
                if (status == RequestStatus.Finish) {

                    try {

                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }

                        JSONObject json = null;

                        // The body is parsed before any status check, so even an error reply must
                        // be JSON carrying a reason. A body that is not JSON throws and is only
                        // logged.
                        json = new JSONObject(request.getReceiveString());

                        if (request.getResponseCode() != 200) {

                            Constants.ErrorAlertDialog(act,
                                    getString(R.string.notice),
                                    json.getString("reason"),
                                    getString(R.string.yes),
                                    null,
                                    null,
                                    null).show();

                        } else {

                            // Both the HTTP status and the body code must be 200. E.g. HTTP 200
                            // with code 403 still shows the reason alert.
                            if (json.getInt("code") != 200) {

                                Constants.ErrorAlertDialog(act,
                                        getString(R.string.notice),
                                        json.getString("reason"),
                                        getString(R.string.yes),
                                        null,
                                        null,
                                        null).show();

                            }else{

                                // The done dialog opens first, then the password dialog is
                                // dismissed.
                                doDone();
                                useDialog.dismiss();
                            }
                        }

                    } catch (Exception e) {

                        // A JSON or missing-key error ends here with only a log line. The progress
                        // dialog was already cancelled above.
                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }

                } else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {

                    // On a network failure, the progress dialog is cancelled and a retry is
                    // offered. Retry reruns this method with the same password and shows a fresh
                    // progress dialog.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                    Constants.ErrorAlertDialog(act,
                            getString(R.string.notice),
                            getString(R.string.check_network),
                            getString(R.string.cancel),
                            getString(R.string.retry),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    requestPostExchange(password);
                                }
                            }).show();
                }
            }
        });
        request.request(object);
    }
}
