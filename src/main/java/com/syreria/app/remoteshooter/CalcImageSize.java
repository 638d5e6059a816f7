/*
 * Reads camera image sizes through the ControlFFIR SDK and totals the sizes of the images selected
 * in DrawImageStateManager. getRealImageSize reads one image's information, on a new thread or on
 * the calling thread, and keeps the largest dataSize seen. getSelectedSize uses that maximum for
 * images of one format. CancelRealImageInfo stops pending reads, and clearCancelFlag must be
 * called before reading again.
 */
package com.syreria.app.remoteshooter;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;

public class CalcImageSize {
	private static final String LOG_TAG = "CalcImageSize";
	/**
	 * True only while a background read started by getRealImageSize is running;
	 * CancelRealImageInfo waits on it.
	 */
	private boolean m_IsRunning;
	private boolean m_IsCancel;
	private ControlFFIR m_CameraSDK;
	private long m_DataSize;
	
	private static CalcImageSize m_Instance = null;

	public static CalcImageSize getInstance() {
		if (m_Instance == null) {
			m_Instance = new CalcImageSize();
		}
		return m_Instance;
	}
	
	public CalcImageSize() {
		m_DataSize = 0L;
		m_IsRunning = false;
		m_IsCancel = false;
	}
	
	public void clearCancelFlag() {
		m_IsCancel = false;
		m_DataSize = 0L;
	}

	public void getRealImageSize(final int index, boolean noOptimize) {
		m_CameraSDK = ControlFFIR.GetInstance();
		if (noOptimize) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					m_IsRunning = true;
					readRealImageInfo(index);
					m_IsRunning = false;
				}
			});
			thread.start();
		} else {
			readRealImageInfo(index);
		}
	}
	
	private void readRealImageInfo(int i) {
		// Once cancelled, every call returns here until clearCancelFlag resets the flag.
		if (m_IsCancel) {
			return;
		}
		PhotoGateUtil.writeLog(LOG_TAG, "本画像情報取得開始" +" index="+String.valueOf(i));
		ImageInformation imgInfo = new ImageInformation();

		// ダウンロードの準備(本画像ピクチャーステート)
		if (m_CameraSDK.StartImageView() != 0) {
			PhotoGateUtil.writeLog(LOG_TAG, "StartImageViewエラー");
			m_CameraSDK.StopImageView();
			return;
		}
		if (m_IsCancel) {
			m_CameraSDK.StopImageView();
			PhotoGateUtil.writeLog(LOG_TAG, "本画像情報取得スレッドキャンセル");
			return;
		}
		if (m_CameraSDK.ReadImageInfo(i, null, imgInfo) != 0) {
			PhotoGateUtil.writeLog(LOG_TAG, "本画像情報取得エラー");
			return;
		}
		if (m_CameraSDK.StopImageView() != 0) {
			PhotoGateUtil.writeLog(LOG_TAG, "StopImageViewエラー");
			return;
		}
		PhotoGateUtil.writeLog(LOG_TAG, "本画像情報取得終了" + " index=" + String.valueOf(i) + "filename=" + imgInfo.strInternalName + " dataSize=" + String.valueOf(imgInfo.dataSize));
		// Keeps the maximum: reads of 5,000,000 and then 7,200,000 bytes leave 7,200,000.
		if (m_DataSize < imgInfo.dataSize) {
			m_DataSize = imgInfo.dataSize;
		}
	}
	
	public long getSelectedSize() {
		long selectedSize = 0;
		int selLen = DrawImageStateManager.getInstance().getCount();
		for (int i = 0; i < selLen; i++) {
			if (DrawImageStateManager.getInstance().get(i).isSelected == true) {
				// Selection state i is paired with image info i + 1. Format 7 adds the measured
				// maximum, format 8 adds the image's own dataSize, and any other format adds
				// nothing.
				ImageInformation imgInfo = CacheImage.getInstance().getImageInfo(i + 1);
				if (imgInfo != null) {
					if (imgInfo.format == 7) {
						selectedSize += m_DataSize;
					} else if (imgInfo.format == 8) {
						selectedSize += imgInfo.dataSize;
					}
				}
			}
		}
		return selectedSize;
	}
	
	public long getImageSize() {
		return m_DataSize;
	}
	
	public void CancelRealImageInfo() {
		m_IsCancel = true;
		// Polls every 200 ms until the worker thread clears m_IsRunning. A read on the calling
		// thread never sets it, so in that case this returns at once.
		while(m_IsRunning) {
			try {
				PhotoGateUtil.writeLog(LOG_TAG, "スレッド停止待ち");
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
