package com.ixdebex.saboten.Menu.Setting;

import static org.junit.Assert.assertEquals;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.StandIn;

/**
 * Test set-up: a member of its own for each test (shared state on the stand-in stays untouched), registered and
 * verified at the stand-in directly, then logged in through the app's own login screen.
 */
public final class SignIn {
    private SignIn() {
    }

    /** Starts the app and logs a new member in (drawer row 1 → login tab); returns the app on the point tab. */
    public static MainTabActivity startAsNewMember() throws Exception {
        String phone = MenuSteps.newMember();
        MainTabActivity main = AppDriver.start();
        MenuSteps.login(main, 1, phone, MenuSteps.PASSWORD);
        AppDriver.waitFor(() -> AccountManager.getEnableAutoLogin(main));
        assertEquals(phone, AccountManager.getPhone(main));
        return main;
    }
}
