/*
 * Drives a camera remote-control panel: a shutter button, an in-camera playback button, a
 * still/movie toggle, four ring buttons (a 1x and a 2x on each side) and a horizontally scrolling
 * row of property buttons, forwarding each action to the hosting CameraControlActivity held
 * through a weak reference. The activity pushes panel states in through setViewMode, which picks
 * one of the set...View methods to enable, disable and dim the controls. Ring buttons tell a tap
 * from a hold: a background thread waits LONG_CLICK_TIME, and if the finger is still down it posts
 * a start event to mHandler, whose handleMessage calls the activity; ACTION_UP then either stops
 * the hold or performs a single step. The isOnExec flag blocks new clicks and touch-downs until a
 * tap path or a state method clears it. setProperty and setZoomProperty must be called before the
 * view is created, because onCreateView builds the property row and the ring-button visibility
 * from them.
 */
package com.syreria.app.remoteshooter;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.component.BottomConnectView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ControlerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, Handler.Callback{
	private final static String LOG_TAG = "ControlerFragment";
	/**
	 * ズーム速度・方向定数
	 */
	private final int ZOOM_SPEED_x1 = 0;
	/**
	 * Speed values passed to the activity's zoom calls: ZOOM_SPEED_x1 (0) for the inner 1x buttons
	 * and this one (1) for the outer 2x buttons.
	 */
	private final int ZOOM_SPEED_x2 = 1;
	/**
	 * Direction values: the left buttons send ZOOM_WIDE (1) and the right buttons send ZOOM_TILT
	 * (0) to onClickZoomButton and onClickZoomStart.
	 */
	private final int ZOOM_WIDE = 1;
	private final int ZOOM_TILT = 0;
	/** EVENT CORD */
	public static final int EVENT_ZOOM_RIGHT_X2 = 100;
	/**
	 * Message.what codes posted by the hold threads and handled in handleMessage;
	 * EVENT_ZOOM_RIGHT_X2 (100) above follows the same scheme, and EVENT_ZOOM_STOP ends a running
	 * hold.
	 */
	public static final int EVENT_ZOOM_RIGHT_X1 = 101;
	public static final int EVENT_ZOOM_LEFT_X1 = 102;
	public static final int EVENT_ZOOM_LEFT_X2 = 103;
	public static final int EVENT_ZOOM_STOP = 104;

	/**
	 * Values stored in isTouchZoom to record which button started the current hold;
	 * callBackZoomBtn maps them back to the matching EVENT code, and TAP_ZOOM_NONE means no hold
	 * is being tracked.
	 */
	public static final int TAP_ZOOM_RIGHT_X2 = 200;
	public static final int TAP_ZOOM_RIGHT_X1 = 201;
	public static final int TAP_ZOOM_LEFT_X1 = 202;
	public static final int TAP_ZOOM_LEFT_X2 = 203;
	public static final int TAP_ZOOM_NONE = 204;
	/** ONTOUCH TIME(ms) */
	private static final int LONG_CLICK_TIME = 200;

	/** ボタン有効・無効化*/
	private final float BUTTON_ACTIVITY_RATE = (float)1.0;
	/**
	 * Alpha used to dim disabled controls; BUTTON_ACTIVITY_RATE (1.0) restores full opacity.
	 */
	private final float BUTTON_INACTIVITY_RATE = (float)0.5;
	/**
	 * Fraction of the screen width used as the gap between slide-menu buttons; see
	 * setSlideMenuItem.
	 */
	private final float SLIDE_MENU_PADDING_RATE = (float)0.067;
	/** 親Activity保持 */
	private WeakReference<CameraControlActivity> mAct = null;

	/** フラグメントコンポーネント*/
	private ImageButton mReleaseButton = null; /** シャッターボタン */
	private ImageButton mPlayImageButton = null; /** カメラ内閲覧ボタン */
	private ImageButton mChangeModeButton = null; /** 静止画・動画切り替えボタン */
	private ImageButton mZoomRingLeft2XButton = null; /**　ズームアウトボタン */
	private ImageButton mZoomRingLeft1XButton = null; /** ズームアウトボタン */
	private ImageButton mZoomRingRight1XButton = null; /** ズームインボタン */
	private ImageButton mZoomRingRight2XButton = null; /** ズームインボタン */
	/**
	 * Label shown and hidden together with the four ring buttons in ShowZoomButton.
	 */
	private TextView mRingModeTxt = null;
	private LinearLayout mViewPropertyList = null; /** ズームバー以外のボタン一覧 */
	/**
	 * Scroll container around mViewPropertyList; its scroll bar is hidden, and it is scrolled back
	 * to x = 0 each time the row is rebuilt.
	 */
	private HorizontalScrollView mScvPropertyList = null;

	/**
	 * Selects what the ring buttons change: continuous zoom in ZOOM, otherwise single steps of
	 * exposure, exposure correction or shutter speed.
	 */
	private RingModeFragment.RING_MODE mRingMode = RingModeFragment.RING_MODE.ZOOM; /**リングモード定義*/
	/**
	 * Set by the hold threads and by onSetZoomStart, and cleared by ACTION_UP, EVENT_ZOOM_STOP and
	 * onSetZoomStop. A new press while it is true stops the hold instead of starting another.
	 */
	private boolean isZooming = false; /**ズーム動作フラグ 押し続けボタン用*/
	/**
	 * Still/movie mode, flipped by the toggle button, set by setShootingMode and by message 200,
	 * and read when the shutter is released.
	 */
	private SlideSwitch.SHOOTING_MODE mShootingMode = SlideSwitch.SHOOTING_MODE.STILL; /** カメラモード */
	private boolean isViewing = false; /**View有効・無効フラグ */
	private CameraControlActivity.VERSION_MODE mVersion = null;
	/**
	 * Records which side's ring buttons are blocked by zoom limits; changeZoomBtnEnable maintains
	 * it, and the wait and movie states consult it when they re-enable ring buttons.
	 */
	private ZOOM_DISABLED mZoomDisabled = ZOOM_DISABLED.ALL_ENABLED;
	/**
	 * While true, changeZoomBtnEnable applies its enable and alpha changes to the buttons. The
	 * wait and movie states set it true and the busy states set it false, so limit updates
	 * arriving mid-operation only change mZoomDisabled.
	 */
	private boolean mZoomDisabledFlg = true;
	/**
	 * Built with this fragment as its callback, so messages posted from the hold threads run
	 * handleMessage on the looper of the thread that constructed the fragment, not on the hold
	 * thread.
	 */
	private Handler mHandler = new Handler(this);
	private boolean isOnCreate = false;
	/**
	 * Set by a hold thread while it waits LONG_CLICK_TIME; ACTION_UP clears it on a short tap,
	 * which tells the thread not to start a hold.
	 */
	private boolean isTouchDown = false;
	/**
	 * Holds one of the TAP_ZOOM codes; set when a hold begins and read by callBackZoomBtn to
	 * repeat the step for the held button.
	 */
	private int isTouchZoom = 0;
	/**
	 * Busy flag gating onClick and onTouch. It is set on each accepted click, touch-down and
	 * touch-up, and cleared through setOnExec(false) by some tap paths and by the enabled, wait
	 * and movie-on states.
	 */
	private boolean isOnExec = false;
	/**
	 * True between an accepted ACTION_DOWN and its ACTION_UP; it lets that UP pass the isOnExec
	 * gate that the DOWN itself raised.
	 */
	private boolean isOnTouch = false;

	/**
	 * Camera properties from setProperty; setSlideMenuItem turns the enabled ones that have a
	 * value list and a known property code into menu buttons.
	 */
	private java.util.List<CameraControlActivity.PropertysProperty> mProperty = null;

	/**
	 * Set by setZoomProperty; ShowZoomButton shows the label and ring buttons only when it is
	 * true.
	 */
	private boolean isZoomProperty = false;

	//ボタンステータス一覧
	/**
	 * ズームボタンの有効・無効状態
	 */
	private enum ZOOM_DISABLED{
		/**
		 * In the state methods, RIGHT_DISABLED skips re-enabling the left pair and LEFT_DISABLED
		 * skips re-enabling the right pair; changeZoomBtnEnable moves between the four values.
		 */
		ALL_ENABLED,	//右左共に有効な時
		RIGHT_DISABLED, //右のみ有効な時
		LEFT_DISABLED, //左のみ有効な時
		ALL_DISABLED, //右左共に無効な時
	}

	/**
	 * ボタンEVENT送信用Handlerを取得
	 * @return　ボタンイベント送信Hnadler
	 */
	public Handler getControlHandler(){
		// Lets the activity post message 200 (a shooting-mode change carrying a serialized
		// "shootMode"), which handleMessage then processes.
		return mHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast requires the host to be a CameraControlActivity; it is held weakly, and every
		// later mAct.get() call assumes the fragment is still attached.
		super.onCreate(savedInstanceState);
		// 呼出元のCameraControl Activity保持
		mAct = new WeakReference<CameraControlActivity>((CameraControlActivity)getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_controler, null);
		//バージョン情報を取得
		Bundle args = getArguments();
		// Requires an arguments Bundle holding a serializable "version"; the value is kept in
		// mVersion.
		mVersion = (CameraControlActivity.VERSION_MODE)args.getSerializable("version");

		// フラグメントコンポーネント取得
		mReleaseButton = (ImageButton)rootView.findViewById(R.id.ibtnRelease); /** シャッターボタン */
		mPlayImageButton = (ImageButton)rootView.findViewById(R.id.ibtnPlayImage);
		mChangeModeButton = (ImageButton)rootView.findViewById(R.id.ibtnChangeMode);
		mZoomRingLeft2XButton = (ImageButton)rootView.findViewById(R.id.ibtnZoomRingLeft2X);
		mZoomRingLeft1XButton = (ImageButton)rootView.findViewById(R.id.ibtnZoomRingLeft1X);
		mZoomRingRight1XButton = (ImageButton)rootView.findViewById(R.id.ibtnZoomRingRight1X);
		mZoomRingRight2XButton = (ImageButton)rootView.findViewById(R.id.ibtnZoomRingRight2X);
		mRingModeTxt = (TextView)rootView.findViewById(R.id.txtZoom);

		mViewPropertyList = (LinearLayout)rootView.findViewById(R.id.viewPropertyList);
		mScvPropertyList = (HorizontalScrollView)rootView.findViewById(R.id.scvPropertyList);
		// Hides the row's scroll bar; the row is still scrollable by touch.
		mScvPropertyList.setHorizontalScrollBarEnabled(false);
		//プロパティの下に表示する、接続端末名、接続先SSID
		BottomConnectView vBottomView = (BottomConnectView)rootView.findViewById(R.id.bottomView);
		vBottomView.setPhoneName(PhotoGateUtil.getName());
		vBottomView.setCameraSsid(PhotoGateUtil.getCameraSSID());

		// All controls start disabled and dimmed until the activity pushes a state through
		// setViewMode.
		setDeabledView();

		//ボタンイベント登録
		mReleaseButton.setOnTouchListener(this);
		// The shutter gets only a touch listener, so it acts on ACTION_UP. The ring buttons get
		// both listeners, but onClick ignores them and onTouch does the work.
		mPlayImageButton.setOnClickListener(this);
		mChangeModeButton.setOnClickListener(this);
		mZoomRingLeft2XButton.setOnClickListener(this);
		mZoomRingLeft1XButton.setOnClickListener(this);
		mZoomRingRight1XButton.setOnClickListener(this);
		mZoomRingRight2XButton.setOnClickListener(this);
		mZoomRingLeft2XButton.setOnTouchListener(this);
		mZoomRingLeft1XButton.setOnTouchListener(this);
		mZoomRingRight1XButton.setOnTouchListener(this);
		mZoomRingRight2XButton.setOnTouchListener(this);

		isOnCreate = true;

		// Builds the property row from mProperty and sets ring-button visibility from
		// isZoomProperty, so setProperty and setZoomProperty must already have been called.
		setSlideMenuItem();
		ShowZoomButton();

		//カメラ内閲覧ボタン画像取得
		Bitmap resource = mAct.get().GetPlayImageButtonImage();
		// Uses the activity's playback image when one is available; otherwise the layout's own
		// image stays.
		if(resource != null) mPlayImageButton.setImageBitmap(resource);
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		isViewing = true;

		//モード切り替えボタン
		if(mAct.get().getShowChangeMode()){
			// Re-checked on every resume because the activity decides whether the mode toggle is
			// offered.
			mChangeModeButton.setVisibility(View.VISIBLE);
		}else{
			mChangeModeButton.setVisibility(View.INVISIBLE);
		}

		// Refreshes the toggle icon and disables everything, then hands the activity its own
		// current mViewMode so the panel returns to the activity's state rather than staying
		// disabled.
		changeShootingMode(mShootingMode);
		setViewMode(CameraControlActivity.VIEW_MODE.DESABLED, 0);
		//S1ロック有効化
		mAct.get().setS1LockEnable(true);
		mAct.get().setViewMode(mAct.get().mViewMode, 0);
	}

	@Override
	public void onPause(){
		super.onPause();
		isViewing = false;
	}


	@Override
	public void onStop(){
		super.onStop();
		isViewing = false;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		// Drops every listener, including those on the slide-menu buttons, so the detached views
		// no longer call into this fragment.
		mReleaseButton.setOnTouchListener(null);
		mPlayImageButton.setOnClickListener(null);
		mChangeModeButton.setOnClickListener(null);
		mZoomRingLeft2XButton.setOnClickListener(null);
		mZoomRingLeft1XButton.setOnClickListener(null);
		mZoomRingRight1XButton.setOnClickListener(null);
		mZoomRingRight2XButton.setOnClickListener(null);
		mZoomRingLeft2XButton.setOnTouchListener(null);
		mZoomRingLeft1XButton.setOnTouchListener(null);
		mZoomRingRight1XButton.setOnTouchListener(null);
		mZoomRingRight2XButton.setOnTouchListener(null);
		mZoomRingLeft2XButton.setOnLongClickListener(null);
		mZoomRingLeft1XButton.setOnLongClickListener(null);
		mZoomRingRight1XButton.setOnLongClickListener(null);
		mZoomRingRight2XButton.setOnLongClickListener(null);
		if(mViewPropertyList != null){
			int iCount = mViewPropertyList.getChildCount();
			for(int i = 0;i < iCount; i++){
				mViewPropertyList.getChildAt(i).setOnClickListener(null);
			}
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		//処理実行中は処理なし
		if(isOnExec){
			// Rejects the click while an earlier action is still marked as running. The flag
			// raised below is not cleared in this method; a later state method or tap path clears
			// it.
			PhotoGateUtil.writeLog(LOG_TAG, "onClick処理キャンセル");
			return;
		}
		//アプリ終了時は処理なし
		if(mAct.get().isBackFlg){
			// Input is ignored once the activity has started closing.
			return;
		}
		//処理実行中に切り替え
		setOnExec(true);
		// Raised for the duration of the click handling and lowered at the end.
		mAct.get().isNotExecPropertyChange = true;
		// Exact class comparison, so only RemoteSlideMenuButton itself counts as a menu button;
		// its stored property code is forwarded to the activity.
		if(v.getClass() == RemoteSlideMenuButton.class){
			RemoteSlideMenuButton vButton =(RemoteSlideMenuButton)v;
			mAct.get().onClickSlideMenuButton(vButton.getPropertyCode());
		}
		else if(v.getId() == mPlayImageButton.getId()){
			PhotoGateUtil.writeLog(LOG_TAG, "カメラ内閲覧ボタン押下");
			TraceUtility.storeTrace(mAct.get(), TraceDefinition.GACategory.REMOTE, TraceDefinition.GAAction.REMOTE_PLAY);
			// Covers the screen with the activity's blind view, then leaves for in-camera viewing
			// through transitionCameraView.
			mAct.get().setBlindViewVisibility(View.VISIBLE);
			transitionCameraView();
		}
		else if(v.getId() == mChangeModeButton.getId()){
			// The toggle stays disabled and dimmed until a state method re-enables it, so a second
			// tap cannot queue another switch. For example, STILL becomes MOVE and
			// onChangeShootingMode(MOVE) is sent.
			mChangeModeButton.setEnabled(false);
			mChangeModeButton.setAlpha(0.5f);
			if(mShootingMode == SlideSwitch.SHOOTING_MODE.STILL){
				mShootingMode = SlideSwitch.SHOOTING_MODE.MOVE;
			}else if(mShootingMode == SlideSwitch.SHOOTING_MODE.MOVE){
				mShootingMode = SlideSwitch.SHOOTING_MODE.STILL;
			}
			mAct.get().onChangeShootingMode(mShootingMode);
		}
		else if(v.getId() == mZoomRingLeft2XButton.getId()){
			//押し続けボタンはonTouchで処理
		}
		else if(v.getId() == mZoomRingLeft1XButton.getId()){
			//押し続けボタンはonTouchで処理
		}
		else if(v.getId() == mZoomRingRight1XButton.getId()){
			//押し続けボタンはonTouchで処理
		}
		else if(v.getId() == mZoomRingRight2XButton.getId()){
			//押し続けボタンはonTouchで処理
		}
		else{
		}

		mAct.get().isNotExecPropertyChange = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		//アプリ終了時は処理なし
		if(mAct.get().isBackFlg){
			// Returning false leaves the event to the view's default handling.
			return false;
		}
		// The return value decides whether the button's own touch handling runs: false lets it run
		// (pressed state, click), true consumes the event. An accepted DOWN returns false, so the
		// button still shows as pressed.
		boolean isEvent = false;
		mAct.get().isNotExecPropertyChange = true;
		//押下
		if(event.getAction() == MotionEvent.ACTION_DOWN ){
			PhotoGateUtil.writeLog(LOG_TAG, "onTouch Down");
			//処理実行中は処理なし
			if(isOnExec){
				PhotoGateUtil.writeLog(LOG_TAG, "onTouch Down処理キャンセル");
				return true;
			}
			//処理実行中に切り替え
			setOnExec(true);
			//タッチ中
			isOnTouch = true;
			PhotoGateUtil.writeLog(LOG_TAG, "onTouch Down");
			if(v.getId() == mReleaseButton.getId()){
				// Dims the shutter while it is held; the capture itself happens on ACTION_UP.
				mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
			}
			else if(v.getClass() == RemoteSlideMenuButton.class){
				v.setAlpha(BUTTON_INACTIVITY_RATE);
			}
			else if(v.getId() == mZoomRingRight2XButton.getId()){
				// Tap-or-hold detection runs on a new thread so the wait does not block the thread
				// delivering touch events.
				setTraceInfo(mRingMode);
				// If a hold is already running, this press stops it by posting EVENT_ZOOM_STOP.
				// Otherwise the thread sets isTouchDown, sleeps 200 ms and, if ACTION_UP has not
				// cleared isTouchDown by then, marks the hold, records TAP_ZOOM_RIGHT_X2 and posts
				// EVENT_ZOOM_RIGHT_X2. Example: a 120 ms tap clears isTouchDown first, so the
				// thread posts nothing.
				new Thread(){
					public void run(){
						if(isZooming){
							//ズーム処理を停止
							Message message = Message.obtain();
							message.what = EVENT_ZOOM_STOP;
							mHandler.sendMessage(message);

							mZoomDisabledFlg = true;
							isZooming = false;
							isTouchDown = false;

						}else{
							isTouchDown = true;
							try{
								// An interrupt only ends the wait early; the isTouchDown check
								// below still decides the outcome.
								Thread.sleep(LONG_CLICK_TIME);
							}catch(InterruptedException e){

							}
							if(isTouchDown){
								isZooming = true;
								isTouchDown = false;
								isTouchZoom = TAP_ZOOM_RIGHT_X2;
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_RIGHT_X2;
								mHandler.sendMessage(message);
							}
							// Cleared in both outcomes so the next press starts from a known
							// state.
							isTouchDown = false;
						}
					}
				}.start();
			}
			else if(v.getId() == mZoomRingRight1XButton.getId()){
				// Uses the same tap-or-hold scheme as the 2x button. In a non-ZOOM ring mode, a
				// press during a hold only logs instead of posting a stop, while the flags below
				// still end the hold.
				setTraceInfo(mRingMode);
				new Thread(){
					public void run(){
						if(isZooming){
							//ズーム処理を停止
							if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_STOP;
								mHandler.sendMessage(message);
							} else {
								PhotoGateUtil.writeLog(LOG_TAG, "状態管理エラー");
							}

							mZoomDisabledFlg = true;
							isZooming = false;
							isTouchDown = false;
						}else{
							isTouchDown = true;
							try{
								Thread.sleep(LONG_CLICK_TIME);
							}catch(InterruptedException e){

							}
							if(isTouchDown){
								isZooming = true;
								isTouchDown = false;
								isTouchZoom = TAP_ZOOM_RIGHT_X1;
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_RIGHT_X1;
								mHandler.sendMessage(message);
							}
							isTouchDown = false;
						}
					}
				}.start();
			}
			else if(v.getId() == mZoomRingLeft1XButton.getId()){
				// Mirrors the right 1x handling for the left side, posting EVENT_ZOOM_LEFT_X1 when
				// the hold begins.
				setTraceInfo(mRingMode);
				new Thread(){
					public void run(){
						if(isZooming){
							//ズーム処理を停止
							if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_STOP;
								mHandler.sendMessage(message);
							} else {
								PhotoGateUtil.writeLog(LOG_TAG, "状態管理エラー");
							}

							mZoomDisabledFlg = true;
							isZooming = false;
							isTouchDown = false;
						}else{
							isTouchDown = true;
							try{
								Thread.sleep(LONG_CLICK_TIME);
							}catch(InterruptedException e){

							}
							if(isTouchDown){
								isZooming = true;
								isTouchDown = false;
								isTouchZoom = TAP_ZOOM_LEFT_X1;
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_LEFT_X1;
								mHandler.sendMessage(message);
							}
							isTouchDown = false;
						}
					}
				}.start();
			}
			else if(v.getId() == mZoomRingLeft2XButton.getId()){
				// Mirrors the right 2x handling, posting EVENT_ZOOM_LEFT_X2; its stop message is
				// posted in any ring mode.
				setTraceInfo(mRingMode);
				new Thread(){
					public void run(){
						if(isZooming){
							//ズーム処理を停止
							Message message = Message.obtain();
							message.what = EVENT_ZOOM_STOP;
							mHandler.sendMessage(message);

							mZoomDisabledFlg = true;
							isZooming = false;
							isTouchDown = false;
						}else{
							isTouchDown = true;
							try{
								Thread.sleep(LONG_CLICK_TIME);
							}catch(InterruptedException e){

							}
							if(isTouchDown){
								isZooming = true;
								isTouchDown = false;
								isTouchZoom = TAP_ZOOM_LEFT_X2;
								Message message = Message.obtain();
								message.what = EVENT_ZOOM_LEFT_X2;
								mHandler.sendMessage(message);
							}
							isTouchDown = false;
						}
					}
				}.start();
			}
			else{
				isEvent = false;
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP ){
			//処理実行中は処理なし
			if(isOnExec && !isOnTouch){
				PhotoGateUtil.writeLog(LOG_TAG, "onTouch UP処理キャンセル");
				return true;
			}
			//処理実行中に切り替え
			setOnExec(true);
			PhotoGateUtil.writeLog(LOG_TAG, "onTouch UP処理");
			// True consumes the UP, so the button's own click and unpress handling never run. That
			// is why each branch calls setPressed(false) itself and why the shutter fires here
			// instead of in onClick.
			isEvent = true;
			if(v.getId() == mReleaseButton.getId()){
				mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);

				TraceDefinition.GAAction action;
				// Still mode fires the release and movie mode calls onClickMovieButton(false).
				// Either way the shot is traced, with an extra trace when
				// getCurrentShutterTypeValue() is 1, and then the radio intensity is recorded.
				if(mShootingMode == SlideSwitch.SHOOTING_MODE.STILL){
					mAct.get().onClickReleaseButton();
					mReleaseButton.setPressed(false);
					if(mAct.get().getCurrentShutterTypeValue() == 1L) {
						// 電子シャッターONの時
						TraceUtility.storeTrace(mAct.get(), TraceDefinition.GACategory.REMOTE,
								TraceDefinition.GAAction.REMOTE_ELECTRONIC_SHUTTER_ON);
					}
					action = TraceDefinition.GAAction.REMOTE_TAKEN_PICTURE;
				} else {
					mAct.get().onClickMovieButton(false);
					mReleaseButton.setPressed(false);
					action = TraceDefinition.GAAction.REMOTE_TAKEN_MOVIE;
				}

				TraceUtility.storeTrace(mAct.get(), TraceDefinition.GACategory.REMOTE,
						action);
				// 電波強さ情報を収集
				TraceUtility.setRadioIntensity(mAct.get());
			}
			else if(v.getClass() == RemoteSlideMenuButton.class){
				v.setAlpha(BUTTON_ACTIVITY_RATE);
				// False lets the menu button's own handling finish the tap, which delivers it to
				// onClick.
				isEvent = false;
			}
			else if(v.getId() == mZoomRingLeft2XButton.getId()){
				//クリック
				if(isZooming){
					//ズームを停止
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						// An UP during a running hold ends it; the activity's stop call is made
						// only in ZOOM mode.
						mAct.get().onClickZoomStop();
						isTouchZoom = TAP_ZOOM_NONE;
					}
					mZoomDisabledFlg = true;
				}
				else if(isTouchDown){
					// A tap: clearing isTouchDown before the hold thread wakes stops it from
					// starting a hold, and one 2x wide zoom step is sent instead.
					isTouchDown = false;
					//カーソルを移動
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						mAct.get().onClickZoomButton(ZOOM_SPEED_x2, ZOOM_WIDE);
						isTouchZoom = TAP_ZOOM_NONE;
					}
					setOnExec(false);
				}
				//クリック（カーソル移動）
				else{
					// Neither a hold nor a pending tap, for example the stop press whose DOWN
					// already posted EVENT_ZOOM_STOP, so only the busy flag is cleared.
					setOnExec(false);
				}
				// Cleared on every UP so the next DOWN counts as a fresh press and not as a stop.
				isZooming = false;
				mZoomRingLeft2XButton.setPressed(false);
			}
			else if(v.getId() == mZoomRingLeft1XButton.getId()){
				// For the 1x buttons, a hold stopped in a non-ZOOM ring mode returns the panel to
				// STILL_WAIT through the activity. A tap performs one step of the current ring
				// mode, where 0 is the left direction.
				if(isZooming){
					//ズームを停止
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						mAct.get().onClickZoomStop();
						isTouchZoom = TAP_ZOOM_NONE;
					} else {
						mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.STILL_WAIT, 0);
					}
					mZoomDisabledFlg = true;
				}
				else if(isTouchDown){
					isTouchDown = false;
					//カーソルを移動
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM)mAct.get().onClickZoomButton(ZOOM_SPEED_x1, ZOOM_WIDE);
					else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE)mAct.get().onClickExposureButton(0);
					else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE_CORRECTION)mAct.get().onClickExposureCorrectionButton(0);
					else if(mRingMode == RingModeFragment.RING_MODE.SHUTTER_SPEED)mAct.get().onClickShutterSpeedButton(0);
					// This tap path leaves isOnExec set; it is cleared when the activity next
					// pushes a state whose method calls setOnExec(false).
					isTouchZoom = TAP_ZOOM_NONE;
				}
				else{
					setOnExec(false);
				}
				isZooming = false;
				mZoomRingLeft1XButton.setPressed(false);
			}
			else if(v.getId() == mZoomRingRight1XButton.getId()){
				// Right-side counterpart of the left 1x handling, with 1 as the step direction and
				// ZOOM_TILT for a zoom tap.
				if(isZooming){
					//ズームを停止
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						mAct.get().onClickZoomStop();
						isTouchZoom = TAP_ZOOM_NONE;
					} else {
						mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.STILL_WAIT, 0);
					}
					mZoomDisabledFlg = true;
				}
				else if(isTouchDown){
					isTouchDown = false;
					//カーソルを移動
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM)mAct.get().onClickZoomButton(ZOOM_SPEED_x1, ZOOM_TILT);
					else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE)mAct.get().onClickExposureButton(1);
					else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE_CORRECTION)mAct.get().onClickExposureCorrectionButton(1);
					else if(mRingMode == RingModeFragment.RING_MODE.SHUTTER_SPEED)mAct.get().onClickShutterSpeedButton(1);
					isTouchZoom = TAP_ZOOM_NONE;
				}
				else{
					setOnExec(false);
				}
				isZooming = false;
				mZoomRingRight1XButton.setPressed(false);
			}
			else if(v.getId() == mZoomRingRight2XButton.getId()){
				// Right counterpart of the left 2x handling; a tap zooms one 2x step with
				// ZOOM_TILT.
				if(isZooming){
					//ズームを停止
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						mAct.get().onClickZoomStop();
						isTouchZoom = TAP_ZOOM_NONE;
					}
					mZoomDisabledFlg = true;
				}
				else if(isTouchDown){
					isTouchDown = false;
					//カーソルを移動
					if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
						mAct.get().onClickZoomButton(ZOOM_SPEED_x2, ZOOM_TILT);
						isTouchZoom = TAP_ZOOM_NONE;
					}
					setOnExec(false);
				}
				//クリック（カーソル移動）
				else{
					setOnExec(false);
				}
				isZooming = false;
				mZoomRingRight2XButton.setPressed(false);
			}
			else{
				isEvent = false;
			}
			// Ends the touch begun by the accepted DOWN, so a later stray UP is rejected while
			// busy.
			isOnTouch = false;
		}
		else{
			isEvent = false;
		}
		mAct.get().isNotExecPropertyChange = false;
		return isEvent;
	}

	/**
	 * 操作可/不可を設定
	 * @param vMode 制御モード
	 * @param zoomIndex ズーム中・動画撮影中の対象ボタン番号
	 */
	public void setViewMode(CameraControlActivity.VIEW_MODE vMode, int zoomIndex){

		// Raised while the controls are reconfigured and lowered afterwards. zoomIndex is passed
		// to MOVE_ON and ZOOMING, but only setZoomingView reads it.
		mAct.get().isNotExecPropertyChange = true;
		switch(vMode){
			case ENABLED:	//全部操作可
				setEnabledView();
				break;
			case DESABLED:	//全部操作不可
				setDeabledView();
				break;
			case STILL_WAIT: //静止画待機中
				setStillWaitView();
				break;
			case STILL_ON: //静止画シーケンス中
				setStillOnView();
				break;
			case STILL_PREVIEW: //静止画Preview中
				setStillPreview();
				break;
			case MOVE_WAIT: //動画待機中
				setMoveWaitView();
				break;
			case MOVE_ON: //動画シーケンス中
				setMoveOnView(zoomIndex);
				break;
			case ZOOMING: //ズーム実行中
				setZoomingView(zoomIndex);
				break;
			case LONG_SHOOT: //レリーズモードが2秒以上の撮影
				setLongShootingView();
				break;
			case TIMER_WAIT: //セルフタイマー待機中
				setTimerWaitView();
				break;
			case TIMER_ON: //セルフタイマー撮影中
				setTimerOnView();
				break;
			case AF_EXEC: //AF実行中
				setAFExecView();
				break;
			case IMAGE_VIEW: //画像閲覧画面表示中
				setImageView();
				break;
			default:
				break;
		}
		mAct.get().isNotExecPropertyChange = false;
	}

	/**
	 * ボタン操作不可にする
	 */
	private void setDeabledView(){
		// Disables and dims every control and the menu buttons, and turns mZoomDisabledFlg off so
		// limit updates cannot re-enable ring buttons; isOnExec is left unchanged.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * ボタン操作可にする
	 */
	private void setEnabledView(){
		// Enables everything regardless of mZoomDisabled and clears the busy flag so input is
		// accepted again. mZoomDisabledFlg stays false, so limit updates change only the enum.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(true);
		mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mPlayImageButton.setEnabled(true);
		mChangeModeButton.setEnabled(true);
		mChangeModeButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(true);
		mZoomRingLeft1XButton.setEnabled(true);
		mZoomRingRight1XButton.setEnabled(true);
		mZoomRingRight2XButton.setEnabled(true);
		mViewPropertyList.setEnabled(true);
		mViewPropertyList.setAlpha(BUTTON_ACTIVITY_RATE);
		setSlideMenuStatus(true);
		setOnExec(false);
	}

	/**
	 * 動画撮影ボタン押下時の状態
	 */
	private void setMoveOnView(int zoomIndex){
		// Movie-recording state: the shutter stays enabled as the stop control (image level 2),
		// while playback, the mode toggle and the property row are off. Ring pairs follow the side
		// check, and the 1x buttons are forced off outside ZOOM mode.
		mZoomDisabledFlg = true;
		mReleaseButton.setEnabled(true);
		mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mReleaseButton.setImageLevel(2);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		// These checks only enable: a blocked pair keeps whatever enabled state it already had.
		// Example: with RIGHT_DISABLED the left pair is skipped and the right pair is enabled.
		if(mZoomDisabled != ZOOM_DISABLED.RIGHT_DISABLED){
			mZoomRingLeft2XButton.setEnabled(true);
			mZoomRingLeft1XButton.setEnabled(true);
		}
		if(mZoomDisabled != ZOOM_DISABLED.LEFT_DISABLED){
			mZoomRingRight1XButton.setEnabled(true);
			mZoomRingRight2XButton.setEnabled(true);
		}

		if(mRingMode != RingModeFragment.RING_MODE.ZOOM){ //ZOOM以外では1Xボタン無効
			mZoomRingLeft1XButton.setEnabled(false);
			mZoomRingRight1XButton.setEnabled(false);
		}
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
		setOnExec(false);
	}

	/**
	 * 動画待機中の状態
	 */
	private void setMoveWaitView(){
		// Movie standby: the shutter shows image level 1, playback, the toggle and the property
		// row are usable, ring pairs follow the same side check as setMoveOnView, and the busy
		// flag is cleared.
		mZoomDisabledFlg = true;
		mReleaseButton.setEnabled(true);
		mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mReleaseButton.setImageLevel(1);
		mPlayImageButton.setEnabled(true);
		mChangeModeButton.setEnabled(true);
		mChangeModeButton.setAlpha(BUTTON_ACTIVITY_RATE);
		if(mZoomDisabled != ZOOM_DISABLED.RIGHT_DISABLED){
			mZoomRingLeft2XButton.setEnabled(true);
			mZoomRingLeft1XButton.setEnabled(true);
		}
		if(mZoomDisabled != ZOOM_DISABLED.LEFT_DISABLED){
			mZoomRingRight1XButton.setEnabled(true);
			mZoomRingRight2XButton.setEnabled(true);
		}
		mViewPropertyList.setEnabled(true);
		mViewPropertyList.setAlpha(BUTTON_ACTIVITY_RATE);
		setSlideMenuStatus(true);
		setOnExec(false);
	}

	/**
	 * 静止画撮影ボタン押下時の状態
	 */
	private void setStillOnView(){
		// Still capture in progress: every control is off, and mZoomDisabledFlg is false so limit
		// updates cannot re-enable ring buttons mid-capture.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * 静止画待機中の状態
	 */
	private void setStillWaitView(){
		// Still standby. In ZOOM mode the mZoomDisabled side check applies; in the other ring
		// modes all four ring buttons are enabled regardless of zoom limits.
		mZoomDisabledFlg = true;
		mReleaseButton.setEnabled(true);
		mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(true);
		mChangeModeButton.setEnabled(true);
		mChangeModeButton.setAlpha(BUTTON_ACTIVITY_RATE);
		if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
			if(mZoomDisabled != ZOOM_DISABLED.RIGHT_DISABLED){
				mZoomRingLeft2XButton.setEnabled(true);
				mZoomRingLeft1XButton.setEnabled(true);
			}
			if(mZoomDisabled != ZOOM_DISABLED.LEFT_DISABLED){
				mZoomRingRight1XButton.setEnabled(true);
				mZoomRingRight2XButton.setEnabled(true);
			}
		}
		else{
			mZoomRingLeft2XButton.setEnabled(true);
			mZoomRingLeft1XButton.setEnabled(true);
			mZoomRingRight1XButton.setEnabled(true);
			mZoomRingRight2XButton.setEnabled(true);
		}
		mViewPropertyList.setEnabled(true);
		mViewPropertyList.setAlpha(BUTTON_ACTIVITY_RATE);
		setSlideMenuStatus(true);
		setOnExec(false);
	}

	/**
	 * 静止画閲覧中の状態
	 */
	private void setStillPreview(){
		// Still preview: every control is off and dimmed, and the shutter icon is reset to the
		// still image.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * セルフタイマー撮影中の状態
	 */
	private void setTimerOnView(){
		// Self-timer running: every control is off, the same as during a still capture.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * セルフタイマー撮影待機中の状態
	 */
	private void setTimerWaitView(){
		// Self-timer standby: the shutter, playback, toggle and ring pairs (by side check) are
		// usable, but the property row and menu buttons stay off; the busy flag is cleared.
		mZoomDisabledFlg = true;
		mReleaseButton.setEnabled(true);
		mReleaseButton.setAlpha(BUTTON_ACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(true);
		mChangeModeButton.setEnabled(true);
		mChangeModeButton.setAlpha(BUTTON_ACTIVITY_RATE);
		if(mZoomDisabled != ZOOM_DISABLED.RIGHT_DISABLED){
			mZoomRingLeft2XButton.setEnabled(true);
			mZoomRingLeft1XButton.setEnabled(true);
		}
		if(mZoomDisabled != ZOOM_DISABLED.LEFT_DISABLED){
			mZoomRingRight1XButton.setEnabled(true);
			mZoomRingRight2XButton.setEnabled(true);
		}
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
		setOnExec(false);
	}

	/**
	 * ズーム実行時の状態
	 */
	private void setZoomingView(int zoomIndex){
		// Only the button whose hold is running stays enabled, so it can be pressed again to stop:
		// 1 is left 2x, 2 is left 1x, 3 is right 1x and 4 is right 2x. Example: zoomIndex 3 leaves
		// only the right 1x button enabled, and any other value such as 0 disables all four.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		// Keeps the disabled shutter's icon matching the mode: 2 while a movie records, 1 in movie
		// standby, 0 in still mode.
		if(mShootingMode == SlideSwitch.SHOOTING_MODE.MOVE){
			if(mAct.get().isMovieShooting){
				mReleaseButton.setImageLevel(2);
			} else {
				mReleaseButton.setImageLevel(1);
			}
		} else {
			mReleaseButton.setImageLevel(0);
		}
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		if (zoomIndex == 1) {
			mZoomRingLeft2XButton.setEnabled(true);
		} else {
			mZoomRingLeft2XButton.setEnabled(false);
		}
		if (zoomIndex == 2) {
			mZoomRingLeft1XButton.setEnabled(true);
		} else {
			mZoomRingLeft1XButton.setEnabled(false);
		}
		if (zoomIndex == 3) {
			mZoomRingRight1XButton.setEnabled(true);
		} else {
			mZoomRingRight1XButton.setEnabled(false);
		}
		if (zoomIndex == 4) {
			mZoomRingRight2XButton.setEnabled(true);
		} else {
			mZoomRingRight2XButton.setEnabled(false);
		}
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * 2秒以上のレリーズ実行時の状態
	 */
	private void setLongShootingView(){
		// Long release in progress: every control is off until the activity pushes the next state.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * AF実行時の状態
	 */
	private void setAFExecView(){
		// Autofocus in progress: every control is off, with the same settings as the long-release
		// state.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mReleaseButton.setImageLevel(0);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * 画像閲覧画面の状態
	 */
	private void setImageView(){
		// In-camera viewing: every control is off; transitionCameraView selects this state before
		// leaving the panel.
		mZoomDisabledFlg = false;
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mPlayImageButton.setEnabled(false);
		mChangeModeButton.setEnabled(false);
		mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * 動画・静止画切り替え時
	 */
	private void setChangeMode(){
		// Blocks capture, playback, ring buttons and the property row during a still/movie switch.
		// Unlike the other states it leaves the mode toggle, mZoomDisabledFlg and isOnExec
		// untouched.
		PhotoGateUtil.writeLog(LOG_TAG, "静止画・動画切り替え中View");
		mReleaseButton.setEnabled(false);
		mReleaseButton.setAlpha(BUTTON_INACTIVITY_RATE);
		mPlayImageButton.setEnabled(false);
		mZoomRingLeft2XButton.setEnabled(false);
		mZoomRingLeft1XButton.setEnabled(false);
		mZoomRingRight1XButton.setEnabled(false);
		mZoomRingRight2XButton.setEnabled(false);
		mViewPropertyList.setEnabled(false);
		mViewPropertyList.setAlpha(BUTTON_INACTIVITY_RATE);
		setSlideMenuStatus(false);
	}

	/**
	 * リングモード設定
	 * @param vRingMode:現在のリングモード定義
	 */
	public void setRingMode(RingModeFragment.RING_MODE vRingMode){
		// Only stores the mode; presses and later state changes read it.
		mRingMode = vRingMode;
	}

	public RingModeFragment.RING_MODE getRingMode(){
		return mRingMode;
	}

	/**
	 * ズーム／絞り／シャッタースピードのリングモードの星変更に対してボタンを変更
	 */
	private void setViewRingMode(){
		// ZOOM shows both 2x buttons; the other ring modes hide them and enable the 1x buttons,
		// which then step the value one notch per press.
		switch(mRingMode){
			case ZOOM:
				mZoomRingLeft2XButton.setVisibility(View.VISIBLE);
				mZoomRingRight2XButton.setVisibility(View.VISIBLE);
				break;
			case EXPOSURE_CORRECTION:
				mZoomRingLeft2XButton.setVisibility(View.INVISIBLE);
				mZoomRingRight2XButton.setVisibility(View.INVISIBLE);
				mZoomRingLeft1XButton.setEnabled(true);
				mZoomRingRight1XButton.setEnabled(true);
				break;
			case SHUTTER_SPEED:
				mZoomRingLeft2XButton.setVisibility(View.INVISIBLE);
				mZoomRingRight2XButton.setVisibility(View.INVISIBLE);
				mZoomRingLeft1XButton.setEnabled(true);
				mZoomRingRight1XButton.setEnabled(true);
				break;
			case EXPOSURE:
				mZoomRingLeft2XButton.setVisibility(View.INVISIBLE);
				mZoomRingRight2XButton.setVisibility(View.INVISIBLE);
				mZoomRingLeft1XButton.setEnabled(true);
				mZoomRingRight1XButton.setEnabled(true);
				break;
		}
	}

	/**
	 * ActivityからFRAGMENTへズーム開始を通知
	 * @param isZoomIn:未使用
	 */
	public void onSetZoomStart(boolean isZoomIn){
		// Called by the activity when a zoom actually starts, so the next press on a ring button
		// is treated as a stop.
		isZooming = true;
	}

	public void onSetZoomStop(boolean isZoomIn){
		// Called when the activity reports the zoom has stopped, so the next press starts a new
		// tap or hold.
		isZooming = false;
	}


	@Override
	public boolean handleMessage(Message msg) {
		// Hold starts in ZOOM mode begin continuous zoom and turn mZoomDisabledFlg off. In the
		// other ring modes the 1x events take a single step (1 right, 0 left) and the 2x events do
		// nothing. Returning false also lets the Handler's own handleMessage run.
		switch(msg.what){
			//ズーム
			case EVENT_ZOOM_RIGHT_X2:
				if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
					mAct.get().onClickZoomStart(ZOOM_SPEED_x2, ZOOM_TILT);
					mZoomDisabledFlg = false;
				}
				break;

			case EVENT_ZOOM_RIGHT_X1:
				if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
					mAct.get().onClickZoomStart(ZOOM_SPEED_x1, ZOOM_TILT);
					mZoomDisabledFlg = false;
				}else if(mRingMode == RingModeFragment.RING_MODE.SHUTTER_SPEED){
					mAct.get().onClickShutterSpeedButton(1);
				}else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE){
					mAct.get().onClickExposureButton(1);
				}else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE_CORRECTION){
					mAct.get().onClickExposureCorrectionButton(1);
				}
				break;
			case EVENT_ZOOM_LEFT_X1:
				if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
					mAct.get().onClickZoomStart(ZOOM_SPEED_x1, ZOOM_WIDE);
					mZoomDisabledFlg = false;
				}else if(mRingMode == RingModeFragment.RING_MODE.SHUTTER_SPEED){
					mAct.get().onClickShutterSpeedButton(0);
				}else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE){
					mAct.get().onClickExposureButton(0);
				}else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE_CORRECTION){
					mAct.get().onClickExposureCorrectionButton(0);
				}
				break;

			case EVENT_ZOOM_LEFT_X2:
				if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
					mAct.get().onClickZoomStart(ZOOM_SPEED_x2, ZOOM_WIDE);
					mZoomDisabledFlg = false;
				}
				break;
			case EVENT_ZOOM_STOP:
				// Stop posted by a second press during a hold: tells the activity to stop and
				// resets the hold flags on the handler's thread.
				mAct.get().onClickZoomStop();
				mZoomDisabledFlg = false;
				isZooming = false;
				isTouchDown = false;
				break;
			//撮影モード変更（from Activity）
			case 200:
				// Message 200 from the activity: disables the toggle, adopts the SHOOTING_MODE
				// stored under "shootMode" in the message data, and notifies the activity just as
				// the toggle button does.
				mChangeModeButton.setEnabled(false);
				mChangeModeButton.setAlpha(BUTTON_INACTIVITY_RATE);
				mShootingMode = (SlideSwitch.SHOOTING_MODE)msg.getData().getSerializable("shootMode");
				mAct.get().onChangeShootingMode(mShootingMode);
				break;
			default:
				break;
		}

		return false;
	}

	//モード切り替え def ボタンのリソースをセット
	public void setShootingMode(SlideSwitch.SHOOTING_MODE vShootingMode){
		// Updates the stored mode and the toggle icon without notifying the activity, unlike the
		// toggle button and message 200.
		mShootingMode = vShootingMode;
		changeShootingMode(vShootingMode);
	}

	//静止画・動画区切り変わえ
	private void changeShootingMode(SlideSwitch.SHOOTING_MODE vShootingMode){
		//レベルを切り替えてモードを変える
		if(vShootingMode == SlideSwitch.SHOOTING_MODE.STILL){
			// The toggle's drawable level selects its icon: 0 for still, 1 for movie; any other
			// value leaves the icon unchanged.
			mChangeModeButton.setImageLevel(0);
		}else if(vShootingMode == SlideSwitch.SHOOTING_MODE.MOVE){
			mChangeModeButton.setImageLevel(1);
		}
	}

	public void transitionCameraView(){
		// Switches the panel to IMAGE_VIEW (all controls off), then stops the running sequence and
		// the live stream and asks the activity to end capture with TRANSITION_CAMERA_VIEW.
		mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.IMAGE_VIEW, 0);
		mAct.get().stopSequenceExec();
		mAct.get().stopThrough();
		mAct.get().execTerminateCaptur(CameraControlActivity.EXEC_METHOD_MODE.TRANSITION_CAMERA_VIEW, true);
	}

	/**
	 * isTeled selects the left pair (true) or the right pair (false). The views change only while
	 * mZoomDisabledFlg is true, but mZoomDisabled is always updated so the next wait or movie
	 * state honours the limit. Example: ALL_ENABLED with (true, false) disables and dims the left
	 * pair and becomes RIGHT_DISABLED; a later (true, true) returns it to ALL_ENABLED.
	 */
	public void changeZoomBtnEnable(boolean isTeled, boolean isEnabled){
		//ズーム操作ボタンチェンジ
		if(isTeled){
			//ズーム操作可否
			if(mZoomDisabledFlg){
				mZoomRingLeft2XButton.setEnabled(isEnabled);
				mZoomRingLeft1XButton.setEnabled(isEnabled);

				mZoomRingLeft2XButton.setAlpha(isEnabled ? 1.0f : 0.5f);
				mZoomRingLeft1XButton.setAlpha(isEnabled ? 1.0f : 0.5f);
			}
		}else{
			//ズーム操作可否
			if(mZoomDisabledFlg){
				mZoomRingRight2XButton.setEnabled(isEnabled);
				mZoomRingRight1XButton.setEnabled(isEnabled);

				mZoomRingRight2XButton.setAlpha(isEnabled ? 1.0f : 0.5f);
				mZoomRingRight1XButton.setAlpha(isEnabled ? 1.0f : 0.5f);
			}
		}

		//ENUM変更
		if(isEnabled){
			// Enabling a side lifts its block: from ALL_DISABLED the state becomes the one that
			// blocks only the other side, and from ALL_ENABLED nothing changes.
			if(mZoomDisabled == ZOOM_DISABLED.ALL_DISABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.LEFT_DISABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.RIGHT_DISABLED;
				}
			}else if(mZoomDisabled == ZOOM_DISABLED.RIGHT_DISABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.ALL_ENABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.RIGHT_DISABLED;
				}
			}else if(mZoomDisabled == ZOOM_DISABLED.LEFT_DISABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.LEFT_DISABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.ALL_ENABLED;
				}
			}
		}else{
			// Disabling a side adds its block: ALL_ENABLED becomes RIGHT_DISABLED for the left
			// pair or LEFT_DISABLED for the right pair, blocking the second side gives
			// ALL_DISABLED, and ALL_DISABLED stays as it is.
			if(mZoomDisabled == ZOOM_DISABLED.ALL_ENABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.RIGHT_DISABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.LEFT_DISABLED;
				}
			}else if(mZoomDisabled == ZOOM_DISABLED.RIGHT_DISABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.RIGHT_DISABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.ALL_DISABLED;
				}
			}else if(mZoomDisabled == ZOOM_DISABLED.LEFT_DISABLED){
				if(isTeled){
					mZoomDisabled = ZOOM_DISABLED.ALL_DISABLED;
				}else{
					mZoomDisabled = ZOOM_DISABLED.LEFT_DISABLED;
				}
			}
		}
	}

	public void setDeabledChangeShootingMode(){
		// Hides the toggle; onResume shows it again when the activity's getShowChangeMode()
		// returns true.
		mChangeModeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * モード切り替えボタンの可否を設定
	 * @param vIsShow:ボタンの明示非明示
	 */
	public void setChangeBtnView(boolean vIsShow){
		// Returns without effect when called before the view has been created.
		if(mChangeModeButton == null) return;
		if(vIsShow){
			mChangeModeButton.setVisibility(View.VISIBLE);
		}else{
			mChangeModeButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * ズーム中ならリングモードに応じた値変更を行い、それ以外は撮影モードに応じたViewに戻す
	 * @return ズーム中だった場合true
	 */
	public boolean callBackZoomBtn(){
		// Translates the recorded hold button into its EVENT code. While a hold runs, ZOOM mode
		// needs no action and the other ring modes take one more step for the 1x buttons; returns
		// true in that case. Example: TAP_ZOOM_LEFT_X1 during a hold in SHUTTER_SPEED calls
		// onClickShutterSpeedButton(0) and returns true.
		boolean isCallBack = false;
		int iEvent = 0;
		if(isTouchZoom == TAP_ZOOM_LEFT_X2){
			iEvent = EVENT_ZOOM_LEFT_X2;
		} else if(isTouchZoom == TAP_ZOOM_LEFT_X1){
			iEvent = EVENT_ZOOM_LEFT_X1;
		} else if(isTouchZoom == TAP_ZOOM_RIGHT_X1){
			iEvent = EVENT_ZOOM_RIGHT_X1;
		} else if(isTouchZoom == TAP_ZOOM_RIGHT_X2){
			iEvent = EVENT_ZOOM_RIGHT_X2;
		}

		if(isZooming){
			isCallBack = true;
			if(mRingMode == RingModeFragment.RING_MODE.ZOOM){
				//ズームは処理なし
			}
			else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE){
				if(iEvent == EVENT_ZOOM_LEFT_X1){
					mAct.get().onClickExposureButton(0);
				}
				else if(iEvent == EVENT_ZOOM_RIGHT_X1){
					mAct.get().onClickExposureButton(1);
				}
			}
			else if(mRingMode == RingModeFragment.RING_MODE.EXPOSURE_CORRECTION){
				if(iEvent == EVENT_ZOOM_LEFT_X1){
					mAct.get().onClickExposureCorrectionButton(0);	
				}
				else if(iEvent == EVENT_ZOOM_RIGHT_X1){
					mAct.get().onClickExposureCorrectionButton(1);	
				}
			}
			else if(mRingMode == RingModeFragment.RING_MODE.SHUTTER_SPEED){
				if(iEvent == EVENT_ZOOM_LEFT_X1){
					mAct.get().onClickShutterSpeedButton(0);
				}
				else if(iEvent == EVENT_ZOOM_RIGHT_X1){
					mAct.get().onClickShutterSpeedButton(1);
				}
			}
		}else{
			// With no hold running, the activity is told which state to show: MOVE_ON while a
			// movie records, MOVE_WAIT otherwise, or STILL_WAIT in still mode; returns false.
			if(mShootingMode == SlideSwitch.SHOOTING_MODE.MOVE){
				if (mAct.get().isMovieShooting) {
					mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.MOVE_ON, 0);
				} else {
					mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.MOVE_WAIT, 0);
				}
			}else{
				mAct.get().setViewMode(CameraControlActivity.VIEW_MODE.STILL_WAIT, 0);
			}
		}
		return isCallBack;
	}

	/**
	 * 処理実行中フラグの判別を設定
	 * @param vFlg 処理実行中の場合true
	 */
	public void setOnExec(boolean vFlg){
		// Every change is logged, so the history of the busy flag can be followed in the log.
		PhotoGateUtil.writeLog(LOG_TAG, "ボタン実行フラグ変更:"+String.valueOf(vFlg));
		isOnExec = vFlg;
	}

	/**
	 * 処理実行中の判別値を取得
	 * @return 処理実行中の場合true
	 */
	public boolean isOnExec(){
		return isOnExec;
	}

	/**
	 * リングモードに応じた操作トレースを記録
	 * @param rMode リングモード
	 */
	private void setTraceInfo(RingModeFragment.RING_MODE rMode){
		// Picks the trace action for the ring mode; ZOOM and any other value fall back to
		// REMOTE_CHANGE_ZOOM.
		TraceDefinition.GAAction aAction = TraceDefinition.GAAction.REMOTE_CHANGE_ZOOM; // デフォルト値
		if (rMode ==
				RingModeFragment.RING_MODE.SHUTTER_SPEED) {
			aAction = TraceDefinition.GAAction.REMOTE_CHANGE_SHUTTERSPEED;
		} else if (rMode ==
				RingModeFragment.RING_MODE.EXPOSURE) {
			aAction = TraceDefinition.GAAction.REMOTE_CHANGE_FOCUS_NUMBER;
		} else if (rMode ==
				RingModeFragment.RING_MODE.EXPOSURE_CORRECTION) {
			aAction = TraceDefinition.GAAction.REMOTE_CHANGE_BIAS_COMPENSATION;
		}
		TraceUtility.storeTrace(mAct.get(), TraceDefinition.GACategory.REMOTE, aAction);
	}

	/**
	 * スライドメニューにボタン生成
	 */
	public void setSlideMenuItem(){
		// Rebuilds the row from mProperty. It skips null entries, disabled properties, entries
		// without a value list and unknown codes, and adds a RemoteSlideMenuButton followed by a
		// spacer for each remaining entry. Returns early when the activity reference or mProperty
		// is missing.
		Drawable bgDrawable      = null;
		RemoteSlideMenuButton vcProperty = null;
		int iTileWidth = 0;
		int iTileHeight = 0;

		if(mAct == null){
			return;
		}

		if(mProperty == null){
			return;
		}

		//一旦全削除
		if(mViewPropertyList != null)  {
			// Clearing first means a second call after setProperty does not duplicate buttons.
			mViewPropertyList.removeAllViews();
		}
		// One background Drawable instance is set on every button built in this pass.
		bgDrawable = getResources().getDrawable(R.drawable.btn_setting_scroll_layout);

		for(int i = 0; i < mProperty.size(); i++){
			CameraControlActivity.PropertysProperty vcTmpProperty = mProperty.get(i);

			if(vcTmpProperty == null) continue;

			//機能無効プロパティはスキップ
			if(!vcTmpProperty.isEnabled) continue;


			//有効値無しはスキップ
			if(vcTmpProperty.valueList == null){
				continue;
			}

			vcProperty = new RemoteSlideMenuButton(mAct.get());

			vcProperty.setImageResource(R.drawable.btn_setting_scroll);
			vcProperty.setBackground(bgDrawable);
			//コード別に生成
			switch(vcTmpProperty.propertyCode){
				// Each known code maps to a drawable level of btn_setting_scroll and is stored on
				// the button, so onClick can pass it to onClickSlideMenuButton.
				case 20485:
					vcProperty.setImageLevel(5);
					vcProperty.setPropertyCode(20485);
					break;

				case 20487:
					vcProperty.setImageLevel(1);
					vcProperty.setPropertyCode(20487);
					break;

				case 20492:
					vcProperty.setImageLevel(7);
					vcProperty.setPropertyCode(20492);
					break;

				case 20496:
					vcProperty.setImageLevel(2);
					vcProperty.setPropertyCode(20496);
					break;

				case 20498:
					vcProperty.setImageLevel(8);
					vcProperty.setPropertyCode(20498);
					break;

				case 53249:
					vcProperty.setImageLevel(4);
					vcProperty.setPropertyCode(53249);
					break;

				case 53277:
					vcProperty.setImageLevel(6);
					vcProperty.setPropertyCode(53277);
					break;

				case 53290:
					vcProperty.setImageLevel(3);
					vcProperty.setPropertyCode(53290);
					break;

				case 53291:
					vcProperty.setImageLevel(9);
					vcProperty.setPropertyCode(53291);
					break;

				case 53824:
					vcProperty.setImageLevel(0);
					vcProperty.setPropertyCode(53824);
					break;

				//対象外のコードはボタンを生成しない
				default:
					// continue skips the listener and addView, so no button is added for this
					// entry.
					vcProperty = null;
					continue;
			}
			//イベントを登録
			vcProperty.setOnClickListener(this);

			//水平スクロールビューに追加
			mViewPropertyList.addView(vcProperty);

			// Spacer width is ceil(screen width × 0.067); for a 1080-pixel-wide screen that is
			// ceil(72.36) = 73 pixels. Its height is copied from the button just added.
			View vView = new View(mAct.get());
			float fDisplayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
			iTileWidth = (int) Math.ceil(fDisplayWidth * SLIDE_MENU_PADDING_RATE);	//ボタンの間隔を設定
			iTileHeight = (int)vcProperty.getHeight();

			mViewPropertyList.addView(vView, iTileWidth, iTileHeight);
		}

		// Returns the row to its start while keeping the vertical scroll position.
		mScvPropertyList.scrollTo(0, mScvPropertyList.getScrollY());
	}

	/**
	 * スライドメニュー内ボタンの状態を変更
	 * @param vIsEnabled 有効にする場合true
	 */
	private void setSlideMenuStatus(boolean vIsEnabled){
		if(mViewPropertyList == null){
			return;
		}

		int iCount = mViewPropertyList.getChildCount();
		for(int i = 0; i < iCount; i++){
			// Only menu buttons are toggled; the plain spacer Views between them fail the exact
			// class check.
			if(mViewPropertyList.getChildAt(i).getClass() == RemoteSlideMenuButton.class){
				mViewPropertyList.getChildAt(i).setEnabled(vIsEnabled);
			}
		}
	}

	/**
	 * ズームボタンを表示
	 */
	public void ShowZoomButton(){
		if(mAct == null){
			return;
		}

		if(isZoomProperty){
			// The label and all four ring buttons are shown or hidden together; setZoomProperty
			// must be called first.
			mRingModeTxt.setVisibility(View.VISIBLE);
			mZoomRingLeft2XButton.setVisibility(View.VISIBLE);
			mZoomRingLeft1XButton.setVisibility(View.VISIBLE);
			mZoomRingRight1XButton.setVisibility(View.VISIBLE);
			mZoomRingRight2XButton.setVisibility(View.VISIBLE);
		} else {
			mRingModeTxt.setVisibility(View.INVISIBLE);
			mZoomRingLeft2XButton.setVisibility(View.INVISIBLE);
			mZoomRingLeft1XButton.setVisibility(View.INVISIBLE);
			mZoomRingRight1XButton.setVisibility(View.INVISIBLE);
			mZoomRingRight2XButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setProperty(List<CameraControlActivity.PropertysProperty> vProperty){
		// Only stores the list; the row changes when setSlideMenuItem runs, which onCreateView
		// also calls.
		mProperty = vProperty;
	}

	/**
	 * ズームプロパティフラグ変更
	 * @param isZoomProperty ズームプロパティがある場合true
	 */
	public void setZoomProperty(boolean isZoomProperty){
		// Only stores the flag; ShowZoomButton applies it, and onCreateView calls ShowZoomButton.
		this.isZoomProperty = isZoomProperty;
	}
}
