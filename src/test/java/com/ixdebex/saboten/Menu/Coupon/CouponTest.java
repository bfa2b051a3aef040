/*
 * Drives the coupon screens through the running activity: login from the drawer, the coupon list
 * with its unused and used tabs, the dialog for entering an activity code, a coupon's detail, and
 * using the coupon with a store password. The helpers read state from the fragment's views. loaded
 * decides that a reply has landed, rows and count read the list with its trailing footer left out,
 * and emptyText returns the empty message only while it is shown. Tests that change coupons start
 * from MenuSteps.newMember, whose unused tab begins empty, or they seed a coupon with claimCode
 * before the app starts.
 */
package com.ixdebex.saboten.Menu.Coupon;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.AppDriver.waitForFragment;
import static com.ixdebex.saboten.Menu.MenuSteps.answerAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Coupons: the two tabs, the code entry, the detail and its use at the store. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * The empty message of the unused tab, compared exactly, newlines included.
     */
    static final String UNUSED_EMPTY = "您目前沒有未使用的票券喔\n\n請到「我的點數」瀏覽可兌換品項";
    /**
     * Name of the coupon that the code WELCOME2099 grants.
     */
    static final String WELCOME = "新會員見面禮：白飯升級";
    /** A seeded member with 12 unused coupons (two pages) and no used one. */
    static final String MANY_COUPONS = "0912000012";

    /** Drawer row 2 while logged out, login, then the coupon list once its first reply is shown. */
    private static CouponListFragment openCoupons(MainTabActivity main, String phone) {
        MenuSteps.login(main, 2, phone, MenuSteps.PASSWORD);
        CouponListFragment coupons = waitForFragment(main, CouponListFragment.class);
        waitFor(() -> loaded(coupons));
        return coupons;
    }

    /** The reply is in: the list shows rows, or the empty text. */
    private static boolean loaded(CouponListFragment coupons) {
        // Loading must be over, otherwise an earlier empty text could pass; more than one child
        // means at least one coupon row besides the footer.
        return !MenuSteps.loading() && (list(coupons).getChildCount() > 1 || coupons.getView().findViewById(R.id.text_empty).isShown());
    }

    private static ListView list(CouponListFragment coupons) {
        return coupons.getView().findViewById(R.id.list_coupon);
    }

    private static void tap(CouponListFragment coupons, int id) {
        coupons.getView().findViewById(id).performClick();
        waitFor(() -> loaded(coupons));
    }

    /** The texts of each row on screen. */
    private static List<List<String>> rows(CouponListFragment coupons) {
        ListView list = list(coupons);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children holding linear_coupon count as rows, which leaves out the footer.
            if (list.getChildAt(i).findViewById(R.id.linear_coupon) != null) out.add(AppDriver.texts(list.getChildAt(i)));
        }
        return out;
    }

    /** Rows loaded into the list (the loading footer aside). */
    private static int count(CouponListFragment coupons) {
        // The adapter counts the footer as one item, so 10 coupons give 11 here and count returns
        // 10.
        return list(coupons).getAdapter().getCount() - 1;
    }

    private static String emptyText(CouponListFragment coupons) {
        TextView empty = coupons.getView().findViewById(R.id.text_empty);
        // null while hidden, so a hidden empty text is told apart from an empty string.
        return empty.isShown() ? empty.getText().toString() : null;
    }

    private static Dialog codeEntry(CouponListFragment coupons) {
        coupons.getView().findViewById(R.id.btn_activity).performClick();
        return shownDialog();
    }

    @Test
    public void usedTabMarksUsedAndExpiredAndTheCodeButtonShows() {
        MainTabActivity main = AppDriver.start();
        CouponListFragment coupons = openCoupons(main, MenuSteps.SEEDED);
        // The code button is awaited on its own, apart from the list reply.
        waitFor(() -> coupons.getView().findViewById(R.id.btn_activity).isShown());
        // No row in the unused tab carries the used or the expired mark.
        for (List<String> row : rows(coupons)) assertFalse(row.contains("已使用") || row.contains("已過期"));

        tap(coupons, R.id.btn_used);
        List<List<String>> used = rows(coupons);
        // The used tab lists both expired and used coupons, with the mark as the last text of the
        // row.
        assertTrue(used.contains(List.of("免費可樂餅一個", "使用期限", "2020/01/01 ~ 2020/12/31", "已過期")));
        assertTrue(used.contains(List.of("免費可樂餅一個", "使用期限", "2025/01/01 ~ 2099/12/31", "已使用")));
        ListView list = list(coupons);
        // getChildCount() - 1 skips the footer, which is the last child; no row in the used tab
        // shows the exchange button.
        for (int i = 0; i < list.getChildCount() - 1; i++) assertFalse(list.getChildAt(i).findViewById(R.id.btn_exchange).isShown());

        MenuSteps.scrollToEnd(list, coupons);                    // the end of the only page: nothing more is asked
        // The footer stays hidden and the rows are unchanged, so no second page was loaded.
        assertFalse(list.getChildAt(list.getChildCount() - 1).isShown());
        assertEquals(used, rows(coupons));
    }

    @Test
    public void codeGivesACouponOnceAndIsRefusedWhenEmptyOrUsed() throws Exception {
        MainTabActivity main = AppDriver.start();
        CouponListFragment coupons = openCoupons(main, MenuSteps.newMember());
        assertEquals(UNUSED_EMPTY, emptyText(coupons));
        waitFor(() -> coupons.getView().findViewById(R.id.btn_activity).isShown());

        Dialog entry = codeEntry(coupons);
        assertEquals("輸入活動代碼兌換票券", ((TextView) entry.findViewById(R.id.text_title)).getText().toString());
        // OK with an empty field is refused with an alert, which is then dismissed.
        entry.findViewById(R.id.btn_ok).performClick();
        answerAlert("請輸入活動代碼", false);
        ((EditText) entry.findViewById(R.id.edit_password)).setText("WELCOME2099");
        entry.findViewById(R.id.btn_ok).performClick();
        // The result dialog, recognised by text_result, replaces the entry dialog once the server
        // answers.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.text_result) != null);
        Dialog done = shownDialog();
        // The first two texts under the dialog's root are its title and its message.
        assertEquals(List.of("兌換成功", "您已獲得票券，請至「我的票券」查看"), AppDriver.texts(done.findViewById(R.id.text_title).getRootView()).subList(0, 2));
        done.findViewById(R.id.btn_back).performClick();
        // Closing the result reloads the list with the one new coupon, and the empty text goes
        // away.
        waitFor(() -> rows(coupons).size() == 1);
        assertEquals(WELCOME, rows(coupons).get(0).get(0));
        assertNull(emptyText(coupons));

        // The same code a second time is refused by the server.
        entry = codeEntry(coupons);
        ((EditText) entry.findViewById(R.id.edit_password)).setText("WELCOME2099");
        entry.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.text_result) != null);
        done = shownDialog();
        assertEquals(List.of("兌換失敗", "您已兌換過此序號"), AppDriver.texts(done.findViewById(R.id.text_title).getRootView()).subList(0, 2));
        // Back from a failed result reopens the entry dialog with a cleared field, and the list
        // keeps its single coupon.
        done.findViewById(R.id.btn_back).performClick();                    // re-enter
        idle();
        assertTrue(shownDialog().findViewById(R.id.edit_password).isShown());
        assertEquals("", ((EditText) shownDialog().findViewById(R.id.edit_password)).getText().toString());
        assertEquals(1, rows(coupons).size());
    }

    @Test
    public void couponIsUsedOnceWithTheStorePasswordAndThenShowsUsed() throws Exception {
        String phone = MenuSteps.newMember();
        // The coupon is granted before the app starts, so it is in the first reply of the list.
        MenuSteps.claimCode(phone, "WELCOME2099");
        MainTabActivity main = AppDriver.start();
        CouponListFragment coupons = openCoupons(main, phone);
        // Child 0 is the only coupon row; its linear_coupon opens the detail.
        list(coupons).getChildAt(0).findViewById(R.id.linear_coupon).performClick();
        View detail = waitForFragment(main, CouponDetailFragment.class).getView();
        assertEquals(WELCOME, ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        // The used mark is hidden while the coupon is unused.
        assertFalse(detail.findViewById(R.id.text_used).isShown());

        detail.findViewById(R.id.btn_use).performClick();
        Dialog use = shownDialog();
        ((EditText) use.findViewById(R.id.edit_password)).setText("7788");
        use.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.text_result) != null);
        assertEquals("票券已成功使用！", ((TextView) shownDialog().findViewById(R.id.text_result)).getText().toString());
        // The password dialog is closed by the time the result shows.
        assertFalse(use.isShowing());
        shownDialog().findViewById(R.id.btn_back).performClick();

        CouponListFragment back = waitForFragment(main, CouponListFragment.class);
        // After use, the list returns to the unused tab, which is empty again.
        waitFor(() -> UNUSED_EMPTY.equals(emptyText(back)));
        tap(back, R.id.btn_used);
        // The date range is read back from the row itself, so only the name, the label and the
        // used mark are fixed here.
        assertEquals(List.of(List.of(WELCOME, "使用期限", rows(back).get(0).get(2), "已使用")), rows(back));
        list(back).getChildAt(0).findViewById(R.id.linear_coupon).performClick();
        View used = waitForFragment(main, CouponDetailFragment.class).getView();
        assertEquals("已使用", ((TextView) used.findViewById(R.id.text_used)).getText().toString());
        assertTrue(used.findViewById(R.id.text_used).isShown());
        // The use button on a used coupon opens no dialog at all.
        used.findViewById(R.id.btn_use).performClick();
        idle();
        assertNull(shownDialog());
    }

    @Test
    public void couponUseRefusesAnEmptyOrWrongStorePassword() throws Exception {
        String phone = MenuSteps.newMember();
        MenuSteps.claimCode(phone, "WELCOME2099");
        MainTabActivity main = AppDriver.start();
        CouponListFragment coupons = openCoupons(main, phone);
        list(coupons).getChildAt(0).findViewById(R.id.linear_coupon).performClick();
        waitForFragment(main, CouponDetailFragment.class).getView().findViewById(R.id.btn_use).performClick();
        Dialog use = shownDialog();
        MenuSteps.storePasswordRefusesEmptyAndWrong(use);
    }

    @Test
    public void nextPageSurvivesAFailureAndATabSwitchAndRefreshStartsAgain() {
        MainTabActivity main = AppDriver.start();
        CouponListFragment coupons = openCoupons(main, MANY_COUPONS);
        // The seeded member has 12 coupons, and the first page holds 10 of them.
        assertEquals(10, count(coupons));
        // The used tab is chosen while page 2 is still loading; after awaitRequests has let that
        // reply finish, the used tab still has no rows.
        MenuSteps.scrollToEnd(list(coupons), coupons);              // page 2 is under way when the used tab is chosen
        coupons.getView().findViewById(R.id.btn_used).performClick();
        AppDriver.awaitRequests();
        waitFor(() -> loaded(coupons));
        // The empty text of the used tab differs from the unused one, trailing spaces included.
        assertEquals("您目前沒有已使用的票券喔\n\n           ", emptyText(coupons));
        assertEquals(0, count(coupons));

        tap(coupons, R.id.btn_unuse);
        // A page that failed offline is not marked as loaded, so the next scroll fetches it and
        // the count reaches 10 + 2 = 12.
        MenuSteps.failsOffline(() -> MenuSteps.scrollToEnd(list(coupons), coupons));   // page 2 fails: the next scroll asks for it again
        MenuSteps.scrollToEnd(list(coupons), coupons);
        waitFor(() -> count(coupons) == 12);

        coupons.onRefresh();                                        // the list is laid out before the reply
        AppDriver.layout(list(coupons));
        // The count falling from 12 back to 10 shows that a refresh replaces the rows with page 1
        // rather than appending to them.
        waitFor(() -> count(coupons) == 10);
    }
}
