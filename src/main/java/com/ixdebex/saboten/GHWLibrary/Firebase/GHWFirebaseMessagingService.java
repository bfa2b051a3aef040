/*
 * Turns Firebase Cloud Messaging events into local behaviour: onNewToken stores each non-null push
 * token through AccountManager, and onMessageReceived converts a data message into a system
 * notification that opens LaunchActivity. A message's title and body come from its data map, and
 * an optional image URL is downloaded by getBitmapfromUri. All three are passed to
 * sendNotification, which builds the notification, creates its channel where needed and posts it.
 * The bitmap field holds the most recently downloaded image.
 */
package com.ixdebex.saboten.GHWLibrary.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdebex.saboten.AccountManager;
import com.ixdebex.saboten.LaunchActivity;
import com.ixdebex.saboten.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GHWFirebaseMessagingService extends FirebaseMessagingService {
    private final static String TAG = "Morgan";
    private Bitmap bitmap;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        if (token != null) {
            AccountManager.savePushToken(this, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                Log.e("Casey", "received message:" + remoteMessage.getData());
                // getString throws JSONException when "title" or "body" is missing, so such a
                // message is logged and dropped without any notification.
                JSONObject json = new JSONObject(remoteMessage.getData());
                String title = json.getString("title");
                String body = json.getString("body");
                // A missing "image" key passes null into getBitmapfromUri; the URL constructor
                // then throws, the catch returns null, and the notification falls back to text
                // style.
                bitmap = getBitmapfromUri(remoteMessage.getData().get("image"));
                Log.e("Casey", "sendNotification");

                sendNotification(title, body, bitmap);
            } catch (JSONException e){
                Log.e(TAG, "json error = " + e.toString());
            }
        }
    }

    private void sendNotification(String messageTitle, String messageBody, Bitmap bitmap) {
        Intent intent = new Intent(this, LaunchActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LaunchActivity already at the top of the task instead
        // of stacking a new one; the empty "NOTIFY" extra is there for the receiving activity to
        // check for.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("NOTIFY", "");

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the newest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default_notification_channel_id")
                        .setSmallIcon(R.mipmap.ic_test)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        // This overrides the small icon set in the chain above: ic_test with an accent colour on
        // Lollipop and later, ic_test2 before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_test);
            notificationBuilder.setColor(0xD60129);

        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_test2);
        }
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_test2));
        // BigPictureStyle replaces the BigTextStyle set above, so with an image the expanded view
        // shows the picture instead of the full body text.
        if (bitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the id must match the one given to the builder, and
        // re-creating an existing channel on each message does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_notification_channel_id",
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Performs blocking network I/O on the caller's thread and decodes the whole response into a
     * Bitmap. Any exception, including a null or malformed url, yields null, and decodeStream also
     * returns null for data it cannot decode. Try-with-resources closes the stream on both paths.
     */
    public Bitmap getBitmapfromUri(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            return null;
        }
    }

}
