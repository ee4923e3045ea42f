/*
 * Drives the app's Firebase messaging service directly under Robolectric, then checks the
 * notifications it posts and where new tokens go. receive wraps key/value pairs in a Bundle as a
 * RemoteMessage from the all-topic and calls onMessageReceived. It then returns what the shadowed
 * NotificationManager holds. The token test starts the app activity first, because it waits for
 * the script message and then for AppsFlyer's log line.
 */
package lib.dorbetia.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Push messages and tokens handed to the app's messaging service as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Built through create(), so the service's onCreate has run before any message or token
     * reaches it.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private List<Notification> receive(String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/all");
        // pairs is read two at a time, key then value, so it needs an even length; with three
        // entries, pairs[3] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        // The list holds everything posted so far, not only this message's notification, so each
        // later 0 in the untitled test also proves the earlier calls posted nothing.
        return shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void titledMessagePostsNotificationOpeningTheApp() {
        List<Notification> posted = receive("notification.title", "Table ready", "notification.body", "Your seat waits");
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Table ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your seat waits", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("game_push", n.getChannelId());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The channel must exist with this display name, not merely be named by the notification.
        assertEquals("Game notifications", manager.getNotificationChannel("game_push").getName().toString());
        // Tapping must open AppActivity; the shadow of the PendingIntent exposes the Intent it
        // wraps.
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void uninstallTrackingAndUntitledMessagesPostNothing() {
        // The uninstall-tracking flag suppresses the notification even with a title and body, and
        // a title or a body alone is not enough.
        assertEquals(0, receive("af-uinstall-tracking", "true", "notification.title", "t", "notification.body", "b").size());
        assertEquals(0, receive("notification.body", "no title").size());
        assertEquals(0, receive("notification.title", "no body").size());
        assertEquals(0, receive("score", "12").size());
    }

    @Test
    public void newTokenReachesAppsFlyerAndScript() throws InterruptedException {
        TestStart.activity();
        service.onNewToken("fcm-token-1");
        TestStart.await("global_on_fcm_token", "fcm-token-1");
        // AppsFlyer may get the token after onNewToken returns, so its log is polled every 20 ms
        // for up to 5 seconds before failing.
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowLog.getLogsForTag("AppsFlyerLib").toString().contains("uninstall token fcm-token-1")) {
            assertTrue("AppsFlyer got no token", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
