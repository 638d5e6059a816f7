/*
 * Stand-in for the NIFCLOUD mobile backend push SDK (com.nifcloud.mbaas.core), which no registry serves.
 * Only the members that FCMNiftyNotificationListenerService calls: the dialog settings, kept at their defaults.
 */
package com.nifcloud.mbaas.core;

public class NCMBDialogPushConfiguration {
}
