/*
 * Exercises the points section for the seeded member: the balance screen, the how-to web page, the
 * paged product list, and exchanging a product against a store password. openPoints logs in
 * through drawer row 1 and waits for the period line as the sign that the balance reply is drawn;
 * openList goes on from there to the product list. The list holds up to two products a row plus a
 * trailing loading footer, so adapter counts are product rows plus one. cell scrolls before
 * reading a row because only rows on screen exist as child views. Balances are compared both on
 * screen and in the value cached by AccountManager.
 */
package com.ixdebex.saboten.Menu.Point;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.AppDriver.waitForFragment;
import static com.ixdebex.saboten.Menu.MenuSteps.answerAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;
import java.util.List;

/** Points: balance, how-to page, product list with paging, product detail and exchange (seeded member). */
@RunWith(RobolectricTestRunner.class)
public class PointTest {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Drawer row 1 while logged out, login, the balance screen once its reply is shown. */
    private static PointFragment openPoints(MainTabActivity main) {
        MenuSteps.login(main, 1, MenuSteps.SEEDED, MenuSteps.PASSWORD);
        PointFragment points = waitForFragment(main, PointFragment.class);
        // The period line is waited for as the sign that the balance reply has been drawn.
        waitFor(() -> points.getView().findViewById(R.id.text_period).isShown());
        return points;
    }

    private static PointListFragment openList(MainTabActivity main, PointFragment points) {
        points.getView().findViewById(R.id.btn_exchange).performClick();
        PointListFragment list = waitForFragment(main, PointListFragment.class);
        // A count above one means at least one product row exists besides the footer.
        waitFor(() -> rows(list).getAdapter().getCount() > 1);
        return list;
    }

    private static ListView rows(PointListFragment list) {
        return list.getView().findViewById(R.id.list_point);
    }

    private static void scrollToEnd(PointListFragment list) {
        MenuSteps.scrollToEnd(rows(list), list);
    }

    /** The row's cell on screen (the list is scrolled to it first). */
    private static View cell(PointListFragment list, int row) {
        ListView rows = rows(list);
        // setSelection brings the row into view; after idle, the child index is the position minus
        // the first visible position, e.g. row 5 with rows from 3 visible is child 2.
        rows.setSelection(row);
        idle();
        return rows.getChildAt(row - rows.getFirstVisiblePosition());
    }

