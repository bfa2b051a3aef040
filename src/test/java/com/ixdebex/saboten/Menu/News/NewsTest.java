/*
 * Drives the message screen of a new member through Robolectric, starting from the logged-out
 * drawer and going through login to the list. Each test starts the app through AppDriver and calls
 * openMessages. It then reads the screen back only through list, rows, titles and read, which look
 * at the ListView's child views as laid out at that moment rather than at its adapter. Waits poll
 * with waitFor until a server reply shows up in those views before anything is asserted. The tests
 * cover the notice and reminder tabs, delete behind a confirm dialog, the detail screen, and the
 * read state carried back to the list.
 */
package com.ixdebex.saboten.Menu.News;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.AppDriver.waitForFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Year;
import java.util.ArrayList;
import java.util.List;

/** Messages of a member of the test's own (all unread at first): tabs, delete, detail and read state. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Titles of the notice tab in list order for a new member; openMessages waits for three rows
     * because this list holds three entries.
     */
    static final List<String> NOTICES = List.of("會員點數規則更新", "信義店整修通知", "新春營業時間公告");
    /**
     * Titles of the reminder tab in list order; deleting the first leaves only the second.
     */
    static final List<String> REMINDERS = List.of("生日月份優惠", "點數即將到期提醒");

    /** Drawer row 4 while logged out, login, then the message list once its rows are shown. */
    private static NewsFragment openMessages(MainTabActivity main) throws Exception {
        // Logging in through drawer row 4 makes a successful login land on the message tab, since
        // login waits until the current tab equals the row.
        MenuSteps.login(main, 4, MenuSteps.newMember(), MenuSteps.PASSWORD);
        NewsFragment news = waitForFragment(main, NewsFragment.class);
        // Three matches NOTICES: the notice tab is shown first, and its rows appear only once the
        // reply is drawn.
        waitFor(() -> titles(news).size() == 3);
        return news;
    }

    private static ListView list(NewsFragment news) {
        return news.getView().findViewById(R.id.list_news);
    }

    private static List<View> rows(NewsFragment news) {
        ListView list = list(news);
        List<View> out = new ArrayList<>();
        // Only children holding a title view count as messages, so a footer child is skipped; rows
        // scrolled off screen are not children and are not returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.text_title) != null) out.add(list.getChildAt(i));
        }
        return out;
    }

    private static List<String> titles(NewsFragment news) {
        List<String> out = new ArrayList<>();
        for (View row : rows(news)) out.add(((TextView) row.findViewById(R.id.text_title)).getText().toString());
        return out;
    }

    /** Rows shown read: grey text. */
    private static List<Boolean> read(MainTabActivity main, NewsFragment news) {
        List<Boolean> out = new ArrayList<>();
        for (View row : rows(news)) {
            // A row counts as read when its title is drawn in the placeholder colour; any other
            // colour counts as unread.
            out.add(((TextView) row.findViewById(R.id.text_title)).getCurrentTextColor() == main.getColor(R.color.MainBlackPlaceholder));
        }
        return out;
    }

    @Test
    public void noticeAndRemindTabsAndDeleteAfterConfirm() throws Exception {
        MainTabActivity main = AppDriver.start();
        NewsFragment news = openMessages(main);
        // The seeded messages fall in the year before the current one, so the expected range is
        // built from that year.
        int year = Year.now().getValue() - 1;
        assertEquals(NOTICES, titles(news));
        news.onRefresh();                                    // the list is laid out before the reply
        AppDriver.layout(list(news));
        // Refresh must end with the same three notices, neither doubled nor emptied.
        waitFor(() -> titles(news).equals(NOTICES));
        assertEquals(year + "/05/01~" + year + "/12/31", ((TextView) rows(news).get(0).findViewById(R.id.text_time)).getText().toString());
        // All three notices start unread for a new member.
        assertEquals(List.of(false, false, false), read(main, news));
        assertEquals("我的推播", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        news.getView().findViewById(R.id.btn_remind).performClick();
        waitFor(() -> titles(news).equals(REMINDERS));
        ListView list = list(news);
        MenuSteps.scrollToEnd(list, news);                       // the end of the only page: nothing more is asked
        // The last child is the loading footer; it stays hidden because no further page is
        // requested.
        assertFalse(list.getChildAt(list.getChildCount() - 1).isShown());

        rows(news).get(0).findViewById(R.id.btn_delete).performClick();
        // Cancel must leave the list untouched; idle lets pending work run before the check.
        shownDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals(REMINDERS, titles(news));
        rows(news).get(0).findViewById(R.id.btn_delete).performClick();
        Dialog confirm = shownDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
        // Only the second reminder remains once the delete reply arrives, and the confirm dialog
        // is closed by then.
        waitFor(() -> titles(news).equals(REMINDERS.subList(1, 2)));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void detailShowsTheMessageAndMarksItRead() throws Exception {
        MainTabActivity main = AppDriver.start();
        NewsFragment news = openMessages(main);
        // img_back on a row opens its detail; index 1 is the second notice.
        rows(news).get(1).findViewById(R.id.img_back).performClick();
        View detail = waitForFragment(main, NewsDetailFragment.class).getView();
        int year = Year.now().getValue() - 1;
        assertEquals(List.of("信義店整修通知", year + "/03/01~" + year + "/03/31", "信義店將於三月整修兩週，造成不便敬請見諒。"),
                AppDriver.texts(detail));
        assertTrue(detail.findViewById(R.id.frame_logo).isShown());
        long read = System.currentTimeMillis() + 300;             // the user reads a moment; the app marks it read meanwhile
        waitFor(() -> System.currentTimeMillis() > read);

        main.findViewById(R.id.btn_back).performClick();
        NewsFragment back = waitForFragment(main, NewsFragment.class);
        // The list reloads on return, so waiting for the spinner to go and three rows to show
        // keeps the colours from being read off rows drawn before the reply.
        waitFor(() -> !MenuSteps.loading() && titles(back).size() == 3);
        // Only the opened message, the second, is now drawn read.
        assertEquals(List.of(false, true, false), read(main, back));
    }

    @Test
    public void backFromADetailKeepsTheRemindTabAndAMessageWithoutImageHidesIt() throws Exception {
        MainTabActivity main = AppDriver.start();
        NewsFragment news = openMessages(main);
        news.getView().findViewById(R.id.btn_remind).performClick();
        waitFor(() -> titles(news).equals(REMINDERS));
        rows(news).get(1).findViewById(R.id.img_back).performClick();
        View detail = waitForFragment(main, NewsDetailFragment.class).getView();
        assertEquals("點數即將到期提醒", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());
        // The second reminder carries no image, so the logo frame is hidden.
        assertFalse(detail.findViewById(R.id.frame_logo).isShown());

        main.findViewById(R.id.btn_back).performClick();
        NewsFragment back = waitForFragment(main, NewsFragment.class);
        // Two rows with the reminder titles prove the tab chosen before the detail is restored
        // instead of falling back to notices.
        waitFor(() -> !MenuSteps.loading() && titles(back).size() == 2);
        assertEquals(REMINDERS, titles(back));
    }
}
