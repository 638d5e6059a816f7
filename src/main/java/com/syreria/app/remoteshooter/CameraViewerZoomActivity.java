package com.syreria.app.remoteshooter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;

/**
 * As the Handler.Callback of m_Handler, handleMessage runs on the UI thread for SDK events routed
 * there directly, for events ReadImageThread forwards, and for the activity's own EVENTTYPE_
 * messages.
 */
public class CameraViewerZoomActivity extends FragmentActivity implements
		Handler.Callback, MemoryReleaseInterface {
	/** ロガー用　TAG */
	private static final String LOG_TAG = "CameraViewerZoomActivity";

	/**
	 * Posted by doSaveImage to start downloading the shown image, and re-sent by handleMessage to
	 * itself while m_GettingImage is set. It has the same value 102 as
	 * ReadImageThread.DRAW_EVENTTYPE_READ_IMAGE, but the two are sent to different handlers, so
	 * each handler reads 102 in its own sense.
	 */
	private final int EVENTTYPE_READ_IMAGE_START = 102;

	/**
	 * エラー終了のイベント
	 */
	public static final int EVENTTYPE_E2 = 103;

	/**
	 * メモリーエラーのイベント
	 */
	public static final int EVENTTYPE_OUTOFMEMORY_ERROR = 104;

	/**
	 * 動画マークを表示するイベント
	 */
	public final static int EVENTTYPE_MOVIE_IMAGE = 105;

	/**
	 * 画像状態取得クラスからInformationが取得できなかったときに出力されるイベント
	 */
	public final static int EVENTTYPE_ERR_IMAGE = 106;

	/**
	 * 容量オーバー
	 */
	private static final int EVENTTYPE_CHECK_ERR_MAX_SIZE = 107;

	/**
	 * 空き容量不足
	 */
	private static final int EVENTTYPE_CHECK_ERR_NO_FREE = 108;

	/** finishActivity再要求の遅延時間 */
	private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;

	/** エラーダイアログ */
	PopupDialog m_ErrorDlg = null;
	/**
	 * Set right after finish() in finishActivity, so later calls from the dialog button, close or
	 * the delayed 501 retry return early.
	 */
	private boolean m_IsFinished = false;

	/** ダウンロード中のダイアログ */
	private LoadingDialog m_ReadingProgress;

	/** 保存中のダイアログ */
	private LoadingDialog m_SavingProgress;

	/**
	 * Copy of DrawImageStateManager's selected count, refreshed by refreshSelectedImageNum. Zero
	 * makes the save button download the shown page itself, and any other value hands the
	 * selection to the receive screen.
	 */
	private int m_SelectedCount = 0;

	private CustomButton m_SaveButton;
	private ImageView m_CheckBox;
	private ImageView m_MovieImage;
	private ImageView m_DownloadedImage;

	/* カメラSDK */
	private ControlFFIR m_CameraSDK;

	/** 画像データ */
	private byte[] m_ImageData;

	/** 画像の情報 */
	private ImageInformation m_ImageInfo;

	/** 画像の情報 */
	private ImageInformation m_ReqImageInformation;

	/** 受信する画像の位置 */
	private int m_ReqImageIndex;

	/** 受信画像データ */
	private byte[] m_ReceivedImageData;

	/** 受信済みの位置 */
	private int m_ReceivedImagePos;

	/** サイズ */
	private long m_ReceivedImageSize;

	/** 画面更新ＵＩハンドラー */
	private Handler m_Handler;
	/**
	 * True from the moment ReadImageThread starts a full-size read until that read fails or its
	 * completion event is handled. While it is set, thumbnail jobs are retried after 200 ms, new
	 * large-image requests are dropped, the save start message keeps re-posting itself and end()
	 * waits. It is volatile because the UI thread, the reader thread and worker threads all read
	 * it.
	 */
	volatile boolean m_GettingImage = false;
	private CameraViewerZoomViewPager m_ViewPager;
	private int m_PageWidth = 0;
	private int m_PageHeight = 0;
	/**
	 * Indexed by one-based image index, with slot 0 unused. An entry stays null until
	 * ReadImageInfo succeeds for that image, and loadBitmap, the page listener and the save button
	 * treat null as no data yet.
	 */
	volatile ImageInformation[] m_ImageInfoList;
	/**
	 * Draw state per image index, holding one of the DRAW_ constants. loadBitmap writes NONE,
	 * THUMB or IMAGE, and getImageInfomation writes DRAW_ERROR, after which no further info read
	 * is attempted for that image.
	 */
	volatile int[] m_DrawStatus;
	private ReadImageThread m_ReadImageThread;
	private Handler m_ReadImageThreadHandler;
	private int m_GridViewItemsNum;
	private int m_ImageIndex;
	private int m_CurrentPage = 0;
	/**
	 * Pending thumbnail jobs. They are added from the UI thread and init's thread, and
	 * ReadImageThread takes them through getQueue, which removes from the tail.
	 */
	private Deque<RequestItem> m_JobQueue;
	/**
	 * addQueue trims the queue to this size before appending, so it holds at most 11 jobs. At 11
	 * waiting jobs, one old job is dropped and the new one added.
	 */
	final int QUEUE_MAX_SIZE = 10;
	final int REQUEST_METHOD_THUMB = 1;
	final int REQUEST_METHOD_IMAGE = 2;
	/**
	 * Set once the selection has been handed to CameraViewerReceiveActivity; finishActivity then
	 * leaves the slot-ejected extra out of the result.
	 */
	boolean bMoveReceiveScreen = false;

	private boolean bErrorDialogShowing;

	/**
	 * Maps pager position to image index and is filled with i + 1, so position 0 shows image 1.
	 * The pager adapter reads the same array.
	 */
	public int[] m_ImageIndexList;
	public final static int DRAW_EVENTTYPE_REQUEST_THUMB = 110;
	public final static int DRAW_EVENTTYPE_REQUEST_IMAGE = 111;
	public final static int DRAW_EVENTTYPE_REQUEST_RESET_SIZE = 112;
	public final static int DRAW_EVENTTYPE_REQUEST_ERROR = 113;
	/**
	 * Closing guard shared by close, importImageClose and the error cases of handleMessage; once
	 * it is true, a second close attempt returns early.
	 */
	volatile boolean m_IsClosing = false;
	/**
	 * DRAW_NONE means nothing has been drawn or no file was found. DRAW_THUMB means a thumbnail
	 * file was chosen, DRAW_IMAGE a zoom file, and DRAW_ERROR an image whose info read failed.
	 */
	private final int DRAW_NONE = 0;
	private final int DRAW_THUMB = 1;
	private final int DRAW_IMAGE = 2;
	private final int DRAW_ERROR = 9;
	/**
	 * Guards the deque inside addQueue and getQueue, which are called from different threads.
	 */
	private final Object m_Lock = new Object();
	private ZoomPagerAdapter m_PageAdapter;
	private boolean m_IsSave = false;
	private int m_ImageSelectedCount = 0;
	/**
	 * True while ReadImageThread.end() waits for a read to finish. It lets the -1 and 7 cases of
	 * handleMessage run their shutdown even though m_IsClosing is already set, and it makes a
	 * second end() call return at once.
	 */
	private boolean isWaitEnd = false;
	private boolean isRemoteViewer = false;
	private boolean isBackRemote = false;
	private ScreenTitle mScreenTitle = null;
	/**
	 * Set when a camera state event reports that the displayed slot was removed, and returned to
	 * the caller as CURRENT_SLOT_EJECTED.
	 */
	boolean isEjectCurrentSlot = false;
	/**
	 * Non-null once the error shutdown thread has started, so callShowErrorDialogToTop starts no
	 * second one until finishActivity clears it.
	 */
	private Thread errDialogThread = null;

	/**
	 * One job for ReadImageThread: the image index to load and a REQUEST_METHOD_ value. The
	 * thumbnail handler reads imageIndex.
	 */
	class RequestItem {
		public int imageIndex;
		public int method;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Setup order matters. m_Handler is created and given to the SDK first, then
		// startDrawImageThread moves the SDK's events onto the reader thread, and init queues the
		// first jobs only after that thread's handler exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_viewer_zoom);

		try {
			PhotoGateUtil.writeNativeHeapLog("CameraViewerZoomActivity.onCreate");

			// The selected index is a one-based image index, so the pager starts at position
			// m_ImageIndex - 1. An absent THUMBNAIL_NUM extra leaves zero images and empty arrays.
			m_ImageIndex = getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEX.toString(), 0);
			m_GridViewItemsNum = getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), 0);
			m_ImageSelectedCount = getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString(), 0);
			// Read as a boolean here. When it is true, doSaveImage sets isBackRemote, and
			// finishActivity then asks the caller to return to the remote view.
			isRemoteViewer = getIntent().getBooleanExtra("Back_To_Remote", false);

				m_CameraSDK = ControlFFIR.GetInstance();
				m_CameraSDK.SetActivity(this);

				/*
				 * 画面構築はUIスレッドで行う
				 *
				 */
				m_Handler = new Handler(this);

				m_CameraSDK.SetHandler(m_Handler);
				ControlViewErrorEvent.GetInstance().setHandler(m_Handler);

				// Non-cancelable progress dialog shown during setup. init's thread dismisses it
				// after queueing the first jobs, and finishActivity dismisses it again if the
				// field is still set.
				m_ReadingProgress = new LoadingDialog();
				m_ReadingProgress.setUnderTextId(R.string.COMMON_PROCESSING);
				m_ReadingProgress.setCancelable(false);
				m_ReadingProgress.show(getSupportFragmentManager(), "READING_DIALOG");

			(mScreenTitle = (ScreenTitle) findViewById(R.id.header)).setScreenTitleDelegat(new ScreenTitleDelegateAction());
			mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_IMPORT_ENLARGE, "");
			// Back stays disabled until the pager and arrays below exist, so onBackPressed ignores
			// back presses during setup; the button is enabled again further down.
			mScreenTitle.setBackButtonState(false);

			BottomConnectView bottomView = ((BottomConnectView)findViewById(R.id.buttomView)) ;
			bottomView.setPhoneName(PhotoGateUtil.getName());
			bottomView.setCameraSsid(PhotoGateUtil.getCameraSSID()) ;

			m_SaveButton = (CustomButton) findViewById(R.id.buttonSave);
			// Starts disabled; the page listener and refreshSaveButtonImage enable it later.
			m_SaveButton.setEnabled(false);

			m_SaveButton.setCallback(new CustomButton.CustomButtonCallback() {
				@Override
				public void onClick() {

					PhotoGateUtil.writeLog(LOG_TAG, "取り込むボタン押下");

					// The callback checks the enabled state itself. Together with m_IsSave, this
					// blocks a second save while one is running.
					if (!m_SaveButton.isEnabled()) {

						PhotoGateUtil.writeLog(LOG_TAG, "取り込むボタン押下不可状態");
						return;
					}

					if (m_IsSave) {
						return;
					}

					m_IsSave = true;
					m_SaveButton.setEnabled(false);

					// GAトレース
					TraceUtility.storeTrace(CameraViewerZoomActivity.this,
							TraceDefinition.GACategory.PHOTOGATE,
							TraceDefinition.GAAction.PHOTOGATE_ZOOM_RECEIVE);

					// Converts the pager position to the one-based image index used by the info
					// and status arrays.
					int index = m_ImageIndexList[m_ViewPager.getCurrentItem()];

					// An image with no info, or whose info read failed, cannot be saved, so the
					// flag and the button are restored for another try.
					if (m_ImageInfoList[index] == null
							|| m_DrawStatus[index] == DRAW_ERROR) {

						// エラーあるため、保存不能
						PhotoGateUtil.writeLog(LOG_TAG, "転送不能なコマで取り込むボタンが押下された");
						m_IsSave = false;
						m_SaveButton.setEnabled(true);
						return;
					}

					doSaveImage();
				}
			});

			m_CheckBox = (ImageView) findViewById(R.id.checkbox);

			// In debuggable builds the checkbox gets a translucent blue background, which makes
			// its tap area visible.
			if(PhotoGateUtil.isDebuggableType()) {
				m_CheckBox.setBackgroundColor(Color.argb(102, 0, 0, 255));
			}

			// Created on the UI thread, so Runnables that the checkbox worker posts through it run
			// on the UI thread.
			final Handler handler = new Handler();
			m_CheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The overlay is shown and brought to the front before the worker starts. Its
					// touch listener consumes every touch, so the pager and buttons are blocked
					// until a posted Runnable hides the overlay.
					findViewById(R.id.alternativeIndicatorLayout)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.alternativeIndicatorLayout).bringToFront();

					// The toggle runs on a new thread because it may call ReadImageInfo and
					// CalcImageSize, which talk to the camera.
					new Thread(new Runnable() {

						@Override
						public void run() {

							PhotoGateUtil.writeLog(LOG_TAG, "操作モード 選択 チェックボックス押下");

							final ImageView box = (ImageView) v;

							DrawImageStateManager instance = DrawImageStateManager.getInstance();
							// Selection state is keyed by pager position, while the image caches
							// are keyed by image index.
							final DrawImageStateManager.DrawImageState drawImageState = instance.get(m_ViewPager.getCurrentItem());

							int index = m_ImageIndexList[m_ViewPager.getCurrentItem()];
							ImageInformation info = CacheImage.getInstance()
									.getImageInfo(index);

							// With no cached info, the info is read from the camera and cached. On
							// failure the thread returns and the selection is left unchanged.
							if (info == null) {
								// 画像情報を取得する
								PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo開始");

								info = new ImageInformation();
								long ret = m_CameraSDK.ReadImageInfo(index, null,
										info);

								if (ret != 0) {
									PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo取得エラー");
									return;
								}

								// 画像情報を保存する
								CacheImage.getInstance().setImageInfo(
										index, info);

								PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo終了");
							}
							// Deselecting needs no size check; selecting first checks the
							// projected total size.
							if (drawImageState.isSelected) {

								// チェックオフ
								drawImageState.isSelected = false;

							} else {

								// データサイズゲット
								long totalRetSize = CalcImageSize.getInstance().getSelectedSize();

								long imageSize = 0;
								// Still images (format 7) are sized through CalcImageSize, and
								// movies (format 8) by their reported dataSize. Any other format
								// adds nothing to the total.
								if (info.format == 7) {
									m_ImageSelectedCount++;

									// The real size is recomputed on the 1st, 30th, 60th and later
									// multiples of 30; in between, the last computed per-image
									// size is reused. m_ImageSelectedCount starts from the count
									// passed in the intent.
									if (m_ImageSelectedCount == 1
											|| m_ImageSelectedCount % 30 == 0) {
										CalcImageSize.getInstance().getRealImageSize(index, true);
									}

									imageSize = CalcImageSize.getInstance().getImageSize();
								} else if (info.format == 8) {
									imageSize = info.dataSize;
								}

								totalRetSize += imageSize;

								// The selection is refused when the new total would exceed the
								// fixed byte limit 0x79C00000; the toast and the hiding of the
								// overlay run on the UI thread.
								if (totalRetSize > 0x79C00000L) {

									// 容量オーバー
									handler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													getText(R.string.CAMERAVIEWER_TOAST_FILESIZE_LIMIT),
													Toast.LENGTH_SHORT).show();
											findViewById(R.id.alternativeIndicatorLayout)
													.setVisibility(View.GONE);
										}});
									return;
								}

								// The selection is also refused when the total would leave less
								// than 200 MiB free on the data partition. Example: with 1 GiB
								// free, totals of 824 MiB or more are refused. If getAvailableDisk
								// returns 0, every selection is refused.
								if (totalRetSize >= CameraViewerZoomActivity.getAvailableDisk() - 200 * 1024 * 1024) {

									// 容量オーバー
									handler.post(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													getText(R.string.CAMERAVIEWER_TOAST_OVER_DISKFREESPACE),
													Toast.LENGTH_SHORT).show();
											findViewById(R.id.alternativeIndicatorLayout)
													.setVisibility(View.GONE);
										}});
									return;
								}

								// チェックオン
								drawImageState.isSelected = true;
							}

							/** チェックボタンのOnCheckChanged **/
							handler.post(new Runnable() {

								@Override
								public void run() {
									refreshSelectedImageNum();
									refreshSaveButtonImage();

									if (drawImageState.isSelected) {
										box.setImageResource(R.drawable.ic_icon_check_on);

									} else {
										box.setImageResource(R.drawable.icon_check_off);
									}

									findViewById(R.id.alternativeIndicatorLayout)
											.setVisibility(View.GONE);
								}});
						}}).start();
					}
			});

			m_MovieImage = ((ImageView) findViewById(R.id.movie));
			m_DownloadedImage = ((ImageView) findViewById(R.id.btnDownloaded));
			m_ViewPager = (CameraViewerZoomViewPager) findViewById(R.id.viewpager);
			m_ViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(final int arg0) {

					// When a page becomes selected, fragments whose image number equals the new
					// position minus one or plus one are told to reset their zoom size.
					for (Fragment	fragment : getSupportFragmentManager().getFragments()) {
						if (fragment instanceof CameraViewerZoomFragment) {
							CameraViewerZoomFragment f = (CameraViewerZoomFragment) fragment;
							if (f.getImageNum() == arg0 - 1 || f.getImageNum() == arg0 + 1) {
								f.m_FragmentHandler
										.sendEmptyMessage(DRAW_EVENTTYPE_REQUEST_RESET_SIZE);
							}
						}
					}
				}

				@Override
				public void onPageScrolled(final int arg0, final float arg1,
						final int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(final int arg0) {
					// Jobs are queued only when scrolling comes to rest, so a fling does not queue
					// every page it passes.
					if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
						int index = m_ViewPager.getCurrentItem();
						PhotoGateUtil.writeLog(LOG_TAG, "ViewPager ページ番号:"
								+ String.valueOf(index));

						// Neighbours are queued before the current page, and getQueue takes from
						// the tail, so the current page is fetched first. Because the test is
						// index - 1 > 0, page 1 does not queue page 0.
						if (index - 1 > 0) {
							addQueue(REQUEST_METHOD_THUMB, m_ImageIndexList[index - 1]);
						}

						if (index + 1 < m_GridViewItemsNum) {
							addQueue(REQUEST_METHOD_THUMB, m_ImageIndexList[index + 1]);
						}

						addQueue(REQUEST_METHOD_THUMB, m_ImageIndexList[index]);

						// Wakes the reader thread, which handles one job per message and re-posts
						// itself while jobs remain.
						m_ReadImageThreadHandler
								.sendEmptyMessage(ReadImageThread.DRAW_EVENTTYPE_READ_THUMB);

						// m_CurrentPage keeps the last settled position, which release uses to
						// build its result.
						m_CurrentPage = index;
						refreshImageInfo(m_ImageIndexList[index]);

						// The checkbox is hidden only when the image has no info and its info read
						// failed. With no selections, the save button is disabled as well.
						if (m_ImageInfoList[m_ImageIndexList[index]] == null
								&& m_DrawStatus[m_ImageIndexList[index]] == DRAW_ERROR) {

							m_CheckBox.setVisibility(View.INVISIBLE);

							// 選択済みコマがゼロの時
							if (m_SelectedCount == 0) {
								m_SaveButton.setEnabled(false);
							}

						} else {

							m_CheckBox.setVisibility(View.VISIBLE);

							// Otherwise the button is enabled and then refreshSaveButtonImage sets
							// it from the selection count, so with nothing selected it ends up
							// disabled.
							m_SaveButton.setEnabled(true);
							refreshSaveButtonImage();
						}

						// The movie mark is hidden first and shown again only for a format 8 image
						// whose info is known.
						m_MovieImage.setVisibility(View.INVISIBLE);
						if (m_ImageInfoList[m_ImageIndexList[index]] != null
								&& m_ImageInfoList[m_ImageIndexList[index]].format == 8) {

							m_MovieImage.setVisibility(View.VISIBLE);
						}
					}
				}
			});

			// Initial page size taken from the display. onWindowFocusChanged replaces it with the
			// content view's size, and loadBitmap passes these values as the decode target.
			Point size = PhotoGateUtil.getDisplaySize(this);
			m_PageWidth = size.x;
			m_PageHeight = size.y;

			// Sized count + 1 so the one-based image index addresses them directly; slot 0 stays
			// unused.
			m_ImageInfoList = new ImageInformation[m_GridViewItemsNum + 1];
			m_DrawStatus = new int[m_GridViewItemsNum + 1];

			m_ImageIndexList = new int[m_GridViewItemsNum];
			// Position i shows image i + 1. Example: with 5 images the list is 1, 2, 3, 4, 5.
			for (int i = 0; i < m_GridViewItemsNum; i++) {
				m_ImageIndexList[i] = i + 1;
			}

			m_PageAdapter = new ZoomPagerAdapter(getSupportFragmentManager());
			m_PageAdapter.setList(m_ImageIndexList);
			m_ViewPager.setAdapter(m_PageAdapter);
			m_ViewPager.setCurrentItem(m_ImageIndex - 1);
			// Keeps one page on each side of the current one alive in the pager.
			m_ViewPager.setOffscreenPageLimit(1);

			m_CurrentPage = m_ImageIndex - 1;

			mScreenTitle.setBackButtonState(true);

			// Cached zoom images are cleared each time the screen opens, so larger images are
			// fetched again.
			CacheZoomImage.getInstance(this).clear();

			m_JobQueue = new LinkedList<RequestItem>();

			// The reader thread must exist first, because init sends to m_ReadImageThreadHandler,
			// which startDrawImageThread sets.
			startDrawImageThread();
			init();
			refreshSelectedImageNum();
			refreshSaveButtonImage();
			// Passes the one-based image index; refreshImageInfo converts it to a pager position
			// for the selection state.
			refreshImageInfo(m_ImageIndex);

			// Consuming every touch lets the overlay block input while it is visible.
			findViewById(R.id.alternativeIndicatorLayout).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					return true;
				}
			});

			findViewById(R.id.alternativeIndicatorLayout).setVisibility(
					View.GONE);

		} catch (final Exception e) {
			// Any setup exception is only logged, and setLayout below still runs.
			PhotoGateUtil.writeLog("カメラビューアー拡大表示", e);
		}

		setLayout();
	}

	/**
	 * Runs the save on a new thread so that the reader thread can be ended without blocking the
	 * UI. With selections it starts CameraViewerReceiveActivity and closes this screen; with none
	 * it downloads the shown page through EVENTTYPE_READ_IMAGE_START.
	 */
	private void doSaveImage() {

		findViewById(R.id.alternativeIndicatorLayout).setVisibility(
				View.VISIBLE);
		findViewById(R.id.alternativeIndicatorLayout).bringToFront();

		final Handler handler = new Handler();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// end() can wait several seconds for a running read, and the reader thread is gone
				// before the SDK's events are routed to m_Handler.
				if (m_ReadImageThread != null) {

					/*
					 * スレッド終了指示画像定数
					 */
					m_ReadImageThread.end();
					m_ReadImageThread = null;
				}

				/*
				 * ハンドラの張替え
				 */
				m_CameraSDK.SetHandler(null);
				m_CameraSDK.SetHandler(m_Handler);

				if (m_SelectedCount > 0) {

					DrawImageStateManager instance = DrawImageStateManager.getInstance();

					Intent intent = new Intent(getApplication(),
							CameraViewerReceiveActivity.class);

					// The receive screen gets the selected count, the selected indexes and the
					// total selected size from the selection managers.
					intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString(), instance.getSelectedCount());
					intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEXES.toString(), instance.getSelectedIndexes());
					intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_SIZE.toString(), CalcImageSize.getInstance().getSelectedSize());

					if (isRemoteViewer) {

						// isBackRemote makes finishActivity add Go_To_Remote_View to the result.
						intent.putExtra("Back_To_Remote", 1);
						isBackRemote = true;
					}

					/** 画面遷移：ＩＭＧ受信画面へ */
					startActivity(intent);
					// Set before closing, so finishActivity leaves out the slot-ejected extra.
					bMoveReceiveScreen = true;

					// importImageClose does not end the reader thread, which was already ended
					// above.
					importImageClose(handler);

				} else if (m_SelectedCount == 0) {

					/*
					 * 選択されていなければ表示中のコマを保存する
					 */

					m_SavingProgress = new LoadingDialog();
					m_SavingProgress.setUnderTextId(R.string.COMMON_PROCESSING);
					m_SavingProgress.setCancelable(false);
					m_SavingProgress.show(getSupportFragmentManager(),
							"SAVING_DIALOG");

					// Captures the index and cached info of the shown page. The start message
					// reads the index again and replaces m_ImageInfo with freshly read info.
					m_ImageIndex = m_ImageIndexList[m_ViewPager.getCurrentItem()];
					m_ImageInfo = m_ImageInfoList[m_ImageIndex];

					handler.post(new Runnable() {

						@Override
						public void run() {
							findViewById(R.id.alternativeIndicatorLayout)
									.setVisibility(View.GONE);

							// The start message is sent from the UI thread after the overlay is
							// hidden.
							Message msg = Message.obtain();
							msg.what = EVENTTYPE_READ_IMAGE_START;
							m_Handler.sendMessage(msg);
						}
					});
				}
			}
		}).start();
	}

	private void setLayout() {

		// Sizes the movie and downloaded marks to 34 dp. Example: at density 3.0 both become 102
		// px square.
		float dimen = getResources().getDisplayMetrics().density;
		int imagesize_px = (int)((float)34*dimen);

		ViewGroup.LayoutParams layoutParams = m_MovieImage.getLayoutParams();
		layoutParams.width = imagesize_px;
		layoutParams.height = imagesize_px;
		m_MovieImage.setLayoutParams(layoutParams);

		layoutParams = m_DownloadedImage.getLayoutParams();
		layoutParams.width = imagesize_px;
		layoutParams.height = imagesize_px;
		m_DownloadedImage.setLayoutParams(layoutParams);
	}

	@Override
	public void onResume() {
		super.onResume();

		PhotoGateUtil.writeLog("拡大画面", "onResume");
	}

	@Override
	public void onBackPressed() {

		// Back is ignored while the title's back button is disabled, as it is during setup.
		if (mScreenTitle.getBackButtonState()) {

			findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.alternativeIndicatorLayout).bringToFront();

			close();
		}
	}

	private void startDrawImageThread() {

		// Starts the reader thread and waits for its looper handler. mHandler is set inside run(),
		// so this loop polls every 500 ms until it appears, and the calling thread sleeps during
		// the wait.
		m_ReadImageThread = new ReadImageThread(m_Handler);
		m_ReadImageThread.start();

		try {
			while (m_ReadImageThread.mHandler == null) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		m_ReadImageThreadHandler = m_ReadImageThread.mHandler;

		/* ここでハンドラーの張替え */
		m_CameraSDK.SetHandler(m_ReadImageThreadHandler);
	}

	private void init() {

		// Queues the first page's neighbours and the page itself on a new thread, then wakes the
		// reader thread and dismisses the setup dialog.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Neighbours go in before the page itself, so getQueue, taking from the tail,
				// returns the shown image first. Image 1 has no previous neighbour and the last
				// image has no next one.
				if (m_ImageIndex - 1> 0) {
					addQueue(REQUEST_METHOD_THUMB, m_ImageIndex - 1);
				}

				if (m_ImageIndex + 1 <= m_GridViewItemsNum) {
					addQueue(REQUEST_METHOD_THUMB, m_ImageIndex + 1);
				}
				addQueue(REQUEST_METHOD_THUMB, m_ImageIndex);
				m_ReadImageThreadHandler
						.sendEmptyMessage(ReadImageThread.DRAW_EVENTTYPE_READ_THUMB);

				m_ReadingProgress.dismiss();
			}

        }).start();
	}

	/**
	 * (非 Javadoc)
	 *
	 * @see
	 * android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Once the window has focus the content view is laid out, and its size replaces the
		// display size used as the decode target.
		m_PageWidth = findViewById(R.id.contents).getWidth();
		m_PageHeight = findViewById(R.id.contents).getHeight();
	}

	/**
	 * 画面を閉じる.
	 */
	private void close() {

		// Returns at once if any close or error path has already set m_IsClosing. Clearing the
		// queue leaves the reader thread nothing more to fetch before callFinishActivity ends it.
		if (m_IsClosing) {
			return;
		}

		m_IsClosing = true;
		PhotoGateUtil.writeLog(LOG_TAG, "終了処理");

		m_JobQueue.clear();
		PhotoGateUtil.writeLog(LOG_TAG, "ジョブキュークリア");

		callFinishActivity();
	}

	/**
	 * 画面を閉じる. 取り込み画面へ遷移時にのみ使用する。
	 */
	private void importImageClose(final Handler handler) {

		// Same guard as close, but the reader thread was already ended by doSaveImage, so only the
		// finish is posted to the handler the caller passed in.
		if (m_IsClosing) {
			return;
		}

		m_IsClosing = true;
		PhotoGateUtil.writeLog(LOG_TAG, "終了処理");

		m_JobQueue.clear();
		PhotoGateUtil.writeLog(LOG_TAG, "ジョブキュークリア");

		handler.post(new Runnable() {

			@Override
			public void run() {

				findViewById(R.id.alternativeIndicatorLayout)
						.setVisibility(View.GONE);

				finishActivity();
			}

		});
	}

	/**
	 * The Handler is bound to the calling thread's looper. The reader thread is ended on a new
	 * thread because end() may sleep, and the finish is posted back afterwards.
	 */
	private void callFinishActivity() {

		/** 画面終了はUIスレッドで実行する */
		final Handler handler = new Handler();

		new Thread(new Runnable() {

			@Override
			public void run() {

					// end() waits up to about five seconds for a running read before quitting the
					// reader thread's looper.
					if (m_ReadImageThread != null) {
						m_ReadImageThread.end();
						PhotoGateUtil.writeLog(LOG_TAG, "画像取得スレッド停止");

						m_ReadImageThread = null;
					}

				handler.post(new Runnable() {

					@Override
					public void run() {

						findViewById(R.id.alternativeIndicatorLayout)
								.setVisibility(View.GONE);

						finishActivity();
					}});
			}}
		).start();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// release drops the image buffer, cleans up the view tree and sets a result holding an
		// image index.
		release();
	}

	/**
	 * {@inheritDoc}.
	 *
	 * see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(final Message msg) {

		// Handles SDK events routed here directly or forwarded by the reader thread, plus the
		// activity's own EVENTTYPE_ messages; every path returns false.
		PhotoGateUtil.callbackWriteLog("拡大画面", msg.what);

		// A dialog reference whose getShowsDialog is false is dropped before dispatch, so
		// finishActivity does not wait for it.
		if (m_ErrorDlg != null && !m_ErrorDlg.getShowsDialog()) {
			m_ErrorDlg = null;
		}

		switch (msg.what) {

		// カメラからのエラー
		case -1:

			// With SD hot swap support, error 4161 from the camera is logged and otherwise
			// ignored, and the screen stays open.
			if (m_CameraSDK.isSupportSDHotSwap() &&
					msg.arg1 == 4161) {
				/* SDカードの脱着中にアクセスした場合のエラーは強制終了しない */
				PhotoGateUtil.writeLog("SDカードが抜かれた", "エラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));
				break;
			}

			// A second error while closing is ignored, except while end() is waiting (isWaitEnd),
			// when the error shutdown still runs.
			if (m_IsClosing && !isWaitEnd) {
				/* すでにエラー処理を実行している */
				break;
			}

			m_IsClosing = true ;
			// The shutdown itself runs on a separate thread, which ends the reader thread and
			// closes the SDK before posting the dialog.
			callShowErrorDialogToTop();
			break;

		/* カメラからのClose要求 */
		case 7:

			if (m_IsClosing && !isWaitEnd) {
				/* すでにエラー処理を実行している */
				break;
			}

			m_IsClosing = true;
			// The SDK is closed on the UI thread, the top menu handler is sent the same code 7,
			// and the SDK is detached before the dialog is shown.
			m_CameraSDK.Close();

			if (RemoteShooterUtil.m_TopMenuHandler != null) {
				RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
			}

			// 画面を閉じる
			m_CameraSDK.SetActivity(null);
			m_CameraSDK.SetHandler(null);

			showErrorDialogToTop();
			break;

		// カメラ状態イベント
		case 40:

			// arg1 carries the event ID and arg2 the camera state; the event name comes from the
			// message's Bundle.
			int eventID = msg.arg1;
			int cameraState = msg.arg2;
			String eventType = msg.getData().get("event").toString();

			// ポーリングイベント
			if ("Polling".equals(eventType) && m_CameraSDK.isSupportSDHotSwap()) {

				// SDカードをアクセスされて発生したイベント
				if (eventID == 53787) {

					PhotoGateUtil.writeLog(LOG_TAG, String.format("Receive CameraState %s", PhotoGateUtil.getLongToHexStr(cameraState)));

					// 表示中のスロットが抜かれた
					if (cameraState == 15) {

						// When the displayed slot is removed, the flag is recorded for the result
						// and the screen closes through the normal back path, which does nothing
						// while back is disabled.
						isEjectCurrentSlot = true;
						onBackPressed();
					}
				}
			}

			break;

		// finishActivity再要求
		case 501:

			try {
				// Delayed retry posted by postFinishActivity while an error dialog was up. If
				// close throws or runs out of memory, the SDK is closed and detached and the error
				// dialog is shown.
				close();
			} catch (Exception e) {
				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");
				PhotoGateUtil.writeLog("Activity終了", e);

				m_CameraSDK.SetActivity(null);
				m_CameraSDK.SetHandler(null);

				showErrorDialogToTop();
			} catch (OutOfMemoryError e) {
				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");
				PhotoGateUtil.writeLog("Activity終了", e);

				m_CameraSDK.SetActivity(null);
				m_CameraSDK.SetHandler(null);

				showErrorDialogToTop();
			}
			break;

		case EVENTTYPE_E2:

			// Error shutdown: both view modes are stopped on the camera, the SDK is closed and
			// detached, and then the cut-off dialog is shown.
			stopImageView();
			stopThumbnailView();

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			// 画面を閉じる
			m_CameraSDK.SetActivity(null);
			m_CameraSDK.SetHandler(null);

			showErrorDialogToTop();

			break;

		case EVENTTYPE_OUTOFMEMORY_ERROR:
			// Same shutdown as EVENTTYPE_E2, but it shows the memory error dialog.
			stopImageView();
			stopThumbnailView();

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			// 画面を閉じる
			m_CameraSDK.SetActivity(null);
			m_CameraSDK.SetHandler(null);

			showOutOfMemoryErrorDialog();
			break;

		case EVENTTYPE_CHECK_ERR_MAX_SIZE:

			// Posted by the save worker when the image exceeds the size limit. The dialog is
			// dismissed and cancelImageSave returns to browsing.
			m_SavingProgress.dismiss();

			// 容量オーバー
			Toast.makeText(getApplicationContext(),
					getText(R.string.CAMERAVIEWER_TOAST_FILESIZE_LIMIT),
					Toast.LENGTH_SHORT).show();

			cancelImageSave();
			break;

		case EVENTTYPE_CHECK_ERR_NO_FREE:

			// Posted when saving would leave less than 200 MiB of storage, and handled like the
			// size-limit case.
			m_SavingProgress.dismiss();

			// 空き容量不足
			Toast.makeText(getApplicationContext(),
					getText(R.string.CAMERAVIEWER_TOAST_OVER_DISKFREESPACE),
					Toast.LENGTH_SHORT).show();

			cancelImageSave();
			break;

		case EVENTTYPE_ERR_IMAGE:

			// Only the checkbox of the page on screen changes; arg1 is the image index whose info
			// read failed.
			if (m_ImageIndexList[m_ViewPager.getCurrentItem()] == msg.arg1) {

				m_CheckBox.setVisibility(View.INVISIBLE);

				// 選択済みコマがゼロの時
				if (m_SelectedCount == 0) {
					m_SaveButton.setEnabled(false);
				}
			}

			break;

		case EVENTTYPE_MOVIE_IMAGE:

			int index = msg.arg1;
			// The movie mark is shown only when the reported image is the one on screen.
			if (m_ImageIndexList[m_ViewPager.getCurrentItem()] == index) {

				m_MovieImage.setVisibility(View.VISIBLE);
			}
			break;

		// 本画像受信完了
		case 6:

			// Completion of the save-path download. The image view mode is stopped first, and a
			// failure there closes the SDK and shows the error dialog.
			if (stopImageView() != 0) {

				PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示終了をカメラに設定でエラー");
				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_GettingImage = false;
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");

				showErrorDialogToTop();
				break;
			}

			// With info known, arg1 must equal the expected dataSize; a mismatch clears
			// m_GettingImage, closes the SDK and shows the error dialog.
			if (m_ImageInfo != null) {

				/* 受信したとき画像バッファのサイズが異なる場合は処理中止 */
				if (msg.arg1 != m_ImageInfo.dataSize) {

					PhotoGateUtil.writeLog(LOG_TAG, "msg.arg1(" + msg.arg1
							+ ") != m_ImageInfo.dataSize("
							+ m_ImageInfo.dataSize + ")");
					PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
					m_GettingImage = false;
					m_CameraSDK.Close();
					PhotoGateUtil.writeLog(LOG_TAG, "Close End");

					showErrorDialogToTop();
					break;
				}

				String strFileName = null;

				try {

					boolean isThrough = false;

					// Movies were written to a file in chunks by the progress events, so only the
					// bytes after m_ReceivedImagePos are still in the buffer.
					if (8 == m_ImageInfo.format) {

						byte[] data = m_ReceivedImageData;

						// Example: with a total of 10,000 bytes of which 8,000 were already
						// appended, the remaining count passed here is 2,000.
						strFileName = PhotoGateUtil.saveImageFile(
								data,
								(int)(m_ReceivedImageSize - (long) m_ReceivedImagePos),
								m_ReceivedImageSize,
								m_ImageInfo.realFileFormat, m_ImageInfo.strCaptureDateTime);

						isThrough = true;

					} else {

						// For still images, products accepted by
						// isSupportValidateImageCheckProduct have the data checked as a decodable
						// JPEG before saving; a failed check skips the save.
						if (PhotoGateUtil.isSupportValidateImageCheckProduct(
								m_CameraSDK.getCameraProductName())) {
							// 保存前にJPEGとして描画可能かを検証する
							isThrough = PhotoGateUtil.validateImageFileOnMemory(
									m_ReceivedImageData,
									(int)m_ReceivedImageSize);
						} else {
							// 特定製品以外ではValidateチェックはしない
							isThrough = true;
						}

						if (isThrough) {
							strFileName = PhotoGateUtil.saveImageFile(m_ReceivedImageData, (int)m_ReceivedImageSize);
						} else {
							PhotoGateUtil.writeLog(LOG_TAG, "Error JPEG (fail safe)");
						}
					}
					// Drops the reference to the large receive buffer by replacing it with a
					// two-byte array.
					m_ReceivedImageData = new byte[]{(byte) 0xf8, (byte) 0x9f};

					// A null file name means the save did not happen. A failed write is reported
					// as a memory error and a failed JPEG check as an error end, both through
					// m_Handler.
					if (strFileName == null) {
						if (isThrough) {
							/* 保存に失敗した場合メモリエラーとみなす */
							m_Handler.sendEmptyMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
						} else {
							/* JPEG Validate が失敗した場合はエラー終了とする */
							m_Handler.sendEmptyMessage(EVENTTYPE_E2);
						}
						return false;
					}
				} catch (Exception e) {

					// An exception while saving dismisses the dialog, marks the thumbnail screen
					// to finish, closes the SDK and shows the memory-full dialog.
					if (m_SavingProgress != null) {
						m_SavingProgress.dismiss();
					}

					// 画面を閉じる
					CameraViewerThumbnailActivity.setFinishOn();

					PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
					m_CameraSDK.Close();
					PhotoGateUtil.writeLog(LOG_TAG, "Close End");

					showErrorDialog(CustomDialog.DialogKey.MEMORY_FULL);

					return false;
				}

				if (strFileName == null) {

					if (m_SavingProgress != null) {
						m_SavingProgress.dismiss();
					}

					// 画面を閉じる
					CameraViewerThumbnailActivity.setFinishOn();

					PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
					m_CameraSDK.Close();
					PhotoGateUtil.writeLog(LOG_TAG, "Close End");

					showErrorDialog(CustomDialog.DialogKey.MEMORY_FULL);
				} else {

					// The file is registered through ContentResolverInsert unless isOverQ and
					// isSaveSDCard both hold, or isOverR holds. The MIME type follows
					// realFileFormat and defaults to JPEG.
					if (!((PhotoGateUtil.isOverQ() && PhotoGateUtil.isSaveSDCard())
							|| PhotoGateUtil.isOverR())) {

						switch (m_ImageInfo.realFileFormat) {
						case 12301:
							PhotoGateUtil.ContentResolverInsert(getApplicationContext(), strFileName, "video/quicktime");
							break;

						case 47490:
							PhotoGateUtil.ContentResolverInsert(getApplicationContext(), strFileName, "video/mp4");
							break;

						default:
							PhotoGateUtil.ContentResolverInsert(getApplicationContext(), strFileName, "image/jpeg");
							break;
						}
					}

					// 画像一覧の取り込み済みフラグを設定
					ImageInformation imageInfo = CacheImage.getInstance()
							.getImageInfo(m_ImageIndex);

					// The cached info is preferred for the received flag; the freshly read
					// m_ImageInfo is used when the cache has none.
					if (imageInfo == null) {
						imageInfo = m_ImageInfo;
					}

					// The received list is zero-based, hence m_ImageIndex - 1.
					PhotoGateUtil.updateImageStatusReceived(
							m_ImageIndex - 1, imageInfo.strInternalName,
							imageInfo.strCaptureDateTime);

					// After the toast, startDrawImageThread restarts the reader thread, which also
					// routes the SDK's events back to it, and the save button and m_IsSave are
					// reset.
					m_SavingProgress.dismiss();

					// 保存をしたことを知らせる
					Toast.makeText(this,
							getResources().getString(R.string.CAMERAVIEWER_TOAST_SAVE),
							Toast.LENGTH_SHORT).show();

					// サムネイル表示モードで開始する
					startDrawImageThread();

					m_CheckBox.setImageResource(R.drawable.icon_check_off);
					m_SaveButton.setEnabled(true);
					refreshSaveButtonImage();
					m_IsSave = false;
				}
			}
			break;

		// 本画像データの途中受信（保存は動画のみ）
		case 5:

			// Receive progress on the save path, where arg1 is the cumulative byte count. Movies
			// append only the bytes received since m_ReceivedImagePos. Example: position 4,000 and
			// arg1 6,500 append 2,500 bytes and move the position to 6,500. Still images are not
			// written here.
			if (8 == m_ImageInfo.format) {
				try {
					if (PhotoGateUtil.saveImageAppend(m_ReceivedImageData, msg.arg1 - m_ReceivedImagePos)) {
						m_ReceivedImagePos = msg.arg1;
					} else {
						/* 画像の保存に失敗した場合メモリエラーとみなす */
						m_Handler.sendEmptyMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
					}
				} catch (Exception e) {
					m_Handler.sendEmptyMessage(EVENTTYPE_E2);
					PhotoGateUtil.writeLog("本画像転送中", e);
				}

				PhotoGateUtil.writeLog(LOG_TAG, "SDK_EVENTTYPE_RECEIVING save complete, ImagePos:" + m_ReceivedImagePos);
			}

			// Wakes the thread waiting on msg.obj; the notify runs whether or not the append
			// succeeded.
			synchronized (msg.obj) {
				msg.obj.notify();
				PhotoGateUtil.writeLog(LOG_TAG, "lock release");
			}
			break;

		case EVENTTYPE_READ_IMAGE_START:

			// While the reader thread still has a read running, the message is re-sent at once, so
			// the UI looper keeps cycling until m_GettingImage clears.
			if (m_GettingImage) {

				m_Handler.sendEmptyMessage(EVENTTYPE_READ_IMAGE_START);
				break;
			}

			// The download runs on a new thread. It switches the camera to image view, reads fresh
			// info for m_ImageIndex, checks size and free space, allocates the buffer and starts
			// ReadImage, whose events arrive at this handler.
			new Thread(
					new Runnable() {

						@Override
						public void run() {

							// 拡大用画像表示開始をカメラに設定

							long ret = startImageView();
							if (ret != 0) {

								PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示開始をカメラに設定でエラー");
								PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
								m_CameraSDK.Close();
								PhotoGateUtil.writeLog(LOG_TAG, "Close End");

								PhotoGateUtil.writeLog("画像情報の取得", "その他エラー " + Long.toHexString(ret));

								showErrorDialogToTop();
							}

							m_ImageInfo = new ImageInformation();

							// 保存用画像情報取得

							PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo Start");
							// Info is read again rather than taken from the cache, and the new
							// object replaces m_ImageInfo for the completion check.
							ret = m_CameraSDK.ReadImageInfo(m_ImageIndex, null, m_ImageInfo);
							PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo End");

							PhotoGateUtil.writeLog("拡大画面", "保存用画像情報取得 : dataSize="
									+ m_ImageInfo.dataSize / 1024
									+ "[KB], width=" + m_ImageInfo.pixelWidth
									+ ", height=" + m_ImageInfo.pixelHeight);

							if (ret != 0) {

								PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
								m_CameraSDK.Close();
								PhotoGateUtil.writeLog(LOG_TAG, "Close End");

								PhotoGateUtil.writeLog("画像情報の取得", "その他エラー " + Long.toHexString(ret));

								showErrorDialogToTop();
							}

							// 画像サイズのチェック
							if (m_ImageInfo.dataSize > 0x79C00000L) {
								// Over the fixed size limit the save stops here, and the UI
								// handler dismisses the dialog and cancels.
								m_Handler.sendEmptyMessage(EVENTTYPE_CHECK_ERR_MAX_SIZE);
								return;
							}

							/* 空きメモリサイズが200MB以下になる場合エラー */
							if (m_ImageInfo.dataSize >= PhotoGateUtil.getAvailableStorageSize() - 200 * 1024 * 1024) {
								// Example: with 1 GiB free, images of 824 MiB or more are refused.
								m_Handler.sendEmptyMessage(EVENTTYPE_CHECK_ERR_NO_FREE);
								return;
							}

							// This size is used both for the buffer and for the remaining-byte
							// count on completion.
							m_ReceivedImageSize = m_ImageInfo.dataSize;

							/*
							 * 画像データをゲット
							 */
							m_ReceivedImageData = new byte[] { (byte) 0xf8, (byte) 0x9f };
							m_ReceivedImagePos = 0;

							// Movies get a fixed-size buffer, and the target file is created up
							// front, because their bytes reach disk through the progress events.
							// Still images get one buffer of their full dataSize.
							if (8 == m_ImageInfo.format) { // 動画ファイルのとき

								m_ReceivedImageData = new byte[12582880];

								if (!PhotoGateUtil.saveImageCreate(m_ReceivedImageSize, m_ImageInfo.realFileFormat)) {
									/* 画像の保存に失敗した場合メモリエラーとみなす */
									m_Handler.sendEmptyMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
									PhotoGateUtil.writeLog("画像受信開始", "saveImageCreate");
									return;
								}
							} else {
								m_ReceivedImageData = new byte[(int)m_ReceivedImageSize];
							}

							PhotoGateUtil.writeLog(LOG_TAG, "ReadImage Start");
							// Events for this read go to m_Handler, since doSaveImage routed the
							// SDK there; a nonzero return is only logged.
							long ret2 = m_CameraSDK.ReadImage(
									m_ImageIndex,
									m_ReceivedImageData,
									m_ReceivedImageSize);
							PhotoGateUtil.writeLog(LOG_TAG, "ReadImage End");

							if (ret2 != 0) {
								PhotoGateUtil.writeLog("画像取得処理", "エラー " + Long.toHexString(ret2));
							}
						}
					}).start();

			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Runs the error shutdown once, on a new thread, because ending the reader thread and closing
	 * the camera can block. It then posts the dialog back to the looper of the thread that called
	 * it.
	 */
	private void callShowErrorDialogToTop() {

		if (errDialogThread != null) {
			return;
		}

		/** エラーダイアログなのでUIスレッドで実行する */
		final Handler handler = new Handler();

		errDialogThread = new Thread(new Runnable() {

			@Override
			public void run() {

				if (m_ReadImageThread != null) {
					m_ReadImageThread.end();
				}

				stopImageView();
				stopThumbnailView();

				PhotoGateUtil.writeLog("画像取得処理", "エラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));

				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");

				// The top menu handler is told to close with the same code 7 used for a camera
				// close request.
				if (RemoteShooterUtil.m_TopMenuHandler != null) {
					RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
				}

				m_CameraSDK.SetActivity(null);
				m_CameraSDK.SetHandler(null);

				/** エラーダイアログなのでUIスレッドで実行する */
				handler.post(new Runnable() {

					@Override
					public void run() {

						showErrorDialogToTop();
					}
				});
			}
		});

		errDialogThread.start();
	}

	private void release() {

		// Drops the reference to the image buffer; the result built below reports an image index.
		m_ImageData = new byte[] { (byte) 0xf8, (byte) 0x9f };

		PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerZoom));

		Intent intent = new Intent();

		Bundle bundle = new Bundle();

		// Position 0 is treated as 1, so the lookup below reads element m_CurrentPage - 1 without
		// going below zero. Example: m_CurrentPage 3 reads m_ImageIndexList[2], which is image 3.
		if (m_CurrentPage == 0) {
			m_CurrentPage = 1;
		}

		bundle.putInt("index", m_ImageIndexList[m_CurrentPage - 1]);
		intent.putExtras(bundle);

	    setResult(RESULT_OK, intent);
	}

	/**
	 * Finishes the activity once, with a result. If an error dialog is still up, it schedules a
	 * retry through postFinishActivity instead.
	 */
	private void finishActivity() {


		PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理開始");

		if (m_IsFinished) {
				PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理中止(finish済み)");
				return;
		}

		if (m_ErrorDlg != null) {

			// The dialog's OK button clears bErrorDialogShowing before calling memoryRelease, so
			// that call gets past this point.
			if (bErrorDialogShowing) {
					PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
					postFinishActivity();
					PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理中止");
					return;
			}
			m_ErrorDlg = null;
		}


		if (m_ReadingProgress != null) {

			m_ReadingProgress.dismiss();
			m_ReadingProgress = null;
		}

		if (m_SavingProgress != null) {

			m_SavingProgress.dismiss();
			m_SavingProgress = null;
		}

		if (errDialogThread != null) {
			errDialogThread = null;
		}

		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		// This result carries the pager position, not the one-based image index.
		bundle.putInt(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEX.toString(), m_ViewPager.getCurrentItem());
		intent.putExtras(bundle);

		if (isBackRemote) {
			// リモート画面に戻る
			intent.putExtra("Go_To_Remote_View", true);
			isBackRemote = false;
		}

		if (!bMoveReceiveScreen) {
			// The eject flag is returned only when the screen is not moving on to the receive
			// screen.
			intent.putExtra(PhotoGateUtil.IntentKey.CURRENT_SLOT_EJECTED.toString(), isEjectCurrentSlot);
		}

		setResult(RESULT_OK, intent);

		finish();
		// The flag is set after finish(); the cleanup below still runs on this first call.
		m_IsFinished = true;

		// Detaches this handler from the error event singleton, so later error events are not
		// delivered here.
		ControlViewErrorEvent.GetInstance().setHandler(null);

		// Clears drawables and removes the child views of each zoom fragment's view.
		for (Fragment	fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof CameraViewerZoomFragment) {
				unbindDrawables(((CameraViewerZoomFragment) fragment).getView());
			}
		}

		new Thread(new Runnable() {
			@Override
			 public void run() {
				 // Garbage collection is requested off the UI thread after the views are released.
				 System.gc();
				 Runtime.getRuntime().gc();

				 PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理終了");
			 }
		 }).start();
	}

	private void postFinishActivity() {

		/*
		 * 画面終了の要求イベントを遅延してポストする
		 */

		Handler handler = new Handler();

		// The Handler is bound to the caller's looper. The posted Runnable sends message 501 to
		// m_Handler 300 ms later, and that message calls close.
		handler.post(new Runnable() {
			@Override
			public void run() {

				Message msg = Message.obtain();
				msg.what = 501;

				PhotoGateUtil.writeLog(LOG_TAG, "postFinishActivity");
				m_Handler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
			}
		});
	}

	private void showErrorDialog(final CustomDialog.DialogKey key) {

		// The setup progress dialog is dismissed first so that it does not cover the error.
		if (m_ReadingProgress != null && m_ReadingProgress.getShowsDialog()) {
			m_ReadingProgress.dismiss();
		}

		// Any existing error dialog is dismissed and replaced by a new one.
		if (m_ErrorDlg != null) {

			if (m_ErrorDlg.getShowsDialog()) {
				m_ErrorDlg.dismiss();
			}

			m_ErrorDlg = null;
		}

		m_ErrorDlg = new PopupDialog();

		int resId = -1;

		switch (key) {
		case ERROR2:
			resId = R.string.M_MSG_WINDOW_CUTOFF;
			break;
		case OUTOFMEMORY:
			resId = R.string.COMMON_MEMORY_ERROR;
			break;
		case MEMORY_FULL:
			resId = R.string.DLG_TEXT_MEMORY_FULL;
			break;
		case DISABLED_ZOOM:
			resId = R.string.CAMERAVIEWER_TOAST_NOT_ENLARGE;
			break;
		default:
			break;
		}

		// Keys without a message return here without showing anything.
		if (resId == -1) {
			return;
		}

		m_ErrorDlg.setMessageId(resId);
		m_ErrorDlg.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
				R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				 // Pressing OK clears the showing flag and, for every key but DISABLED_ZOOM,
				 // finishes through memoryRelease. The cut-off case also sends a disconnect trace.
				 bErrorDialogShowing = false;

				if (key == CustomDialog.DialogKey.ERROR2) {
					TraceUtility.sendTraceCategoryWithEvent(
							CameraViewerZoomActivity.this,
							TraceDefinition.GACategory.DISCONNECT,
							TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
							TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());
				}

				if (key != CustomDialog.DialogKey.DISABLED_ZOOM) {
					memoryRelease();
				}
			}
		}));

		/* finish呼び出し時に利用する */
		bErrorDialogShowing = true;
		// bErrorDialogShowing was set just before showing, so finishActivity defers while this
		// dialog is up.
		m_ErrorDlg.show(getSupportFragmentManager(), "");
	}

	/**
	 * カメラ側でエラーが発生した場合エラーダイアログを表示
	 */
	private void showErrorDialog() {
		// Shows the cut-off message used for camera-side errors.
		showErrorDialog(CustomDialog.DialogKey.ERROR2);
	}

	/**
	 * カメラ側でメモリエラーが発生した場合エラーダイアログを表示
	 */
	private void showOutOfMemoryErrorDialog() {

		// 画面を閉じる
		CameraViewerThumbnailActivity.setFinishOn();

		showErrorDialog(CustomDialog.DialogKey.OUTOFMEMORY);
	}

	/**
	 * カメラ側でエラーが発生した場合エラーダイアログを表示
	 */
	private void showErrorDialogToTop() {

		// 画面を閉じる
		CameraViewerThumbnailActivity.setFinishOn();

		showErrorDialog();
	}

	@Override
	public void memoryRelease() {

		// Called by the error dialog's OK button after the showing flag was cleared, so it
		// finishes right away.
		finishActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dialogs tracked by PhotoGateUtil are dismissed whenever the screen pauses.
		PhotoGateUtil.dismissDialog(getApplicationContext());
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Screen-view tracing starts in onStart and stops in onStop.
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_ZOOM_VIEW);

	}

	@Override
	protected void onStop() {

		super.onStop();

		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_ZOOM_VIEW);
	}

	/**
	 * 画像をキャッシュから読み込んで表示する
	 */
	public void loadBitmap(final int index, final ZoomImageView imageView,
			final ProgressBar progressBar, final boolean isImage) {

		// Called with a one-based image index. An info-read failure shows the error icon, missing
		// info leaves DRAW_NONE, and otherwise the zoom cache file is preferred, falling back to
		// the cached thumbnail when isImage is false.
		CacheZoomImage cacheInstance = CacheZoomImage.getInstance(getApplicationContext());

		if (m_DrawStatus[index] == DRAW_ERROR) {

			imageView.setImageResource(R.drawable.ico_errimage);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			progressBar.setVisibility(View.GONE);
			return;
		}

		if (m_ImageInfoList[index] == null) {
			m_DrawStatus[index] = DRAW_NONE;
			return;
		}

		String fileName = cacheInstance.getImageFileName(index, m_ImageInfoList[index]);

		// With isImage false and no zoom file, the thumbnail is used and the status becomes
		// DRAW_THUMB; in every other case the status is DRAW_IMAGE for now.
		if (!isImage && "".equals(fileName)) {

			// 拡大画像が無い場合はサムネイルを表示する
			fileName = CacheImage.getInstance().getThumbnailFileName(this, index, m_ImageInfoList[index]);
			m_DrawStatus[index] = DRAW_THUMB;
		} else {
			m_DrawStatus[index] = DRAW_IMAGE;
		}

		// No file in either cache resets the status to DRAW_NONE, which lets the reader thread
		// request a thumbnail draw once the thumbnail is cached.
		if ("".equals(fileName)) {
			m_DrawStatus[index] = DRAW_NONE;
			return;
		}

		imageView.setScaleType(ImageView.ScaleType.MATRIX);

		// The title is filled from the image date only while it is still empty.
		if (mScreenTitle.getScreenTitleLength() < 1) {
			mScreenTitle.setScreenTitleText(getDateFromImageInfo(index));
		}

		// Decoding runs in an AsyncTask, with the file name and the page size passed as strings.
		new BitmapWorkerTask(imageView, progressBar, index)
				.execute(new String[] { fileName, String.valueOf(m_PageWidth), String.valueOf(m_PageHeight) });
	}

	/**
	 * 画像取得スレッド
	 */
	class ReadImageThread extends Thread {

		/** サムネイル配信要求 */
		public final static int DRAW_EVENTTYPE_READ_THUMB = 101;

		/** 画像取得要求 */
		public static final int DRAW_EVENTTYPE_READ_IMAGE = 102;

		/** UI側へ通知用メインハンドラー */
		private Handler mMainHandler;

		/** 画面描画用ハンドラー */
		public Handler mHandler;

		/**
		 * 画像取得スレッド 画面用スレッドへ処理結果を通知する
		 *
		 * @param handler
		 *            画面側へイベント通知用ハンドラ
		 */
		public ReadImageThread(final Handler handler) {

			mMainHandler = handler;
		}

		/* (非 Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {

			// The thread prepares its own looper, publishes mHandler for startDrawImageThread to
			// pick up, and loops until end() quits it.
			super.run();
			Looper.prepare();
			mHandler = new Handler() {

				@Override
				public void handleMessage(final Message msg) {

					int imageIndex = 0;
					CacheZoomImage cacheInstance = CacheZoomImage
							.getInstance(getApplicationContext());

					switch (msg.what) {

					case DRAW_EVENTTYPE_READ_THUMB:

						PhotoGateUtil.writeLog(LOG_TAG, "サムネイル取得処理開始");

						// One job per message: the handler takes the newest job, loads its info
						// and thumbnail, and then either requests the large image or re-posts
						// itself while jobs remain.
						if (m_JobQueue.size() > 0) {

							// Camera reads are serialized: while a full-size read is running, this
							// request is sent again after 200 ms.
							if (m_GettingImage) {

								/**
								 * 以前のリクエストが完了するまで待つ
								 */
								mHandler.sendEmptyMessageDelayed(
										DRAW_EVENTTYPE_READ_THUMB, 200);
								PhotoGateUtil
										.writeLog(LOG_TAG,
												"ReadImage終了待ち　DRAW_EVENTTYPE_READ_THUMB 遅延再送");
								break;
							}

							RequestItem item = getQueue();
							imageIndex = item.imageIndex;

							PhotoGateUtil.writeLog(LOG_TAG, "ジョブキューから取得 index:" + String.valueOf(imageIndex));

							ImageInformation imageInfo = m_ImageInfoList[imageIndex];

							if (imageInfo == null) {

								// A failed info read marks the image as DRAW_ERROR, and the
								// handler moves on to the next job.
								if (!getImageInfomation(imageIndex)) {

									m_ImageInfoList[imageIndex] = null;

									// キューに他のイベントがある場合は先に実行
									if (m_JobQueue.size() > 0) {

										// サムネイル配信処理起動
										if (mHandler != null) {
											mHandler.sendEmptyMessage(DRAW_EVENTTYPE_READ_THUMB);
										}
									}

									break;
								}

								imageInfo = m_ImageInfoList[imageIndex];
							}

							// Index 0 is skipped because image indexes start at 1.
							if (imageIndex > 0 && imageInfo != null) {

								// An empty file name means no thumbnail is cached.
								String fileName = CacheImage.getInstance().getThumbnailFileName(getApplicationContext(), imageIndex, imageInfo);

								if ("".equals(fileName)) {

									PhotoGateUtil.writeLog(LOG_TAG, "サムネイルがキャッシュに存在しない。取得開始 index:" + String.valueOf(imageIndex));

									// The thumbnail is read from the camera into a buffer of the
									// size reported in the image info, and it is cached only when
									// ReadThumbnail returns 0. The fragment is asked to draw in
									// either case.
									int size = imageInfo.dataSizeThumbnail;
									byte[] data = new byte[size];
									long ret = m_CameraSDK.ReadThumbnail(imageIndex, data, size);

									if (ret == 0) {

										/** サムネイルを保存する */
										CacheImage.getInstance().setImage(RemoteshooterApplication
												.getRemoteshooterApplicationContext(), imageIndex,
												imageInfo, data, size);
									}

									try {

										// フラグメントにサムネイル表示要求
										Message msgFragment;
										// The fragment showing this image gets
										// DRAW_EVENTTYPE_REQUEST_THUMB with the index in arg1.
										// Exceptions are logged and do not stop the job.
										for (Fragment fragment : getSupportFragmentManager().getFragments()) {
											if (fragment instanceof CameraViewerZoomFragment) {
												if (((CameraViewerZoomFragment) fragment).getImageNum() == imageIndex) {

													PhotoGateUtil.writeLog(LOG_TAG, "フラグメントにサムネイル表示要求 index=" + String.valueOf(imageIndex));

													msgFragment = Message.obtain();
													msgFragment.what = DRAW_EVENTTYPE_REQUEST_THUMB;
													msgFragment.arg1 = imageIndex;
													((CameraViewerZoomFragment) fragment).m_FragmentHandler
															.sendMessage(msgFragment);
												}
											}
										}

									} catch (Exception e) {
										PhotoGateUtil.writeLog(LOG_TAG,
												"DRAW_EVENTTYPE_READ_THUMB (Thumb cache does not exists): Exception occurred. message="
														+ e.getMessage());
									}

									PhotoGateUtil.writeLog(LOG_TAG, "サムネイルをキャッシュに保存 index:" + String.valueOf(imageIndex));

								} else {

									PhotoGateUtil.writeLog(LOG_TAG, "サムネイルがキャッシュに存在する index:" + String.valueOf(imageIndex));

									// 未描画ならフラグメントにサムネイル表示要求

									try {

										Message msgFragment;
										for (Fragment fragment : getSupportFragmentManager().getFragments()) {
											if (fragment instanceof CameraViewerZoomFragment) {
												if (((CameraViewerZoomFragment) fragment).getImageNum() == imageIndex) {
													// A cached thumbnail is drawn only if nothing has
													// been drawn yet, so a larger image already shown is
													// not replaced.
													if (m_DrawStatus[imageIndex] == DRAW_NONE) {

														PhotoGateUtil.writeLog(LOG_TAG, "フラグメントにサムネイル表示要求 index:"	+ String.valueOf(imageIndex));
														msgFragment = Message.obtain();
														msgFragment.what = DRAW_EVENTTYPE_REQUEST_THUMB;
														msgFragment.arg1 = imageIndex;
														((CameraViewerZoomFragment) fragment).m_FragmentHandler.sendMessage(msgFragment);
													}
												}
											}
										}

									} catch (Exception e) {
										PhotoGateUtil.writeLog(LOG_TAG,
												"DRAW_EVENTTYPE_READ_THUMB (Thumb cache exists): Exception occurred. message="
														+ e.getMessage());
									}
								}

								// Movies get their mark through the UI handler, which shows it
								// only for the page on screen.
								if (imageInfo.format == 8) {

									/* 動画の場合はMOVIEマークを表示する */
									Message msgMovie = Message.obtain();
									msgMovie.what = EVENTTYPE_MOVIE_IMAGE;
									msgMovie.arg1 = imageIndex;
									m_Handler.sendMessage(msgMovie);
								}

								// 画像配信処理起動
								if (m_DrawStatus[imageIndex] != DRAW_IMAGE
									&& m_DrawStatus[imageIndex] != DRAW_ERROR) {
										// The large image is requested unless it is already drawn
										// or failed. The break skips the re-post below, so the
										// remaining jobs wait for the next
										// DRAW_EVENTTYPE_READ_THUMB message.
										requestImage(imageIndex);
										break;
								}
							}

							if (m_JobQueue.size() > 0) {

								// サムネイル配信処理起動
								if (mHandler != null) {
									// Re-posting keeps draining the queue, one job per message.
									mHandler.sendEmptyMessage(DRAW_EVENTTYPE_READ_THUMB);
								}
							}
						}

						PhotoGateUtil.writeLog(LOG_TAG, "サムネイル取得処理終了");
						break;

					case DRAW_EVENTTYPE_READ_IMAGE:

						PhotoGateUtil.writeLog(LOG_TAG, "拡大画像取得処理開始");

						imageIndex = msg.arg1;
						// Requests for a page that is no longer on screen are dropped.
						if (m_ImageIndexList[m_ViewPager.getCurrentItem()] != imageIndex) {
							break;
						}

						PhotoGateUtil.writeLog(LOG_TAG, "拡大画像取得 index:" + String.valueOf(imageIndex));

						// While a read is running, this request is dropped rather than retried.
						if (m_GettingImage) {

							PhotoGateUtil.writeLog(LOG_TAG, "ReadImage実行中　拡大画像取得 BREAK");
							break;
						}

						if (m_ImageInfoList[imageIndex] != null) {

							// A cached larger image is drawn straight from the cache, without a
							// camera read.
							if (cacheInstance.existsCache(m_ImageInfoList[imageIndex])) {

								PhotoGateUtil.writeLog(LOG_TAG, "キャッシュ有り index:" + String.valueOf(imageIndex));

								try {

									// フラグメントに拡大画像表示要求
									for (Fragment fragment : getSupportFragmentManager().getFragments()) {
										if (fragment instanceof CameraViewerZoomFragment) {
											if (((CameraViewerZoomFragment) fragment).getImageNum() == imageIndex) {

												PhotoGateUtil.writeLog(LOG_TAG, "フラグメントに拡大画像表示要求 index:"
														+ String.valueOf(imageIndex));
												((CameraViewerZoomFragment) fragment).m_FragmentHandler
														.sendEmptyMessage(DRAW_EVENTTYPE_REQUEST_IMAGE);
											}
										}
									}
								} catch (Exception e) {
									PhotoGateUtil
											.writeLog(LOG_TAG,
													"DRAW_EVENTTYPE_READ_IMAGE: Exception occurred. message="
															+ e.getMessage());
								}
								break;
							}

						} else {

							if (!getImageInfomation(imageIndex)) {
								break;
							}
						}

						if (m_ImageInfoList[imageIndex] == null) {
							break;
						}

						// Only still images (format 7) are read at full size; movies keep their
						// thumbnail.
						if (m_ImageInfoList[imageIndex].format != 7) {
							PhotoGateUtil.writeLog(LOG_TAG, "静止画以外 index=" + String.valueOf(imageIndex));
							break;
						}

						// Set before any camera call, and cleared again by a failed ReadImage or
						// by the completion event (6) below.
						m_GettingImage = true;

						// 拡大画像取得開始をカメラに設定
						PhotoGateUtil.writeLog(LOG_TAG, "startThumbnailView Start");
						// The camera is switched to thumbnail view mode before the read; a failure
						// here closes the screen.
						long ret = startThumbnailView();

						if (ret != 0) {

							PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示開始をカメラに設定でエラー");
							close();
						}

						PhotoGateUtil.writeLog(LOG_TAG, "startThumbnailView End");

						// 画像情報を取得する

						ImageInformation mImageInfo = new ImageInformation();

						// Fresh info is read into a local object, which becomes
						// m_ReqImageInformation for the completion check.
						if ((ret = m_CameraSDK.ReadImageInfo(imageIndex, null, mImageInfo)) != 0) {

							PhotoGateUtil.writeLog(LOG_TAG, "画像情報取得でエラー");

							if (m_CameraSDK.isSupportSDHotSwap() &&
									ret == 4161) {
								/* SDカードの脱着中にアクセスした場合のエラーは強制終了しない */
								PhotoGateUtil.writeLog(LOG_TAG, "SDカードを抜かれたため、処理を中断");
								break;
							}

							close();
						}

						/* 本画像の受信 */
						long retVal = -1;

						PhotoGateUtil.writeLog(LOG_TAG, "ReadImage開始 index:" + String.valueOf(imageIndex));

						if (imageIndex > 0) {

							m_ReqImageIndex = imageIndex;
							m_ReqImageInformation = mImageInfo;

							m_ImageData = new byte[] { (byte) 0xf8, (byte) 0x9f };

							// A buffer of the image's full dataSize is allocated and kept in
							// m_ImageData until the completion event caches it.
							m_ImageData = new byte[(int) mImageInfo.dataSize];

							// 本画像の取り込み

							PhotoGateUtil.writeLog(LOG_TAG, "ReadImage Start");
							// Progress and completion for this read arrive as events 5 and 6 on
							// this same handler.
							retVal = m_CameraSDK.ReadImage(imageIndex,
									m_ImageData, mImageInfo.dataSize);
							PhotoGateUtil.writeLog(LOG_TAG, "ReadImage End");

							// On failure the flag is cleared so that queued thumbnails can
							// continue, and the view mode is stopped.
							if (retVal != 0) {

								PhotoGateUtil.writeLog(LOG_TAG, "ReadImageエラー "
										+ Long.toHexString(retVal));

								m_GettingImage = false;

								// 拡大画像取得終了をカメラに設定
								long ret2 = stopThumbnailView();
								if (ret2 != 0) {

									PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示終了をカメラに設定でエラー");
									close();
								}
							}
						}

						PhotoGateUtil.writeLog(LOG_TAG, "ReadImage終了");

						break;

					// カメラからのエラー
					case -1:

						// Camera errors are forwarded to the UI handler, which runs the error
						// shutdown; the SDK error number is logged here.
						mMainHandler.sendEmptyMessage(msg.what);

						long errorNumber = m_CameraSDK.GetErrorNumber();

						PhotoGateUtil.writeLog(LOG_TAG, String.format("%s%s%s",
								"カメラからエラー発生のイベント受信(errcoe:",
								String.valueOf(msg.arg1), "," + errorNumber
										+ ")"));
						break;

					// カメラ状態イベントは画面側へ転送する
					case 40:

						// A new Message carries copies of arg1, arg2 and the Bundle to the UI
						// handler.
						Message msgState = Message.obtain();
						msgState.what = 40;
						msgState.arg1 = msg.arg1;
						msgState.arg2 = msg.arg2;
						msgState.setData(msg.getData());
						mMainHandler.sendMessage(msgState);
						break;

					// カメラからのClose要求
					case 7:

						// Close requests are forwarded unchanged to the UI handler.
						mMainHandler.sendEmptyMessage(msg.what);

						PhotoGateUtil.writeLog(LOG_TAG, "カメラからのClose要求を受信");

						break;

					// 本画像データの途中受信
					case 5:

						try {
							// After a short pause, the thread waiting on msg.obj is woken, and
							// execution then falls through into the completion case below.
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}

						synchronized (msg.obj) {
							msg.obj.notify();
							PhotoGateUtil.writeLog(LOG_TAG, "lock release");
						}

						// 続けて受信完了と同じ処理を行う

					// 本画像受信完了
					case 6:

						PhotoGateUtil.writeLog(LOG_TAG, "拡大画像保存処理開始");

						// Without request info the read is abandoned: the flag is cleared and the
						// view mode stopped.
						if (m_ReqImageInformation == null) {

							// 画像情報の取得に失敗しているため処理を中断
							PhotoGateUtil.writeLog(LOG_TAG, "ImageInfoがnull　処理中止");

							m_GettingImage = false;

							PhotoGateUtil.writeLog(LOG_TAG, "StopImageView Start");
							long ret3 = stopThumbnailView();
							if (ret3 != 0) {

								PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示終了をカメラに設定でエラー");
							}

						} else if (msg.arg1 == m_ReqImageInformation.dataSize) {

							// 拡大画像取得終了をカメラに設定
							PhotoGateUtil.writeLog(LOG_TAG, "stopThumbnailView Start");
							// Only a message whose arg1 equals the requested dataSize is treated
							// as complete; any other arg1 ends the case without changes.
							long ret4 = stopThumbnailView();
							if (ret4 != 0) {

								PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示終了をカメラに設定でエラー");
								close();
							}

							PhotoGateUtil.writeLog(LOG_TAG, "stopThumbnailView End");

							// キャッシュに保存する
							cacheInstance.setImage(
									getApplicationContext(),
									m_ReqImageIndex,
									m_ImageInfoList[m_ReqImageIndex],
									m_ImageData,
									(int) m_ReqImageInformation.dataSize);

							// After the data is cached under m_ReqImageIndex, with the info kept
							// in m_ImageInfoList, the large buffer reference is dropped, the flag
							// is cleared and the fragment is asked to draw the image.
							m_ImageData = new byte[] { (byte) 0xf8, (byte) 0x9f };

							m_GettingImage = false;

							PhotoGateUtil.writeLog(LOG_TAG, "拡大画像保存 index=" + String.valueOf(m_ReqImageIndex));

							try {

								// フラグメントに拡大画像表示要求
								for (Fragment fragment : getSupportFragmentManager().getFragments()) {
									if (fragment instanceof CameraViewerZoomFragment) {
										if (((CameraViewerZoomFragment) fragment).getImageNum()
												== m_ReqImageIndex) {
											((CameraViewerZoomFragment) fragment).m_FragmentHandler
													.sendEmptyMessage(DRAW_EVENTTYPE_REQUEST_IMAGE);
										}
									}
								}
							} catch (Exception e) {
								PhotoGateUtil.writeLog(LOG_TAG,
										"SDK_EVENTTYPE_RECEIVE_COMPLETE: Exception occurred. message="
												+ e.getMessage());
							}
						}
						break;

					default:

						break;
					}
				}
			};

			Looper.loop();
		}

		/**
		 * Stops the reader thread. Pending thumbnail and image messages are removed, a running
		 * read is waited for, and then the looper is quit and mHandler cleared.
		 */
		public void end() {

			// Returns at once when a previous call is still waiting or the handler is already
			// gone.
			if (mHandler == null || isWaitEnd) {
				return;
			}

			mHandler.removeMessages(DRAW_EVENTTYPE_READ_THUMB);
			mHandler.removeMessages(DRAW_EVENTTYPE_READ_IMAGE);

			int count = 0;
			// Waits in 200 ms steps while a read is running. The count is checked after each sleep
			// and breaks once it reaches 25, so the wait gives up after 26 steps, about 5.2
			// seconds.
			while (m_GettingImage) {

				// 待ち中もOFFにしない
				isWaitEnd = true;

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (count++ >= 25) {
					break;
				}
			}

			isWaitEnd = false;

			// Quitting the looper makes Looper.loop() return, which ends run().
			mHandler.getLooper().quit();
			mHandler = null;
		}
	}

	/**
	 * Title back button: shows the input-blocking overlay and starts closing.
	 */
	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

		@Override
		public void didClickBack() {

			findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.alternativeIndicatorLayout).bringToFront();

			close();
		}
	}

	/**
	 * Creates one CameraViewerZoomFragment per position, passing it the image index from the
	 * shared index list.
	 */
	public static class ZoomPagerAdapter extends FragmentStatePagerAdapter {

		public ZoomPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private int[] mList;

		public void setList(int[] list) {
			mList = list;
		}

		@Override
		public int getItemPosition(Object object) {
		    // Returns the default position, so existing fragments are kept when the data changes.
		    return super.getItemPosition(object);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// The fragment's index argument is the one-based image index, not the pager position.
			args.putInt("index", mList[position]);

			CameraViewerZoomFragment fragment = new CameraViewerZoomFragment();
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public int getCount() {

			// setList must be called before the adapter is attached, because mList is read here.
			return mList.length;
		}
	}

	 /**
	 * 画像読み込み処理を行う
	 */
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The view is held through a WeakReference; if it has been collected by the time decoding
		 * ends, the result is not shown.
		 */
		private final WeakReference<ZoomImageView> imageViewReference;
		private ProgressBar m_ProgressMaker;
		private int mImageIndex = 0;
		private int mOrientation = 0;
		private int mFormat = 0;

		public BitmapWorkerTask(ZoomImageView imageView,
				ProgressBar progressBar,
				int imageIndex) {

			imageViewReference = new WeakReference<ZoomImageView>(imageView);
			m_ProgressMaker = progressBar;

			// Orientation and format are taken from the image info when the task is created; with
			// no info, they and mImageIndex stay 0.
			if (m_ImageInfoList[imageIndex] != null) {

				mOrientation = PhotoGateUtil.getRotate(m_ImageInfoList[imageIndex].orientation);
				mImageIndex = imageIndex;
				mFormat = m_ImageInfoList[imageIndex].format;
			}
		}

		/**
		 * Doubles the sample size until half the image, divided by it, fits the target in both
		 * directions. Example: a 4000 x 3000 image for a 1080 x 1920 page has halves 2000 x 1500;
		 * 2000 > 1080 forces 2, and 1000 x 750 fits, so 2 is returned.
		 */
		public int calculateInSampleSize(final BitmapFactory.Options options,
				final int reqWidth, final int reqHeight) {

			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Double inSampleSize until the halved size fits the requested size.
				while ((halfHeight / inSampleSize) > reqHeight
						|| (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}

			}

			return inSampleSize;
		}

		public Bitmap decodeBitmapFromFile(final Resources res, final String pathName,
				final int reqWidth, final int reqHeight) {

			// Empty or null paths return null, so onPostExecute leaves the view and the progress
			// bar unchanged.
			if ("".equals(pathName) || pathName == null) {
				return null;
			}

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the dimensions into options; the second decodes with the
			// computed sample size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, options);

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			return BitmapFactory.decodeFile(pathName, options);

		}

		@Override
		protected Bitmap doInBackground(final String... params) {

			String fileName = params[0];
			// Page width and height arrive as strings from loadBitmap.
			int width = Integer.parseInt(params[1]);
			int height = Integer.parseInt(params[2]);

			return decodeBitmapFromFile(getResources(), fileName, width, height);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {

			// A null bitmap from a failed decode leaves the progress bar showing.
			if (imageViewReference != null && bitmap != null) {

				final ZoomImageView imageView = imageViewReference.get();

				if (imageView != null) {

					imageView.setImageBitmap(bitmap);

					// resetImageSize fits the bitmap into the current pager size, using the
					// rotation and format captured when the task was created.
					imageView.resetImageSize(bitmap.getWidth(), bitmap
							.getHeight(), m_ViewPager.getWidth(), m_ViewPager
							.getHeight(), mOrientation, mFormat);
					m_ProgressMaker.setVisibility(View.GONE);

				}

			}

		}

	}

	/**
	 * Each view-mode helper calls the SDK, and on a nonzero return closes the SDK and sends
	 * m_Handler a -1 message carrying the code in obj. arg1 stays 0, so the SD hot swap exemption
	 * in handleMessage does not match these messages.
	 */
	private long startImageView() {

		PhotoGateUtil.writeLog(LOG_TAG, "StartImageView Start");
		long ret = m_CameraSDK.StartImageView();
		PhotoGateUtil.writeLog(LOG_TAG, "StartImageView End");

		if (ret != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			PhotoGateUtil.writeLog("本画像取り込み開始をカメラに設定", "エラー "
					+ Long.toHexString(ret));

			Message msg = m_Handler.obtainMessage(
					-1, Long.valueOf(ret));
			m_Handler.sendMessage(msg);
		}

		return ret;
	}

    /**
     * Same error handling as startImageView, for ending image view mode on the save path.
     */
    private long stopImageView() {

    	PhotoGateUtil.writeLog(LOG_TAG, "StopImageView Start");
		long ret = m_CameraSDK.StopImageView();
		PhotoGateUtil.writeLog(LOG_TAG, "StopImageView End");

		if (ret != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			PhotoGateUtil.writeLog("本画像取り込み終了をカメラに設定", "エラー "
					+ Long.toHexString(ret));

			Message msg = m_Handler.obtainMessage(
					-1, Long.valueOf(ret));
			m_Handler.sendMessage(msg);
		}

		return ret;
    }

    /**
     * Thumbnail view mode wraps the reader thread's full-size reads, with the same error handling
     * as the image view helpers.
     */
    private long startThumbnailView() {

    	PhotoGateUtil.writeLog(LOG_TAG, "StartThumbnailView Start");
		long ret = m_CameraSDK.StartThumbnailView();
		PhotoGateUtil.writeLog(LOG_TAG, "StartThumbnailView End");

		if (ret != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			PhotoGateUtil.writeLog("3M画像取り込み開始をカメラに設定", "エラー "
					+ Long.toHexString(ret));

			Message msg = m_Handler.obtainMessage(
					-1, Long.valueOf(ret));
			m_Handler.sendMessage(msg);
		}

		return ret;
    }

    private long stopThumbnailView() {

    	PhotoGateUtil.writeLog(LOG_TAG, "StopThumbnailView Start");
		long ret = m_CameraSDK.StopThumbnailView();
		PhotoGateUtil.writeLog(LOG_TAG, "StopThumbnailView End");

		if (ret != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			PhotoGateUtil.writeLog("3M画像取り込み終了をカメラに設定", "エラー "
					+ Long.toHexString(ret));

			Message msg = m_Handler.obtainMessage(
					-1, Long.valueOf(ret));
			m_Handler.sendMessage(msg);
		}

		return ret;
    }

	/**
	 * Returns the formatted capture date from stored image info, or an empty string when none is
	 * stored.
	 */
	private String getDateFromImageInfo(int index) {

		ImageInformation imageInfo = m_ImageInfoList[index];
		if (imageInfo != null) {
			return chgDateFormat(imageInfo.strCaptureDateTime);
		}

		return "";
	}

    /**
     * Reads and stores the info for one index; a previous failure returns false without asking the
     * camera again. A new failure marks DRAW_ERROR, tells the UI to hide the checkbox if that page
     * is shown, and asks the matching fragment to draw the error icon.
     */
    private boolean getImageInfomation(int index) {

    	if (m_DrawStatus[index] == DRAW_ERROR) {
    		return false;
    	}

    	// 画像情報を取得する

    	PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo取得開始 index:" + String.valueOf(index));

    	ImageInformation info = new ImageInformation();

		long ret = m_CameraSDK.ReadImageInfo(index, null, info);
		if (ret != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo取得エラー index:" + String.valueOf(index));

			m_DrawStatus[index] = DRAW_ERROR;

			Message msg = Message.obtain();
			msg.what = EVENTTYPE_ERR_IMAGE;
			msg.arg1 = index;
			m_Handler.sendMessage(msg);

			try {
				// フラグメントにエラー表示要求
				for (Fragment fragment : getSupportFragmentManager().getFragments()) {
					if (fragment instanceof CameraViewerZoomFragment) {
						if (((CameraViewerZoomFragment) fragment).getImageNum() == index) {
							((CameraViewerZoomFragment) fragment).m_FragmentHandler
									.sendEmptyMessage(DRAW_EVENTTYPE_REQUEST_ERROR);
						}
					}
				}
			} catch (Exception e) {
			}
			return false;
		}


		m_ImageInfoList[index] = info;

    	PhotoGateUtil.writeLog(LOG_TAG, "ReadImageInfo取得完了 index:" + String.valueOf(index));

		return true;
    }

    /**
     * Takes a one-based image index, and the selection state lives at index - 1. The checkbox
     * icon, the downloaded mark and the title date are reset from that state and the stored info.
     */
    private void refreshImageInfo(int index) {

    	DrawImageStateManager.DrawImageState drawImageState = DrawImageStateManager.getInstance().get(index - 1);

    	ImageView box = (ImageView) findViewById(R.id.checkbox);
		box.setImageResource(R.drawable.icon_check_off);

		if (drawImageState.isSelected) {
			box.setImageResource(R.drawable.ic_icon_check_on);
		}

		m_DownloadedImage.setVisibility(View.INVISIBLE);
		if (drawImageState.isReceived) {
			m_DownloadedImage.setVisibility(View.VISIBLE);
		}

		// The title is cleared first, so an image without info ends up with an empty title.
		mScreenTitle.setScreenTitleText(null);

		String acquisitionDate = getDateFromImageInfo(index);

		mScreenTitle.setScreenTitleText(acquisitionDate);
  }

	/**
	 * 撮影日時の書式変換
	 *
	 * @param str
	 *            撮影日
	 * @return 変換後撮影日
	 */
	public static String chgDateFormat(final String str) {

		// Reformats a capture string by position: characters 0-3, 4-5 and 6-7 joined with slashes,
		// a space, then 9-10, 11-12 and 13-14 joined with colons, with character 8 skipped. Null
		// gives an empty string, and a string shorter than 15 throws inside the try, so null is
		// returned.
		StringBuffer condition = new StringBuffer();
		String dateTime = null;

		try {

			dateTime = (str == null) ? "" : condition
					.append(str.substring(0, 4))
					.append("/")
					.append(str.substring(4, 6))
					.append("/")
					.append(str.substring(6, 8))
					.append(" ")
					.append(str.substring(9, 11))
					.append(":")
					.append(str.substring(11, 13))
					.append(":")
					.append(str.substring(13, 15))
					.toString();

		} catch (Exception e) { }

		return dateTime;
	}

	/**
	 * Appends a job at the tail; when more than QUEUE_MAX_SIZE jobs are waiting, the oldest are
	 * removed first. Example: 12 waiting jobs lose 2, and the new job makes 11.
	 */
	public void addQueue (final int method, final int imageIndex) {

		synchronized (m_Lock) {

			// キューが溜まってきたら古いキューを破棄する
			int itemCount = m_JobQueue.size();
			if (itemCount > QUEUE_MAX_SIZE) {
				for (int i = 0; i < itemCount - QUEUE_MAX_SIZE; i++) {
					m_JobQueue.removeFirst();
				}
			}

			RequestItem item = new RequestItem();
			item.method = method;
			item.imageIndex = imageIndex;
			m_JobQueue.addLast(item);
		}
	}

	/**
	 * Takes the newest job from the tail, so the last page queued is served first. Callers check
	 * the size first, because removeLast throws NoSuchElementException on an empty deque.
	 */
	public RequestItem getQueue() {

		synchronized (m_Lock) {
			return m_JobQueue.removeLast();
		}
	}

	/**
	 * Sends a large-image request only for the page on screen, and only when both dimensions are
	 * 6000 pixels or less. The image's info must already be stored, because it is dereferenced
	 * here.
	 */
	public void requestImage(int imageIndex) {

		if (m_ImageIndexList[m_ViewPager.getCurrentItem()] != imageIndex
				|| m_ImageInfoList[imageIndex].pixelWidth > 6000
				|| m_ImageInfoList[imageIndex].pixelHeight > 6000) {
			return;
		}

		Message msg = Message.obtain();
		msg.what = ReadImageThread.DRAW_EVENTTYPE_READ_IMAGE;
		msg.arg1 = imageIndex;
		m_ReadImageThreadHandler.sendMessage(msg);
	}

    /**
     * Walks a view tree depth first, clearing ZoomImageView drawables and background callbacks,
     * then removing the children of each group. Groups that reject removeAllViews are left as they
     * are.
     */
    private void unbindDrawables(View view) {

        if (view instanceof ZoomImageView) {
			((ZoomImageView) view).setImageDrawable(null);
		}

        if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
            view.setBackground(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            try {
				((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                //AdapterViews, ListViews and potentially other ViewGroups don't support the removeAllViews operation
			} catch (Throwable th) {
				throw th;
			}
        }
    }

    /**
     * Abandons the save-path download: the read is cancelled, image view mode stopped, and the
     * reader thread restarted, which routes the SDK's events back to it, before the button is
     * re-enabled.
     */
    private void cancelImageSave() {

		// 本画像受信中止
		m_CameraSDK.CancelReadImage();
		// 本画像取り込み終了をカメラに設定
		if (stopImageView() != 0) {

			PhotoGateUtil.writeLog(LOG_TAG, "拡大画像表示終了をカメラに設定でエラー");
			PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
			m_GettingImage = false;
			m_CameraSDK.Close();
			PhotoGateUtil.writeLog(LOG_TAG, "Close End");

			showErrorDialogToTop();
		}

		// サムネイル表示モードで開始する
		startDrawImageThread();

		m_SaveButton.setEnabled(true);
		refreshSaveButtonImage();
		m_IsSave = false;
    }

	private void refreshSelectedImageNum() {

		// Re-reads the count from the selection manager; call it before refreshSaveButtonImage,
		// which depends on it.
		m_SelectedCount = DrawImageStateManager.getInstance().getSelectedCount();
	}

	private void refreshSaveButtonImage() {

		// The button is enabled exactly when at least one image is selected.
		if (m_SelectedCount == 0) {
			m_SaveButton.setEnabled(false);
		} else {
			m_SaveButton.setEnabled(true);
		}
	}

	// 容量を取得するメソッド（データの領域）

	public static long getAvailableDisk() {

		// Free space of the data directory. An IllegalArgumentException from the size lookup
		// yields 0, which makes the checkbox's free-space check refuse every selection.
		File datadirectory = Environment.getDataDirectory();

		long ret = 0;

		try {
			ret = PhotoGateUtil.getAvailableSize(datadirectory.getAbsolutePath());

		} catch (IllegalArgumentException e) {
			return 0;
		}

		return ret;
	}
}
