/*
 * Shows and edits the signed-in member's profile: on appearing it fills the form from the values
 * AccountManager holds and loads the city and district list from the server into arr_data. The
 * address button chains a city picker and a district picker over that list and keeps the choice in
 * the city_ and district_ fields. The sex picker and the subscribe checkbox change only local
 * state. Saving checks name and mail, posts the form, and on success fetches the profile again,
 * writes the returned fields back to AccountManager and pops to the root fragment. Each request
 * shows a progress dialog held in the shared dialog field and offers a retry when the network
 * fails.
 */
package com.ixdebex.saboten.Menu.Member;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberEditFragment extends GHWFragment {

    private static final String TAG = "APPDEBUG";
    private Activity act = null;
    /**
     * One DataObject per city from parseCities, with string values under city_id and city_name and
     * a List of DataObject under districts; it is empty until the city request succeeds.
     */
    private List<DataObject> arr_data = new ArrayList<>();
    private TextView textName = null;
    private TextView textPhone = null;
    private TextView textBirthday = null;
    private TextView textPassword = null;
    private TextView textMail = null;
    private TextView textAddress = null;
    private EditText editName = null;
    private EditText editPhone = null;
    private EditText editMail = null;
    private EditText editAddress = null;
    private EditText editBirthday = null;
    private EditText editSex = null;
    private Button btnCall = null;
    private Button btnSubscribed = null;
    private Button btnSave = null;
    private Button btnPassword = null;
    private Button btnAddress = null;
    private Button btnSex = null;
    /**
     * Working address selection, seeded from AccountManager in viewDidAppear, changed by the two
     * pickers and sent as-is by requestPostSaveProfile.
     */
    private String city_id = "";
    private String city_name = "";
    private String district_id = "";
    private String district_name = "";
    /**
     * Local subscribe state, flipped by doCheck and sent as "1" or "0" on save.
     */
    private Boolean subscribed = false;
    /**
     * Kept in a field so the cancel button and the permission callback can dismiss the same
     * dialog.
     */
    private Dialog callDialog = null;
    /**
     * Progress dialog of the most recent request; each request method replaces it, and its
     * callback cancels whatever this field holds when the request ends.
     */
    private AlertDialog dialog;

    @Override
    protected void viewDidAppear(ViewGroup viewGroup){
        super.viewDidAppear(viewGroup);
        fragmentBar.setVisibility(View.GONE);
        // Must be set before requestGetCities, because that method and every callback pass act to
        // the dialogs they build.
        act = getActivity();
        requestGetCities();
        textName = viewGroup.findViewById(R.id.text_name);
        textPhone = viewGroup.findViewById(R.id.text_phone);
        textBirthday = viewGroup.findViewById(R.id.text_birthday);
        textPassword = viewGroup.findViewById(R.id.text_password);
        textMail = viewGroup.findViewById(R.id.text_mail);
        textAddress = viewGroup.findViewById(R.id.text_address);
        textAddress.setText(String.format("%s%s", AccountManager.getCityName(act), AccountManager.getDistrictName(act)));
        textAddress.setTextColor(getResources().getColor(R.color.MainBlack));

        // The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N),
        // so older releases use the one-argument form. Both branches give the same labels: dark
        // label text followed by a red asterisk that marks a required field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textPhone.setText(Html.fromHtml("<font color=#242424>手&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;機</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textBirthday.setText(Html.fromHtml("<font color=#242424>生&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;日</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textPassword.setText(Html.fromHtml("<font color=#242424>密&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;碼</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textMail.setText(Html.fromHtml("<font color=#242424>E-mail</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>"));
            textPhone.setText(Html.fromHtml("<font color=#242424>手&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;機</font><font color=#cc0029>*</font>"));
            textBirthday.setText(Html.fromHtml("<font color=#242424>生&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;日</font><font color=#cc0029>*</font>"));
            textPassword.setText(Html.fromHtml("<font color=#242424>密&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;碼</font><font color=#cc0029>*</font>"));
            textMail.setText(Html.fromHtml("<font color=#242424>E-mail</font><font color=#cc0029>*</font>"));
        }

        // Copying the stored address into the working fields means a save made without opening the
        // picker sends the stored city and district back unchanged.
        city_id = AccountManager.getCityId(act);
        city_name = AccountManager.getCityName(act);
        district_id = AccountManager.getDistrictId(act);
        district_name = AccountManager.getDistrictName(act);
        editName = viewGroup.findViewById(R.id.edit_name);
        editName.setText(AccountManager.getUserName(act));
        editPhone = viewGroup.findViewById(R.id.edit_phone);
        editPhone.setText(AccountManager.getPhone(act));
        // Phone and birthday are shown locked in the lock colour, and neither is among the
        // parameters of requestPostSaveProfile, so this screen cannot change them.
        editPhone.setEnabled(false);
        editPhone.setTextColor(getResources().getColor(R.color.MainLock));
        editBirthday = viewGroup.findViewById(R.id.edit_birthday);
        editBirthday.setText(AccountManager.getBirthday(act));
        editBirthday.setEnabled(false);
        editBirthday.setTextColor(getResources().getColor(R.color.MainLock));
        editSex = viewGroup.findViewById(R.id.edit_sex);
        // A stored sex of 1 shows 女 and any other value shows 男; requestPostSaveProfile maps the
        // text back with 男 giving "0" and anything else giving "1".
        editSex.setText((AccountManager.getSex(act)==1)?"女": "男");
        editMail = viewGroup.findViewById(R.id.edit_mail);
        editMail.setText(AccountManager.getMail(act));
        editAddress = viewGroup.findViewById(R.id.edit_address);
        editAddress.setText(AccountManager.getAddress(act));
        // Any stored value other than "0" counts as subscribed, so "1" and "2" both tick the box.
        subscribed = !AccountManager.getSubscribed(act).equals("0");

        btnCall = viewGroup.findViewById(R.id.btn_call);
        btnCall.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                doCall();
            }
        });

        btnSubscribed = viewGroup.findViewById(R.id.btn_subscribed);
        btnSubscribed.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                doCheck();
            }
        });
        // The checkbox image starts from the stored state; after this, doCheck keeps image and
        // flag in step.
        btnSubscribed.setBackgroundResource(subscribed?R.mipmap.img_checkbox_active:R.mipmap.img_checkbox);

        btnSave = viewGroup.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        btnPassword = viewGroup.findViewById(R.id.btn_password);
        btnPassword.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                doPassword();
            }
        });

        btnAddress = viewGroup.findViewById(R.id.btn_address);
        btnAddress.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showCitiesDialog();
            }
        });

        btnSex = viewGroup.findViewById(R.id.btn_sex);
        btnSex.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        // Shows the back button and hides the user button while this screen is on top.
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(false);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_edit_title));
    }

    /**
     * Shows a loading spinner, posts to the city list endpoint with no parameters and, on a 200
     * reply, fills arr_data through parseCities. On no connection or failure it closes the spinner
     * and shows an alert whose retry button calls this method again, which builds a fresh spinner
     * and request.
     */
    protected void requestGetCities(){
        dialog = Constants.ProgressBar(act,getString(R.string.loading));
        dialog.show();

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.shop.example/member_app/system_info/api/getCities.php");
        object.setMethod(RequestObject.METHOD.POST);
        handler.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler request, RequestStatus status) {
                if (status == RequestStatus.Finish){
                    try{
                        // Inside this callback, dialog is the field, so it cancels the spinner
                        // created by the request that is running now.
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        // Only a 200 reply is parsed; any other code just closes the spinner and
                        // leaves arr_data as it was, which is empty on first load, so the city
                        // picker would list nothing.
                        if (request.getResponseCode() == 200){
                            parseCities(request.getReceiveString());
                        }
                    }catch (Exception e){
                        Log.e("AppLog","Get data error reason = "+e.toString());
                    }

                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail){
                    // This dialog is still the field, because the local AlertDialog below is not
                    // declared until the next statement.
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestGetCities();
                        }
                    });
                    dialog.show();
                }
            }
        });
        handler.request(object);
    }

    /**
     * Rebuilds arr_data from a JSON array of cities, each holding city_id, city_name and a
     * districts array of district_id and district_name. For example,
     * [{"city_id":"1","city_name":"A","districts":[{"district_id":"10","district_name":"B"}]}]
     * gives one city DataObject whose districts list holds one entry. A missing key or a body that
     * is not an array throws; the error is logged, and cities parsed before the bad entry stay in
     * arr_data.
     */
    protected void parseCities(String json){
        try{
            // Clearing first stops a retried or repeated load from adding the same cities twice.
            arr_data.clear();
            JSONArray array = new JSONArray(json);

            List<String> fields = Arrays.asList("city_id","city_name","districts");
            List<String> sub_fields = Arrays.asList("district_id","district_name");
            for(int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                DataObject data = new DataObject();
                for (String field : fields) {
                    if(field.equals("districts")){
                        List<DataObject> districts = new ArrayList<>();
                        districts.clear();
                        JSONArray array_sub = object.getJSONArray(field);
                        for(int j = 0; j < array_sub.length(); j++) {
                            JSONObject object_sub = array_sub.getJSONObject(j);
                            DataObject data_sub = new DataObject();
                            for (String sub_field: sub_fields) {
                                data_sub.setVariable(sub_field, object_sub.getString(sub_field));
                            }
                            districts.add(data_sub);
                        }
                        data.setVariable(field, districts);
                    }else{
                        data.setVariable(field, object.getString(field));
                    }
                }
                arr_data.add(data);
            }
            Log.e(TAG, "arr_data count = " + arr_data.size());
        }catch (Exception e){
            Log.e(TAG,"parse json data error reason = " + e.toString());
        }
    }

    /**
     * Builds parallel id and name arrays from arr_data in one loop, so the tapped index picks
     * matching entries from both. Picking a city goes straight on to the district picker.
     * Dismissing this first dialog leaves the working fields and the label untouched.
     */
    private void showCitiesDialog(){
        List<String> ids = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        for (DataObject object : arr_data){
            ids.add(object.getVariable("city_id").toString());
            cities.add(object.getVariable("city_name").toString());
        }
        final String[] id = ids.toArray(new String[ids.size()]);
        final String[] city = cities.toArray(new String[cities.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_city_check));
        builder.setItems(city, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                // city_id has to be set before showDistrictsDialog runs, since that method lists
                // only the districts of the city whose id equals this field.
                city_id = id[index];
                city_name = city[index];
                showDistrictsDialog();
            }
        });
        builder.show();
    }

    /**
     * Lists the districts of the city in city_id, using parallel arrays filled in the same inner
     * loop so id[index] and district[index] belong together. If no city matches, both arrays are
     * empty and the dialog shows no items.
     */
    private void showDistrictsDialog(){
        List<String> ids = new ArrayList<>();
        List<String> districts = new ArrayList<>();
        for (DataObject object : arr_data){
            if(object.getVariable("city_id").toString().equals(city_id)){
                List<DataObject> array_sub = (List<DataObject>) object.getVariable("districts");
                for (DataObject object_sub : array_sub){
                    ids.add(object_sub.getVariable("district_id").toString());
                    districts.add(object_sub.getVariable("district_name").toString());
                }
            }
        }
        final String[] id = ids.toArray(new String[districts.size()]);
        final String[] district = districts.toArray(new String[districts.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_district_check));
        builder.setItems(district, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                district_id = id[index];
                district_name = district[index];
                // Only the label and the working fields change here; nothing reaches the server
                // until doSave.
                textAddress.setText(String.format("%s%s", city_name, district_name));
                textAddress.setTextColor(getResources().getColor(R.color.MainBlack));
            }
        });
        // Needed because city_id and city_name were already overwritten by the city picker;
        // without this, a save after cancelling would send the new city with the old district.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // No district picked: fall back to the stored city and district, on the label too
                city_id = AccountManager.getCityId(act);
                city_name = AccountManager.getCityName(act);
                district_id = AccountManager.getDistrictId(act);
                district_name = AccountManager.getDistrictName(act);
                textAddress.setText(String.format("%s%s", city_name, district_name));
            }
        });
        builder.show();
    }

    /**
     * Writes the chosen character straight into editSex; requestPostSaveProfile reads that text to
     * set the male parameter.
     */
    private void showSexDialog(){
        final String[] sexes = new String[] {"女","男"};
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_sex_check));
        builder.setItems(sexes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                editSex.setText(sexes[index]);
            }
        });
        builder.show();
    }

    /**
     * Opens a custom untitled dialog with a transparent window background. Cancel dismisses it. OK
     * starts an ACTION_CALL intent only once the CALL_PHONE permission is available.
     */
    private void doCall(){
        callDialog = new Dialog(act);
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        callDialog.setContentView(R.layout.dialog_call);
        Button cancel = callDialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                callDialog.dismiss();
            }
        });
        Button ok = callDialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // When checkPermissions returns true the call is placed at once. Otherwise the
                // listener's onPermissionGranted does the same later, and a denial does nothing,
                // leaving the dialog open.
                if(MainTabActivity.getMainTab().checkPermissions(new String[]{Manifest.permission.CALL_PHONE}, new MainTabActivity.OnPermissionListener(){
                    @Override
                    public void onPermissionGranted() {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000000"));
                        act.startActivity(intent);
                        callDialog.dismiss();
                    }
                    @Override
                    public void onPermissionDenied() {

                    }
                })){
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000000"));
                    act.startActivity(intent);
                    callDialog.dismiss();
                }
            }
        });
        callDialog.show();
    }

    /**
     * Flips the flag and swaps the checkbox image to match; the change is only sent when the form
     * is saved.
     */
    private void doCheck(){
        subscribed = !subscribed;
        btnSubscribed.setBackgroundResource(subscribed?R.mipmap.img_checkbox_active:R.mipmap.img_checkbox);
    }

    /**
     * Opens the password screen as a separate fragment with its own layout; this screen does not
     * change the password itself.
     */
    private void doPassword(){
        MemberEditPasswordFragment fragment = (MemberEditPasswordFragment)new MemberEditPasswordFragment().setLayoutResourceId(R.layout.layout_member_password);
        getFragmentActivity().pushFragment(fragment, true);
    }

    /**
     * Checks run in order and the first failure shows its own alert and stops. Only an exactly
     * empty name is rejected, so a name of spaces passes.
     */
    private void doSave(){
        if(editName.getText().toString().equals("")){
            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_name_check), getString(R.string.yes), null, null, null);
            dialog.show();
        }else if(editMail.getText().toString().equals("")){
            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_mail_check), getString(R.string.yes), null, null, null);
            dialog.show();
        }else if(!isValidEmail(editMail.getText().toString().trim().replace(" ",""))){
            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_mail_format_check), getString(R.string.yes), null, null, null);
            dialog.show();
        }else{
            requestPostSaveProfile();
        }
    }

    /**
     * False for null or empty text, otherwise the result of matching the whole text against
     * Android's built-in email pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Posts the user token with the form values and the working address fields. On 200 it shows a
     * success alert whose listener calls requestGetProfile to reload the stored profile. On any
     * other code it shows the reason field of the JSON body. Network failures offer a retry that
     * calls this method again.
     */
    protected void requestPostSaveProfile(){
        dialog = Constants.ProgressBar(act,getString(R.string.processing));
        dialog.show();

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.shop.example/member_app/system_info/api/doFixProfile.php");
        object.setMethod(RequestObject.METHOD.POST);
        object.addParameter("user_token", AccountManager.getToken(act));
        object.addParameter("username", editName.getText().toString());
        // Inverse of the mapping in viewDidAppear: 男 sends "0" and any other text, in practice 女,
        // sends "1".
        object.addParameter("male", (editSex.getText().toString().equals("男") ? "0" : "1"));
        object.addParameter("email", editMail.getText().toString().trim().replace(" ",""));
        object.addParameter("city_id", city_id);
        object.addParameter("district_id", district_id);
        object.addParameter("city_name", city_name);
        object.addParameter("district_name", district_name);
        object.addParameter("address", editAddress.getText().toString());
        object.addParameter("is_subscribed", (subscribed == true ? "1" : "0"));

        handler.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler request, RequestStatus status) {
                if (status == RequestStatus.Finish){
                    try{
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        // The error body must be JSON with a reason key; if it is not, the parse
                        // throws and the failure is only logged, with the spinner already closed.
                        if(request.getResponseCode() != 200) {
                            JSONObject object = new JSONObject(request.getReceiveString());
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), object.getString("reason"), getString(R.string.yes), null, null, null);
                            dialog.show();
                        }else{
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.member_data_fixed), getString(R.string.yes), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestGetProfile();
                                }
                            }, null);
                            dialog.show();
                        }
                    }catch (Exception e){
                        Log.e("AppLog","Get data error reason = "+e.toString());
                    }

                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail){
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPostSaveProfile();
                        }
                    });
                    dialog.show();
                }
            }
        });
        handler.request(object);
    }

    /**
     * Fetches the profile for the stored token and, once both the HTTP status and the body's own
     * code are 200, saves the first entry of data field by field into AccountManager and pops to
     * the root fragment. Any parse error or missing field is caught and logged, which leaves the
     * user on this screen.
     */
    protected void requestGetProfile(){
        dialog = Constants.ProgressBar(act,getString(R.string.processing));
        dialog.show();

        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject object = new RequestObject();
        object.setUrl("https://member.shop.example/member_app/system_info/api/doGetProfile.php");
        object.setMethod(RequestObject.METHOD.POST);
        object.addParameter("user_token", AccountManager.getToken(act));
        handler.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler request, RequestStatus status) {
                if (status == RequestStatus.Finish){
                    try{
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        Log.e("AppLog", "json = " + request.getReceiveString());
                        // The body is parsed before either status check, so a non-JSON reply
                        // throws here and no alert is shown.
                        JSONObject object = new JSONObject(request.getReceiveString());
                        if(request.getResponseCode() != 200){
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), object.getString("reason"), getString(R.string.yes), null, null, null);
                            dialog.show();
                            return;
                        }

                        // The server reports errors on two levels, so a 200 HTTP reply can still
                        // carry a non-200 code with a reason in the body.
                        if(object.getInt("code") != 200){
                            AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), object.getString("reason"), getString(R.string.yes), null, null, null);
                            dialog.show();
                            return;
                        }

                        JSONArray data = object.getJSONArray("data");
                        // Only the first element of data is used; an empty array throws and ends
                        // in the catch.
                        JSONObject profile = (JSONObject) data.get(0);
                        AccountManager.saveId(act, String.format("%s", profile.getString("user_id")));
                        AccountManager.saveUserName(act, String.format("%s", profile.getString("username")));
                        AccountManager.saveQRCode(act, String.format("%s", profile.getString("user_qrcode")));
                        AccountManager.savePoint(act, profile.getInt("current_point"));
                        AccountManager.savePhone(act, String.format("%s", profile.getString("phone")));
                        AccountManager.saveBirthday(act, String.format("%s", profile.getString("birthday")));
                        // Sex "0" is stored as 0 and any other string as 1, the same split
                        // viewDidAppear uses when it shows the sex.
                        if(profile.getString("sex").equals("0")){
                            AccountManager.saveSex(act, 0);
                        }else{
                            AccountManager.saveSex(act, 1);
                        }
                        AccountManager.saveMail(act, String.format("%s", profile.getString("mail")));
                        AccountManager.saveCityId(act, String.format("%s", profile.getString("city_id")));
                        AccountManager.saveDistrictId(act, String.format("%s", profile.getString("district_id")));
                        AccountManager.saveCityName(act, String.format("%s", profile.getString("city_name")));
                        AccountManager.saveDistrictName(act, String.format("%s", profile.getString("district_name")));
                        AccountManager.saveAddress(act, String.format("%s", profile.getString("address")));
                        AccountManager.saveSubscribed(act, String.format("%s", profile.getString("is_subscribed")));

                        // Runs only after every save above has succeeded, so the screens
                        // underneath read the refreshed values.
                        getFragmentActivity().popFragmentToRoot();
                    }catch (Exception e){
                        Log.e("AppLog","Get data error reason = "+e.toString());
                    }

                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail){
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    // Retry repeats only this fetch; the profile update was already accepted by
                    // the server.
                    AlertDialog dialog = Constants.ErrorAlertDialog(act, getString(R.string.notice), getString(R.string.check_network), getString(R.string.cancel), getString(R.string.retry), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestGetProfile();
                        }
                    });
                    dialog.show();
                }
            }
        });
        handler.request(object);
    }
}
