/*
 * Drives the remote shooting screen through one UI-thread Handler. SDK events, RemoteAPICall
 * replies, FinderView's start request and this class's own delayed events all meet in
 * handleMessage, which moves the VIEW_MODE state and passes it to whichever control fragment is
 * shown. Every setting change, zoom or step ends in a GET_ALL_PROPERTY read. Its reply updates a
 * property list shared in place with the fragments, then answers a pending SET_PROP and the
 * zoom-button callback. Live view needs open capture first, which is opened on a worker thread
 * once the finder's surface is ready. Leaving always ends capture first: the STOP_CAPTUER reply
 * either switches the camera to its viewer or closes the SDK on a thread and finishes, while
 * camera errors close directly and show a disconnect dialog.
 */
package com.syreria.app.remoteshooter;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.DeviceProp;
import com.syreria.app.remoteAPI.RemoteAPICall;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * リモート撮影画面.
 * <p>
 * The live view of the camera runs in {@link FinderView}; the lower part of the screen
 * (frmControler) holds one of the control fragments: {@link ControlerFragment} (shutter, movie,
 * zoom, property slide menu), {@link CameraSettingFragment} (settings list),
 * {@link CameraSettingValueFragment} (one setting's values) or
 * {@link CameraSettingRingValueFragment} (stepping shutter speed, aperture or exposure
 * correction). Every SDK call is made through {@link RemoteAPICall}, whose replies come back to
 * {@link #handleMessage(Message)} together with the camera's events. The screen ends with the
 * camera session and leaves the home screen (below it in the task) on top.
 * <p>
 * Started by CameraConnectActivity for function 8. With IS_PHOTO_VIEW_MODE it goes on to the
 * camera's photo viewer at once instead of starting the live view. The viewer opened from the
 * photo-view button starts it again, in the same session, on its way back.
 */
public class CameraControlActivity extends FragmentActivity implements
		Handler.Callback, MemoryReleaseInterface {
	/** ロガー用　TAG */
	private static final String LOG_TAG = "CameraControlActivity";

	/**
	 * 画面の制御状態. ControlerFragment and CameraSettingRingValueFragment enable or disable
	 * their controls for each mode, and FinderView starts the live view only outside LONG_SHOOT,
	 * TIMER_ON, AF_EXEC, STILL_PREVIEW and IMAGE_VIEW.
	 */
	public enum VIEW_MODE {
		ENABLED,		// 全部操作可
		DESABLED,		// 全部操作不可
		STILL_WAIT,		// 静止画待機中
		STILL_ON,		// 静止画シーケンス中
		STILL_PREVIEW,	// 静止画Preview中
		MOVE_WAIT,		// 動画待機中
		MOVE_ON,		// 動画シーケンス中
		ZOOMING,		// ズーム実行中
		LONG_SHOOT,		// 2秒以上の撮影中
		TIMER_WAIT,		// セルフタイマー待機中
		TIMER_ON,		// セルフタイマー撮影中
		AF_EXEC,		// AF実行中
		IMAGE_VIEW,		// 画像閲覧画面表示中
	}

	/**
	 * カメラのリモート機能バージョン. Handed to ControlerFragment as the "version" argument.
	 */
	public enum VERSION_MODE {
		VERSION_1,		// リモート機能 Ver1.x
		VERSION_2,		// リモート機能 Ver2.x 以降
	}

	/**
	 * Open捕捉終了後に実行する処理
	 */
	public enum EXEC_METHOD_MODE {
		TRANSITION_CAMERA_VIEW,	// カメラ内閲覧へ遷移
		CLOSE,					// カメラと切断してホームへ戻る
	}

	/**
	 * frmControler に表示中のフラグメント
	 */
	public enum VIEW_FRAGMENT {
		CONTROL,			// ControlerFragment
		SETTING,			// CameraSettingFragment
		SETTING_VALUE,		// CameraSettingValueFragment
		SETTING_RING_VALUE,	// CameraSettingRingValueFragment
	}

	/**
	 * カメラの1プロパティ (GetDevicePropDescAll の1件).
	 */
	public static class PropertysProperty {
		/** プロパティコード */
		public int propertyCode;
		/** データ型 (SetDevicePropValue の第2引数) */
		public int propertyType;
		/** 現在値 (符号なし32bit) */
		public long currentValue;
		/** 設定可能値一覧. 列挙値を持たないプロパティはnull */
		public long[] valueList;
		/** 変更可否 */
		public boolean isEnabled;
		/** 設定一覧での表示順. CameraSettingFragment が設定する */
		public int sort;
	}

	/**
	 * カメラのプロパティ一覧. The list is the same one ControlerFragment gets; a refresh updates
	 * its entries in place, so the fragments' references stay valid.
	 */
	public static class CameraProperty {
		/**
		 * The list is held by reference, not copied: it is the activity's mPropertyList, so
		 * entries that setDeviceProps adds or removes are seen here at once.
		 */
		private final List<PropertysProperty> mList;

		CameraProperty(List<PropertysProperty> list) {
			mList = list;
		}

		public int getPropertyCount() {
			return mList.size();
		}

		/**
		 * There is no range check: an index outside 0 to getPropertyCount()-1 throws
		 * IndexOutOfBoundsException from the list.
		 */
		public PropertysProperty getPropertyFromIndex(int index) {
			return mList.get(index);
		}

		/**
		 * @return the property with this code, or null
		 */
		public PropertysProperty getProperty(int propertyCode) {
			// Linear scan that returns the first match. setDeviceProps adds a code only when this
			// lookup finds none, so each code appears once.
			for (PropertysProperty property : mList) {
				if (property.propertyCode == propertyCode) {
					return property;
				}
			}
			return null;
		}

		public boolean chkPropertyExists(int propertyCode) {
			return getProperty(propertyCode) != null;
		}
	}

	/* 独自イベント */
	/** FinderView からのライブビュー開始要求 */
	private static final int EVENTTYPE_START_THROUGH = 105;
	/** Open捕捉完了 (arg1: 0 成功) */
	private static final int EVENTTYPE_OPEN_CAPTURE = 2001;
	/** セルフタイマー満了 */
	private static final int EVENTTYPE_TIMER_ON = 2002;
	/** 撮影が2秒を超えた */
	private static final int EVENTTYPE_LONG_SHOOT = 2003;
	/** カメラ内閲覧モード切替完了 (arg1: 結果, arg2: カードスロット状態) */
	private static final int EVENTTYPE_TRANSITION_CAMERA_VIEW = 2004;
	/** 切断完了 */
	private static final int EVENTTYPE_CLOSE_END = 2005;

	/* カメライベント */
	/** カメラビューアー開始 (arg1: 画像枚数) */
	private static final int SDK_EVENT_VIEWER_START = 12;

	/* プロパティコード */
	private static final int PROP_EXPOSURE_PROGRAM = 20494;		// 撮影モード
	private static final int PROP_F_NUMBER = 20487;				// 絞り (F値 x100)
	private static final int PROP_EXPOSURE_BIAS = 20496;		// 露出補正 (1/1000段, 符号付16bit)
	private static final int PROP_SELF_TIMER = 20498;			// セルフタイマー
	private static final int PROP_ISO = 53290;					// ISO
	private static final int PROP_MOVIE_BUTTON = 53273;			// 動画撮影ボタン有無 (1:有)
	private static final int PROP_ZOOM = 53616;					// ズーム位置
	private static final int PROP_SHUTTER_SPEED = 53824;		// シャッタースピード (1/10000秒)
	private static final int PROP_FOCUS_POINT = 0xD17C;			// フォーカスポイント (上位: アスペクト比, 下位: AFセル)
	private static final int PROP_SHUTTER_TYPE = 0xD242;		// シャッター方式 (1: 電子シャッター)

	/** ズーム方向 (ControlerFragment の ZOOM_WIDE / ZOOM_TILT) */
	private static final int ZOOM_WIDE = 1;
	/** ズーム速度 (ControlerFragment の ZOOM_SPEED_x2) */
	private static final int ZOOM_SPEED_X2 = 1;

	/** SetCameraFunctionMode: カメラ内閲覧モード */
	private static final int CAMERA_FUNCTION_MODE_VIEWER = 0x02;
	/** SetCameraFunctionMode: リモート撮影モード (CameraViewerThumbnailActivity goes back with it) */
	static final int CAMERA_FUNCTION_MODE_REMOTE = 0x05;

	/** LONG_SHOOT に切り替えるまでの撮影時間(ms) */
	private static final long LONG_SHOOT_TIME = 2000;

	/** カメラ内閲覧ボタン画像の最大辺(px) */
	private static final int PLAY_IMAGE_SIZE = 160;

	/** 現在の制御状態 */
	public VIEW_MODE mViewMode = VIEW_MODE.DESABLED;

	/** 表示中のフラグメント */
	public VIEW_FRAGMENT mViewFragment = VIEW_FRAGMENT.CONTROL;

	/** 画面終了中 (これ以降の操作は受け付けない) */
	public boolean isBackFlg = false;

	/** 動画撮影中 */
	public boolean isMovieShooting = false;

	/**
	 * Set by the fragments while they apply a view state or while a setting button is touched.
	 * Property values polled from the camera are not applied meanwhile.
	 */
	public boolean isNotExecPropertyChange = false;

	/**
	 * プロパティ記述の再取得要求. Set by CameraSettingValueFragment before OK, and here when a
	 * refresh is asked for while one is running.
	 */
	public boolean isExecDevicePropDescAll = false;

	/* カメラSDK */
	private ControlFFIR m_FFIRSDK;

	/** 画面更新ＵＩハンドラー (SDKイベント, RemoteAPICall応答, FinderView) */
	private Handler m_Handler;

	private FinderView mFinderView;
	private View mBlindView;
	private CameraPropertyValueImageView mShootingModeView;
	private CameraPropertyValueImageView mISOView;
	private CameraPropertyValueImageView mShutterSpeedView;
	private CameraPropertyValueImageView mExposureBiasView;
	private CameraPropertyValueImageView mFNumberView;

	private ControlerFragment mControlerFragment;
	private CameraSettingFragment mSettingFragment;
	private CameraSettingValueFragment mSettingValueFragment;
	private CameraSettingRingValueFragment mSettingRingValueFragment;
	/** 設定値画面を設定一覧から開いた */
	private boolean mIsFromSettingList = false;

	/** プロパティ一覧 (ControlerFragment と共有) */
	private final ArrayList<PropertysProperty> mPropertyList = new ArrayList<PropertysProperty>();
	private final CameraProperty mCameraProperty = new CameraProperty(mPropertyList);
	/** 最後に取得したプロパティ記述 (ズーム端, フォーカスポイント) */
	private DeviceProp[] mDeviceProps = null;

	/**
	 * Starts as STILL and changes only through onChangeShootingMode; getWaitViewMode and
	 * setViewMode read it on every state change.
	 */
	private SlideSwitch.SHOOTING_MODE mShootingMode = SlideSwitch.SHOOTING_MODE.STILL;
	/**
	 * mIsOpenCapture is true from a successful EVENTTYPE_OPEN_CAPTURE until the STOP_CAPTUER
	 * reply. mIsOpeningCapture is true while InitiateOpenCapture runs. mIsPropertyLoaded is set
	 * after the first property read. mIsGettingProperty is true while a GET_ALL_PROPERTY request
	 * is out.
	 */
	private boolean mIsOpenCapture = false;
	private boolean mIsOpeningCapture = false;
	private boolean mIsPropertyLoaded = false;
	private boolean mIsGettingProperty = false;
	/** プロパティ再取得後にズームボタン処理へコールバックする */
	private boolean mIsPropertyCallBack = false;
	/** SET_PROP 応答待ち */
	private boolean mIsSettingProperty = false;
	/**
	 * Code and value of the last SET_PROP request. They are kept so onGetDevicePropDescAll can
	 * compare the refreshed current value with what was asked for.
	 */
	private int mSetPropertyCode = 0;
	private long mSetPropertyValue = 0;
	/**
	 * Whether touch AF is wanted. FinderView's lock is turned on only when the focus point
	 * property also exists, and setDeviceProps checks that again on every read.
	 */
	private boolean mIsS1LockEnable = false;
	/** セルフタイマー動作中 (撮影要求後、満了まで) */
	private boolean mIsTimerWaiting = false;
	/** 連続ズーム中 */
	private boolean mIsZooming = false;

	/**
	 * Tells onTerminateCapture what to do once STOP_CAPTUER replies. It is cleared there, so one
	 * reply runs the step only once.
	 */
	private EXEC_METHOD_MODE mExecMethodMode = null;
	/**
	 * The viewer opens only when both the mode switch (mIsCameraViewModeSet) and the viewer-start
	 * event (mIsViewerStartReceived) have arrived, in either order. mObjectCount and
	 * mDualSlotStatus carry their payloads into the intent.
	 */
	private boolean mIsTransitionCameraView = false;
	private boolean mIsCameraViewModeSet = false;
	private boolean mIsViewerStartReceived = false;
	private int mObjectCount = 0;
	private int mDualSlotStatus = 0;

	/** 最後に撮影した画像 (カメラ内閲覧ボタン用) */
	private Bitmap mPlayImageBitmap = null;
	/** Opened for the photo viewer only (IS_PHOTO_VIEW_MODE): the viewer does not come back here. */
	private boolean mIsPhotoViewMode = false;

	private PopupDialog m_ErrorDlg = null;
	/**
	 * m_IsClosing keeps the SDK Close from running twice between closeCamera and
	 * closeWithErrorDialog. m_IsFinished makes finishActivity and startCameraViewer act only once
	 * and stops a late error dialog.
	 */
	private volatile boolean m_IsClosing = false;
	private boolean m_IsFinished = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_control);

		// Any exception during setup is only logged, and the screen stays as far as it was built.
		try {
			mIsPhotoViewMode = getIntent().getBooleanExtra(PhotoGateUtil.IntentKey.IS_PHOTO_VIEW_MODE.toString(), false);

			// The SDK singleton gets this activity and its handler so its events reach
			// handleMessage; startCameraViewer and finishActivity clear both again.
			m_FFIRSDK = ControlFFIR.GetInstance();
			m_FFIRSDK.SetActivity(this);

			/* 画面構築はUIスレッドで行う */
			m_Handler = new Handler(this);
			m_FFIRSDK.SetHandler(m_Handler);

			ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
			screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
			screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_FUNCTION, getString(R.string.M_TITLE_REC_REMOTESHOOT));

			mBlindView = findViewById(R.id.blindView);

			// The live view sends its replies (S1 lock) to the same handler.
			mFinderView = (FinderView) findViewById(R.id.finderView);
			mFinderView.init(m_Handler);

			mShootingModeView = (CameraPropertyValueImageView) findViewById(R.id.imgPropertyIconShooting);
			mISOView = (CameraPropertyValueImageView) findViewById(R.id.imgPropertyIconISO);
			mShutterSpeedView = (CameraPropertyValueImageView) findViewById(R.id.imgPropertyIconShutterSpeed);
			mExposureBiasView = (CameraPropertyValueImageView) findViewById(R.id.imgPropertyIconExposureCorrection);
			mFNumberView = (CameraPropertyValueImageView) findViewById(R.id.imgPropertyIconExposure);
			// Runs before any property is loaded, so every value view starts INVISIBLE;
			// setPropertyText hides views whose property is absent.
			refreshPropertyView();

			findViewById(R.id.buttonSetting).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignored while closing, while another fragment is up, or before the first
					// property read, because the settings list is built from the property list.
					if (isBackFlg || mViewFragment != VIEW_FRAGMENT.CONTROL || !mIsPropertyLoaded) {
						return;
					}
					showSettingFragment();
				}
			});

			// Created once and reused: showControlerFragment puts the same instance back, and
			// updateControlerFragment keeps giving it property data even while it is off screen.
			mControlerFragment = new ControlerFragment();
			Bundle args = new Bundle();
			args.putSerializable("version", getVersionMode());
			mControlerFragment.setArguments(args);
			showControlerFragment();

			// In photo-view mode the blind view blocks input, and IMAGE_VIEW keeps startLiveView
			// from opening capture when the finder's surface comes up. Capture is ended at once,
			// and its reply leads to the camera viewer.
			if (mIsPhotoViewMode) {
				// ライブビューを開始せずにカメラ内閲覧へ
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ内閲覧モードで起動");
				setBlindViewVisibility(View.VISIBLE);
				setViewMode(VIEW_MODE.IMAGE_VIEW, 0);
				execTerminateCaptur(EXEC_METHOD_MODE.TRANSITION_CAMERA_VIEW, true);
			} else {
				// ライブビューは FinderView の surfaceChanged から開始される
				setBlindViewVisibility(View.VISIBLE);
			}
		} catch (final Exception e) {
			PhotoGateUtil.writeLog(LOG_TAG, e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.REMOTE_RECEIVE_VIEW);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.REMOTE_RECEIVE_VIEW);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending delayed events such as the timer and long-shoot messages are dropped so they
		// cannot reach a destroyed activity. The play-image bitmap is recycled because this class
		// decoded it.
		if (m_Handler != null) {
			m_Handler.removeCallbacksAndMessages(null);
		}
		if (mPlayImageBitmap != null && !mPlayImageBitmap.isRecycled()) {
			mPlayImageBitmap.recycle();
		}
		mPlayImageBitmap = null;
	}

	@Override
	public void onBackPressed() {
		// Back does nothing once closing or the viewer transition has begun, because both paths
		// set isBackFlg.
		if (isBackFlg) {
			return;
		}
		// 設定画面からは前の画面へ、撮影画面からは終了確認
		if (mViewFragment != VIEW_FRAGMENT.CONTROL) {
			onHistoryBack();
		} else {
			showCloseDialog();
		}
	}

	/**
	 * {@inheritDoc}.
	 *
	 * SDK events, RemoteAPICall replies, FinderView's live-view start (105) and this screen's own
	 * events all arrive here on the UI thread.
	 */
	@Override
	public boolean handleMessage(final Message msg) {

		PhotoGateUtil.callbackWriteLog(LOG_TAG, msg.what);

		// RemoteAPICall replies carry their status in the "result" long, where 0 means success;
		// messages without it also read as 0.
		long result = msg.getData().getLong("result", 0);

		switch (msg.what) {

		// カメラからのエラー / Close要求
		case -1:
		case 7:
			PhotoGateUtil.writeLog(LOG_TAG, "カメラからのエラー/Close要求 event:" + msg.what
					+ " errcode:" + m_FFIRSDK.GetErrorNumber());
			closeWithErrorDialog();
			break;

		// カメラ状態イベント: ポーリングされたプロパティ値を反映する
		case 40:
			// Only polling notifications are applied, and not while a fragment has set
			// isNotExecPropertyChange, so a value the user is changing is not overwritten. arg2 is
			// widened as unsigned because currentValue holds unsigned 32-bit values.
			Object event = msg.getData().get("event");
			if ("Polling".equals(event) && !isNotExecPropertyChange && !isBackFlg) {
				applyPropertyValue(msg.arg1, PhotoGateUtil.convertIntToUnsignedLong(msg.arg2));
			}
			break;

		// プロパティ値通知の開始・終了
		case 44:
		case 45:
			break;

		// カメラビューアー開始
		case SDK_EVENT_VIEWER_START:
			// This event counts only while a transition runs. The image count is stored, and the
			// viewer starts once the mode switch has also replied.
			if (mIsTransitionCameraView) {
				mObjectCount = msg.arg1;
				mIsViewerStartReceived = true;
				startCameraViewer();
			}
			break;

		// Lview通信開始
		case EVENTTYPE_START_THROUGH:
			// FinderView sends this when its surface is ready; startLiveView decides whether to
			// open capture or only restart the through loop.
			startLiveView();
			break;

		case EVENTTYPE_OPEN_CAPTURE:
			// Cleared before any other check, so a later surface change can try again after a
			// failure.
			mIsOpeningCapture = false;
			if (isBackFlg) {
				break;
			}
			if (msg.arg1 != 0) {
				PhotoGateUtil.writeLog(LOG_TAG, "Open捕捉失敗:" + msg.arg1);
				closeWithErrorDialog();
				break;
			}
			// On success the through loop starts and the first property read is sent; that read's
			// reply removes the blind view in onGetDevicePropDescAll.
			mIsOpenCapture = true;
			mFinderView.startThrough();
			execGetDevicePropDescAll(false);
			break;

		case EVENTTYPE_TIMER_ON:
			// The local countdown has expired. The postview fetch follows only if the mode is
			// still TIMER_WAIT.
			mIsTimerWaiting = false;
			if (mViewMode == VIEW_MODE.TIMER_WAIT) {
				setViewMode(VIEW_MODE.TIMER_ON, 0);
				execStillPreview();
			}
			break;

		case EVENTTYPE_LONG_SHOOT:
			// Only a shot still running after LONG_SHOOT_TIME becomes LONG_SHOOT; if the still
			// reply came first, it removed this message.
			if (mViewMode == VIEW_MODE.STILL_ON) {
				setViewMode(VIEW_MODE.LONG_SHOOT, 0);
			}
			break;

		case EVENTTYPE_TRANSITION_CAMERA_VIEW:
			// A failed switch to the viewer ends the session with the disconnect dialog.
			if (msg.arg1 != 0) {
				PhotoGateUtil.writeLog(LOG_TAG, "カメラ内閲覧モード切替失敗:" + msg.arg1);
				mIsTransitionCameraView = false;
				closeWithErrorDialog();
				break;
			}
			// arg2 holds the dual slot status read right after the switch, or 0 when that read was
			// not used.
			mDualSlotStatus = msg.arg2;
			mIsCameraViewModeSet = true;
			startCameraViewer();
			break;

		case EVENTTYPE_CLOSE_END:
			// closeCamera sends this once the SDK Close has returned on its thread.
			finishActivity();
			break;

		// プロパティ記述取得
		case RemoteAPICall.EVENT_GET_ALL_PROPERTY:
			// Cleared before the isBackFlg check so that no later request stays blocked.
			mIsGettingProperty = false;
			if (isBackFlg) {
				break;
			}
			// Even a failed read goes on to onGetDevicePropDescAll, so a queued re-read, a pending
			// SET_PROP answer or a zoom callback is still handled, using the previous values.
			if (result == 0) {
				setDeviceProps((DeviceProp[]) msg.getData().getSerializable("data"));
			} else {
				PhotoGateUtil.writeLog(LOG_TAG, "プロパティ取得失敗:" + result);
			}
			onGetDevicePropDescAll();
			break;

		// 設定値変更 (RemoteAPICall は SET_PROP の応答を what 0 で返す)
		case 0:
		case RemoteAPICall.EVENT_SET_PROP_VALUE:
			// Only a SET_PROP sent by setDevidePropValue is followed up. Whether it took effect is
			// judged from the refreshed current value, not from this reply.
			if (mIsSettingProperty && !isBackFlg) {
				// 変更結果はプロパティ再取得後に判定する
				execGetDevicePropDescAll(false);
			}
			break;

		// シャッタースピード・絞り・露出補正の変更
		case RemoteAPICall.EVENT_START_SHUTTER:
		case RemoteAPICall.EVENT_START_EXPOSURE:
		case RemoteAPICall.EVENT_START_EXPOSURE_COR:
			// A failed step is only logged. The re-read with isCallBack true still runs, so the
			// ring-value screen or the zoom buttons still get their callback.
			if (result != 0) {
				PhotoGateUtil.writeLog(LOG_TAG, "設定値変更失敗:" + result);
			}
			if (!isBackFlg) {
				execGetDevicePropDescAll(true);
			}
			break;

		// ズーム
		case RemoteAPICall.EVENT_START_ZOOM:
			if (isBackFlg) {
				break;
			}
			// A started zoom lets the fragment show the held state. A failure clears mIsZooming,
			// resets the buttons and returns to the waiting mode for the current shooting mode.
			if (result == 0) {
				mControlerFragment.onSetZoomStart(true);
			} else {
				PhotoGateUtil.writeLog(LOG_TAG, "ズーム開始失敗:" + result);
				mIsZooming = false;
				mControlerFragment.onSetZoomStop(true);
				setViewMode(getWaitViewMode(), 0);
			}
			break;

		case RemoteAPICall.EVENT_STOP_ZOOM:
			// Cleared even while closing, so stopSequenceExec does not send a second stop.
			mIsZooming = false;
			if (isBackFlg) {
				break;
			}
			mControlerFragment.onSetZoomStop(true);
			execGetDevicePropDescAll(true);
			break;

		case RemoteAPICall.EVENT_START_STEP_ZOOM:
			if (!isBackFlg) {
				execGetDevicePropDescAll(true);
			}
			break;

		// 静止画撮影
		case RemoteAPICall.EVENT_GET_STILL_IMAGE:
			// The still reply ends the long-shoot watch in every case, including errors and
			// closing.
			m_Handler.removeMessages(EVENTTYPE_LONG_SHOOT);
			if (isBackFlg) {
				break;
			}
			if (result != 0) {
				PhotoGateUtil.writeLog(LOG_TAG, "撮影失敗:" + result);
				setViewMode(getWaitViewMode(), 0);
				break;
			}
			// The self-timer is read from the property list after the reply. For example,
			// currentValue 3 gives 5000 ms, so TIMER_ON arrives 5 s later unless the release
			// button stops it first.
			long timerTime = getSelfTimerTime();
			if (timerTime > 0) {
				// タイマー満了までは再度シャッターボタンで中止できる
				mIsTimerWaiting = true;
				setViewMode(VIEW_MODE.TIMER_WAIT, 0);
				m_Handler.sendEmptyMessageDelayed(EVENTTYPE_TIMER_ON, timerTime);
			} else {
				execStillPreview();
			}
			break;

		// Reached after a cancel from onClickReleaseButton, which kept the controls in STILL_ON
		// until now.
		case RemoteAPICall.EVENT_STOP_TIMER:
			mIsTimerWaiting = false;
			if (!isBackFlg) {
				setViewMode(getWaitViewMode(), 0);
			}
			break;

		case RemoteAPICall.EVENT_GET_STILL_PREVIEW:
			if (isBackFlg) {
				break;
			}
			// The controls return to waiting even without a postview, so a failed fetch does not
			// leave the screen in STILL_PREVIEW.
			if (result == 0) {
				setPlayImageBitmap((byte[]) msg.getData().getSerializable("data"));
			} else {
				PhotoGateUtil.writeLog(LOG_TAG, "ポストビュー取得失敗:" + result);
			}
			setViewMode(getWaitViewMode(), 0);
			break;

		// 動画撮影
		case RemoteAPICall.EVENT_START_MOVE:
			if (isBackFlg) {
				break;
			}
			// The recording counts as running only on success; getWaitViewMode then picks MOVE_ON
			// or MOVE_WAIT from it.
			isMovieShooting = (result == 0);
			setViewMode(getWaitViewMode(), 0);
			break;

		case RemoteAPICall.EVENT_STOP_MOVE:
			isMovieShooting = false;
			if (!isBackFlg) {
				setViewMode(getWaitViewMode(), 0);
			}
			break;

		// S1ロック
		case RemoteAPICall.EVENT_LOCK_S1:
			// The focus colour is 1 only when the lock succeeded. isExecS1Lock is set to true
			// after a lock and after an unlock, and also after a shot in execStillPreview.
			mFinderView.setForcusColor(result == 0 ? 1 : 0);
			mFinderView.isExecS1Lock = true;
			if (mViewMode == VIEW_MODE.AF_EXEC) {
				setViewMode(getWaitViewMode(), 0);
			}
			break;

		case RemoteAPICall.EVENT_UNLOCK_S1:
			mFinderView.setForcusColor(0);
			mFinderView.isExecS1Lock = true;
			if (mViewMode == VIEW_MODE.AF_EXEC) {
				setViewMode(getWaitViewMode(), 0);
			}
			break;

		// Open捕捉終了
		case RemoteAPICall.EVENT_STOP_CAPTUER:
			// Capture is marked closed before the follow-up runs, so a later startLiveView would
			// open capture again instead of only restarting the loop.
			mIsOpenCapture = false;
			onTerminateCapture();
			break;

		default:
			break;
		}

		return false;
	}

	/*
	 * ===================================================================
	 * 画面状態
	 * ===================================================================
	 */

	/**
	 * 制御状態を変更し、表示中のフラグメントに反映する.
	 *
	 * @param vMode 制御状態
	 * @param param ZOOMING・MOVE_ON では有効にするズームボタン番号 (1:左2X 2:左1X 3:右1X 4:右2X)
	 */
	public void setViewMode(VIEW_MODE vMode, int param) {
		// Only the control and ring-value fragments take view modes; on the settings list or value
		// screens the mode is only stored. A fragment whose view does not exist yet is skipped.
		mViewMode = vMode;
		// FinderView is told on every change whether movie mode is on, based on the current
		// shooting mode.
		mFinderView.isMovie = (mShootingMode == SlideSwitch.SHOOTING_MODE.MOVE);

		if (mViewFragment == VIEW_FRAGMENT.CONTROL) {
			if (mControlerFragment.getView() != null) {
				mControlerFragment.setViewMode(vMode, param);
			}
		} else if (mViewFragment == VIEW_FRAGMENT.SETTING_RING_VALUE) {
			if (mSettingRingValueFragment != null && mSettingRingValueFragment.getView() != null) {
				mSettingRingValueFragment.setViewMode(vMode, param);
			}
		}
	}

	/**
	 * 撮影モードと動画撮影状態に応じた待機状態
	 */
	private VIEW_MODE getWaitViewMode() {
		// For example, in MOVE mode with isMovieShooting true this returns MOVE_ON; in STILL mode
		// it returns STILL_WAIT whatever the movie flag is.
		if (mShootingMode == SlideSwitch.SHOOTING_MODE.MOVE) {
			return isMovieShooting ? VIEW_MODE.MOVE_ON : VIEW_MODE.MOVE_WAIT;
		}
		return VIEW_MODE.STILL_WAIT;
	}

	/**
	 * 画面全体を覆う操作ブロック用Viewの表示を切り替える
	 *
	 * @param visibility View.VISIBLE / View.GONE
	 */
	public void setBlindViewVisibility(int visibility) {
		mBlindView.setVisibility(visibility);
	}

	/**
	 * @return フラグメント表示領域の高さ(px)
	 */
	public int getControlSectionHeight() {
		// Returns 0 until the layout pass has measured frmControler.
		return findViewById(R.id.frmControler).getHeight();
	}

	/**
	 * @return 静止画・動画切り替えボタンを表示する場合true (カメラに動画撮影ボタンがある)
	 */
	public boolean getShowChangeMode() {
		PropertysProperty property = mCameraProperty.getProperty(PROP_MOVIE_BUTTON);
		// Also false before the first property read, while the list is empty.
		return property != null && property.currentValue == 1;
	}

	/**
	 * @return シャッター方式の現在値 (1: 電子シャッター)。プロパティがなければ0
	 */
	public long getCurrentShutterTypeValue() {
		PropertysProperty property = mCameraProperty.getProperty(PROP_SHUTTER_TYPE);
		return property != null ? property.currentValue : 0L;
	}

	/**
	 * @return 最後に撮影した画像の縮小画像。まだ撮影していなければnull
	 */
	public Bitmap GetPlayImageButtonImage() {
		return mPlayImageBitmap;
	}

	/**
	 * @return カメラのプロパティ一覧 (取得前は空)
	 */
	public CameraProperty getProperty() {
		return mCameraProperty;
	}

	/**
	 * ライブビュー上のタッチAF(S1ロック)の可否. It takes effect only when the camera has a focus
	 * point property; turning it off releases a held lock.
	 *
	 * @param isEnable 有効にする場合true
	 */
	public void setS1LockEnable(boolean isEnable) {
		mIsS1LockEnable = isEnable;
		// For example, with isEnable true but no PROP_FOCUS_POINT in the list, FinderView's S1
		// lock stays off.
		mFinderView.setS1Lock(isEnable && mCameraProperty.chkPropertyExists(PROP_FOCUS_POINT));

		// Turning touch AF off while the finder holds a lock clears the colour and asks the camera
		// to unlock; the reply arrives as EVENT_UNLOCK_S1.
		if (!isEnable && mFinderView.mS1LockState == FinderView.S1_STATE.LOCK) {
			mFinderView.setForcusColor(0);
			new RemoteAPICall(RemoteAPICall.METHOD.UNLOCK_S1, m_Handler).execute();
		}
	}

	/**
	 * 設定画面表示時に撮影画面の操作制限を解除する: touch AF is off while a setting screen is up.
	 */
	public void releseControlLimit() {
		setS1LockEnable(false);
	}

	/*
	 * ===================================================================
	 * フラグメント切り替え
	 * ===================================================================
	 */

	private void replaceFragment(Fragment fragment, VIEW_FRAGMENT viewFragment) {
		mViewFragment = viewFragment;
		// commitAllowingStateLoss lets a switch triggered by a camera reply go through even after
		// the activity state has been saved, at the cost of that change not being restored.
		getFragmentManager().beginTransaction().replace(R.id.frmControler, fragment).commitAllowingStateLoss();
	}

	private void showControlerFragment() {
		// Clearing the setting fragments stops refreshPropertyView, setViewMode and
		// callBackZoomBtn from routing to them.
		mSettingFragment = null;
		mSettingValueFragment = null;
		mSettingRingValueFragment = null;
		mIsFromSettingList = false;
		replaceFragment(mControlerFragment, VIEW_FRAGMENT.CONTROL);
	}

	private void showSettingFragment() {
		mSettingFragment = new CameraSettingFragment();
		// The list screen gets the shared CameraProperty, so it sees refreshed values without
		// being rebuilt.
		mSettingFragment.setProperty(mCameraProperty);
		mSettingValueFragment = null;
		replaceFragment(mSettingFragment, VIEW_FRAGMENT.SETTING);
	}

	private void showSettingValueFragment(PropertysProperty property, String title) {
		mSettingValueFragment = new CameraSettingValueFragment();
		mSettingValueFragment.setProperty(property);
		mSettingValueFragment.setHeaderTitle(title);
		replaceFragment(mSettingValueFragment, VIEW_FRAGMENT.SETTING_VALUE);
	}

	private void showSettingRingValueFragment(PropertysProperty property, String title) {
		mSettingRingValueFragment = new CameraSettingRingValueFragment();
		mSettingRingValueFragment.setProperty(property);
		mSettingRingValueFragment.setHeaderTitle(title);
		replaceFragment(mSettingRingValueFragment, VIEW_FRAGMENT.SETTING_RING_VALUE);
	}

	/**
	 * 前の画面へ戻る: a value opened from the settings list goes back to the list, everything else
	 * to the shooting controls.
	 */
	public void onHistoryBack() {
		// A value screen opened from the slide menu (mIsFromSettingList false) goes straight to
		// the controls. Either way a pending SET_PROP is dropped, so its reply triggers no re-read
		// and onSetProperty is not called.
		if (mViewFragment == VIEW_FRAGMENT.SETTING_VALUE && mIsFromSettingList) {
			mSettingValueFragment = null;
			mIsSettingProperty = false;
			// The existing list fragment instance is put back, not recreated.
			replaceFragment(mSettingFragment, VIEW_FRAGMENT.SETTING);
		} else {
			mIsSettingProperty = false;
			showControlerFragment();
		}
	}

	/**
	 * スライドメニューのプロパティボタン押下: shutter speed, aperture and exposure correction open
	 * the stepping screen, the other properties their value list.
	 *
	 * @param propertyCode プロパティコード
	 */
	public void onClickSlideMenuButton(int propertyCode) {
		PropertysProperty property = mCameraProperty.getProperty(propertyCode);
		// A code missing from the list opens nothing and tells the control fragment its action has
		// ended.
		if (isBackFlg || property == null) {
			mControlerFragment.setOnExec(false);
			return;
		}
		mIsFromSettingList = false;
		switch (propertyCode) {
		case PROP_SHUTTER_SPEED:
			showSettingRingValueFragment(property, getString(R.string.CR_CTLMENU_SS_F));
			break;
		case PROP_F_NUMBER:
			showSettingRingValueFragment(property, getString(R.string.CR_CTLMENU_AP_F));
			break;
		case PROP_EXPOSURE_BIAS:
			showSettingRingValueFragment(property, getString(R.string.CR_CTLMENU_ROSHUTU_F));
			break;
		default:
			showSettingValueFragment(property, getSettingTitle(propertyCode));
			break;
		}
	}

	/**
	 * @return 設定値画面のタイトル
	 */
	private String getSettingTitle(int propertyCode) {
		switch (propertyCode) {
		case 20485:
			return getString(R.string.CR_MENU_WB_F);
		case 20492:
			return getString(R.string.CR_MENU_FL_F);
		case PROP_SELF_TIMER:
			return getString(R.string.CR_MENU_SELFT_F);
		case 53249:
			return getString(R.string.CR_MENU_FSIM_F);
		case 53277:
			return getString(R.string.CR_MENU_MACRO_F);
		case PROP_ISO:
			return getString(R.string.CR_MENU_ISO_F);
		case 53291:
			return getString(R.string.CR_MENU_MOVIE_ISO_F);
		// A code without a case gets an empty title.
		default:
			return "";
		}
	}

	/**
	 * 設定一覧の項目選択
	 *
	 * @param property 選択したプロパティ
	 * @param name 項目名 (設定値画面のタイトル)
	 */
	public void onClickSettingItem(PropertysProperty property, String name) {
		if (isBackFlg) {
			return;
		}
		// Marks the value screen as opened from the list, so back and OK return to the list.
		mIsFromSettingList = true;
		showSettingValueFragment(property, name);
	}

	/**
	 * 設定値画面のOK: goes back, and reads the property descriptions again when asked to
	 * (a changed setting can change what the others allow).
	 */
	public void onClickSettingValueOK() {
		// Going back first clears mIsSettingProperty, so the re-read started here only refreshes
		// values and does not report to a value screen.
		onHistoryBack();
		if (isExecDevicePropDescAll) {
			isExecDevicePropDescAll = false;
			execGetDevicePropDescAll(false);
		}
	}

	/**
	 * ズーム中・長押し中の処理を撮影画面のズームボタンへ渡す
	 *
	 * @return ControlerFragment.callBackZoomBtn の結果
	 */
	public boolean doControlerFragmentCallBackZoomBtn() {
		return mControlerFragment.callBackZoomBtn();
	}

	/**
	 * Called once a zoom or a step has been applied and the properties read again: the fragment
	 * on screen either sends the next step of a held button or restores the waiting state.
	 */
	private void callBackZoomBtn() {
		// The ring-value screen gets the callback while it is up; in every other case the control
		// fragment gets it, even when that fragment is off screen.
		if (mViewFragment == VIEW_FRAGMENT.SETTING_RING_VALUE && mSettingRingValueFragment != null) {
			mSettingRingValueFragment.callBackZoomBtn();
		} else {
			doControlerFragmentCallBackZoomBtn();
		}
	}

	/*
	 * ===================================================================
	 * 撮影
	 * ===================================================================
	 */

	/**
	 * シャッターボタン押下 (静止画). While a self-timer counts down, pressing again stops it.
	 */
	public void onClickReleaseButton() {
		if (isBackFlg) {
			return;
		}
		// A second press during the countdown cancels it: the local timer message is dropped, and
		// STILL_ON holds the controls until the STOP_TIMER reply restores waiting.
		if (mViewMode == VIEW_MODE.TIMER_WAIT) {
			PhotoGateUtil.writeLog(LOG_TAG, "セルフタイマー停止");
			m_Handler.removeMessages(EVENTTYPE_TIMER_ON);
			setViewMode(VIEW_MODE.STILL_ON, 0);
			new RemoteAPICall(RemoteAPICall.METHOD.STOP_TIMER, m_Handler).execute();
			return;
		}
		PhotoGateUtil.writeLog(LOG_TAG, "静止画撮影");
		setViewMode(VIEW_MODE.STILL_ON, 0);
		// With a self-timer set, no LONG_SHOOT_TIME watch is started. Without one, a reply later
		// than 2000 ms switches the mode to LONG_SHOOT.
		if (getSelfTimerTime() == 0) {
			m_Handler.sendEmptyMessageDelayed(EVENTTYPE_LONG_SHOOT, LONG_SHOOT_TIME);
		}
		new RemoteAPICall(RemoteAPICall.METHOD.STILL_IMAGE, m_Handler).execute();
	}

	/**
	 * 撮影後: fetches the postview for the play-image button, then the controls wait again.
	 */
	private void execStillPreview() {
		setViewMode(VIEW_MODE.STILL_PREVIEW, 0);
		// 撮影でS1ロックは解除される
		mFinderView.setForcusColor(0);
		mFinderView.isExecS1Lock = true;
		new RemoteAPICall(RemoteAPICall.METHOD.STILL_PREVIEW, m_Handler).execute();
	}

	/**
	 * @return セルフタイマーの時間(ms)。オフなら0
	 */
	private long getSelfTimerTime() {
		PropertysProperty property = mCameraProperty.getProperty(PROP_SELF_TIMER);
		if (property == null) {
			return 0;
		}
		// A value of 0 or above 4 counts as off. For example, currentValue 4 gives 10000 ms. The
		// cast to int keeps the low 32 bits of the value.
		switch ((int) property.currentValue) {
		case 1:
			return 1000;
		case 2:
			return 2000;
		case 3:
			return 5000;
		case 4:
			return 10000;
		default:
			return 0;
		}
	}

	/**
	 * 動画撮影ボタン押下: starts or stops the recording.
	 *
	 * @param isForceStop true stops a running recording only, without a reply (screen ending)
	 */
	public void onClickMovieButton(boolean isForceStop) {
		if (isMovieShooting) {
			PhotoGateUtil.writeLog(LOG_TAG, "動画撮影終了");
			RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.STOP_MOVE, m_Handler);
			// A forced stop clears the flag at once and turns the reply off. A normal stop
			// disables the controls until EVENT_STOP_MOVE arrives.
			if (isForceStop) {
				isMovieShooting = false;
				api.setCallBack(false);
			} else {
				setViewMode(VIEW_MODE.DESABLED, 0);
			}
			api.execute();
		} else if (!isForceStop && !isBackFlg) {
			PhotoGateUtil.writeLog(LOG_TAG, "動画撮影開始");
			setViewMode(VIEW_MODE.DESABLED, 0);
			new RemoteAPICall(RemoteAPICall.METHOD.START_MOVE, m_Handler).execute();
		}
	}

	/**
	 * 静止画・動画の切り替え (ControlerFragment のモード切り替えボタン)
	 *
	 * @param vShootingMode 切り替え後の撮影モード
	 */
	public void onChangeShootingMode(SlideSwitch.SHOOTING_MODE vShootingMode) {
		mShootingMode = vShootingMode;
		// 動画モードではタッチAFしない
		if (vShootingMode == SlideSwitch.SHOOTING_MODE.MOVE && mFinderView.mS1LockState == FinderView.S1_STATE.LOCK) {
			mFinderView.setForcusColor(0);
			new RemoteAPICall(RemoteAPICall.METHOD.UNLOCK_S1, m_Handler).execute();
		}
		setViewMode(getWaitViewMode(), 0);
	}

	/**
	 * 実行中のシーケンス(セルフタイマー・動画撮影・ズーム)を止める
	 */
	public void stopSequenceExec() {
		// The delayed timer and long-shoot messages are dropped first so they cannot fire later.
		// Each running sequence is then stopped with its callback off, and its flag is cleared
		// here instead of on a reply.
		m_Handler.removeMessages(EVENTTYPE_TIMER_ON);
		m_Handler.removeMessages(EVENTTYPE_LONG_SHOOT);
		if (isMovieShooting) {
			onClickMovieButton(true);
		}
		if (mIsTimerWaiting) {
			mIsTimerWaiting = false;
			RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.STOP_TIMER, m_Handler);
			api.setCallBack(false);
			api.execute();
		}
		if (mIsZooming) {
			mIsZooming = false;
			RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.STOP_ZOOM, m_Handler);
			api.setCallBack(false);
			api.execute();
		}
	}

	/*
	 * ===================================================================
	 * ズーム
	 * ===================================================================
	 */

	/**
	 * ズームボタンのタップ: one step (x1) or two steps (x2).
	 *
	 * @param speed 0:x1 1:x2
	 * @param direction 0:望遠 1:広角
	 */
	public void onClickZoomButton(int speed, int direction) {
		if (isBackFlg) {
			return;
		}
		setViewMode(VIEW_MODE.ZOOMING, 0);
		// For example, speed 1 (ZOOM_SPEED_X2) sends a two-step STEP_ZOOM and speed 0 sends one
		// step. Both values go to RemoteAPICall as strings, and the EVENT_START_STEP_ZOOM reply
		// re-reads properties with the zoom callback.
		int step = (speed == ZOOM_SPEED_X2) ? 2 : 1;
		new RemoteAPICall(RemoteAPICall.METHOD.STEP_ZOOM, m_Handler).execute(String.valueOf(direction), String.valueOf(step));
	}

	/**
	 * ズームボタンの長押し: zooms until onClickZoomStop. Only the held button stays usable.
	 *
	 * @param speed 0:x1 1:x2
	 * @param direction 0:望遠 1:広角
	 */
	public void onClickZoomStart(int speed, int direction) {
		if (isBackFlg) {
			return;
		}
		int zoomIndex;
		// zoomIndex picks the one button left enabled during ZOOMING. For example, direction 1
		// (wide) with speed 1 gives 1, the left 2X button; direction 0 with speed 0 gives 3, the
		// right 1X button.
		if (direction == ZOOM_WIDE) {
			zoomIndex = (speed == ZOOM_SPEED_X2) ? 1 : 2;
		} else {
			zoomIndex = (speed == ZOOM_SPEED_X2) ? 4 : 3;
		}
		mIsZooming = true;
		setViewMode(VIEW_MODE.ZOOMING, zoomIndex);
		new RemoteAPICall(RemoteAPICall.METHOD.START_ZOOM, m_Handler).execute(String.valueOf(direction), String.valueOf(speed));
	}

	/**
	 * ズーム停止
	 */
	public void onClickZoomStop() {
		// The EVENT_STOP_ZOOM reply clears mIsZooming, resets the buttons and re-reads properties
		// with the zoom callback.
		new RemoteAPICall(RemoteAPICall.METHOD.STOP_ZOOM, m_Handler).execute();
	}

	/**
	 * シャッタースピードを1段変更
	 *
	 * @param direction 0:戻す 1:進める
	 */
	public void onClickShutterSpeedButton(long direction) {
		execStepProperty(RemoteAPICall.METHOD.STEP_SHUTTER, direction);
	}

	/**
	 * 絞りを1段変更
	 *
	 * @param direction 0:戻す 1:進める
	 */
	public void onClickExposureButton(long direction) {
		execStepProperty(RemoteAPICall.METHOD.STEP_EXPOSURE, direction);
	}

	/**
	 * 露出補正を1段変更
	 *
	 * @param direction 0:戻す 1:進める
	 */
	public void onClickExposureCorrectionButton(long direction) {
		execStepProperty(RemoteAPICall.METHOD.STEP_EXPOSURE_CORRECTION, direction);
	}

	private void execStepProperty(RemoteAPICall.METHOD method, long direction) {
		if (isBackFlg) {
			return;
		}
		// Sent without changing the view mode; the displayed value changes only when a later
		// property read or polling event brings it in.
		new RemoteAPICall(method, m_Handler).execute(String.valueOf(direction));
	}

	/*
	 * ===================================================================
	 * プロパティ
	 * ===================================================================
	 */

	/**
	 * 設定値の変更 (CameraSettingValueFragment). The result goes to the fragment's onSetProperty
	 * once the descriptions have been read again.
	 *
	 * @param propertyCode プロパティコード
	 * @param propertyType データ型
	 * @param value 設定値
	 */
	public void setDevidePropValue(int propertyCode, int propertyType, long value) {
		if (isBackFlg) {
			return;
		}
		// The code and value are kept for the check after the re-read, and the flag makes the
		// SET_PROP reply start that read. All three arguments are sent as decimal strings.
		mIsSettingProperty = true;
		mSetPropertyCode = propertyCode;
		mSetPropertyValue = value;
		new RemoteAPICall(RemoteAPICall.METHOD.SET_PROP, m_Handler).execute(
				String.valueOf(propertyCode), String.valueOf(propertyType), String.valueOf(value));
	}

	/**
	 * プロパティ記述を取得する. A request made while one runs is repeated after it.
	 *
	 * @param isCallBack 取得後にズームボタン処理へコールバックする場合true
	 */
	private void execGetDevicePropDescAll(boolean isCallBack) {
		// The callback flag is raised only here and cleared only after a read, so a plain request
		// made while a callback request is pending keeps the callback.
		if (isCallBack) {
			mIsPropertyCallBack = true;
		}
		// Only one read runs at a time. A request during a read sets isExecDevicePropDescAll, and
		// onGetDevicePropDescAll sends one more read when the running one replies; several such
		// requests collapse into that single extra read.
		if (mIsGettingProperty) {
			isExecDevicePropDescAll = true;
			return;
		}
		mIsGettingProperty = true;
		new RemoteAPICall(RemoteAPICall.METHOD.GET_ALL_PROPERTY, m_Handler).execute();
	}

	/**
	 * プロパティ記述の取得後
	 */
	private void onGetDevicePropDescAll() {
		// A queued re-read runs first and everything else waits for its reply, so the SET_PROP
		// check and the zoom callback use the newest values.
		if (isExecDevicePropDescAll) {
			isExecDevicePropDescAll = false;
			execGetDevicePropDescAll(false);
			return;
		}

		// The first completed read, successful or not, removes the blind view and enables
		// shooting.
		if (!mIsPropertyLoaded) {
			// 初回: 撮影可能
			mIsPropertyLoaded = true;
			setBlindViewVisibility(View.GONE);
			setViewMode(getWaitViewMode(), 0);
		}

		if (mIsSettingProperty) {
			mIsSettingProperty = false;
			PropertysProperty property = mCameraProperty.getProperty(mSetPropertyCode);
			// Compared as int, that is on the low 32 bits of two unsigned values kept in longs.
			// For example, if 3 was set and the camera now reports 3, onSetProperty(true) follows;
			// a missing property counts as not set.
			boolean isSet = property != null && (int) property.currentValue == (int) mSetPropertyValue;
			// The answer goes only to a value screen that is still open; after leaving it the
			// result is dropped.
			if (mViewFragment == VIEW_FRAGMENT.SETTING_VALUE && mSettingValueFragment != null) {
				mSettingValueFragment.onSetProperty(isSet);
			}
		}

		if (mIsPropertyCallBack) {
			mIsPropertyCallBack = false;
			callBackZoomBtn();
		}
	}

	/**
	 * 取得したプロパティ記述を一覧に反映する
	 */
	private void setDeviceProps(DeviceProp[] deviceProps) {
		if (deviceProps == null) {
			return;
		}
		mDeviceProps = deviceProps;

		boolean isChanged = false;
		// removed starts as a copy of every known entry, and each code reported again is taken
		// out, so what remains are properties the camera no longer reports.
		ArrayList<PropertysProperty> removed = new ArrayList<PropertysProperty>(mPropertyList);
		for (DeviceProp deviceProp : deviceProps) {
			PropertysProperty property = mCameraProperty.getProperty(deviceProp.devicePropertyCode);
			// getSet 1 marks a changeable property. A value count of 0 leaves valueList null,
			// meaning the property has no listed values.
			boolean isEnabled = (deviceProp.getSet == 1);
			long[] valueList = (deviceProp.numberOfValues > 0) ? deviceProp.values : null;
			if (property == null) {
				property = new PropertysProperty();
				property.propertyCode = deviceProp.devicePropertyCode;
				mPropertyList.add(property);
				isChanged = true;
			} else {
				removed.remove(property);
				// Only structural changes set isChanged: a change of enabled state, or gaining or
				// losing a value list. A new current value alone does not rebuild the slide menu.
				if (property.isEnabled != isEnabled || (property.valueList == null) != (valueList == null)) {
					isChanged = true;
				}
			}
			// Fields are updated on the existing object, so fragments holding this
			// PropertysProperty see the new values.
			property.propertyType = deviceProp.dataType;
			property.currentValue = deviceProp.currentValue;
			property.valueList = valueList;
			property.isEnabled = isEnabled;
		}
		if (!removed.isEmpty()) {
			mPropertyList.removeAll(removed);
			isChanged = true;
		}

		// フォーカスポイント: アスペクト比とAFセル数
		DeviceProp focusPoint = getDeviceProp(PROP_FOCUS_POINT);
		if (focusPoint != null) {
			// The camera's current and maximum focus point values are passed to the finder as int.
			mFinderView.setS1Value((int) focusPoint.currentValue, (int) focusPoint.maximumValue);
		}
		if (mViewFragment == VIEW_FRAGMENT.CONTROL) {
			// Touch AF is checked again only while the controls are on screen, since
			// releseControlLimit turns it off for the setting screens.
			mFinderView.setS1Lock(mIsS1LockEnable && focusPoint != null);
		}

		updateControlerFragment(isChanged);
		refreshPropertyView();
	}

	private DeviceProp getDeviceProp(int propertyCode) {
		if (mDeviceProps == null) {
			return null;
		}
		for (DeviceProp deviceProp : mDeviceProps) {
			if (deviceProp.devicePropertyCode == propertyCode) {
				return deviceProp;
			}
		}
		return null;
	}

	/**
	 * スライドメニュー・ズームボタン・モード切替ボタンをプロパティに合わせる
	 *
	 * @param isChanged プロパティの構成が変わった場合true (スライドメニューを作り直す)
	 */
	private void updateControlerFragment(boolean isChanged) {
		PropertysProperty zoom = mCameraProperty.getProperty(PROP_ZOOM);
		// The fragment gets the shared list itself and the zoom availability on every read, even
		// while it is off screen.
		mControlerFragment.setProperty(mPropertyList);
		mControlerFragment.setZoomProperty(zoom != null && zoom.isEnabled);

		if (mViewFragment != VIEW_FRAGMENT.CONTROL || mControlerFragment.getView() == null) {
			// 次の onCreateView で反映される
			return;
		}
		// For example, a newly reported property rebuilds the slide menu and zoom buttons and
		// reapplies mViewMode, while a value-only change updates just the mode button and the zoom
		// limits.
		if (isChanged) {
			mControlerFragment.setSlideMenuItem();
			mControlerFragment.ShowZoomButton();
			mControlerFragment.setViewMode(mViewMode, 0);
		}
		mControlerFragment.setChangeBtnView(getShowChangeMode());

		// ズーム端のボタンは無効 (true: 広角側ボタン, false: 望遠側ボタン)
		DeviceProp zoomProp = getDeviceProp(PROP_ZOOM);
		// Zoom limits apply only when the range is not empty. For example, with min 0, max 10 and
		// current 0, the wide-side button is disabled and the tele side stays on; at 10 it is the
		// other way round.
		if (zoomProp != null && zoomProp.maximumValue > zoomProp.minimumValue) {
			mControlerFragment.changeZoomBtnEnable(true, zoomProp.currentValue > zoomProp.minimumValue);
			mControlerFragment.changeZoomBtnEnable(false, zoomProp.currentValue < zoomProp.maximumValue);
		}
	}

	/**
	 * ポーリングで通知されたプロパティ値を反映する
	 */
	private void applyPropertyValue(int propertyCode, long value) {
		PropertysProperty property = mCameraProperty.getProperty(propertyCode);
		// Unknown codes and unchanged values are ignored, so a polling event redraws only on a
		// real change.
		if (property == null || property.currentValue == value) {
			return;
		}
		property.currentValue = value;
		refreshPropertyView();
	}

	/**
	 * ライブビュー下部の設定値表示と設定変更画面の現在値を更新する
	 */
	private void refreshPropertyView() {
		setPropertyText(mShootingModeView, PROP_EXPOSURE_PROGRAM);
		setPropertyText(mISOView, PROP_ISO);
		setPropertyText(mShutterSpeedView, PROP_SHUTTER_SPEED);
		setPropertyText(mExposureBiasView, PROP_EXPOSURE_BIAS);
		setPropertyText(mFNumberView, PROP_F_NUMBER);

		if (mViewFragment == VIEW_FRAGMENT.SETTING_RING_VALUE && mSettingRingValueFragment != null) {
			int propertyCode = mSettingRingValueFragment.GetPropertyCode();
			PropertysProperty property = mCameraProperty.getProperty(propertyCode);
			if (property != null) {
				if (propertyCode == PROP_EXPOSURE_BIAS) {
					// Exposure correction is passed as a signed 16-bit value: the cast to short
					// makes an unsigned value such as 65036 read as -500.
					mSettingRingValueFragment.SetCurrentExposureCorrectionValue(propertyCode, (short) property.currentValue);
				} else {
					mSettingRingValueFragment.SetCurrentTextValue(propertyCode, getPropertyText(property));
				}
			}
		}
	}

	private void setPropertyText(CameraPropertyValueImageView view, int propertyCode) {
		PropertysProperty property = mCameraProperty.getProperty(propertyCode);
		// A property the camera does not report hides its view but keeps its layout space
		// (INVISIBLE).
		if (property == null) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		view.setText(getPropertyText(property));
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * @return プロパティ値の表示文字列
	 */
	private String getPropertyText(PropertysProperty property) {
		long value = property.currentValue;
		switch (property.propertyCode) {
		case PROP_SHUTTER_SPEED:
			// 1/10000秒単位: 1秒以上は 2" 、1秒未満は 1/250
			if (value <= 0) {
				return "";
			}
			if (value >= 10000) {
				return (value / 10000) + "\"";
			}
			return "1/" + Math.round(10000.0 / value);
		case PROP_F_NUMBER:
			// For example, 560 shows F5.6; the default locale decides the decimal mark.
			return String.format("F%.1f", value / 100.0);
		case PROP_EXPOSURE_BIAS:
			// For example, 65036 casts to -500 and shows -0.5, 1000 shows +1.0, and 0 shows ±0.
			short bias = (short) value;
			if (bias == 0) {
				return "±0";
			}
			return String.format("%+.1f", bias / 1000.0);
		case PROP_ISO:
			return PhotoGateUtil.getISOString((int) value, false);
		case PROP_EXPOSURE_PROGRAM:
			// The mode text comes from the value table built for PROP_EXPOSURE_PROGRAM; a value
			// missing from the table, or no table at all, shows empty.
			HashMap<Long, String> values = PhotoGateUtil.createPropertyValues(getApplicationContext(), PROP_EXPOSURE_PROGRAM);
			String text = (values != null) ? values.get(value) : null;
			return (text != null) ? text : "";
		default:
			return String.valueOf(value);
		}
	}

	/**
	 * @return カメラのリモート機能バージョン
	 */
	private VERSION_MODE getVersionMode() {
		// For example, 0x00020001 shifts to 2, giving VERSION_2, and 0x00010005 gives VERSION_1.
		long version = PhotoGateUtil.getCameraRemoteVersion();
		// 上位16bitがメジャーバージョン
		return ((version >> 16) >= 2) ? VERSION_MODE.VERSION_2 : VERSION_MODE.VERSION_1;
	}

	/*
	 * ===================================================================
	 * ライブビュー
	 * ===================================================================
	 */

	/**
	 * Open捕捉(スルー画用ソケット生成)を行い、ライブビューを開始する. When capture is already
	 * open (surface created again), only the through-picture loop is restarted.
	 */
	private void startLiveView() {
		// Ignored while closing and in photo-view mode. A second request while capture is still
		// opening is dropped, because EVENTTYPE_OPEN_CAPTURE will start the loop anyway.
		if (isBackFlg || mViewMode == VIEW_MODE.IMAGE_VIEW) {
			return;
		}
		if (mIsOpenCapture) {
			mFinderView.startThrough();
			return;
		}
		if (mIsOpeningCapture) {
			return;
		}
		mIsOpeningCapture = true;
		// InitiateOpenCapture runs off the UI thread, and its result comes back to handleMessage
		// as EVENTTYPE_OPEN_CAPTURE in arg1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PhotoGateUtil.writeLog(LOG_TAG, "Open捕捉開始");
				long ret = m_FFIRSDK.InitiateOpenCapture(true);
				PhotoGateUtil.writeLog(LOG_TAG, "Open捕捉終了:" + ret);
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_OPEN_CAPTURE;
				msg.arg1 = (int) ret;
				m_Handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * ライブビュー(スルー画取得)停止
	 */
	public void stopThrough() {
		mFinderView.stopThrough();
	}

	/**
	 * Open捕捉を終了し、終了後に指定の処理を行う.
	 *
	 * @param mode 終了後の処理
	 * @param isCallBack 終了後の処理を行う場合true
	 */
	public void execTerminateCaptur(EXEC_METHOD_MODE mode, boolean isCallBack) {
		PhotoGateUtil.writeLog(LOG_TAG, "Open捕捉終了要求:" + mode);
		// The mode is stored before the request so the STOP_CAPTUER reply knows the next step.
		mExecMethodMode = mode;
		RemoteAPICall api = new RemoteAPICall(RemoteAPICall.METHOD.STOP_CAPTUER, m_Handler);
		api.setCallBack(isCallBack);
		api.execute();
	}

	/**
	 * Open捕捉終了後の処理
	 */
	private void onTerminateCapture() {
		// The mode is taken and cleared first, so a repeated reply does nothing.
		// TRANSITION_CAMERA_VIEW is skipped once closing has begun, while CLOSE always runs.
		EXEC_METHOD_MODE mode = mExecMethodMode;
		mExecMethodMode = null;
		if (mode == null) {
			return;
		}
		switch (mode) {
		case TRANSITION_CAMERA_VIEW:
			if (!isBackFlg) {
				startTransitionCameraView();
			}
			break;
		case CLOSE:
			closeCamera();
			break;
		}
	}

	/*
	 * ===================================================================
	 * カメラ内閲覧への遷移
	 * ===================================================================
	 */

	/**
	 * カメラをカメラ内閲覧モードに切り替える. The viewer opens once the switch has returned and
	 * the camera has announced its image count (event 12).
	 */
	private void startTransitionCameraView() {
		PhotoGateUtil.writeLog(LOG_TAG, "カメラ内閲覧へ遷移");
		setBlindViewVisibility(View.VISIBLE);
		// 遷移中の操作は受け付けない
		isBackFlg = true;
		// From here on, event 12 is kept (see handleMessage).
		mIsTransitionCameraView = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. The dual slot status is read only after a successful
				// switch, and its second element is used only when the first element is 0;
				// otherwise 0 is sent.
				long ret = m_FFIRSDK.SetCameraFunctionMode(CAMERA_FUNCTION_MODE_VIEWER);
				int dualSlotStatus = 0;
				if (ret == 0) {
					ArrayList<Long> list = m_FFIRSDK.GetDualSlotStatus();
					if (list.get(0) == 0) {
						dualSlotStatus = list.get(1).intValue();
					}
				}
				Message msg = Message.obtain();
				msg.what = EVENTTYPE_TRANSITION_CAMERA_VIEW;
				msg.arg1 = (int) ret;
				msg.arg2 = dualSlotStatus;
				m_Handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * カメラ内閲覧画面を開き、この画面を閉じる (the camera session goes on there)
	 */
	private void startCameraViewer() {
		// Both the mode-switch reply and event 12 are needed, and whichever arrives last gets
		// through. m_IsFinished keeps the viewer from being started twice.
		if (!mIsCameraViewModeSet || !mIsViewerStartReceived || m_IsFinished) {
			return;
		}
		mIsTransitionCameraView = false;
		Intent intent = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
		intent.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), SDK_EVENT_VIEWER_START);
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), mObjectCount);
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_DUALSLOT_STATUS.toString(), mDualSlotStatus);
		// 撮影画面から開いたビューアーはこの画面に戻る
		intent.putExtra("Back_To_Remote", !mIsPhotoViewMode);
		startActivity(intent);

		// The SDK's activity and handler are cleared before finishing, but Close is not called.
		m_IsFinished = true;
		isBackFlg = true;
		m_FFIRSDK.SetActivity(null);
		m_FFIRSDK.SetHandler(null);
		finish();
	}

	/**
	 * ポストビューからカメラ内閲覧ボタンの画像を作る
	 */
	private void setPlayImageBitmap(byte[] data) {
		if (data == null) {
			return;
		}
		// Only the first min(reported postview size, array length) bytes are searched and decoded;
		// if the SDK reports 0 or less, the whole array is used.
		int size = (int) Math.min(m_FFIRSDK.getPostImageDataSize(), data.length);
		if (size <= 0) {
			size = data.length;
		}
		// JPEG開始位置(SOI)を探す
		int start = -1;
		// Looks for the JPEG start marker FF D8 and decodes from there, skipping any bytes before
		// it; without the marker nothing changes.
		for (int i = 0; i + 1 < size; i++) {
			if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
				start = i;
				break;
			}
		}
		if (start < 0) {
			return;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, start, size - start, opts);
		int sampleSize = 1;
		// The sample size doubles while both sides would still be at least PLAY_IMAGE_SIZE. For
		// example, 4000x3000 gives 16 (about 250x187), because 32 would make the height 93. If the
		// bounds pass fails, the sizes are negative and the sample size stays 1.
		while (opts.outWidth / (sampleSize * 2) >= PLAY_IMAGE_SIZE && opts.outHeight / (sampleSize * 2) >= PLAY_IMAGE_SIZE) {
			sampleSize *= 2;
		}
		// A fresh Options object turns inJustDecodeBounds off, so the second pass returns pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, start, size - start, opts);
		if (bitmap == null) {
			return;
		}
		// 表示中のカメラ内閲覧ボタンには古い画像を解放する前に新しい画像を渡す
		ImageButton playImageButton = (ImageButton) findViewById(R.id.ibtnPlayImage);
		if (playImageButton != null) {
			playImageButton.setImageBitmap(bitmap);
		}
		if (mPlayImageBitmap != null && !mPlayImageBitmap.isRecycled()) {
			mPlayImageBitmap.recycle();
		}
		mPlayImageBitmap = bitmap;
	}

	/*
	 * ===================================================================
	 * 終了
	 * ===================================================================
	 */

	/**
	 * 終了確認ダイアログ
	 */
	private void showCloseDialog() {
		// No dialog is shown while closing or during the transition, and Cancel leaves everything
		// as it was.
		if (isBackFlg) {
			return;
		}
		PopupDialog dialog = new PopupDialog();
		dialog.setMessageId(R.string.M_MSG_WINDOW_LIVEVIEW_CLOSE);
		dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
				R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				PhotoGateUtil.writeLog(LOG_TAG, "終了確認ダイアログでOKボタンを押下");
				close();
			}
		}));
		dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT,
				R.string.COMMON_CANCEL, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				//何もしない。
			}
		}));
		dialog.show(getSupportFragmentManager(), "CAMERA_CLOSE_DIALOG");
	}

	/**
	 * 画面を閉じる: stops the shooting, ends open capture, then closes the camera.
	 */
	private void close() {
		if (isBackFlg) {
			return;
		}
		// Set first, so every button and reply handler from here on ignores further input; the
		// blind view also covers the screen.
		isBackFlg = true;
		PhotoGateUtil.writeLog(LOG_TAG, "終了処理");
		setBlindViewVisibility(View.VISIBLE);

		// [切断>理由>アプリ内]
		TraceUtility.sendTraceCategoryWithEvent(this,
				TraceDefinition.GACategory.DISCONNECT,
				TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
				TraceDefinition.GALabel.DISCONNECT_DISCONNECT_APP.getString());
		// 蓄積したTraceをGAに送信
		TraceUtility.sendAllTrace(this);

		// Running sequences and the through loop are stopped before capture ends. The STOP_CAPTUER
		// reply with mode CLOSE then leads to closeCamera and, after Close, to finishActivity.
		stopSequenceExec();
		stopThrough();
		execTerminateCaptur(EXEC_METHOD_MODE.CLOSE, true);
	}

	/**
	 * カメラと切断する (別スレッド)
	 */
	private void closeCamera() {
		// Shares m_IsClosing with closeWithErrorDialog, so the SDK Close runs at most once per
		// screen.
		if (m_IsClosing) {
			return;
		}
		m_IsClosing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_FFIRSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");
				m_Handler.sendEmptyMessage(EVENTTYPE_CLOSE_END);
			}
		}).start();
	}

	/**
	 * カメラのエラー・切断: closes the session and shows the disconnect dialog, whose OK goes home.
	 */
	private void closeWithErrorDialog() {
		// Does nothing once a close or finish is under way, so several error events give only one
		// dialog.
		if (m_IsClosing || m_IsFinished) {
			return;
		}
		m_IsClosing = true;
		isBackFlg = true;
		setBlindViewVisibility(View.VISIBLE);
		m_Handler.removeMessages(EVENTTYPE_TIMER_ON);
		m_Handler.removeMessages(EVENTTYPE_LONG_SHOOT);
		stopThrough();

		/** エラーダイアログなのでUIスレッドで実行する */
		final Handler handler = new Handler();

		// The handler made above on the UI thread brings the dialog back from the closing thread.
		// Unlike closeCamera, this path ends in the dialog, not in EVENTTYPE_CLOSE_END.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_FFIRSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");

				handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorDialog();
					}
				});
			}
		}).start();
	}

	private void showErrorDialog() {
		// Skipped when the screen has already finished while Close ran. An earlier dialog still
		// showing is dismissed, so only one is up.
		if (m_IsFinished) {
			return;
		}
		if (m_ErrorDlg != null && m_ErrorDlg.getShowsDialog()) {
			m_ErrorDlg.dismiss();
		}
		m_ErrorDlg = new PopupDialog();
		m_ErrorDlg.setMessageId(R.string.M_MSG_WINDOW_CUTOFF);
		// Not cancelable, so only OK leaves, through memoryRelease and finishActivity.
		m_ErrorDlg.setCancelable(false);
		m_ErrorDlg.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
				R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				TraceUtility.sendTraceCategoryWithEvent(
						CameraControlActivity.this,
						TraceDefinition.GACategory.DISCONNECT,
						TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
						TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());
				memoryRelease();
			}
		}));
		m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
	}

	/**
	 * ホーム復帰処理: the home screen is below this one in the task.
	 */
	private void finishActivity() {
		PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理開始");
		// Runs only once; the close path, the error dialog's OK and memoryRelease all arrive here.
		if (m_IsFinished) {
			return;
		}
		m_IsFinished = true;
		isBackFlg = true;

		// All pending messages are dropped and the SDK's activity and handler are cleared before
		// the top menu is told and the screen finishes.
		m_Handler.removeCallbacksAndMessages(null);
		m_FFIRSDK.SetActivity(null);
		m_FFIRSDK.SetHandler(null);

		// トップメニューへ通知
		if (RemoteShooterUtil.m_TopMenuHandler != null) {
			RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
		}

		finish();
		PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理終了");
	}

	@Override
	public void memoryRelease() {
		// The MemoryReleaseInterface entry finishes the screen the same way as a normal close.
		finishActivity();
	}

	/**
	 * ScreenTitle の閉じるボタンは終了確認を出す
	 */
	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

		@Override
		public void didClickClose() {
			// The title's close button asks for the same confirmation as Back on the control
			// screen.
			showCloseDialog();
		}
	}
}
