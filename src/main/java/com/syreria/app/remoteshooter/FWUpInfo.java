/*
 * Holds the description of one firmware update for a camera: identity, version, size, file name,
 * hash, download URL, update text and where it is saved, plus display flags. All fields are plain
 * fields with no checks. clone gives a field-by-field copy, and toString renders most fields as a
 * framed multi-line block for logging.
 */
package com.syreria.app.remoteshooter;

import java.util.Date;
import java.util.Locale;

public class FWUpInfo implements Cloneable
{
	/** ファームの種別 */
	int		iFwType;

	/** カメラ名 */
	public String strCameraName;

	/** 登録用ID */
	public String strShortSerialNumber;

	/** ファームver */
	public String strFwVersion;

	/** ファームサイズ */
	public long lFwSize;

	/** ファームのファイル名 */
	public String strFwFileName;

	/** ファームプロダクトネーム */
	public String strFwProductName;

	/** SHA256hash情報 */
	public String strSHA256;

	/** ファームのURL */
	public String strURL;

	/** アップデート情報 */
	public String strUpdateInfo;

	/** 表示されたかどうか */
	public boolean isDisplayed;

	public boolean isREDCamera;

	public Date dateDelay;

	/** アップデート情報の保存先フルパス */
	public String strSaveUpdateInfoFullPath;

	/** 保存先ディレクトリ */
	public String strSaveDir;

	@Override
	public FWUpInfo clone()
	{
		// If super.clone throws, this freshly constructed instance with default field values is
		// what gets returned.
		FWUpInfo clone = new FWUpInfo();
		try
		{
			// Object.clone copies fields shallowly, so dateDelay in the copy refers to the same
			// Date object, and strings are shared but immutable.
			clone = (FWUpInfo) super.clone();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return clone;
	}

	@Override
	public String toString()
	{
		// isREDCamera and dateDelay are not printed, and the numbers are formatted with
		// Locale.JAPAN.
		StringBuffer buffer = new StringBuffer();
		buffer.append("**-----------------------**" + "\n");
		buffer.append(String.format("CameraName : %s", strCameraName) + "\n");
		buffer.append(String.format("ShortSerialNumber : %s", strShortSerialNumber) + "\n");
		buffer.append(String.format(Locale.JAPAN, "FwType : %d", iFwType) + "\n");
		buffer.append(String.format("FwVersion : %s", strFwVersion) + "\n");
		buffer.append(String.format(Locale.JAPAN, "FwSize : %d", lFwSize) + "\n");
		buffer.append(String.format("FwFileName : %s", strFwFileName) + "\n");
		buffer.append(String.format("FwProductName : %s", strFwProductName) + "\n");
		buffer.append(String.format("SHA256 : %s", strSHA256) + "\n");
		buffer.append(String.format("URL : %s", strURL) + "\n");
		buffer.append(String.format("Displayed : %s", isDisplayed) + "\n");
		buffer.append(String.format("SaveDir : %s", strSaveDir) + "\n");
		buffer.append(String.format("SaveUpdateInfoFullPath : %s", strSaveUpdateInfoFullPath) + "\n");
		buffer.append(String.format("UpdateInfo : %s", strUpdateInfo) + "\n");
		buffer.append("**-----------------------**");
		return buffer.toString();
	}

}
