package com.ixdebex.saboten;

import static org.junit.Assert.assertTrue;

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

/**
 * Test set-up at the stand-in server itself (not the app): members of a test's own, and what the stand-in writes
 * to its log (the SMS it "sends", the tickets it stores).
 */
public final class StandIn {
    public static final String SEEDED = "0912345678", SEEDED_PASSWORD = "test1234";
    /** The stand-in's log (CI and README write it here). */
    static final String LOG = "target/stub/stub.log";

    private StandIn() {
    }

    public static String freshPhone() {
        return String.format("09%08d", new Random().nextInt(100_000_000));
    }

    /** Group 1 of the newest line of the stand-in's log that matches. */
    public static String fromLog(String regex) throws IOException {
        Pattern p = Pattern.compile(regex);
        List<String> lines = Files.readAllLines(Paths.get(LOG), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            Matcher m = p.matcher(lines.get(i));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("not in " + LOG + ": " + regex);
    }

    /** How the newest request to this API reached the stand-in: "http" or "https". */
    public static String scheme(String api) throws IOException {
        return fromLog("(\\w+)://\\S+/" + api + "\\.php");
    }

    /** The newest "[SMS to phone] what X" value in the stand-in's log. */
    public static String sms(String phone, String what) throws IOException {
        return fromLog("\\[SMS to " + phone + "\\] " + what + " (\\S+)");
    }

    /** A form POST to the stand-in (or a GET of a URL when there is no form); returns the body. */
    public static String post(String api, String... keyValues) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        String url = api.startsWith("http") ? api : "http://member.example/x/system_info/api/" + api + ".php";
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            if (body.length() > 0) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            boolean ok = con.getResponseCode() < 400;
            return new String((ok ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A verified member of its own with a random phone. */
    public static String newMember(String password) throws IOException {
        String phone = freshPhone();
        post("doRegister", "username", "測試員", "email", "t@member.example", "phone", phone, "birthday", "1990/01/02",
                "male", "1", "password", password, "city_id", "1", "district_id", "101", "address", "路1號", "is_subscribed", "0");
        assertTrue(post("doVerify", "phone", phone, "code", sms(phone, "verification code")).contains("\"code\":200"));
        return phone;
    }
}
