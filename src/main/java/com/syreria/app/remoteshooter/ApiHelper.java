/*
 * Static forwarders that let the app's activities and services reach newer Android calls through
 * one class: notification builders and channels, foreground service start and stop, broadcast
 * receiver registration with flags, EXIF reading from a stream, Wi-Fi network specifiers, and
 * per-activity transition overrides. Each method hands its arguments unchanged to a single
 * platform constructor or method and returns what that call returns. None of them keeps state, so
 * they may be called in any order. The overloads take concrete activity or service types, so the
 * compiler picks one by the caller's declared type, and a class not listed here has no matching
 * overload.
 */
package com.syreria.app.remoteshooter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;

import com.syreria.app.remoteshooter.camera_registration.CheckCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.PairingCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectCameraActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectCategoryActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectPairingActivity;
import com.syreria.app.remoteshooter.camera_registration.SelectSubCategoryActivity;
import com.syreria.app.remoteshooter.camera_registration.StartPairingActivity;
import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.album.pager.AlbumPagerActivity;

import java.io.IOException;
import java.io.InputStream;

// Static wrappers around platform APIs that need a newer API level.
public final class ApiHelper {

    /**
     * The second argument becomes the builder's channel id, and it is matched against the id given
     * to createNotificationChannel when the notification is posted.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channel_name) {
        return new Notification.Builder(context, channel_name);
    }

    /**
     * The intent is started from the given InitializeActivity's context, and the platform's
     * ComponentName result is returned as is.
     */
    public static ComponentName startForegroundService(InitializeActivity service, Intent intent) {
        return service.startForegroundService(intent);
    }

    /**
     * Only builds the channel object, which has no effect until it is registered with the
     * notification manager. Its id is the value createNotificationBuilder takes as its channel
     * argument.
     */
    public static NotificationChannel createNotificationChannel(String channel_id, CharSequence channel_name, int importance) {
        return new NotificationChannel(channel_id, channel_name, importance);
    }

    /**
     * The int goes through as the flags argument of registerReceiver. The result is the sticky
     * broadcast matching the filter, or null when there is none. Each activity type below repeats
     * this same pass-through.
     */
    public static Intent registerReceiver(CallDialogActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(CameraConnectActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(FirmwareUpActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(FirmwareUpSelectActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(CheckCameraActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(PairingCameraActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(SelectPairingActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(StartPairingActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(AlbumActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }
    public static Intent registerReceiver(AlbumPagerActivity activity, BroadcastReceiver receiver, IntentFilter filter, int value) {
        return activity.registerReceiver(receiver, filter, value);
    }

    /**
     * Reads EXIF tags from the stream, and any IOException from the constructor reaches the caller
     * unchanged.
     */
    public static ExifInterface createExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    /**
     * Returns a new, empty builder on each call, and the caller sets the network details before
     * building.
     */
    public static android.net.wifi.WifiNetworkSpecifier.Builder createWifiNetworkSpecifierBuilder() {
        return new android.net.wifi.WifiNetworkSpecifier.Builder();
    }

    // Intentionally empty.
    public static void unusedNoOp() {
    }

    // Intentionally empty.
    public static void reservedNoOp() {
    }

    // Intentionally empty.
    public static void spareNoOp() {
    }

    /**
     * The three ints reach overrideActivityTransition in the same order: the transition type, then
     * the two animation resource ids named previousID and clickID. Each activity type further down
     * repeats this forwarding.
     */
    public static void overrideTransition(CameraViewerThumbnailActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(MainActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }

    /**
     * The int is forwarded as the stop flags, so the caller decides whether the foreground
     * notification is removed or detached.
     */
    public static void stopForeground(WiFiHandOverService service, int flag_remove) {
         service.stopForeground(flag_remove);
    }

    public static void overrideTransition(CheckCameraActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(PairingCameraActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(SelectCameraActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(SelectCategoryActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(SelectPairingActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(SelectSubCategoryActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(StartPairingActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(AlbumActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
    public static void overrideTransition(AlbumPagerActivity activity, int transitionType, int previousID, int clickID) {
        activity.overrideActivityTransition(transitionType, previousID, clickID);
    }
}
