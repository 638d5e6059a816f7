/*
 * Fakes one camera per instance on Robolectric's Bluetooth shadows and also runs the app's service
 * for the tests. The constructor builds the GATT table and installs a connection interceptor, so a
 * camera must exist before the phone connects to it. accept then fills the phone's GATT shadow,
 * sets the gatt handle that notify and connected use, and wraps the phone's callback in a Recorder
 * that logs reads and writes under the writes lock. Advertisements reach only scans that are
 * already running, and notify needs a connection. The static service, its owner and otherServices
 * are shared by all instances and reset whenever the running application changes.
 */
package com.syreria.app.remoteshooter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A camera as the phone's Bluetooth shadows see it. It advertises its service UUID, its name (the
 * 4-character serial then the local name) and manufacturer data (id 1240: a data-type byte, then
 * the 4-byte pairing key when bit 1 is set) to every running scan whose filters match; it accepts
 * a GATT connection, serves its characteristics, records every value the phone writes, and
 * notifies state changes. The phone side: {@link #runService} plays the OS that runs the
 * started BTManagerService, and {@link #await} keeps the phone's main looper and service going.
 */
class BleCamera {

    static final String INFO = "117C4142-EDD4-4C77-8696-DD18EEBB770A";
    static final String INFO_RED = "A9D2B304-E8D6-4902-8336-352B772D7597";
    static final String PAIRING_KEY = "ABA356EB-9633-4E60-B73F-F52516DBD671";
    static final String PHONE_NAME = "85B9163E-62D1-49FF-A6F5-054B4630D4A1";
    static final String PROTOCOL = "389363E4-712E-4CF2-A72E-BFCF7FB6ADC1";
    static final String LAUNCH = "600655E6-3637-42F1-8FB2-44EFC5C63B13";
    static final String SHOOTING = "7FCF49C6-4FF0-4777-A03D-1A79166AF7A8";
    static final String DATE_TIME = "B9BFD37F-CCAD-4D36-A1EE-018E792B3EDF";
    static final String LOCATION = "0F36EC14-29E5-411A-A1B6-64EE8383F090";
    static final String DATE_SYNC = "F9150137-5D40-4801-A8DC-F7FC5B01DA50";
    static final String LOCATION_SYNC = "AD06C7B7-F41A-46F4-A29A-712055319122";
    static final String AP_STATE = "A68E3F66-0FCC-4395-8D4C-AA980B5877FA";
    static final String TRANSFER_STATE = "BD17BA04-B76B-4892-A545-B73BA1F74DAE";
    static final String SSID = "BF6DC9CF-3606-4EC9-A4C8-D77576E93EA4";
    static final String FW_UPDATE_REQUEST = "B1307521-7AC5-4199-AAEE-9D094781CE69";
    static final String FW_UPDATE_STATE = "049EC406-EF75-4205-A390-08FE209C51F0";
    static final String DEVICE_NAME = "00002A00-0000-1000-8000-00805F9B34FB";
    static final String SERIAL = "00002A25-0000-1000-8000-00805F9B34FB";
    static final String FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";

    /** The camera's GATT table: each service, then its characteristics. */
    private static final String[][] TABLE = {
            {"00001800-0000-1000-8000-00805F9B34FB", DEVICE_NAME},
            {"0000180A-0000-1000-8000-00805F9B34FB", SERIAL, FIRMWARE},
            {INFO, "9C72C205-5740-4F17-9949-0D3FADF2F67A", "4BF16F6D-7264-4E76-B0D2-52CDE16D2C7D", PROTOCOL},
            {"91F1DE68-DFF6-466E-8B65-FF13B0F16FB8", PAIRING_KEY, PHONE_NAME, "7EDE1988-B27E-43FC-80F4-6FEC994F0552",
                    "EB4166B0-9CCA-445E-A4E4-75B3817FD57A"},
            {"4E941240-D01D-46B9-A5EA-67636806830B", SSID, "BD45F887-A6BE-4CB7-8565-390DF38BF5BF", "8814441B-1D7B-4046-891D-D8F80864CC8E"},
            {"4C0020FE-F3B6-40DE-ACC9-77D129067B14", AP_STATE, TRANSFER_STATE, DATE_SYNC, LOCATION_SYNC, FW_UPDATE_STATE},
            {"15CA59FE-620C-464D-A987-223FAB660CDE", "68887A7A-10A7-4A4A-AADD-6F9DB1ABAA0E", "621A98D8-6314-4C3E-A683-EEA1D6166606"},
            {"6514EB81-4E8F-458D-AA2A-E691336CDFAC", SHOOTING, LAUNCH, FW_UPDATE_REQUEST},
            {"E872B11F-D526-4AE1-9BB4-89A99D48FA59", DATE_TIME},
            {"3B46EC2B-48BA-41FD-B1B8-ED860B60D22B", LOCATION},
    };

    /**
     * Shared across tests; runService drops it once RuntimeEnvironment's application is no longer
     * owner.
     */
    private static ServiceController<BTManagerService> service;
    private static Application owner;
    /** Every other service the app started, in order. */
    static final List<Intent> otherServices = new ArrayList<>();

    final BluetoothDevice device;
    final String name;
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * Entries are uuid=hex strings; this list's monitor also guards reads, since callbacks can run
     * on threads started here while the test reads both lists.
     */
    private final List<String> writes = new ArrayList<>();
    private final List<UUID> reads = new ArrayList<>();
    /**
     * Set by accept on the phone's connecting thread and read from other threads, hence volatile;
     * null until the phone connects.
     */
    private volatile BluetoothGatt gatt;

    /** A camera named serial + localName whose device-information reads give product and ssid. */
    BleCamera(String address, String serial, String localName, String product, String ssid) {
        BluetoothAdapter adapter = adapter();
        device = adapter.getRemoteDevice(address);
        // An empty serial leaves the name as the local name alone, as the red-camera test uses it.
        name = serial + localName;
        // Every characteristic in TABLE gets read, write, notify and indicate, a
        // BTCamera.CLIENT_CH_CONFIG descriptor and a value of four zero bytes until one is set
        // below.
        for (String[] row : TABLE) {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(row[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < row.length; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(row[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BTCamera.CLIENT_CH_CONFIG),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                c.setValue(new byte[] {0, 0, 0, 0});
                s.addCharacteristic(c);
            }
            services.add(s);
        }
        characteristic(DEVICE_NAME).setValue(product);
        characteristic(SERIAL).setValue(serial);
        characteristic(FIRMWARE).setValue("1.10");
        characteristic(SSID).setValue(ssid);
        characteristic(PROTOCOL).setValue(new byte[] {2, 0});
        // From here on, every connectGatt to this device's address goes through accept.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * A fresh phone for the test: permissions granted, Bluetooth on and a phone name. Each test
     * has its own application, as each start of the app has on a phone; PhotoGateUtil keeps the
     * application context of the first start in a static, so it is pointed at this one.
     */
    static Application phone() {
        Application app = FreshApp.get();
        PhotoGateUtil.setName(app, "Phone-1234");
        // Called for its side effect of switching Bluetooth on in the adapter shadow.
        adapter();
        return app;
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled on every call, so each helper that fetches the adapter also finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The advertisement: service UUID, manufacturer data (id 1240) and the complete local name. */
    ScanResult advertisement(String serviceUuid, int... manufacturerData) {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        // Each AD structure is a length byte counting the type byte and the data, then the type,
        // then the data; this first one is the flags field.
        adv.write(2); adv.write(0x01); adv.write(0x06);
        UUID uuid = UUID.fromString(serviceUuid);
        ByteBuffer u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // 128-bit UUIDs go over the air least significant byte first, so the low 64 bits are
        // written before the high, both little-endian; the length 17 is 16 bytes plus the type.
        u.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        adv.write(17); adv.write(0x07); adv.write(u.array(), 0, 16);
        // Length 3 + n covers the type and the two-byte company id, written low byte first: 1240
        // is 0x04D8, so 0xD8 goes before 0x04, and for the data 0x02, 9, 8, 7, 6 the length is 8.
        adv.write(3 + manufacturerData.length); adv.write(0xFF); adv.write(1240 & 0xFF); adv.write(1240 >> 8);
        for (int b : manufacturerData) adv.write(b);
        byte[] n = name.getBytes();
        // One more than the name's length for the type byte; for 1234CAMA1 the length byte is 10.
        adv.write(n.length + 1); adv.write(0x09); adv.write(n, 0, n.length);
        // The result carries a fixed RSSI of -50 and the current time.
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, System.nanoTime());
    }

    /** Delivers the advertisement to each running scan whose filters match, as the radio does. */
    void advertise(ScanResult result) {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // Walks a copy of the active scans, so a callback that starts or stops a scan does not
        // change the list the loop is reading.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            List<ScanFilter> filters = scan.scanFilters();
            // A scan with no filters takes every advertisement; otherwise one matching filter is
            // enough. The callback runs on the caller's thread before this returns.
            if (filters == null || filters.stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /** Sets a characteristic to the 16-bit value and notifies the phone, from the radio's thread. */
    void notify(String uuid, int value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        // The low 16 bits, little-endian: 3 becomes {3, 0} and 0x0102 becomes {2, 1}.
        c.setValue(new byte[] {(byte) value, (byte) (value >> 8)});
        // The change is reported from a new thread, off the main looper; await, not join, waits
        // for it, so the main looper and the service keep running in case the phone's handling
        // needs them.
        Thread radio = new Thread(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c));
        radio.start();
        await("notification handled", () -> !radio.isAlive());
    }

    /** The values the phone wrote to this characteristic, oldest first. */
    List<byte[]> written(String uuid) {
        List<byte[]> values = new ArrayList<>();
        synchronized (writes) {
            for (String w : writes) {
                // Keys come from UUID.toString(), which is lower case, while the constants here
                // are upper case, so the argument is lowered before comparing.
                if (w.startsWith(uuid.toLowerCase() + "=")) {
                    // The hex after the = is turned back into bytes: 09080706 gives {9, 8, 7, 6}.
                    values.add(hex(w.substring(w.indexOf('=') + 1)));
                }
            }
        }
        return values;
    }

    /** Whether the phone has read this characteristic. */
    boolean read(String uuid) {
        synchronized (writes) {
            return reads.contains(UUID.fromString(uuid));
        }
    }

    BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) return c;
        }
        // Searches every service in TABLE order and throws, rather than returning null, for a UUID
        // the table lacks.
        throw new IllegalArgumentException(uuid);
    }

    boolean connected() {
        // False before any connection and once the shadow reports the link closed.
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** A new GATT connection from the phone: serve the table, then report it connected. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService s : services) {
            // Each service is offered to discovery, and each of its characteristics is allowed to
            // notify.
            shadow.addDiscoverableService(s);
            s.getCharacteristics().forEach(shadow::allowCharacteristicNotification);
        }
        // The phone's callback is wrapped so that writes and reads are recorded before being
        // passed on.
        shadow.setGattCallback(new Recorder(shadow.getGattCallback()));
        gatt = newGatt;
        // connectGatt returns the handle when the phone's connecting thread ends
        Thread connecting = Thread.currentThread();
        // Because the connection is reported only after that thread has finished, the phone
        // already holds its handle when onConnectionStateChange arrives; an interrupt drops the
        // report.
        new Thread(() -> {
            try {
                connecting.join();
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(device.getAddress());
        }).start();
    }

    /** Passes every callback on to the phone's and keeps what was written. */
    private class Recorder extends BluetoothGattCallback {
        /**
         * The phone's own callback, the one the shadow held before accept replaced it.
         */
        private final BluetoothGattCallback phone;
        /**
         * True from the first state other than disconnected until the first disconnect passed on;
         * it filters out the repeated reports.
         */
        private volatile boolean linked;

        Recorder(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        /**
         * The link's end is reported once and later, by the radio, as on a phone; the shadow
         * reports it inside each disconnect() call, again and again while the phone disconnects.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state != BluetoothProfile.STATE_DISCONNECTED) {
                linked = true;
                phone.onConnectionStateChange(g, status, state);
            } else if (linked) {
                linked = false;
                new Thread(() -> phone.onConnectionStateChange(g, status, state)).start();
            }
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { phone.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (writes) {
                reads.add(c.getUuid());
            }
            phone.onCharacteristicRead(g, c, status);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { phone.onCharacteristicChanged(g, c); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { phone.onDescriptorWrite(g, d, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            StringBuilder value = new StringBuilder();
            // Each byte becomes two lower-case hex digits: {9, 8, 7, 6} is stored as 09080706.
            for (byte b : c.getValue()) value.append(String.format("%02x", b));
            synchronized (writes) {
                writes.add(c.getUuid() + "=" + value);
            }
            phone.onCharacteristicWrite(g, c, status);
        }
    }

    private static byte[] hex(String s) {
        // Takes two characters per byte; with an odd length the last character is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /**
     * The OS side of startService: each intent the app started for BTManagerService is handed to
     * the one running service (created on the first). Returns the service.
     */
    static BTManagerService runService() {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means a new test, so the old service and collected intents belong to
        // the previous test and are dropped.
        if (owner != app) {
            owner = app;
            service = null;
            otherServices.clear();
        }
        Intent intent;
        // Drains, in order, every intent started since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BTManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null) {
                    // Created once per application, from the first intent; every intent, the first
                    // included, is then delivered through startCommand with flags 0 and start id
                    // 1.
                    service = Robolectric.buildService(BTManagerService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, 1);
            } else {
                otherServices.add(intent);
            }
        }
        // Null while the app has not yet started BTManagerService.
        return service == null ? null : service.get();
    }

    /**
     * Runs the main looper, its clock going with real time, and the service's started intents
     * until cond holds, at most 30 s.
     */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            // Fails the test after 30 s of real time, naming what was awaited.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            runService();
            // Each pass advances the looper clock 20 ms and sleeps 20 ms, so posted delays pass at
            // about real-time pace while other threads make progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once cond holds, runs whatever is still due on the main looper before returning.
        ShadowLooper.idleMainLooper();
    }
}
