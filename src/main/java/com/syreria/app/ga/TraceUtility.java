/*
 * Static entry points that record screen views, action events, labelled events and counter logs,
 * keyed by the TraceDefinition enums. Every void method here has an empty body. isSavedparam
 * returns true, so calls return without sending or storing anything.
 */
package com.syreria.app.ga;

import android.app.Activity;
import android.content.Context;

import com.syreria.app.photo_receiver.CounterLogInformation;

public class TraceUtility {
    /**
     * Holds "TraceUtility", the simple class name; it is public and not final.
     */
    public static String LOG_TAG = TraceUtility.class.getSimpleName();


    /**
     * Returns true for every argument, including null, without reading any parameter.
     */
    public static boolean isSavedparam(Activity activity, TraceDefinition.GACategory gaCategory,
                                       TraceDefinition.GAAction gaAction) {
        return true;
    }

    // Send A screen view.
    public static void sendScreenView(Activity activity, TraceDefinition.GAViewID gaViewID) {
    }

    public static void startTraceActivity(Activity activity, TraceDefinition.GAViewID gaViewID) {
    }

    public static void stopTraceActivity(Activity activity, TraceDefinition.GAViewID gaViewID) {
    }

    // Store Action Event
    public static void storeTrace(Activity activity, TraceDefinition.GACategory gaCategory,
                                  TraceDefinition.GAAction gaAction) {
    }

    public static void setCustomDimensionClientID(Activity activity) {
    }

    public static void getClientID(Context context) {
    }

    /**
     * Differs from the next overload only in taking an Activity instead of a Context.
     */
    public static void sendTraceCategoryWithEvent(Activity activity,
                                                  TraceDefinition.GACategory gaCategory, TraceDefinition.GAAction gaAction, String value) {
    }

    public static void sendTraceCategoryWithEvent(Context context,
                                                  TraceDefinition.GACategory gaCategory, TraceDefinition.GAAction gaAction, String value) {
    }

    public static void sendAllTrace(Activity activity) {
    }

    public static void setRadioIntensity(Activity activity) {
    }

    public static void storeTraceWithlabel(Activity activity, TraceDefinition.GACategory gaCategory, TraceDefinition.GAAction gaAction, String label) {
    }

    /**
     * Takes a counter-log record with the COUNTERLOG category in mind; its body is empty, so the
     * record is not read.
     */
    public static void sendCounterLogInfomation(Context context, CounterLogInformation counterLogInfo) {
    }
}
