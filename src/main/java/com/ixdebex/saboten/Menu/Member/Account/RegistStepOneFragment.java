/*
 * Runs the first registration step, in which the user fills in a member form and submits it to the
 * server. When the view appears, it binds the views, sets the required-field labels, wires the
 * buttons and starts a city fetch whose JSON parseCities stores in arr_data. The city and district
 * pickers read arr_data and store the chosen ids and names in fields; three checkbox buttons
 * toggle Boolean flags. doRegist checks the form in a fixed order and calls requestRegist only
 * when every check passes. A success response pushes RegistStepTwoFragment with the entered phone.
 */
package com.ixdebex.saboten.Menu.Member.Account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all form state in instance fields, so the pickers, the checkbox toggles and the request
 * builder share the same values for as long as the fragment lives.
 */
public class RegistStepOneFragment extends GHWFragment {

    private static final String TAG = "REGISTDEBUG";

    /**
     * Set in viewDidAppear and used as the context for every dialog, so the pickers and requests
     * only work after that method has run.
     */
    private Activity act = null;
    /**
     * Cities parsed from the getCities response, each holding city_id, city_name and a districts
     * list of DataObject with district_id and district_name; it is empty until a fetch succeeds.
     */
    private List<DataObject> arr_data = new ArrayList<>();

    private TextView textName = null;
    private TextView textPhone = null;
    private TextView textBirthday = null;
    private TextView textPassword = null;
    private TextView textPasswordConfirm = null;
    private TextView textMail = null;
    private TextView textAddress = null;
    private TextView textDesc = null;

    private EditText editName = null;
    private EditText editPhone = null;
    private EditText editMail = null;
    private EditText editAddress = null;
    private EditText editPassword = null;
    private EditText editPasswordConform = null;
    private EditText editBirthday = null;
    private EditText editSex = null;

    private Button btnConfirm =  null;
    private Button btnReaded = null;
    private Button btnSubscribed = null;
    private Button btnRegist = null;
    private Button btnAddress = null;
    private Button btnBirthday = null;
    private Button btnSex = null;

    /**
     * Written by the city and district pickers and sent unchanged by requestRegist, so they go out
     * as empty strings if the user never picks an address.
     */
    private String city_id = "";
    private String city_name = "";
    private String district_id = "";
    private String district_name = "";

    /**
     * Backing state for the three checkbox buttons; readed and confirm must both be true before
     * doRegist will submit, while subscribed is only sent as a 1 or 0 flag.
     */
    private Boolean subscribed = false, confirm = false, readed = false;

    private DatePickerDialog dateDialog;
    /**
     * One progress dialog shared by requestGetCities and requestRegist; each call replaces it, and
     * each request callback cancels whichever dialog the field holds at that moment.
     */
    private AlertDialog dialog;

