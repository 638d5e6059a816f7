/*
 * Represents one row of a firmware update selection list, pairing the FWUpInfo used for
 * downloading with the values shown for the row. These cover camera name, short serial number,
 * connection state, firmware version and size, and the connected camera's product name and
 * firmware version. The full constructor sets them all at once, or setters set them one at a time,
 * and they are only stored and returned, never checked or derived. The no-argument constructor
 * leaves every field at its default of null, false or 0.
 */
package com.syreria.app.remoteshooter;

import android.os.Handler;

public class FWUpSelectListItem
{
	/**
	 * Starts false and no accessor reads or writes it, so only code in the same package can reach
	 * it.
	 */
	boolean isDownloding = false;
	/**
	 * Set by the full constructor; the class itself never posts to this Handler.
	 */
	public Handler mHandler;

	public FWUpSelectListItem()
	{

	}

	public FWUpSelectListItem(FWUpInfo m_FWUpInfo,String m_strCameraName,String m_strShortSerialNumber,
					   boolean m_bConnectState, String m_strFwVersion, long m_lFwSize,
					   Handler m_Handler, String m_strConnectedProductName, String m_strConnectedFwVersion)
	{
		// Stores the FWUpInfo reference itself, so later changes to that object show through this
		// row.
		this.m_FWUpInfo = m_FWUpInfo;
		this.m_strCameraName = m_strCameraName;
		this.m_strShortSerialNumber = m_strShortSerialNumber;
		this.m_bConnectState = m_bConnectState;
		this.m_strFwVersion = m_strFwVersion;
		this.m_lFwSize = m_lFwSize;
		this.mHandler = m_Handler;
		this.m_strConnectedProductName = m_strConnectedProductName;
		this.m_strConnectedFwVersion = m_strConnectedFwVersion;

	}

	//ダウンロード用データはここ
	FWUpInfo m_FWUpInfo;
	public void setFWUpInfo(FWUpInfo m_FWUpInfo)
	{
		this.m_FWUpInfo = m_FWUpInfo;
	}
	//ダウンロード用データはここ
	public FWUpInfo getFWUpInfo()
	{
		return this.m_FWUpInfo;
	}

	public void setCameraName(String m_strCameraName)
	{
		this.m_strCameraName = m_strCameraName;
	}
	public String getCameraName()
	{
		return this.m_strCameraName;
	}
	String m_strCameraName;

	public void setShortSerialNumber(String m_strShortSerialNumber)
	{
		this.m_strShortSerialNumber = m_strShortSerialNumber;
	}
	public String getShortSerialNumber()
	{
		return this.m_strShortSerialNumber;
	}

	String m_strShortSerialNumber;

	public void setConnectState(boolean m_bConnectState)
	{
		this.m_bConnectState = m_bConnectState;
	}
	public boolean isConnected()
	{
		return this.m_bConnectState;
	}
	boolean m_bConnectState;

	public void setFwVersionStr(String m_strFwVersion)
	{
		this.m_strFwVersion = m_strFwVersion;
	}
	public String getFwVersionStr()
	{
		return this.m_strFwVersion;
	}
	String m_strFwVersion;

	public void setFwSize(long m_lFwSize)
	{
		this.m_lFwSize = m_lFwSize;
	}
	public long getFwSize()
	{
		return this.m_lFwSize;
	}
	long m_lFwSize;

	public void setConnectedProductName(String strConnectedProductName)
	{
		this.m_strConnectedProductName = strConnectedProductName;
	}
	public String getConnectedProductName()
	{
		return this.m_strConnectedProductName;
	}
	String m_strConnectedProductName;

	public void setConnectedFwVersion(String strConnectedFwVersion)
	{
		this.m_strConnectedFwVersion = strConnectedFwVersion;
	}
	public String getConnectedFwVersion()
	{
		return this.m_strConnectedFwVersion;
	}
	String m_strConnectedFwVersion;
}
