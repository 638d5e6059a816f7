/*
 * Shows one camera setting value with left and right stepper buttons and an OK button, and
 * forwards each step to the host CameraControlActivity. Pressing a stepper starts a thread that
 * waits LONG_CLICK_TIME ms; if the finger is still down, it posts a long-press message to
 * mHandler, and otherwise the release sends a single step. The flags isTouchDown, isZooming and
 * isTouchZoom carry the press state between onTouch, that thread, handleMessage and
 * callBackZoomBtn. setProperty and setHeaderTitle must run before onCreateView, which reads them
 * to fill the header and the current value.
 */
package com.syreria.app.remoteshooter;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CameraSettingRingValueFragment extends Fragment implements
		View.OnClickListener, View.OnTouchListener, Handler.Callback {

	private static final String LOG_TAG = "CameraSettingRingValueFragment";

	/**
	 * The selected setting. Its propertyCode chooses among the shutter speed (53824), exposure
	 * (20487) and exposure correction (20496) step methods of the activity, and the update methods
	 * ignore values sent for any other code.
	 */
	public CameraControlActivity.PropertysProperty mProperty = null;
	private String mTitle = null;
	/**
	 * Held weakly so the fragment does not by itself keep the activity reachable; callers
	 * dereference mAct.get() directly.
	 */
	private WeakReference<CameraControlActivity> mAct = null;

	private TextView mHeaderText = null;
	private Button mBtnOK = null;
	private TextView mCurrentValueText = null;

	private ImageButton mRightSettingButton = null;
	private ImageButton mLeftSettingButton = null;

	/**
	 * Milliseconds the touch thread sleeps before it treats a press that is still held as a long
	 * press.
	 */
	private static final int LONG_CLICK_TIME = 200;
	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, so
	 * handleMessage runs there rather than on the timing thread.
	 */
	private Handler mHandler = new Handler(this);
	/**
	 * isExec is the screen lock flag behind setOnExec and isExec(); isTouchDown is true while a
	 * press is being timed; isZooming is true once that press became long; isTouchZoom records the
	 * button, 201 for right and 202 for left.
	 */
	private boolean isExec = false;
	private boolean isZooming = false;
	private boolean isTouchDown = false;
	private int isTouchZoom = 0;
	private final int ZOOM_WIDE = 1;
	private final int ZOOM_TILT = 0;

	/**
	 * Alpha values applied to the stepper buttons when they are enabled (opaque) or disabled (half
	 * transparent).
	 */
	private final float BUTTON_ACTIVITY_RATE = 1;
	private final float BUTTON_INACTIVITY_RATE = (float) 0.5;
	/**
	 * Child indices inside the activity's latThroughFooterLeft layout, whose
	 * CameraPropertyValueImageView already holds the formatted shutter speed and exposure text.
	 */
	private final int CURRENT_VALUE_INDEX_SHUTTER_SPEED_EX = 2;
	private final int CURRENT_VALUE_INDEX_PROPERTY_EXPOSURE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be a CameraControlActivity, otherwise it throws
		// ClassCastException.
		mAct = new WeakReference<CameraControlActivity>(
				(CameraControlActivity) getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_camerasetting_ringvalue, null);

		mHeaderText = (TextView) rootView.findViewById(R.id.txtValueHeader);
		mBtnOK = (Button) rootView.findViewById(R.id.ibtnOK);
		mCurrentValueText = (TextView) rootView
				.findViewById(R.id.txtCurrentValue);
		mLeftSettingButton = (ImageButton) rootView
				.findViewById(R.id.btnLeftSetting);
		mRightSettingButton = (ImageButton) rootView
				.findViewById(R.id.btnRightSetting);

		mBtnOK.setOnClickListener(this);

		mLeftSettingButton.setOnClickListener(this);
		mLeftSettingButton.setOnTouchListener(this);

		mRightSettingButton.setOnClickListener(this);
		mRightSettingButton.setOnTouchListener(this);

		// mTitle is whatever setHeaderTitle stored earlier, or null if it was never called.
		mHeaderText.setText(mTitle);

		setCurrentValue();

		return rootView;
	}

	/**
	 * 画面内の設定値を設定します。
	 * 
	 * @param propCode
	 *            設定のプロパティコード
	 * @param nowValue
	 *            設定値
	 */
	public void SetCurrentTextValue(int propCode, String nowValue) {

		// Both guards make calls that arrive before setProperty or before view creation do
		// nothing.
		if (mProperty == null) {
			return;
		}

		if (mCurrentValueText == null) {
			return;
		}

		if (mProperty.propertyCode == propCode) {
			mCurrentValueText.setText(nowValue);
		}
	}

	/**
	 * 露出補正設定値を変更します。
	 * 
	 * @param propCode
	 *            設定のプロパティコード
	 * @param nowValue
	 *            設定値
	 */
	public void SetCurrentExposureCorrectionValue(int propCode, int nowValue) {

		if (mProperty == null) {
			return;
		}

		if (mCurrentValueText == null) {
			return;
		}

		if (mProperty.propertyCode == propCode) {
			// For example, nowValue 1333 is shown as "+1 1/3".
			String currentValueText = createExposureCorrection((int) (nowValue));
			mCurrentValueText.setText(currentValueText);
		}
	}

	/**
	 * 現在値を表示します。
	 */
	private void setCurrentValue() {

		// The text is cleared first, so a fragment without a property shows an empty field.
		String currentValueText = "";
		mCurrentValueText.setText(currentValueText);

		if (mProperty == null) {
			return;
		}

		Long currentValue = this.mProperty.currentValue;

		switch (this.mProperty.propertyCode) {
		// 露出補正
		case 20496:
			// shortValue keeps the low 16 bits, which is enough for the ±5000 range that
			// createExposureCorrection understands.
			currentValueText = createExposureCorrection(currentValue.shortValue());
			break;

		// 露出
		case 20487:
			// Exposure and shutter speed are not formatted here; the text shown in the activity
			// footer at the matching index is copied instead.
			LinearLayout llv = (LinearLayout) mAct.get().findViewById(
					R.id.latThroughFooterLeft);
			CameraPropertyValueImageView iv = (CameraPropertyValueImageView) llv
					.getChildAt(CURRENT_VALUE_INDEX_PROPERTY_EXPOSURE);

			currentValueText = iv.getText();
			break;

		// シャッタースピード
		case 53824:
			LinearLayout llvs = (LinearLayout) mAct.get().findViewById(
					R.id.latThroughFooterLeft);
			CameraPropertyValueImageView ivs = (CameraPropertyValueImageView) llvs
					.getChildAt(CURRENT_VALUE_INDEX_SHUTTER_SPEED_EX);
			currentValueText = ivs.getText();

			break;

		default:
			currentValueText = "";
			break;
		}

		mCurrentValueText.setText(currentValueText);
	}

	/**
	 * 露出補正値(1/1000段単位)を表示文字列に変換します。
	 */
	private String createExposureCorrection(int corrValue) {

		String valueText = "";

		switch (corrValue) {
		case 0:
			valueText = "±0";
			break;
		case 1000:
			valueText = "+1";
			break;
		case 2000:
			valueText = "+2";
			break;
		case 3000:
			valueText = "+3";
			break;
		case 333:
			valueText = "+1/3";
			break;
		case 667:
			valueText = "+2/3";
			break;
		case 1333:
			valueText = "+1 1/3";
			break;
		case 1667:
			valueText = "+1 2/3";
			break;
		case 2333:
			valueText = "+2 1/3";
			break;
		case 2667:
			valueText = "+2 2/3";
			break;
		case 3333:
			valueText = "+3 1/3";
			break;
		case 3667:
			valueText = "+3 2/3";
			break;
		case 4000:
			valueText = "+4";
			break;
		case 4333:
			valueText = "+4 1/3";
			break;
		case 4667:
			valueText = "+4 2/3";
			break;
		case 5000:
			valueText = "+5";
			break;

		case -1000:
			valueText = "-1";
			break;
		case -2000:
			valueText = "-2";
			break;
		case -3000:
			valueText = "-3";
			break;
		case -333:
			valueText = "-1/3";
			break;
		case -667:
			valueText = "-2/3";
			break;
		case -1333:
			valueText = "-1 1/3";
			break;
		case -1667:
			valueText = "-1 2/3";
			break;
		case -2333:
			valueText = "-2 1/3";
			break;
		case -2667:
			valueText = "-2 2/3";
			break;
		case -3333:
			valueText = "-3 1/3";
			break;
		case -3667:
			valueText = "-3 2/3";
			break;
		case -4000:
			valueText = "-4";
			break;
		case -4333:
			valueText = "-4 1/3";
			break;
		case -4667:
			valueText = "-4 2/3";
			break;
		case -5000:
			valueText = "-5";
			break;
		default:
			break;
		}

		return valueText;
	}

	/**
	 * 各ボタンクリックします。<br>
	 * OKボタンタップ時に、前画面に戻ります。
	 */
	@Override
	public void onClick(View v) {

		// A second click while the lock is held is ignored. Only the OK button navigates, and the
		// steppers normally never get here because onTouch consumes their release.
		if (isExec) {
			return;
		}
		setOnExec(true);

		if (v.getId() == mBtnOK.getId()) {
			PhotoGateUtil.writeLog(LOG_TAG, "OKボタン押下");
			// 前の画面に戻る
			mAct.get().onHistoryBack();
		}
		// Clears the activity flag that every onTouch event sets.
		mAct.get().isNotExecPropertyChange = false;
	}

	/**
	 * ビューに反映するプロパティをセットします。
	 * 
	 * @param property
	 *            表示対象のプロパティ
	 */
	public void setProperty(CameraControlActivity.PropertysProperty property) {
		this.mProperty = property;
	}

	/**
	 * 設定のタイトルを設定します。
	 * 
	 * @param title
	 *            ヘッダーに指定するタイトル文字列
	 */
	public void setHeaderTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * セットされているプロパティコードを取得します。
	 * 
	 * @return プロパティコード(未設定の場合は -1)
	 */
	public int GetPropertyCode() {

		if (mProperty != null) {
			return mProperty.propertyCode;
		} else {
			return -1;
		}
	}

	/**
	 * 画面要素ロックの有無を設定します。<br>
	 * 
	 * @param exec
	 *            ロックする場合 true
	 */
	synchronized public void setOnExec(boolean exec) {
		PhotoGateUtil.writeLog(LOG_TAG, "ロック：" + exec);
		this.isExec = exec;
	}

	/**
	 * 画面要素ロックの有無を取得します。<br>
	 * 
	 * @return ロック中の場合 true
	 */
	synchronized public boolean isExec() {
		return this.isExec;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Set on every touch event and cleared again by onClick or setViewMode.
		mAct.get().isNotExecPropertyChange = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			PhotoGateUtil.writeLog(LOG_TAG, "onTouch Down");
			// 右設定ボタンが押された場合
			if (v.getId() == mRightSettingButton.getId()) {
				// A leftover isZooming from an earlier long press is treated as an inconsistent
				// state: the flags are reset and the lock released without timing this press.
				// Otherwise the thread sleeps 200 ms; if the release has not cleared isTouchDown
				// by then, it records 201 and posts message 101 for one forward step.
				new Thread() {
					@Override
					public void run() {

						if (isZooming) {
							PhotoGateUtil.writeLog(LOG_TAG, "状態管理エラー");
							isZooming = false;
							isTouchDown = false;
							setOnExec(false);
							return;
						}

						isTouchDown = true;
						try {
							sleep(LONG_CLICK_TIME);
						} catch (InterruptedException e) {
						}

						// 押され続けている場合は長押しとして処理する
						if (isTouchDown) {
							isZooming = true;
							isTouchDown = false;
							isTouchZoom = 201;
							Message msg = Message.obtain();
							msg.what = 101;
							mHandler.sendMessage(msg);
							setOnExec(true);
						}
						isTouchDown = false;
					}
				}.start();
			} else if (v.getId() == mLeftSettingButton.getId()) {
				// Mirror of the right-button thread, recording 202 and posting message 102 for one
				// backward step.
				new Thread() {
					@Override
					public void run() {
						if (isZooming) {
							PhotoGateUtil.writeLog(LOG_TAG, "状態管理エラー");
							isZooming = false;
							isTouchDown = false;
							setOnExec(false);
							return;
						}

						isTouchDown = true;
						try {
							sleep(LONG_CLICK_TIME);
						} catch (InterruptedException e) {
						}

						// 押され続けている場合は長押しとして処理する
						if (isTouchDown) {
							isZooming = true;
							isTouchDown = false;
							isTouchZoom = 202;
							Message msg = Message.obtain();
							msg.what = 102;
							mHandler.sendMessage(msg);
							setOnExec(true);
						}
						isTouchDown = false;
					}
				}.start();
			}
		} else if ((event.getAction() == MotionEvent.ACTION_CANCEL)
				|| (event.getAction() == MotionEvent.ACTION_UP)) {

			// 左設定ボタンが離された場合
			if (v.getId() == mLeftSettingButton.getId()) {
				// After a long press the release only returns the activity to STILL_WAIT. A
				// release within 200 ms clears isTouchDown, so the timing thread will not fire,
				// and sends one step instead.
				if (isZooming) {
					mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.STILL_WAIT, 0);
				} else {
					if (isTouchDown) {
						isTouchDown = false;

						// タッチ時操作(1段戻す)
						if (mProperty.propertyCode == 53824) {
							mAct.get().onClickShutterSpeedButton(0L);
						} else if (mProperty.propertyCode == 20487) {
							mAct.get().onClickExposureButton(0L);
						} else if (mProperty.propertyCode == 20496) {
							mAct.get()
									.onClickExposureCorrectionButton(0L);
						}
					} else {
						// ボタン解放チェックの場合
						setOnExec(false);
					}
				}
				isZooming = false;

				// Returning true for the release stops the button's own handling, so the pressed
				// state set on touch down must be cleared by hand and no click is performed.
				mLeftSettingButton.setPressed(false);
				setOnExec(false);
				return true;
			} else if (v.getId() == mRightSettingButton.getId()) {
				if (isZooming) {
					mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.STILL_WAIT, 0);
				} else {
					if (isTouchDown) {
						isTouchDown = false;

						// タッチ時操作(1段進める)
						if (mProperty.propertyCode == 53824) {
							mAct.get().onClickShutterSpeedButton(1L);
						} else if (mProperty.propertyCode == 20487) {
							mAct.get().onClickExposureButton(1L);
						} else if (mProperty.propertyCode == 20496) {
							mAct.get()
									.onClickExposureCorrectionButton(1L);
						}
					} else {
						// ボタン解放チェックの場合
						setOnExec(false);
					}
				}
				isZooming = false;

				mRightSettingButton.setPressed(false);

				setOnExec(false);
				return true;
			}
		}
		// Returning false on touch down lets the button show its pressed state and keep receiving
		// the gesture.
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs one step for the long press started by the timing thread: 101 steps forward with
		// 1L, 102 steps back with 0L.
		switch (msg.what) {
		// 右設定ボタン長押し
		case 101:
			if (mProperty.propertyCode == 53824) {
				mAct.get().onClickShutterSpeedButton(1L);
			} else if (mProperty.propertyCode == 20487) {
				mAct.get().onClickExposureButton(1L);
			} else if (mProperty.propertyCode == 20496) {
				mAct.get().onClickExposureCorrectionButton(1L);
			}
			break;
		// 左設定ボタン長押し
		case 102:
			if (mProperty.propertyCode == 53824) {
				mAct.get().onClickShutterSpeedButton(0L);
			} else if (mProperty.propertyCode == 20487) {
				mAct.get().onClickExposureButton(0L);
			} else if (mProperty.propertyCode == 20496) {
				mAct.get().onClickExposureCorrectionButton(0L);
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * 撮影画面のズームボタン操作にフック<br>
	 * 長押し中は設定値を1段ずつ変更する
	 * 
	 * @return 処理結果
	 */
	public boolean callBackZoomBtn() {
		// Maps isTouchZoom 202 to 102 (back) and 201 to 101 (forward). While a long press is
		// active it steps once in that direction and returns true; otherwise the activity's
		// doControlerFragmentCallBackZoomBtn decides the result.
		int zoom = 0;
		boolean ret = false;

		if (isTouchZoom == 202) {
			zoom = 102;
		} else if (isTouchZoom == 201) {
			zoom = 101;
		}

		if (this.isZooming == true) {

			if (mProperty.propertyCode == 53824) {
				if (zoom == 102) {
					mAct.get().onClickShutterSpeedButton(0L);
				} else if (zoom == 101) {
					mAct.get().onClickShutterSpeedButton(1L);
				}
			} else if (mProperty.propertyCode == 20487) {
				if (zoom == 102) {
					mAct.get().onClickExposureButton(0L);
				} else if (zoom == 101) {
					mAct.get().onClickExposureButton(1L);
				}
			} else if (mProperty.propertyCode == 20496) {
				if (zoom == 102) {
					mAct.get().onClickExposureCorrectionButton(0L);
				} else if (zoom == 101) {
					mAct.get().onClickExposureCorrectionButton(1L);
				}
			}
			ret = true;
		} else {
			ret = mAct.get().doControlerFragmentCallBackZoomBtn();
		}
		return ret;
	}

	/**
	 * 画面状態を指定して、画面要素の属性を変更します。<br>
	 * 
	 * @param mode
	 *            画面状態
	 * @param param
	 *            状態によって必要なパラメータ
	 */
	public void setViewMode(CameraControlActivity.VIEW_MODE mode, int param) {

		// Does nothing until an activity and a property are present. The activity flag is held
		// true while the buttons change and then cleared.
		if ((mAct == null) || (mProperty == null)) {
			return;
		}

		// 画面状態反映時に、field変化させない。
		mAct.get().isNotExecPropertyChange = true;
		switch (mode) {

		// 画面要素ロック解除
		case ENABLED:
			setEnabledView(param);
			break;

		// 画面要素ロック
		case DESABLED:
			setDeabledView(param);
			break;
		case ZOOMING:
			setZoomingView(param);
			break;
		case STILL_WAIT:
		case MOVE_WAIT:
			setStillWaitView();
			break;

		default:
			break;
		}
		mAct.get().isNotExecPropertyChange = false;
	}

	/**
	 * 画面要素属性を有効に変更します
	 * 
	 * @param param
	 *            コントロール設定パラメータ
	 */
	private void setEnabledView(int param) {
		this.mBtnOK.setEnabled(true);
		this.mRightSettingButton.setEnabled(true);
		this.mRightSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);

		this.mLeftSettingButton.setEnabled(true);
		this.mLeftSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);
	}

	/**
	 * 画面要素属性を無効に変更します<br>
	 * 
	 * @param param
	 *            コントロール設定パラメータ
	 */
	private void setDeabledView(int param) {
		this.mBtnOK.setEnabled(false);

		this.mRightSettingButton.setEnabled(false);
		this.mRightSettingButton.setAlpha(BUTTON_INACTIVITY_RATE);

		this.mLeftSettingButton.setEnabled(false);
		this.mLeftSettingButton.setAlpha(BUTTON_INACTIVITY_RATE);
	}

	/**
	 * 画面要素属性をズーム制御中に変更します
	 * 
	 * @param param
	 *            コントロール設定パラメータ
	 */
	private void setZoomingView(int param) {
		this.mBtnOK.setEnabled(false);

		// Param 2 leaves only the left stepper enabled and 3 only the right; any other value
		// disables both, and OK is always disabled.
		if (param == 2) {
			this.mLeftSettingButton.setEnabled(true);
			this.mLeftSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);
		} else {
			this.mLeftSettingButton.setEnabled(false);
			this.mLeftSettingButton.setAlpha(BUTTON_INACTIVITY_RATE);
		}

		if (param == 3) {
			this.mRightSettingButton.setEnabled(true);
			this.mRightSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);
		} else {
			this.mRightSettingButton.setEnabled(false);
			this.mRightSettingButton.setAlpha(BUTTON_INACTIVITY_RATE);
		}
	}

	/**
	 * 画面要素属性をリリース時状態に変更します<br>
	 */
	private void setStillWaitView() {
		// Used for both STILL_WAIT and MOVE_WAIT; re-enables OK and both steppers at full opacity.
		this.mBtnOK.setEnabled(true);

		this.mLeftSettingButton.setEnabled(true);
		this.mLeftSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);

		this.mRightSettingButton.setEnabled(true);
		this.mRightSettingButton.setAlpha(BUTTON_ACTIVITY_RATE);
	}

}
