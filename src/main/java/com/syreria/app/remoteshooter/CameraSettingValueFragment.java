/*
 * Shows the allowed values of one camera property as a single-choice list, sends the tapped value
 * to the camera through the host activity, and lets the user confirm with OK or roll back with
 * Cancel. The host must call setProperty (and may call setTitle or setHeaderTitle) before the view
 * is created, because createList reads mProperty during onCreateView. A tap or button press sets
 * the isExec lock and asks the activity to set the device property. The activity then reports the
 * outcome through onSetProperty, which updates the list or returns to the previous page and
 * releases the lock. ISO properties (codes 53290 and 53291) are labelled and ordered by
 * DataComparatorForISO; every other property is ordered by a sort key from PhotoGateUtil.
 */
package com.syreria.app.remoteshooter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 設定項目選択または変更画面のFragmentクラスです。<br>
 */
public class CameraSettingValueFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/** デバッグ用  */
	private static final String						LOG_TAG				= "CameraSettingValueFragment";

	/** ページ遷移情報有保持　*/
	private WeakReference<CameraControlActivity>	mAct				= null;

	/** 設定値一覧用文言  */
	private TextView								mHeaderText			= null;

	/** 設定値一覧 */
	private ListView								mLstSetting			= null;

	/** OKボタン */
	private Button									mBtnOK				= null;

	/** キャンセルボタン */
	private Button									mBtnCancel			= null;

	/** プロパティ情報 */
	public CameraControlActivity.PropertysProperty					mProperty			= null;

	/** リスト選択位置  */
	private int										mPosision			= -1;

	/** リスト前回選択位置  */
	private int										mOldPosision		= -1;

	/** ヒストリーバック判定  */
	public boolean									isCanceled			= false;

	/** 旧設定値  */
	public long                                     mOldValue			= 0;

	/** 新設定値  */
	public long                                     mNewValue			= 0;

	/** ヘッダ文言 */
	private String                                  mTitle              = null;

	final long                                      ISO_L160            = 0x400000A0;	/* ISO L160 */
	final long                                      ISO_L125            = 0x4000007D;	/* ISO L125 */
	final long                                      ISO_L100            = 0x40000064;	/* ISO L100 */
	final long                                      ISO_L80             = 0x40000050;	/* ISO L80  */
	final long                                      ISO_L50             = 0x40000032;	/* ISO L50  */
	final long                                      ISO_AUTO            = 0xFFFFFFFFL;	/* ISO Auto */

	/** 設定値項目リスト  */
	private HashMap<Long, String>                   mSelectValues       = null;

	/** 表示用項目リスト  */
	private ArrayList<CameraPropertyListItem>       mStrProperty        = null;

	/**
	 * Entry i holds the raw value shown at list position i, and onItemClick uses it to turn a
	 * tapped position into a value, so createList must leave this list and mStrProperty in the
	 * same order.
	 */
	private ArrayList<PropertyValueList>            mPropertyValueList  = new ArrayList<PropertyValueList>();

	/** 連続実行防止用フラグ  */
	private boolean isExec     = false;


	/**
	 * 設定値一覧リスト項目Comparator（クラス内クラス）<br>
	 * setSortの昇順にて比較を行う<br>
	 */
	public class DataComparator implements Comparator<CameraPropertyListItem>{

		/**
		 * compare<br>
		 */
		@Override
		public int compare(CameraPropertyListItem o1, CameraPropertyListItem o2) {

			// Orders rows by ascending sort key, which createList sets from
			// PhotoGateUtil.getSortOrder or from the raw value.
			return o1.getSort() - o2.getSort();
		}
	}

	/**
	 * 設定値一覧リスト項目Comparator（クラス内クラス）<br>
	 * ISO一覧でのcompare制御用クラス<br>
	 */
	public class DataComparatorForISO implements Comparator<CameraPropertyListItem>{

		/**
		 * compare<br>
		 */
		@Override
		public int compare(CameraPropertyListItem o1, CameraPropertyListItem o2) {

			 // Each value is mapped to a rank before comparing: values with bit 0x40000000 set
			 // have that bit cleared and lose 1, 0xFFFFFFFF becomes 0, and all others are used as
			 // they are. For example ISO_L160 (0x400000A0) ranks 159, just under a plain value of
			 // 160, and Auto ranks 0.
			 long v1 = 0;
			 long v2 = 0;
			 /*拡張ISOか標準ISOか*/
			 if ((o1.getValue() & 0x40000000) != 0) {
				 /*拡張ISOの場合は下位ビットをデクリメント*/
				 v1 = (o1.getValue() ^ 0x40000000) - 1;
			 } else {
				 /*標準ISOの場合*/
				 if (o1.getValue() == 0xFFFFFFFFL) {
					 /*Autoは0*/
					 v1 = 0;
				 } else {
					 /*その他の場合*/
					 /*値変換は行わず、値をそのまま使用*/
					 v1 = o1.getValue();
				 }
			 }

			 /*拡張ISOか標準ISOか*/
			 if ((o2.getValue() & 0x40000000) != 0) {
				 /*拡張ISOの場合は下位ビットをデクリメント*/
				 v2 = (o2.getValue() ^ 0x40000000) - 1;
			 } else {
				 /*標準ISOの場合*/
				 if ( o2.getValue() == 0xFFFFFFFFL) {
					 /*Autoは0*/
					 v2 = 0;
				 } else {
					 /*その他の場合*/
					 /*値変換は行わず、値をそのまま使用*/
					 v2 = o2.getValue();
				 }
			 }

			 /*降順になるよう逆に返す */
			 if (v1 < v2) {
				 // Larger ranks sort first, so the list runs from high to low and Auto, at rank 0,
				 // comes after every positive rank.
				 return 1;
			 } else if(v1 == v2) {
				 return 0;
			 } else {
				 return -1;
			 }
		}
	}

	/**
	 * プロパティのSort順とValue値のリスト表示用内クラス<br>
	 */
	private class PropertyValueList {
		/**
		 * Both fields are always overwritten in createList before the entry is added.
		 */
		int sort = -1;
		int value = -1;
	}

	public class PropertyComparator implements Comparator<PropertyValueList> {
		public int compare(PropertyValueList x, PropertyValueList y) {
			// Uses the same key as DataComparator. Collections.sort is stable and both lists were
			// filled in the same order, so rows with equal keys keep matching positions in
			// mStrProperty and mPropertyValueList.
			return x.sort - y.sort;
		}
	}


	/**
	 * コンストラクタ<br>
	 */
	public CameraSettingValueFragment() {
		/* 処理なし */
	}

	/**
	 * onCreate<br>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a CameraControlActivity, or this cast throws; the weak reference does
		// not keep the activity alive.
		mAct = new WeakReference<CameraControlActivity>((CameraControlActivity)getActivity());
	}

	/**
	 * onCreateView<br>
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View myView = inflater.inflate(R.layout.fragment_camerasetting_value,null);

		/* ビジュアル要素取得 */
		mHeaderText = (TextView) myView.findViewById(R.id.txtValueHeader);
		mLstSetting = (ListView) myView.findViewById(R.id.lstSettingValue);

		mBtnOK			= (Button) myView.findViewById(R.id.ibtnOK);
		mBtnCancel		= (Button) myView.findViewById(R.id.ibtnCancel);

		/* 情報表示用リストを作成 */
		mLstSetting.setItemsCanFocus(false);
		// Only one row can be checked at a time.
		mLstSetting.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		PhotoGateUtil.listFontSize = -1;
		// Builds the rows and the adapter now, so mProperty must already be set through
		// setProperty.
		createList();

		/* リスナ設定 */
		mLstSetting.setOnItemClickListener(this);
		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		return myView;
	}

	/**
	 * プロパティを項目別リスト形式にします<br>
	 */
	private void createList() {
		// With no value list the fragment shows no rows and sets no adapter.
		if (mProperty.valueList == null) {
			return;
		}

		mPropertyValueList.clear();
		mStrProperty = new ArrayList<CameraPropertyListItem>();

		// ISO rows get their labels from getISOString and are ordered by DataComparatorForISO
		// rather than by a stored sort order.
		if (mProperty.propertyCode == 53290 || mProperty.propertyCode == 53291) {
			/* ISO（静止画・動画）はISO文字列で表示 */
			mSelectValues = new HashMap<Long, String>();
			for (int i = 0; i < mProperty.valueList.length; i++) {
				CameraPropertyListItem row = new CameraPropertyListItem();
				String str = PhotoGateUtil.getISOString((int)mProperty.valueList[i], false);
				row.setLayout(R.layout.camera_property_list_value);
				row.setValueSelect(str);
				row.setValue((long)mProperty.valueList[i]);
				// Both sides are cast to int, so only the low 32 bits are compared; the matching
				// row is checked and its value becomes mOldValue for Cancel.
				if((int)mProperty.valueList[i] == (int)mProperty.currentValue){
					/* 選択項目 */
					row.setCheck(true);
					/* 選択項目をOld値に設定 */
					mOldValue = mProperty.currentValue;
				}else{
					/* 非選択項目 */
					row.setCheck(false);
				}
				mStrProperty.add(row);
			}
			// Sorting must happen before numbering, because the sort keys 1 to n are assigned from
			// the sorted positions.
			Collections.sort(mStrProperty, new DataComparatorForISO());

			// Rebuilds mPropertyValueList from the sorted rows, so position i in both lists refers
			// to the same value.
			for (int i = 0; i < mStrProperty.size(); ++i) {
				CameraPropertyListItem item = mStrProperty.get(i);
				item.setSort(i+1);
				PropertyValueList sub = new PropertyValueList();
				sub.value = (int)mStrProperty.get(i).getValue();
				sub.sort = i+1;
				mPropertyValueList.add(sub);
			}
		} else {
			// This map turns raw values into labels; when it is null, or a value has no label or
			// an empty label, the row shows the "not set" string.
			mSelectValues = PhotoGateUtil.createPropertyValues(mAct.get().getApplicationContext(), mProperty.propertyCode);
			for (int i = 0; i < mProperty.valueList.length; i++) {
	    		CameraPropertyListItem row = new CameraPropertyListItem();
	        	String str = null;
				if (mSelectValues == null){
					str = getString(R.string.CAMERAPROPERTY_CONTENTS_NO_SET);
				}else{
					str = mSelectValues.get(mProperty.valueList[i]);
					if (str == null || str.isEmpty()) {
						str = getString(R.string.CAMERAPROPERTY_CONTENTS_NO_SET);
					}
				}

				row.setLayout(R.layout.camera_property_list_value);
				row.setValueSelect(str);

				if((int)mProperty.valueList[i] == (int)mProperty.currentValue){
					/* 選択項目 */
					row.setCheck(true);
					/* 選択項目をOld値に設定 */
					mOldValue = mProperty.currentValue;
				}else{
					/* 非選択項目 */
					row.setCheck(false);
				}
				// チェック値のsort順をとって設定する
				int sort = PhotoGateUtil.getSortOrder(mProperty.propertyCode, mProperty.valueList[i]);
				PropertyValueList sub = new PropertyValueList();
				sub.value = (int)mProperty.valueList[i];
				// A sort order of 0 means none is defined, so the raw value becomes the key; for
				// example, value 3 with no order sorts as 3.
				if (sort == 0) {
					sort = (int)mProperty.valueList[i];
				}
				row.setSort(sort);
				sub.sort  = sort;

				/* リストに設定値を追加 */
				mStrProperty.add(row);
				mPropertyValueList.add(sub);
	    	}

			// Both lists are sorted with the same key, which keeps them index-aligned for
			// onItemClick.
			Collections.sort(mStrProperty, new DataComparator());
			Collections.sort(mPropertyValueList, new PropertyComparator());
		}

		CameraPropertyListAdapter adapter =
				new CameraPropertyListAdapter(mAct.get(), R.layout.camera_property_list_value, mStrProperty);
		// Each row takes a fifth of the control section; for example, a 500 px section gives 100
		// px rows.
		int drawerHeight = mAct.get().getControlSectionHeight() / 5;
		adapter.setRowHeight(drawerHeight);
		mLstSetting.setAdapter(adapter);
	}

	/**
	 * onResume<br>
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Clears any lock left from before the pause so taps are accepted again, then shows the
		// title stored by setTitle or setHeaderTitle.
		setOnExec(false);
		if (mTitle != null) {
			mHeaderText.setText(mTitle);
		}
		mAct.get().releseControlLimit();
	}

	/**
	 * onStop<br>
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * onDestroyView<br>
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes this fragment as a listener so the destroyed views no longer call back into it.
		mLstSetting.setOnItemClickListener(null);
		mBtnOK.setOnClickListener(null);
		mBtnCancel.setOnClickListener(null);
	}


	/**
	 * onDestroy<br>
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mLstSetting.setOnItemClickListener(null);
		mBtnOK.setOnClickListener(null);
		mBtnCancel.setOnClickListener(null);
	}

	/**
	 * アイテム選択状態時処理
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		/* 二重選択対策  */
		if(isExec()){
			// A tap while a request is still pending is ignored; the lock is released in
			// onSetProperty or below.
			return;
		}
		setOnExec(true);
		/* デバッグ用ログ  */
		PhotoGateUtil.writeLog(LOG_TAG, "アイテムリスト押下");
		long value = mPropertyValueList.get(position).value;
		// A request is sent only when the value differs from the current one; choosing the current
		// value sends nothing, so the lock is released at once.
		if(mProperty.currentValue != value){
			/* 選択しているRowを保持 */
			mPosision = position;
			isCanceled  = false;
			// Kept so that onSetProperty can record it as current and Cancel can tell whether
			// anything changed.
			mNewValue = value;
			/* 現在アクティブなプロパティを設定 */
			mAct.get().setDevidePropValue(mProperty.propertyCode, mProperty.propertyType, value);
		}else{
			setOnExec(false);
		}
	}

	/**
	 * ボタンクリック時処理
	 */
	@Override
	public void onClick(View v) {
		/* 二重イベント対策  */
		if(isExec()){
			return;
		}
		setOnExec(true);
		if(v.getId() == mBtnOK.getId()){
			/* デバッグ用ログ  */
			PhotoGateUtil.writeLog(LOG_TAG, "OKボタン押下");

			// The flag is set on the host before it handles OK; the lock is not released here.
			mAct.get().isExecDevicePropDescAll = true;
			mAct.get().onClickSettingValueOK();

			// トレース
			TraceDefinition.GAAction traceAction = null;
            // Only these property codes record an analytics trace; any other code records none.
            switch(mProperty.propertyCode) {
                case 20485:
            		traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_WB;
            		break;
                case 20498:
                	traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_TIMER;
                    break;
                case 53249:
					traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_FSIM;
					break;
			    case 53277:
					traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_MACRO;
					break;
                case 53290:
                	traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_ISO;
                    break;
                case 53291:
                	traceAction = TraceDefinition.GAAction.REMOTE_CHANGE_ISO_MOVIE;
                    break;
            }
            if (traceAction != null ) {
            	TraceUtility.storeTrace(mAct.get(), TraceDefinition.GACategory.REMOTE, traceAction);
            }
		}else if(v.getId() == mBtnCancel.getId()){
			/* デバッグ用ログ  */
			PhotoGateUtil.writeLog(LOG_TAG, "キャンセルボタン押下");

			// If a new value was applied, Cancel sends the old value back and sets isCanceled, so
			// onSetProperty leaves the page after the camera confirms. With no change it leaves at
			// once.
			if(mNewValue != mOldValue){
				/* キャンセルフラグを立てる */
				isCanceled = true;

				/* Oldの値に戻す */
				mAct.get().setDevidePropValue(mProperty.propertyCode, mProperty.propertyType, mOldValue);
			}else{
				mAct.get().onHistoryBack();
			}
		}
	}

	/**
	 * デバイスープロパティ情報と現在の設定値を取得<br>
	 */
	public void setProperty(CameraControlActivity.PropertysProperty property) {
		mProperty  = property;
		// Old and new both start at the current value, so Cancel without any change goes straight
		// back.
		mOldValue = mProperty.currentValue;
		mNewValue = mProperty.currentValue;
	}

	/**
	 * タイトル文字列の設定<br>
	 */
	public void setHeaderTitle(String title){
		// Only stored here; the text reaches the header in onResume.
		mTitle = title;
	}

	/**
	 * プロパティ設定結果通知コールバックメソッド<br>
	 */
	public void onSetProperty(boolean result) {
		// Called by the host after setDevidePropValue finishes. On success after a Cancel it
		// leaves the page; otherwise it moves the highlight to the tapped row and records the new
		// value as current.
		if(result){
			/* 現在のデバイスプロパティ情報を更新 */
			if(isCanceled){
				/* ヒストリーバック処理に移る */
				if(result){
					mAct.get().onHistoryBack();
				}
			}else{
				if(result){
					CameraPropertyListAdapter adapter = (CameraPropertyListAdapter)mLstSetting.getAdapter();
					// mOldPosision is -1 until the first successful change, so nothing is
					// deselected the first time.
					if (mOldPosision != -1) {
						adapter.getItem(mOldPosision).setSelected(false);
					}
					if (mPosision != -1) {
						adapter.getItem(mPosision).setSelected(true);
					}
					adapter.notifyDataSetChanged();
					mOldPosision = mPosision;
					mPosision = 0;
					// Storing the new current value makes a later tap on the same row send
					// nothing.
					mProperty.currentValue = (int)mNewValue;
				}
			}
		}else{
			Toast.makeText(mAct.get(), "Not Set Property!", Toast.LENGTH_SHORT).show();
		}
		// The lock is released on every outcome, including failure.
		setOnExec(false);
	}

	/**
	 * onCreateの前に設定タイトルを設定します<br>
	 */
	public void setTitle(String infoTitle){
		mTitle = infoTitle;
	}

	/**
	 * loc制御<br>
	 * @param flg bloc制御フラグ
	 */
	public synchronized void setOnExec(boolean flg) {
		/**デバッグログ  */
		PhotoGateUtil.writeLog(LOG_TAG, "ロック：" + flg);

		// Both accessors are synchronized, so a flag written on one thread is seen by the other.
		isExec = flg;
	}

	/**
	 * 二重実行判別制御<br>
	 * @return true：実行中　false：終了
	 */
	public synchronized boolean isExec() {
		return isExec;
	}

}
