package com.ixdebex.saboten.Menu;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps shared by the home, point, coupon and message tests. */
public final class MenuSteps {
    public static final String SEEDED = "0912345678", PASSWORD = "test1234";
    /** The stand-in's log, where it writes the SMS it "sends" (locally a link to its log). */
    static final String STUB_LOG = "target/stub/stub.log";

    private MenuSteps() {
    }

    /** Logged out: the drawer row (1 point, 2 coupon, 4 messages) leads to the login form; logs in there. */
    public static void login(MainTabActivity main, int row, String phone, String password) {
        AppDriver.tapMenuRow(main, row);
        View form = AppDriver.fragment(main).getView();
        ((TextView) form.findViewById(R.id.edit_account)).setText(phone);
        ((TextView) form.findViewById(R.id.edit_password)).setText(password);
        form.findViewById(R.id.btn_login).performClick();
        waitFor(() -> AccountManager.isLogin(main) && main.getTabHost().getCurrentTab() == row);
    }

    /** Set-up only: a verified member of the test's own, registered at the stand-in directly (code from its SMS log). */
    public static String newMember() throws Exception {
        String phone = String.format("09%08d", new Random().nextInt(100_000_000));
        post("doRegister", "username", "測試員", "email", "t@member.example", "phone", phone, "birthday", "1990/01/02",
                "male", "1", "password", PASSWORD, "city_id", "1", "district_id", "101", "address", "路1號", "is_subscribed", "0");
        Pattern sms = Pattern.compile("\\[SMS to " + phone + "\\] verification code (\\d+)");
        String code = null;
        for (String line : Files.readAllLines(Paths.get(STUB_LOG), StandardCharsets.UTF_8)) {
            Matcher m = sms.matcher(line);
            if (m.find()) code = m.group(1);
        }
        assertTrue(post("doVerify", "phone", phone, "code", code).contains("\"code\":200"));
        return phone;
    }

    /** Set-up only: the member claims a coupon code at the stand-in directly. */
    public static void claimCode(String phone, String code) throws Exception {
        Matcher token = Pattern.compile("\"user_token\":\"(\\w+)\"").matcher(post("doLogin", "phone", phone, "password", PASSWORD));
        assertTrue(token.find());
        assertTrue(post("doGetCoupon", "user_token", token.group(1), "code", code).contains("\"code\":200"));
    }

    private static String post(String api, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://member.example/app/system_info/api/" + api + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The message of the alert on screen (not the spinner), or null. */
    public static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = d == null || !d.isShowing() ? null : shadowOf(d).getMessage();
        return message == null || message.length() == 0 ? null : message.toString();
    }

    /** A spinner (an alert with no message) is on screen: a reply is awaited. */
    public static boolean loading() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && alert() == null;
    }

    /** Waits for an alert with this message and taps its button: left (the only one of a notice) or right. */
    public static void answerAlert(String message, boolean right) {
        waitFor(() -> alert() != null);
        assertEquals(message, alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(right ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The next activity started with this action (skipping others started meanwhile), or null. */
    public static Intent started(String action) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }
}
