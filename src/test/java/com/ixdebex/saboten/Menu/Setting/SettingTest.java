/*
 * Tests the settings screen from drawer row 10: three push switches whose state lives on the
 * server, the auto-login switch stored through AccountManager, three web pages and the version
 * line. Helpers reset Robolectric's dialog shadows before each tap so that waitForProgress and
 * alert see only dialogs produced by that tap. drawn reads each switch from the resource its
 * background came from, and onServer asks the server directly for the member's flags, so screen
 * and server can be compared. Guests and a rejected token get an alert, and the switches keep
 * their drawn state.
 */
package com.ixdebex.saboten.Menu.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings (drawer row 10): push switches kept on the server, the auto-login switch, pages and version. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * drawn emits one digit per id in this order, push first and auto-login last.
     */
    static final int[] SWITCHES = {R.id.btn_push, R.id.btn_point, R.id.btn_activity, R.id.btn_autologin};

    static View open(MainTabActivity main) {
        // Reset so waitForProgress sees only the progress dialog of this opening.
        ShadowDialog.reset();
        AppDriver.tapMenuRow(main, 10);
        View screen = AppDriver.waitForFragment(main, SettingFragment.class).getView();
        waitForProgress();
        return screen;
    }

    /** Waits until the progress dialog shown since the last reset (if any) is gone. */
    static void waitForProgress() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // With no dialog since the reset there is nothing to wait for.
        if (progress != null) AppDriver.waitFor(() -> !progress.isShowing());
    }

    /** The four switches as drawn: push, point, activity, auto-login ("1" on, "0" off). */
    static String drawn(View screen) {
        StringBuilder b = new StringBuilder();
        for (int id : SWITCHES)
            b.append(shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId() == R.mipmap.img_switch_on ? 1 : 0);
        return b.toString();
    }

    /** The member's push switches as the server keeps them: normal, point, activity. */
    static String onServer(MainTabActivity main) throws Exception {
        // Digits come in the order normal, point, activity, matching the first three of drawn;
        // e.g. only normal on gives 100.
        JSONObject d = new JSONObject(StandIn.post("getNotificationStatus", "user_token", AccountManager.getToken(main))).getJSONArray("data").getJSONObject(0);
        return "" + d.getInt("normal") + d.getInt("point") + d.getInt("activity");
    }

    static void tap(View screen, int id) {
        ShadowDialog.reset();
        screen.findViewById(id).performClick();
        waitForProgress();
    }

    /** Taps the switch; returns the alert it shows. */
    static String refused(View screen, int id) {
        ShadowAlertDialog.reset();
        screen.findViewById(id).performClick();
        return alert();
    }

    /** Waits for an alert with a message; closes it with its only button and returns "shown message". */
    static String alert() {
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().length() > 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The showing state is taken before the button is tapped, so a refusal reads as "true "
        // plus the message.
        String message = alert.isShowing() + " " + shadowOf(alert).getMessage();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return message;
    }

    @Test
    public void memberTogglesPushSwitchesOnTheServerAndAutoLoginIsStored() throws Exception {
        MainTabActivity main = SignIn.startAsNewMember();
        // The screen is opened only once the server reports a new member's flags as 100; the
        // lambda cannot throw checked exceptions, so they are rethrown as AssertionError.
        AppDriver.waitFor(() -> { try { return onServer(main).equals("100"); } catch (Exception e) { throw new AssertionError(e); } });
        View screen = open(main);
        // Push on, point and activity off, auto-login on: the server flags plus the local
        // auto-login flag.
        assertEquals("1001", drawn(screen));
        tap(screen, R.id.btn_point);
        tap(screen, R.id.btn_push);
        assertEquals("0101", drawn(screen));
        // Point on then push off gives 0101 on screen and 010 on the server, so each tap reached
        // the server.
        assertEquals("010", onServer(main));
        tap(screen, R.id.btn_autologin);
        assertEquals("0100", drawn(screen));
        // Auto-login is checked through AccountManager's stored flag rather than the server.
        assertFalse(AccountManager.getEnableAutoLogin(main));
    }

    @Test
    public void guestSwitchesAreRefused() {
        MainTabActivity main = AppDriver.start();
        View screen = open(main);
        assertEquals("0000", drawn(screen));
        // All four switches, auto-login included, refuse a guest with a visible login prompt.
        for (int id : SWITCHES) assertEquals("true 請先登入會員", refused(screen, id));
        assertEquals("0000", drawn(screen));
    }

    @Test
    public void pagesOpenInTheWebViewAndVersionShows() {
        MainTabActivity main = AppDriver.start();
        View screen = open(main);
        assertEquals("v 1.0.47", ((TextView) screen.findViewById(R.id.text_version)).getText().toString());
        int[] buttons = {R.id.btn_terms, R.id.btn_privacy, R.id.btn_about};
        String[] titles = {"服務條款", "隱私權政策", "關於我們"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(buttons[i]).performClick();
            SettingWebFragment page = AppDriver.waitForFragment(main, SettingWebFragment.class);
            WebView web = page.getView().findViewById(R.id.webview);
            // The three buttons load pages with level ids 5, 4 and 1 in turn.
            assertEquals("https://member.shop.example/app/page.php?level1_id=" + new int[]{5, 4, 1}[i], shadowOf(web).getLastLoadedUrl());
            assertEquals(true, AppDriver.texts(main.getWindow().getDecorView()).contains(titles[i]));
            // Back returns to settings before the next button is tried.
            main.onBackPressed();
            AppDriver.waitForFragment(main, SettingFragment.class);
        }
    }

    @Test
    public void serverRefusalsShowItsReasonAndLeaveTheSwitch() {
        // A token the server rejects, with auto-login on, makes opening settings bring up the
        // re-login alert.
        AccountManager.saveToken(RuntimeEnvironment.getApplication(), "token-the-server-no-longer-knows");
        AccountManager.saveEnableAutoLogin(RuntimeEnvironment.getApplication(), true);
        MainTabActivity main = AppDriver.start();
        ShadowAlertDialog.reset();
        AppDriver.tapMenuRow(main, 10);
        View screen = AppDriver.waitForFragment(main, SettingFragment.class).getView();
        assertEquals("true 請重新登入", alert());
        assertEquals("true 請重新登入", refused(screen, R.id.btn_point));
        // Only auto-login is drawn on; the push switches stay off after the refusals.
        assertEquals("0001", drawn(screen));
    }
}
