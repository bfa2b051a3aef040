package com.ixdebex.saboten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solritia.android.framework.activity.GHWFragmentActivity;
import com.solritia.android.framework.ui.GHWFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: the splash, the main shell, its drawer and its tabs; waits for replies of the
 * stand-in server by idling the main looper.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** LaunchActivity through the splash (notification permission answered) to MainTabActivity. */
    public static MainTabActivity start() {
        return start(new Intent());
    }

    public static MainTabActivity start(Intent launchIntent) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launchIntent).setup().get();
        ShadowActivity shadow = shadowOf(launch);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            launch.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request of the app is under way, then runs what their replies posted. */
    public static void awaitRequests() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the step as on a phone without network: every connection opened meanwhile is refused. */
    public static void offline(Runnable step) {
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
        } finally {
            ProxySelector.setDefault(online);
        }
    }

    /** Lays the list's rows out again, as its next frame does (e.g. while a reply is awaited). */
    public static void layout(ListView list) {
        ReflectionHelpers.callInstanceMethod(ListView.class, list, "layoutChildren");
    }

    /** Taps a drawer row the way a user does: open the drawer, tap the row. */
    public static void tapMenuRow(MainTabActivity main, int row) {
        main.findViewById(R.id.menu_drawer).performClick();
        idle();
        ListView menu = main.findViewById(R.id.menu_listview);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        idle();
    }

    /** The fragment shown by the current tab. */
    @SuppressWarnings("unchecked")
    public static <T extends GHWFragment> T fragment(MainTabActivity main) {
        Activity tab = main.getCurrentActivity();
        return (T) ((GHWFragmentActivity) tab).getSupportFragmentManager().findFragmentById(54661684);
    }

    /** Waits until the current tab shows a fragment of this class. */
    public static <T extends GHWFragment> T waitForFragment(MainTabActivity main, Class<T> type) {
        waitFor(() -> type.isInstance(fragment(main)) && fragment(main).isResumed());
        return type.cast(fragment(main));
    }

    /** Every text shown in the view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The latest dialog shown, if it is showing. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
