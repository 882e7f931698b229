/*
 * Builds the messaging service and activities under Robolectric and calls the service's token and
 * message callbacks directly, as the messaging SDK would. Results are read from three places: the
 * page's PushBridge JavaScript interface, the shadow NotificationManager, and the saved intent
 * inside a posted notification. A token given to the service shows up in the bridge of an activity
 * built separately, so that state lives outside both instances.
 */
package at.belvelin.connect.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays Google Play services, which hands tokens and pushes to the service, as the Firebase SDK does. */
@RunWith(RobolectricTestRunner.class)
public class SiamoraMessagingServiceTest {
    /**
     * The route that pushes carry and that the opened activity is expected to load.
     */
    static final String MESSAGES = "https://app-cloud.example/#app/messages";
    SiamoraMessagingService service; Application app;

    /**
     * create() runs the service's onCreate before any callback is called.
     */
    @Before public void create(){ service=Robolectric.buildService(SiamoraMessagingService.class).create().get(); app=RuntimeEnvironment.getApplication(); }
    /**
     * Reuses the activity test's layout path: frame 3, child 0 is the WebView.
     */
    static ShadowWebView page(CloudActivity activity){ return shadowOf((WebView)CloudActivityTest.view(activity,3,0)); }
    /**
     * Every notification posted so far, as the shadow manager records it.
     */
    List<Notification> posted(){ return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    @Test public void tokenReachesThePageThroughTheBridge(){
        // The bridge is registered on the WebView under the name PushBridge.
        CloudActivity activity=Robolectric.buildActivity(CloudActivity.class).setup().get(); PushBridge bridge=(PushBridge)page(activity).getJavascriptInterface("PushBridge");
        // The token is empty before any is issued, then reflects the latest onNewToken.
        assertEquals("",bridge.token()); service.onNewToken("token-1"); assertEquals("token-1",bridge.token());
    }

    @Test public void pushPostsANotificationThatOpensItsRoute(){
        // The gcm.n keys mark a notification payload with a title and body. route is a plain data
        // key.
        Bundle visible=new Bundle(); visible.putString("gcm.n.e","1"); visible.putString("gcm.n.title","Neue Nachricht"); visible.putString("gcm.n.body","Hallo"); visible.putString("route",MESSAGES);
        // Without POST_NOTIFICATIONS granted, nothing is posted.
        service.onMessageReceived(new RemoteMessage(visible)); assertTrue(posted().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); service.onMessageReceived(new RemoteMessage(visible));
        // The notification goes to the siamora_push channel with the payload's title and body.
        Notification shown=posted().get(0); assertEquals("siamora_push",shown.getChannelId()); assertEquals("Neue Nachricht",shown.extras.getString(Notification.EXTRA_TITLE)); assertEquals("Hallo",shown.extras.getString(Notification.EXTRA_TEXT));
        // A data-only push with just a route still posts, and the count stays at one, so it takes
        // the place of the first.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("route",MESSAGES).build()); assertEquals(1,posted().size());
        // With no title or body given, the default title and text are used.
        shown=posted().get(0); assertEquals("SIAMORA",shown.extras.getString(Notification.EXTRA_TITLE)); assertEquals("Neue Aktivit\u00e4t in SIAMORA",shown.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification targets CloudActivity.
        Intent open=shadowOf(shown.contentIntent).getSavedIntent(); assertEquals(CloudActivity.class.getName(),open.getComponent().getClassName());
        // On a cold start the activity loads the route from that intent.
        CloudActivity started=Robolectric.buildActivity(CloudActivity.class,open).setup().get(); assertEquals(MESSAGES,page(started).getLastLoadedUrl());
        // A running activity receiving the same intent loads the route too.
        ActivityController<CloudActivity> running=Robolectric.buildActivity(CloudActivity.class).setup(); running.newIntent(open); assertEquals(MESSAGES,page(running.get()).getLastLoadedUrl());
    }
}
