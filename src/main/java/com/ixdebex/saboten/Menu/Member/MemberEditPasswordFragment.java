/*
 * Lets a signed-in member change their password from a form of three text fields. Tapping the
 * change button runs doChange, which checks the fields locally and only then calls
 * requestPostPasswordChange. That method shows a progress dialog and posts the stored user token
 * with the old and new passwords. A listener then handles the reply: it closes the progress dialog
 * and reports the outcome. After a success reply is acknowledged, the screen pops back to the root
 * fragment.
 */
package com.ixdebex.saboten.Menu.Member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * Menu-Member-Edit-Password Fragment
 * */
public class MemberEditPasswordFragment extends GHWFragment {
    /**
     * Set in viewDidAppear and used as the context for every dialog and for reading the token; it
     * stays null until the view has appeared.
     */
    private Activity act = null;
    private EditText editOldpass = null;
    private EditText editNewPass = null;
    private EditText editNewPass2 = null;
    private Button btnChange = null;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        editOldpass = view.findViewById(R.id.edit_oldPass);
        editNewPass = view.findViewById(R.id.edit_newPass);
        editNewPass2 = view.findViewById(R.id.edit_newPass2);

        btnChange = view.findViewById(R.id.btn_change);
        btnChange.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                doChange();
            }
        });
        // Shows the toolbar back button and hides the user button while this form is on screen.
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(false);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_fixpass_title));
    }

    /**
     * Checks run in a fixed order, and only the first failing one is reported: old password empty,
     * new password empty, confirmation empty, then new and confirmation differing. The emptiness
     * tests compare exactly with the empty string, so a field holding only spaces passes.
     */
    private void doChange() {
        if(editOldpass.getText().toString().equals("")){
            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_oldpass_check), getString(R.string.yes), null, null, null).show();
        } else if(editNewPass.getText().toString().equals("")){
            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_newpass_check), getString(R.string.yes), null, null, null).show();
        } else if(editNewPass2.getText().toString().equals("")){
            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_newpass_conform), getString(R.string.yes), null, null, null).show();
        } else if(!editNewPass.getText().toString().equals(editNewPass2.getText().toString())){
            // Reached for new "Abc1" with confirmation "abc1", because the comparison above is
            // exact and case-sensitive with no trimming.
            Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_newpass_confirm_check), getString(R.string.yes), null, null, null).show();
        } else {
            // Reached only when all four checks pass; otherwise no request is sent.
            requestPostPasswordChange();
        }
    }

    /**
     * Holds the progress dialog for the request in flight; each call reassigns it, retries
     * included.
     */
    private AlertDialog dialog;
    protected void requestPostPasswordChange(){
        dialog = Constants.ProgressBar(act, getString(R.string.processing));
        dialog.show();

        RequestHandler handler = ((RequestHandler) Commander.instance().handlerWithName("ghw.request"));
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl("https://member.example/member_app/system_info/api/doFixPassword.php");
        requestObject.setMethod(RequestObject.METHOD.POST);
        // Only the old and new passwords are added; the confirmation field is checked locally and
        // is not sent.
        requestObject.addParameter("user_token", AccountManager.getToken(act));
        requestObject.addParameter("old_password", editOldpass.getText().toString());
        requestObject.addParameter("new_password", editNewPass.getText().toString());
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    try {
                        // The progress dialog is closed before parsing, so it does not stay up
                        // when the body is not valid JSON and the catch below takes over.
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        JSONObject obj = new JSONObject(requestHandler.getReceiveString());
                        // A non-200 HTTP status still has its body parsed and its "reason" shown.
                        // On HTTP 200, the JSON "code" field decides between the success message
                        // and the server's reason.
                        if(requestHandler.getResponseCode() == 200){
                            if(obj.getInt("code") == 200) {
                                Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_pass_fixed), getString(R.string.yes), null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Pops the whole pushed stack, not just this screen, once
                                        // the success message is acknowledged.
                                        getFragmentActivity().popFragmentToRoot();
                                    }
                                }, null).show();
                            } else {
                                Constants.ErrorAlertDialog(act, getString(R.string.notice), obj.getString("reason"), getString(R.string.yes), null, null, null).show();
                            }
                        } else {
                            Constants.ErrorAlertDialog(act, getString(R.string.notice), obj.getString("reason"), getString(R.string.yes), null, null, null).show();
                        }
                    } catch(Exception e){
                        // Invalid JSON or a missing "code" or "reason" key ends here: the error is
                        // only logged and no dialog appears.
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
                            // Retry builds a fresh request from the current field contents and
                            // shows a new progress dialog.
                            requestPostPasswordChange();
                        }
                    }).show();
                }
            }
        });
        handler.request(requestObject);
    }
}
