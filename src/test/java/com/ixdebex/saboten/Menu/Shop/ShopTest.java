/*
 * Opens the online shop from drawer row 7 and checks the list it shows, including how a reused row
 * cell is reset. The test reads the loaded list, then uses tap to click rows and answer the dialog
 * that asks before leaving the app. It then collects the links the app opened. Each tap call is
 * meant to stand alone: it clears the last dialog first and drains every started intent
 * afterwards, so the next call sees only its own effects.
 */
package com.ixdebex.saboten.Menu.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.ixdebex.saboten.StandIn;
import com.solritia.android.framework.ui.GHWListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Online shop (drawer row 7): shop links, a tap asks and opens the link. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Test
    public void shopLinksAreListedAndATapAsksThenOpensIt() throws Exception {
        MainTabActivity main = AppDriver.start();
        AppDriver.tapMenuRow(main, 7);
        GHWListView list = AppDriver.waitForFragment(main, ShopFragment.class).getView().findViewById(R.id.list_shop);
        // The test waits for more than one row before counting. The exact count of 4 is then
        // checked on the next line.
        AppDriver.waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals(4, list.getAdapter().getCount());
        // StandIn.scheme reads the newest log line for getShoppingLink.php, so this checks that
        // the app reached that API over https.
        assertEquals("https", StandIn.scheme("getShoppingLink"));
        assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.img_logo).getVisibility());
        // Answering with the negative button must open nothing, while the positive answer on the
        // same row opens its link.
        assertEquals(List.of(), tap(main, list, 1, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of("http://member.portal.example/shop/2"), tap(main, list, 1, DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of(), tap(main, list, 3, DialogInterface.BUTTON_POSITIVE));   // the "more" row has no link
        assertEquals(List.of("http://member.portal.example/shop/1"), tap(main, list, 0, DialogInterface.BUTTON_POSITIVE));
        // Row 3's view is passed as the convertView for row 0. The adapter must therefore undo
        // what the "more" row set: the logo is shown again and the background image is cleared.
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(3, null, list), list);   // the "more" cell reused
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.img_logo).getVisibility());
        assertNull(((ImageView) recycled.findViewById(R.id.img_back)).getDrawable());

        ((ShopFragment) AppDriver.fragment(main)).onRefresh();   // the list is laid out before the reply
        // The list is laid out before the reply arrives. The count must then return to 4 once the
        // refresh completes.
        AppDriver.layout(list);
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    /** Taps the row and answers the question, if one shows, with this button; returns the links opened. */
    static List<String> tap(MainTabActivity main, GHWListView list, int row, int button) {
        // Clears earlier dialogs so that getLatestAlertDialog is null when this tap asks nothing,
        // as with the "more" row.
        ShadowAlertDialog.reset();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null) {
            // Joins the showing flag and the message, so one assertion checks both.
            assertEquals("true 即將離開本App，是否繼續？", ask.isShowing() + " " + shadowOf(ask).getMessage());
            ask.getButton(button).performClick();
        }
        // Runs queued main-looper work so that any activity started by the click is recorded
        // before the loop reads it.
        AppDriver.idle();
        List<String> out = new ArrayList<>();
        // Drains every started intent and keeps only ACTION_VIEW data.
        for (Intent i; (i = shadowOf((Activity) main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) out.add(i.getData().toString());
        return out;
    }
}
