/*
 * Static helpers that work out which camera network the phone's Wi-Fi is joined to and what that
 * camera can do. Connection checks read the current SSID through WifiManager, strip its quotes,
 * and compare it with an expected name or the vendor prefix. Function-type lookups try the
 * connection-history database first, keyed by the access point's hardware address from the ARP
 * table. If that gives nothing, they scan the bundled camera XML resource; feature versions come
 * only from that XML. m_Context must be set before these methods run, and the handler fields let a
 * top-menu handler be saved and put back across an activity restart.
 */
package com.syreria.app.remoteshooter;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no instance state; every member is static, so m_Context and the handler fields act as
 * process-wide values shared by all callers.
 */
public class RemoteShooterUtil {
    /**
     * Element names looked up inside each product entry of the camera XML; passing one as the
     * version argument of hasViewFunctionVersion selects which child's value is returned.
     */
    static final public String VERSION_REMOTE = "versionRemote";
    static final public String VERSION_PHOTO_VIEW = "versionPhotoView";
    static final public String VERSION_REMOTE_PHOTO_VIEW = "versionRemotePhotoView";
    static final public String VERSION_PHOTO_RECEIVER = "versionPhotoReceive";
    static final private String LOG_TAG = "RemoteShooterUtil";    /* LOG Tag for DEBUG */
    /**
     * Compared with the first column of each ARP table row to find the camera access point's
     * hardware address.
     */
    static final public String AP_IP_ADDRESS = "192.168.0.1";
    /**
     * Must be assigned before the Wi-Fi, database and XML methods run, since they call through it
     * directly; only isCameraApConnected turns a resulting NullPointerException into false.
     */
    static public Context m_Context = null;
    /**
     * backupTopMenuHandler copies this into m_LastTopMenuHandler and restoreTopMenuHandler copies
     * it back, so the backup has to happen before a new handler replaces this one.
     */
    static public Handler m_TopMenuHandler = null;
    static public Handler m_LastTopMenuHandler = null; // for Activity Restart

