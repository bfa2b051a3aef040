package com.ixdebex.saboten.Menu;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Steps shared by the home, point, coupon and message tests. */
public final class MenuSteps {
    public static final String SEEDED = StandIn.SEEDED, PASSWORD = StandIn.SEEDED_PASSWORD;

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

    /** Set-up only: a verified member of the test's own, registered at the stand-in directly. */
    public static String newMember() throws Exception {
        return StandIn.newMember(PASSWORD);
    }

    /** Set-up only: the member claims a coupon code at the stand-in directly. */
    public static void claimCode(String phone, String code) throws Exception {
        Matcher token = Pattern.compile("\"user_token\":\"(\\w+)\"").matcher(StandIn.post("doLogin", "phone", phone, "password", PASSWORD));
        assertTrue(token.find());
        assertTrue(StandIn.post("doGetCoupon", "user_token", token.group(1), "code", code).contains("\"code\":200"));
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

    /** Scrolls the screen's list to its end and lets it settle, as a fling does. */
    public static void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) {
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Runs the step without network; it fails, and the network alert is answered with cancel. */
    public static void failsOffline(Runnable step) {
        AppDriver.offline(() -> {
            step.run();
            answerAlert("網路連線失敗，請檢查網路", false);
        });
    }

    /** The store password dialog (coupon use, point exchange) refuses an empty password, then 0000, and stays open. */
    public static void storePasswordRefusesEmptyAndWrong(Dialog use) {
        use.findViewById(R.id.btn_ok).performClick();
        answerAlert("請輸入店家密碼", false);
        ((TextView) use.findViewById(R.id.edit_password)).setText("0000");
        use.findViewById(R.id.btn_ok).performClick();
        answerAlert("店家密碼錯誤", false);
        assertTrue(use.isShowing());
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
