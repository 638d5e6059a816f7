/*
 * Stand-in for the NIFCLOUD mobile backend push SDK (com.nifcloud.mbaas.core), which no registry serves.
 * Only the members that FCMNiftyNotificationListenerService calls.
 */
package com.nifcloud.mbaas.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NCMBPush {

    /**
     * A push that asks for a dialog ("com.nifcloud.mbaas.Dialog" is "true") opens at once the
     * activity that a tap on its notification opens.
     */
    public static void dialogPushHandler(Context context, Bundle extras, NCMBDialogPushConfiguration configuration) {
        if (!"true".equals(extras.getString("com.nifcloud.mbaas.Dialog"))) {
            return;
        }
        context.startActivity(actionIntent(context, extras));
    }

    static Intent actionIntent(Context context, Bundle extras) {
        Intent intent = null;
        String action = extras.getString("action");
        if (action != null) {
            intent = new Intent().setComponent(new ComponentName(context.getPackageName(), action));
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = null;
            }
        }
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
