package com.syreria.app.remoteshooter;

/**
 * Viewを解放するためのインターフェース。
 */
public interface MemoryReleaseInterface {
	/**
	 * 参照外し処理。
	 */
	void memoryRelease();
}
