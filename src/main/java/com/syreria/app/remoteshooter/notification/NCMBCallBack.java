/*
 * Holds the callback contract for results of a backend file download.
 */
package com.syreria.app.remoteshooter.notification;

import com.syreria.app.remoteshooter.FWUpInfo;

/***
 * ＮＣＭＢからのデータ取得結果通知用コールバック
 * 
 *
 */
public abstract class NCMBCallBack {
	public abstract void getFileFromNCMB(int TableType, FWUpInfo fwUpInfo,byte[] buff);
}
