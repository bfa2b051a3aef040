/*
 * Drives the member tab end to end under Robolectric. Each test logs in from a fresh start with
 * startLoggedIn, opens a screen from the member card and works it with MemberDriver's helpers.
 * Results are checked in the views, in values saved in AccountManager, and in what StandIn
 * reports. Screens that load data on open are followed by awaitReply, so their progress dialog has
 * closed before the next tap or alert read. The private helpers at the end read view text, count
 * list rows without the footer, reach the password form through the edit screen, count placed
 * calls, and fake finger drags for paging and pull-to-refresh.
 */
package com.ixdebex.saboten.Menu.Member;

import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.AppDriver.waitForFragment;
import static com.ixdebex.saboten.StandIn.SEEDED;
import static com.ixdebex.saboten.StandIn.SEEDED_PASSWORD;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.alert;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.check;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.awaitReply;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.pick;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.startLoggedIn;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.tap;
import static com.ixdebex.saboten.Menu.Member.MemberDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;
import com.solritia.android.framework.ui.GHWFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The member tab: card, profile edit, password, point records and rights, logged in from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    /**
     * Tab 3 is expected to be current after login. Each card button must open its screen, and back
     * must return to the card; awaitReply on each arrival keeps one screen's loading dialog from
     * being mistaken for the next.
     */
    @Test
    public void cardShowsNameAndQrCodeAndItsButtonsOpenTheirScreens() {
        MainTabActivity main = startLoggedIn(SEEDED, SEEDED_PASSWORD);
        assertEquals(3, main.getTabHost().getCurrentTab());
        View card = AppDriver.fragment(main).getView();
        ImageView qr = card.findViewById(R.id.img_qrcode);
        // The QR image shows up after the card does, so the test waits for a drawable before
        // reading the texts.
        waitFor(() -> qr.getDrawable() != null);
        assertEquals("王小明", ((TextView) card.findViewById(R.id.text_name)).getText().toString());
        assertEquals("http://member.example/img/qr_M000001.png", AccountManager.getQRCode(main));
        int[] buttons = {R.id.btn_edit, R.id.btn_record, R.id.btn_rights};
        // The screens are listed in the same order as buttons, so index i pairs each button with
        // the screen it opens.
        List<Class<? extends GHWFragment>> screens = List.of(MemberEditFragment.class, MemberRecordFragment.class,
                MemberRightFragment.class);
        for (int i = 0; i < buttons.length; i++) {
            tap(card, buttons[i]);
            waitForFragment(main, screens.get(i));
            awaitReply();
            main.onBackPressed();
            waitForFragment(main, MemberFragment.class);
            awaitReply();
        }
    }

    /**
     * A fresh member is created because this test saves profile changes, and the seeded member
     * must stay unchanged for the other tests.
     */
    @Test
    public void editShowsProfileSavesPickedValuesAndCallsServiceOnceAllowed() throws Exception {
        String phone = StandIn.newMember("pw333333");
        MainTabActivity main = startLoggedIn(phone, "pw333333");
        tap(AppDriver.fragment(main).getView(), R.id.btn_edit);
        View edit = waitForFragment(main, MemberEditFragment.class).getView();
        awaitReply();
        assertEquals("測試員 t@member.example 路1號", text(edit, R.id.edit_name) + " " + text(edit, R.id.edit_mail) + " "
                + text(edit, R.id.edit_address));
        assertEquals(phone, text(edit, R.id.edit_phone));
        // The phone is expected to be shown but not editable.
        assertFalse(edit.findViewById(R.id.edit_phone).isEnabled());
        assertEquals("1990/01/02", text(edit, R.id.edit_birthday));
        assertEquals("女", text(edit, R.id.edit_sex));
        assertEquals("台北市中正區", text(edit, R.id.text_address));

        // The call button first asks for confirmation and then for CALL_PHONE. No call may start
        // before the permission result comes back granted, and exactly one ACTION_CALL to
        // tel:0800000000 must start after it.
        tap(edit, R.id.btn_call);
        AppDriver.shownDialog().findViewById(R.id.btn_ok).performClick();
        ShadowActivity phoneApp = Shadow.extract(main);
        ShadowActivity.PermissionsRequest asked = phoneApp.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertEquals(0, calls(phoneApp));
        // The permission is granted on the application shadow as well as reported in the result,
        // so a later check of the granted state also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, calls(phoneApp));
        // No dialog may remain once the call has started.
        assertNull(AppDriver.shownDialog());

        type(edit, R.id.edit_name, "改名員");
        type(edit, R.id.edit_mail, "changed@member.example");
        tap(edit, R.id.btn_sex);
        pick(1);
        tap(edit, R.id.btn_address);
        pick(1);
        pick(1);
        tap(edit, R.id.btn_address);                         // a city, then no district: the stored place again
        pick(0);
        AppDriver.shownDialog().cancel();
        AppDriver.idle();
        assertEquals("台北市中正區", text(edit, R.id.text_address));
        // This final pick, city row 1 and then district row 1, is the one that is saved; after the
        // save the card reports it through getCityName and getDistrictName.
        tap(edit, R.id.btn_address);
        pick(1);
        pick(1);
        type(edit, R.id.edit_address, "北新路3號");
        // Subscription is toggled with a single tap, and getSubscribed is expected to read "1"
        // after the save.
        tap(edit, R.id.btn_subscribed);
        tap(edit, R.id.btn_save);
        AlertDialog saved = MemberDriver.awaitAlert();
        assertEquals("會員資料修改成功", shadowOf(saved).getMessage().toString());
        // The negative button of the success alert returns to the card, which then shows the new
        // name once it reloads.
        saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View card = waitForFragment(main, MemberFragment.class).getView();
        waitFor(() -> text(card, R.id.text_name).equals("改名員"));
        assertEquals("changed@member.example", AccountManager.getMail(main));
        // Row 1 of the sex list is saved as 0, the same mapping as on registration.
        assertEquals(0, AccountManager.getSex(main));
        assertEquals("新北市新店區", AccountManager.getCityName(main) + AccountManager.getDistrictName(main));
        assertEquals("北新路3號", AccountManager.getAddress(main));
        assertEquals("1", AccountManager.getSubscribed(main));
    }

    @Test
    public void editChecksNameAndMailThenShowsServersRefusal() {
        MainTabActivity main = startLoggedIn(SEEDED, SEEDED_PASSWORD);
        tap(AppDriver.fragment(main).getView(), R.id.btn_edit);
        View edit = waitForFragment(main, MemberEditFragment.class).getView();
        awaitReply();
        // a session the server no longer knows (e.g. it restarted), so no check can let a save through
        AccountManager.saveToken(main, "expired-session");
        // Checks stop at the first failure: an empty name, then an empty mail, then a mail whose
        // domain has no dot. Only after all three pass is the save sent, and the server refuses
        // it.
        type(edit, R.id.edit_name, "");
        tap(edit, R.id.btn_save);
        assertEquals("請輸入姓名", check());
        // The name is restored before the next check, so only one rule fails at a time.
        type(edit, R.id.edit_name, "王小明");
        type(edit, R.id.edit_mail, "");
        tap(edit, R.id.btn_save);
        assertEquals("請輸入E-mail", check());
        type(edit, R.id.edit_mail, "test@member");
        tap(edit, R.id.btn_save);
        assertEquals("E-mail格式錯誤", check());
        type(edit, R.id.edit_mail, "test@member.example");
        tap(edit, R.id.btn_save);
        assertEquals("請重新登入", alert());
    }

    /**
     * After the change the test logs out through drawer row 11 and logs back in with the new
     * password, which proves the change on the server and not only on screen.
     */
    @Test
    public void changePasswordReturnsToCardAndNewPasswordLogsIn() throws Exception {
        String phone = StandIn.newMember("old11111");
        MainTabActivity main = startLoggedIn(phone, "old11111");
        View form = openPasswordForm(main);
        type(form, R.id.edit_oldPass, "old11111");
        type(form, R.id.edit_newPass, "new22222");
        type(form, R.id.edit_newPass2, "new22222");
        tap(form, R.id.btn_change);
        AlertDialog done = MemberDriver.awaitAlert();
        assertEquals("密碼修改成功", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForFragment(main, MemberFragment.class);
        awaitReply();

        AppDriver.tapMenuRow(main, 11);
        AppDriver.shownDialog().findViewById(R.id.btn_ok).performClick();
        MemberDriver.login(main, phone, "new22222");
        waitForFragment(main, MemberFragment.class);
        assertTrue(AccountManager.isLogin(main));
    }

    /**
     * The same pattern as the edit checks: each tap fixes the field the previous message reported.
     * The old password is checked only by the server, after every local rule passes.
     */
    @Test
    public void passwordChecksRunInOrderThenWrongOldPasswordIsRefused() {
        MainTabActivity main = startLoggedIn(SEEDED, SEEDED_PASSWORD);
        View form = openPasswordForm(main);
        tap(form, R.id.btn_change);
        assertEquals("請輸入舊密碼", check());
        type(form, R.id.edit_oldPass, "not-the-password");
        tap(form, R.id.btn_change);
        assertEquals("請輸入新密碼", check());
        type(form, R.id.edit_newPass, "abc123");
        tap(form, R.id.btn_change);
        assertEquals("請再次輸入新密碼", check());
        // abc124 differs from abc123 in its last character, so the repeated password fails the
        // match rule.
        type(form, R.id.edit_newPass2, "abc124");
        tap(form, R.id.btn_change);
        assertEquals("兩次輸入的新密碼不一致", check());
        type(form, R.id.edit_newPass2, "abc123");
        tap(form, R.id.btn_change);
        assertEquals("舊密碼錯誤", alert());
    }

    /**
     * The first page holds 10 rows. The test pages to the end with one page load forced to fail,
     * then pulls to refresh and expects the list back to a single page of 10.
     */
    @Test
    public void recordsShowBalanceLoadNextPagesToTheOldestAndRefresh() throws Exception {
        MainTabActivity main = startLoggedIn(SEEDED, SEEDED_PASSWORD);
        tap(AppDriver.fragment(main).getView(), R.id.btn_record);
        View screen = waitForFragment(main, MemberRecordFragment.class).getView();
        awaitReply();
        ListView list = screen.findViewById(R.id.list_record);
        // The balance line embeds the point count that login saved in AccountManager.
        assertEquals("您目前的勝卡點數有 " + AccountManager.getPoint(main) + " 點", text(screen, R.id.text_top));
        assertEquals("點數於每次消費後三個工作天內入帳；兌換後點數恕不退還。", text(screen, R.id.text_notice));
        assertEquals(10, rows(list));
        assertEquals("https", StandIn.scheme("getPointRecord"));

        // scroll to the end until the last page: the footer shows while a page loads
        View footer = list.getAdapter().getView(rows(list), null, list);
        MenuSteps.failsOffline(() -> drag(list, list.getAdapter().getCount() - 1, -200));   // page 2 fails: the next scroll asks for it again
        // Each turn scrolls to the last row and drags up. If the footer is hidden after the drag,
        // no page is loading and paging has ended; otherwise the loop waits for more rows. The
        // pages counter fails the test after 20 turns, so a list that never ends cannot hang it.
        for (int pages = 1; ; pages++) {
            int before = rows(list);
            drag(list, list.getAdapter().getCount() - 1, -200);
            if (footer.getVisibility() != View.VISIBLE) break;
            waitFor(() -> rows(list) > before);
            assertTrue(pages < 20);
        }
        // At least 12 rows means a second page arrived after the failed attempt. The oldest row's
        // date is expected to end in /01/05.
        assertTrue(rows(list) >= 12);
        View oldest = list.getAdapter().getView(rows(list) - 1, null, list);
        assertTrue(text(oldest, R.id.text_time).endsWith("/01/05"));
        assertEquals("信義店 760 消費累積 +7", text(oldest, R.id.text_store) + " " + text(oldest, R.id.text_price) + " "
                + text(oldest, R.id.text_product) + " " + text(oldest, R.id.text_point));

        // pull down at the top; the layout calls its listener once its spinner has moved in (a view animation,
        // which this host does not draw), so the test calls it then
        SwipeRefreshLayout pull = screen.findViewById(R.id.refresh_layout);
        // A 400-pixel downward drag on the layout while the list is at its top starts the refresh
        // spinner.
        drag(pull, 0, 400);
        assertTrue(pull.isRefreshing());
        // mListener is the layout's private field that holds the listener the screen set, and
        // reading it by reflection lets the test fire the refresh.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        AppDriver.layout(list);                              // the list is laid out before the reply
        // After the refresh only the first page is expected again, 10 rows.
        waitFor(() -> rows(list) == 10);
    }

    @Test
    public void rightsPageLoadsInWebView() {
        MainTabActivity main = startLoggedIn(SEEDED, SEEDED_PASSWORD);
        tap(AppDriver.fragment(main).getView(), R.id.btn_rights);
        WebView web = waitForFragment(main, MemberRightFragment.class).getView().findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://member.example/app/page.php?level1_id=2", url);
        // The WebView's URL is also posted to StandIn, to check that it serves the page titled for
        // member rights.
        assertTrue(StandIn.post(url).contains("<title>會員權益</title>"));
        assertEquals("會員權益", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * The password form is reached only through the edit screen; awaitReply waits out the edit
     * screen's load before the tap.
     */
    private static View openPasswordForm(MainTabActivity main) {
        tap(AppDriver.fragment(main).getView(), R.id.btn_edit);
        View edit = waitForFragment(main, MemberEditFragment.class).getView();
        awaitReply();
        tap(edit, R.id.btn_password);
        return waitForFragment(main, MemberEditPasswordFragment.class).getView();
    }

    /** How many calls to customer service the app has started since the last look. */
    private static int calls(ShadowActivity phone) {
        int n = 0;
        for (Intent i = phone.getNextStartedActivity(); i != null; i = phone.getNextStartedActivity()) {
            if (Intent.ACTION_CALL.equals(i.getAction()) && "tel:0800000000".equals(i.getDataString())) n++;
        }
        return n;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The adapter count includes footer views, such as the loading footer, so they are subtracted
     * to count real rows.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** A finger drag on the view by dy pixels, after the list shows the given row. */
    private static void drag(View view, int row, int dy) {
        // For pull-to-refresh the view is the SwipeRefreshLayout, and the list is found inside it.
        ListView list = view instanceof ListView ? (ListView) view : (ListView) ((ViewGroup) view).findViewById(R.id.list_record);
        list.setSelection(row);
        AppDriver.idle();
        long t = SystemClock.uptimeMillis();
        // The touch starts 60 px inside the edge the drag moves away from: near the bottom for an
        // upward drag (negative dy) and near the top for a downward one. For example, dy -200 on a
        // 600 px view starts at y 540 and ends at 340.
        float x = view.getWidth() / 2f, y = dy < 0 ? view.getHeight() - 60 : 60;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 10 ms apart, give the view a gradual drag instead of a single
        // jump.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The main looper runs for one simulated second, so scroll callbacks and posted work, such
        // as a page request, get to run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }
}
