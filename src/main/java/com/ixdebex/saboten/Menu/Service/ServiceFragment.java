/*
 * Builds a contact form for customer service. viewDidAppear wires the labels, inputs and three
 * buttons, resets the form, prefills and locks name, phone and mail for a logged-in account, and
 * starts loading question types. requestGetQuestionType fetches the list over GET, and parseJSON
 * stores each entry in arr_data. showQTypeDialog turns arr_data into a picker that sets q_id and
 * the shown label. doSubmit checks each required field in turn and only then calls
 * requestPostSendService, which posts the form; on success, initView clears it. Both requests
 * share the dialog field as their progress spinner and offer a retry on network failure.
 */
package com.ixdebex.saboten.Menu.Service;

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

public class ServiceFragment extends GHWFragment
{
  private static final String TAG = "DEVDEBUG";

  /**
   * Host activity, captured in viewDidAppear. Every dialog, account lookup and call intent uses
   * it, so those paths need viewDidAppear to have run first.
   */
  private Activity act = null;

  /**
   * Progress spinner shared by both requests. requestGetQuestionType always replaces it, while
   * requestPostSendService reuses the existing one and only creates one when the field is still
   * null.
   */
  private AlertDialog dialog = null;

  /**
   * Question types from the last parse, each holding question_id and question_name strings.
   * showQTypeDialog reads the list in order, so a list position is the picker index.
   */
  private List<DataObject> arr_data = new ArrayList<DataObject>();

  private TextView textTop = null;
  private TextView textName = null;
  private TextView textPhone = null;
  private TextView textMail = null;
  private TextView textQuestion = null;
  private TextView textContent = null;
  private TextView textQuestionValue = null;

  private Button btnCall = null;
  private Button btnSubmit = null;
  private Button btnQuestion = null;

  private EditText editName = null;
  private EditText editPhone = null;
  private EditText editMail = null;
  private EditText editContent = null;

  /**
   * Id of the chosen question type. Empty means nothing has been chosen, which doSubmit rejects.
   * The picker sets it, and initView resets it to empty.
   */
  private String q_id = "";

  /**
   * Kept in a field so the button listeners and the permission callback can dismiss the same
   * dialog instance.
   */
  private Dialog callDialog = null;

