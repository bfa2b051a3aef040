/*
 * Drives GHWFirebaseMessagingService by calling onNewToken and onMessageReceived directly on a
 * Robolectric-built service. Shown notifications are read back from the shadow
 * NotificationManager. The notification's tap intent is then fed to AppDriver.start to check which
 * tab the app opens on.
 */
package com.ixdebex.saboten.GHWLibrary.Firebase;

import static com.ixdebex.saboten.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.AppDriver;
import com.ixdebex.saboten.LaunchActivity;
import com.ixdebex.saboten.MainTabActivity;
import com.ixdebex.saboten.Menu.MenuSteps;
import com.ixdebex.saboten.Menu.News.NewsFragment;
import com.ixdebex.saboten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FCM played as the guide says: the service gets a token and data messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Each call builds and creates a new service instance, so a test keeps one and reuses it.
     */
    private static GHWFirebaseMessagingService service() {
        return Robolectric.buildService(GHWFirebaseMessagingService.class).create().get();
    }

    private static Notification shown(Context context) {
        // Reads the notification with id 0, the id these tests expect the service to post under,
        // and gives null when none is there.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private static RemoteMessage message(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm");
        // kv alternates keys and values, so its length must be even.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    @Test
    public void tokenIsStoredAndATappedMessageOpensTheMessagesTab() throws Exception {
        MainTabActivity main = AppDriver.start();
        MenuSteps.login(main, 1, MenuSteps.newMember(), MenuSteps.PASSWORD);
        GHWFirebaseMessagingService fcm = service();
        fcm.onNewToken("fcm-token-1");
        // The token is expected back right after the callback, with no waiting in between.
        assertEquals("fcm-token-1", AccountManager.getPushToken(main));

        fcm.onMessageReceived(message("title", "新訊息", "body", "會員日點數加倍", "image", "http://member.example/img/push1.png"));
        Notification n = shown(fcm);
        assertEquals("新訊息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("會員日點數加倍", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));

        // The saved intent behind the content PendingIntent must target LaunchActivity and carry a
        // NOTIFY extra. Starting the app with it lands on tab 4, whose news list is then waited
        // for.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(tap.getStringExtra("NOTIFY"));
        MainTabActivity opened = AppDriver.start(tap);
        assertEquals(4, opened.getTabHost().getCurrentTab());
        NewsFragment news = AppDriver.waitForFragment(opened, NewsFragment.class);
        ListView list = news.getView().findViewById(R.id.list_news);
        waitFor(() -> list.getChildCount() > 1);
        assertTrue(AppDriver.texts(list).contains("會員點數規則更新"));
    }

    @Test
    public void messageNeedsTitleAndBodyAndShowsItsTextWithoutImage() {
        GHWFirebaseMessagingService fcm = service();
        // A title without a body posts nothing. The same service still posts normally for the full
        // message that follows.
        fcm.onMessageReceived(message("title", "只有標題"));
        assertNull(shown(fcm));

        fcm.onMessageReceived(message("title", "停業通知", "body", "颱風停業一天"));
        Notification n = shown(fcm);
        assertEquals("停業通知", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        // Without an image the body is found under EXTRA_BIG_TEXT, the extra set by the big-text
        // style.
        assertEquals("颱風停業一天", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
