/*
 * Lists the cameras that BTManagerService reports as paired and acts on the one the user taps. The
 * "function" extra picks the mode: 1 removes the pairing after a confirm dialog, and any other
 * value switches the connection to that camera and closes the screen. onStart registers a receiver
 * with a fresh handler, then asks the service for the list with a "getPairingCamera" action. The
 * handler builds the rows from the reply, and onStop unregisters the receiver. Every request to
 * the service goes through the startLocalService overloads.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

import java.util.ArrayList;

public class SelectPairingActivity extends Activity {

	

	/**
	 * Tag passed to PhotoGateUtil.writeLog for every log entry from this screen.
	 */
	private String LOG_TAG = "SelectPairingActivity";

	// ペアリング済カメラ
	private ArrayList<BTCameraData> mPairingCameraObj;
	// 選択カメラ名
	private String m_SelectedCamera;
	/**
	 * Serial of the tapped row; it is what the service receives under the "TargetSerial" extra in
	 * both modes.
	 */
	private String m_SelectedCameraSerial;
	// 実行機能
	private int m_iSelectType;
  
	// コントロール
	private TextView m_TextViewName;
	private TextView m_TextViewSelectTitle;
	private TextView m_TextViewSelectText;
	private ListView m_ListViewPairingCamera;
	
	/**
	 * Created once, on the first onStart, and reused after that; it is registered in onStart and
	 * unregistered in onStop.
	 */
	private BTManagerReceiver mBTManagerReceiver;

