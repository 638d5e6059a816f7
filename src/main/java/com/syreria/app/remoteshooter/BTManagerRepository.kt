/*
 * Keeps process-wide state for paired Bluetooth cameras: the paired-camera list, the current
 * target, the WLAN camera and an ordered queue of cameras waiting for automatic image transfer.
 * The queue lives in btAutoImportImageInfoMap, where each camera ID maps to 0 when not waiting or
 * to a position from 1 to autoTransferCameraNum. Position 1 is the camera that
 * getAutoTransferTargetCamera returns. Each public call that changes the queue runs its private
 * exec counterpart between delayLock.lock() and unlock() inside runBlocking, so the calling thread
 * blocks until the update returns. Cameras listed in stoppedAutoTransferCameraList are never given
 * a queue position, and paired-camera dialog state is exposed through LiveData.
 */
package com.syreria.app.remoteshooter

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.syreria.app.remoteshooter.common.REDCameraInfo
import com.syreria.app.remoteshooter.component.dialog.DeleteConfirmDialogManager
import com.syreria.app.remoteshooter.notification.NotificationUtils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

object BTManagerRepository {
    /**
     * pairingCamera starts as null, and the exec methods dereference it with !!, so it must be
     * assigned a list before any of them run.
     */
    var pairingCamera: ArrayList<BTCamera>? = null
    var currentTarget: BTCamera? = null
    var isWLANFunctionLaunching: Boolean = false
    var displayedREDCameraList: ArrayList<FindREDCameraInfo>? = ArrayList()

    private const val LOG_TAG = "BTManagerRepository"

    var currentSerial: String = ""

    private var wlanCameraID: String = ""

    /**
     * Searches the list in order and returns the first paired camera whose cameraID equals the
     * argument, or null when nothing matches or the list is unset.
     */
    fun getBTCamera(shortSerialNumber: String): BTCamera? {
        pairingCamera?.forEach {
            if (it?.cameraID.equals(shortSerialNumber)) {
                return it
            }
        }
        return null
    }

    /**
     * Records the camera used by the WLAN function; getWlanBTCamera later looks this ID up in
     * pairingCamera.
     */
    fun setWlanCamera(cameraID: String, isAutoTransfer: Boolean) {
        wlanCameraID = cameraID
        isWlanForAutoTransfer = isAutoTransfer
    }

    fun clearWlanCamera() {
        wlanCameraID = ""
        isWlanForAutoTransfer = false
    }

    fun getWlanBTCamera(): BTCamera? {
        pairingCamera?.forEach {
            if (it?.cameraID.equals(wlanCameraID)) {
                return it
            }
        }
        return null
    }

    var autoTransferCameraID: String = ""
    /**
     * Maps stopped camera IDs to whether their disconnect reason has already been recorded; while
     * an ID is present, none of the exec methods give it a queue position.
     */
    private var stoppedAutoTransferCameraList: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Registers autoTransferCameraID with the flag set to false; a repeat call keeps the existing
     * flag instead of resetting it.
     */
    fun setStoppedAutoTransferCamera() {
        if (stoppedAutoTransferCameraList.containsKey(autoTransferCameraID)) {
            // 既に登録済みの場合は処理しない
            return
        }
        stoppedAutoTransferCameraList[autoTransferCameraID] = false
    }

    /**
     * Sets the disconnect reason to 1 only once for each stopped camera: the first call flips the
     * flag to true, and later calls return early. execDisconnectCameraInfo drops an entry only
     * after this flag is true.
     */
    fun checkDisconnectedReason(btCamera: BTCamera) {
        if (!stoppedAutoTransferCameraList.containsKey(btCamera.cameraID)) {
            return
        }
        val reasonCheckedFlag = stoppedAutoTransferCameraList[btCamera.cameraID]!!
        if (reasonCheckedFlag) {
            // フラグが立っている場合は処理をしない
            return
        }
        btCamera.chConnectedDeviceDisconnectedReason = 1
        stoppedAutoTransferCameraList[btCamera.cameraID] = true
    }

