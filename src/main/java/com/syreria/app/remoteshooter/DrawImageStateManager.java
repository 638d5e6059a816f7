/*
 * Keeps per-thumbnail flags (selected, received, enabled, and others) for the images of the
 * current recording-media slot, keyed by 0-based position. init or changeSlot builds one state
 * object per image. Getters and counters read the current map. saveDrawStateMap and changeSlot
 * keep a separate map for each slot, so switching slots restores that slot's earlier flags.
 * Callers share one instance through getInstance.
 */
package com.syreria.app.remoteshooter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * サムネイルの選択状態を保持するクラス シングルトン
 *
 */
public class DrawImageStateManager {

    private int m_ImageNum;// 画像枚数

    // 選択状態を保持するハッシュマップ 0オリジン
    private HashMap<Integer, DrawImageState> m_DrawImageStateMap;

    // slotごとに選択状態を保持するハッシュマップ
    private HashMap<Integer, HashMap<Integer, DrawImageState>> m_AllDrawImageStateMap;

    // シングルトン
    private static DrawImageStateManager m_Instance;

    public DrawImageStateManager() {
        m_DrawImageStateMap = new HashMap<Integer, DrawImageState>();
        m_AllDrawImageStateMap = new HashMap<Integer, HashMap<Integer, DrawImageState>>();
    }

    /**
     * このクラスのインスタンスを返す
     */
    public static DrawImageStateManager getInstance() {
        // Lazily created on first call and never replaced afterwards.
        if (m_Instance == null) {
            m_Instance = new DrawImageStateManager();
        }

        return m_Instance;
    }

    /**
     * 初期化
     * 
     * @param num 画像枚数
     */
    public void init(int num) {
        m_ImageNum = num;

        // Clears the map object in place, which also empties any slot entry that still refers to
        // it. The slot table is cleared right after.
        m_DrawImageStateMap.clear();
        for (int i = 0; i < m_ImageNum; i++) {
            DrawImageState state = new DrawImageState();
            m_DrawImageStateMap.put(i, state);
        }

        m_AllDrawImageStateMap.clear();
    }

    /**
     * 画像の状態を取得する
     * 
     * @param position リストの位置
     */
    public DrawImageState get(int position) {
        // Positions outside 0..num-1, for example -1 or num itself, have no entry and give null.
        if (m_DrawImageStateMap.containsKey(position) == false) {
            return null;// 無ければnull
        }
        DrawImageState state = m_DrawImageStateMap.get(position);
        return state;
    }

    /**
     * 選択された画像の枚数を取得
     */
    public int getSelectedCount() {
        int selCount = 0;
        Collection<DrawImageState> col = m_DrawImageStateMap.values();
        Iterator<DrawImageState> it = col.iterator();
        while (it.hasNext()) {
            DrawImageState state = (DrawImageState) it.next();
            if (state.isSelected) {
                selCount++;
            }
        }
        return selCount;
    }

    /**
     * 選択された画像のIndex配列を取得 (1オリジン)
     */
    public Integer[] getSelectedIndexes() {
        List<Integer> list = new ArrayList<Integer>();
        Set<Integer> key = m_DrawImageStateMap.keySet();
        int i = 0;
        // The loop's i++ is overwritten by each key read, so i always holds the current key.
        for (Iterator<Integer> iterator = key.iterator(); iterator.hasNext(); i++) {
            i = (Integer) iterator.next();
            DrawImageState state = m_DrawImageStateMap.get(i);
            if (state.isSelected) {
                // Stored 1-based, so position 0 is reported as 1.
                list.add(i + 1);
            }
        }
        Integer[] indexes = list.toArray(new Integer[0]);

        // Sorting is needed because HashMap key order is unspecified.
        Arrays.sort(indexes);
        return indexes;
    }

    /**
     * すべての画像の有効/無効を設定する
     * 
     * @param isEnabled trueなら有効 falseなら無効
     */
    public void setEnabledAllImages(boolean isEnabled) {
        Set<Integer> key = m_DrawImageStateMap.keySet();
        int i = 0;
        for (Iterator<Integer> iterator = key.iterator(); iterator.hasNext(); i++) {
            i = (Integer) iterator.next();
            DrawImageState state = m_DrawImageStateMap.get(i);
            state.isEnabled = isEnabled;
        }
    }

    /**
     * スロットごとの選択状態を保持する
     * 
     * @param slot 記録メディアのスロット
     */
    public void saveDrawStateMap(int slot) {
        // Stores a reference to the live map, so later edits to the current slot keep showing in
        // this entry.
        m_AllDrawImageStateMap.put(slot, m_DrawImageStateMap);
    }

    /**
     * 記録メディアのスロットを切り替える
     * 
     * @param slot 記録メディアのスロット
     * @param num 画像枚数
     */
    public void changeSlot(int slot, int num) {
        // For a slot already in the table, num only updates m_ImageNum and the stored map keeps
        // its size. For example, a slot saved with 10 entries stays at 10 after changeSlot(slot,
        // 15).
        m_ImageNum = num;
        if (m_AllDrawImageStateMap.get(slot) == null) {
            // A new map is created instead of clearing the old one, so the previous slot's saved
            // map is left untouched.
            m_DrawImageStateMap = new HashMap<Integer, DrawImageState>();
            for (int i = 0; i < m_ImageNum; i++) {
                DrawImageState state = new DrawImageState();
                m_DrawImageStateMap.put(i, state);
            }
            m_AllDrawImageStateMap.put(slot, m_DrawImageStateMap);
        } else {
            m_DrawImageStateMap = m_AllDrawImageStateMap.get(slot);
        }
    }

    /**
     * クリア
     */
    public void clear() {

        m_DrawImageStateMap.clear();
        m_AllDrawImageStateMap.clear();
    }

    /**
     * 選択された画像の枚数を取得
     * 
     * @param slot 記録メディアのスロット
     */
    public int getSelectedCount(int slot) {
        int selCount = 0;
        // An unknown slot counts as 0 selected rather than null.
        if (m_AllDrawImageStateMap.get(slot) == null) {
            return 0;
        }
        Set<Integer> key = m_AllDrawImageStateMap.get(slot).keySet();
        int i = 0;
        for (Iterator<Integer> iterator = key.iterator(); iterator.hasNext(); i++) {
            i = (Integer) iterator.next();
            DrawImageState state = m_AllDrawImageStateMap.get(slot).get(i);
            if (state.isSelected) {
                selCount++;
            }
        }
        return selCount;
    }
    /**
     * 取得した画像枚数を取得する
     */
    public int getCount(){
        // Counts entries in the current map, which can differ from m_ImageNum after changeSlot
        // reuses a stored map.
        return m_DrawImageStateMap.size();
    }

    class DrawImageState {
        public boolean isSelected;// 選択されているか
        public boolean isReceived;// データ受信完了したか

        public boolean isEnabled;// 有効か
        public boolean isInvalid;// 表示不可

        public boolean isDispFin;// 表示済み

        public DrawImageState() {
            isSelected = false;
            isReceived = false;
            isEnabled = false;
            isInvalid = false;
            // Only this flag starts true.
            isDispFin = true;
        }
    }
}
