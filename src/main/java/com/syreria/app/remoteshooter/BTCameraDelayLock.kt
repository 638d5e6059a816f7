/*
 * Pairs a BTDelayLock with the ID of the camera that holds it, so only that camera can release it.
 * lock polls until no owner is recorded and then takes the inner lock. tryLock refuses at once
 * when another camera owns the lock and otherwise delegates with a timeout. unlock clears the
 * owner before releasing. The Sync variants wrap these calls in runBlocking, which blocks the
 * calling thread.
 */
package com.syreria.app.remoteshooter

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BTCameraDelayLock(
    intervalMs: Long,
    lockKindString: String
) {
    companion object {
        private const val WAIT_MILLIS = 5L
    }
    /**
     * Null means no camera owns the lock; it is set only after the inner lock is acquired.
     */
    private var cameraID: String? = null
    private var delayLock = BTDelayLock(intervalMs)
    private var lockKind: String = lockKindString
    suspend fun lock(targetCameraID: String) {
        outputLog("lock", "before : cameraID:${cameraID ?: "null"}, targetCameraID:$targetCameraID, isLocked:${isLocked()}")
        // Wait until the camera currently holding the lock releases it
        while (true){
            if (cameraID == null) break
            // Polls every 5 ms, so a waiting caller rechecks the owner up to about 200 times a
            // second.
            delay(WAIT_MILLIS)
        }
        delayLock.lock()
        cameraID = targetCameraID
        outputLog("lock", "after  : cameraID:$cameraID, targetCameraID:$targetCameraID")
    }
    fun lockSync(targetCameraID: String) {
        runBlocking {
            lock(targetCameraID)
        }
    }
    suspend fun tryLock(timeout: Long, unit: TimeUnit, targetCameraID: String): Boolean {
        outputLog("tryLock", "before : cameraID:${cameraID ?: "null"}, targetCameraID:$targetCameraID, isLocked:${isLocked()}")
        // With camera A holding the lock, a call for B returns false at once without using the
        // timeout; a call for A, or a call made when no owner is recorded, reaches the inner
        // tryLock.
        if (cameraID != null && cameraID != targetCameraID){
            return false
        }
        val result = delayLock.tryLock(timeout, unit)
        if (result) cameraID = targetCameraID
        outputLog("tryLock", "after  : cameraID:$cameraID, targetCameraID:$targetCameraID, tryLock Result:$result")
        return result
    }
    fun tryLockSync(timeout: Long, unit: TimeUnit, targetCameraID: String): Boolean {
        val result = runBlocking {
            return@runBlocking tryLock(timeout, unit, targetCameraID)
        }
        return result
    }
    fun isLocked(): Boolean {
        return delayLock.isLocked()
    }
    fun unlock(targetCameraID: String) {
        outputLog("unlock", "before : cameraID:${cameraID ?: "null"}, targetCameraID:$targetCameraID, isLocked:${isLocked()}")
        // A release by a different camera is ignored. When no owner is recorded, the inner lock is
        // still unlocked.
        if (cameraID != null && cameraID != targetCameraID){
            return
        }
        cameraID = null
        delayLock.unlock()
        outputLog("unlock", "after  : cameraID:$cameraID, targetCameraID:$targetCameraID, isLocked:${isLocked()}")
    }
    private fun outputLog(methodName: String, addText: String){
        val text = String.format("[$methodName] lockKind:$lockKind, $addText")
        PhotoGateUtil.writeLog(BTCameraDelayLock::class.java.simpleName, text)
    }
}