//変数定義終了//
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
    	// Sets the shared context on PhotoGateUtil before getName and the other PhotoGateUtil
    	// calls below run.
    	PhotoGateUtil.ctx_target = getApplicationContext();

    	Intent intent = getIntent();
    	// Defaults to 0 when the extra is missing, so any caller that does not pass 1 gets the
    	// change-connection mode.
    	m_iSelectType = intent.getIntExtra("function", 0);

    	//画面表示
    	setContentView(R.layout.activity_select_pairing);

      m_TextViewName = (TextView)findViewById(R.id.textViewName);
      String name = PhotoGateUtil.getName();
      m_TextViewName.setText(name);

      m_TextViewSelectTitle = (TextView)findViewById(R.id.textViewSelectTitle);
      m_TextViewSelectText = (TextView)findViewById(R.id.textViewSelectText);
      
      if (m_iSelectType == 1) {
      	m_TextViewSelectTitle.setText(R.string.BLE_REMOVE_PAIRING);
      	m_TextViewSelectText.setText(R.string.BLE_REMOVE_PAIRING_TEXT);
      
      } else {
      	m_TextViewSelectTitle.setText(R.string.BLE_CHANGE_CONNECT);
      	m_TextViewSelectText.setText(R.string.BLE_CHANGE_CONNECT_TEXT);
      }

      m_ListViewPairingCamera = (ListView)findViewById(R.id.listViewPairingCamera);
      m_ListViewPairingCamera.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      	@Override
      	public void onItemClick(AdapterView<?> parent, View view,int position, long id){
      		ListView lv = (ListView)parent;
      		// The row object comes from the adapter that MyMessageHandler built, so it holds the
      		// camera's local name and serial.
      		BTStatusListItem item = (BTStatusListItem)lv.getItemAtPosition(position);
      		
      		//選択された項目取得
      		m_SelectedCamera = item.getmCameraLocalName();
      		m_SelectedCameraSerial = item.getmCameraSerialNumber();


      		// Remove mode only acts after the user confirms in the dialog; change mode acts at
      		// once.
      		if (m_iSelectType == 1) {
      			String title = getResources().getString(R.string.BLE_DLG_TEXT_REMOVE);
      			String msg = getResources().getString(R.string.BLE_DLG_TEXT_REMOVE_MSG);
      			
        		// 確認ダイアログ表示
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectPairingActivity.this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(msg);
            // The positive button is labelled Cancel and has no listener, so it only dismisses;
            // the removal is wired to the negative button.
            alertDialog.setPositiveButton(R.string.COMMON_CANCEL, null);
            alertDialog.setNegativeButton(R.string.BLE_REMOVE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//ペアリング解消
        			startLocalService("removePairing", "TargetSerial", m_SelectedCameraSerial);
        			TraceUtility.sendTraceCategoryWithEvent(SelectPairingActivity.this, TraceDefinition.GACategory.SETTING, TraceDefinition.GAAction.SETTING_PAIRING_DELETE, null);
                }
            });
            alertDialog.create().show();

            	
      		} else {
    			// The local name is stored before the service is asked to switch, and the screen
    			// finishes without waiting for any result.
    			PhotoGateUtil.setCameraLocalName(m_SelectedCamera);
          startLocalService("changeConnectCamera", "TargetSerial",  m_SelectedCameraSerial);
      	  finish();
      		}
      	}
      });


      ImageView imageViewBackButton = (ImageView)findViewById(R.id.backTopPageButton);
      imageViewBackButton.setOnClickListener(new View.OnClickListener() {

          public void onClick(View v) {
    	      finish();
          }
      });
      
    }catch (Exception e) {
	    // Any exception during setup is logged and swallowed, so the screen can stay open with
	    // only some views set up.
	    PhotoGateUtil.writeLog(LOG_TAG, e);
    }
		
  }

 /**

  * アクティビティ起動

  */
	@Override
	protected void onStart() {
		super.onStart();
		
	    // A new handler is registered on every start, while the same receiver instance is kept.
	    if (mBTManagerReceiver == null)
	    	mBTManagerReceiver = new BTManagerReceiver();
	    MyMessageHandler stHandler = new MyMessageHandler();
	    mBTManagerReceiver.registerHandler(stHandler);
	    
	    IntentFilter intentFilter1 = new IntentFilter();
	    intentFilter1.addAction("getPairingCamera");
	    // Only the "getPairingCamera" action is received here; replies to the remove and change
	    // requests are not listened for on this screen.
	    registerReceiver(mBTManagerReceiver, intentFilter1);
	    
	    // With empty arrays the intent carries only the action and no extras; this overload also
	    // has no SDK version check.
	    startLocalService("getPairingCamera", new String[0], new String[0]);

	}

 /**

  * 非アクティブ化

  */
	@Override
	protected void onStop() {

    super.onStop();

    // Pairs with the registerReceiver in onStart, which runs first in the activity lifecycle.
    unregisterReceiver(mBTManagerReceiver);
	}

	
 /**
  * サービスを開始する。
  *
  * @param action インテントアクション
  * @param name Extra名
  * @param value Extra値
  */
 private void startLocalService(String action, String name, String value) {
   // Below Lollipop this overload sends nothing, so both remove and change requests are dropped
   // silently.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
     Intent startServiceIntent = new Intent(this, BTManagerService.class);
     startServiceIntent.setAction(action);
     startServiceIntent.putExtra(name, value);
     startService(startServiceIntent);
   }
 }

 /**
  * サービスを開始する。
  *
  * @param action インテントアクション
  * @param name Extra名
  * @param value Extra値
  */
 private void startLocalService(String action, String name, int value) {
   // Same as the String overload, but it puts an int extra.
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
     Intent startServiceIntent = new Intent(this, BTManagerService.class);
     startServiceIntent.setAction(action);
     startServiceIntent.putExtra(name, value);
     startService(startServiceIntent);
   }
 }

 /**
  * サービスを開始する。
  * @param action インテントアクション
  * @param names Extra名
  * @param values Extra値
  */
 private void startLocalService(String action, String[] names, String[] values) {
     Intent startServiceIntent = new Intent(this, BTManagerService.class);
     startServiceIntent.setAction(action);
     int cnt = 0;
	   // values is indexed in step with names, so it must be at least as long as names or the loop
	   // throws ArrayIndexOutOfBoundsException.
	   for(String name : names)
	     startServiceIntent.putExtra(name, values[cnt++]);
     startService(startServiceIntent);
 }

 
	/**

	 * ハンドラークラス----BTManagerからのイベントメッセージを処理する

	 */

	class MyMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
	        // コマンドで分岐する。

	        switch (msg.what) {

	        // Message 14 carries the paired camera list, with the current camera's name, in a
	        // Bundle in msg.obj.
	        case 14: // ペアリング済カメラ一覧
	          /*
	          ペアリング済カメラ表示
	          */
	        	PhotoGateUtil.writeLog(LOG_TAG, "Display pairing camera.");
	        	// メッセージ取り出し
	        	Bundle BLEResult = (Bundle) msg.obj;
	        	// May be null; in that case no row gets the check image.
	        	String currentCamera = BLEResult.getString("BLECurrentCamera");

	        	// Unchecked cast of the serialized list.
	        	mPairingCameraObj = (ArrayList<BTCameraData>)BLEResult.getSerializable("BLEPairingCameraObj");
	        	
	        	// An empty list hides the ListView instead of setting an adapter.
	        	if (mPairingCameraObj.size() > 0) {
	            ArrayList<BTStatusListItem> list = new ArrayList<BTStatusListItem>();
	            for (BTCameraData btCamera: mPairingCameraObj) {
	            	// カメラ選択用チェックＯｎ　or Off
	            	int idChk = R.drawable.img_null;
	            	if (currentCamera != null) {
	            		// The current camera is matched by local name, not serial, so two cameras
	            		// with the same name would both be checked.
	            		if (currentCamera.equals(btCamera.mCameraLocalName))
	            			idChk = R.drawable.img_property_check;
	            	}
	            	Bitmap imgPicture = BitmapFactory.decodeResource(getResources(), idChk);
	            	
	            	// カメラ接続状態
	            	int id = R.drawable.not_coneccted;
	            	if (btCamera.isConnected())
	            		id = R.drawable.connected;
	            	Bitmap imgStatus = BitmapFactory.decodeResource(getResources(), id);
	            	
	  		          // The serial stored in the row is the value onItemClick reads back.
	  		          BTStatusListItem addData = new BTStatusListItem(imgPicture, btCamera.mCameraLocalName, imgStatus, btCamera.mSerialNumber);
	  		          list.add(addData);
	            }
	            BTStatusListAdapter adapter = new BTStatusListAdapter(SelectPairingActivity.this, R.layout.ble_status_list_item, list);
	            m_ListViewPairingCamera.setAdapter(adapter);
	        	} else {
	        		m_ListViewPairingCamera.setVisibility(View.INVISIBLE);
	        	}
	          break;
	        default:
	          break;
	        }
		}
	}
}