    /**
     * Builds the whole screen each time the view appears: it hides the fragment bar, binds the
     * views, sets the labels, attaches click listeners and starts the city fetch. The city fetch
     * runs on every appearance, but parseCities clears arr_data first, so repeated visits replace
     * the list instead of duplicating it.
     */
    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        textName = (TextView) view.findViewById(R.id.text_name);
        textPhone = (TextView) view.findViewById(R.id.text_phone);
        textBirthday = (TextView) view.findViewById(R.id.text_birthday);
        textPassword = (TextView) view.findViewById(R.id.text_password);
        textPasswordConfirm = (TextView) view.findViewById(R.id.text_password2);
        textMail = (TextView) view.findViewById(R.id.text_mail);
        textAddress = (TextView) view.findViewById(R.id.text_address);
        textDesc = (TextView) view.findViewById(R.id.text_desc);
        // From API 24 (N) the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used, because
        // the single-argument form is deprecated there. Both branches set the same markup: each
        // label is dark text followed by a red asterisk that marks the field as required.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textPhone.setText(Html.fromHtml("<font color=#242424>手&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;機</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textBirthday.setText(Html.fromHtml("<font color=#242424>生&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;日</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textPassword.setText(Html.fromHtml("<font color=#242424>密&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;碼</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textPasswordConfirm.setText(Html.fromHtml("<font color=#242424>再次輸入密碼</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textMail.setText(Html.fromHtml("<font color=#242424>E-mail</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
            textDesc.setText(Html.fromHtml("<font color=#ffffff>打</font><font color=#cc0029>*</font><font color=#ffffff>號者為必填，生日欄位送出後需透過示範餐廳客服中心修改，請務必確認資料無誤。</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>"));
            textPhone.setText(Html.fromHtml("<font color=#242424>手&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;機</font><font color=#cc0029>*</font>"));
            textBirthday.setText(Html.fromHtml("<font color=#242424>生&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;日</font><font color=#cc0029>*</font>"));
            textPassword.setText(Html.fromHtml("<font color=#242424>密&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;碼</font><font color=#cc0029>*</font>"));
            textPasswordConfirm.setText(Html.fromHtml("<font color=#242424>再次輸入密碼</font><font color=#cc0029>*</font>"));
            textMail.setText(Html.fromHtml("<font color=#242424>E-mail</font><font color=#cc0029>*</font>"));
            textDesc.setText(Html.fromHtml("<font color=#ffffff>打</font><font color=#cc0029>*</font><font color=#ffffff>號者為必填，生日欄位送出後需透過示範餐廳客服中心修改，請務必確認資料無誤。</font>"));
        }

        editName = (EditText) view.findViewById(R.id.edit_name);
        editPhone = (EditText) view.findViewById(R.id.edit_phone);
        editPassword = (EditText) view.findViewById(R.id.edit_password);
        editPasswordConform = (EditText) view.findViewById(R.id.edit_password2);
        editMail = (EditText) view.findViewById(R.id.edit_mail);
        editAddress = (EditText) view.findViewById(R.id.edit_address);
        editBirthday = (EditText) view.findViewById(R.id.edit_birthday);
        editSex = (EditText) view.findViewById(R.id.edit_sex);

        // Birthday, sex and address are filled only through these picker buttons, which write into
        // the matching fields or the address label.
        btnBirthday = (Button) view.findViewById(R.id.btn_birthday);
        btnBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        btnSex = (Button) view.findViewById(R.id.btn_sex);
        btnSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSexDialog();
            }
        });

        btnAddress = (Button) view.findViewById(R.id.btn_address);
        btnAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCitiesDialog();
            }
        });

        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckConfirm();
            }
        });

        btnReaded = (Button) view.findViewById(R.id.btn_readed);
        btnReaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckReaded();
            }
        });

        btnSubscribed = (Button) view.findViewById(R.id.btn_subscribed);
        btnSubscribed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCheckSubscribed();
            }
        });

        btnRegist = (Button) view.findViewById(R.id.btn_regist);
        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegist();
            }
        });

        // Loads the city list now so that the address picker has data when the user opens it.
        requestGetCities();

        // Sets up the shared toolbar for this screen: the back button is shown, the user button is
        // hidden and the registration title is shown.
        MainTabActivity.getMainTab().showToolbarBackBtn(true);
        MainTabActivity.getMainTab().showToolbarUserBtn(false);
        MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.member_regist_title));
    }

    /**
     * Offers the two fixed options and writes the chosen text into editSex; requestRegist later
     * maps that text to the male parameter.
     */
    private void showSexDialog(){
        final String sexes[] = {"女", "男"};
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_sex_check));
        builder.setItems(sexes ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item, so it indexes straight into
                        // sexes.
                        editSex.setText(sexes[which]);
                    }
                }
        );
        builder.show();
    }

    /**
     * Opens a date picker preset to today, and writes the chosen date into editBirthday as
     * year/month/day.
     */
    private void showDatePicker(){
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        dateDialog = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener(){
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so 1 is added. For example, choosing 8 March
                // 1990 gives month 2 and the text "1990/03/08"; %02d pads single-digit months and
                // days.
                editBirthday.setText(String.format("%4d/%02d/%02d", year, month + 1, dayOfMonth));
            }
        }, year, month, day);
        // Caps the picker at the current time, so a future birthday cannot be chosen.
        dateDialog.getDatePicker().setMaxDate(new Date().getTime());
        dateDialog.show();
    }

    /**
     * First step of the address choice: it lists every city in arr_data, and tapping one opens the
     * district list for that city. If the fetch has not succeeded, arr_data is empty and the
     * dialog shows no items.
     */
    private void showCitiesDialog(){
        List<String> arr_city_id = new ArrayList<>();
        List<String> arr_city_name = new ArrayList<>();
        for (DataObject data : arr_data) {
            arr_city_id.add(data.getVariable("city_id").toString());
            arr_city_name.add(data.getVariable("city_name").toString());
        }

        // The id and name arrays are filled in the same loop, so index which refers to the same
        // city in both.
        final String id[] = arr_city_id.toArray(new String[arr_city_id.size()]);
        final String city[] = arr_city_name.toArray(new String[arr_city_name.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_city_check));
        builder.setItems(city ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                city_id = id[which];
                city_name = city[which];
                // Stores the city before opening the district dialog, because showdDistrictsDialog
                // filters arr_data by city_id.
                showdDistrictsDialog();
            }
        }
        );
        builder.show();
    }

    /**
     * Second step of the address choice: it gathers the districts of the city whose city_id
     * matches the stored one, shows them, and on a pick writes the combined address into
     * textAddress.
     */
    private void showdDistrictsDialog(){
        List<String> arr_district_id = new ArrayList<>();
        List<String> arr_district_name = new ArrayList<>();

        for (DataObject data : arr_data) {
            if (data.getVariable("city_id").toString().equals(city_id)) {
                // The unchecked cast holds because parseCities stores districts as a List of
                // DataObject.
                List<DataObject> districts = (List<DataObject>) data.getVariable("districts");
                for (DataObject district : districts) {
                    arr_district_id.add(district.getVariable("district_id").toString());
                    arr_district_name.add(district.getVariable("district_name").toString());
                }
            }
        }

        final String id[] = arr_district_id.toArray(new String[arr_district_id.size()]);
        final String district[] = arr_district_name.toArray(new String[arr_district_name.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getString(R.string.member_district_check));
        builder.setItems(district ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                district_id = id[which];
                district_name = district[which];
                // Concatenates the names with no separator, so a city named A and a district named
                // B show as AB; this label is separate from editAddress, the free-text field that
                // is sent as address.
                textAddress.setText(String.format("%s%s", city_name, district_name));
                textAddress.setTextColor(getResources().getColor(R.color.MainBlack));
            }
        }
        );

        // Cancelling the district choice restores the stored address
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                city_id = AccountManager.getCityId(act);
                city_name = AccountManager.getCityName(act);
                district_id = AccountManager.getDistrictId(act);
                district_name = AccountManager.getDistrictName(act);
            }
        });
        builder.show();
    }

    /**
     * Fetches the city and district list by POST, with no parameters, through the handler
     * registered as ghw.request; the callback runs when the request finishes or fails.
     */
    protected void requestGetCities(){
        dialog = Constants.ProgressBar(act, getString(R.string.loading));
        dialog.show();
        RequestHandler reqHandler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject reqObj = new RequestObject();
        reqObj.setUrl("https://member.example/system_info/api/getCities.php");
        reqObj.setMethod(RequestObject.METHOD.POST);
        reqHandler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler reqHandler, RequestStatus status) {
                // On Finish, only a 200 response is parsed; any other status code just closes the
                // progress dialog, and arr_data stays as it was.
                if (status == RequestStatus.Finish) {
                    try{
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        if(reqHandler.getResponseCode() == 200) {
                            parseCities(reqHandler.getReceiveString());
                        }
                    }catch (Exception e){
                        Log.e("RegistStepOne", "Get data error reason = " + e.toString());
                    }
                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail ){
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    AlertDialog alertDialog = Constants.ErrorAlertDialog(
                            act, getString(R.string.notice),
                            getString(R.string.check_network),
                            getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestGetCities();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        reqHandler.request(reqObj);
    }

    /**
     * Expects a JSON array of city objects, each with city_id, city_name and a districts array of
     * objects with district_id and district_name, and converts it into DataObjects in arr_data.
     */
    protected void parseCities(String json){
        try{
            // Clears before parsing so that a new response replaces the old list. If a key is
            // missing, getString or getJSONArray throws, the loop stops and is logged, and the
            // cities added before that point stay in arr_data.
            arr_data.clear();
            JSONArray jsonArray = new JSONArray(json);

            // Lists the columns copied from each JSON object; districts is handled separately
            // because it holds a nested array rather than a string.
            List<String> city_exampleColumns = Arrays.asList("city_id", "city_name", "districts");
            List<String> district_exampleColumns = Arrays.asList("district_id", "district_name");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject data = jsonArray.getJSONObject(i);
                DataObject city = new DataObject();
                for (String column : city_exampleColumns) {
                    if(column.equals("districts")){
                        List<DataObject> districts = new ArrayList<>();
                        districts.clear();
                        JSONArray districtsJson = data.getJSONArray(column);
                        for (int j = 0; j <districtsJson.length() ; j++) {
                            JSONObject districtJson = districtsJson.getJSONObject(j);
                            DataObject district = new DataObject();
                            for (String column_district : district_exampleColumns) {
                                // Every district value is read with getString, so both the id and
                                // the name are stored as strings.
                                district.setVariable(column_district, districtJson.getString(column_district));
                            }
                            districts.add(district);
                        }
                        city.setVariable(column, districts);
                    }else{
                        city.setVariable(column, data.getString(column));
                    }
                }
                arr_data.add(city);
            }
            Log.e(TAG, "arr_data count = " + arr_data.size());
        }catch (Exception e){
            Log.e(TAG, "parse json data error reason = " + e.toString());
        }
    }

    /**
     * Each toggle flips its flag and swaps the button background between the active and inactive
     * checkbox images, so the image always matches the flag.
     */
    private void doCheckSubscribed(){
        subscribed = !subscribed;
        btnSubscribed.setBackgroundResource(subscribed? R.mipmap.img_checkbox_active : R.mipmap.img_checkbox);
    }

    private void doCheckConfirm(){
        confirm = !confirm;
        btnConfirm.setBackgroundResource(confirm ? R.mipmap.img_checkbox_active : R.mipmap.img_checkbox);
    }

    private void doCheckReaded(){
        readed = !readed;
        btnReaded.setBackgroundResource(readed ? R.mipmap.img_checkbox_active : R.mipmap.img_checkbox);
    }

    /**
     * Returns false for null or empty input; any other text must match the whole of Android's
     * Patterns.EMAIL_ADDRESS, not just contain a match.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing one alert for it;
     * only when every check passes does it call requestRegist. Sex, address and the subscription
     * flag are not checked here.
     */
    private void doRegist(){
        if(editName.getText().toString().equals("")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_name_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editPhone.getText().toString().equals("")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_phone_check2),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editPhone.getText().toString().length() != 10){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_phone_format_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editBirthday.getText().toString().equals("198X/03/08")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_birthday_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editPassword.getText().toString().equals("")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_pass_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editPasswordConform.getText().toString().equals("")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_pass2_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(!editPassword.getText().toString().equals(editPasswordConform.getText().toString())){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_pass_confirm_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(editMail.getText().toString().equals("")){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_mail_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(!isValidEmail(editMail.getText().toString().trim().replace(" ",""))){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_mail_format_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(!readed){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_privacy_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else if(!confirm){
            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                    act, getString(R.string.notice),
                    getString(R.string.member_data_check),
                    getString(R.string.yes), null, null, null);
            alertDialog.show();
        }else{
            requestRegist();
        }
    }

    /**
     * Posts the form fields to the register endpoint through the shared request handler. On
     * success it moves on to the second step; on failure it shows the server's reason or a network
     * alert with retry.
     */
    protected void requestRegist(){
        dialog = Constants.ProgressBar(act, getString(R.string.processing));
        dialog.show();
        RequestHandler reqHandler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
        RequestObject reqObj = new RequestObject();
        reqObj.setUrl("https://member.example/system_info/api/doRegister.php");
        reqObj.setMethod(RequestObject.METHOD.POST);
        reqObj.addParameter("username", editName.getText().toString());
        reqObj.addParameter("email", editMail.getText().toString());
        reqObj.addParameter("phone", editPhone.getText().toString());
        reqObj.addParameter("birthday", editBirthday.getText().toString());
        // Sends 0 when the chosen sex is the second option from showSexDialog, and 1 for any other
        // text, including an empty field.
        reqObj.addParameter("male", editSex.getText().toString().equals("男") ? "0" : "1");
        reqObj.addParameter("password", editPassword.getText().toString());
        reqObj.addParameter("email", editMail.getText().toString());
        reqObj.addParameter("city_id", city_id);
        reqObj.addParameter("district_id", district_id);
        reqObj.addParameter("city_name", city_name);
        reqObj.addParameter("district_name", district_name);
        reqObj.addParameter("address", editAddress.getText().toString());
        // The subscribed Boolean is sent as the string 1 or 0.
        reqObj.addParameter("is_subscribed", subscribed ? "1" : "0");
        reqHandler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler reqHandler, RequestStatus status) {
                if (status == RequestStatus.Finish) {
                    try{
                        if(dialog.isShowing()){
                            dialog.cancel();
                        }
                        Log.e("RegistStepOne", "json = " + reqHandler.getReceiveString());
                        // The body is parsed as JSON before the status check, so a body that is
                        // not JSON throws here; the error is only logged and no alert is shown.
                        JSONObject json = new JSONObject(reqHandler.getReceiveString());
                        // An HTTP error and a JSON code other than 200 are handled the same way:
                        // each shows the reason field from the response body.
                        if(reqHandler.getResponseCode() != 200){
                            AlertDialog alertDialog = Constants.ErrorAlertDialog(
                                    act, getString(R.string.notice),
                                    json.getString("reason"),
                                    getString(R.string.yes), null, null, null);
                            alertDialog.show();
                        }else {
                            if(json.getInt("code") != 200){
                                AlertDialog alertDialog = Constants.ErrorAlertDialog(
                                        act, getString(R.string.notice),
                                        json.getString("reason"),
                                        getString(R.string.yes), null, null, null);
                                alertDialog.show();
                            }else{
                                // The layout resource must be set before the fragment is pushed.
                                // The phone is passed on so that the next step knows which number
                                // was registered; pushFragment's second argument is true.
                                RegistStepTwoFragment fragment = (RegistStepTwoFragment) new RegistStepTwoFragment().setLayoutResourceId(R.layout.layout_member_regist_two);
                                fragment.setPhone(editPhone.getText().toString());
                                getFragmentActivity().pushFragment(fragment, true);
                            }
                        }
                    }catch (Exception e){
                        Log.e("RegistStepOne", "Get data error reason = " + e.toString());
                    }
                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail ){
                    if(dialog.isShowing()){
                        dialog.cancel();
                    }
                    AlertDialog alertDialog = Constants.ErrorAlertDialog(
                            act, getString(R.string.notice),
                            getString(R.string.check_network),
                            getString(R.string.cancel), getString(R.string.retry), null,
                            new DialogInterface.OnClickListener() {
                                // The retry listener calls requestRegist again, which reads the
                                // form fields at that moment, so any edits made in between are
                                // sent.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestRegist();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        reqHandler.request(reqObj);
    }
}
