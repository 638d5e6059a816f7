/*
 * Tests the notification helpers under Robolectric: creating the app's channels, the "images
 * waiting" notification that removes itself after a delay, and the "images received" notification
 * whose tap opens a gallery. Both tests read the application and its NotificationManager from the
 * fields below, and use the shadow manager to look up posted notifications by id. Time moves only
 * when a test idles the main looper, so the 2.5 s window is simulated rather than waited out.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syreria.app.remoteshooter.notification.NotificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The app's notification channels and the notifications it posts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * JUnit builds a new instance for each test, so each test gets the application of its own
     * fresh Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theChannelsExistAndTheWaitingImagesMessageShowsForTwoAndAHalfSeconds() {
        // as the splash does at each start
        NotificationUtils.create(app, NotificationUtils.REMOTE_APP_CHANNELS);
        // Channels are collected into an id-to-importance map so that the comparison below ignores
        // order, and so that any extra channel makes the maps unequal.
        Map<String, Integer> importance = new HashMap<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            importance.put(channel.getId(), channel.getImportance());
            // Every channel the app creates must be silent, not only the four named below.
            assertNull(channel.getSound());
        }
        // Map equality asserts exactly these four channels with these importances.
        assertEquals(Map.of(
                NotificationUtils.CHANNEL_STARTUP_ID, NotificationManager.IMPORTANCE_DEFAULT,
                NotificationUtils.CHANNEL_BT_WIFI_SETTING_ID, NotificationManager.IMPORTANCE_HIGH,
                NotificationUtils.CHANNEL_RESERVED_TRANSFER_ID, NotificationManager.IMPORTANCE_HIGH,
                NotificationUtils.CHANNEL_LOCATION_ASSIST_ID, NotificationManager.IMPORTANCE_DEFAULT), importance);
        // The channel's visible name must come from the string resource.
        assertEquals(app.getString(R.string.CHANNEL_RESERVED_TRANSFER_NAME),
                manager.getNotificationChannel(NotificationUtils.CHANNEL_RESERVED_TRANSFER_ID).getName());

        // the background service, when the camera says it has images waiting
        NotificationUtils.notifyReservedRecieveExist(app);
        // The shadow returns whatever notification is currently posted under this id.
        Notification waiting = shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_ID_RESERVED_PHOTORECEIVER);
        // The waiting message must be posted on the reserved-transfer channel.
        assertEquals(NotificationUtils.CHANNEL_RESERVED_TRANSFER_ID, waiting.getChannelId());
        assertEquals(app.getString(R.string.BLE_RECEIVED_DETECTED), shadowOf(waiting).getContentText());
        // the service is asked to stay up for the transfer
        assertEquals("actionSetStartUpServiceForceMode", shadowOf(app).getNextStartedService().getAction());
        // Idling 2500 ms runs every main-looper task due within that time, so the delayed removal
        // fires; the list is empty only if the removal is due by 2.5 s.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void theReceivedImagesMessageStaysAndOpensTheGalleryOnTheSaveFolder() throws Exception {
        ComponentName gallery = new ComponentName("org.example.gallery", "org.example.gallery.Pick");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, pick);
        // The save folder is set first because the tap intent's data URI is built from it.
        PhotoGateUtil.setSaveDestination(app, PhotoGateUtil.getFilesDirPath());

        // The count 3 appears in the title checked below.
        NotificationUtils.notifyReservedRecieveCompleted(app, 3);
        // Unlike the waiting message, this one must still be posted after 2.5 s; it reuses the
        // same notification id.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Notification received = shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_ID_RESERVED_PHOTORECEIVER);
        assertEquals("3 images were received from the camera.", shadowOf(received).getContentTitle());
        // getSavedIntent unwraps the intent held by the notification's PendingIntent.
        Intent tap = shadowOf(received.contentIntent).getSavedIntent();
        assertEquals(gallery, tap.getComponent());
        // The expected content URI is what the app's file provider makes of the save folder.
        assertEquals("content://com.syreria.app.remoteshooter.fileprovider/external/Pictures/Camera%20Remote", tap.getDataString());
    }
}
