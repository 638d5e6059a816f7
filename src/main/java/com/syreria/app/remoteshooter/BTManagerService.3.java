package com.syreria.app.remoteshooter;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.common.PairingCameraType;
import com.syreria.app.remoteshooter.common.REDCameraInfo;
import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * This service scans BLE advertisements and matches them against paired cameras. It then pairs or
 * reconnects, and drives the shutter through S1/S2/S0 writes.
 */
public class BTManagerService extends Service implements BTCamera.BTCameraCallbacks, Handler.Callback {

    /**
     * The scan mode selects which callbacks act on an advertisement: pairing new cameras or
     * reconnecting known ones.
     */
    enum ScanMode {
        Pairing, Reconnect
    }

    /**
     * Ready is idle. S1_S2 and S1_S0 mean S1 has been requested and S2 or S0 follows. S2 and S0
     * mean the second write is in flight.
     */
    enum ShootingMode {
        Ready, S1_S2, S2, S1_S0, S0
    }

    private static final String LOG_TAG;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private ConnectReceiver mReceiver;

    private ControlFFIR m_FFIRSDK;
    private Handler mHandler;

    private int m_iBTSettingState;

    private List<BTCameraInfo> mCameraInfos;

    private ScanMode mScanMode;

    private LocationAndSpeed mLocationAndSpeed;

    /**
     * Requests that arrive while mShootingMode is not Ready wait here in arrival order.
     */
    private Queue<ShootingMode> mShootingTask;
    private ShootingMode mShootingMode;

    private String mSmartPhoneName;

    /**
     * Cameras are matched by Bluetooth address. Entries without an address are skipped, and so are
     * cameras already connected. If no camera matches, scanning restarts in the same mode.
     */
    private void scanCallbackREDReconnectMode(ScanResult result, String productName, String serialNO) {
        String loggerTag = "  scanCallbackREDReconnectMode";
        outputDebugLog(loggerTag, "Start.");
        BTManagerRepository btManagerRepository = BTManagerRepository.INSTANCE;
        List<BTCamera> cameras = btManagerRepository.getPairingCamera();

        BTCamera targetBtCamera = null;

        for (BTCamera camera : cameras) {
            if (camera.getAddress() == null) {
                continue;
            }
            if (camera.getAddress().equals(result.getDevice().getAddress())) {
                if (camera.isConnected()) {
                    continue;
                } else {
                    // In Pairing mode the scan and its timer stop before connecting.
                    if (mScanMode == ScanMode.Pairing) {
                        clearScanTimer();
                        scanStop();
                    }

                    targetBtCamera = camera;
                    targetBtCamera.setmBluetoothDevice(result.getDevice());
                    // This is the phone name read once in onCreate.
                    targetBtCamera.deviceName = mSmartPhoneName;
                    break;
                }
            }
        }

        if (targetBtCamera != null) {
            targetBtCamera.connect();
        } else {
            scanStart(mScanMode);
        }

        outputDebugLog(loggerTag, "End.");
    }

    /**
     * Scanning stops, and the repository is told this address is already bonded, with the PAIRING
     * dialog type.
     */
    private void scanCallbackDeleteBondingInfo(ScanResult result, REDCameraInfo redCameraInfo) {
        String loggerTag = "  scanCallbackDeleteBondingInfo";
        outputDebugLog(loggerTag, "Start.");
        clearScanTimer();
        scanStop();
        BTManagerRepository.INSTANCE.updatePairedCameraExists(true,
                redCameraInfo.getProductName(),
                result.getDevice().getAddress(),
                DeleteConfirmDialogManager.DIALOG_TYPE.PAIRING);
        outputDebugLog(loggerTag, "End.");
    }


