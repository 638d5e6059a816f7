/*
 * Fills each row of the camera property list from a CameraPropertyListItem: getView inflates the
 * item's own layout when no recycled row is given, then sets the title, value text, optional value
 * image, check mark and background. Titles share one font size through the static
 * PhotoGateUtil.listFontSize, which the first title fixes and later larger titles shrink to. A
 * height given through setRowHeight applies to the value text, value image and check mark of rows
 * bound after the call.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CameraPropertyListAdapter extends ArrayAdapter<CameraPropertyListItem> {
	//-------------------------------------------------------------------------------------------
	// フィールド
	//-------------------------------------------------------------------------------------------
	private int mRowHeight = -1;
	/**
	 * Same list handed to the superclass, so getView reads rows from it by position.
	 */
	private ArrayList<CameraPropertyListItem> mItems;
	private LayoutInflater mInflater;

	//-------------------------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------------------------
	public CameraPropertyListAdapter(Context context, int textViewResourceId, ArrayList<CameraPropertyListItem> objects) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	//-------------------------------------------------------------------------------------------
	// ListAdapter
	//-------------------------------------------------------------------------------------------
	public View getView(int position, View convertView, ViewGroup parent) {
		//行の取得
		CameraPropertyListItem item = mItems.get(position);
		
		//行作成
		if (null == convertView) {
			// A layout id of 0 inflates nothing, leaving convertView null when no row was
			// recycled.
			if(0 != item.getLayout()){
				convertView = mInflater.inflate(item.getLayout(), null);
			}
		}
		
		//アイテム作成
		if (null != item) {	
			TextView title = null;
			TextView setValue = null;
			SoftReference<ImageView> imageValueReference = null;
			ImageView selected = null;
			
			// Each lookup has its own try block, so a layout lacking a view, or a null
			// convertView, leaves that reference null and the null checks below skip its part.
			try{
				title = (TextView)convertView.findViewById(R.id.txtItem);
				((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 355;
			}
			catch(Exception e){}

			try{ setValue = (TextView)convertView.findViewById(R.id.txtSetValue); }catch(Exception e){}
			try{ imageValueReference = new SoftReference<ImageView>((ImageView)convertView.findViewById(R.id.imgValue));}catch(Exception e_sf){}
			try{ selected = (ImageView)convertView.findViewById(R.id.imgCheck); }catch(Exception e){}
		
			// 項目テキスト
			if (null != title) {
				if (null != item.getItemName()){
					title.setText(item.getItemName());
					// -1 means no shared size yet, so this title's size becomes the reference; a
					// later title of 40 px against a stored 32 px is set to 32 px, while a smaller
					// one keeps its size.
					if (PhotoGateUtil.listFontSize == -1f) {
						PhotoGateUtil.listFontSize = title.getTextSize();
					} else if (PhotoGateUtil.listFontSize < title.getTextSize()) {
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, PhotoGateUtil.listFontSize);
					}
				}
			}
			//値・設定値
			if(null != setValue){
				// The text value wins over the spinner value; with neither the text is cleared so
				// a recycled row shows no old value.
				if(null != item.getValueName()){
					// テキスト表示用の値を設定
					setValue.setText(item.getValueName());
				}else if(null != item.getValueSelect()){
					// スピナー表示用の値を設定
					Log.i("adapter", item.getValueSelect() + ":" + String.valueOf(position));
					setValue.setText(item.getValueSelect());
					Log.i("adapter", "value" + setValue.getText().toString());
				}else{
					setValue.setText("");
				}
				// -1 means setRowHeight has not been given a height.
				if(-1 != mRowHeight){
					setValue.getLayoutParams().height = mRowHeight;
				}
			}
			
			//値・設定値画像
			//値が設定されている場合
			if (imageValueReference != null && null != item.getValueName() && !item.getValueName().isEmpty()) {
				// For these five item names the value name is parsed as an integer and used as the
				// image level, and the image replaces the text; the value name must be numeric
				// here, since only OutOfMemoryError is caught.
				if(item.getItemName().equals(getContext().getString(R.string.CR_MENU_FSIM_F))){
					try{
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_film));
						((ImageView)imageValueReference.get()).setImageLevel(Integer.valueOf(item.getValueName()));
						((ImageView)imageValueReference.get()).setVisibility(View.VISIBLE);
						setValue.setVisibility(View.GONE);
					}catch(OutOfMemoryError e){
						
						// On OutOfMemoryError a collection is requested and the row keeps its
						// previous image state.
						System.gc();
					}
				}else if(item.getItemName().equals(getContext().getString(R.string.CR_MENU_WB_F))){
					try{
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_wb));
						((ImageView)imageValueReference.get()).setImageLevel(Integer.valueOf(item.getValueName()));
						((ImageView)imageValueReference.get()).setVisibility(View.VISIBLE);
						setValue.setVisibility(View.GONE);
					}catch(OutOfMemoryError e){
						
						System.gc();
					}
				}else if(item.getItemName().equals(getContext().getString(R.string.CR_MENU_SELFT_F))){
					try{
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_timer));
						((ImageView)imageValueReference.get()).setImageLevel(Integer.valueOf(item.getValueName()));
						((ImageView)imageValueReference.get()).setVisibility(View.VISIBLE);
						setValue.setVisibility(View.GONE);
					}catch(OutOfMemoryError e){
						System.gc();
						// The timer case looks the image view up again before setting the drawable
						// once more; the flash and macro cases reuse the held reference, and none
						// set a level or visibility.
						imageValueReference = new SoftReference<ImageView>((ImageView)convertView.findViewById(R.id.imgValue));
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_timer));
					}
				}else if(item.getItemName().equals(getContext().getString(R.string.CR_MENU_FL_F))){
					try{
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_flash));
						((ImageView)imageValueReference.get()).setImageLevel(Integer.valueOf(item.getValueName()));
						((ImageView)imageValueReference.get()).setVisibility(View.VISIBLE);
						setValue.setVisibility(View.GONE);
					}catch(OutOfMemoryError e){
						System.gc();
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_flash));
					}
				}else if(item.getItemName().equals(getContext().getString(R.string.CR_MENU_MACRO_F))){
					try{
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_macro));
						((ImageView)imageValueReference.get()).setImageLevel(Integer.valueOf(item.getValueName()));
						((ImageView)imageValueReference.get()).setVisibility(View.VISIBLE);
						setValue.setVisibility(View.GONE);
					}catch(OutOfMemoryError e){
						System.gc();
						((ImageView)imageValueReference.get()).setImageDrawable(getContext().getResources().getDrawable(R.drawable.img_prop_value_macro));
					}
				}else{
					((ImageView)imageValueReference.get()).setVisibility(View.GONE);
					// Any other named item with a value shows text instead of the image and lowers
					// the title weight from 355 to 285.
					setValue.setVisibility(View.VISIBLE);

					((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 285;
				}
				if(-1 != mRowHeight){
					((ImageView)imageValueReference.get()).getLayoutParams().height = mRowHeight;
				}
			} else if (imageValueReference != null && imageValueReference.get() != null) {
				((ImageView)imageValueReference.get()).setVisibility(View.INVISIBLE);
				// With no value name the image is hidden but keeps its space and the text is
				// shown, undoing GONE states a recycled row may carry.
				if (null != setValue) {
					setValue.setVisibility(View.VISIBLE);
				}
			}
			//リスト選択時のチェック
			if(null != selected && item.getCheck()){
				selected.setVisibility(View.VISIBLE);
				
			}else if(null != selected){
				selected.setVisibility(View.INVISIBLE);
			}
			if(null != selected && -1 != mRowHeight){
				selected.getLayoutParams().height = mRowHeight;
			}
			// Every non-selected row is reset to the normal background so recycled rows lose the
			// highlight.
			if(null != convertView && item.isSelected()){
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.propertySelected));
			}else if(null != convertView){
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.remote_camera_setting_background));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Takes effect on rows bound after the call; -1 stops the height override.
	 */
	public void setRowHeight(int height){
		mRowHeight = height;
	}
}
