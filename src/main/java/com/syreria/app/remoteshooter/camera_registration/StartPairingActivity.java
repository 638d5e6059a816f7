/*
 * Starts the camera registration flow: a two-row tutorial list and two paths out of the screen.
 * The Next button checks the location service, location permissions and the number of paired
 * cameras, then opens PairingCameraActivity. The without-Bluetooth button checks whether the
 * selected product can be registered, registers a receiver for "receivePairingCompleted" and
 * starts BTManagerService with "registerWifiCamera". The receiver's handler reacts to message 9 by
 * moving to the next screen. mBTManagerReceiver is shared by that button, the handler and
 * onDestroy; each unregisters it before replacing or clearing it, so the field holds at most one
 * registration.
 */
package com.syreria.app.remoteshooter.camera_registration;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.BTManagerService;
import com.syreria.app.remoteshooter.BTManagerUtil;
import com.syreria.app.remoteshooter.PermissionUtil;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.common.UIUtils.MoveScreenMode;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.list.CustomListAdapter;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity
 * 「スマートフォンと通信するカメラを登録する」画面
 *
 * ここからカメラ登録画面に遷移する
 */
public class StartPairingActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * ログ出力用タグ
	 */
	private String LOG_TAG = StartPairingActivity.class.getName();

	/**
	 * ペアリング完了通知受信用
	 */
	private BTManagerReceiver mBTManagerReceiver;
	
	/**
	 * 画面遷移種別
	 */
	private MoveScreenMode mMoveScreenMode;

	/**
	 * 権限確認
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The Next handler returns after issuing a permission request, so its later checks run on
		// a later press of Next.
		PermissionUtil.checkPermissionResult(this, requestCode, permissions, grantResults, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_start_pairing);
		// Read once here. It decides the START_SOURCE extra in Next, the back behaviour in onBack,
		// and the target screen after pairing completes.
		mMoveScreenMode = UIUtils.getMoveScreenModeFromIntent(getIntent());
		
		ScreenTitle screenTitle = findViewById(R.id.screenTitle);
		screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
		screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_CHECK, "");
		
		List<CustomListInfo> listInfo = new ArrayList<>();
		// The two rows use fixed ids 0 and 1, and only the first passes true.
		listInfo.add(new CustomListInfo(0, R.drawable.ic_icon_camera_simple_tutorial, R.string.M_MSG_START_SET_CAMERA, true));
		listInfo.add(new CustomListInfo(1, R.drawable.ic_icon_setting, R.string.M_MSG_START_SET_PHONE, false));
		
		CustomListAdapter adapter = new CustomListAdapter(this);
		adapter.setListInfos(listInfo);
		ListView listView = findViewById(R.id.listTutorial);
		listView.setAdapter(adapter);

		// Defaults to false when the extra is absent. It is forwarded to PairingCameraActivity and
		// hides the without-Bluetooth button.
		final boolean isREDCameraPairing = getIntent().getBooleanExtra("isREDCameraPairing", false);

		findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.preventDoubleClick(v);

				UIUtils.moveHelpActivity(StartPairingActivity.this);
			}
		});
		
		CustomButton buttonNext = findViewById(R.id.buttonNext);
		buttonNext.setCallback(new CustomButton.CustomButtonCallback() {
			
			@Override
			public void onClick() {
				/** 位置サービスの有効化確認 */
				if (!PermissionUtil.isLocationServiceEnable()) {
					// Checks run in a fixed order: location service, permissions, camera limit.
					// Each failing check shows a dialog or a permission request and returns
					// without navigating.
					final PopupDialog dialog = new PopupDialog();
					dialog.setMessage(getString(R.string.M_MSG_CONNECT_GPSON));
					dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, new PopupDialog.PopupDialogCallback() {
						@Override
						public void onClick() {
							dialog.dismiss();
						}
					}));
					dialog.show(getSupportFragmentManager(), "ERR_LOCALE_PERMISSION");
					return;
				}

				/** パーミッションの確認 */
				ArrayList<String> permissionList = PermissionUtil.getNotGrantedAccessLocationPermissionList(getApplicationContext());
				// A true result means a request was issued, so navigation waits for a later press.
				if (PermissionUtil.requestPermission(StartPairingActivity.this, permissionList)) {
					return;
				}

				/** カメラの最大接続数確認 */
				List<BTManagerService.BTCameraInfo> infoList = PhotoGateUtil.getPairedCameraInformations();
				// Only cameras whose name does not end in "__WiFi" are counted. For example, 12
				// paired cameras with 3 such names give count 9, which is below the limit, so the
				// flow proceeds.
				int count = 0;
				// 名前が「__WiFi」で終わるカメラは除外
				if (infoList != null) {
					for (BTManagerService.BTCameraInfo info : infoList) {
						// Writes an empty log entry for each listed camera.
						PhotoGateUtil.writeLog(LOG_TAG, "");
						if (!info.localName.endsWith("__WiFi")) {
							count += 1;
						}
					}
				}
				final int CAMERA_LIMIT = 10;

				// A null list leaves count at 0, so this check passes.
				if (count >= CAMERA_LIMIT) {
					final PopupDialog dialog = new PopupDialog();
					dialog.setMessage(getString(R.string.M_MSG_WINDOW_CAMERAFULL));
					// Both buttons go to SelectPairingActivity with FLAG_ACTIVITY_CLEAR_TOP. The
					// edit button also passes START_SOURCE as the StartPairing mode, while cancel
					// passes no extras.
					dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_MENU_EDIT, new PopupDialog.PopupDialogCallback() {
						@Override
						public void onClick() {
							transitionActivity(SelectPairingActivity.class
									,Intent.FLAG_ACTIVITY_CLEAR_TOP
									,new String[]{"START_SOURCE"}
									,new String[]{MoveScreenMode.MoveScreenMode_StartPairing.toString()});
						}
					}));
					dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, new PopupDialog.PopupDialogCallback() {
						@Override
						public void onClick() {
							transitionActivity(SelectPairingActivity.class,Intent.FLAG_ACTIVITY_CLEAR_TOP,new String[]{},new String[]{});
						}
					}));
					dialog.show(getSupportFragmentManager(), "ERR_LIMIT_REGISTER");
					return;
				}
				
				/** NEXTボタン押下時にカメラ登録画面に遷移（カメラの認識処理に進める） */
				Intent intent = new Intent(getApplication(), PairingCameraActivity.class);
				// START_SOURCE is added only when the mode is not None.
				if (mMoveScreenMode != MoveScreenMode.MoveScreenMode_None) {
					intent.putExtra("START_SOURCE", mMoveScreenMode.toString());
				}
				intent.putExtra("isREDCameraPairing", isREDCameraPairing);
				startActivity(intent);
				// API 34 and above use overrideActivityTransition; older versions use
				// overridePendingTransition with the same animations.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
				} else {
					overridePendingTransition(R.anim.fade_in_start_right_anim,
							R.anim.fade_in_end_left_anim);
				}

			}
		});

		final CustomButton buttonWithoutBt = (CustomButton)findViewById(R.id.buttonWithoutBt);
		CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
		// The returned value is discarded here; the click handler fetches it again when pressed.
		categoryCameraInfoManager.getCameraInfo();

		if(isREDCameraPairing == true) {
			buttonWithoutBt.setVisibility(View.INVISIBLE);
		}

		buttonWithoutBt.setCallback(new CustomButton.CustomButtonCallback() {
			@Override
			public void onClick() {
				CategoryCameraInfoManager categoryCameraInfoManager = CategoryCameraInfoManager.getInstance();
				CameraInfo cameraInfo = categoryCameraInfoManager.getCameraInfo();
				// With no selected camera info there is nothing to register, so the screen goes
				// back.
				if(cameraInfo == null) {
					onBack();
					return;
				}

				String productName = cameraInfo.getProductName();

				if(PhotoGateUtil.canRegisterTargetProduct(productName) == false) {
					final PopupDialog dialog = new PopupDialog();
					dialog.setMessage(getString(R.string.BLE_DLG_TEXT_MAX_REGISTERED));
					dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.M_NAME_WINDOW_OK, new PopupDialog.PopupDialogCallback() {
						@Override
						public void onClick() {
							transitionActivity(SelectPairingActivity.class,Intent.FLAG_ACTIVITY_CLEAR_TOP,new String[]{},new String[]{});
						}
					}));
					dialog.show(getSupportFragmentManager(), "BLE_DLG_TEXT_MAX_REGISTERED");
					return;
				}

				/** 不要なカメラ情報を破棄 */
				BTManagerUtil.clearNoProductCamera();

				// Unregistering the previous receiver before replacing it keeps a second press
				// from leaving an earlier registration behind.
				if (mBTManagerReceiver != null) {
					unregisterReceiver(mBTManagerReceiver);
				}
				mBTManagerReceiver = new BTManagerReceiver();
				ConnectionMessageHandler handler = new ConnectionMessageHandler();
				mBTManagerReceiver.registerHandler(handler);

				IntentFilter filter = new IntentFilter();
				filter.addAction("receivePairingCompleted");
				// From API 26, the receiver is registered with RECEIVER_NOT_EXPORTED; older
				// versions use the plain form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					registerReceiver(mBTManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mBTManagerReceiver, filter);
				}

				// The receiver is registered before the service starts, so a completion broadcast
				// sent by the service can reach it.
				categoryCameraInfoManager.resetCategoryIndex();
				startLocalService("registerWifiCamera"
						, new String[]{PhotoGateUtil.KEY_CAMERA_PRODUCT_NAME}
						,new String[]{productName});
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		ControlFFIR controlFFIR = ControlFFIR.GetInstance();
		controlFFIR.SetReservedReceive(false);
		controlFFIR.SetActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the receiver if pairing never completed; the handler sets the field to null
		// after completion, so the receiver is not unregistered twice.
		if (mBTManagerReceiver != null) {
			unregisterReceiver(mBTManagerReceiver);
			mBTManagerReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * サービス開始
	 * 
	 * @param action
	 * @param keys
	 * @param params
	 */
	private void startLocalService(String action, String[] keys, String[] params) {
		Intent intent = new Intent(this, BTManagerService.class);
		intent.setAction(action);
		// keys and params are paired by index. params must be at least as long as keys, or
		// params[index] throws ArrayIndexOutOfBoundsException.
		int index = 0;
		for (String key : keys) {
			intent.putExtra(key, params[index++]);
		}
		startService(intent);
	}

	/**
	 * 画面遷移（遷移前に画面を非表示にする）
	 * 
	 * @param activityClass
	 * @param flags
	 * @param keys
	 * @param params
	 */
	private void transitionActivity(Class activityClass, int flags, String[] keys, String[] params) {
		Intent intent = new Intent(getApplication(), activityClass);
		intent.addFlags(flags);
		int index = 0;
		for (String key : keys) {
			intent.putExtra(key, params[index++]);
		}
		// The root layout is hidden before the next activity starts; this activity itself is not
		// finished here.
		findViewById(R.id.layoutRoot).setVisibility(View.INVISIBLE);
		startActivity(intent);
	}

	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {
		@Override
		public void didClickBack() {
			onBack();
		}
	}

	/**
	 * 「前の画面に戻る」処理
	 */
	private void onBack() {
		// In HOME mode with the paired list null or non-empty, the next-screen intent is started
		// without finishing this activity. Otherwise this activity finishes with the reverse
		// slide. For example, HOME mode with zero paired cameras takes the finish branch.
		if (mMoveScreenMode == MoveScreenMode.MoveScreenMode_HOME && (PhotoGateUtil.getPairedCameraInformations() == null || PhotoGateUtil.getPairedCameraInformations().size() > 0)) {
			Intent intent = UIUtils.createNextScreenIntent(this, mMoveScreenMode);
			startActivity(intent);
		} else {
			finish();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in_start_left_anim,
						R.anim.fade_in_end_right_anim);
			} else {
				overridePendingTransition(R.anim.fade_in_start_left_anim,
						R.anim.fade_in_end_right_anim);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// System back goes through onBack instead of the base implementation.
		onBack();
	}
	
	//==========================================
	// 以下、LocalServiceとの連携・処理
	//==========================================
	
	class ConnectionMessageHandler extends Handler {
		public void handleMessage(Message msg) {
			// The receiver forwards broadcasts here; only what == 9, pairing completed, is acted
			// on.
			PhotoGateUtil.writeLog(LOG_TAG, "---> handleMessage");
			// 9: ペアリング完了通知
			if (msg.what == 9) {
				//ペアリング完了
				if (mBTManagerReceiver != null) {
					// Unregistering here stops further broadcasts from reaching this handler, and
					// nulling the field keeps onDestroy from unregistering again.
					unregisterReceiver(mBTManagerReceiver);
					mBTManagerReceiver = null;
				}
				PhotoGateUtil.writeLog(LOG_TAG, "---> BTManagerService.NOTIFY_PAIRING_COMPLETED");
				Intent intent = new Intent(getApplicationContext(), SelectPairingActivity.class);
				// SelectPairingActivity is the default target. When the mode is not None, the
				// intent from UIUtils replaces it; FLAG_ACTIVITY_CLEAR_TOP is added in both cases.
				if (mMoveScreenMode != MoveScreenMode.MoveScreenMode_None) {
					intent = UIUtils.createNextScreenIntent(getApplicationContext(), mMoveScreenMode);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				PhotoGateUtil.writeLog(LOG_TAG, "<--- BTManagerService.NOTIFY_PAIRING_COMPLETED");
			}
			PhotoGateUtil.writeLog(LOG_TAG, "<--- handleMessage");
		};
	}

}
