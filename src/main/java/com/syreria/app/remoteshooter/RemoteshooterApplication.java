/*
 * Counts started activities to derive the foreground state. The first start after a count of zero
 * gives RETURNED_TO_FOREGROUND, later starts give FOREGROUND, and the stop that brings the count
 * back to zero gives BACKGROUND. Separate flags follow MainActivity's resumed/stopped and
 * created/destroyed states and CallDialogActivity's lifetime. sContext is set only in onCreate, so
 * getRemoteshooterApplicationContext returns null before then.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.syreria.app.remoteshooter.notification.CameraRemoteNotificationManager;

/**
 * アプリケーションクラス
 *
 * Keeps the application context for classes that have none of their own, reads the cloud
 * settings (config.xml) once, and follows the activity lifecycle to tell whether the app is in the
 * foreground and whether MainActivity and the call dialog are alive.
 */
public class RemoteshooterApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * アプリの状態
     */
    public enum AppStatus {
        /** No activity is started. */
        BACKGROUND,
        /** The first activity started after the app was in the background. */
        RETURNED_TO_FOREGROUND,
        /** More activities started while the app is in the foreground. */
        FOREGROUND
    }

    /**
     * Static so that any class can reach the context; it holds this Application, not an activity.
     */
    private static Context sContext;

    private AppStatus mAppStatus = AppStatus.BACKGROUND;
    private int mStartedActivityCount = 0;
    /**
     * Set when MainActivity resumes and cleared when it stops or when
     * resetMainActivityBecomeForeGround is called, so a caller can clear it after acting on it.
     */
    private boolean mMainActivityBecomeForeGround = false;
    /**
     * Starts true because no MainActivity exists until onActivityCreated sees one.
     */
    private boolean mMainActivityDestroyed = true;
    private boolean mDialogActivityAlive = false;

    public static Context getRemoteshooterApplicationContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        // 設定値（クラウドのURL）取得
        CameraRemoteNotificationManager.initialize(this);
        registerActivityLifecycleCallbacks(this);
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    /**
     * Reads the count, not mAppStatus, so RETURNED_TO_FOREGROUND and FOREGROUND both count as
     * foreground.
     */
    public boolean isForeground() {
        return mStartedActivityCount > 0;
    }

    public boolean isMainActivityBecomeForeGround() {
        return mMainActivityBecomeForeGround;
    }

    public void resetMainActivityBecomeForeGround() {
        mMainActivityBecomeForeGround = false;
    }

    public boolean isMainActivityDestoroyed() {
        return mMainActivityDestroyed;
    }

    public boolean isDialogActivityAlive() {
        return mDialogActivityAlive;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity) {
            mMainActivityDestroyed = false;
        } else if (activity instanceof CallDialogActivity) {
            mDialogActivityAlive = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivityCount++;
        // For example, coming from the background to one started activity gives
        // RETURNED_TO_FOREGROUND. When switching activities, the new one usually starts before the
        // old one stops, so the count reaches 2 and the status becomes FOREGROUND.
        mAppStatus = mStartedActivityCount == 1 ? AppStatus.RETURNED_TO_FOREGROUND : AppStatus.FOREGROUND;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            mMainActivityBecomeForeGround = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivityCount--;
        // The status changes only when the last started activity stops; stopping one of several
        // leaves it unchanged.
        if (mStartedActivityCount == 0) {
            mAppStatus = AppStatus.BACKGROUND;
        }
        if (activity instanceof MainActivity) {
            mMainActivityBecomeForeGround = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof MainActivity) {
            mMainActivityDestroyed = true;
        } else if (activity instanceof CallDialogActivity) {
            mDialogActivityAlive = false;
        }
    }
}
