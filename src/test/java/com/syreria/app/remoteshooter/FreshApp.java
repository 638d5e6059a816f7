/*
 * Gives a test the current Application with its requested permissions granted. It points
 * PhotoGateUtil's static ctx_target at that Application by reflection and drops the cached
 * BTConnectHistoryDB instance.
 */
package com.syreria.app.remoteshooter;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The test's Application with the permissions granted. Robolectric builds a new Application for
 * each test, while the app's statics keep the one they first saw (a phone process has one): these
 * are pointed at the current test's Application, so no test sees another's settings or history.
 */
final class FreshApp {

    private FreshApp() {
    }

    static Application get() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.grantRequestedPermissions(app);
        try {
            // The field is private, hence reflection; a missing or renamed field ends in
            // IllegalStateException, so a test fails at once instead of running against a stale
            // context.
            Field context = PhotoGateUtil.class.getDeclaredField("ctx_target");
            context.setAccessible(true);
            context.set(null, app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BTConnectHistoryDB.m_Instance = null;
        return app;
    }
}
