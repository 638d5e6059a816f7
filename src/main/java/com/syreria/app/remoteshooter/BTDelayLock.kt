package com.syreria.app.remoteshooter

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * A negative intervalMs keeps the 5 ms default; zero is accepted as given.
 */
class BTDelayLock(intervalMs: Long) {
    private val mutex = Mutex()
    private var waitInterval = WAIT_MILLIS

    init {
        if (intervalMs >= 0) {
            waitInterval = intervalMs
        }
    }

    /**
     * Polls every waitInterval until the mutex looks free, then claims it. The claim can still
     * fail if another caller gets there between the check and tryLock.
     */
    suspend fun lock() {
        while (mutex.isLocked) {
            delay(waitInterval)
        }
        // 再チェック
        if (!mutex.tryLock()) {   // 他スレッドに先を越された
            lock()              // 再ロック試行へロック権を取りに行く
        }
    }

    /**
     * Blocks the calling thread until the lock is held.
     */
    fun lockSync() {
        runBlocking {
            lock()
        }
    }

    /**
     * Elapsed time is counted in whole waitInterval steps (at least 1 ms), not measured. For example, timeout 12
     * ms with a 5 ms interval makes 4 attempts (at 0, 5, 10 and 15), then returns false. A timeout
     * of 0 makes one attempt.
     */
    suspend fun tryLock(timeout: Long, unit: TimeUnit): Boolean {

        val timeoutMillis = if (unit != TimeUnit.MILLISECONDS) {
            TimeUnit.MILLISECONDS.convert(timeout,unit)
        }
        else {
            timeout
        }

        var elapsedTime = 0L
        val step = maxOf(waitInterval, 1L)

        while (!mutex.tryLock()) {
            if (elapsedTime >= timeoutMillis) {
                return false
            }
            delay(step)
            elapsedTime += step
        }

        return true
    }

    /**
     * Unlocking when not locked is silently ignored.
     */
    fun unlock() {
        try {
            mutex.unlock()
        } catch (e:IllegalStateException) {
            // IllegalStateException: This mutex is not locked
        }
    }

    fun isLocked(): Boolean {
        return mutex.isLocked
    }

    companion object {
        private const val WAIT_MILLIS = 5L
    }
}
