/*
 * Shared helpers for a camera remote app, covering four areas: downloading and parsing remote JSON
 * lists, saving the chosen residence in SharedPreferences, comparing dotted version strings, and
 * deciding the Bluetooth pairing state of cameras. The pairing helpers read lists and the current
 * target kept in BTManagerRepository, and compare them with the system's bonded Bluetooth devices.
 * Cameras are matched by product name plus the last REDCAMERA_SERIAL_LENGTH characters of the
 * stored serial, or by Bluetooth address. Most public helpers catch exceptions and return null,
 * false or an empty value instead of throwing. outputLog has an empty body, so its calls produce
 * no output; only the download and parse helpers write to Log.
 */
package com.syreria.app.remoteshooter.common

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.syreria.app.ga.TraceDefinition
import com.syreria.app.ga.TraceUtility
import com.syreria.app.remoteshooter.BTManagerRepository
import com.syreria.app.remoteshooter.BTManagerService
import com.syreria.app.remoteshooter.FindREDCameraInfo
import com.syreria.app.remoteshooter.HandOverState
import com.syreria.app.remoteshooter.PhotoGateUtil
import com.syreria.app.remoteshooter.R
import com.syreria.app.remoteshooter.RemoteShooterUtil
import com.syreria.app.remoteshooter.ResidenceInfo
import com.syreria.app.remoteshooter.WiFiHandOverRepository
import com.syreria.app.remoteshooter.notification.aws.CameraFWInfo
import com.syreria.app.remoteshooter.notification.aws.CameraInfoFromAws
import com.syreria.app.remoteshooter.notification.aws.ForcedUpdateInfo
import com.syreria.app.remoteshooter.notification.aws.NewsInfoFromAws
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

/**
 * Stateless singleton whose methods work on state held elsewhere: SharedPreferences, the
 * repositories, PhotoGateUtil and the system Bluetooth adapter.
 */
object Utils {

    const val CAMERA_DATA_TYPE_SIZE = 1
    const val CAMERA_SERIAL_NO_SIZE = 5
    const val DATATYPE_CAMERA_SERIAL_NO: Byte = 1
    const val DATATYPE_SERIAL_KEY: Byte = 1
    /**
     * Compared with the 16-bit little-endian value that getManufacturerID reads from the raw
     * advertisement, and also used as the key for ScanRecord.getManufacturerSpecificData.
     */
    const val FUJIFILM_MANUFACTURER_IDENTIFIER = 1240
    const val KEY_STRING_SERIALNUMBER = "key_SerialNumber"
    const val LOG_TAG = "Utils.kt"
    /**
     * Index in the raw scan record bytes where the two identifier bytes are read; the record must
     * have at least MANUFACTURER_OFFSET + MANUFACTURER_SIZE bytes.
     */
    const val MANUFACTURER_OFFSET = 23
    const val MANUFACTURER_SIZE = 2
    /**
     * Regex character class that matches any single character outside the listed set; ",-." is a
     * range, so it admits ',', '-' and '.'.
     */
    const val NAME_INPUT_FILTER = "[^A-Za-z0-9*,-./:=_]"
    const val REDCAMERA_SERIAL_LENGTH = 5
    const val REDCAMERA_SHORT_SERIAL_STARTINDEX = 13

    /**
     * Used both as the SharedPreferences file name and as the key inside it, by getCountryCode and
     * setResidenceCode.
     */
    private const val SP_KEY_SELECTED_RESIDENCE = "selectResidence"

    /**
     * The first entry is the fallback that getCountryName uses when no stored code matches.
     */
    val RESIDENCE_INFO_LIST =
        arrayOf(ResidenceInfo("euro", R.string.GDPR_1_002, false),
                ResidenceInfo("noneuro", R.string.GDPR_1_003, true))