    /**
     * serialNO must not be null, since equals is called on it.
     */
    private boolean isPairing(String serialNO) {
        boolean ret = false;

        for (BTCameraInfo info : mCameraInfos) {
            if (serialNO.equals(info.serialNo)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * This returns false when nothing is stored. Entries without an address are skipped. uuid must
     * be non-null once any stored entry has an address.
     */
    public boolean isRegisteredCameraFromIdentifier(String uuid) {
        boolean isResult = false;

        List<BTCameraInfo> listPairedBTCameraInfo = PhotoGateUtil.getPairedCameraInformations();

        if (listPairedBTCameraInfo == null) {
            return isResult;
        }

        for (BTCameraInfo info : listPairedBTCameraInfo) {
            String peripheralUuid = info.address;

            outputDebugLog("isRegisteredCameraFromIdentifier", "Retrieved peripheral addressString: " + peripheralUuid);

            if (peripheralUuid == null) {
                outputDebugLog("isRegisteredCameraFromIdentifier", "Retrieved uuid is null");
                continue;
            }

            if (uuid.equals(peripheralUuid)) {
                isResult = true;
                break;
            }
        }

        return isResult;
    }

    private void analyzeScanResult(ScanResult result, ScanRecord record) {
        Log.d(LOG_TAG, "analyzeScanResult --->");

        try {
            String deviceName = record.getDeviceName();

            if (deviceName == null || deviceName.isEmpty() || deviceName.length() <= 4) {
                PhotoGateUtil.writeLog(LOG_TAG, "No DeviceName Camera.");
                return;
            }

            Log.d(LOG_TAG, String.format("analyzeScanResult: DeviceName[%s]", deviceName));

            // The device name is the 4-character serial followed by the local name. For example,
            // "1234ABC" gives serial "1234" and local name "ABC". Names of 4 characters or fewer
            // were rejected above, so the local name is never empty.
            String serialNO = deviceName.substring(0, 4);
            String localName = deviceName.substring(4);

            byte[] manufacturerData = null;

            // Only the entry at index 0 is read; any further manufacturer entries are not looked
            // at.
            SparseArray<byte[]> dataSet = record.getManufacturerSpecificData();
            if (dataSet != null && dataSet.size() > 0) {
                manufacturerData = dataSet.valueAt(0);
            }

            // With no manufacturer data, only Reconnect mode acts. In Pairing mode the method
            // falls through and nothing happens. An empty array is dropped in both modes.
            if (manufacturerData == null) {
                if (mScanMode == ScanMode.Reconnect) {
                    scanCallbackReconnectMode(result, serialNO, localName);
                    return;
                }
            } else {
                if (manufacturerData.length == 0) {
                    return;
                }
            }

            if (manufacturerData != null) {
                String number;
                StringBuilder sbData = new StringBuilder();
                // Bytes are not zero-padded, so 0x05 logs as "5". This string is for the log only.
                for (byte fourBits : manufacturerData) {
                    number = Integer.toHexString(fourBits & 0xff).toUpperCase();
                    sbData.append(number);
                }

                PhotoGateUtil.writeLog(LOG_TAG, "SerialNumber:" + serialNO);
                PhotoGateUtil.writeLog(LOG_TAG, "LocalName:" + localName);
                PhotoGateUtil.writeLog(LOG_TAG, "ManufacturerData:[" + sbData + "]");

                // データタイプ確認
                // byte[0]のビット2が立っている場合はペアリングキーが格納されているので4バイトを取得（ビット1が立っている場合はbyte[5]以降、それ以外はbyte[1]以降）
                byte dataType = (byte) manufacturerData[0];
                int bytePairingKeyOptionStartPosition = 1;

                if ((dataType & 0x01) == 0x01) {
                    bytePairingKeyOptionStartPosition = 5;

                    int i = 0;
                    while (i < 4) {
                        number = Integer.toHexString(manufacturerData[i + 1]);
                        i++;
                    }
                }

                if ((dataType & 0x02) == 0x02) {
                    try {
                        ByteBuffer byPairingKey;

                        byPairingKey = ByteBuffer.allocate(4);
                        // If the data is shorter than start + 4, this throws. The inner catch then
                        // drops the advertisement, so a short packet never reaches pairing.
                        byPairingKey.put(manufacturerData, bytePairingKeyOptionStartPosition, 4);

                        // The key is only used while pairing. In Reconnect mode an advertisement
                        // that carries a key is ignored here.
                        if (mScanMode == ScanMode.Pairing) {
                            byte[] by = byPairingKey.array();

                            StringBuilder sb = new StringBuilder();
                            for (byte b : by) {
                                sb.append(String.format("%02X", b));
                            }

                            PhotoGateUtil.writeLog(LOG_TAG, "PairingKey:" + sb);
                            scanCallbackPairingMode(result, serialNO, localName, byPairingKey);
                        }
                    } catch (Exception ex) {
                        Log.d(LOG_TAG, "analyzeScanResult: Pairing Key Error. [" + ex.getLocalizedMessage() + "]");
                    }
                } else {
                    PhotoGateUtil.writeLog(LOG_TAG, "[ADV]dataType:" + dataType);
                    if (mScanMode == ScanMode.Reconnect) {
                        PhotoGateUtil.writeLog(LOG_TAG, "SerialNumber:" + serialNO);
                        PhotoGateUtil.writeLog(LOG_TAG, "LocalName:" + localName);
                        scanCallbackReconnectMode(result, serialNO, localName);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "analyzeScanResult: Error. [" + e.getLocalizedMessage() + "]");
        } finally {
            Log.d(LOG_TAG, "analyzeScanResult <---");
        }
    }

    /**
     * A camera found to have old pairing info is flagged for re-pairing in either mode. In Pairing
     * mode it then continues to the bond check. A bonded device leads to the delete confirmation,
     * and an unbonded one leads to pairing.
     */
    private void analyzeREDPairingScanResult(ScanResult result, ScanRecord scanRecord) {
        String loggerTag = "analyzeREDPairingScanResult";
        outputDebugLog(loggerTag, "--->");

        try {
            REDCameraInfo redCameraInfo = Utils.INSTANCE.analyzeREDAdvertisement(getApplicationContext(), result);
            if (redCameraInfo == null) {
                outputDebugLog(loggerTag, "AdvertisementData Analyze Failed.");
                return;
            }

            if (redCameraInfo.getProductName().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No ProductName Camera.");
                return;
            }

            if (redCameraInfo.getSerialNumber().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No SerialNumber Camera.");
                return;
            }

            PairingCameraType pairingCameraType = Utils.INSTANCE.checkPairingType(
                    redCameraInfo.getProductName(),
                    redCameraInfo.getSerialNumber(),
                    result.getDevice().getAddress()
            );

            if (pairingCameraType == PairingCameraType.PAIRING_OLD) {
                updateCameraInfos(redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                scanCallbackNeedRePairing(
                        result,
                        redCameraInfo.getProductName(),
                        redCameraInfo.getSerialNumber()
                );
            }
            if (mScanMode != ScanMode.Pairing) {
                outputDebugLog(loggerTag, " Not Pairing Screen.");
                return;
            }

            boolean isBonded = Utils.INSTANCE.checkDevicePairedInfo(
                    getApplicationContext(),
                    redCameraInfo.getProductName(),
                    result.getDevice().getAddress()
            );

            if (!isBonded) {
                scanCallbackREDPairing(
                        result,
                        redCameraInfo.getProductName(),
                        redCameraInfo.getSerialNumber()
                );
            } else {
                scanCallbackDeleteBondingInfo(result, redCameraInfo);
            }
        } catch (Exception e) {
            outputDebugLog(loggerTag, "Err: " + e.getLocalizedMessage());
        } finally {
            outputDebugLog(loggerTag, "<---");
        }
    }

    /**
     * Only cameras whose pairing type is current are reconnected. NO_PAIRING is ignored.
     * PAIRING_OLD is flagged and stops here, even in Reconnect mode.
     */
    private void analyzeREDReConnectScanResult(ScanResult result, ScanRecord scanRecord) {
        String loggerTag = "analyzeREDReConnectScanResult";
        outputDebugLog(loggerTag, "--->");

        try {
            String address = result.getDevice().getAddress();

            // Address Check
            if (address == null || address.isEmpty()) {
                return;
            }

            REDCameraInfo redCameraInfo = Utils.INSTANCE.analyzeREDAdvertisement(getApplicationContext(), result);
            if (redCameraInfo == null) {
                outputDebugLog(loggerTag, "AdvertisementData Analyze Failed.");
                return;
            }

            // ProductName Check
            if (redCameraInfo.getProductName().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No ProductName Camera.");
                return;
            }

            // SerialNumber Check
            if (redCameraInfo.getSerialNumber().isEmpty()) {
                PhotoGateUtil.writeLog(LOG_TAG, loggerTag + ": No SerialNumber Camera.");
                return;
            }

            PairingCameraType pairingCameraType = Utils.INSTANCE.checkPairingType(
                    redCameraInfo.getProductName(),
                    redCameraInfo.getSerialNumber(),
                    address
            );

            // Not Pairing
            if (pairingCameraType == PairingCameraType.NO_PAIRING) {
                return;
            // PairingCamera is old.
            } else if (pairingCameraType == PairingCameraType.PAIRING_OLD) {
                updateCameraInfos(redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                scanCallbackNeedRePairing(result, redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
                return;
            }

            if (mScanMode != ScanMode.Reconnect) {
                outputDebugLog(loggerTag, "Display Pairing Screen.");
                return;
            }

            scanCallbackREDReconnectMode(result, redCameraInfo.getProductName(), redCameraInfo.getSerialNumber());
        } catch (Exception e) {
            Log.d(LOG_TAG, "analyzeSupportedREDScanResult: Error. [" + e.getLocalizedMessage() + "]");
        } finally {
            Log.d(LOG_TAG, "analyzeSupportedREDScanResult <---");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 5.0未満、端末BLE非搭載
        if (PhotoGateUtil.isBluetoothSupportedDevice(getApplicationContext()) == false) {

            PhotoGateUtil.writeLog(LOG_TAG, "Android 5.0未満、端末BLE非搭載");
            return;
        }
        mLocationAndSpeed = new LocationAndSpeed();

        BTManagerRepository.INSTANCE.setCurrentTarget(null);
        mSmartPhoneName = PhotoGateUtil.getName(RemoteshooterApplication.getRemoteshooterApplicationContext());

        // The same handler is shared with PhotoGateUtil and the FFIR SDK, so their messages arrive
        // in this service's handleMessage.
        PhotoGateUtil.m_ServiceHandler = mHandler = new Handler(this);

        m_FFIRSDK = ControlFFIR.GetInstance();
        m_FFIRSDK.SetService(this);
        m_FFIRSDK.SetServeiceHandler(mHandler);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // The state is marked ON only when the adapter is enabled and a scanner is available.
        // Otherwise it keeps its default value.
        if (mBluetoothAdapter.isEnabled() == true) {
            if (mBluetoothLeScanner != null) {
                m_iBTSettingState = BluetoothAdapter.STATE_ON;
            }
        }

        if (mReceiver == null) {
            mReceiver = new ConnectReceiver();
        }
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver follows connectivity changes and Bluetooth adapter on/off changes.
        registerReceiver(mReceiver, iFilter);

        // ローカルサービス設定
        boolean bResetLocal;
        bResetLocal = false;
        setupLocalService(false, bResetLocal);

        List<BTCameraInfo> btCameraInfoList;
        BTCameraInfo btCameraInfoItem;
        BTCamera camera;
        ByteBuffer by;

        // The repository list is reset before it is rebuilt from the stored cameras.
        BTManagerRepository.INSTANCE.setPairingCamera(new ArrayList<BTCamera>());

        mCameraInfos = PhotoGateUtil.getPairedCameraInformations();
        if (mCameraInfos == null) {
            mCameraInfos = new ArrayList<BTCameraInfo>();
        } else {
            btCameraInfoList = mCameraInfos;
            for (int i = 0; i < btCameraInfoList.size(); i++) {
                btCameraInfoItem = btCameraInfoList.get(i);
                camera = new BTCamera();
                camera.managerServiceContext = getApplicationContext();
                camera.setCallbacks(this);
                by = ByteBuffer.allocate(4);
                if (btCameraInfoItem.byPairingKey != null) {
                    camera.byPairingKey = by.put(btCameraInfoItem.byPairingKey);
                }
                camera.localName = btCameraInfoItem.localName;
                camera.cameraID = btCameraInfoItem.serialNo;
                // Cameras rebuilt from storage count as registered pairings.
                camera.m_bRegistPairing = true;
                camera.productName = btCameraInfoItem.productName;
                camera.FWVersion = btCameraInfoItem.firmwareVersion;
                camera.bleProtocolVersion = btCameraInfoItem.bleProtocolVersion;
                camera.ssid = btCameraInfoItem.ssid;
                camera.setChCameraSerialNumber(btCameraInfoItem.serialNumber);
                camera.setIdentificationNumber(btCameraInfoItem.identificationNumber);
                camera.setAddress(btCameraInfoItem.address);
                camera.passPhrase = btCameraInfoItem.passPhrase;
                camera.isNeedRePairing = btCameraInfoItem.isNeedRePairing;

                BTManagerRepository.INSTANCE.createAutoImportImageInfo(camera);
            }

            // The reconnect scan starts whenever stored info exists and Bluetooth is on, even if
            // the stored list is empty.
            if (mBluetoothAdapter.isEnabled() == true) {
                scanStart(ScanMode.Reconnect);
            }
        }

        // This reports 0 when nothing is stored.
        int pairingCameraNum = mCameraInfos.size();
        TraceUtility.sendTraceCategoryWithEvent(
                getApplicationContext(),
                TraceDefinition.GACategory.PAIRING,
                TraceDefinition.GAAction.PAIRING_CAMERA_NUM,
                "" + pairingCameraNum
        );
    }

    /**
     * A null target is dropped without queueing. When busy, the request waits in mShootingTask. If
     * the S1 write cannot be issued, the mode resets and completion is broadcast anyway.
     */
    private void requestShootingS1_S2(BTCamera targetCamera) {
        if (targetCamera == null) {
            return;
        }

        if (mShootingMode == ShootingMode.Ready) {
            mShootingMode = ShootingMode.S1_S2;
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S2):S1");
            if (targetCamera.setChShootingRequest(1) == false) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S2):S1 Failed.");
                mShootingMode = ShootingMode.Ready;
                sendShootingCompleted();
            }
        } else {
            mShootingTask.add(ShootingMode.S1_S2);
        }
    }

    /**
     * Unlike S1_S2, a failed S1 write here sends no completion broadcast.
     */
    private void requestShootingS1_S0(BTCamera targetCamera) {
        if (targetCamera == null) {
            return;
        }

        if (mShootingMode == ShootingMode.Ready) {
            mShootingMode = ShootingMode.S1_S0;
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S0):S1");
            if (targetCamera.setChShootingRequest(1) == false) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1->S0):S1 Failed.");
                mShootingMode = ShootingMode.Ready;
            }
        } else {
            mShootingTask.add(ShootingMode.S1_S0);
        }
    }

    private void sendShootingCompleted() {
        Intent intent = new Intent();

        intent.setAction("shooting_S1_S2");
        // The broadcast is limited to this app's own package.
        intent.setPackage(getApplicationContext().getPackageName());

        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * This runs after each characteristic write. A successful S1 (value 1) is followed by S2 (2)
     * or S0 (0), depending on the mode. It returns early while that second write is pending, and
     * the next callback finishes the sequence. On failure, only a failed value-2 write broadcasts
     * completion. The mode is left as it is and the queue is not drained.
     */
    @Override
    public void didWrittedShootingRequest(boolean isSuccess, BTCamera camera) {
        if (!isSuccess) {
            PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request失敗:Value->" + camera.getChShootingRequest());
            if (camera.getChShootingRequest() == 2) {
                sendShootingCompleted();
            }
            return;
        } else {
            if (mShootingMode == ShootingMode.S1_S2) {
                if (camera.getChShootingRequest() == 1) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S2");
                    mShootingMode = ShootingMode.S2;
                    if (camera.setChShootingRequest(2) == false) {
                        mShootingMode = ShootingMode.Ready;
                        PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S2 Failed.");
                        sendShootingCompleted();
                    } else {
                        return;
                    }
                }// S1
            } else if (mShootingMode == ShootingMode.S1_S0) {
                if (camera.getChShootingRequest() == 1) {
                    PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S0");
                    mShootingMode = ShootingMode.S0;
                    if (camera.setChShootingRequest(0) == false) {
                        mShootingMode = ShootingMode.Ready;
                        PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request:S0 Failed.");
                    } else {
                        return;
                    }
                }// S1
            }
        }
        // Only a finished S2 broadcasts completion. Both S2 and S0 return to Ready before the
        // queue is checked.
        if ((mShootingMode == ShootingMode.S0) || (mShootingMode == ShootingMode.S2)) {
            if (mShootingMode == ShootingMode.S2) {
                sendShootingCompleted();
            }
            mShootingMode = ShootingMode.Ready;
        }

        dequeueShootingTaskWithTarget(camera);
    }

    /**
     * At most one queued request starts per call, and only when idle. Any queued value other than
     * S1_S0 runs as S1_S2.
     */
    private void dequeueShootingTaskWithTarget(BTCamera targetCamera) {
        // キューを処理
        if ((mShootingMode == ShootingMode.Ready) && (mShootingTask.size() > 0)) {
            ShootingMode mode = mShootingTask.poll();
            if (mode == ShootingMode.S1_S0) {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1_S0) Get Queueing Request");
                requestShootingS1_S0(targetCamera);
            } else {
                PhotoGateUtil.writeLog(LOG_TAG, "Shooting Request(S1_S2) Get Queueing Request");
                requestShootingS1_S2(targetCamera);
            }
        }
    }
}
