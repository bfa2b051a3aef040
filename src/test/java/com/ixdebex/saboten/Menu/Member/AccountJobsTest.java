/*
 * Drives the account screens end to end under Robolectric. Each test starts MainTabActivity
 * through AppDriver, works the login, registration, reset and logout screens with MemberDriver's
 * type, tap and pick helpers, and then checks what AccountManager saved and what StandIn reports.
 * Local input checks are read with check(), which expects an alert to be showing already right
 * after the tap. Server replies are read with alert(), which waits for an alert that has a
 * message, so using the wrong one fails the wait or the assertion. Tests that change server state
 * create their own member with StandIn.newMember or freshPhone, so runs do not collide on phone
 * numbers.
 */
package com.ixdebex.saboten.Menu.Member;

import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.AppDriver.waitForFragment;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.alert;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.check;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.login;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.openLogin;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.pick;
import static com.ixdebex.saboten.StandIn.post;
import static com.ixdebex.saboten.StandIn.sms;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.tap;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.GHWLibrary.Firebase.GHWFirebaseMessagingService;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.Member.Account.LoginFragment;
import com.ixdebex.saboten.Menu.Member.Account.RegistStepOneFragment;
import com.ixdebex.saboten.Menu.Member.Account.RegistStepThreeFragment;
import com.ixdebex.saboten.Menu.Member.Account.RegistStepTwoFragment;
import com.ixdebex.saboten.Menu.Member.Account.ResetFragment;
import com.ixdebex.saboten.Menu.Member.Account.TermsFragment;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, register, reset, log out and the start's session check, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The push token is handed to the messaging service before logging in. After login the test
     * waits until StandIn reports the "normal" push switch as "1" for the session token this login
     * stored.
     */
    @Test
    public void logInStoresSessionRegistersPushAndOpensRememberedTab() throws Exception {
        // newMember returns the phone of a member created with this password. The name and city
        // asserted below are the values the test expects that member to carry.
        String phone = StandIn.newMember("pw123456");
        MainTabActivity main = AppDriver.start();
        // Building the service through Robolectric and calling onNewToken directly gives a token
        // derived from the phone, so each member's token differs.
        Robolectric.buildService(GHWFirebaseMessagingService.class).get().onNewToken("fcm-" + phone);
        // The login screen is opened from drawer row 1. The wait on tab 1 below checks that after
        // login the app shows the tab the drawer row asked for.
        openLogin(main, 1);
        login(main, phone, "pw123456");
        waitFor(() -> main.getTabHost().getCurrentTab() == 1);
        assertEquals(phone, AccountManager.getPhone(main));
        assertEquals("測試員", AccountManager.getUserName(main));
        assertEquals("台北市", AccountManager.getCityName(main));
        assertTrue(AccountManager.getEnableAutoLogin(main));
        String token = AccountManager.getToken(main);
        // The token is read once into a local, so the lambda keeps polling with this login's
        // session until the switch reads "1".
        waitFor(() -> MemberDriver.pushSwitch(token).equals("1"));
    }

    /**
     * Three refusals in order: an empty phone, a 9-digit phone, then a known phone with a wrong
     * password. The first two are local checks; the third needs the server, and no session may be
     * stored afterwards.
     */
    @Test
    public void loginRefusesEmptyOrShortPhoneAndShowsServersReason() {
        MainTabActivity main = AppDriver.start();
        openLogin(main, 3);
        login(main, "", "x");
        assertEquals("請輸入手機號碼", check());
        // 091234567 has 9 digits, one short of the 10 the form requires.
        login(main, "091234567", "x");
        assertEquals("手機號碼須為10碼", check());
        login(main, StandIn.SEEDED, "wrong-password");
        assertEquals("手機號碼或密碼錯誤", alert());
        assertFalse(AccountManager.isLogin(main));
    }

    /**
     * The member is registered directly through doRegister and never verified, so login leads to
     * the not-verified alert instead of a session.
     */
    @Test
    public void unverifiedMemberIsTakenToCodeStepWhichChecksTheCode() throws Exception {
        String phone = StandIn.freshPhone();
        post("doRegister", "username", "未驗證", "email", "u@member.example", "phone", phone, "birthday", "1990/01/02",
                "male", "0", "password", "pw000000", "is_subscribed", "0");
        MainTabActivity main = AppDriver.start();
        openLogin(main, 3);
        login(main, phone, "pw000000");
        AlertDialog notVerified = MemberDriver.awaitAlert();
        assertEquals(main.getString(R.string.member_not_verify), shadowOf(notVerified).getMessage().toString());
        // The positive button leads on to the code step. There, verify is tapped first with the
        // field empty and then with a wrong code.
        notVerified.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View two = waitForFragment(main, RegistStepTwoFragment.class).getView();
        tap(two, R.id.btn_verify);
        assertEquals("請輸入驗證碼", check());
        // abcdef can never match the digits StandIn sends, so the server refuses it and the member
        // stays logged out.
        type(two, R.id.edit_verify, "abcdef");
        tap(two, R.id.btn_verify);
        assertEquals("驗證碼錯誤", alert());
        assertFalse(AccountManager.isLogin(main));
    }

    /**
     * Full registration: the terms page, the step-one form, the code step and the done step, then
     * a real login with the new account to read back what the server stored.
     */
    @Test
    public void registerThroughTermsDetailsAndCodeThenLogIn() throws Exception {
        MainTabActivity main = AppDriver.start();
        tap(openLogin(main, 3).getView(), R.id.btn_regist);
        View terms = waitForFragment(main, TermsFragment.class).getView();
        // Only the last URL loaded into the terms WebView is checked, not the page content.
        assertEquals("https://member.shop.example/app/page.php?level1_id=5",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        tap(terms, R.id.btn_agree);
        View form = waitForFragment(main, RegistStepOneFragment.class).getView();
        // Step one loads data on open (getCities is among the APIs checked below), so the test
        // waits for its progress dialog to close before filling the form.
        MemberDriver.awaitReply();
        String phone = StandIn.freshPhone();
        type(form, R.id.edit_name, "新會員");
        type(form, R.id.edit_phone, phone);
        // DatePickerDialog months are zero-based, so month 6 is July, and the stored birthday is
        // later expected as 1991/07/15.
        pickBirthday(form, 1991, 6, 15);
        tap(form, R.id.btn_sex);
        pick(1);
        type(form, R.id.edit_password, "pw654321");
        type(form, R.id.edit_password2, "pw654321");
        type(form, R.id.edit_mail, "new@member.example");
        tap(form, R.id.btn_address);
        // The address picker is two lists shown in turn: city row 1, then district row 0, which
        // together give the text checked next.
        pick(1);
        pick(0);
        assertEquals("新北市板橋區", ((TextView) form.findViewById(R.id.text_address)).getText().toString());
        type(form, R.id.edit_address, "中山路2號");
        // btn_readed and btn_confirm are the two acknowledgement taps the form wants before it
        // sends; the next test shows the order in which each is demanded.
        tap(form, R.id.btn_readed);
        tap(form, R.id.btn_confirm);
        tap(form, R.id.btn_regist);

        View two = waitForFragment(main, RegistStepTwoFragment.class).getView();
        assertEquals("會員註冊", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        tap(two, R.id.btn_resend);
        // The resend alert shows the phone split 4-3-3 with dashes, so 0912345678 becomes
        // 0912-345-678.
        assertEquals("驗證碼已送至" + phone.substring(0, 4) + "-" + phone.substring(4, 7) + "-" + phone.substring(7), alert());
        // sms reads the code StandIn recorded as sent to this phone, so the correct code is typed.
        type(two, R.id.edit_verify, sms(phone, "verification code"));
        tap(two, R.id.btn_verify);
        tap(waitForFragment(main, RegistStepThreeFragment.class).getView(), R.id.btn_login);
        // Each registration request must have used https. The API name is passed as the assertion
        // message, so a failure names the endpoint.
        for (String api : new String[]{"getCities", "doRegister", "getVerifyCode", "doVerify"}) assertEquals(api, "https", StandIn.scheme(api));

        login(main, phone, "pw654321");
        waitForFragment(main, MemberFragment.class);
        assertEquals("1991/07/15", AccountManager.getBirthday(main));
        // Row 1 of the sex list is expected to be stored as 0.
        assertEquals(0, AccountManager.getSex(main));
        assertEquals("板橋區", AccountManager.getDistrictName(main));
        assertEquals("中山路2號", AccountManager.getAddress(main));
    }

    /**
     * Each tap on register should stop at the first rule that is not met. Before the tap, the loop
     * fixes exactly the rule the previous message reported, so the messages must appear in the
     * form's order of checks.
     */
    @Test
    public void registrationChecksRunInOrderThenServerRefusesKnownPhone() throws Exception {
        MainTabActivity main = AppDriver.start();
        tap(openLogin(main, 3).getView(), R.id.btn_regist);
        tap(waitForFragment(main, TermsFragment.class).getView(), R.id.btn_agree);
        View form = waitForFragment(main, RegistStepOneFragment.class).getView();
        MemberDriver.awaitReply();
        // Some steps correct a value set by an earlier step: first the short phone and then
        // SEEDED, first the mismatched repeat password and then the matching one, first a bad mail
        // and then a good one.
        Runnable[] steps = {
                () -> type(form, R.id.edit_name, "新會員"),
                () -> type(form, R.id.edit_phone, "09123"),
                () -> type(form, R.id.edit_phone, StandIn.SEEDED),
                () -> pickBirthday(form, 1990, 0, 1),
                () -> type(form, R.id.edit_password, "pw1"),
                () -> type(form, R.id.edit_password2, "pw2"),
                () -> type(form, R.id.edit_password2, "pw1"),
                () -> type(form, R.id.edit_mail, "bad@"),
                () -> type(form, R.id.edit_mail, "ok@member.example"),
                () -> tap(form, R.id.btn_readed),
                () -> tap(form, R.id.btn_confirm)};
        // messages holds one more entry than steps. The last one comes from the server once every
        // local check passes, because SEEDED is already registered.
        String[] messages = {"請輸入姓名", "請填寫手機號碼", "手機號碼格式錯誤，須為10碼", "請選擇生日", "請輸入密碼", "請再次輸入密碼",
                "兩次輸入的密碼不一致", "請輸入E-mail", "E-mail格式錯誤", "請閱讀並同意隱私權政策", "請確認您的資料正確無誤", "此手機號碼已註冊"};
        for (int i = 0; i < messages.length; i++) {
            // Turn 0 taps register on the empty form; every later turn i first applies step i-1.
            if (i > 0) steps[i - 1].run();
            tap(form, R.id.btn_regist);
            // Messages with an index below steps.length (11) come from local checks and are read
            // at once with check(); the twelfth is awaited with alert().
            assertEquals(messages[i], i < steps.length ? check() : alert());
        }
    }

    @Test
    public void resetShowsMaskedPhoneReturnsToLoginAndNewPasswordWorks() throws Exception {
        String phone = StandIn.newMember("pw111111");
        MainTabActivity main = AppDriver.start();
        tap(openLogin(main, 3).getView(), R.id.btn_reset);
        View reset = waitForFragment(main, ResetFragment.class).getView();
        type(reset, R.id.edit_account, phone);
        tap(reset, R.id.btn_reset);
        // The reset result dialog is recognised by its relogin button, because another dialog,
        // such as a progress dialog, may show first.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.btn_relogin) != null);
        Dialog done = shownDialog();
        // The shown phone hides its middle three digits, so 0912345678 is displayed as
        // 0912-XXX-678.
        assertEquals(phone.substring(0, 4) + "-XXX-" + phone.substring(7),
                ((TextView) done.findViewById(R.id.text_phone)).getText().toString());
        done.findViewById(R.id.btn_relogin).performClick();
        waitForFragment(main, LoginFragment.class);
        assertEquals("https", StandIn.scheme("doForget"));
        // The new password is the one StandIn recorded as sent by SMS. Logging in with it proves
        // that doForget changed it.
        login(main, phone, sms(phone, "new password"));
        waitForFragment(main, MemberFragment.class);
        assertEquals(phone, AccountManager.getPhone(main));
    }

    @Test
    public void resetRefusesEmptyShortAndUnknownPhone() {
        MainTabActivity main = AppDriver.start();
        tap(openLogin(main, 3).getView(), R.id.btn_reset);
        View reset = waitForFragment(main, ResetFragment.class).getView();
        tap(reset, R.id.btn_reset);
        assertEquals("請輸入手機號碼", check());
        type(reset, R.id.edit_account, "09123");
        tap(reset, R.id.btn_reset);
        assertEquals("手機號碼須為10碼", check());
        // 0800000000 passes both local checks (it is filled in and has 10 digits), so only the
        // server can refuse it.
        type(reset, R.id.edit_account, "0800000000");
        tap(reset, R.id.btn_reset);
        assertEquals("此手機號碼尚未註冊", alert());
    }

    /**
     * Logout is reached through drawer row 11 and its confirm dialog. Afterwards the session, the
     * name and the auto-login flag must be cleared, the push switch must read "0" for the old
     * token, and LoginFragment must be showing.
     */
    @Test
    public void logoutConfirmsUnregistersPushClearsSessionAndShowsLogin() throws Exception {
        String phone = StandIn.newMember("pw222222");
        MainTabActivity main = MemberDriver.startLoggedIn(phone, "pw222222");
        String token = AccountManager.getToken(main);
        // Seeing "1" first means the later "0" proves that logout turned the switch off, not that
        // it was never on.
        waitFor(() -> MemberDriver.pushSwitch(token).equals("1"));
        AppDriver.tapMenuRow(main, 11);
        shownDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> main.getTabHost().getCurrentTab() == 11);
        assertFalse(AccountManager.isLogin(main));
        assertNull(AccountManager.getUserName(main));
        assertFalse(AccountManager.getEnableAutoLogin(main));
        assertEquals("0", MemberDriver.pushSwitch(token));
        assertTrue(AppDriver.fragment(main) instanceof LoginFragment);
    }

    /**
     * Writes a session straight into AccountManager and starts the app twice. With auto-login on,
     * the session survives the start; with it off, the start clears the session, including the
     * user name.
     */
    @Test
    public void startKeepsSessionOnlyWithAutoLogin() {
        Context app = RuntimeEnvironment.getApplication();
        AccountManager.saveToken(app, "stored-token");
        AccountManager.saveUserName(app, "王小明");
        AccountManager.saveEnableAutoLogin(app, true);
        AppDriver.start();
        assertTrue(AccountManager.isLogin(app));
        // Only the flag changes between the two starts, so the different outcome comes from the
        // flag alone.
        AccountManager.saveEnableAutoLogin(app, false);
        AppDriver.start();
        assertFalse(AccountManager.isLogin(app));
        assertNull(AccountManager.getUserName(app));
    }

    /**
     * Opens the birthday picker, sets the date on the newest dialog and confirms it. month is
     * zero-based, as in DatePickerDialog, and idle() lets posted work update the form before the
     * next step.
     */
    private static void pickBirthday(View form, int year, int month, int day) {
        tap(form, R.id.btn_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }
}
