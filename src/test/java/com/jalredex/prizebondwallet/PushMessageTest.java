/*
 * Checks that a start subscribes to the broadcast topics, that a received data message becomes a
 * notification which opens the main activity, and that a refreshed messaging token reaches the
 * server for a signed-in user. Both tests call the services' callbacks directly through
 * Robolectric.setupService instead of waiting for delivery.
 */
package com.jalredex.prizebondwallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pushed messages and refreshed messaging tokens. */
public class PushMessageTest extends AppTest {
    @Test
    public void pushedMessageIsShown() {
        MainActivity main = start(MainActivity.class); // the first start makes the channel
        assertTrue(FirebaseMessaging.subscribedTopics.containsAll(List.of("prizebond-all", "prizebond-android")));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("title", "New results").addData("body", "The Rs.750 draw results are out.").build());

        // The notification is looked up through its channel id, which must name an existing
        // channel. Its title and text come from the message's data fields.
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals("New results", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Rs.750 draw results are out.", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent targets MainActivity, so tapping the notification opens the app's
        // main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshedTokenIsSentForSignedInUser() {
        signIn();
        server.reset(); // the stand-in forgets the token the log-in sent
        // Once the server's record is reset, the stored token is empty, and only onTokenRefresh
        // can fill it.
        assertEquals("", server.firebaseToken(1));
        Robolectric.setupService(FirebaseIDService.class).onTokenRefresh();
        idle();
        // After the posted work runs, the server holds the current instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.firebaseToken(1));
    }
}
