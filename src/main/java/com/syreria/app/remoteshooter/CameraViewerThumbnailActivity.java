/*
 * Shows the camera's images as a four-column grid and lets the user pick some for import. While
 * the screen is in front, a DrawImageThread fills cells lacking an image, and the SDK's handler is
 * switched to that thread, which passes errors, close requests and polling events back to
 * handleMessage. Selection state lives in the shared DrawImageStateManager, with import sizes
 * checked through CalcImageSize. A slot change stops the thread, asks the camera on a worker
 * thread and waits for event 12. Every way out sets m_IsClosing, stops the thread, calls the SDK
 * off the UI thread and ends in finishActivity, which runs once.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

/**
 * Photo viewer: a grid of the thumbnails of the images stored on the camera. DrawImageThread reads
 * each cell's thumbnail through the SDK and posts it to the cell (CustomItemView). A tap on a cell
 * opens CameraViewerZoomActivity, a tap on its check mark selects it, and the import button hands
 * the selection to CameraViewerReceiveActivity. With two card slots the grid shows one slot at a
 * time.
 */
public class CameraViewerThumbnailActivity extends FragmentActivity implements
		Handler.Callback, MemoryReleaseInterface {
	/** ロガー用　TAG */
	private static final String LOG_TAG = "CameraViewerThumbnailActivity";

	/**
	 * Set by DrawImageThread when it runs out of memory. While set, no new draw job is requested.
	 * DRAW_EVENTTYPE_REQUEST_JOB clears it and redraws the visible cells.
	 */
	public static boolean m_IsStopGridView = false;

	/**
	 * Set by the screens opened from here when they have closed the camera session. This screen
	 * then goes back to the home screen as soon as it is shown again.
	 */
	private static boolean s_IsFinishOn = false;

	/**
	 * Set when the card of the slot on screen was taken out while another screen was in front.
	 */
	private static boolean s_IsCurrentSlotEjected = false;

	/** エラー終了のイベント */
	private static final int EVENTTYPE_E2 = 103;

	/**
	 * onActivityResult uses these to tell the zoom screen's result from the receive screen's.
	 */
	private static final int REQUEST_ZOOM = 1;
	private static final int REQUEST_RECEIVE = 2;

	/**
	 * Also sent to the draw thread as arg1 of its scope message, and used in the cell width.
	 */
	private static final int GRIDVIEW_NUM_COLUMNS = 4;

	/** Tap areas that CustomIconView and CustomImageView write to CustomItemView.m_ClickedView. */
	private static final int CLICKED_CHECK_MARK = 1;
	/**
	 * onClickItem reads the area and resets it to 0, and a click with 0 does nothing.
	 */
	private static final int CLICKED_IMAGE = 2;

	/** ImageInformation.format values */
	private static final int FORMAT_STILL_IMAGE = 7;
	/**
	 * Images of any other format add no size to a selection.
	 */
	private static final int FORMAT_MOVIE = 8;

	/** Largest total size of one import, as CameraViewerZoomActivity checks it. */
	private static final long MAX_SELECTED_SIZE = 0x79C00000L;
	/** Free space left on the phone after an import. */
	private static final long FREE_SPACE_MARGIN = 200L * 1024 * 1024;

	/** SDK error while a card is being taken out of a hot-swap camera; the session stays. */
	private static final long ERROR_SD_HOT_SWAP = 4161L;

	/** Polling property of the card state, and its value when the card on screen is taken out. */
	private static final int CAMERA_STATE_PROP_CODE = 0xD21B;
	/**
	 * Compared with msg.arg2 of event 40 when arg1 is CAMERA_STATE_PROP_CODE.
	 */
	private static final int CAMERA_STATE_CURRENT_SLOT_EJECTED = 15;

	/** SetDualSlotStatus takes the card slot to show. The viewer opens on slot 1. */
	private static final int SLOT_1 = 1;
	/**
	 * onCurrentSlotEjected switches to whichever of the two slots is not on screen.
	 */
	private static final int SLOT_2 = 2;

	/* カメラSDK */
	private ControlFFIR m_CameraSDK;

	/** 画面更新ＵＩハンドラー */
	private Handler m_Handler;

	/**
	 * Non-null only from startDrawImageThread to stopDrawImageThread; while it exists its handler,
	 * not m_Handler, is the SDK's handler.
	 */
	private DrawImageThread m_DrawImageThread;
	/**
	 * One cell per grid position, filled by getView; emptied on a slot change and on finish so
	 * cells of other images are not shown.
	 */
	private CacheView m_CacheView;

	private GridView m_GridView;
	private ThumbnailAdapter m_Adapter;
	private ScreenTitle m_ScreenTitle;
	private CustomButton m_ImportButton;
	private TextView m_SelectedText;
	private View m_DualSlot1Button;
	private View m_DualSlot2Button;

	/**
	 * Side of a square cell in pixels, kept at least 1 so the row count never divides by zero.
	 */
	private int m_ThumbWidth = 0;
	/**
	 * For example, a 1920-pixel-high screen with 264-pixel cells gives 1920 / 264 + 1 = 8 rows.
	 */
	private int m_GridRows = 0;

	/** 画像枚数 (of the slot on screen) */
	private int m_ImageNum = 0;
	/**
	 * Non-zero means the camera has two slots: the slot buttons show and an ejected slot leads to
	 * the other one.
	 */
	private int m_DualSlotStatus = 0;
	/**
	 * Changed only by showSlot, so during a switch it still names the slot whose states
	 * requestSlot saved.
	 */
	private int m_CurrentSlot = SLOT_1;
	/**
	 * Read when event 12 arrives, to know which slot the image count belongs to.
	 */
	private int m_RequestedSlot = SLOT_1;
	/**
	 * True from requestSlot until showSlot; taps, import, resume drawing and ejection events wait
	 * meanwhile.
	 */
	private boolean m_IsChangingSlot = false;

	/**
	 * Still images selected so far. It counts up only, as in CameraViewerZoomActivity, which gets
	 * it as THUMBNAIL_SELECTED_NUM and goes on counting.
	 */
	private int m_ImageSelectedCount = 0;

	/** Grid position to show after CameraViewerZoomActivity, or -1. */
	private int m_ScrollPosition = -1;
	/**
	 * Set after a successful import; the next onResume posts the repeat test's click.
	 */
	private boolean m_IsContinueTestNext = false;

	/**
	 * Opened from remote shooting's photo-view button: the way back goes to remote shooting with
	 * the camera session kept.
	 */
	private boolean m_IsRemoteViewer = false;
	/**
	 * Set only after the camera switched to remote mode, so finishActivity does not tell the top
	 * menu the session ended.
	 */
	private boolean m_IsBackToRemote = false;

	/**
	 * Kept so a new error dialog replaces an old one instead of stacking on it.
	 */
	private PopupDialog m_ErrorDlg = null;
	/**
	 * Set by every closing path; once true, taps, import, slot requests and further closes are
	 * ignored.
	 */
	private volatile boolean m_IsClosing = false;
	/**
	 * Set once by finishActivity; afterwards onResume does nothing and stopDrawImageThread leaves
	 * the SDK's handler alone.
	 */
	private boolean m_IsFinished = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_viewer_thumbnail);

		// Flags left by an earlier session do not apply to this one.
		s_IsFinishOn = false;
		s_IsCurrentSlotEjected = false;
		m_IsStopGridView = false;

		try {
			// Logs heap use at the start of the screen.
			PhotoGateUtil.writeNativeHeapLog("CameraViewerThumbnailActivity.onCreate");

			PhotoGateUtil.writeLog(LOG_TAG, "EVENTTYPE="
					+ getIntent().getIntExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), 0));
			// The count is -1 when the camera reported none, which CameraConnectActivity allows for
			// a camera with two slots.
			m_ImageNum = Math.max(0, getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), 0));
			// 0 when the extra is missing, which leaves the slot buttons hidden.
			m_DualSlotStatus = getIntent().getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_DUALSLOT_STATUS.toString(), 0);
			// The same key that openZoom passes on to the zoom screen.
			m_IsRemoteViewer = getIntent().getBooleanExtra("Back_To_Remote", false);

			// The SDK is a shared instance; this screen takes over its activity and handler.
			m_CameraSDK = ControlFFIR.GetInstance();
			m_CameraSDK.SetActivity(this);

			// m_Handler runs handleMessage on the UI thread; until the draw thread starts, SDK
			// events come here directly.
			m_Handler = new Handler(this);
			m_CameraSDK.SetHandler(m_Handler);

			m_ScreenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
			// Its close button leads to onBackPressed.
			m_ScreenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
			m_ScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_CAMERA_FUNCTION_PHOTOVIEWER_NOT_SUPPORT_LIVEVIEW,
					getString(R.string.M_TITLE_PLAY_IMAGESELECT));

			m_SelectedText = (TextView) findViewById(R.id.textViewSelectImages);

			m_ImportButton = (CustomButton) findViewById(R.id.buttonSave);
			m_ImportButton.setTextId(R.string.CAMERAVIEWER_BUTTON_IMPORT);
			// The callback and the listener below both call importSelectedImages, which ignores
			// the call when nothing is selected.
			m_ImportButton.setCallback(new CustomButton.CustomButtonCallback() {
				@Override
				public void onClick() {
					PhotoGateUtil.writeLog(LOG_TAG, "取り込むボタン押下");
					importSelectedImages();
				}
			});
			// The debug repeat test clicks the button through performClick, which reaches this
			// listener and not the callback.
			m_ImportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same checks apply as for the callback.
					importSelectedImages();
				}
			});

			m_DualSlot1Button = findViewById(R.id.ibtnDualSlot1);
			m_DualSlot1Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// true saves the states of the slot on screen; a tap on the slot already shown
					// is ignored.
					requestSlot(SLOT_1, true);
				}
			});
			m_DualSlot2Button = findViewById(R.id.ibtnDualSlot2);
			m_DualSlot2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestSlot(SLOT_2, true);
				}
			});

			// The overlay is the busy indicator shown during slot switches and closing.
			findViewById(R.id.alternativeIndicatorLayout).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The overlay swallows every touch while it is visible.
					return true;
				}
			});
			// Hidden until a slot switch or close starts.
			showIndicator(false);

			// Debug repeat-test setup; it has no effect on the grid itself.
			CameraViewerThumbnailContinueTest.isDebugMode();
			CameraViewerThumbnailContinueTest.settingsImageViewVisible(this);

			// 一コマの大きさ: the screen width shared by the columns and the spacing between them
			m_GridView = (GridView) findViewById(R.id.gridViewThumbnail);
			// Worked case: width 1080 and spacing 8 give (1080 - 8 * 3) / 4 = 264 pixels per cell.
			m_GridView.setNumColumns(GRIDVIEW_NUM_COLUMNS);
			Point size = PhotoGateUtil.getDisplaySize(this);
			m_ThumbWidth = Math.max(1, (size.x - m_GridView.getHorizontalSpacing() * (GRIDVIEW_NUM_COLUMNS - 1)) / GRIDVIEW_NUM_COLUMNS);
			// Rows that fit on the screen, plus the one partly shown: the draw thread keeps that
			// many jobs.
			m_GridRows = size.y / m_ThumbWidth + 1;
			// Set before any image is cached so cached images are sized to the cell.
			CacheImage.m_ViewWidth = m_ThumbWidth;

			// A new session: positions name other images than in the last one.
			CacheImage.getInstance().clear();
			// One state per image of slot 1, read by position in getView and toggleSelection.
			DrawImageStateManager.getInstance().init(m_ImageNum);
			// Lets the first still image selected be measured again.
			CalcImageSize.getInstance().clearCancelFlag();

			// Created before the adapter, since getView reads it on the first layout.
			m_CacheView = new CacheView();
			m_Adapter = new ThumbnailAdapter(this);
			m_GridView.setAdapter(m_Adapter);
			m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Every cell comes from createItemView, so the cast holds.
					onClickItem((CustomItemView) view, position);
				}
			});

			// Hides or enables the slot buttons for the starting slot.
			refreshSlotButtons();
			// Starts with 0 selected and the import button off.
			refreshSelectedImageNum();

		} catch (final Exception e) {
			// A failure is only logged; the screen stays open with what was set up so far.
			PhotoGateUtil.writeLog("カメラビューアー一覧表示", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		PhotoGateUtil.writeLog(LOG_TAG, "onResume");

		// A close has begun or is done, so no drawing is restarted.
		if (m_IsClosing || m_IsFinished) {
			return;
		}

		// A screen opened from here closed the session and showed its dialog.
		if (s_IsFinishOn) {
			// Cleared first so the flag acts only once.
			s_IsFinishOn = false;
			finishActivity();
			return;
		}

		// The screens opened from here take the SDK's activity, handler and error handler.
		m_CameraSDK.SetActivity(this);
		m_CameraSDK.SetHandler(m_Handler);
		ControlViewErrorEvent.GetInstance().setHandler(m_Handler);

		// Nothing selected: the next still image is measured again. CameraViewerReceiveActivity
		// cancels the measuring, and the images it imported are no longer selected.
		if (DrawImageStateManager.getInstance().getSelectedCount() == 0) {
			// Lets the next still image selected be measured again.
			CalcImageSize.getInstance().clearCancelFlag();
			// Restarts the every-30th measuring count together with the empty selection.
			m_ImageSelectedCount = 0;
		}
		// Shows counts changed by the screen that was in front.
		refreshSelectedImageNum();

		if (s_IsCurrentSlotEjected) {
			// Handled before drawing starts; onCurrentSlotEjected starts drawing itself once the
			// grid is reset.
			s_IsCurrentSlotEjected = false;
			onCurrentSlotEjected();
			return;
		}

		// showSlot starts the thread when event 12 arrives.
		if (m_IsChangingSlot) {
			return;
		}

		// Does nothing if a thread already runs.
		startDrawImageThread();
		// Cells drawn or changed (received, deselected) while another screen was in front.
		m_GridView.invalidateViews();

		if (m_ScrollPosition >= 0) {
			// Scrolls to the image last shown in the zoom screen, once; -1 keeps the position.
			m_GridView.setSelection(m_ScrollPosition);
			m_ScrollPosition = -1;
		}

		if (m_IsContinueTestNext) {
			m_IsContinueTestNext = false;
			// Posted so the click runs after onResume has finished.
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					CameraViewerThumbnailContinueTest.performContinue(m_ImportButton);
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Stopping also gives the SDK's handler back to m_Handler unless the screen has finished.
		super.onPause();
		// The screen in front reads from the camera itself.
		stopDrawImageThread();
		// Removes any dialog left open by PhotoGateUtil.
		PhotoGateUtil.dismissDialog(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Trace time for this screen runs from onStart to onStop.
		TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_THUMBNAIL_VIEW);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the trace time started in onStart.
		TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_THUMBNAIL_VIEW);
	}

	@Override
	public void onBackPressed() {
		// From remote shooting the way back keeps the session; otherwise the user confirms ending
		// it.
		if (m_IsRemoteViewer) {
			backToRemote();
		} else {
			showCloseDialog();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PhotoGateUtil.writeLog(LOG_TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

		// Without data, neither the scroll position nor the ejection flag changes.
		if (data == null) {
			return;
		}

		// CameraViewerZoomActivity reports it only here; CameraViewerReceiveActivity also calls
		// setCurrentSlotEjected.
		if (data.getBooleanExtra(PhotoGateUtil.IntentKey.CURRENT_SLOT_EJECTED.toString(), false)) {
			// Acted on in onResume, which runs after this method.
			s_IsCurrentSlotEjected = true;
		}

		if (requestCode == REQUEST_ZOOM) {
			// The page shown last, 0-based like the grid positions.
			m_ScrollPosition = data.getIntExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEX.toString(), -1);
			// リモート画面に戻る (the zoom screen's import from a remote viewer is over)
			if (data.getBooleanExtra("Go_To_Remote_View", false)) {
				// backToRemote sets m_IsClosing, so the following onResume does nothing.
				backToRemote();
			}
		} else if (requestCode == REQUEST_RECEIVE && resultCode == RESULT_OK) {
			// The debug repeat test selects the same images again and imports them once more.
			CameraViewerThumbnailContinueTest.ResetDrawImageStateManager(DrawImageStateManager.getInstance());
			// onResume clicks import again once the grid is back.
			m_IsContinueTestNext = true;
		}
	}

	/**
	 * {@inheritDoc}.
	 *
	 * Camera events come through DrawImageThread (-1, 7 and the polling event 40) or, while the
	 * thread is stopped, straight from the SDK.
	 */
	@Override
	public boolean handleMessage(final Message msg) {

		// Every event is logged with its number.
		PhotoGateUtil.callbackWriteLog("カメラビューアー一覧", msg.what);

		// Drops the error dialog reference once it is no longer shown.
		if (m_ErrorDlg != null && !m_ErrorDlg.getShowsDialog()) {
			// Dropped once it is gone, so showErrorDialog does not dismiss it again.
			m_ErrorDlg = null;
		}

		// These cases must stay in step with the events DrawImageThread passes on.
		switch (msg.what) {

		// カメラからのエラー
		case -1:

			// DrawImageThread passes only the event, so the error comes from GetErrorNumber.
			if (m_CameraSDK.isSupportSDHotSwap() && m_CameraSDK.GetErrorNumber() == ERROR_SD_HOT_SWAP) {
				/* SDカードの脱着中にアクセスした場合のエラーは強制終了しない */
				PhotoGateUtil.writeLog("SDカードが抜かれた", "エラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));
				// The session stays; a card change that matters arrives as a polling event.
				break;
			}

			// Any other error ends the session.
			PhotoGateUtil.writeLog(LOG_TAG, "カメラからのエラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));
			// Runs once; later errors find m_IsClosing set.
			closeWithErrorDialog();
			break;

		/* カメラからのClose要求 */
		case 7:
		// EVENTTYPE_E2 comes from requestSlot when SetDualSlotStatus fails.
		case EVENTTYPE_E2:

			// Same ending as a camera error.
			closeWithErrorDialog();
			break;

		// カメラ状態イベント
		case 40:

			// The bundle's "event" entry tells polling events from other state events.
			String eventType = msg.getData().get("event").toString();

			// Only cameras with hot-swap cards report the card state this way.
			if ("Polling".equals(eventType) && m_CameraSDK.isSupportSDHotSwap()
					&& msg.arg1 == CAMERA_STATE_PROP_CODE) {

				// arg2 holds the reported state.
				PhotoGateUtil.writeLog(LOG_TAG, String.format("Receive CameraState %s", PhotoGateUtil.getLongToHexStr(msg.arg2)));

				// 表示中のスロットが抜かれた
				if (msg.arg2 == CAMERA_STATE_CURRENT_SLOT_EJECTED && !m_IsChangingSlot) {
					// Ignored during a switch, since requestSlot already moved away from this
					// slot.
					onCurrentSlotEjected();
				}
			}
			break;

		// Both events need no action here.
		case 44:
		case 45:
			// 何もしない
			break;

		// The camera reports the number of images of the slot just chosen.
		case 12:

			// An event 12 outside a slot switch changes nothing.
			if (m_IsChangingSlot) {
				PhotoGateUtil.writeLog(LOG_TAG, "スロット切替 slot=" + m_RequestedSlot + " 枚数=" + msg.arg1);
				// A negative count shows an empty grid.
				showSlot(m_RequestedSlot, Math.max(0, msg.arg1));
			}
			break;

		// DrawImageThread ran out of memory: it stopped and emptied the caches.
		case DrawImageThread.DRAW_EVENTTYPE_REQUEST_JOB:

			PhotoGateUtil.writeLog(LOG_TAG, "描画スレッドのメモリ不足から復帰");
			// Cleared first so the jobs sent by invalidateViews below are accepted.
			m_IsStopGridView = false;
			if (m_DrawImageThread != null && m_DrawImageThread.m_Handler != null) {
				// The thread resumes with the same handler.
				m_DrawImageThread.m_Handler.sendEmptyMessage(DrawImageThread.DRAW_EVENTTYPE_THREAD_START);
			}
			// The cells on screen ask for their images again.
			m_GridView.invalidateViews();
			break;

		default:
			// Unknown events are only logged.
			PhotoGateUtil.writeLog(LOG_TAG, "カメラから想定外のイベント受信(メッセージ番号:" + msg.what + ")");
			break;
		}

		// false lets the Handler's own handleMessage run too; for a plain Handler it does nothing.
		return false;
	}

	/**
	 * The SDK events go to the thread, which passes errors, the close request and polling events
	 * back to m_Handler. The caller waits until the thread has its handler.
	 */
	private void startDrawImageThread() {

		// Only one draw thread runs at a time.
		if (m_DrawImageThread != null) {
			return;
		}

		// The thread posts its errors and events to m_Handler.
		m_DrawImageThread = new DrawImageThread(m_Handler);
		m_DrawImageThread.setCacheView(m_CacheView);
		// The thread creates its handler on its own, some time after start.
		m_DrawImageThread.start();

		try {
			// Polls every 10 ms; the messages below need the thread's handler to exist.
			while (m_DrawImageThread.m_Handler == null) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// An interrupt only ends the wait.
			e.printStackTrace();
		}

		// 描画ジョブの最大保持数: the cells of one screen
		Message msg = m_DrawImageThread.m_Handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_SWITCH_SCOPE,
				GRIDVIEW_NUM_COLUMNS, m_GridRows);
		// Passes columns as arg1 and rows as arg2, e.g. 4 and 8 for one screen of 32 cells; sent
		// before the SDK's events are rerouted.
		m_DrawImageThread.m_Handler.sendMessage(msg);

		/* ここでハンドラーの張替え */
		m_CameraSDK.SetHandler(m_DrawImageThread.m_Handler);
	}

	/**
	 * Queued draw jobs are dropped; the cells left without an image ask again when they are shown.
	 */
	private void stopDrawImageThread() {

		// Nothing to stop, so the SDK's handler is left as is.
		if (m_DrawImageThread == null) {
			return;
		}

		// Ends the thread and drops its queued jobs.
		m_DrawImageThread.end();
		// Cleared so the next startDrawImageThread builds a new thread.
		m_DrawImageThread = null;
		PhotoGateUtil.writeLog(LOG_TAG, "画像描画スレッド停止");

		// After finishActivity the SDK's handler is left unset instead of pointing at this screen
		// again.
		if (!m_IsFinished) {
			// Events come straight to handleMessage while no thread runs.
			m_CameraSDK.SetHandler(m_Handler);
		}
	}

	/**
	 * position is the 0-based grid position; DrawImageThread reads image position + 1.
	 */
	private void requestDrawImage(final CustomItemView item, final int position) {

		// Dropped jobs are not lost: the cell has no image, so getView asks again next time it is
		// shown.
		if (m_IsStopGridView || m_DrawImageThread == null || m_DrawImageThread.m_Handler == null) {
			return;
		}

		// The job carries the cell's own handler, so the image goes to that cell.
		DrawImageJobManager.DrawImageJob job = new DrawImageJobManager.DrawImageJob(item.m_Handler, position);
		Message msg = m_DrawImageThread.m_Handler.obtainMessage(DrawImageThread.DRAW_EVENTTYPE_RECEIVE_JOB, job);
		// Sent to the thread's queue; this method does not wait for the image.
		m_DrawImageThread.m_Handler.sendMessage(msg);
	}

	private void onClickItem(final CustomItemView item, final int position) {

		// Read and reset so a later click with no tap area does nothing.
		int clickedView = item.m_ClickedView;
		item.m_ClickedView = 0;

		// No zoom or selection during a close or a slot switch.
		if (m_IsClosing || m_IsChangingSlot) {
			return;
		}

		if (clickedView == CLICKED_IMAGE) {
			// A tap on the image opens the zoom screen.
			openZoom(position);
		} else if (clickedView == CLICKED_CHECK_MARK) {
			// A tap on the check mark toggles selection.
			toggleSelection(item, position);
		}
	}

	private void openZoom(final int position) {

		PhotoGateUtil.writeLog(LOG_TAG, "拡大表示 position=" + position);

		// Counts the zoom action for tracing.
		TraceUtility.storeTrace(this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_ZOOM);

		Intent intent = new Intent(getApplication(), CameraViewerZoomActivity.class);
		// The zoom screen takes 1-based indexes: position 0 is image 1. It returns a 0-based
		// index.
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEX.toString(), position + 1);
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ImageNum);
		// The zoom screen goes on from this still-image count for its measuring.
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString(), m_ImageSelectedCount);
		// A grid opened from the remote screen's photo-view button goes back there afterwards.
		intent.putExtra("Back_To_Remote", m_IsRemoteViewer);

		/** 画面遷移：拡大画面へ */
		startActivityForResult(intent, REQUEST_ZOOM);
	}

	/**
	 * Only a drawn image can be selected. A selection is refused when the images would not fit one
	 * import or the phone's free space, with the same limits as CameraViewerZoomActivity.
	 */
	private void toggleSelection(final CustomItemView item, final int position) {

		// The state is kept by 0-based position, the info by 1-based image number.
		DrawImageStateManager.DrawImageState state = DrawImageStateManager.getInstance().get(position);
		ImageInformation info = CacheImage.getInstance().getImageInfo(position + 1);

		// A position without state, a disabled or invalid one, or an image not yet drawn has
		// nothing to select.
		if (state == null || !state.isEnabled || state.isInvalid || info == null) {
			PhotoGateUtil.writeLog(LOG_TAG, "選択不可のコマ position=" + position);
			return;
		}

		if (state.isSelected) {

			// チェックオフ
			state.isSelected = false;

		} else {

			long totalSize = CalcImageSize.getInstance().getSelectedSize();
			long imageSize = 0;

			if (info.format == FORMAT_STILL_IMAGE) {
				// Counted before measuring; it goes up on every still image selected, even one
				// later refused.
				m_ImageSelectedCount++;

				// Still images are estimated from one measured image, measured again every 30th.
				if (m_ImageSelectedCount == 1 || m_ImageSelectedCount % 30 == 0) {
					// Takes the 1-based image number.
					CalcImageSize.getInstance().getRealImageSize(position + 1, true);
				}
				// The measured or estimated size of one still image.
				imageSize = CalcImageSize.getInstance().getImageSize();

			} else if (info.format == FORMAT_MOVIE) {
				// A movie's own size from its info.
				imageSize = info.dataSize;
			}

			// Other formats leave the total as it was.
			totalSize += imageSize;

			// The same limit the zoom screen checks.
			if (totalSize > MAX_SELECTED_SIZE) {
				// 容量オーバー
				Toast.makeText(getApplicationContext(), getText(R.string.CAMERAVIEWER_TOAST_FILESIZE_LIMIT),
						Toast.LENGTH_SHORT).show();
				// Refused: state and check mark unchanged.
				return;
			}

			// Example: 1000 MB free minus the 200 MB margin means a total of 800 MB or more is
			// refused.
			if (totalSize >= CameraViewerZoomActivity.getAvailableDisk() - FREE_SPACE_MARGIN) {
				// 空き容量不足
				Toast.makeText(getApplicationContext(), getText(R.string.CAMERAVIEWER_TOAST_OVER_DISKFREESPACE),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// チェックオン
			state.isSelected = true;
		}

		// Updates the check mark to the new state.
		item.m_IconView.setSelected(state.isSelected, true);
		// Updates the count and import button.
		refreshSelectedImageNum();
	}

	/**
	 * Hands the selected images (1-based indexes) to the receive screen.
	 */
	private void importSelectedImages() {

		// Selections are read from the shared state of the slot on screen.
		DrawImageStateManager instance = DrawImageStateManager.getInstance();

		// Nothing to import, or the screen is closing or switching slots.
		if (m_IsClosing || m_IsChangingSlot || instance.getSelectedCount() == 0) {
			return;
		}

		// Kept so the repeat test can select the same images again.
		CameraViewerThumbnailContinueTest.setDrawImageStateManager(instance);

		Intent intent = new Intent(getApplication(), CameraViewerReceiveActivity.class);
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString(), instance.getSelectedCount());
		// Indexes are 1-based, as in the zoom screen.
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEXES.toString(), instance.getSelectedIndexes());
		// Lets the receive screen know the expected total size.
		intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_SIZE.toString(), CalcImageSize.getInstance().getSelectedSize());

		/** 画面遷移：ＩＭＧ受信画面へ */
		startActivityForResult(intent, REQUEST_RECEIVE);
	}

	/**
	 * Saves the states of the slot on screen unless they are void, then asks the camera for the
	 * other slot. The camera answers with event 12 and the slot's image count (showSlot).
	 */
	private void requestSlot(final int slot, final boolean saveCurrentSlot) {

		// With saveCurrentSlot false, as after an ejection, asking for the slot on screen is
		// allowed.
		if (m_IsClosing || m_IsChangingSlot || (saveCurrentSlot && slot == m_CurrentSlot)) {
			return;
		}

		PhotoGateUtil.writeLog(LOG_TAG, "スロット切替要求 slot=" + slot);

		// Set before anything else so taps, import and resume drawing wait for event 12.
		m_IsChangingSlot = true;
		m_RequestedSlot = slot;
		// The overlay blocks touches during the switch.
		showIndicator(true);

		// Event 12 comes to m_Handler while the thread is stopped.
		stopDrawImageThread();

		if (saveCurrentSlot) {
			// Saved under the old slot; m_CurrentSlot changes only in showSlot.
			DrawImageStateManager.getInstance().saveDrawStateMap(m_CurrentSlot);
			// The cached infos go with the states, so a slot seen before needs no reload.
			CacheImage.getInstance().saveDrawStateMap(m_CurrentSlot);
		}

		// The SDK call runs off the UI thread; its answer comes as event 12.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PhotoGateUtil.writeLog(LOG_TAG, "SetDualSlotStatus Start");
				long ret = m_CameraSDK.SetDualSlotStatus(slot);
				PhotoGateUtil.writeLog(LOG_TAG, "SetDualSlotStatus End " + ret);

				if (ret != 0) {
					// Ends the session; m_IsChangingSlot stays set, so no further slot request
					// starts.
					m_Handler.sendEmptyMessage(EVENTTYPE_E2);
				}
			}
		}).start();
	}

	/**
	 * Shows num images of slot. A slot seen before gets back its selections and cached infos.
	 */
	private void showSlot(final int slot, final int num) {

		// Set before the grid reloads, since getCount returns m_ImageNum.
		m_CurrentSlot = slot;
		m_ImageNum = num;

		// Restores the slot's saved states, or starts fresh states for num images.
		DrawImageStateManager.getInstance().changeSlot(slot, num);
		// Restores the slot's cached infos when it was seen before.
		CacheImage.getInstance().changeSlot(slot);

		// The cells of the other slot are dropped; the grid makes new ones.
		m_CacheView.clear();
		// Cells are rebuilt for the new count.
		m_Adapter.notifyDataSetChanged();
		// A new slot starts at the top.
		m_GridView.setSelection(0);

		refreshSlotButtons();
		refreshSelectedImageNum();

		// Ends the switch; taps and import work again.
		m_IsChangingSlot = false;
		showIndicator(false);

		// Drawing resumes for the new slot.
		startDrawImageThread();
	}

	/**
	 * The card on screen was taken out, so its positions no longer name the same images: every
	 * slot's selections and cached infos are dropped. A camera with two slots shows the other one;
	 * otherwise the grid is left empty.
	 */
	private void onCurrentSlotEjected() {

		PhotoGateUtil.writeLog(LOG_TAG, "表示中のスロットが抜かれた slot=" + m_CurrentSlot);

		// Clears states and cached infos of every slot.
		DrawImageStateManager.getInstance().clear();
		CacheImage.getInstance().clear();

		if (m_DualSlotStatus != 0) {
			// Nothing left to save, so false; the other slot's count comes with event 12.
			requestSlot(m_CurrentSlot == SLOT_1 ? SLOT_2 : SLOT_1, false);
		} else {
			// Stopped so showSlot starts a new thread instead of keeping the old one.
			stopDrawImageThread();
			// Zero images: the grid shows empty.
			showSlot(m_CurrentSlot, 0);
		}
	}

	private void refreshSlotButtons() {

		// Both buttons show only for a camera with two slots.
		int visibility = (m_DualSlotStatus != 0) ? View.VISIBLE : View.GONE;

		m_DualSlot1Button.setVisibility(visibility);
		m_DualSlot2Button.setVisibility(visibility);

		// The slot on screen cannot be chosen again.
		m_DualSlot1Button.setEnabled(m_CurrentSlot != SLOT_1);
		m_DualSlot2Button.setEnabled(m_CurrentSlot != SLOT_2);
	}

	private void refreshSelectedImageNum() {

		// The count of the slot on screen.
		int selectedCount = DrawImageStateManager.getInstance().getSelectedCount();

		m_SelectedText.setText(String.format(getString(R.string.CAMERAVIEWER_SELECT_IMAGES), selectedCount));
		// Import needs at least one image.
		m_ImportButton.setEnabled(selectedCount > 0);
	}

	private void showIndicator(final boolean isVisible) {

		// The same overlay that swallows all touches.
		View indicator = findViewById(R.id.alternativeIndicatorLayout);

		if (isVisible) {
			indicator.setVisibility(View.VISIBLE);
			// Placed above the grid so it takes the touches.
			indicator.bringToFront();
		} else {
			indicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Confirms the end of the session, then closes the camera and goes back to the home screen.
	 */
	private void showCloseDialog() {

		// No confirmation once closing has begun.
		if (m_IsClosing) {
			return;
		}

		PopupDialog dialog = new PopupDialog();
		dialog.setMessageId(R.string.M_MSG_WINDOW_IMPORT_CLOSE);
		dialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
				R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				PhotoGateUtil.writeLog(LOG_TAG, "機能終了確認ダイアログでOKボタンを押下");
				// OK ends the session; Cancel leaves everything as it was.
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
		// Shown by tag through the fragment manager.
		dialog.show(getSupportFragmentManager(), "CAMERA_CLOSE_DIALOG");
	}

	/**
	 * 画面を閉じる.
	 */
	private void close() {

		// Closes once even if OK fires twice.
		if (m_IsClosing) {
			return;
		}

		m_IsClosing = true;
		PhotoGateUtil.writeLog(LOG_TAG, "終了処理");

		// The overlay stays until the screen finishes.
		showIndicator(true);
		// Stops drawing before the session closes.
		stopDrawImageThread();

		// [切断>理由>アプリ内]
		TraceUtility.sendTraceCategoryWithEvent(this,
				TraceDefinition.GACategory.DISCONNECT,
				TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
				TraceDefinition.GALabel.DISCONNECT_DISCONNECT_APP.getString());
		// 蓄積したTraceをGAに送信
		TraceUtility.sendAllTrace(this);

		/** 画面終了はUIスレッドで実行する */
		final Handler handler = new Handler();

		// Close runs off the UI thread; the Handler made above is on the UI thread, so
		// finishActivity runs there.
		new Thread(new Runnable() {

			@Override
			public void run() {

				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				// Closes the camera session.
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");

				handler.post(new Runnable() {

					@Override
					public void run() {
						// Back to home on the UI thread.
						finishActivity();
					}
				});
			}
		}).start();
	}

	/**
	 * リモート撮影画面に戻る: the camera goes back to remote shooting, and CameraControlActivity
	 * starts its live view again in the same session.
	 */
	private void backToRemote() {

		// Only one way out runs at a time.
		if (m_IsClosing) {
			return;
		}

		m_IsClosing = true;
		PhotoGateUtil.writeLog(LOG_TAG, "リモート撮影画面へ戻る");

		showIndicator(true);
		// Stops drawing before the camera changes mode.
		stopDrawImageThread();

		final Handler handler = new Handler();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// 0 means the camera is in remote mode.
				final long ret = m_CameraSDK.SetCameraFunctionMode(CameraControlActivity.CAMERA_FUNCTION_MODE_REMOTE);

				handler.post(new Runnable() {

					@Override
					public void run() {
						// m_IsClosing is reset first because closeWithErrorDialog does nothing
						// while it is set.
						if (ret != 0) {
							PhotoGateUtil.writeLog(LOG_TAG, "リモート撮影モード切替失敗:" + ret);
							m_IsClosing = false;
							closeWithErrorDialog();
							return;
						}
						// Set before finishActivity so the top menu is not told of a session end.
						m_IsBackToRemote = true;
						// Remote shooting continues with the same session.
						startActivity(new Intent(getApplication(), CameraControlActivity.class));
						finishActivity();
					}
				});
			}
		}).start();
	}

	/**
	 * Ends the session after a camera error or disconnect; the dialog's OK goes home.
	 */
	private void closeWithErrorDialog() {

		// Only the first error closes the session.
		if (m_IsClosing) {
			return;
		}

		m_IsClosing = true;

		// The overlay shows until the dialog is answered.
		showIndicator(true);
		stopDrawImageThread();

		/** エラーダイアログなのでUIスレッドで実行する */
		final Handler handler = new Handler();

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The error is read before Close.
				PhotoGateUtil.writeLog("画像一覧", "エラー " + Long.toHexString(m_CameraSDK.GetErrorNumber()));

				PhotoGateUtil.writeLog(LOG_TAG, "Close Start");
				m_CameraSDK.Close();
				PhotoGateUtil.writeLog(LOG_TAG, "Close End");

				handler.post(new Runnable() {

					@Override
					public void run() {
						// The dialog needs the UI thread.
						showErrorDialog();
					}
				});
			}
		}).start();
	}

	private void showErrorDialog() {

		// A dialog already showing is dismissed so only one is on screen.
		if (m_ErrorDlg != null) {

			if (m_ErrorDlg.getShowsDialog()) {
				m_ErrorDlg.dismiss();
			}

			m_ErrorDlg = null;
		}

		m_ErrorDlg = new PopupDialog();
		m_ErrorDlg.setMessageId(R.string.M_MSG_WINDOW_CUTOFF);
		// Not cancelable: only OK leaves the screen.
		m_ErrorDlg.setCancelable(false);
		m_ErrorDlg.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT,
				R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {

				TraceUtility.sendTraceCategoryWithEvent(
						CameraViewerThumbnailActivity.this,
						TraceDefinition.GACategory.DISCONNECT,
						TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
						TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());

				// Leads to finishActivity.
				memoryRelease();
			}
		}));

		m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
	}

	/**
	 * ホーム復帰処理: the session is over, so the caches of its images go too.
	 */
	private void finishActivity() {

		PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理開始");

		// Guards against a second finish from another closing path.
		if (m_IsFinished) {
			PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理中止(finish済み)");
			return;
		}

		m_IsFinished = true;
		// Stops event handling and taps that might still arrive.
		m_IsClosing = true;

		// Stops drawing with m_IsFinished already set, so the SDK's handler is not set back.
		stopDrawImageThread();

		// Detached so the SDK and error events no longer reach this screen.
		ControlViewErrorEvent.GetInstance().setHandler(null);
		m_CameraSDK.SetActivity(null);
		m_CameraSDK.SetHandler(null);

		// トップメニューへ通知 (unless the session goes on in remote shooting)
		if (!m_IsBackToRemote && RemoteShooterUtil.m_TopMenuHandler != null) {
			// Tells the top menu that the session ended.
			RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
		}

		// The session's cells, images and states are released.
		m_CacheView.clear();
		CacheImage.getInstance().clear();
		DrawImageStateManager.getInstance().clear();

		// Releases the view tree's resources.
		PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerThumbnail));

		// Ends the screen.
		finish();

		PhotoGateUtil.writeLog(LOG_TAG, "finishActivity:処理終了");
	}

	@Override
	public void memoryRelease() {

		// Ends the screen as finishActivity does.
		finishActivity();
	}

	/**
	 * CameraViewerZoomActivity and CameraViewerReceiveActivity call this when they have closed the
	 * camera session.
	 */
	public static void setFinishOn() {
		// The grid acts on the flag in its next onResume.
		s_IsFinishOn = true;
	}

	/**
	 * CameraViewerReceiveActivity calls this when the card on screen was taken out.
	 */
	public static void setCurrentSlotEjected() {
		// Acted on in onResume: every slot's selections go.
		s_IsCurrentSlotEjected = true;
	}

	/**
	 * ScreenTitle's close button asks before ending the session, or goes back to remote shooting.
	 */
	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

		@Override
		public void didClickClose() {
			// Same choice as the back key.
			onBackPressed();
		}
	}

	/**
	 * One CustomItemView per position, kept in CacheView. A cell without an image asks
	 * DrawImageThread for it each time it is shown; the answer goes to the cell's own handler.
	 */
	private class ThumbnailAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public ThumbnailAdapter(Context c) {
			super();
			// Used to inflate each cell.
			mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The grid has one cell per image of the slot on screen.
			return m_ImageNum;
		}

		@Override
		public Object getItem(int position) {
			// No item object: clicks use the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position is the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The cached cell is reused instead of convertView, so each position keeps its drawn
			// image.
			CustomItemView item = m_CacheView.get(position);

			if (item == null) {
				item = createItemView(parent);
				// The cell keeps its position.
				item.m_dispPosition = position;
				m_CacheView.set(position, item);
			}

			// The state sets the check mark and the downloaded mark.
			DrawImageStateManager.DrawImageState state = DrawImageStateManager.getInstance().get(position);
			if (state != null) {
				item.m_IconView.setSelected(state.isSelected, true);
				// A disabled cell keeps its downloaded mark as it was.
				if (state.isEnabled) {
					item.m_DownloadedIconView.setVisibility(state.isReceived ? View.VISIBLE : View.INVISIBLE);
				}
			}

			// Jobs are dropped when they pile up or the thread stops.
			if (item.m_ImageView.getDrawable() == null) {
				// Asked on every show until an image arrives.
				requestDrawImage(item, position);
			}

			return item;
		}

		private CustomItemView createItemView(ViewGroup parent) {

			// Not attached to the parent; the grid adds it.
			CustomItemView item = (CustomItemView) mLayoutInflater.inflate(R.layout.camera_viewer_thumbnail_item, parent, false);

			item.m_ImageView = (CustomImageView) item.findViewById(R.id.thumbnail_imageview);
			// Square cells, one column wide.
			item.m_ImageView.getLayoutParams().width = m_ThumbWidth;
			item.m_ImageView.getLayoutParams().height = m_ThumbWidth;

			item.m_MovieIconView = (CustomMovieIconView) item.findViewById(R.id.thumbnail_movieiconview);
			item.m_MovieIconView.dispMovieIcon();
			// For a 264-pixel cell, 264 / 4 = 66 by 264 / 5 = 52.
			item.m_MovieIconView.getLayoutParams().width = m_ThumbWidth / 4;
			item.m_MovieIconView.getLayoutParams().height = m_ThumbWidth / 5;

			item.m_DownloadedIconView = (CustomDownloadedIconView) item.findViewById(R.id.thumbnail_downloadiconview);
			item.m_DownloadedIconView.dispDownloadedIcon();
			// For a 264-pixel cell, 52 by 52.
			item.m_DownloadedIconView.getLayoutParams().width = m_ThumbWidth / 5;
			item.m_DownloadedIconView.getLayoutParams().height = m_ThumbWidth / 5;

			// The check mark covers the whole cell and is drawn in its lower-right third, where a
			// tap selects the image.
			item.m_IconView = (CustomIconView) item.findViewById(R.id.thumbnail_iconview);
			// For a 264-pixel cell, the padding is 264 * 2 / 3 = 176.
			item.m_IconView.setPadding(m_ThumbWidth * 2 / 3, m_ThumbWidth * 2 / 3, 0, 0);
			// Passes the cell width as the touch region.
			item.m_IconView.setTouchableRegion(m_ThumbWidth, false);

			return item;
		}
	}
}
