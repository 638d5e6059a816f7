/*
 * Holds item views by list position and limits how many it keeps. When set is called at index 0 or
 * with the cache at or below 100 entries, the view is simply stored. Otherwise remove keeps only
 * positions within 49 of the new index and detaches, and in some cases recycles, the bitmaps of
 * the dropped views. clear drops every view and recycles bitmaps unless a flag asks it to skip
 * that.
 */
package com.syreria.app.remoteshooter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Viewをキャッシュするクラス
 */
public class CacheView
{
	private static final int MAX_CACHE_NUM = 100;
	
	// Viewのキャッシュ
	private HashMap<Integer, CustomItemView> cache;
	
	public CacheView()
	{
		cache = new HashMap<Integer, CustomItemView>();
	}
	
	public CustomItemView get(int position)
	{
		if (cache.containsKey(position)) {
			return (CustomItemView) cache.get(position);
		} else {
			return null;
		}
	}
	
	public void set(int index, CustomItemView view)
	{
		// キャッシュ数が上限を超えたら、現在の位置から離れたものを削除する
		if (cache.size() > MAX_CACHE_NUM && index != 0) {
			remove(index);
		}
		cache.put(index, view);
	}
	
	private void remove(int index)
	{
		// Keys are collected first and removed in a second loop, because removing map entries
		// while iterating keySet would throw ConcurrentModificationException.
		ArrayList<Integer> dellist = new ArrayList<Integer>();
		
		// index を中心に 99 個は保持する。それ以外は削除する。
		for (int i : cache.keySet()) {
			if (i >= index - 49 && i <= index + 49) {
				continue;
			} else {
				dellist.add(i);
			}
		}
		
		for (int i : dellist) {
			PhotoGateUtil.writeLog("CacheView remove", "key=" + i);
			CustomItemView view = (CustomItemView) cache.get(i);
			CustomImageView img = view.m_ImageView;
			
			if ((img != null) && (img.getDrawable() != null)) {
				Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
				img.setImageDrawable(null);
				
				if ((bmp != null) && (bmp.isRecycled() == false)) {
					// Recycles only when the view's counter is exactly 1 and sets it to 0; any
					// other value leaves the bitmap unrecycled, with only the drawable detached.
					if (img.recycleBmpCount == 1) {
						img.recycleBmpCount--;
						PhotoGateUtil.writeLog("CacheView remove", "recycle前 key=" + i);
						bmp.recycle();
						PhotoGateUtil.writeLog("CacheView remove", "recycle後 key=" + i);
					}
				}
			}
			
			// HashMapから削除
			cache.remove(i);
		}
	}
	
	public void clear(boolean finalizeFlag)
	{
		ArrayList<Integer> dellist = new ArrayList<Integer>();
		
		for (int i : cache.keySet()) {
			dellist.add(i);
		}
		
		PhotoGateUtil.writeLog("CacheView", "キャッシュ削除件数 " + dellist.size());
		PhotoGateUtil.writeNativeHeapLog("CacheView 削除");
		
		for (int i : dellist) {
			// With finalizeFlag true the views are left untouched and only the map entries are
			// dropped; with false, every bitmap is recycled, whatever its recycleBmpCount.
			if (finalizeFlag == false) {
				CustomItemView view = (CustomItemView) cache.get(i);
				ImageView img = view.m_ImageView;
				
				if ((img != null) && (img.getDrawable() != null)) {
					Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
					img.setImageDrawable(null);
					
					if ((bmp != null) && (bmp.isRecycled() == false)) {
						bmp.recycle();
					}
				}
			}
			
			//HashMapから削除
			cache.remove(i);
		}
		
		cache.clear();
	}
	
	public void clear()
	{
		// The default clear detaches and recycles the bitmaps.
		clear(false);
	}
	
}