  @Override
  protected void viewDidAppear(ViewGroup viewGroup)
  {
    super.viewDidAppear(viewGroup);

    // The fragment's own bar is hidden; the title and buttons come from the main tab toolbar,
    // which is set at the end of this method.
    fragmentBar.setVisibility(View.GONE);

    act = getActivity();

    textTop = (TextView)viewGroup.findViewById(R.id.text_top);
    textName = (TextView)viewGroup.findViewById(R.id.text_name);
    textPhone = (TextView)viewGroup.findViewById(R.id.text_phone);
    textMail = (TextView)viewGroup.findViewById(R.id.text_mail);
    textQuestion = (TextView)viewGroup.findViewById(R.id.text_question);
    textContent = (TextView)viewGroup.findViewById(R.id.text_content);
    textQuestionValue = (TextView) viewGroup.findViewById(R.id.text_question_value);

    // Html.fromHtml with a mode flag exists only from API 24 (N), so older releases use the
    // one-argument form. Both branches render the same labels, with a colored asterisk marking
    // required fields.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      textTop.setText(Html.fromHtml("<font color=#242424>請填寫下列表單，我們將盡快與您聯繫。</font><br><font color=#242424>（</font><font color=#cc0029>*</font><font color=#242424> 為必填欄位）</font>", Html.FROM_HTML_MODE_LEGACY));
      textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
      textPhone.setText(Html.fromHtml("<font color=#242424>聯絡電話</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
      textMail.setText(Html.fromHtml("<font color=#242424>E-Mail</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
      textQuestion.setText(Html.fromHtml("<font color=#242424>問題類型</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
      textContent.setText(Html.fromHtml("<font color=#242424>問題內容</font><font color=#cc0029>*</font>", Html.FROM_HTML_MODE_LEGACY));
    } else {
      textTop.setText(Html.fromHtml("<font color=#242424>請填寫下列表單，我們將盡快與您聯繫。</font><br><font color=#242424>（</font><font color=#cc0029>*</font><font color=#242424> 為必填欄位）</font>"));
      textName.setText(Html.fromHtml("<font color=#242424>姓&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;名</font><font color=#cc0029>*</font>"));
      textPhone.setText(Html.fromHtml("<font color=#242424>聯絡電話</font><font color=#cc0029>*</font>"));
      textMail.setText(Html.fromHtml("<font color=#242424>E-Mail</font><font color=#cc0029>*</font>"));
      textQuestion.setText(Html.fromHtml("<font color=#242424>問題類型</font><font color=#cc0029>*</font>"));
      textContent.setText(Html.fromHtml("<font color=#242424>問題內容</font><font color=#cc0029>*</font>"));
    }

    editName = (EditText)viewGroup.findViewById(R.id.edit_name);
    editPhone = (EditText)viewGroup.findViewById(R.id.edit_phone);
    editMail = (EditText)viewGroup.findViewById(R.id.edit_mail);
    editContent = (EditText)viewGroup.findViewById(R.id.edit_content);

    // initView runs before the login check so that the check's prefills and locked state are the
    // final values. initView itself already fills the three contact fields from the account when
    // the user is logged in.
    initView();

    // For a logged-in user, name, phone and mail come from the account and are disabled in the
    // MainLock color, so they are sent unchanged. Guests get empty, editable fields.
    if(AccountManager.isLogin(act))
    {
      editName.setText(AccountManager.getUserName(act));
      editName.setTextColor(getResources().getColor(R.color.MainLock));
      editName.setEnabled(false);

      editPhone.setText(AccountManager.getPhone(act));
      editPhone.setTextColor(getResources().getColor(R.color.MainLock));
      editPhone.setEnabled(false);

      editMail.setText(AccountManager.getMail(act));
      editMail.setTextColor(getResources().getColor(R.color.MainLock));
      editMail.setEnabled(false);

    }
    else
    {
      editName.setText("");
      editName.setEnabled(true);

      editPhone.setText("");
      editPhone.setEnabled(true);

      editMail.setText("");
      editMail.setEnabled(true);

    }

    btnCall = (Button)viewGroup.findViewById(R.id.btn_call);
    btnCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doCall();
      }
    });

    btnQuestion = (Button)viewGroup.findViewById(R.id.btn_qtype);
    btnQuestion.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showQTypeDialog();
      }
    });

