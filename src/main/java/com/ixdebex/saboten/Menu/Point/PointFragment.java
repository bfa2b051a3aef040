/*
 * Root screen of the points section. It wires three buttons that push the how-to, exchange list
 * and record fragments, shows a processing placeholder, and posts the user token to fetch the
 * current balance. On a successful reply, parseJSON fills in the balance, validity range and
 * expiring points, and saves the balance through AccountManager. PointDetailFragment reads that
 * saved balance before allowing an exchange. The period and note texts stay invisible until a
 * reply parses fully.
 */
package com.ixdebex.saboten.Menu.Point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.Constants;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.Member.MemberRecordFragment;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.Commander;
import com.solritia.android.framework.request.RequestCallback;
import com.solritia.android.framework.request.RequestHandler;
import com.solritia.android.framework.request.RequestObject;
import com.solritia.android.framework.ui.GHWFragment;

import org.json.JSONObject;

public class PointFragment extends GHWFragment {

    private static final String TAG = "DEVDEBUG";

    private Activity act = null;

    private TextView textPoint = null;
    private TextView textTime = null;
    private TextView textPeriod = null;
    private TextView textNote = null;
    private Button btnHow = null;
    private Button btnExchange = null;
    private Button btnRecord = null;

    /**
     * Progress dialog for the balance request. The callback cancels it before handling the result.
     */
    private AlertDialog dialog;

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();

        textPoint = (TextView)view.findViewById(R.id.text_point);
        textTime = (TextView)view.findViewById(R.id.text_time);
        textPeriod = (TextView)view.findViewById(R.id.text_period);
        textNote = (TextView)view.findViewById(R.id.text_note);

        btnHow = (Button)view.findViewById(R.id.btn_how);
        btnHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each button builds a fresh fragment with its own layout and pushes it.
                // PointActivity's Back handling pops these while more than one entry is on the
                // stack.
                PointHowFragment fragment = (PointHowFragment)new PointHowFragment().setLayoutResourceId(R.layout.layout_point_how);

                getFragmentActivity().pushFragment(fragment, true);
            }
        });

        btnExchange = (Button)view.findViewById(R.id.btn_exchange);
        btnExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PointListFragment fragment = (PointListFragment)new PointListFragment().setLayoutResourceId(R.layout.layout_point_list);

                getFragmentActivity().pushFragment(fragment, true);
            }
        });

        btnRecord = (Button)view.findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MemberRecordFragment fragment = (MemberRecordFragment)new MemberRecordFragment().setLayoutResourceId(R.layout.layout_member_record);

                getFragmentActivity().pushFragment(fragment, true);
            }
        });

        // Placeholder text shown while loading. parseJSON replaces it with the date range.
        textTime.setText("資料處理中");
        textTime.setVisibility(View.VISIBLE);

        // INVISIBLE keeps these views' space in the layout, so nothing shifts when parseJSON
        // reveals them.
        textPeriod.setVisibility(View.INVISIBLE);
        textNote.setVisibility(View.INVISIBLE);

        // Called from viewDidAppear, so each call refetches the balance.
        requestGetCurrentPoint();

        // The root screen hides the toolbar back button, while pushed screens such as
        // PointDetailFragment show it.
        MainTabActivity.getMainTab().showToolbarBackBtn(false);
        MainTabActivity.getMainTab().showToolbarUserBtn(true);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.point_title));
    }

    protected void requestGetCurrentPoint(){

        dialog = Constants.ProgressBar(act, getString(R.string.loading));
        dialog.show();

        RequestHandler request = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.store.example/portal/system_info/api/getCurrentPoint.php");
        object.setMethod(RequestObject.METHOD.POST);
        object.addParameter("user_token", AccountManager.getToken(act));
        request.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler request, RequestStatus status) {

                if (status == RequestStatus.Finish) {

                    try {

                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }

                        JSONObject json = null;

                        // The body is parsed before the status check, so an error reply must be
                        // JSON with a reason. Otherwise the exception is only logged.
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

                            // Success needs HTTP 200 and a body code of 200. Anything else shows
                            // the server's reason text.
                            if (json.getInt("code") != 200) {

                                Constants.ErrorAlertDialog(act,
                                        getString(R.string.notice),
                                        json.getString("reason"),
                                        getString(R.string.yes),
                                        null,
                                        null,
                                        null).show();

                            }else{

                                // parseJSON parses the body again and reads its data object.
                                parseJSON(request.getReceiveString());
                            }
                        }

                    } catch (Exception e) {

                        Log.e("Dev", "Get data error reason = " + e.toString());
                    }

                } else if (status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {

                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                    // Retry reruns the whole request, including a new progress dialog.
                    Constants.ErrorAlertDialog(act,
                            getString(R.string.notice),
                            getString(R.string.check_network),
                            getString(R.string.cancel),
                            getString(R.string.retry),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    requestGetCurrentPoint();
                                }
                            }).show();
                }
            }
        });
        request.request(object);
    }

    /**
     * Expects a data object with current_point, point_date_start, point_date_end,
     * current_period_date and current_period_points. A missing key throws and is caught below,
     * leaving the views after that step unchanged.
     */
    protected void parseJSON(String jsonString){

        try {

            JSONObject obj = new JSONObject(jsonString);

            JSONObject data = obj.getJSONObject("data");

            textPoint.setText(data.getString("current_point"));
            // Uniform autosize lets the balance shrink to fit its view. The next call replaces the
            // default bounds with 20 to 80 sp in 1 sp steps.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(textPoint, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    textPoint,
                    20,
                    80,
                    1,
                    TypedValue.COMPLEX_UNIT_SP);

            // The range is shown as start~end, e.g. start "S" and end "E" give "S~E".
            textTime.setText(String.format("%s~%s", data.getString("point_date_start"), data.getString("point_date_end")));

            // The balance is shown first and parsed afterwards. Text such as "12.5" throws here,
            // so the count is not saved and the later views stay hidden.
            int current_point = Integer.parseInt(data.getString("current_point"));

            // The saved count is what PointDetailFragment compares an item's cost against.
            AccountManager.savePoint(act, current_point);

            // Shows the date and number of points that expire in the current period.
            textPeriod.setText(String.format("%s到期點數：%s點", data.getString("current_period_date"), data.getString("current_period_points")));

            // The views are revealed only after every field above has been read, so any failure
            // keeps the period and note hidden.
            textTime.setVisibility(View.VISIBLE);
            textPeriod.setVisibility(View.VISIBLE);
            textNote.setVisibility(View.VISIBLE);

        }catch(Exception e){

            Log.e(TAG, "parse json data error reason = " + e.toString());
        }
    }
}
