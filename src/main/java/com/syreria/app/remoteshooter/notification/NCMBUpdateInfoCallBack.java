/*
 * Handles a downloaded update-info result. A TableType of 0 writes the bytes to the update info
 * file, and any other value logs the failure with fwUpInfo's update info string.
 */
package com.syreria.app.remoteshooter.notification;

import com.syreria.app.remoteshooter.FWUpInfo;
import com.syreria.app.remoteshooter.PhotoGateUtil;

/***
 * ダウンロードした更新情報を端末内に格納するクラス ダウンロードに成功した場合のみ端末に保存する
 */
public class NCMBUpdateInfoCallBack extends NCMBCallBack {
	@Override
	public void getFileFromNCMB(int TableType, FWUpInfo fwUpInfo, byte[] abyFile) {
		if (TableType == 0) {
			// 更新情報ファイルの作成
			PhotoGateUtil.writeUpdateInfoFile(fwUpInfo, abyFile);
		} else {
			// 更新情報のダウンロードに失敗した
			PhotoGateUtil.writeLog("ファイルダウンロード失敗", fwUpInfo.strUpdateInfo);
		}
	}
}