    /**
     * Returns false from Android 10 (API level Q) onward, where apps can no longer switch Wi-Fi or
     * add networks directly, and true on earlier releases.
     */
    public static boolean isPossibleToChangeWifiSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        }

        return true;
    }

    /**
     * The initial true is always overwritten by the adapter state read through m_Context.
     */
    public static boolean isWifiEnabled() {
        boolean result = true;

        WifiManager manager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
        result = manager.isWifiEnabled();

        return result;
    }

    /**
     * True only when the current SSID equals the given name exactly, after quotes are removed from
     * both, and Wi-Fi is enabled or still enabling. A null name, a mismatch, any other Wi-Fi state
     * or a NullPointerException during the lookup gives false.
     */
    public static boolean isCameraApConnected(String ssid) {

        PhotoGateUtil.writeLog(RemoteShooterUtil.LOG_TAG, "isCameraApConnected(" + ssid + ")");

        if (ssid == null) {
            return false;
        }

        boolean result = false;
        /* Check SSID */
        try {
            WifiManager manager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
            String wifiSSID = getWifiCameraSsid(manager);

            // Stripping quotes from the argument too makes a quoted name and the same name without
            // quotes compare equal; a null wifiSSID simply fails equals.
            result = ssid.replace("\"", "").equals(wifiSSID);
            PhotoGateUtil.writeLog(RemoteShooterUtil.LOG_TAG, "isCameraApConnected ( wifiSSID : " + wifiSSID + ", ssid : " + ssid + " )");
            PhotoGateUtil.writeLog(RemoteShooterUtil.LOG_TAG, "isCameraApConnected ( Matching SSID result : " + String.valueOf(result) + " )");

            if (result) {
                // ENABLING counts as connected alongside ENABLED; DISABLED, DISABLING and UNKNOWN
                // turn a matching SSID into false.
                switch (manager.getWifiState()) {
                    case WifiManager.WIFI_STATE_ENABLED:
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    default:
                        result = false;
                        PhotoGateUtil.writeLog(RemoteShooterUtil.LOG_TAG, "isCameraApConnected ( Wifi is not enabled state:" + String.valueOf(manager.getWifiState()) + " )");
                        break;
                }
            }
        } catch (NullPointerException e) {
            result = false;
        }
        return result;
    }

    /**
     * WifiInfo reports UTF-8 SSIDs wrapped in double quotes, so every quote is removed. Returns
     * null when there is no connection info or no SSID.
     */
    public static String getWifiCameraSsid(WifiManager manager) {
        String result;
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) {
            return null;
        }

        result = info.getSSID();
        if (info.getSSID() != null) {
            result = info.getSSID().replace("\"", "");
        }

        return result;
    }

    /**
     * True when the SSID starts with the vendor prefix and a hyphen; a null SSID gives false.
     * Unlike isCameraApConnected, this ignores the Wi-Fi state.
     */
    public static boolean isConnectedFujifilmCameraAP(WifiManager manager) {
        String SSID = getWifiCameraSsid(manager);
        if (SSID == null) {
            return false;
        }

        boolean result = SSID.startsWith("FUJIFILM-");
        return result;
    }

    /**
     * Reads the kernel ARP table line by line and returns the hardware-address column of the
     * access point's row. An unreadable file, no matching row, a read error or a value not shaped
     * like six colon-separated pairs gives an empty string, which getFunctionModeFromDb treats as
     * no MAC.
     */
    public static String getCameraApMacAddress() {
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
        } catch (FileNotFoundException e) {
            return "";
        }
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces: IP address, hardware type, flags,
                // hardware address. Index 3 therefore holds the MAC.
                String[] splitted = line.split(" +");
                if ((splitted != null) &&
                        (splitted.length >= 4) &&
                        (AP_IP_ADDRESS.equals(splitted[0]))) {
                    String mac = splitted[3];
                    // Each dot matches any character, so only the xx:xx:xx:xx:xx:xx shape is
                    // checked, not hex digits; the first row with the right IP decides the result
                    // either way.
                    if (mac.matches("..:..:..:..:..:..")) {
                        return mac;
                    } else {
                        return "";
                    }
                }
            }
            br.close();

        } catch (IOException e) {
            return "";
        }
        return "";
    }
    

    /**
     * getFunctionTypeBySsid
     *
     * @param ssid = SSID of Camera
     * @return FunctionType(No Exist=0x000F)
     */
    public static int getFunctionTypeBySsid(String ssid) {
        //
        // データベースから取得
        //
        int nFuncType = getFunctionModeFromDb();
        if (nFuncType != 0) {
            return nFuncType;
        }
        //
        // XMLから製品情報を取得
        //
        nFuncType = getFunctionTypeFromXml(ssid, false);
        return nFuncType == 0 ? 15 : nFuncType;
    }

    /**
     * getFunctionTypeByProductCode
     *
     * @param productName = Product Name of Camera
     * @return FunctionType(No Exist=0x000F)
     */
    public static int getFunctionTypeByProductCode(String productName) {
        //
        // データベースから取得
        //
        int nFuncType = getFunctionModeFromDb();
        if (nFuncType != 0) {
            return nFuncType;
        }
        //
        // XMLから製品情報を取得
        //
        nFuncType = getFunctionTypeFromXml(productName, true);
        return nFuncType == 0 ? 15 : nFuncType;
    }

    /**
     * Returns 0 without opening the database when no access-point MAC is found; otherwise returns
     * the type stored for that MAC.
     */
    public static int getFunctionModeFromDb() {
        //
        // データベースから取得
        //
        int nFuncType = 0;
        final String macAddress = getCameraApMacAddress();
        if (!("".equals(macAddress))) {
            ConnectHistoryDB db = ConnectHistoryDB.getInstance(m_Context.getApplicationContext());
            nFuncType = db.getFuncType(macAddress); // 読み込みエラーまたは、情報なしの場合は0が返る
        }
        return nFuncType;
    }

    /**
     * Parses the raw camera resource on every call and walks each top-level product element.
     * Children are read in document order, so a type element returns its decoded value only if a
     * matching productName or productCode came before it in the same product. An empty target, a
     * parse failure or no match gives 15; only the hard-coded name fallback below gives 1.
     */
    public static int getFunctionTypeFromXml(String matchingTarget, boolean matchingName) {
        if (TextUtils.isEmpty(matchingTarget)) {
            return 15;
        }

        InputStream CamereInfoStream = null;
        //
        // res/raw/camera.xmlを読み込む
        //
        CamereInfoStream = m_Context.getResources().openRawResource(R.raw.camera);

        Document document;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            document = factory.newDocumentBuilder().parse(CamereInfoStream);
        } catch (ParserConfigurationException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　parseエラー");
            return 15;
        } catch (SAXException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　SAXExceptionエラー");
            return 15;
        } catch (IOException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　IOExceptionエラー");
            return 15;
        }

        Element root = document.getDocumentElement();
        NodeList product = root.getChildNodes();

        for (int i = 0; i < product.getLength(); i++) {
            Node list = product.item(i);

            if (list.getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) list).getNodeName().equals("product")) {
                    NodeList node = list.getChildNodes();

                    // Reset for each product, so a development code never carries over to the next
                    // one.
                    String developCode = "";
                    int type = 0;
                    boolean foundTargetValue = false;

                    for (int n = 0; n < node.getLength(); n++) {
                        final Node item = node.item(n);
                        if (item.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        // 開発コードが存在する場合は、保持
                        if (item.getNodeName().equals("developCode")) {
                            developCode = item.getTextContent();
                        }

                        // モデル名が主キー
                        if (matchingName) {
                            if (item.getNodeName().equals("productName")) {
                                if (matchingTarget.equals(item.getTextContent())) {
                                    foundTargetValue = true; // モデル名を取得
                                }
                            }
                        }
                        // レアケースで product_name(モデル名) で指定しないケースがあるので対応
                        else {
                            // In SSID mode, a productCode of AB12 matches a target that starts
                            // with the vendor prefix, AB12 and a hyphen. Failing that, a
                            // development code seen earlier in the same product matches if it
                            // occurs anywhere in the target.
                            if (item.getNodeName().equals("productCode")) {
                                if (matchingTarget.startsWith("FUJIFILM-" + item.getTextContent() + "-")) {
                                    foundTargetValue = true; // SSID Prefix を取得
                                } else if (0 < developCode.length()) {
                                    //
                                    // 開発コードの場合
                                    //
                                    if (matchingTarget.contains(developCode)) {
                                        foundTargetValue = true; // SSID Prefix を取得
                                    }
                                }
                            }
                        }

                        if (item.getNodeName().equals("type")) {
                            if (foundTargetValue) {
                                String szType = item.getTextContent();
                                // Integer.decode accepts decimal, 0x hex and leading-zero octal,
                                // so 0x0F and 15 both give 15.
                                type = Integer.decode(szType);
                                return type; // 終了
                            }
                        }
                    }
                }
            }
        }

        // カメラ情報に存在しないカメラのSSIDの"FUJIFILM-"プレフィックスのあとのSSIDが
        // "XP170-"となっている際に"Finepix XP170"という機種名が
        // 入ってくるので対応
        final String cameraSSIDPrefix = PhotoGateUtil.getCameraSSID() + "-";
        if (matchingName && matchingTarget.equals("Finepix XP170") && cameraSSIDPrefix.startsWith("FUJIFILM-XP170-")) {
            return 1; // 終了
        }

        return 15; // デフォルトで取得できず場合は0x000F
    }

    /**
     * 各種機能を判別する
     *
     * @param product_Name = Product Name of Camera
     * @param version      = function
     * @return version value of the function, 0 if not found
     */
    public static int hasViewFunctionVersion(String product_Name, String version) {

        // Only productName is matched here. The requested element must come after it in the same
        // product, and its text is decoded as in getFunctionTypeFromXml, so 0x10 yields 16;
        // anything else yields 0.
        if (TextUtils.isEmpty(product_Name)) {
            return 0; // default is being
        }

        InputStream myInput = null;

        //res/raw/camera.xmlを読み込む
        myInput = m_Context.getResources().openRawResource(R.raw.camera);


        Document document;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            document = factory.newDocumentBuilder().parse(myInput);
        } catch (ParserConfigurationException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　parseエラー");
            return 0; // default is being
        } catch (SAXException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　SAXExceptionエラー");
            return 0; // default is being
        } catch (IOException e) {
            PhotoGateUtil.writeLog(LOG_TAG, "カメラ情報XML読み込み　IOExceptionエラー");
            return 0; // default is being
        }

        Element root = document.getDocumentElement();
        NodeList product = root.getChildNodes();

        for (int i = 0; i < product.getLength(); i++) {
            Node list = product.item(i);

            if (list.getNodeType() == Node.ELEMENT_NODE) {
                if (((Element) list).getNodeName().equals("product")) {
                    NodeList node = list.getChildNodes();

                    String productCode = "";
                    String devCode;
                    boolean foundTargetProductName = false;

                    for (int n = 0; n < node.getLength(); n++) {
                        final Node item = node.item(n);
                        if (item.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }

                        // 開発コードを取得
                        if (item.getNodeName().equals("developCode")) {
                            devCode = item.getTextContent();
                        }
                        // 機種コードを取得
                        if (item.getNodeName().equals("productCode")) {
                            productCode = item.getTextContent();
                        }

                        // モデル名が主キー
                        if (item.getNodeName().equals("productName")) {
                            if (product_Name.equals(item.getTextContent())) {
                                foundTargetProductName = true;
                            }
                        }

                        // version is compared as an element name, so any child tag can be read
                        // this way, not only the VERSION_ keys.
                        if (item.getNodeName().equals(version)) {
                            if (foundTargetProductName) {
                                int nValue = Integer.decode(item.getTextContent());
                                return nValue; // 終了
                            }
                        }
                    }
                }
            }
        }
        return 0; // default is being
    }

    /**
     * Uses the application-wide context from RemoteshooterApplication rather than m_Context.
     */
    public static boolean isBluetoothOn() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) RemoteshooterApplication.getRemoteshooterApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().isEnabled();
    }

    public static void backupTopMenuHandler() {
        m_LastTopMenuHandler = m_TopMenuHandler;
    }

    public static void restoreTopMenuHandler() {
        m_TopMenuHandler = m_LastTopMenuHandler;
    }
}
