/*
 * Shows a list of up to four ring modes, each offered only when the host activity's camera
 * property set both has a given property code and reports it as enabled, with the row matching the
 * current ringMode checked. Tapping a row maps its label text back to a RING_MODE, stores it in
 * ringMode and rebuilds the whole list so the check mark moves. The host activity is captured
 * weakly in onCreate and is then used for the property set, the row height, the control-limit
 * release on resume and the back action. onCreate must therefore run before onCreateView, since
 * createList reads the activity through mAct.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RingModeFragment extends Fragment implements AdapterView.OnItemClickListener , View.OnClickListener {
	/**
	 * getType maps 0 to 3 onto the constants in declaration order and returns null for any other
	 * number, e.g. getType(2) gives EXPOSURE and getType(7) gives null; getValue returns the
	 * number passed to the constructor.
	 */
	public enum RING_MODE {
		ZOOM(0),
		SHUTTER_SPEED(1),
		EXPOSURE(2),
		EXPOSURE_CORRECTION(3);

        private int typeValue = 0;

         RING_MODE(int type) {
             typeValue = type;
         }

         public int getValue() {
             return typeValue;
         }

         public static RING_MODE getType(int phase) {
             switch(phase) {
             case 0:
                 return ZOOM;
             case 1:
                 return SHUTTER_SPEED;
             case 2:
                 return EXPOSURE;
             case 3:
                 return EXPOSURE_CORRECTION;
             default:
                 return null;
             }
         }
    }

	/**
	 * Public so other code can set it before the list is built; while it is null no row is
	 * checked.
	 */
	public RING_MODE ringMode = null;

	private ListView mList = null;
	/**
	 * Every use calls get() directly, so each caller relies on the activity still being alive at
	 * that moment.
	 */
	private WeakReference<CameraControlActivity> mAct = null;
	private ImageButton mBtnBack = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means the hosting activity must be a CameraControlActivity, otherwise a
		// ClassCastException is thrown here.
		mAct = new WeakReference<CameraControlActivity>((CameraControlActivity) getActivity());
	}

	/**
	 * 画面再描画
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs each time the fragment returns to the foreground, not only on first display.
		mAct.get().releseControlLimit();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ringmode ,null);
		mList = (ListView) view.findViewById(R.id.lstRingMode);
		mList.setOnItemClickListener(this);
		mBtnBack = (ImageButton) view.findViewById(R.id.ibtnHistoryBack);
		mBtnBack.setOnClickListener(this);
		// 端末のフォントサイズより算出
		PhotoGateUtil.listFontSize = -1;
		createList();
		return view;
	}

	private void createList() {

		CameraControlActivity.CameraProperty prp = mAct.get().getProperty();
		ArrayList<CameraPropertyListItem> listItem = new ArrayList<CameraPropertyListItem>();
		// The exists check short-circuits first, so getProperty is only reached for a code the
		// property set reports as present.
		if(prp.chkPropertyExists( 53616 ) && prp.getProperty( 53616 ).isEnabled ){
			CameraPropertyListItem item = new CameraPropertyListItem();
			item.setLayout( R.layout.camera_property_list_value );
			item.setValueSelect( getString( R.string.CR_CTLMENU_ZM_F ) );
			if(ringMode == RING_MODE.ZOOM ){
				item.setCheck(true);
			}
			listItem.add( item );
		}
		if(prp.chkPropertyExists( 53824 ) && prp.getProperty( 53824 ).isEnabled ) {
			CameraPropertyListItem item = new CameraPropertyListItem();
			item.setLayout( R.layout.camera_property_list_value );
			item.setValueSelect( getString( R.string.CR_CTLMENU_SS_F )  );

			if(ringMode == RING_MODE.SHUTTER_SPEED ){
				item.setCheck(true);
			}
			listItem.add( item );
		}
		if(prp.chkPropertyExists( 20487 ) && prp.getProperty( 20487 ).isEnabled ){
			CameraPropertyListItem item = new CameraPropertyListItem();
			item.setLayout( R.layout.camera_property_list_value );
			item.setValueSelect( getString( R.string.CR_CTLMENU_AP_F ) );

			if(ringMode == RING_MODE.EXPOSURE ){
				item.setCheck(true);
			}
			listItem.add( item );
		}
		if(prp.chkPropertyExists( 20496 ) && prp.getProperty( 20496 ).isEnabled ) {
			CameraPropertyListItem item = new CameraPropertyListItem();
			item.setLayout( R.layout.camera_property_list_value );
			item.setValueSelect( getString( R.string.CR_CTLMENU_ROSHUTU_F ) );

			if(ringMode == RING_MODE.EXPOSURE_CORRECTION ){
				item.setCheck(true);
			}
			listItem.add( item );
		}

		// Each call builds a new adapter from a fresh item list, replacing any previous one.
		CameraPropertyListAdapter adp = new CameraPropertyListAdapter( mAct.get(), R.layout.camera_property_list_value,listItem);
		// Rows are one fifth of the control section height, e.g. a 500 px section gives 100 px
		// rows.
		adp.setRowHeight( mAct.get().getControlSectionHeight() / 5 );
		mList.setAdapter( adp );
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position , long id) {

		CameraPropertyListAdapter adp = (CameraPropertyListAdapter) parent.getAdapter();

		// If the label matches none of the four strings, the selection falls back to ZOOM.
		RING_MODE mode = RING_MODE.ZOOM;
		CameraPropertyListItem item = adp.getItem( position );
		// The mode is recovered by comparing the row's label with the same string resources
		// createList used, so the two methods must use matching labels.
		String str = item.getValueSelect().toString();
		if( str.equals( getString( R.string.CR_CTLMENU_ZM_F ) ) ){
			mode = RING_MODE.ZOOM;
		}else if (str.equals( getString( R.string.CR_CTLMENU_SS_F ) ) ){
			mode = RING_MODE.SHUTTER_SPEED;
		}else if( str.equals( getString( R.string.CR_CTLMENU_AP_F ) ) ){
			mode = RING_MODE.EXPOSURE;
		}else if(str.equals( getString( R.string.CR_CTLMENU_ROSHUTU_F ) ) ){
			mode = RING_MODE.EXPOSURE_CORRECTION;
		}
		ringMode = mode;
		// Rebuilding re-evaluates which properties are enabled and re-marks the newly chosen row.
		createList();
	}

	@Override
	public void onClick(View v) {
		mAct.get().onHistoryBack();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Listeners are cleared here because the list and button belong to the destroyed view.
		mList.setOnItemClickListener(null);
		mBtnBack.setOnClickListener(null);
	}
}
