/*
 * Holds one row of the camera property list, read by CameraPropertyListAdapter.getView: the item
 * name gives the title and, for some names, a value image; the value name or spinner value gives
 * the value text; check, selected and layout decide the check mark, background and inflated
 * layout.
 */
package com.syreria.app.remoteshooter;

public class CameraPropertyListItem {
	//-------------------------------------------------------------------------------------------
	// フィールド
	// ・項目名
	// ・値(テキスト)
	// ・値(スピナー)
	// ・チェック
	// ・レイアウト
	//-------------------------------------------------------------------------------------------
	private String mItemName = null;
	/**
	 * The adapter shows this before mValueSelect; for image rows it must be an integer string,
	 * used as the image level.
	 */
	private String mValueName = null;
	private String mValueSelect = null;
	private boolean mCheck = false;
	/**
	 * 0 tells the adapter to inflate nothing.
	 */
	private int mLayout = 0;
	private int mSort = 0;
	private long mValue= 0;
	private boolean mSelected = false;
	
	public String getItemName(){
		return mItemName;
	}
	public void setItemName(String itemName){
		mItemName = itemName;
	}
	
	public String getValueName(){
		return mValueName;
	}
	
	public void setValueName(String valueName){
		mValueName = valueName;
	}	
	
	public String getValueSelect(){
		return mValueSelect;
	}
	
	public void setValueSelect(String valueSelect){
		mValueSelect = valueSelect;
	}

	public boolean getCheck(){
		return mCheck;
	}
	public void setCheck(boolean check){
		mCheck = check;
	}
	
	public int getLayout(){
		return mLayout;
	}
	public void setLayout(int layout){
		mLayout = layout;
	}
	
	public int getSort(){
		return mSort;
	}
	public void setSort(int sort){
		mSort = sort;
	}
	
	public boolean isSelected(){
		return mSelected;
	}
	public void setSelected(boolean select){
		mSelected = select;
	}
	public long getValue(){
		return mValue;
	}
	public void setValue(long value){
		mValue = value;
	}
}
