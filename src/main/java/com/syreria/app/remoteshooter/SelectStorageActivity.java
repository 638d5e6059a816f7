/*
 * Settings screen for choosing where images are saved, listing the device storage first and then
 * one row for each SD card path whose free space could be read. showStorageListView first checks
 * the stored destination and resets it to the app files directory when it is null, does not exist,
 * or is non-removable but is not that directory; it then builds the rows and marks the current
 * choice with a check icon. Tapping a different row sends an analytics event, saves the new
 * destination and rebuilds the list. Both the title bar back action and the back key simply finish
 * the activity.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectStorageActivity extends Activity  {
	
	private String LOG_TAG = SelectStorageActivity.class.getName();
	private ListView m_ListViewStorage;
	private ScreenTitle m_screenTitle;

	/**
	 * This is Android lifecycle method.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_storage);
		
		m_ListViewStorage = (ListView) findViewById(R.id.listViewStorage);
		showStorageListView();

		m_ListViewStorage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	ListView listView = (ListView) parent;
            	SettingsStorageListItem listItem = (SettingsStorageListItem) listView.getItemAtPosition(position);
            	// Tapping the row that is already the destination does nothing, so no event is
            	// sent and the list is not rebuilt.
            	if (PhotoGateUtil.getSaveDestination().equals(listItem.getStoragePath()))
            	{
            		return;
            	}

				String event;

				File sdCardFile = new File(listItem.getStoragePath());
				// The analytics value is "2" for removable storage and "1" otherwise, and the same
				// value selects the save path below.
				if (Environment.isExternalStorageRemovable(sdCardFile)) {
					event = "2";
				} else {
					event = "1";
				}

				TraceUtility.sendTraceCategoryWithEvent(getApplicationContext(), TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_STORAGE,event);

				// On the newer platform path a removable destination is saved only if
				// createSaveSDDir reports success; otherwise the setting is left unchanged.
				if (PhotoGateUtil.isOverQ() && event.equals("2"))
				{
					if (PhotoGateUtil.createSaveSDDir(getApplicationContext(), listItem.getStoragePath()))
					{
                        PhotoGateUtil.setSaveDestination(getApplicationContext(), listItem.getStoragePath());
					}
				}
				else
				{
                    // Here the setting is saved first and the directory is created afterwards; a
                    // failed mkdirs is only logged and the new setting is kept.
                    PhotoGateUtil.setSaveDestination(getApplicationContext(), listItem.getStoragePath());

					File dirFile = new File(listItem.getStoragePath());
					if (!dirFile.exists())
					{
						if (dirFile.mkdirs())
						{
							PhotoGateUtil.writeLog(LOG_TAG, "Create Image Save Directory Success.");
						}
						else
						{
							PhotoGateUtil.writeLog(LOG_TAG, "Create Image Save Directory Failed.");
						}
					}
				}
            	// Rebuilding moves the check icon to the newly stored destination.
            	showStorageListView();
            }
        });

		m_screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
		m_screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
		m_screenTitle.showScreenTitle( ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_SAVE));
		
	}

	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

		@Override
		public void didClickBack() {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void showStorageListView(){
		
		ArrayList<SettingsStorageListItem> listItem = new ArrayList<SettingsStorageListItem>();
		long capacity;
        Drawable selectedIcon;

		String currentSaveDestination = PhotoGateUtil.getSaveDestination(getApplicationContext()); // Get setting value
        String settingParentPath = PhotoGateUtil.getFilesDirPath(); // Get package system file path.

		File currentSaveDestinationFile = null;
        if (currentSaveDestination != null)
        {
            currentSaveDestinationFile = new File(currentSaveDestination);
        }

		// Validate the current value
		if ((currentSaveDestinationFile == null) ||
			(!currentSaveDestinationFile.exists()) ||
			(!Environment.isExternalStorageRemovable(currentSaveDestinationFile) && !currentSaveDestination.equals(settingParentPath)))
		{
            PhotoGateUtil.setSaveDestination(getApplicationContext(), settingParentPath); //Set default value
            currentSaveDestination = settingParentPath;
		}
        Log.d(LOG_TAG, settingParentPath);

		//保存先が取り外し可能かを取得する（internalMode=true:SDカード、false:本体）
		boolean internalMode = Environment.isExternalStorageRemovable(new File(currentSaveDestination));
		
		{	// 本体
            selectedIcon = getResources().getDrawable(R.drawable.img_null);
			if (!internalMode){
				selectedIcon = getResources().getDrawable(R.drawable.ic_icon_check);
			}
			String label = getString(R.string.STORAGE_BODY);
			capacity = PhotoGateUtil.getExteranlMemoryAvailableSize();

			listItem.add( new SettingsStorageListItem( selectedIcon, label, capacity, settingParentPath));
		}

		// Every SD row shares this one label and differs only in capacity and path.
		String label = getString(R.string.STORAGE_SD);

		if (PhotoGateUtil.isOverQ())
		{
			List<String> sdCardPathList = PhotoGateUtil.getSdCardFilesDirPathListForAndroid10();
			// A null or empty list adds no SD rows, leaving only the device entry.
			if ((sdCardPathList == null) || (sdCardPathList.size() == 0))
			{
				;
			}
			else
			{
				for (String sdCard : sdCardPathList ) {
					capacity = PhotoGateUtil.getAvailableSize(sdCard);
					// A capacity of -1 drops that card from the list.
					if (capacity == -1) {
						continue;
					}

					String path = PhotoGateUtil.makeSdCardStoragePath(sdCard, this);

					selectedIcon = getResources().getDrawable(R.drawable.img_null);
					if (internalMode){
						selectedIcon = getResources().getDrawable(R.drawable.ic_icon_check);
					}
					listItem.add( new SettingsStorageListItem( selectedIcon, label, capacity, path));
				}
			}
		}
		else {
			List<String> sdCardPathList = PhotoGateUtil.getSdCardFilesDirPathListForLollipop(getApplicationContext());
			List<Long> sdCardSizeList= PhotoGateUtil.getSdCardAvailableSize(getApplicationContext());

			// i pairs each path with the size at the same position in sdCardSizeList and is
			// advanced on both the skip and the add branch to stay aligned, so the size list needs
			// an entry for every path.
			int i = 0;
			for (String sdCard : sdCardPathList) {
				Log.d(LOG_TAG, "SDカードフォルダ：" + sdCardPathList.get(i));

				capacity = sdCardSizeList.get(i);
				if (capacity == -1) {
					i++;
					continue;
				}

				String path = PhotoGateUtil.makeSdCardStoragePath(sdCardPathList.get(i), this);

				selectedIcon = getResources().getDrawable(R.drawable.img_null);
				if (internalMode){
					selectedIcon = getResources().getDrawable(R.drawable.ic_icon_check);
				}
				listItem.add( new SettingsStorageListItem( selectedIcon, label, capacity, path) );
				i++;
			}
		}

		// A new adapter replaces the previous one on every rebuild.
		SettingsStorageListAdapter adp = new SettingsStorageListAdapter( this, R.layout.settings_storage_list_item, listItem );
		m_ListViewStorage.setAdapter( adp );

	}
}
