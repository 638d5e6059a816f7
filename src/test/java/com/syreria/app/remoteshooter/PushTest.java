/*
 * Tests the handling of push messages: a RemoteMessage is built by hand and given straight to the
 * app's messaging service. The service stores the page URL from the JSON data and a not-yet-opened
 * flag in the default preferences, then posts a notification. The notification's saved intent is
 * replayed into NotificationReceiveActivity. The first replay opens the page and removes the
 * notification; a second replay of the same intent restarts the app with its task cleared.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.syreria.app.remoteshooter.notification.FCMNiftyNotificationListenerService;
import com.syreria.app.remoteshooter.notification.NotificationReceiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push names a page; a tap on its notification opens that page, a later tap the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The page URL is placed in the push's JSON data.
     */
    private static final String PAGE = "https://example.com/news/new-camera.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void aPushStoresItsPageAndItsNotificationOpensThePageThenTheApp() {
        // Sends the data {"url":"<PAGE>"}.
        receive("{\"url\":\"" + PAGE + "\"}");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(PAGE, prefs.getString("introductionPageUrl", null));
        // The default of true means this passes only if the service stored false.
        assertFalse(prefs.getBoolean("isOpenedUrl", true));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The intent wrapped in the notification's PendingIntent, as a tap would deliver it.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();

        Robolectric.buildActivity(NotificationReceiveActivity.class, tap).setup();
        // The first replay of the tap intent must view the stored page.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PAGE, page.getDataString());
        // The first tap starts only the page view, nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The notification is gone after the page is opened.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The same tap intent is replayed; this time it must lead to the app's start activity and
        // not to the page.
        Robolectric.buildActivity(NotificationReceiveActivity.class, tap).setup();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(InitializeActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK is one bit in the flags, tested by masking.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPushWithoutAPageOpensTheIntroductionPage() {
        // An empty JSON object has no url, so the page falls back to the introduction URL from
        // resources.
        receive("{}");

        Robolectric.buildActivity(NotificationReceiveActivity.class,
                shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup();
        assertEquals(app.getString(R.string.WEB_APP_INTRODUCTION_URL), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** FCM hands a push to the app's messaging service. */
    private static void receive(String data) {
        // Carries the keys the service reads: the text, the activity to open, and the JSON data
        // under its own key.
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "A new camera is supported")
                .addData("action", NotificationReceiveActivity.class.getName())
                .addData("com.nifcloud.mbaas.Data", data)
                .build();
        // The service is created and its callback called directly, without FCM delivering the
        // message.
        Robolectric.buildService(FCMNiftyNotificationListenerService.class).create().get().onMessageReceived(push);
    }
}
