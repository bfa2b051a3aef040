/*
 * Checks the quick-link screen: its list of links, the confirmation dialog a tap raises, and the
 * VIEW intents started once the dialog is answered. tap resets Robolectric's record of alert
 * dialogs, taps a row, notes whether the dialog shows and what it says, presses the given button,
 * and then collects the data of every started ACTION_VIEW intent. Row 1 opens its app link when
 * the app's package is installed in the shadow package manager, and row 2 opens its web link when
 * its app is absent.
 */
package com.ixdebex.saboten.Menu.Link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;
import com.solritia.android.framework.ui.GHWListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Quick links (drawer row 8): a tap asks before leaving, then opens the app's link or the web link. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    static GHWListView open(MainTabActivity main) {
        AppDriver.tapMenuRow(main, 8);
        GHWListView list = AppDriver.waitForFragment(main, LinkFragment.class).getView().findViewById(R.id.list_link);
        // The links arrive by a request, so the list is awaited before it is returned.
        AppDriver.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row, answers the question with this button; returns the shown message and the links opened. */
    static List<String> tap(MainTabActivity main, GHWListView list, int row, int button) {
        // After the reset, getLatestAlertDialog returns this tap's dialog and not one left from an
        // earlier tap.
        ShadowAlertDialog.reset();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        List<String> out = new ArrayList<>();
        // The first entry is "true <message>" when the dialog is showing.
        out.add(ask.isShowing() + " " + shadowOf(ask).getMessage());
        ask.getButton(button).performClick();
        AppDriver.idle();
        // Drains every started activity but keeps only VIEW intents, so a cancel leaves just the
        // message entry.
        for (Intent i; (i = shadowOf((Activity) main).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) out.add(i.getData().toString());
        return out;
    }

    @Test
    public void linksAreListedAndATapAsksThenOpensIt() {
        MainTabActivity main = AppDriver.start();
        GHWListView list = open(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_title)).getText().toString());
        assertEquals(List.of("官方網站", "Facebook粉絲團", "LINE官方帳號", "Instagram"), titles);
        assertEquals(List.of("true 即將離開本App，是否繼續？", "http://member.portal.example/"),
                tap(main, list, 0, DialogInterface.BUTTON_POSITIVE));

        ((LinkFragment) AppDriver.fragment(main)).onRefresh();   // the list is laid out before the reply
        AppDriver.layout(list);
        // The refresh ends with the same four links.
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void appLinkOpensOnlyWhenItsAppIsInstalledAndCancelStays() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package must be in the shadow package manager before the app starts and the row is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        MainTabActivity main = AppDriver.start();
        GHWListView list = open(main);
        assertEquals(List.of("true 即將離開本App，是否繼續？", "fb://page"), tap(main, list, 1, DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of("true 即將離開本App，是否繼續？", "http://member.portal.example/line"),
                tap(main, list, 2, DialogInterface.BUTTON_POSITIVE));
        // The negative button starts nothing.
        assertEquals(List.of("true 即將離開本App，是否繼續？"), tap(main, list, 3, DialogInterface.BUTTON_NEGATIVE));
    }
}
