/*
 * Tests the customer-service screen opened from drawer row 9: the hotline call behind a confirm
 * dialog and runtime permission, and the question form. open waits for the fragment and then for
 * no dialog to be shown, which marks the question types as loaded. submit resets the alert shadow
 * first so that the latest dialog is the one its tap produced. A guest's submission is checked
 * against the server log through StandIn.fromLog, and a member's contact fields are checked
 * against AccountManager and must be disabled.
 */
package com.ixdebex.saboten.Menu.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.Setting.SignIn;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Customer service (drawer row 9): the hotline, and the question form with its checks. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** Opens the tab and waits for the question types. */
    static View open(MainTabActivity main) {
        AppDriver.tapMenuRow(main, 9);
        View form = AppDriver.waitForFragment(main, ServiceFragment.class).getView();
        // A dialog is shown while the types load; null means it has closed.
        AppDriver.waitFor(() -> AppDriver.shownDialog() == null);
        return form;
    }

    static void fill(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Picks the question type at this row of the type dialog; returns the dialog's items. */
    static List<String> pickType(View form, int row) {
        form.findViewById(R.id.btn_qtype).performClick();
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        // Items are collected before the click; the row index is zero-based.
        for (CharSequence c : shadowOf(types).getItems()) items.add(c.toString());
        shadowOf(types).clickOnItem(row);
        return items;
    }

    /** Taps submit; returns the alert's message once shown and closes it with its only button. */
    static String submit(View form) {
        // Reset clears earlier alerts so an old message is not taken for this submit's reply.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.btn_submit).performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null   // not the progress dialog: it has no message
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // The negative button is the alert's only button here, as MenuSteps.answerAlert also
        // assumes.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        return message;
    }

    @Test
    public void hotlineAsksThenCallsOnceGranted() {
        MainTabActivity main = AppDriver.start();
        View form = open(main);
        form.findViewById(R.id.btn_call).performClick();
        Dialog ask = AppDriver.shownDialog();
        ask.findViewById(R.id.btn_ok).performClick();
        // Ok only requests the permission; no call intent is started before it is granted.
        ShadowActivity.PermissionsRequest req = shadowOf((Activity) main).getLastRequestedPermission();
        assertEquals(List.of(), calls(main));
        // The permission is granted on the shadow application and the result is delivered by hand,
        // replaying the system's reply; only then is the call started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("tel:0800000000"), calls(main));
        assertFalse(ask.isShowing());
    }

    static List<String> calls(MainTabActivity main) {
        List<String> out = new ArrayList<>();
        // Drains every started activity and keeps the data of call intents only; drained intents
        // are consumed, so a later call sees only newer ones.
        for (Intent i; (i = shadowOf((Activity) main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(i.getAction())) out.add(i.getData().toString());
        return out;
    }

    @Test
    public void guestQuestionIsStoredAndTheFormResets() throws Exception {
        MainTabActivity main = AppDriver.start();
        View form = open(main);
        // A random content makes the log entry unique to this run, so fromLog finds this ticket
        // alone.
        String content = "question-" + UUID.randomUUID();
        fill(form, R.id.edit_name, "王小明");
        fill(form, R.id.edit_phone, "0223456789");
        fill(form, R.id.edit_mail, "wang@mail.example");
        // Row 1 is the second type, which is sent as question_id 2, one above the row index.
        assertEquals(List.of("會員與點數", "票券使用", "門市服務", "其他建議"), pickType(form, 1));
        assertEquals("票券使用", text(form, R.id.text_question_value));
        fill(form, R.id.edit_content, content);
        assertEquals("您的問題已送出，我們將盡快與您聯繫", submit(form));
        // The pattern captures a one-line JSON object from the log that holds this content.
        JSONObject ticket = new JSONObject(StandIn.fromLog("service ticket (\\{[^\\n]*\"content\":\"" + content + "\"[^\\n]*\\})"));
        assertEquals("王小明|0223456789|wang@mail.example|2", ticket.getString("name") + "|" + ticket.getString("phone") + "|"
                + ticket.getString("mail") + "|" + ticket.getString("question_id"));
        // After success, name, mail, type and content are reset to empty or the type prompt; phone
        // is not checked.
        assertEquals("||請選擇問題類型|", text(form, R.id.edit_name) + "|" + text(form, R.id.edit_mail) + "|"
                + text(form, R.id.text_question_value) + "|" + text(form, R.id.edit_content));
        fill(form, R.id.edit_name, "王小明");
        fill(form, R.id.edit_phone, "0223456789");
        fill(form, R.id.edit_mail, "wang@mail.example");
        fill(form, R.id.edit_content, content);
        // The type went back to its prompt, so the refilled form is refused for the missing type.
        assertEquals("請選擇問題類型", submit(form));
    }

    @Test
    public void submitChecksRunInOrder() {
        MainTabActivity main = AppDriver.start();
        View form = open(main);
        // Checks run in a fixed order, name, mail, mail format, phone, type, content, and each
        // step fills only the field last refused.
        assertEquals("請輸入姓名", submit(form));
        fill(form, R.id.edit_name, "王小明");
        assertEquals("請輸入E-mail", submit(form));
        fill(form, R.id.edit_mail, "wang@mail");
        assertEquals("E-mail格式錯誤", submit(form));
        // Spaces around a well-formed address do not raise the format message.
        fill(form, R.id.edit_mail, " wang@mail.example ");
        assertEquals("請輸入聯絡電話", submit(form));
        fill(form, R.id.edit_phone, "0223456789");
        assertEquals("請選擇問題類型", submit(form));
        pickType(form, 0);
        assertEquals("請輸入問題內容", submit(form));
    }

    @Test
    public void memberFieldsArePrefilledAndLocked() throws Exception {
        // startAsNewMember signs in a new member, whose name is checked literally below.
        MainTabActivity main = SignIn.startAsNewMember();
        View form = open(main);
        for (int id : new int[]{R.id.edit_name, R.id.edit_phone, R.id.edit_mail}) assertFalse(form.findViewById(id).isEnabled());
        assertEquals(AccountManager.getUserName(main) + "|" + AccountManager.getPhone(main) + "|" + AccountManager.getMail(main),
                text(form, R.id.edit_name) + "|" + text(form, R.id.edit_phone) + "|" + text(form, R.id.edit_mail));
        assertEquals("測試員", text(form, R.id.edit_name));
    }
}
