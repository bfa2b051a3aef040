package com.ixdebex.saboten.Menu.Member;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.Menu.Member.Account.LoginFragment;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test steps shared by the member tests: the stand-in's SMS log, a fresh member, the login form, alerts. */
final class MemberDriver {
    static final String SEEDED = "0912345678", SEEDED_PASSWORD = "test1234";
    /** The stand-in's log (CI and README write it here; locally a link to /tmp/stub.log). */
    static final String STUB_LOG = "target/stub/stub.log";

    private MemberDriver() {
    }

    static String freshPhone() {
        return String.format("09%08d", new Random().nextInt(100_000_000));
    }

    /** The newest "[SMS to phone] what X" value in the stand-in's log. */
    static String sms(String phone, String what) throws IOException {
        Pattern p = Pattern.compile("\\[SMS to " + phone + "\\] " + what + " (\\S+)");
        List<String> lines = Files.readAllLines(Paths.get(STUB_LOG), StandardCharsets.ISO_8859_1);
        for (int i = lines.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(lines.get(i));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no " + what + " for " + phone + " in " + STUB_LOG);
    }

    /** A form POST to the stand-in (or a GET when there is no form), for setting up a member; returns the body. */
    static String post(String api, String... keyValues) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        return fetch(api.startsWith("http") ? api : "http://member.example/x/system_info/api/" + api + ".php", body.toString());
    }

    private static String fetch(String url, String form) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            if (!form.isEmpty()) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            boolean ok = con.getResponseCode() < 400;
            return new String((ok ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stand-in's push switch "normal" of the member holding this token. */
    static String pushSwitch(String token) {
        Matcher m = Pattern.compile("\"normal\":(\\d)").matcher(post("getNotificationStatus", "user_token", token));
        assertTrue(m.find());
        return m.group(1);
    }

    /** A verified member of its own with a random phone. */
    static String newMember(String password) throws IOException {
        String phone = freshPhone();
        post("doRegister", "username", "測試員", "email", "t@member.example", "phone", phone, "birthday", "1990/01/02",
                "male", "1", "password", password, "city_id", "1", "district_id", "101", "address", "路1號", "is_subscribed", "0");
        assertTrue(post("doVerify", "phone", phone, "code", sms(phone, "verification code")).contains("\"code\":200"));
        return phone;
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Logged out: the drawer's row (1 point .. 4 news) opens the login tab; fills the form and taps login. */
    static LoginFragment openLogin(MainTabActivity main, int row) {
        AppDriver.tapMenuRow(main, row);
        return AppDriver.waitForFragment(main, LoginFragment.class);
    }

    static void login(MainTabActivity main, String phone, String password) {
        View form = AppDriver.waitForFragment(main, LoginFragment.class).getView();
        type(form, R.id.edit_account, phone);
        type(form, R.id.edit_password, password);
        tap(form, R.id.btn_login);
    }

    /** Starts the app and logs in through the drawer's member row; waits for the member card. */
    static MainTabActivity startLoggedIn(String phone, String password) {
        MainTabActivity main = AppDriver.start();
        openLogin(main, 3);
        login(main, phone, password);
        AppDriver.waitForFragment(main, MemberFragment.class);
        return main;
    }

    /** Waits until no alert shows (a screen's progress dialog has closed on the stand-in's reply). */
    static void awaitReply() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Picks the index-th row of the list alert on screen (sex, city, district). */
    static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Waits for an alert with a message (progress dialogs have none) and returns it, still showing. */
    static AlertDialog awaitAlert() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the next alert, a reply of the stand-in; the alert is dismissed. */
    static String alert() {
        return dismiss(awaitAlert());
    }

    /** The message of the alert the last tap showed at once, before any request (a progress dialog has none). */
    static String check() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return dismiss(d);
    }

    private static String dismiss(AlertDialog d) {
        String message = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        idle();
        return message;
    }
}
