/*
 * Builds the camera settings menu. On each resume it walks the properties handed in through
 * setProperty and keeps the enabled ones that have a value list and a code the switch recognises,
 * giving each a fixed display rank. Display rows and the matching property objects go into two
 * lists that are sorted by that same rank, so a tapped row's position indexes straight into the
 * property list. Taps are passed to the host activity, and the back button returns it to the
 * control view. The host must be a CameraControlActivity, and setProperty must be called before
 * the fragment resumes.
 */
package com.syreria.app.remoteshooter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.CameraControlActivity.CameraProperty;
import com.syreria.app.remoteshooter.CameraControlActivity.PropertysProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * カメラ設定項目リスト
 */
public class CameraSettingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Held weakly; onCreate casts the host activity to CameraControlActivity, so hosting this
     * fragment in any other activity throws ClassCastException.
     */
    private WeakReference<CameraControlActivity> mAct = null;

    private TextView mHeaderText = null;
    private ImageButton mBtnBack = null;
    private ListView mLstSetting = null;
    private CameraProperty mProperty = null;
    /**
     * Properties shown in the list, kept in the same order as the adapter rows so onItemClick can
     * look them up by position; rebuilt from empty on every createList.
     */
    private List<PropertysProperty> mPropertyValue = new ArrayList<PropertysProperty>(12);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAct = new WeakReference<CameraControlActivity>((CameraControlActivity)getActivity());
    }

    /* (非 Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view itself.
        View rtnView = inflater.inflate(R.layout.fragment_camerasetting, null);

        mHeaderText = (TextView)rtnView.findViewById(R.id.txtValueHeader);
        mBtnBack = (ImageButton)rtnView.findViewById(R.id.ibtnHistoryBack);
        mLstSetting = (ListView)rtnView.findViewById(R.id.lstSetting);

        mHeaderText.setText(getString(R.string.CR_MENU_TITLE));
        mBtnBack.setOnClickListener(this);
        mLstSetting.setOnItemClickListener(this);

        return rtnView;
    }

    /**
     * Rebuilds the adapter from mProperty each time onResume runs, so current values are shown
     * whenever the screen returns; mProperty must already be set.
     */
    private void createList() {
        /*
         * プロパティを画面表示リスト化(表示順序を考慮)
         */

        ArrayList<CameraPropertyListItem> dataList = new ArrayList<CameraPropertyListItem>();
        int i = 0;
        int count = mProperty.getPropertyCount();
        PropertysProperty item;
        CameraPropertyListItem dstItem;

        // Cleared first so that repeated resumes don't append duplicate entries.
        mPropertyValue.clear();

        for(i = 0;i < count;i++) {
            dstItem = new CameraPropertyListItem();
            dstItem.setLayout(R.layout.camera_property_list_item);
            item = mProperty.getPropertyFromIndex(i);
            if(item != null) {
                if(item.isEnabled) {
                    if(item.valueList != null) {
                        // Each recognised code gets a label, a value text and a rank from 1 to 7.
                        // The rank is written both to the row and to the property itself so the
                        // two lists sort the same way, while codes not listed here add no row.
                        switch(item.propertyCode) {
                        case 0xD01D:        /* マクロ       */
                            dstItem.setItemName(getString(R.string.CR_MENU_MACRO_F));
                            dstItem.setValueName(String.valueOf(item.currentValue));
                            dstItem.setSort(4);
                            item.sort = 4;
                            dataList.add(dstItem);
                            break;
                        case 0x500C:        /* フラッシュ   */
                            dstItem.setItemName(getString(R.string.CR_MENU_FL_F));
                            dstItem.setValueName(String.valueOf(item.currentValue));
                            dstItem.setSort(5);
                            item.sort = 5;
                            dataList.add(dstItem);
                            break;
                        case 0x5012:        /* セルフタイマー   */
                            dstItem.setItemName(getString(R.string.CR_MENU_SELFT_F));
                            dstItem.setValueName(String.valueOf(item.currentValue));
                            dstItem.setSort(6);
                            item.sort = 6;
                            dataList.add(dstItem);
                            break;
                        case 0xD001:        /* FilmSimulation   */
                            dstItem.setItemName(getString(R.string.CR_MENU_FSIM_F));
                            dstItem.setValueName(String.valueOf(item.currentValue));
                            dstItem.setSort(2);
                            item.sort = 2;
                            dataList.add(dstItem);
                            break;
                        case 0x5005:        /* ホワイトバランス   */
                            dstItem.setItemName(getString(R.string.CR_MENU_WB_F));
                            dstItem.setValueName(String.valueOf(item.currentValue));
                            dstItem.setSort(3);
                            item.sort = 3;
                            dataList.add(dstItem);
                            break;
                        case 0xD02A:        /* ISO   */
                            dstItem.setItemName(getString(R.string.CR_MENU_ISO_F));
                            // ISO values are formatted through PhotoGateUtil instead of being
                            // shown as the raw number like the other items.
                            dstItem.setValueName(PhotoGateUtil.getISOString((int)item.currentValue, false));
                            dstItem.setSort(1);
                            item.sort = 1;
                            dataList.add(dstItem);
                            break;
                        case 0xD02B:        /* 動画ISO   */
                            dstItem.setItemName(getString(R.string.CR_MENU_MOVIE_ISO_F));
                            dstItem.setValueName(PhotoGateUtil.getISOString((int)item.currentValue, false));
                            dstItem.setSort(7);
                            item.sort = 7;
                            dataList.add(dstItem);
                            break;
                        }
                        // Only properties with a positive rank are kept, matching the rows added
                        // in the switch above.
                        if(item.sort > 0) {
                            mPropertyValue.add(item);
                        }
                    }
                }
            }
        }
        // Both sorts use the same rank, so after sorting, row n and mPropertyValue entry n
        // describe the same property; for example, the ISO item (rank 1) ends up at position 0 in
        // both.
        Collections.sort(dataList, new DataComparator());
        Collections.sort(mPropertyValue, new DataPropertyComparator());

        CameraPropertyListAdapter dstAdapter = new CameraPropertyListAdapter(mAct.get(), R.layout.camera_property_list_item, dataList);
        /*
         * リスト行高さを算出
         */
        dstAdapter.setRowHeight(mAct.get().getControlSectionHeight() / 5);
        mLstSetting.setAdapter(dstAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();

        mAct.get().releseControlLimit();
        /* フォントサイズクリア */
        PhotoGateUtil.listFontSize = -1f;
        createList();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached when the view goes away so the views stop referring to this
        // fragment.
        mBtnBack.setOnClickListener(null);
        mLstSetting.setOnItemClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mBtnBack.setOnClickListener(null);
        mLstSetting.setOnItemClickListener(null);
    }

    /* (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // position selects both the adapter row and the property, relying on the parallel ordering
        // set up in createList.
        CameraPropertyListItem data = (CameraPropertyListItem)parent.getAdapter().getItem(position);
        PropertysProperty property = mPropertyValue.get(position);

        /*
         * 設定項目選択処理をコール
         */
        String name = data.getItemName();

        // Hands the selected property and its displayed label to the host activity.
        mAct.get().onClickSettingItem(property, name);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View rtnView) {
        /*
         * 前画面に戻る
         */
        mAct.get().onHistoryBack();
        // The view marker is set after onHistoryBack, so the activity records the control view as
        // current once back navigation has been requested.
        mAct.get().mViewFragment = CameraControlActivity.VIEW_FRAGMENT.CONTROL;
    }

    /*
     * 表示順ソート用Comparatorクラス
     */
    public class DataComparator implements Comparator<CameraPropertyListItem> {
        @Override
        public int compare(CameraPropertyListItem a, CameraPropertyListItem b) {
            // Plain subtraction cannot overflow here because createList only assigns ranks from 1
            // to 7.
            return (a.getSort() - b.getSort());
        }
    }

    /*
     * 表示順ソート用Comparatorクラス
     */
    public class DataPropertyComparator implements Comparator<PropertysProperty> {
        @Override
        public int compare(PropertysProperty a, PropertysProperty b) {
            // Orders properties by the same rank as DataComparator so both lists stay in step.
            return (a.sort - b.sort);
        }
    }

    /**
     * Must be called before onResume, because createList reads this property set.
     */
    public void setProperty(CameraProperty property) {
        mProperty = property;
    }

}