    @Test
    public void balanceShowsPointsPeriodAndExpiringPoints() {
        MainTabActivity main = AppDriver.start();
        View screen = openPoints(main).getView();
        int year = Year.now().getValue();
        assertEquals(String.valueOf(AccountManager.getPoint(main)), text(screen, R.id.text_point));
        // The period runs from the start of the current year to the end of the next one.
        assertEquals(year + "/01/01~" + (year + 1) + "/12/31", text(screen, R.id.text_time));
        // The expiring amount may be any whole number; only the format and the current year's end
        // date are fixed.
        assertTrue(text(screen, R.id.text_period).matches(year + "/12/31到期點數：\\d+點"));
        assertTrue(screen.findViewById(R.id.text_note).isShown());
        assertEquals("勝卡點數", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void howToPageLoadsThePointsPage() {
        MainTabActivity main = AppDriver.start();
        openPoints(main).getView().findViewById(R.id.btn_how).performClick();
        WebView web = waitForFragment(main, PointHowFragment.class).getView().findViewById(R.id.webview);
        // The how-to screen loads a fixed page with JavaScript enabled and shows the back button.
        assertEquals("https://member.store.example/portal/page.php?level1_id=3", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(main.findViewById(R.id.btn_back).isShown());
    }

    @Test
    public void productListShowsTwoARowMarksPagesAndRefreshes() {
        MainTabActivity main = AppDriver.start();
        PointListFragment list = openList(main, openPoints(main));
        ListView rows = rows(list);
        assertEquals(5 + 1, rows.getAdapter().getCount());   // 10 products in 5 rows, and the footer
        View first = cell(list, 0);
        // Row 0 pairs the first two products; products without a value line show only their name
        // and points.
        assertEquals(List.of("白飯兌換券", "50 點", "味噌湯兌換券", "60 點"), AppDriver.texts(first));
        // The left product of row 0 carries the restaurant mark, the left of row 2 the express
        // mark, and row 1 neither.
        assertTrue(first.findViewById(R.id.img_restaurant_left).isShown());
        assertFalse(first.findViewById(R.id.img_express_left).isShown());
        View third = cell(list, 2);
        assertEquals(List.of("豬排三明治", "價值$150", "250 點", "豬排便當", "價值$180", "300 點"), AppDriver.texts(third));
        assertTrue(third.findViewById(R.id.img_express_left).isShown());
        assertFalse(third.findViewById(R.id.img_restaurant_left).isShown());
        assertFalse(cell(list, 1).findViewById(R.id.img_express_left).isShown());
        assertFalse(cell(list, 1).findViewById(R.id.img_restaurant_left).isShown());

        MenuSteps.failsOffline(() -> scrollToEnd(list));     // page 2 fails: the next scroll asks for it again
        scrollToEnd(list);                                   // page 2 of 2
        // Six product rows plus the footer: page 2 added one row of two products, and the failed
        // attempt added nothing.
        waitFor(() -> rows.getAdapter().getCount() == 6 + 1);
        assertEquals(List.of("綜合炸物定食", "價值$450", "750 點", "會員限定保冷袋", "5000 點"), AppDriver.texts(cell(list, 5)));
        scrollToEnd(list);                                   // the last page: nothing more is asked
        assertFalse(rows.getChildAt(rows.getChildCount() - 1).isShown());   // the loading footer
        // idle lets any late request finish; the count staying at seven proves no third page was
        // fetched.
        idle();
        assertEquals(6 + 1, rows.getAdapter().getCount());

        // Refresh drops back to page 1 alone: five rows and the footer.
        list.onRefresh();
        AppDriver.layout(rows);                              // the list is laid out before the reply
        waitFor(() -> rows.getAdapter().getCount() == 5 + 1);
    }

    @Test
    public void exchangeTakesThePointsAndTheBalanceDrops() {
        MainTabActivity main = AppDriver.start();
        PointFragment points = openPoints(main);
        // The balance is read from the screen before the exchange so the drop can be checked
        // afterwards.
        int before = Integer.parseInt(text(points.getView(), R.id.text_point));
        PointListFragment list = openList(main, points);
        // linear_left is the left product of a row; in row 0 that is the 50-point product.
        cell(list, 0).findViewById(R.id.linear_left).performClick();
        View detail = waitForFragment(main, PointDetailFragment.class).getView();
        assertEquals(List.of("50 點", "白飯兌換券", "限內用。"), List.of(text(detail, R.id.text_point), text(detail, R.id.text_name), text(detail, R.id.text_desc)));

        detail.findViewById(R.id.btn_use).performClick();
        Dialog use = shownDialog();
        ((TextView) use.findViewById(R.id.edit_password)).setText("5566");
        use.findViewById(R.id.btn_ok).performClick();
        // Waiting for text_result tells the result dialog apart from the password dialog, which
        // lacks that view.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.text_result) != null);
        Dialog done = shownDialog();
        assertEquals("已從您的點數扣除 50 點", text(done.getWindow().getDecorView(), R.id.text_result));
        assertFalse(use.isShowing());
        done.findViewById(R.id.btn_back).performClick();

        PointFragment again = waitForFragment(main, PointFragment.class);
        waitFor(() -> again.getView().findViewById(R.id.text_period).isShown());
        // The redrawn balance and the cached one both drop by exactly the product's points, e.g.
        // 1000 becomes 950.
        assertEquals(String.valueOf(before - 50), text(again.getView(), R.id.text_point));
        assertEquals(before - 50, AccountManager.getPoint(main));
    }

    @Test
    public void exchangeRefusesTooFewPointsEmptyAndWrongStorePassword() {
        MainTabActivity main = AppDriver.start();
        PointListFragment list = openList(main, openPoints(main));
        // Cached balance, compared at the end to prove the refusals took nothing.
        int balance = AccountManager.getPoint(main);
        scrollToEnd(list);
        waitFor(() -> rows(list).getAdapter().getCount() == 6 + 1);
        cell(list, 5).findViewById(R.id.linear_right).performClick();   // 5000 points, more than the cached balance
        View detail = waitForFragment(main, PointDetailFragment.class).getView();
        detail.findViewById(R.id.btn_use).performClick();
        answerAlert("點數不足，無法兌換", false);
        // The refusal comes before the password dialog, so no dialog is left open after the alert.
        assertEquals(null, shownDialog());

        main.findViewById(R.id.btn_back).performClick();
        // Back returns to the same list fragment; waiting for rows again covers a reload.
        waitFor(() -> rows(list).getAdapter().getCount() > 1);
        cell(list, 0).findViewById(R.id.linear_left).performClick();
        View cheap = waitForFragment(main, PointDetailFragment.class).getView();
        cheap.findViewById(R.id.btn_use).performClick();
        Dialog use = shownDialog();
        MenuSteps.storePasswordRefusesEmptyAndWrong(use);
        // Empty and wrong store passwords leave the cached balance unchanged.
        assertEquals(balance, AccountManager.getPoint(main));
    }
}
