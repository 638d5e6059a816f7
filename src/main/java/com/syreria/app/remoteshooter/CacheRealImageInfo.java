/*
 * Keeps, for each slot, an in-memory map from list position to original-image information, using
 * the same slot switching as CacheImage but with no files or database. changeSlot selects the
 * active map, and getInfo and setImageInfo work only on that map.
 */
package com.syreria.app.remoteshooter;

import com.syreria.app.photo_receiver.ImageInformation;

import java.util.HashMap;

/**
 * 元画像の情報をキャッシュするクラス
 */
public class CacheRealImageInfo
{
	// インスタンス
	private static CacheRealImageInfo m_Instance;
	
	// イメージ情報のキャッシュ
	private HashMap<Integer, ImageInformation> m_CacheInfo;
	// 全スロットのイメージ情報のキャッシュ
	private HashMap<Integer, HashMap<Integer, ImageInformation>> m_AllCacheInfo;
	
	public CacheRealImageInfo()
	{
		m_CacheInfo = new HashMap<Integer, ImageInformation>();
		m_AllCacheInfo = new HashMap<Integer, HashMap<Integer, ImageInformation>>();
	}
	
	/**
	 * Creates the shared instance on first call and returns it on every call.
	 */
	public static CacheRealImageInfo getInstance()
	{
		if (m_Instance == null) {
			m_Instance = new CacheRealImageInfo();
		}
		return m_Instance;
	}
	
	/**
	 * イメージ情報を取得する
	 * @param position	位置情報
	 * @return			取得したイメージ情報を返す
	 */
	public ImageInformation getInfo(int position)
	{
		if (m_CacheInfo.containsKey(position) == true) {
			return (ImageInformation) m_CacheInfo.get(position);
		}
		return null;
	}
	
	
	/**
	 * イメージ情報を保存する
	 * @param position	位置情報
	 * @param info		イメージ情報
	 */
	public void setImageInfo(int position, ImageInformation info)
	{
		// Replaces any information already stored at the position in the active slot.
		m_CacheInfo.put(position, info);
	}
	
	
	/**
	 * キャッシュを削除する
	 */
	public void clear()
	{
		// Empties the active map in place and forgets every slot.
		m_CacheInfo.clear();
		m_AllCacheInfo.clear();
	}
	
	// 各スロットのMapは、
	// キー = position
	// バリュー = ImageInformation
	
	/**
	 * スロット分のイメージキャッシュ情報を保存する
	 * @param currentSlot
	 */
	public void saveDrawStateMap(int currentSlot)
	{
		// Stores the active map by reference, so its later changes remain visible under this slot.
		m_AllCacheInfo.put(currentSlot, m_CacheInfo);
	}
	
	/**
	 * スロットを切り替える
	 * @param slot
	 */
	public void changeSlot(int slot)
	{
		// A slot seen for the first time gets a new empty map; a known slot gets its stored map
		// back.
		if (m_AllCacheInfo.get(slot) == null) {
			m_CacheInfo = new HashMap<Integer, ImageInformation>();
			m_AllCacheInfo.put(slot, m_CacheInfo);
		} else {
			m_CacheInfo = m_AllCacheInfo.get(slot);
		}
	}

}
