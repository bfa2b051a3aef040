/*
 * Exercises the home tab: the banner pager and its dots, the tap that asks before opening a
 * banner's link, sharing a banner image after the storage permission, the first-run intro dialog,
 * and the version check at start. openHome closes the intro and waits for banners. press sends a
 * down and an up touch event a chosen hold apart while the main looper runs in between, and dots
 * reads which dot shows the active image. Permission answers are delivered by calling
 * onRequestPermissionsResult directly with the request the shadow activity recorded, and the
 * installed version code is set on the shadow package info before the app starts.
 */
package com.ixdebex.saboten.Menu.Main;

import static com.ixdebex.saboten.AppDriver.idle;
import static com.ixdebex.saboten.AppDriver.shownDialog;
import static com.ixdebex.saboten.AppDriver.waitFor;
import static com.ixdebex.saboten.Menu.MenuSteps.alert;
import static com.ixdebex.saboten.Menu.MenuSteps.answerAlert;
import static com.ixdebex.saboten.Menu.MenuSteps.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The home tab (banners, link, share, first-run intro) and the version check at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The link of the first news banner; the share text starts with it.
     */
    static final String NEWS_LINK = "http://member.shop.example/app/page.php?level1_id=1";

    /** Each test has its own storage directory; FileProvider keeps the roots it saw first in a static cache. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Start, close the first-run intro, wait for the banners of the first tab. */
    private static MainFragment openHome(MainTabActivity main) {
        MainFragment home = AppDriver.waitForFragment(main, MainFragment.class);
        // The intro dialog is the one that holds btn_close.
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.btn_close) != null);
        shownDialog().findViewById(R.id.btn_close).performClick();
        // The adapter is set before the banners arrive, so both a non-null adapter and pages are
        // awaited.
        waitFor(() -> pager(home).getAdapter() != null && pager(home).getAdapter().getCount() > 0);
        return home;
    }

    private static ViewPager pager(MainFragment home) {
        return home.getView().findViewById(R.id.pager_content);
    }

    /** The page view of this position (pages sit side by side, one pager width apart). */
    private static View page(MainFragment home, int position) {
        ViewPager pager = pager(home);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are matched by their left edge; with a pager width of 480, page 1 has left
            // 480.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        }
        // Fails instead of returning null when no page sits at that position.
        throw new AssertionError("no page " + position);
    }

    private static void press(View page, long heldMillis) {
        long t = SystemClock.uptimeMillis();
        // A down event at (1, 1) with no meta state starts the gesture.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        long until = System.currentTimeMillis() + heldMillis;
        while (System.currentTimeMillis() < until) idle();
        // The up event is stamped t + heldMillis, so the page sees how long it was held.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMillis, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Dot images in order: true for the active one. */
    private static List<Boolean> dots(MainFragment home) {
        LinearLayout row = home.getView().findViewById(R.id.linear_dot);
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView dot = (ImageView) row.getChildAt(i);
            // Children without a drawable are skipped; true marks a dot created from
            // img_dot_active.
            if (dot.getDrawable() != null) out.add(shadowOf(dot.getDrawable()).getCreatedFromResId() == R.mipmap.img_dot_active);
        }
        return out;
    }

    @Test
    public void bannerTabsWithDotsAndALinkAsksBeforeOpening() {
        MainFragment home = openHome(AppDriver.start());
        assertEquals(2, pager(home).getAdapter().getCount());
        assertEquals(List.of(true, false), dots(home));
        pager(home).setCurrentItem(1);
        idle();
        assertEquals(List.of(false, true), dots(home));
        // btn_list switches to the other banner set, which also has two pages, and resets the dots
        // to the first.
        home.getView().findViewById(R.id.btn_list).performClick();
        assertEquals(2, pager(home).getAdapter().getCount());
        assertEquals(List.of(true, false), dots(home));
        // The test returns to the news banners before pressing the linked one.
        home.getView().findViewById(R.id.btn_news).performClick();
        idle();

        press(page(home, 0), 0);
        answerAlert("即將開啟外部網頁，是否繼續？", true);
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals(Uri.parse(NEWS_LINK), view.getData());
    }

    @Test
    public void onlyAQuickTapOnALinkedBannerOpensAfterYes() {
        MainFragment home = openHome(AppDriver.start());
        press(page(home, 0), 0);
        answerAlert("即將開啟外部網頁，是否繼續？", false);          // cancel
        press(page(home, 1), 0);                                   // a banner with no link
        assertNull(alert());
        // A 300 ms hold is not treated as a tap, so no question is asked.
        press(page(home, 0), 300);                                  // held, not a tap
        assertNull(alert());
        // None of the three presses started a VIEW intent.
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test
    public void shareAsksForStorageThenSendsTheBannerImageLinkAndText() {
        MainTabActivity main = AppDriver.start();
        MainFragment home = openHome(main);
        // as a user waits for the banner to show before sharing it
        waitFor(() -> ((ImageView) ReflectionHelpers.getField(home, "imgPager")).getDrawable() != null);
        home.getView().findViewById(R.id.btn_share).performClick();
        ShadowActivity.PermissionsRequest asked = ((ShadowActivity) Shadow.extract(main)).getLastRequestedPermission();
        // Both storage permissions are asked for together, read then write.
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result goes to the activity directly, as Robolectric does not answer the request on
        // its own.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The SEND intent is wrapped in a chooser and read from its EXTRA_INTENT.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The text is the banner's link, a newline, then the banner's text.
        assertEquals(NEWS_LINK + "\n季節限定牡蠣炸物定食登場！", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider authority.
        assertEquals("com.ixdebex.saboten.provider", image.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), image.getLastPathSegment());
        // The URI's last segment names a file in the external storage root, which must start with
        // JPEG_ and must not be empty.
        assertTrue(file.getName().startsWith("JPEG_") && file.length() > 0);
    }

    @Test
    public void shareSendsNothingWhenDeniedAndAtOnceWhenGranted() {
        MainTabActivity main = AppDriver.start();
        MainFragment home = openHome(main);
        waitFor(() -> ((ImageView) ReflectionHelpers.getField(home, "imgPager")).getDrawable() != null);
        home.getView().findViewById(R.id.btn_share).performClick();
        ShadowActivity.PermissionsRequest asked = ((ShadowActivity) Shadow.extract(main)).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // When both permissions are denied, no chooser starts.
        assertNull(started(Intent.ACTION_CHOOSER));

        // With the permissions already granted, the next share sends at once without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        pager(home).setCurrentItem(1);                             // the second banner, no link
        waitFor(() -> ((ImageView) ReflectionHelpers.getField(home, "imgPager")).getDrawable() != null);
        home.getView().findViewById(R.id.btn_share).performClick();
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // A banner with no link leaves the text before the newline empty.
        assertEquals("\n南京東路店盛大開幕。", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void introShowsUntilClosedOnce() {
        MainTabActivity main = AppDriver.start();
        // No access time is stored before the intro is closed; closing it sets one.
        assertNull(AccountManager.getAccessTime(main));
        openHome(main);
        assertNotNull(AccountManager.getAccessTime(main));
        assertTrue(main.findViewById(R.id.btn_user).isShown());

        MainTabActivity again = AppDriver.start();
        MainFragment home = AppDriver.waitForFragment(again, MainFragment.class);
        waitFor(() -> pager(home).getAdapter() != null);
        Dialog last = shownDialog();
        // On the second start, any dialog shown is not the intro.
        assertTrue(last == null || last.findViewById(R.id.btn_close) == null);
    }

    /** The installed version code the app compares with the server's android_version (47 at the stand-in). */
    private static void installedVersion(long code) {
        // Sets the version code on the app's own package info in the shadow package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).setLongVersionCode(code);
    }

    @Test
    public void sameVersionAsTheServerShowsNoUpdate() {
        MainTabActivity main = AppDriver.start();
        openHome(main);
        // The version reply arrives alongside the banners, so one real second passes before the
        // check that no alert appeared.
        long until = System.currentTimeMillis() + 1000;               // the version reply comes with the banners
        waitFor(() -> System.currentTimeMillis() > until);
        assertNull(alert());
    }

    @Test
    public void olderInstalledVersionShowsTheUpdateThatOpensTheStore() {
        // 46 is below the server's version, so the update question shows, and yes opens the store
        // page.
        installedVersion(46);
        AppDriver.start();
        answerAlert("有新版本可以更新，是否立即更新？", true);
        assertEquals(Uri.parse("market://details?id=com.ixdebex.saboten"), started(Intent.ACTION_VIEW).getData());
    }
}