    /**
     * Reads the whole resource into memory in 4096-byte chunks and returns the bytes. Returns null
     * on any exception, such as a bad URL, a network failure or an I/O error. An empty resource
     * gives an empty array, not null.
     */
    fun downloadFileData(url: String): ByteArray? {
        Log.d(LOG_TAG, "downloadFileData Get File Binary Start.  URL=$url")
        try {
            URL(url).openStream().use { connection ->
                BufferedInputStream(connection).use { reader ->

                    val byteBuff = ByteArray(4096)
                    val outBuffer = ByteArrayOutputStream()
                    var size = 0
                    // read returns -1 only at end of stream, and a count of 0 writes nothing, so
                    // the loop copies each chunk until the stream ends.
                    while (size != -1) {
                        size = reader.read(byteBuff, 0, byteBuff.size)
                        if (size != -1) {
                            outBuffer.write(byteBuff, 0, size)
                        }
                    }
                    val fileBuff = outBuffer.toByteArray()

                    // Returning from inside both use blocks still closes the buffered reader and
                    // then the URL stream.
                    return fileBuff
                }
            }
        } catch (e: Exception) {
            Log.e(
                LOG_TAG,
                "downloadFileData Get File Binary Failed. Error=${e.message}"
            )
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns the body as one string, or "" on failure, so callers cannot tell a failure from an
     * empty body. Passing "" on to the Gson parsers below gives null, because Gson returns null
     * for empty input.
     */
    fun downloadJsonData(url: String):String {
        var jsonStr = ""
        Log.d(LOG_TAG, "downloadFileData Get File Json Start.  URL=$url")
        try {
            URL(url).openStream().use { inputStream ->
                jsonStr = inputStream.bufferedReader().use {
                    var jsonBuff = StringBuilder()

                    // readLine drops line terminators, so lines are joined without newlines. This
                    // is harmless for JSON between tokens but changes any multi-line text inside
                    // string values.
                    var line: String? = it.readLine()
                    while (line != null) {
                        jsonBuff.append(line)
                        line = it.readLine()
                    }
                    jsonBuff.toString()
                }
                // The string is returned while the stream is still inside use, so the stream is
                // closed on both the normal and the exception path.
                return jsonStr
            }
        }
        catch (e: Exception) {
            Log.e(
                LOG_TAG,
                "downloadJsonData Get JSON Failed. Error=${e.message}"
            )
        }
        return ""
    }

    /**
     * Parses a JSON array into CameraFWInfo objects. Returns null for malformed JSON and for empty
     * input. Callers must handle null as well as an empty list for "[]".
     */
    fun getCameraFWInfoList(json :String): List<CameraFWInfo>? {
        try {
            val gson = Gson()
            // An anonymous TypeToken subclass keeps the generic argument at runtime; a plain List
            // class would lose the element type to erasure.
            val typeToken = object:TypeToken<List<CameraFWInfo>>(){}.type
            val fwInfoList = gson.fromJson<List<CameraFWInfo>>(json, typeToken)
            return fwInfoList
        }
        catch (e: java.lang.Exception) {
            Log.e(
                LOG_TAG,
                "getCameraFWInfoList Convert Failed."
            )
        }
        return null
    }

    /**
     * Same parse pattern as getCameraFWInfoList, for CameraInfoFromAws; null means either bad or
     * empty input.
     */
    fun getCameraInfoList(json :String): List<CameraInfoFromAws>? {
        try {
            val gson = Gson()
            val typeToken = object:TypeToken<List<CameraInfoFromAws>>(){}.type
            val cameraInfoList = gson.fromJson<List<CameraInfoFromAws>>(json, typeToken)
            return cameraInfoList
        }
        catch (e: java.lang.Exception) {
            Log.d(
                LOG_TAG,
                "getCameraInfoList Convert Failed."
            )
        }
        return null
    }

    /**
     * Same parse pattern, for NewsInfoFromAws entries.
     */
    fun getNewsInfoInfoList(json :String): List<NewsInfoFromAws>? {
        try {
            val gson = Gson()
            val typeToken = object:TypeToken<List<NewsInfoFromAws>>(){}.type
            val cameraInfoList = gson.fromJson<List<NewsInfoFromAws>>(json, typeToken)
            return cameraInfoList
        }
        catch (e: java.lang.Exception) {
            Log.d(
                LOG_TAG,
                "getNewsInfoInfoList Convert Failed."
            )
        }
        return null
    }

    /**
     * Same parse pattern, for ForcedUpdateInfo entries. The results are typically checked with
     * checkForcedUpdateResidence and checkForcedUpdateVersion.
     */
    fun getForcedUpdateInfoList(json :String): List<ForcedUpdateInfo>? {
        try {
            val gson = Gson()
            val typeToken = object:TypeToken<List<ForcedUpdateInfo>>(){}.type
            val forcedUpdateInfo = gson.fromJson<List<ForcedUpdateInfo>>(json, typeToken)
            return forcedUpdateInfo
        }
        catch (e: java.lang.Exception) {
            Log.d(
                LOG_TAG,
                "getForcedUpdateInfoList Convert Failed."
            )
        }
        return null
    }

    /**
     * Loads the entire file into memory before hashing, so memory use grows with file size.
     * Returns a 64-character lowercase hex string. IOException from reading is passed on to the
     * caller.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun calculateSha256(file: File): String {
        // MessageDigestのインスタンスを取得し、SHA-256アルゴリズムを指定
        val digest = MessageDigest.getInstance("SHA-256")

        // ファイルのバイトデータを読み込む
        val fileBytes = file.readBytes()

        // ハッシュ値を計算
        val hashBytes = digest.digest(fileBytes)

        // 16進数の文字列に変換
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns "" when no residence has been saved, because that is the getString default; the
     * nullable type comes from the platform signature.
     */
    fun getCountryCode(context: Context): String? {
        var sharedPref =
            context.getSharedPreferences(SP_KEY_SELECTED_RESIDENCE, Context.MODE_PRIVATE)
        // The value read here is the countryCode of a RESIDENCE_INFO_LIST entry, as written by
        // setResidenceCode.
        var code = sharedPref.getString(SP_KEY_SELECTED_RESIDENCE, "")
        return code
    }

    /**
     * Saves the code that getCountryCode later reads; the code is not checked against
     * RESIDENCE_INFO_LIST.
     */
    fun setResidenceCode(context: Context, code: String) {
        var sharedPref =
            context.getSharedPreferences(SP_KEY_SELECTED_RESIDENCE, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString(SP_KEY_SELECTED_RESIDENCE, code)
        // commit writes synchronously and returns a success flag that is ignored here, so a read
        // made right after this call already sees the value.
        editor.commit()
    }

    /**
     * Maps the saved code to a display string, falling back to the first RESIDENCE_INFO_LIST
     * entry. Example: a saved "noneuro" gives R.string.GDPR_1_003, while "" or an unknown code
     * gives R.string.GDPR_1_002.
     */
    fun getCountryName(context: Context): String {
        var id = 0
        id = RESIDENCE_INFO_LIST[0].countryNameKey
        val countryCode = getCountryCode(context)

        for (info in RESIDENCE_INFO_LIST) {
            if (info.countryCode == countryCode) {
                id = info.countryNameKey
                break
            }
        }
        return context.getString(id)
    }

    /**
     * Exact, case-sensitive match against each comma-separated item, with no trimming. For
     * example, infoCountry "euro,noneuro" matches "noneuro", but "euro, noneuro" does not, because
     * that item is " noneuro".
     */
    fun checkForcedUpdateResidence(infoCountry: String, countryCode: String): Boolean {

        val infoCountryArr = infoCountry.split(",")
        for (country in infoCountryArr) {
            // compareTo returning 0 means the two strings are exactly equal.
            if (country.compareTo(countryCode) == 0) {
                return true
            }
        }
        return false
    }

    /**
     * Returns a checkVersionResult value: 0 if equal, 1 if the device version is higher, 2 if the
     * info version is higher. Example: version "1.2" and infoVersion "1.10.x" with defaultValue 9
     * give [1,2] and [1,10,9]. The first is padded to [1,2,0], and index 1 compares 2 < 10, so the
     * result is 2.
     */
    fun checkForcedUpdateVersion(
        version: String,
        infoVersion: String,
        defaultValue: Int
    ): Int {
        // A non-numeric part of the device version becomes 0, while a non-numeric part of the info
        // version becomes the caller's defaultValue.
        var currentVerArr = convertVerToIntArray(version, 0)
        var infoVerArray = convertVerToIntArray(infoVersion, defaultValue)
        // バージョンごとにA.B.C　の1.1.0とか長さが異なる場合があるので揃える
        val maxVerBetween = currentVerArr.size

        // Padding the shorter array with zeros makes "1.1" equal to "1.1.0", and it lets
        // checkVersionArray index both arrays with the same range.
        if (currentVerArr.size > infoVerArray.size) {
            infoVerArray = addVersionLengthValue(infoVerArray, maxVerBetween, 0)
        } else if (currentVerArr.size < infoVerArray.size) {
            currentVerArr = addVersionLengthValue(currentVerArr, infoVerArray.size, 0)
        }

        return checkVersionArray(currentVerArr, infoVerArray)
    }

    /**
     * Splits on '.' and converts each part with toIntOrNull. An empty string gives one element,
     * defaultValue; "2.a" gives [2, defaultValue].
     */
    private fun convertVerToIntArray(strVer: String, defaultValue: Int): IntArray {
        val listStrVer = strVer.split(".")
        val currentVerArray = mutableListOf<Int>()
        for (str in listStrVer) {
            val intVal = str.toIntOrNull()

            if (intVal == null) {
                currentVerArray.add(defaultValue)
            } else {
                currentVerArray.add(intVal)
            }
        }
        return currentVerArray.toIntArray()
    }

    /**
     * Copies verList and appends defaultValue until the length reaches verSize. When verSize is
     * not larger than the current length, the copy is returned unchanged.
     */
    private fun addVersionLengthValue(verList: IntArray, verSize: Int, defaultValue: Int): IntArray {
        val newArray = mutableListOf<Int>()
        var count = 0
        for (value in verList) {
            newArray.add(value)
            count += 1
        }
        val addAmount = verSize - count
        for (i in 0 until addAmount) {
            newArray.add(defaultValue)
        }
        return newArray.toIntArray()
    }

    /**
     * Compares element by element from the most significant part, so the first difference decides.
     * Both arrays must have equal length, which checkForcedUpdateVersion ensures by padding first.
     */
    private fun checkVersionArray(versions: IntArray, infoVersions: IntArray): Int {

        for(idx in versions.indices){
            val versionVal = versions[idx]
            val infoVersionVall = infoVersions[idx]
            if(versionVal<infoVersionVall){
                return checkVersionResult.VER_LARGE_INFO.value
            }
            else if(versionVal>infoVersionVall){
                return checkVersionResult.VER_LARGE_DEVICE.value
            }
        }
        return checkVersionResult.VER_MATCH.value
    }

    /**
     * The numeric values are what checkForcedUpdateVersion returns.
     */
    enum class checkVersionResult(val value: Int) {
        VER_MATCH(0),
        VER_LARGE_DEVICE(1),
        VER_LARGE_INFO(2);

        companion object {
            /**
             * first throws NoSuchElementException for any value other than 0, 1 or 2.
             */
            fun fromInt(value: Int) = checkVersionResult.values().first { it.value == value }
        }
    }

    // BT経由ではなくWi-Fi経由で接続されていることとする
    fun setNotHandOver() {
        // 切断済通知済みとする
        WiFiHandOverRepository.handOverState.value = HandOverState.NotHandOver
        // Service側で保持しているWi-Fiの接続情報をクリアする
        BTManagerRepository.clearWlanCamera()
    }

    /**
     * Reads a name and a serial from a BLE scan result. Returns null when the advertisement is too
     * short, has a different manufacturer identifier, has a manufacturer payload that is not
     * exactly key plus REDCAMERA_SERIAL_LENGTH bytes, or has the wrong key byte. An empty payload
     * returns the name with serial "".
     */
    fun analyzeREDAdvertisement(context: Context, result: ScanResult): REDCameraInfo? {
        var serialNumber: String = ""
        var localName: String = ""
        try {
            outputLog("analyzeREDAdvertisement", "Start")
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            )

            // A null device name fails the non-null String assignment, and a missing permission
            // throws SecurityException. Both go to the catch, which still returns an REDCameraInfo
            // object.
            localName = result.device.name
            // A missing scan record becomes an empty array, so the length check below returns
            // null.
            val advArray = result.scanRecord?.bytes ?: byteArrayOf()
            outputLog("analyzeREDAdvertisement", "advArray.size:" + advArray.size)
            // Guarantees that indexes MANUFACTURER_OFFSET and MANUFACTURER_OFFSET + 1, which
            // getManufacturerID reads, are in range.
            if (advArray.size < MANUFACTURER_OFFSET + MANUFACTURER_SIZE) {
                outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
                return null
            }

            // Manufacturer特定 解析　Fujifilmなのかどうか
            var manId = getManufacturerID(advArray)

            // getManufacturerID returns UInt, so the constant is converted before comparing.
            if (FUJIFILM_MANUFACTURER_IDENTIFIER.toUInt() != manId) {
                //FUJIFILM以外はスルー
                outputLog("analyzeREDAdvertisement", "Manufacturer not exist")
                outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
                return null
            }

            // The platform returns only the payload for this identifier, without the two
            // identifier bytes, and it can return null, which becomes an empty array here.
            var camSpecificData =
                result.scanRecord?.getManufacturerSpecificData(FUJIFILM_MANUFACTURER_IDENTIFIER)
                    ?: byteArrayOf()

            // Holds exactly the serial bytes. The byte order has no effect, because single bytes
            // are put and the backing array is read directly.
            var buffer = ByteBuffer.allocate(REDCAMERA_SERIAL_LENGTH)
            buffer.order(ByteOrder.LITTLE_ENDIAN)

            // Cases: an empty payload returns the name only; a payload whose length is not 1 + 5 =
            // 6 returns null; a payload of 6 bytes goes on to the key check.
            if (camSpecificData.isEmpty()) {
                outputLog("analyzeREDAdvertisement", "Manufacturer Empty.")
                // Fuji製品でManufacturerが無効とのこと(製品名取得できるので登録可)
                outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
                return REDCameraInfo(localName, serialNumber)
            } else if ((camSpecificData.size - 1) != REDCAMERA_SERIAL_LENGTH) {
                // キーを除いてシリアルがREDCAMERA_SERIAL_LENGTH文字ではない場合
                // -> Manufacturerのデータが途中で欠損している
                outputLog("analyzeREDAdvertisement", "Manufacturer Format Wrong")
                outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
                return null
            }
            // Byte 0 is the data-type key; bytes 1 to 5 are the serial.
            val manKey: Byte = camSpecificData[0]

            if (DATATYPE_CAMERA_SERIAL_NO != manKey) {
                // シリアル番号を表すキーとなっていない場合
                outputLog(
                    "analyzeREDAdvertisement",
                    "BTCameraService.DATATYPE_CAMERA_SERIAL_NO_KEY"
                )
                outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
                return null
            }
            // Keyを除いたManufacturerを切り取り
            buffer.put(camSpecificData, CAMERA_DATA_TYPE_SIZE, REDCAMERA_SERIAL_LENGTH)
            var serialNumberbyte = buffer.array()
            // The 5 raw bytes are decoded as UTF-8. Bytes that are not valid UTF-8 become
            // replacement characters rather than an error.
            serialNumber = String(serialNumberbyte, StandardCharsets.UTF_8)

            outputLog("analyzeREDAdvertisement", "SerialNumber:" + serialNumber)
            var redCamera = REDCameraInfo(localName, serialNumber)
            outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
            return redCamera
        } catch (error: Exception) {
            // On any exception the method returns an REDCameraInfo object with whatever name and
            // serial were set before the failure, often "" for both.
            outputLog("analyzeREDAdvertisement", "Err: " + error.localizedMessage)
            outputLog("analyzeREDAdvertisement", "End: Result " + localName + ": " + serialNumber)
            return REDCameraInfo(localName, serialNumber)
        }
    }

    /**
     * Reads the two bytes at MANUFACTURER_OFFSET as a little-endian 16-bit value; for example, low
     * byte 0x34 and high byte 0x12 give 0x1234.
     */
    private fun getManufacturerID(advArray: ByteArray): UInt {
        var ByteSerialLo: Byte = advArray[MANUFACTURER_OFFSET]

        var ByteSerialHi: Byte = advArray[MANUFACTURER_OFFSET + 1]

        var byteBuffer = ByteBuffer.allocate(MANUFACTURER_SIZE)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        byteBuffer.put(ByteSerialLo)
        byteBuffer.put(ByteSerialHi)
        (byteBuffer as Buffer).flip()
        // Short.toUInt sign-extends, so values with the high bit set become large UInts; values up
        // to 0x7FFF come out as themselves.
        var manID = byteBuffer.short.toUInt()
        return manID
    }

    /**
     * later empty gives NO_RED_ONLY whatever earlier holds; later set and earlier set gives BOTH;
     * later set and earlier empty gives RED_ONLY.
     */
    fun checkSelectCameraType(later: String?, earlier: String?): SelectCameraType {
        return if (later.isNullOrEmpty()) {
            SelectCameraType.NO_RED_ONLY
        } else if (earlier.isNullOrEmpty().not()) {
            SelectCameraType.BOTH
        } else {
            SelectCameraType.RED_ONLY
        }
    }

    /**
     * Searches BTManagerRepository.pairingCamera. PAIRING_NEW means a stored camera with an
     * address equal to address. PAIRING_OLD means a stored camera with the same product name whose
     * serial ends with serialNumber. The first hit wins; if there is no hit or an exception
     * occurs, the result is NO_PAIRING. With the default address "", a stored non-empty address
     * never matches, so at most PAIRING_OLD is returned.
     */
    fun checkPairingType(
        productName: String,
        serialNumber: String,
        address: String = ""
    ): PairingCameraType {
        val methodName = "checkPairingType"
        outputLog(methodName, "Start. [$productName: $serialNumber: $address]")
        var pairingCameraType = PairingCameraType.NO_PAIRING
        try {
            // 新旧ペアリングカメラリスト内にカメラが存在してるかを確認
            val pairingCameraList = BTManagerRepository.pairingCamera
            // A null or empty list leaves the result at NO_PAIRING.
            if (!pairingCameraList.isNullOrEmpty()) {
                for (pairedCamera in pairingCameraList) {
                    // Entries that are null or have an empty serial are skipped entirely, even if
                    // their address would match.
                    if (pairedCamera == null) continue
                    val pairedSerialNo = pairedCamera.chCameraSerialNumber
                    if (!pairedSerialNo.isNullOrEmpty()) {
                        // アドレスが登録されている場合は新ペアリングカメラ
                        if (!pairedCamera.address.isNullOrEmpty())
                        {
                            // 選択したカメラのアドレスがペアリングカメラのアドレス内に存在するか確認
                            if (address == pairedCamera.address) {
                                // 新FWのペアリングされてるカメラ
                                pairingCameraType = PairingCameraType.PAIRING_NEW
                                outputLog(
                                    methodName,
                                    "TargetCamera is New FW Paired."
                                )
                                break
                            }
                        }
                        // 選択したカメラがペアリングカメラに存在するか確認
                        if (productName == pairedCamera.productName) {
                            // Only the short serial is compared; a stored serial "ABC1234567"
                            // matches serialNumber "34567". A camera whose address did not match
                            // still reaches this check, so it can be reported as PAIRING_OLD.
                            if (serialNumber == pairedSerialNo.takeLast(5)) {
                                // 新FWだがペアリングされていないカメラ
                                pairingCameraType = PairingCameraType.PAIRING_OLD
                                outputLog(
                                    methodName,
                                    "TargetCamera is New FW Not Pairing."
                                )
                                break
                            }
                        }
                    }
                }
            }
            else {
                // 旧ペアリングカメラもなく、ペアリング未実施のカメラ
                outputLog(
                    methodName,
                    "No Pairing Camera."
                )
            }
        } catch (ex: Exception) {
            outputLog(methodName, "Err: ${ex.localizedMessage}")
        }
        outputLog(methodName, "End. Result=${pairingCameraType.name}")
        return pairingCameraType
    }

    /**
     * True only when a current target exists, has no address, and is flagged isNeedRePairing.
     * `false.apply` runs the log call and then returns false.
     */
    fun isDisplayNeedRePairingCamera(): Boolean {
        val methodName = "isDisplayNeedRePairingCamera"
        outputLog(methodName, "Start.")
        try {
            // 現在選択しているカメラがNeedRePairingを通知済みか確認
            val currentPairCamera = BTManagerRepository.currentTarget
                ?: return false.apply {
                    outputLog(methodName, "CurrentCamera Not Exists.")
                }
            // An empty address marks the older style of pairing; cameras paired with an address
            // are never reported here.
            return ((currentPairCamera.address.isNullOrEmpty()) &&
                    currentPairCamera.isNeedRePairing)
        } catch (ex: Exception) {
            outputLog(
                "isDisplayFindReconnectREDCamera",
                "Err: ${ex.localizedMessage}"
            )
        }
        return false
    }

    /**
     * Returns the adapter's bonded devices. Without BLUETOOTH_CONNECT on newer API levels this can
     * throw SecurityException, so every caller wraps it in try/catch.
     */
    private fun getDeviceBluetoothInfo(context: Context): Set<BluetoothDevice>? {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val deviceTotalAddress = bluetoothAdapter.getBondedDevices()
        return deviceTotalAddress
    }

    /**
     * Lists stored pairings that have an address which no longer appears among the system's bonded
     * devices. Returns null when bonding info is unavailable, when there are no stored pairings,
     * or on an exception, and an empty list when every addressed pairing is still bonded. If the
     * bonded set is null, every addressed pairing counts as deleted.
     */
    fun isExistsDeletedBondingInfo(context: Context): List<REDCameraInfo>? {
        val methodName = "isExistsDeletedBondingInfo"
        outputLog(methodName, "Start.")
        try {
            // Android権限チェック
            if (checkBondingObtained(context).not())
            {
                outputLog(methodName, "End. :Bonding Info Can Not Be Obtained")
                return null
            }

            // 現在ペアリングされているカメラの情報を取得
            val pairingCameraList = BTManagerRepository.pairingCamera
            // ペアリングされているカメラをチェック
            if (pairingCameraList.isNullOrEmpty()) {
                outputLog(methodName, "End. :No Pairing Camera")
                return null
            }
            // Addresses are collected as strings so that stored entries can be matched by address
            // alone; device names are ignored here.
            val deviceTotalAddress = getDeviceBluetoothInfo(context)
            val pairingDeviceList = LinkedList<String>()
            deviceTotalAddress?.forEach { device->
                val address = device.address
                if (!address.isNullOrEmpty())
                {
                    pairingDeviceList.add(device.address)
                }
            }
            val deletedList = mutableListOf<REDCameraInfo>()
            // Entries without an address are excluded, so this only reports pairings that have an
            // address.
            val list = pairingCameraList.filter {
                !it?.address.isNullOrEmpty() && !pairingDeviceList.contains(it?.address) }
            for (pairingCamera in list) {                deletedList.add(
                    REDCameraInfo(
                        pairingCamera!!.localName,
                        pairingCamera.cameraID,
                        pairingCamera.address)
                )
            }
            // The finally block runs after this return, and after the null returns above as well.
            return deletedList
        }
        catch (ex: SecurityException) {
            outputLog(methodName, "SecurityException: ${ex.localizedMessage}")
            return null
        }
        catch (ex: Exception) {
            outputLog(methodName, "Err: ${ex.localizedMessage}")
        }
        finally {
            outputLog(methodName, "End.")
        }
	    // Reached only when the generic catch handled an exception.
	    return null
    }

    /**
     * Removes a pairing in two parts. First it asks BTManagerService to drop the pairing and
     * records a trace event. Then it deletes the matching firmware-download entry, its files and
     * the related state in PhotoGateUtil. startService is asynchronous, so the firmware cleanup
     * runs without waiting for the service.
     */
    fun removePairingCameraInfo(
        context: Context,
        activity: Activity,
        cameraName: String,
        serialNo: String
    ){
        val methodName = "removePairingCameraInfo"
        outputLog(methodName, "Start. $cameraName: $serialNo")
        try {
            // ペアリングカメラデータ削除処理開始
            var intent = Intent(context, BTManagerService::class.java)
            intent.action = "removePairing"
            intent.putExtra("TargetSerial", serialNo)
            // The service identifies the camera by the "removePairing" action and the
            // "TargetSerial" extra; cameraName is not sent.
            activity.startService(intent)

            TraceUtility.sendTraceCategoryWithEvent(
                activity,
                TraceDefinition.GACategory.SETTING,
                TraceDefinition.GAAction.SETTING_PAIRING_DELETE,
                null
            )

            // 新FWダウンロード管理データの削除処理
            val infoList = PhotoGateUtil.getFirmwareUpdateInfo()
            // When getFirmwareUpdateInfo returns null, nothing below runs, including
            // deleteTargerMentionInfo.
            if (infoList != null) {
                var deleteIdx = -1
                for (idx in 0 until infoList.size) {
                    val info = infoList.get(idx)
                    if ((cameraName == info.strCameraName)
                        && (serialNo == info.strShortSerialNumber)
                    ) {
                        deleteIdx = idx
                        break
                    }
                }
                if (deleteIdx >= 0) {
                    var delUpdateInfo = infoList.get(deleteIdx)
                    var strDirPath = delUpdateInfo.strSaveDir
                    if (null != strDirPath) {
                        var dirFile = File(strDirPath)
                        if (dirFile.exists()) {
                            val strUrl = delUpdateInfo.strURL
                            val headIdx = strUrl.lastIndexOf("/")
                            // headIdx keeps the leading '/', which File(parent, child) accepts. A
                            // strURL with no '/' gives -1, substring throws, and the catch skips
                            // all remaining cleanup.
                            val strFileName = strUrl.substring(headIdx)

                            var zipFile = File(strDirPath, strFileName)
                            if (zipFile.exists()) {
                                // Zipファイル削除
                                zipFile.delete()
                                // ディレクトリ削除
                                dirFile.delete()
                            } else {
                                // ディレクトリ削除
                                dirFile.delete()
                            }
                        }
                    }
                    // 更新情報ファイル削除
                    PhotoGateUtil.deleteUpdateInfoFile(delUpdateInfo)

                    // 新FW管理データ再構築
                    infoList.removeAt(deleteIdx)

                    // 接続中のカメラデータなら削除
                    var targetSNo = PhotoGateUtil.getCurrentBLETargetSerial(context)
                    // The current BLE target is cleared only when its serial equals the removed
                    // one, so another camera stays selected.
                    if (targetSNo == serialNo) {
                        PhotoGateUtil.setCurrentBLETarget(context, null)
                    }

                    PhotoGateUtil.setFirmwareUpdateInfo(infoList)
                    // Because the list is saved before this check, an empty saved list and a false
                    // new-firmware flag are written together.
                    if (infoList.size == 0) {
                        // 全新FWファイルが削除されたので、新FW有無フラグを落とす
                        PhotoGateUtil.setIsNewFwExist(false)
                    }
                }
                // カメラ名、シリアル番号が同じカメラ情報を削除
                PhotoGateUtil.deleteTargerMentionInfo(cameraName, serialNo)
            }
        }
        catch (ex: Exception) {
            outputLog(methodName, "Err: ${ex.localizedMessage}")
        }finally {
            outputLog(methodName, "End.")
        }
    }

    /**
     * True only when a current target exists and has a non-empty address; a missing target or an
     * exception gives false.
     */
    fun isCurrentCameraSupportedRED(): Boolean {
        val methodName = "isCurrentCameraSupportedRED"
        outputLog(methodName, "Start.")
        try {
            // 現在選択しているカメラがRED非対応か確認
            val currentPairCamera = BTManagerRepository.currentTarget ?: return false
            // アドレスが登録されている場合は新ペアリングカメラ
            if (currentPairCamera.address.isNullOrEmpty().not())
            {
                outputLog("isCurrentCameraREDSupported", "End. CurrentCamera is SupportedRED.")
                return true
            }
            outputLog("isCurrentCameraREDSupported", "End. CurrentCamera is Old FW Paired.")
            return false
        }
        catch (ex: Exception) {
            outputLog(
                "isCurrentCameraREDSupported",
                "Err: ${ex.localizedMessage}"
            )
        }
        return false
    }

    /**
     * True when some bonded system device has exactly this name and address; String.equals is
     * case-sensitive, so an address in different letter case does not match. A null bonded set or
     * an exception gives false.
     */
    fun checkDevicePairedInfo(
        context: Context,
        productName: String,
        address: String
    ): Boolean {
        val methodName = "checkDevicePairedInfo"
        outputLog(methodName, "Start. $productName [$address]")
        var isDeviceExistsPaired = false
        try {
            //　BTペアリング済みデバイスがアプリ側で保持しているペアリング済みカメラに含まれているか確認
            val deviceTotalAddress = getDeviceBluetoothInfo(context)
            // A null bonded set becomes an empty set, so the loop is skipped and false is
            // returned.
            for (device in deviceTotalAddress ?: emptySet()) {
                val bondingAddress = device.address
                if (bondingAddress.isNullOrEmpty().not())
                {
                    // BTで検出したカメラがペアリング済みカメラの場合
                    if (device.name.equals(productName)
                        && device.address.equals(address)) {
                        isDeviceExistsPaired = true
                        break
                    }
                }
            }
            outputLog(methodName, "End. ${if (isDeviceExistsPaired) "Exists" else "Not Exists"}")
            return isDeviceExistsPaired
        }
        catch (ex: Exception) {
            outputLog(methodName, "Err: ${ex.localizedMessage}")
        }
        return isDeviceExistsPaired
    }

    // カメラIDから接続先を見つけて、存在するか
    fun checkDevicePairedInfo(
        context: Context,
        cameraID: String
    ): Boolean {

        // Expects cameraID as serial, one separator character, then model. For example,
        // "12345:MODEL" gives serial "12345" and model "MODEL". An ID shorter than
        // REDCAMERA_SERIAL_LENGTH + 1 characters makes substring throw, which the catch turns into
        // false.
        val methodName = "checkDevicePairedInfo"
        val startTrace = String.format("Start. cameraID=%s", cameraID)
        outputLog(methodName, startTrace)

        var isDeviceExistsPaired = false
        try {

            // カメラID(シリアル:機種名)から機種名とシリアルを取得
            var modelName = cameraID.substring(REDCAMERA_SERIAL_LENGTH + 1)
            // take never throws; it returns the whole string when the ID is shorter than the
            // length.
            var serial = cameraID.take(REDCAMERA_SERIAL_LENGTH)
            var sp = String.format("%s : %s", modelName, serial)
            outputLog(methodName, sp)

            val list = BTManagerRepository.pairingCamera
            // 接続先リストから、機種と短いシリアルが同一のカメラ情報を取得
            val targetCameraList =
                list?.filter { !it?.address.isNullOrEmpty() && it?.productName == modelName }

            // Requires a stored pairing with an address, the same product name and a matching
            // short serial. If none exists, the method returns false without checking the bonded
            // devices.
            val targetCamera =
                targetCameraList?.firstOrNull { it?.chCameraSerialNumber?.takeLast(REDCAMERA_SERIAL_LENGTH) == serial } ?: return false

            //　BTペアリング済みデバイスがアプリ側で保持しているペアリング済みカメラに含まれているか確認

            val deviceTotalAddress = getDeviceBluetoothInfo(context) ?: return false
            for (device in deviceTotalAddress) {
                val bondingAddress = device.address
                if (bondingAddress.isNullOrEmpty().not()) {
                    // BTで検出したカメラがペアリング済みカメラの場合
                    if (device.name.equals(targetCamera.productName)
                        && device.address.equals(targetCamera.address)
                    ) {
                        outputLog(methodName, "End. Pairing Camera Exists.")
                        isDeviceExistsPaired = true
                        break
                    }
                }
            }
        } catch (ex: Exception) {
            var ex = String.format("End. Err=", ex.localizedMessage)
            outputLog(methodName, ex)
            return false
        }
        if (!isDeviceExistsPaired) {
            var bon = String.format("End. Bonded Info Not Exists.")
            outputLog(methodName, bon)
        }
        return isDeviceExistsPaired
    }

    /**
     * True only when Bluetooth is on and, on API levels above R (API 31 and later),
     * BLUETOOTH_CONNECT is granted. Older levels skip the permission check.
     */
    fun checkBondingObtained(context: Context): Boolean {
        // BLUETOOTH_CONNECT exists only from API 31, so lower levels are not checked here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
            && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
        {
            outputLog("checkDeletePairingPermission", "Bonding Info Can Not Be Obtained [1]")
            return false
        }
        // Bluetoothの電源がオフの場合はボンディング情報を取得できない
        if (RemoteShooterUtil.isBluetoothOn().not())
        {
            outputLog("checkDeletePairingPermission", "Bonding Info Can Not Be Obtained [2]")
            return false
        }
        outputLog("checkDeletePairingPermission", "Bonding Info Can Be Obtained")
        return true
    }

    /**
     * Builds a list from stored pairings that have an address. The result holds the full
     * chCameraSerialNumber, not the short form. Returns an empty list when pairingCamera is null,
     * and null only on an exception.
     */
    fun getPairedREDCameraList():List<REDCameraInfo>?{
        val methodName = "getPairedCameraList"
        outputLog(methodName, "Start.")
        try {
            val list = mutableListOf<REDCameraInfo>()
            // ペアリング済みカメラ情報から接続先リストを作成
            val pairingCameraList = BTManagerRepository.pairingCamera
            // The null entries that the filter lets through are skipped again in the loop, because
            // the filter only checks the address.
            val targetCameraList =
                pairingCameraList?.filter { !it?.address.isNullOrEmpty() } ?: emptyList()
            for (targetCamera in targetCameraList){
                if (targetCamera == null) continue
                // Uses productName as the name, while isExistsDeletedBondingInfo builds its
                // entries from localName and cameraID.
                var infoItem = REDCameraInfo(
                    targetCamera.productName,
                    targetCamera.chCameraSerialNumber,
                    targetCamera.address)
                list.add(infoItem)
                }
            outputLog(methodName, "End. List Count=" + list.size)
            return list
        }
        catch (ex: Exception){
            outputLog("getPairedREDCameraList", "End. Err: ${ex.localizedMessage}")
        }
        return null
    }

    /**
     * Keeps the entries of list whose productName and address equal those of a bonded device. The
     * output follows the iteration order of the bonded set, not the order of list. Returns null
     * when the bonded set is null or an exception occurs.
     */
    fun checkDevicePairedInfo(context: Context, list: List<REDCameraInfo>): List<REDCameraInfo>? {
        // 引数のリストから、BT接続先を検索して、有効な接続先を取り出す
        val methodName = "checkDevicePairedInfo"
        val startTrace = String.format("Start. PairingREDCamera Count=",list.size)
        outputLog(methodName, startTrace)
        try {
            //　BTペアリング済みデバイスがアプリ側で保持しているペアリング済みカメラに含まれているか確認

            val deviceBluetoothInfo = getDeviceBluetoothInfo(context) ?: return null

            val existsPairedCameraList = mutableListOf<REDCameraInfo>()
            for (device in deviceBluetoothInfo) {

                // Only the first matching list entry is taken for each device, so duplicates in
                // list are not all returned.
                val infoItem = list.firstOrNull{ it.productName == device.name && it.address == device.address}

                // 引数リストのカメラと一致した場合のみ追加する
                if(infoItem != null){
                    existsPairedCameraList.add(infoItem)
                }

            }
            outputLog(methodName, "End. PairingREDCamera BondingInfo Count=" + existsPairedCameraList.size)
            return existsPairedCameraList
        }
        catch (ex: Exception) {
            var ex = String.format("End. Err=", ex.localizedMessage)
            outputLog(methodName, ex)
        }
        return null
    }

    /**
     * Returns true for any name containing ':', and false for null or names without ':'.
     */
    fun isREDCamera(productName: String?): Boolean {
        // REDカメラか判定
        return (productName?.contains(":") ?: return false)
    }

    /**
     * Decides whether the found-and-reconnect notice should be shown for the current target. It is
     * shown when the target appears in displayedREDCameraList, matched by product name and short
     * serial, and either has never been shown or was last shown over an hour ago. If there is no
     * target, no list or no match, the result is false.
     */
    fun isDisplayFindReconnectREDCamera(): Boolean {
        val methodName = "isDisplayFindReconnectREDCamera"
        var result = false
        var strResult = "End. Result=false"
        outputLog(methodName, "Start.")
        try {
            // 現在選択しているカメラが見つかった再接続を通知済みか確認
            val currentPairCamera =
                BTManagerRepository.currentTarget ?: return false.apply {
                    outputLog(methodName, "CurrentCamera Not Exists.")
                }
            val idList = BTManagerRepository.displayedREDCameraList
            if (!idList.isNullOrEmpty()) {
                for (findCamera in idList) {
                    if (findCamera.productName == currentPairCamera.productName) {
                        if (findCamera.serialNumber == currentPairCamera.chCameraSerialNumber.takeLast(REDCAMERA_SERIAL_LENGTH)) {
                            // A null lastDisplayTime means the notice has not been shown yet for
                            // this camera, so it is shown right away.
                            result = if (findCamera.lastDisplayTime == null) {
                                true
                            } else {
                                isDisplayTimePassage(findCamera.lastDisplayTime!!)
                            }
                            break
                        }
                    }
                }
                strResult = "End. Result=$result"
            } else {
                outputLog(methodName, "Find Reconnect REDCamera Not Exists.")
            }
        }
        catch (ex: Exception) {
            outputLog(
                methodName,
                "Err: ${ex.localizedMessage}"
            )
        }
        outputLog(methodName, strResult)
        return result
    }

    /**
     * True when lastDate is more than one hour before now. Shown 90 minutes ago gives true; shown
     * 30 minutes ago gives false; exactly one hour gives false, because the comparison is strict.
     */
    private fun isDisplayTimePassage(lastDate: Date): Boolean {
        try {
            val currentDate = Date()
            val calendar = Calendar.getInstance()
            calendar.time = currentDate
            // 1時間を引く
            calendar.add(Calendar.HOUR_OF_DAY, -1)
            // targetDate is now minus one hour; the check below asks whether lastDate is earlier
            // than that.
            val targetDate = calendar.time
            // 指定した時間が経過している場合は表示する
            if (targetDate > lastDate) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Marks the current target's entry in displayedREDCameraList as shown now, matching by product
     * name and short serial. isDisplayFindReconnectREDCamera then returns false for that camera
     * for the next hour. `return run` logs and then leaves when there is no target.
     */
    fun updateFindReconnectREDCameraInfo(){
        val methodName = "updateFindReconnectREDCameraInfo"
        outputLog(methodName, "Start.")
        try {
            // 現在選択しているカメラを取得
            val currentPairCamera =
                BTManagerRepository.currentTarget ?: return run {
                    outputLog(methodName, "CurrentCamera Not Exists.")
                }
            val displayedREDCameraList = BTManagerRepository.displayedREDCameraList
            var findREDCamera: FindREDCameraInfo? = null
            // When the list is null, findREDCamera stays null and nothing is updated.
            displayedREDCameraList?.let {
                for (camera in it) {
                    if (camera.productName != currentPairCamera.productName) {
                        continue
                    }
                    if (camera.serialNumber == currentPairCamera.chCameraSerialNumber.takeLast(REDCAMERA_SERIAL_LENGTH)) {
                        findREDCamera = camera
                        break
                    }
                }
            }
            findREDCamera?.let{
                // The entry is changed in place, so the list held by BTManagerRepository sees the
                // new time.
                it.lastDisplayTime = Date()
            }
        }
        catch (ex: Exception) {
            outputLog(
                methodName,
                "Err: ${ex.localizedMessage}"
            )
        }finally {
            outputLog(methodName, "End.")
        }
    }

    /**
     * After this, isDisplayFindReconnectREDCamera returns false and
     * updateFindReconnectREDCameraInfo does nothing until the repository list is set again.
     */
    fun clearUpdateDialogInfo(){
        BTManagerRepository.displayedREDCameraList = null
    }

    // ログ出力は無効化されている
    private fun outputLog(name: String, text: String) {
    }
}
