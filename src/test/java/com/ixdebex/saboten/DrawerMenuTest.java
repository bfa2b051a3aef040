/*
 * Starts the app logged out and taps drawer rows through AppDriver. For rows that need a login it
 * checks that tab 11 becomes current and that the target is saved in loginPage. For the other rows
 * it checks that the row's own tab becomes current.
 */
package com.ixdebex.saboten;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer: rows 1 to 4 send a logged-out user to the login tab and remember the target; the other rows open
 * their own tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    @Test
    public void loggedOutRowsNeedingLoginGoToLoginTabAndRememberTarget() {
        MainTabActivity main = AppDriver.start();
        String[] targets = {"point", "coupon", "member", "news"};
        for (int row = 1; row <= 4; row++) {
            // Row 0 first brings back tab 0, so every protected row is tapped from the home tab.
            AppDriver.tapMenuRow(main, 0);
            AppDriver.tapMenuRow(main, row);
            assertEquals(11, main.getTabHost().getCurrentTab());
            assertEquals(targets[row - 1], main.loginPage);
        }
    }

    @Test
    public void otherRowsOpenTheirTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabActivity main = AppDriver.start();
        // Each row's index equals the tab it opens. Row 0 comes last, after the app has left the
        // home tab, so its tap is a real switch.
        for (int row : new int[]{5, 6, 7, 8, 9, 10, 0}) {
            AppDriver.tapMenuRow(main, row);
            assertEquals(row, main.getTabHost().getCurrentTab());
        }
    }
}
