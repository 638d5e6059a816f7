/*
 * Runs one backend fetch on an AsyncTask background thread. The first argument is matched against
 * the table names of NCMB_TABLE_NAME, and the matching NCMBUtil singleton fetch is started. Its
 * completion error is forwarded to the callback given to setCallBack, so setCallBack must be
 * called before execute.
 */
package com.syreria.app.remoteshooter.notification;

import android.os.AsyncTask;

import com.syreria.app.remoteshooter.notification.NCMBUtil.NCMBUtilCallback;
import com.syreria.app.remoteshooter.notification.NCMBUtil.NCMB_TABLE_NAME;
import com.nifcloud.mbaas.core.NCMBException;

/**
 * ファイル受信課題
 * 
 */
public class NCMBDownloadTask extends AsyncTask<String, Void, Void> {

	/**
	 * Receives every completion, including the null-error completion for unmatched names.
	 */
	NCMBUtilCallback mCallback;

	public void setCallBack(NCMBUtilCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(String... str) {
		String table_name = str[0];
		// ALL is the fallback: a name that matches no table, for example "xyz", leaves table_type
		// as ALL and reaches the default branch.
		NCMB_TABLE_NAME table_type = NCMB_TABLE_NAME.ALL;
		NCMB_TABLE_NAME[] names = NCMB_TABLE_NAME.values();
		for ( NCMB_TABLE_NAME name: names) {
			if (name.getTableName().equals(table_name)) {
				table_type = name;
				break;
			}
		}
		switch (table_type) {
		case CAMERA_INFO:
			NCMBUtil.GetInstance().getCameraInfoFromNCMB(
					new NCMBUtil.NCMBUtilCallback() {

						@Override
						public void complete(NCMBException error) {
							// Forwards the error unchanged; the five branches differ only in which
							// NCMBUtil fetch they start.
							mCallback.complete(error);
						}
					});
			break;
		case SETTINGS_INFO:
			NCMBUtil.GetInstance().getSettingsInfoFromNCMB(
					new NCMBUtil.NCMBUtilCallback() {

						@Override
						public void complete(NCMBException error) {
							mCallback.complete(error);
						}
					});
			break;
		case FW_UPDATE_SETTING:
			NCMBUtil.GetInstance().getFwUpdateSettingInfo(
					new NCMBUtil.NCMBUtilCallback() {

						@Override
						public void complete(NCMBException error) {
							mCallback.complete(error);
						}
					});
			break;
		case BODY_FW_INFO:
			NCMBUtil.GetInstance().getFWUpInfoFromNCMB(
					new NCMBUtil.NCMBUtilCallback() {

						@Override
						public void complete(NCMBException error) {
							mCallback.complete(error);
						}
					});
			break;
		case NEWS_INFO:
			NCMBUtil.GetInstance().getNewsInfoFromNCMB(
					new NCMBUtil.NCMBUtilCallback() {

						@Override
						public void complete(NCMBException error) {
							mCallback.complete(error);
						}
					});
			break;
		default:
			// 個別のテーブル指定でない場合は取得せずに完了を通知する
			mCallback.complete(null);
			break;
		}
		// doInBackground returns no value, so callers learn the outcome only through mCallback.
		return null;
	}
}
