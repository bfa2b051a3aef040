package com.ixdebex.saboten.Menu.Setting;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test set-up: a member of its own for each test (shared state on the stand-in stays untouched), registered and
 * verified by direct calls to the stand-in (its SMS code read from the stand-in's log), then logged in through
 * the app's own login screen.
 */
public final class SignIn {
    public static final String PASSWORD = "pass1234";

    private SignIn() {
    }

    /** Starts the app and logs a new member in (drawer row 1 → login tab); returns the app on the point tab. */
    public static MainTabActivity startAsNewMember() throws Exception {
        String phone = register();
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 1);
        ((EditText) main.getCurrentActivity().findViewById(R.id.edit_account)).setText(phone);
        ((EditText) main.getCurrentActivity().findViewById(R.id.edit_password)).setText(PASSWORD);
        main.getCurrentActivity().findViewById(R.id.btn_login).performClick();
        AppDriver.waitFor(() -> AccountManager.getEnableAutoLogin(main));
        assertEquals(phone, AccountManager.getPhone(main));
        return main;
    }

    /** Registers and verifies a new member with a random phone; returns the phone. */
    static String register() throws Exception {
        String phone = String.format("09%08d", new Random().nextInt(100_000_000));
        post("doRegister", "username=" + URLEncoder.encode("測試會員", "UTF-8") + "&phone=" + phone + "&birthday=1990/01/02&password="
                + PASSWORD + "&email=m" + phone + "@mail.example&male=1");
        post("doVerify", "phone=" + phone + "&code=" + smsCode(phone));
        return phone;
    }

    /** POSTs a form to the stand-in and returns its JSON reply (code 200 asserted). */
    public static JSONObject post(String api, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/app/system_info/api/" + api + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(api, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String smsCode(String phone) throws Exception {
        return fromLog("\\[SMS to " + phone + "\\] verification code (\\d{6})");
    }

    /** Group 1 of the first match in the stand-in's log: target/stub/stub.log. */
    public static String fromLog(String regex) throws Exception {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Path log : new Path[]{Paths.get("target/stub/stub.log")}) {
                if (!Files.exists(log)) continue;
                Matcher m = p.matcher(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
                if (m.find()) return m.group(1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not in the stand-in's log: " + regex);
    }
}