    var bCheckAutoTransferTrigger = MutableStateFlow(false)

    /**
     * Reads the queue length without taking delayLock.
     */
    fun isWaitingAutoTransferCamera(): Boolean {
        return (autoTransferCameraNum > 0)
    }

    var isWlanForAutoTransfer = false
        private set


    private fun outputDebugLog(method: String, msg: String) {
    }


    private val delayLock = BTDelayLock(5L)

    /**
     * Counts the cameras that hold a queue position and is also the position given to the next
     * camera enqueued. Positions stay 1..autoTransferCameraNum with no gaps as long as every
     * removal goes through decrementAutoImageImportIndex.
     */
    private var autoTransferCameraNum = 0
    private var btAutoImportImageInfoMap: MutableMap<String, Int> = mutableMapOf()

    /**
     * Each wrapper unlocks in finally, so an exception such as the NullPointerException from an
     * unset pairingCamera still releases delayLock.
     */
    fun createAutoImportImageInfo(btCamera: BTCamera) = runBlocking {
        delayLock.lock()
        try {
            execCreateAutoImportImageInfo(btCamera)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * Appends the camera without checking for duplicates and makes it currentTarget when its ID
     * equals the stored BLE target serial. A new ID gets position 0, and an existing ID keeps its
     * current position.
     */
    private fun execCreateAutoImportImageInfo(btCamera: BTCamera) {
        pairingCamera!!.add(btCamera)
        if (btCamera.cameraID.equals(PhotoGateUtil.getCurrentBLETargetSerial(RemoteshooterApplication.getRemoteshooterApplicationContext()))) {
            currentTarget = btCamera
        }
        if (btAutoImportImageInfoMap.containsKey(btCamera.cameraID)) {
            return
        }
        btAutoImportImageInfoMap[btCamera.cameraID] = 0
    }

    fun addAutoImportImageInfo(btCamera: BTCamera) = runBlocking {
        delayLock.lock()
        try {
            execAddAutoImportImageInfo(btCamera)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * Works like the create path but never updates currentTarget, and it enqueues the camera at
     * once when apStateValue is 3 and transferStateValue is 1. For example, with two cameras
     * queued, a new qualifying camera raises autoTransferCameraNum to 3 and takes position 3, and
     * then a notification is posted.
     */
    private fun execAddAutoImportImageInfo(btCamera: BTCamera) {
        pairingCamera!!.add(btCamera)
        if (!btAutoImportImageInfoMap.containsKey(btCamera.cameraID)) {
            btAutoImportImageInfoMap[btCamera.cameraID] = 0
        }
        if (btCamera.apStateValue == 3
            && btCamera.transferStateValue == 1
            && btAutoImportImageInfoMap.containsKey(btCamera.cameraID)
        ) {
            if (btAutoImportImageInfoMap[btCamera.cameraID] == 0) {
                if (!stoppedAutoTransferCameraList.containsKey(btCamera.cameraID)) {
                    autoTransferCameraNum++
                    btAutoImportImageInfoMap[btCamera.cameraID] = autoTransferCameraNum
                    Log.d(
                        LOG_TAG,
                        "ADD [" + btCamera.cameraID + "]=" + btAutoImportImageInfoMap[btCamera.cameraID]
                    )
                    NotificationUtils.notifyReservedRecieveExist(RemoteshooterApplication.getRemoteshooterApplicationContext())
                }
            }
        }
    }

    fun changeAPState(btCamera: BTCamera, bAutoTransfer: Boolean) = runBlocking {
        delayLock.lock()
        try {
            execChangeAPState(btCamera, bAutoTransfer)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * With bAutoTransfer true, a camera at position 0 that is not stopped goes to the end of the
     * queue. With false, a queued camera leaves the queue and the cameras after it move up. An ID
     * missing from the map is never enqueued, because null is not equal to 0.
     */
    private fun execChangeAPState(btCamera: BTCamera, bAutoTransfer: Boolean) {
        if (bAutoTransfer) {
            if (btAutoImportImageInfoMap[btCamera.cameraID] == 0) {
                if (!stoppedAutoTransferCameraList.containsKey(btCamera.cameraID)) {
                    autoTransferCameraNum++
                    btAutoImportImageInfoMap[btCamera.cameraID] = autoTransferCameraNum
                    Log.d(
                        LOG_TAG,
                        "AP+ [" + btCamera.cameraID + "]=" + btAutoImportImageInfoMap[btCamera.cameraID]
                    )
                    NotificationUtils.notifyReservedRecieveExist(RemoteshooterApplication.getRemoteshooterApplicationContext())
                    return
                }
            }
        }
        if (!bAutoTransfer && btAutoImportImageInfoMap.containsKey(btCamera.cameraID)) {
            if (btAutoImportImageInfoMap[btCamera.cameraID] != 0) {
                decrementAutoImageImportIndex(btAutoImportImageInfoMap[btCamera.cameraID])
                btAutoImportImageInfoMap[btCamera.cameraID] = 0
                Log.d(
                    LOG_TAG,
                    "AP- [" + btCamera.cameraID + "]=" + btAutoImportImageInfoMap[btCamera.cameraID]
                )
            }
        }
    }

    fun changeTransferState(btCamera: BTCamera) = runBlocking {
        delayLock.lock()
        try {
            execChangeTransferState(btCamera)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * Enqueues on the same states as execAddAutoImportImageInfo. If isCameraApConnected reports
     * the camera's SSID as connected, the camera is then moved straight to position 1.
     */
    private fun execChangeTransferState(btCamera: BTCamera) {
        val targetID = btCamera.cameraID
        if (btCamera.apStateValue == 3
            && btCamera.transferStateValue == 1
        ) {
            if (btAutoImportImageInfoMap[targetID] == 0) {
                if (!stoppedAutoTransferCameraList.containsKey(targetID)) {
                    autoTransferCameraNum++
                    btAutoImportImageInfoMap[targetID] = autoTransferCameraNum
                    if (RemoteShooterUtil.isCameraApConnected(btCamera.ssid))
                    {
                        execSetPriorityCamera(targetID)
                    }
                    Log.d(
                        LOG_TAG,
                        "TR+ [" + targetID + "]=" + btAutoImportImageInfoMap[targetID]
                    )
                    NotificationUtils.notifyReservedRecieveExist(RemoteshooterApplication.getRemoteshooterApplicationContext())
                    return
                }
            }
        }

        // Clears any entry other than 0, including a missing one: decrementAutoImageImportIndex
        // ignores null, and the ID then receives an entry of 0.
        if (btCamera.transferStateValue == 0) {
            if (btAutoImportImageInfoMap[targetID] != 0) {
                decrementAutoImageImportIndex(btAutoImportImageInfoMap[targetID])
                btAutoImportImageInfoMap[targetID] = 0
                Log.d(
                    LOG_TAG,
                    "TR- [" + targetID + "]=" + btAutoImportImageInfoMap[targetID]
                )
            }
        }
    }

    fun setPriorityCamera(cameraID: String) = runBlocking {
        delayLock.lock()
        try {
            execSetPriorityCamera(cameraID)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * Moves a queued camera to position 1 and pushes back by one only the cameras that were ahead
     * of it. For example, A=1, B=2, C=3 with C chosen gives A=2, B=3, C=1, and a D=4 would stay at
     * 4. Unknown or unqueued IDs are left alone.
     */
    private fun execSetPriorityCamera(cameraID: String) {
        val targetIndex = btAutoImportImageInfoMap[cameraID]
        if (targetIndex == null) {
            return
        }
        if (targetIndex == 0) {
            return
        }
        for ((key, value) in btAutoImportImageInfoMap) {
            if (value < targetIndex && value > 0) {
                btAutoImportImageInfoMap[key] = value + 1
                Log.d(
                    LOG_TAG,
                    "SPC [" + key + "]=" + btAutoImportImageInfoMap[key]
                )
            }
        }
        btAutoImportImageInfoMap[cameraID] = 1
    }


    fun disconnectCameraInfo(cameraID: String) = runBlocking {
        delayLock.lock()
        try {
            execDisconnectCameraInfo(cameraID)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * Dequeues the camera as changeAPState does, then drops its stopped entry only if the
     * disconnect reason was already recorded, so a later connection can be enqueued again. An
     * unknown ID receives an entry of 0 here.
     */
    private fun execDisconnectCameraInfo(cameraID: String) {
        if (btAutoImportImageInfoMap[cameraID] != 0) {
            decrementAutoImageImportIndex(btAutoImportImageInfoMap[cameraID])
            btAutoImportImageInfoMap[cameraID] = 0
            Log.d(
                LOG_TAG,
                "DIS [" + cameraID + "]=" + btAutoImportImageInfoMap[cameraID]
            )
        }

        if (stoppedAutoTransferCameraList.containsKey(cameraID)) {
            val checkedDisconnectedCamera = stoppedAutoTransferCameraList[cameraID]!!
            if (checkedDisconnectedCamera) {
                stoppedAutoTransferCameraList.remove(cameraID)
            }
        }
    }


    fun removeCameraInfo(removeIndex: Int) = runBlocking {
        delayLock.lock()
        try {
            execRemoveCameraInfo(removeIndex)
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * removeIndex is a position in pairingCamera, and a negative value means the camera was not
     * registered, so nothing changes. The queue gap is closed before the map entry is removed, so
     * later cameras move up.
     */
    private fun execRemoveCameraInfo(removeIndex: Int) {
        if (removeIndex < 0) {
            // 未登録
            return
        }
        val removeCameraID = pairingCamera!![removeIndex].cameraID

        pairingCamera!!.removeAt(index = removeIndex)

        if (currentTarget != null) {
            if (currentTarget!!.cameraID == removeCameraID) {
                currentTarget = null
            }
        }

        if (btAutoImportImageInfoMap.containsKey(removeCameraID)) {
            if (btAutoImportImageInfoMap[removeCameraID] != 0) {
                decrementAutoImageImportIndex(btAutoImportImageInfoMap[removeCameraID])
            }
            btAutoImportImageInfoMap.remove(removeCameraID)
        }

        if (stoppedAutoTransferCameraList.containsKey(removeCameraID)) {
            stoppedAutoTransferCameraList.remove(removeCameraID)
        }

    }


    fun removeAllCameraInfo() = runBlocking {
        delayLock.lock()
        try {
            execRemoveAllCameraInfo()
        } finally {
            delayLock.unlock()
        }
    }

    /**
     * The counter is zeroed together with the map, so positions start again at 1.
     */
    private fun execRemoveAllCameraInfo() {
        pairingCamera!!.clear()
        if (currentTarget != null) {
            currentTarget = null
        }

        autoTransferCameraNum = 0
        btAutoImportImageInfoMap.clear()
        stoppedAutoTransferCameraList.clear()
    }

    /**
     * Closes the gap left at targetIndex: the counter drops by one and every position above it
     * moves down. For example, A=1, B=2, C=3 with targetIndex 2 gives C=2 and a count of 2. B
     * itself is left for the caller to clear or remove, and a null or non-positive index changes
     * nothing.
     */
    private fun decrementAutoImageImportIndex(targetIndex: Int?) {
        if ((targetIndex == null) || (targetIndex <= 0)) {
            return
        }
        autoTransferCameraNum--
        //二重処理防止
        val mapCopy: MutableMap<String, Int> = mutableMapOf()
        for ((k, v) in btAutoImportImageInfoMap) {
            if (v > targetIndex) {
                mapCopy[k] = v
            }
        }
        for ((k, v) in mapCopy) {
            btAutoImportImageInfoMap[k] = v - 1
            Log.d(
                LOG_TAG,
                "DEC [" + k + "]=" + btAutoImportImageInfoMap[k]
            )
        }
    }

    fun getAutoTransferTargetCamera(): BTCamera? {
        return runBlocking {
            delayLock.lock()
            try {
                execGetAutoTransferTargetCamera()
            } finally {
                delayLock.unlock()
            }
        }
    }

    /**
     * Unless photos are received from all cameras, only currentTarget can be returned: the method
     * returns null when it has no positive position, and otherwise promotes it to position 1
     * first. The camera at position 1 is then resolved against pairingCamera by ID, giving null
     * when no entry holds 1.
     */
    private fun execGetAutoTransferTargetCamera(): BTCamera? {
        if (!PhotoGateUtil.isReceveReservedPhotoReceiveFromAllCamera()) {
            val targetCameraID = currentTarget?.cameraID
            if (targetCameraID == null) {
                return null
            }
            if (btAutoImportImageInfoMap[targetCameraID] == null) {
                return null
            }
            if (btAutoImportImageInfoMap[targetCameraID]!! <= 0) {
                return null
            }
            execSetPriorityCamera(targetCameraID)
        }

        // firstNotNullOfOrNull with an identity lambda yields the first entry whose value is 1, or
        // null when there is none.
        val selectedMap = btAutoImportImageInfoMap.filter { it.value == 1 }.firstNotNullOfOrNull {
            it
        }
        if (selectedMap == null) {
            return null
        }

        pairingCamera?.forEach {
            if (it?.cameraID.equals(selectedMap.key)) {
                return it
            }
        }
        return null

    }

    fun getBTCameraBySerialNumber(serialNum: String?): BTCamera? {
        if (serialNum == null) {
            return null
        }
        pairingCamera?.forEach {
            if (it?.chCameraSerialNumber.equals(serialNum)) {
                return it
            }
        }
        return null
    }

    var receivedCount: Int = 0


    private val isPairedCamera = MutableLiveData<Boolean>()
    /**
     * Exposes the mutable LiveData as a read-only LiveData.
     */
    fun isPairedCameraExists() = isPairedCamera as LiveData<Boolean>
    /**
     * When exists is true, the product name and address are stored as pairingDialogInfo and the
     * given dialog type is used. When it is false or null, both are cleared and the type becomes
     * NO_DIALOG. postValue delivers the value to observers asynchronously, and a null exists is
     * posted unchanged.
     */
    fun updatePairedCameraExists(
        exists: Boolean?,
        product: String,
        address: String,
        type: DeleteConfirmDialogManager.DIALOG_TYPE
    ) {
        if (exists != null && exists) {
            outputDebugLog(
                method = "updatePairedCameraExists",
                msg = "PairedCamera Exists: $product [$address]"
            )
            pairingDialogInfo = REDCameraInfo(
                productName = product,
                address = address
            )
            currentDialogType = type
        } else {
            outputDebugLog(
                method = "updatePairedCameraExists",
                msg = "PairedCamera Not Exists."
            )
            pairingDialogInfo = null
            currentDialogType = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG
        }
        isPairedCamera.postValue(exists)
    }
    private var _dialogType = DeleteConfirmDialogManager.DIALOG_TYPE.NO_DIALOG
    val dialogType get()= _dialogType
    /**
     * Private alias over _dialogType; dialogType is its public read-only view.
     */
    private var currentDialogType: DeleteConfirmDialogManager.DIALOG_TYPE
        get() = _dialogType
        set(value) {
            _dialogType = value
        }
    private var _pairingREDCameraInfo: REDCameraInfo? = null
    /**
     * Readable everywhere, but only updatePairedCameraExists sets it.
     */
    var pairingDialogInfo: REDCameraInfo?
    get() = _pairingREDCameraInfo
    private set(value) {_pairingREDCameraInfo = value}
    private var pairingREDCamera: BTCamera? = null
    /**
     * Kept separate from pairingCamera and currentTarget; within this object only getPairingTarget
     * reads it.
     */
    fun setPairingTarget(target: BTCamera) {
        pairingREDCamera = target
    }
    fun getPairingTarget(): BTCamera? {
        return pairingREDCamera
    }
}