    btnSubmit = (Button)viewGroup.findViewById(R.id.btn_submit);
    btnSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doSubmit();
      }
    });

    // Question types load each time the view appears. Until the request finishes, arr_data is
    // empty or holds the previous list, so the picker may show no items.
    requestGetQuestionType();

    /**
     * 設置TOOLBAR畫面
     */
    MainTabActivity.getMainTab().showToolbarBackBtn(false);
    MainTabActivity.getMainTab().showToolbarUserBtn(true);
    MainTabActivity.getMainTab().showToolbarTitle(getString(R.string.service_title));
  }

  /**
   * Shows a custom dialog with a transparent background and cancel and confirm buttons. Confirm
   * places a direct call to the fixed number once CALL_PHONE is available.
   */
  private void doCall()
  {
    callDialog = new Dialog(act);
    callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    callDialog.setContentView(R.layout.dialog_call);

    Button btnCancel = (Button)callDialog.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        callDialog.dismiss();
      }
    });

    Button btnOk = (Button)callDialog.findViewById(R.id.btn_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // When checkPermissions returns true, the call starts right here. Otherwise the same
        // start-and-dismiss steps run from onPermissionGranted, and a denial leaves the dialog
        // open.
        if(MainTabActivity.getMainTab().checkPermissions(new String[] {Manifest.permission.CALL_PHONE}, new MainTabActivity.OnPermissionListener() {
          @Override
          public void onPermissionGranted() {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000000"));
            act.startActivity(intent);
            callDialog.dismiss();
          }

          @Override
          public void onPermissionDenied() {

          }
        }))
        {
          Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0800000000"));
          act.startActivity(intent);
          callDialog.dismiss();
        }
      }
    });

    callDialog.show();
  }

  /**
   * Validates in a fixed order: name, mail present, mail format, phone, question type, content.
   * The first failure shows its message and returns, so at most one error dialog appears and
   * nothing is sent.
   */
  private void doSubmit()
  {
    if(editName.getText().toString().equals(""))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.member_name_check),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    if(editMail.getText().toString().equals(""))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.member_mail_check),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    if(!isValidEmail(editMail.getText().toString().trim().replace(" ", "")))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.member_mail_format_check),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    if(editPhone.getText().toString().equals(""))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.service_contact),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    if(q_id.equals(""))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.service_qtype),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    if(editContent.getText().toString().equals(""))
    {
      Constants.ErrorAlertDialog(act,
              getString(R.string.notice),
              getString(R.string.service_qcontent),
              getString(R.string.yes),
              null,
              null,
              null).show();
      return;
    }

    requestPostSendService();

  }


  /**
   * Empty or null input returns false before any matching. Otherwise the whole sequence must match
   * Patterns.EMAIL_ADDRESS, not just a part of it.
   */
  public final static boolean isValidEmail(CharSequence target) {
    if (TextUtils.isEmpty(target)) {
      return false;
    } else {
      return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
  }

  /**
   * Builds two parallel arrays from arr_data so the index of a tapped name maps to its id; for
   * example, tapping the second name sets q_id to id[1]. The chosen name is shown in MainBlack,
   * replacing the hint color that initView sets.
   */
  private void showQTypeDialog()
  {

    // Init Data to show for Select Dialog

    List<String> arr_id = new ArrayList<String>();
    List<String> arr_question = new ArrayList<String>();

    for(DataObject data : arr_data)
    {
      // Every entry in arr_data has both keys, because parseJSON adds an entry only after reading
      // both values.
      arr_id.add(data.getVariable("question_id").toString());
      arr_question.add(data.getVariable("question_name").toString());
    }

    final String[] id = arr_id.toArray(new String[arr_id.size()]);
    final String[] type = arr_question.toArray(new String[arr_question.size()]);

    AlertDialog.Builder qTypeDialog = new AlertDialog.Builder(act);
    qTypeDialog.setTitle("請選擇問題類型");
    qTypeDialog.setItems(type, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        q_id = id[which];
        textQuestionValue.setText(type[which]);
        textQuestionValue.setTextColor(getResources().getColor(R.color.MainBlack));
      }
    });

    qTypeDialog.show();
  }

  /**
   * Shows a new spinner, then issues a GET through the handler registered as ghw.request. The
   * listener reacts only to Finish, NoNetworkConnection and Fail, so any other status leaves the
   * spinner up.
   */
  private void requestGetQuestionType()
  {
    dialog = Constants.ProgressBar(act, getString(R.string.loading));
    dialog.show();

    RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
    RequestObject request = new RequestObject();
    request.setUrl("https://member.shop.example/app/system_info/api/getQuestion.php");
    request.setMethod(RequestObject.METHOD.GET);
    handler.addListener(new RequestCallback() {
      @Override
      public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus)
      {
        if(requestStatus == RequestStatus.Finish)
        {
          try
          {
            // The spinner is closed before parsing, so it goes away even when the body is not
            // valid JSON and the catch below only logs.
            if (dialog.isShowing()) {
              dialog.cancel();
            }

            JSONObject json = new JSONObject(requestHandler.getReceiveString());

            // A non-200 HTTP status or a non-200 code field in the body shows the body's reason
            // text. Only when both are 200 is the body parsed into arr_data.
            if (requestHandler.getResponseCode() != 200)
            {
              Constants.ErrorAlertDialog(act,
                      getString(R.string.notice),
                      json.getString("reason"),
                      getString(R.string.yes),
                      null,
                      null,
                      null).show();
            }
            else
            {
              if (json.getInt("code") != 200)
              {
                Constants.ErrorAlertDialog(act,
                        getString(R.string.notice),
                        json.getString("reason"),
                        getString(R.string.yes),
                        null,
                        null,
                        null).show();
              }
              else
              {
                parseJSON(requestHandler.getReceiveString());
              }
            }
          }
          catch (Exception e)
          {
            Log.e("Dev", "Get data error reason = " + e.toString());
          }

        }
        else if(requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail)
        {
          if(dialog.isShowing())
          {
            dialog.cancel();
          }

          // Retry calls this method again, which shows a fresh spinner and sends a new request.
          Constants.ErrorAlertDialog(act,
                  getString(R.string.notice),
                  getString(R.string.check_network),
                  getString(R.string.cancel),
                  getString(R.string.retry),
                  null,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      requestGetQuestionType();
                    }
                  }).show();

        }
      }
    });
    handler.request(request);
  }

  /**
   * Clears arr_data first, so a reload replaces the list instead of appending to it. Each element
   * of the data array becomes a DataObject holding question_id and question_name as strings.
   */
  protected void parseJSON(String receiveString)
  {
    try
    {
      arr_data.clear();

      JSONObject json = new JSONObject(receiveString);

      JSONArray data = json.getJSONArray("data");

      List<String> key = Arrays.asList("question_id",
              "question_name");

      for (int i = 0; i < data.length(); i++)
      {
        JSONObject obj = data.getJSONObject(i);

        DataObject input_data = new DataObject();

        // If either key is missing, getString throws and the loop stops. Entries already added
        // stay, the failing entry and any after it are dropped, and the error is only logged.
        for(String name : key)
        {
          input_data.setVariable(name, obj.getString(name));
        }

        arr_data.add(input_data);
      }

      Log.e(TAG, "arr_data count = " + arr_data.size());
    }
    catch(Exception e)
    {
      Log.e(TAG, "parse json data error reason = " + e.toString());
    }
  }

  /**
   * Posts name, phone, mail, question_id and content to the send endpoint through the same
   * ghw.request handler. The response goes through the same HTTP status and body code checks as
   * the question list.
   */
  private void requestPostSendService()
  {
    // The dialog field is still null only if no question load has run; otherwise the existing
    // spinner is shown again.
    if(dialog == null)
    {
      dialog = Constants.ProgressBar(act, getString(R.string.loading));
      dialog.show();
    }
    else if(!dialog.isShowing())
    {
      dialog.show();
    }

    RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("ghw.request");
    RequestObject request = new RequestObject();
    request.setUrl("https://member.shop.example/app/system_info/api/doSendService.php");
    request.setMethod(RequestObject.METHOD.POST);
    request.addParameter("name", editName.getText().toString());
    request.addParameter("phone", editPhone.getText().toString());
    request.addParameter("mail", editMail.getText().toString());
    request.addParameter("question_id", q_id);
    request.addParameter("content", editContent.getText().toString());
    handler.addListener(new RequestCallback() {
      @Override
      public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus)
      {
        if(requestStatus == RequestStatus.Finish)
        {
          try
          {
            if (dialog.isShowing()) {
              dialog.cancel();
            }

            JSONObject json = new JSONObject(requestHandler.getReceiveString());

            if (requestHandler.getResponseCode() != 200)
            {
              Constants.ErrorAlertDialog(act,
                      getString(R.string.notice),
                      json.getString("reason"),
                      getString(R.string.yes),
                      null,
                      null,
                      null).show();
            }
            else
            {
              if (json.getInt("code") != 200)
              {
                Constants.ErrorAlertDialog(act,
                        getString(R.string.notice),
                        json.getString("reason"),
                        getString(R.string.yes),
                        null,
                        null,
                        null).show();
              }
              else
              {
                // On success the form is not cleared until the user confirms this notice, whose
                // listener calls initView.
                Constants.ErrorAlertDialog(act,
                        getString(R.string.notice),
                        getString(R.string.service_result),
                        getString(R.string.yes),
                        null,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {

                            initView();
                          }
                        },
                        null).show();
              }
            }
          }
          catch (Exception e)
          {
            Log.e("Dev", "Get data error reason = " + e.toString());
          }

        }
        else if(requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail)
        {
          if(dialog.isShowing())
          {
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
                      // Retry reads the form fields again at that moment, so edits made while the
                      // error was shown are sent.
                      requestPostSendService();
                    }
                  }).show();

        }
      }
    });
    handler.request(request);
  }

  /**
   * Resets the form to its starting state. Contact fields get the account values when logged in
   * and are empty otherwise, no question type is chosen, the hint text shows in MainHint, and the
   * content is emptied. The enabled state and text color of the contact fields stay unchanged.
   */
  private void initView()
  {
    editName.setText(AccountManager.isLogin(act) ? AccountManager.getUserName(act) : "");
    editPhone.setText(AccountManager.isLogin(act) ? AccountManager.getPhone(act) : "");
    editMail.setText(AccountManager.isLogin(act) ? AccountManager.getMail(act) : "");

    q_id = "";
    textQuestionValue.setText("請選擇問題類型");
    textQuestionValue.setTextColor(getResources().getColor(R.color.MainHint));

    editContent.setText("");
  }
}
