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
import com.ixdebex.saboten.StandIn;
import com.ixdebex.saboten.Menu.Member.Account.LoginFragment;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test steps shared by the member tests: the login form, pickers, alerts. */
final class MemberDriver {
    private MemberDriver() {
    }

    /** The stand-in's push switch "normal" of the member holding this token. */
    static String pushSwitch(String token) {
        Matcher m = Pattern.compile("\"normal\":(\\d)").matcher(StandIn.post("getNotificationStatus", "user_token", token));
        assertTrue(m.find());
        return m.group(1);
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
