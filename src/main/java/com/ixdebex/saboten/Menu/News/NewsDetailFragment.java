/*
 * Shows one news message passed in through setData. viewDidAppear fills the logo, title, date
 * range and body from the message's fields, and sets the main tab toolbar for a sub-page with a
 * back button. When the message's status is 0, it posts the message id with the user token to mark
 * it read. Only a non-200 HTTP reply to that post is acted on, by showing the server's reason in
 * an alert.
 */
package com.ixdebex.saboten.Menu.News;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class NewsDetailFragment extends GHWFragment
{
    private static final String TAG = "DEVDEBUG"; // for log
    private Activity act = null;
    private AlertDialog dialog;
    private DataObject data = null;
    private ImageView imgLogo = null;
    private TextView textTitle = null;
    private TextView textTime = null;
    private TextView textDesc = null;
    private FrameLayout frameLogo = null;

    @Override
    protected void viewDidAppear(ViewGroup _contentView)
    {
        super.viewDidAppear(_contentView);
        this.fragmentBar.setVisibility(View.GONE);

        act = this.getActivity();

        imgLogo = (ImageView)_contentView.findViewById(R.id.img_logo);
        Glide.with(act).load(String.format("%s", data.getVariable("img").toString())).into(imgLogo);

        // When the img field is empty, the whole logo frame is hidden, so no blank image area sits
        // above the title.
        frameLogo = (FrameLayout) _contentView.findViewById(R.id.frame_logo);
        if(data.getVariable("img").toString().equals("")){
            frameLogo.setVisibility(View.GONE);
        }

        textTitle = (TextView)_contentView.findViewById(R.id.text_title);
        textTitle.setText(String.format("%s", data.getVariable("message_title").toString()));

        textTime = (TextView)_contentView.findViewById(R.id.text_time);
        // Start and end are joined by a tilde, the same format the list cells use.
        textTime.setText(String.format("%s~%s",data.getVariable("message_date_start").toString(), data.getVariable("message_date_end").toString()));

        textDesc = (TextView)_contentView.findViewById(R.id.text_desc);
        textDesc.setText(String.format("%s",data.getVariable("message_content").toString()));

        // The back button is shown here, while the list hides it, because this page is pushed on
        // top of the list.
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.news_title));

        // status arrives as a string. A value of 0 triggers the mark-read post and any other
        // number skips it; a non-numeric value makes parseInt throw.
        if(Integer.parseInt(data.getVariable("status").toString()) == 0)
            requestPostNewsReaded();

    }

    /**
     * Must be called before the fragment appears, because viewDidAppear reads every field from
     * data.
     */
    public void setData(DataObject _d){
        data = _d;
    }


    /**
     * The reply is inspected only for a non-200 HTTP code. On 200 nothing here changes, and the
     * list shows the new status after it fetches again when it reappears. Statuses other than
     * Finish, network failure included, are ignored.
     */
    protected void requestPostNewsReaded() {

        RequestHandler req = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject obj = new RequestObject();
        obj.setUrl("https://member.app.example/member_api/system_info/api/doReadMessage.php");

        obj.setMethod(RequestObject.METHOD.POST);
        // act is assigned in viewDidAppear before this method is called from there, so the token
        // lookup has a context.
        obj.addParameter("user_token", AccountManager.getToken(act));
        obj.addParameter("message_id",String.format("%s", data.getVariable("message_id").toString()));

        req.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler _handler, RequestCallback.RequestStatus _status){
                if(_status == RequestCallback.RequestStatus.Finish){
                    try {

                        // The error body is expected to be JSON with a reason field. If it isn't,
                        // the catch below only logs the exception.
                        if (_handler.getResponseCode() != 200) {
                            JSONObject jsonObject = new JSONObject(_handler.getReceiveString());
                            Constants.ErrorAlertDialog(act, getString(R.string.notice),jsonObject.getString("reason"), getString(R.string.yes), null, null, null).show();
                            return;
                        }

                    } catch (Exception e) {
                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }
                }

            }
        });
        req.request(obj);
    }


}
