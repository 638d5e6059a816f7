/*
 * Tests of WiFiHandOverService in which the test plays the system. startHandOver starts the
 * service from the intent the view model recorded, waits until the service has registered its
 * network request, and keeps the controller so that @After can destroy it. Each test then invokes
 * the registered NetworkCallback directly. The hand-over state and target SSID live in the
 * WiFiHandOverRepository singleton, which is where both tests read their results.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;

/**
 * The hand-over to the camera's access point on Android 10 and later, with Robolectric's
 * ConnectivityManager as the phone's Wi-Fi: WiFiHandOverService asks for the camera's network and
 * reports the HandOverState that the screens follow.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiHandOverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void theCamerasNetworkJoinedCompletesTheHandOverAndCarriesTheAppsSockets() throws Exception {
        // The requested value is a prefix of the network's SSID, and the repository ends up
        // holding the full SSID of the network that was joined.
        ConnectivityManager.NetworkCallback phone = startHandOver("CAMERA-A1-");
        Network camera = ShadowNetwork.newInstance(7);

        // The callbacks arrive in the order the system uses: available, then capabilities, then
        // link properties. Completion is checked only after all three.
        phone.onAvailable(camera);
        phone.onCapabilitiesChanged(camera, wifi("CAMERA-A1-0042"));
        phone.onLinkPropertiesChanged(camera, new LinkProperties());

        assertEquals(HandOverState.HandOverComplete, WiFiHandOverRepository.INSTANCE.getHandOverState().getValue());
        assertEquals("CAMERA-A1-0042", WiFiHandOverRepository.INSTANCE.getTargetSSID());
        // Binding the process to the camera's network is what sends the app's sockets over it
        // instead of the phone's default network.
        assertEquals(camera, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void noSuchNetworkWithdrawsTheRequestStopsTheServiceAndResetsTheHandOver() throws Exception {
        ConnectivityManager.NetworkCallback phone = startHandOver("CAMERA-A1-");

        phone.onUnavailable();

        // The request is withdrawn, so no callback remains registered with the
        // ConnectivityManager.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // ready for the next hand-over
        assertEquals(HandOverState.NotHandOver, WiFiHandOverRepository.INSTANCE.getHandOverState().getValue());
        // The target SSID is cleared together with the state, so a stale name cannot leak into the
        // next hand-over.
        assertNull(WiFiHandOverRepository.INSTANCE.getTargetSSID());
    }

    private ServiceController<WiFiHandOverService> service;

    @After
    public void endTheService() {
        service.destroy();
    }

    /**
     * Starts the hand-over as MainActivity does (the service is started for it as the phone does),
     * and returns the request's callback once the service has asked for the network.
     */
    private ConnectivityManager.NetworkCallback startHandOver(String ssid) throws InterruptedException {
        new CommonWiFiHandOverViewModel().startWiFiHandOverService(false, ssid, true);
        // Robolectric only records the start request for the service and does not run it, so the
        // test builds the service from that intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WiFiHandOverService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, on the recorded intent.
        service = Robolectric.buildService(WiFiHandOverService.class, started).create().startCommand(0, 1);
        // Waits for exactly one registered callback instead of checking at once, since the request
        // may be registered after startCommand returns.
        CameraCard.await("the network request", 10, () -> shadowOf(connectivity).getNetworkCallbacks().size() == 1);
        // Once the request is out, the state is DuringHandOver, neither reset nor complete.
        assertEquals(HandOverState.DuringHandOver, WiFiHandOverRepository.INSTANCE.getHandOverState().getValue());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private static NetworkCapabilities wifi(String ssid) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // WifiInfo takes the SSID as raw bytes, so the string is encoded as UTF-8 before it
        // reaches the builder.
        shadowOf(capabilities).setTransportInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
        return capabilities;
    }
}
