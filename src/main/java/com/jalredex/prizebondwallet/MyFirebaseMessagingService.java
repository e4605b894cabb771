package com.jalredex.prizebondwallet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows each pushed message ("title" and "body" in its data) as a notification that opens the
 * dashboard.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Must match the channel made in initialize; on Android 8 and later a post to an unknown
     * channel is not shown.
     */
    static final String CHANNEL_ID = "prizebond";

    /**
     * Creates the notification channel the messages are posted to.
     */
    public static void initialize(Context context)
    {
        // Channels exist only from Android 8 (O); older versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // A missing "title" or "body" key gives null, which shows as empty text.
        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed and it comes
        // to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The current time in milliseconds, cut to an int, gives each message its own id, so a new
        // one does not replace the last. Two messages in the same millisecond would share an id.
        NotificationManagerCompat.from(this).notify((int) System.currentTimeMillis(), builder.build());
    }
}
