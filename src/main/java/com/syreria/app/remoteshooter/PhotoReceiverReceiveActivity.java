/*
 * Receives images pushed from a camera through the ControlFFIR SDK, saves each one, and stacks its
 * thumbnail onto a growing composite with the running count and shooting date. The album view can
 * then browse the received images. The SDK posts events to handleMessage on the main thread.
 * Message 1 announces an image, EVENTTYPE_RECEIVE_IMAGE reads it on a worker thread, and message 6
 * carries the received size so the data can be checked, saved and animated. m_IsAnimation and
 * m_stockAnimation serialise the reads, so a new read starts only after the previous thumbnail has
 * been drawn. Disconnects, SDK errors and full storage end in dialogs that lead to cameraClose or
 * finishActivity, and isSDKClosed keeps the SDK from being closed twice.
 */
package com.syreria.app.remoteshooter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition.GAAction;
import com.syreria.app.ga.TraceDefinition.GACategory;
import com.syreria.app.ga.TraceDefinition.GALabel;
import com.syreria.app.ga.TraceDefinition.GAViewID;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton.ActionType;
import com.syreria.app.remoteshooter.component.GifView;
import com.syreria.app.remoteshooter.component.album.AlbumView;
import com.syreria.app.remoteshooter.component.album.ImageInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfoManager;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle.ScreenMode;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class:   PhotoReceiverReceiveActivity<br>
 * <br>
 *  PhotoReceiver
 */
public class PhotoReceiverReceiveActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * Class name, used as the log tag when handleMessage logs the polled camera state.
     */
    private final String LOG_TAG = PhotoReceiverReceiveActivity.class.getName();
    /** フォルダ選択のリクエストコード */
    private final int REQUEST_CHOOSER = 1001;

    /** 保存フォルダ */
    private final String RECEIVE_FOLDER = "/fujifilm/Photo Receiver";

    /** 受信結果本画像受信成功  */
	private final int EVENTTYPE_RECEIVED_IMAGE_SUCCESS = 201;
	/** 受信結果本画像受信失敗 */
	private final int EVENTTYPE_RECEIVED_IMAGE_FAILED = 202;
	/** 接続しているWIFIが変更された */
	private final int EVENTTYPE_WIFI_CHANGED = 203;
	/**	画面を閉じる */
	private final int EVENTTYPE_CLOSE = 204;
	/** 画像受信 */
	private final int EVENTTYPE_RECEIVE_IMAGE = 205;

	/**
	 * Posted by the receive worker thread when free storage is smaller than the image plus its
	 * thumbnail; handleMessage routes it to cameraStrageFull. It is distinct from -1, which
	 * carries SDK read errors.
	 */
	private	final int	EVENTTYPE_MEMORYFULL_ERROR		= -102;

    /** 上限枚数 */
    private final int RECEIVE_LIMIT = 30;

    /** 接続解除ダイアログ表示時間 */
    private final int UNDO_CONNECT_DLG_WAIT_TIME = 500;

    /**
     * Alpha for the confirm button while it is disabled, from onCreate until the first image is
     * saved.
     */
    private final float BUTTON_INACTIVITY_RATE = 0.5f;
    /**
     * Full alpha, set by startReceiveAnimation together with enabling the button.
     */
    private final float BUTTON_ACTIVITY_RATE = 1.0f;

    /** FFIRSDK */
    private ControlFFIR m_FFIRSDK;

    /** ハンドラ */
    private Handler m_Handler;

    /** 受診件数 */
    private int m_ReceiveImageCount = 0;

    /** サムネイルビュー */
	private ImageView m_ImageReceive;

	/** 合成する画像を保存するImageView */
	private ImageView m_ImageConbine;

	/** 画像のファイルパス */
	private String m_ImageFilePath;

    /** アニメーションフラグ */
	private boolean	m_IsAnimation = false;

	/** 貯まっているアニメーション数 */
	public int m_stockAnimation = 0;

	/** iniitフラグ */
	private boolean	m_IsInit = true;

	/** 接続終了フラグ */
	private boolean	m_IsConnectEnd	= false;

	/** 画像保存パス */
	private String[] m_ImageFilePaths = new String[RECEIVE_LIMIT];

	/** アニメーション終了数 */
	private int	m_AnimeEndCount	= 0;

	/** キャンセルフラグ */
	private boolean	m_ReadingImageFlg = false;

	/** カメラ切断状態フラグ */
	private boolean	m_IsDisconnected = false;

	/** スクリーンタイトル */
    private ScreenTitle m_ScreenTitle = null;

    /** 受診ファイルのサムネイルの幅 */
    private int m_SmallThumbWidth;

    /** サムネイルのインデックス */
    private int m_ThumbIndex;

    /** 今回受信したファイルのサムネイル */
	private Bitmap m_ThumbnailImage;

	/** 受診待ち文言テキスト */
	private TextView m_WaitMessageText;

	/** 受信画像情報 */
	private ImageInformation m_ReceivedImageInfo = null;

	/** 受信画像サイズ */
	private int m_ReceivedImageSize;

	/** 受信画像データ */
	private byte[] m_ReceivedImageData;

    /** 画像を選択して下さい文言テキスト */
	private TextView m_SelectTheImage;

	/** 受信完了文言テキスト */
	private TextView m_ReceiveCompleteText;

	/** 画像撮影日時 */
	private TextView m_DateTakenText;

	/** カメラSSID文言テキスト */
	private TextView m_cameraSSIDText;

	/** メッセージ */
	private String	m_ReceiveCompleteMsg;
	/**
	 * Shooting-date label, joined to the date as "%s %s" in startReceiveAnimation.
	 */
	private String	m_DateTakenMsg;
	/**
	 * Format string with a %s placeholder, taken from the layout text of m_cameraSSIDText before
	 * that text is overwritten.
	 */
	private String	m_cameraSSIDMsg;

	/**
	 * When non-null, finishActivity recycles its background bitmap and detaches the background.
	 */
	private LinearLayout m_LinearLayoutImageReceiveRoot;

	/** 背景画像 */
    private Bitmap m_ResizedBgBmp;
    /**
     * finishActivity recycles the bitmap behind this drawable if it is still live.
     */
    private BitmapDrawable m_BgBmpDrawable;

    /**
     * Opens the album view of received images; it stays disabled until the first successful save.
     */
    private Button	m_buttonConfirm;
    /**
     * Loading animation shown until the first image is received.
     */
    private GifView m_viewGif;

    /** 選択範囲画面 */
	private AlbumView m_viewAlbum;
	/** 画像データ */
	private SectionInfo				m_sectionInfo = null;
	/** セクション情報 */
	private List<SectionInfo>		m_SectionInfoList = null;
	/** セクション情報管理機能 */
	private	SectionInfoManager		m_SectionInfoManager = null;

	/** 現在のスロットのSDカードが抜かれた状態か */
	boolean isEjectCurrentSlot = false;

	/**
	 * Builds the screen, registers this activity as the SDK's Handler.Callback and, when the
	 * launch intent carries event type 1, queues the same message the SDK uses to announce an
	 * image. Any exception is only logged. The finally block runs on every path, including the
	 * early return after a failed permission check.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_receiver_receive);
		try {
		    // 権限チェック
		    if(!PermissionUtil.permissionCheck(getApplicationContext())) {
		        // 権限チェックエラー
		        finish();
		        // Without the required permissions the activity is finished and the process is
		        // killed; none of the setup below runs.
		        Process.killProcess(Process.myPid());
		        return;
		    }

			// 画面ロックをしない
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// カメラSSIDの取得
			final WifiManager wifi  = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			// getSSID wraps the name in double quotes, so they are stripped, and the fixed camera
			// prefix is removed next. For example, a quoted "PREFIX-ABC" with that prefix becomes
			// ABC.
			String strCamera_SSID   = wifi.getConnectionInfo().getSSID().replace("\"", "");
			strCamera_SSID = strCamera_SSID.replace("FUJIFILM-", "");

	        // 初期化
	        m_WaitMessageText     = (TextView)  findViewById(R.id.textViewSelectTheImage);
	        m_SelectTheImage      = (TextView)  findViewById(R.id.textViewSelectTheImage);
	        m_ReceiveCompleteText = (TextView)  findViewById(R.id.textViewReceiveComplete);
	        m_DateTakenText = (TextView)  findViewById(R.id.textViewDateTaken);
	        m_cameraSSIDText      = (TextView)  findViewById(R.id.textViewSSID);

	        m_ImageReceive        = (ImageView) findViewById(R.id.imageViewReceive);
	        m_ImageConbine        = (ImageView) findViewById(R.id.imageViewConbine);

	        // The %d is filled with m_ReceiveImageCount, which is 0 here.
	        m_ReceiveCompleteMsg = getResources().getString(R.string.M_MSG_RECEIVE_INPORTED);//"%d枚取り込み完了"
	        m_DateTakenMsg = getResources().getString(R.string.M_MSG_RECEIVE_SHOOTINGDATE);//"撮影日時"
	        // The placeholder must be read before the setText below replaces the view's text;
	        // reading it afterwards would lose the %s.
	        m_cameraSSIDMsg       = m_cameraSSIDText.getText().toString();//"%s から送信されます"

	        // カメラ＋SSIDの設定
	        m_cameraSSIDText.setText(String.format(m_cameraSSIDMsg, strCamera_SSID));

		    // 取り込み完了数
		    m_ReceiveCompleteText.setText(String.format(m_ReceiveCompleteMsg, m_ReceiveImageCount));

		    // 受信待ち文言を表示
	        m_WaitMessageText.setVisibility(View.VISIBLE);
            m_SelectTheImage.setVisibility(View.VISIBLE);
            m_DateTakenText.setVisibility(View.INVISIBLE);

			// スクリーンタイトル
			m_ScreenTitle = (ScreenTitle)findViewById(R.id.screenTitle);
	        // The title's close button is routed to onBack through ScreenTitleDelegateAction.
	        m_ScreenTitle.setScreenTitleDelegat (new ScreenTitleDelegateAction());
	        m_ScreenTitle.showScreenTitle(ScreenMode.MODE_CAMERA_PHOTORECEIVER, getString(R.string.M_NAME_TOP_1FRAMESEND_2));
	        m_ScreenTitle.setCompleteButtonVisibility(View.INVISIBLE);

	        // ボトムビュー
	        final BottomConnectView bottomConnectView = findViewById(R.id.buttomView);
	        bottomConnectView.setPhoneName(PhotoGateUtil.getName());
	        bottomConnectView.setCameraSsid(PhotoGateUtil.getCameraSSID());

			// 選択範囲画面
			m_viewAlbum = findViewById(R.id.viewAlbum);
			// Hidden until the confirm button is tapped; onBack hides it again before it considers
			// closing the screen.
			m_viewAlbum.setVisibility(View.INVISIBLE);
			// タップ選択不可
			m_viewAlbum.setSelectable(false);
			// 切替ボタン無し
			m_viewAlbum.setSwitchable(false);
			// A single section that gains one ImageInfo per saved image in handleMessage case 6;
			// the album always shows this one section.
			m_sectionInfo = new SectionInfo();

			// 選択範囲ボタン
			m_buttonConfirm = findViewById(R.id.buttonConfirm);
			// Each tap fetches the shared SectionInfoManager if needed, wraps m_sectionInfo in a
			// fresh one-element list and re-inits the manager. The album therefore shows every
			// image received so far, not a snapshot from an earlier tap.
			m_buttonConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 画面遷移する毎にセクション情報管理機能中生成する。
					if(m_SectionInfoManager == null){
						m_SectionInfoManager = SectionInfoManager.getShared();
					}

					m_viewAlbum.setVisibility(View.VISIBLE);
					m_SectionInfoList = new ArrayList<>();
					m_SectionInfoList.add(m_sectionInfo);
					m_SectionInfoManager.init(PhotoReceiverReceiveActivity.this, m_SectionInfoList);
					m_viewAlbum.setShowSection(false);
					m_viewAlbum.setSectionInfoManager(m_SectionInfoManager);
					m_viewAlbum.update(0);
					// スクリーンタイトル
					m_ScreenTitle.showScreenTitle(ScreenMode.MODE_IMPORT_FINISH_PHOTO_RECEIVE, getString(R.string.M_TITLE_RECEIVE_IMPORTIMAGE));
				}
			});

			// 受信ビューを閉じるボタン
			findViewById(R.id.buttonCloseFunction).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});
			// 受信ビューを閉じるボタン
			findViewById(R.id.buttonGoBackMenu).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			});

			// The button stays inactive until startReceiveAnimation enables it after the first
			// successful save.
			m_buttonConfirm.setEnabled(false);
			m_buttonConfirm.setAlpha(BUTTON_INACTIVITY_RATE);
			m_viewGif = (GifView) findViewById(R.id.viewGif);
			m_viewGif.setVisibility(View.VISIBLE);
			m_viewGif.setGifId(R.raw.loading_v2);
			// start is posted so it runs after the GIF view has been attached and laid out.
			m_viewGif.post(new Runnable() {
				@Override
				public void run () {
					m_viewGif.start();
				}
			});
			findViewById(R.id.viewProgressing).setVisibility(View.VISIBLE);

			// When the auto-start function is the photo receiver, only the back-to-menu button is
			// shown. Case EVENTTYPE_RECEIVED_IMAGE_SUCCESS restores the normal buttons and clears
			// that preference after the first success.
			if (PhotoGateUtil.getPreferenceAutoStartFunction()
					.equals(PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER.getFunction())) {
				findViewById(R.id.btnLayout).setVisibility(View.GONE);
				findViewById(R.id.buttonGoBackMenu).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.btnLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonGoBackMenu).setVisibility(View.GONE);
			}

			// 一時処理中画面のタッチを無効化
			findViewById(R.id.alternativeIndicatorLayout).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// Consuming every touch lets the overlay block the screen while finishActivity
					// releases resources.
					return true;
				}
			});
			// Stays hidden until finishActivity shows it and brings it to the front.
			findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);

			// SDKのインスタンス取得
	        m_FFIRSDK = ControlFFIR.GetInstance();
	        // The SDK is a shared instance, so the activity, service mode and handler are set on
	        // it every time this screen is created.
	        m_FFIRSDK.SetActivity(this);
	        m_Handler = new Handler(this);
	        m_FFIRSDK.SetServiceOnly(false);
	        m_FFIRSDK.SetHandler(m_Handler);

            // 画像受信開始はsetHandler実行後
	        int nEventType = getIntent().getIntExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), -1);
	        // 1 is the same code the SDK uses for an image notification, so handleMessage case 1
	        // treats the launch intent exactly like a pushed image.
	        if (1 == nEventType) {
                Message msg = Message.obtain();
                msg.what = 1;
                m_Handler.sendMessage(msg);
            }

		} catch(final Exception e) {
			// 例外ログ
			PhotoGateUtil.writeLog("受信画面", e);
		} finally {
			// 起動回数カウントアップ
    		if (PhotoGateUtil.isEnableLaunchFunctionCountUp(
	    			PhotoGateUtil.ENABLE_LAUNCH_COUNT_UP.ENABLE_PHOTORECEIVER_AUTO_LAUNCH_COUNT)) {
	    		// The launch count is raised once, then the flag is turned off so re-creating this
	    		// screen does not count again. The flag stays off until it is reset, for example
	    		// by the OK path in onBack.
	    		PhotoGateUtil.updateFunctionLaunchedCount(PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER);
	    		PhotoGateUtil.updateEnableLaunchFunctionCountUp(
	    			PhotoGateUtil.ENABLE_LAUNCH_COUNT_UP.ENABLE_PHOTORECEIVER_AUTO_LAUNCH_COUNT, false);
	    	}
		}
	}


	/**
	 * Only the first focus change is forwarded to super; every later call returns before reaching
	 * it.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {

		if(!m_IsInit) {
			return;
		}

		m_IsInit = false;

		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * A visible album is closed first and the receive title restored, with line breaks replaced by
	 * spaces. Otherwise a confirmation dialog appears: OK resets the launch counters when
	 * auto-start is the photo receiver and then calls finishActivity, while Cancel leaves
	 * everything as it is.
	 */
	private void onBack() {
		if (m_viewAlbum.getVisibility() == View.VISIBLE){
			m_viewAlbum.setVisibility(View.INVISIBLE);
			m_ScreenTitle.showScreenTitle(ScreenMode.MODE_CAMERA_FUNCTION, PhotoGateUtil.getStringReplaceWithLinebreakToSpace(getString(R.string.M_NAME_TOP_1FRAMESEND_2)));
			return;
		}

		final PopupDialog dialog = new PopupDialog();
		dialog.setMessage(getResources().getString(R.string.M_MSG_WINDOW_1IMAGE_CLOSE_2));
		dialog.addActionInfo(new PopupDialogActionInfo(ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				PhotoGateUtil.writeLog("PhotoReceiverReceiveActivity", "機能終了確認ダイアログでOKボタンを押下");
				if (PhotoGateUtil.getPreferenceAutoStartFunction()
						.equals(PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER.getFunction())) {
					PhotoGateUtil.resetFunctionLauncedCount();
					PhotoGateUtil.resetEnableLaunchFunctionCountUp();
				}
				finishActivity();
			}
		}));
		dialog.addActionInfo(new PopupDialogActionInfo(ActionType.FLAT, R.string.COMMON_CANCEL, new PopupDialog.PopupDialogCallback() {

			@Override
			public void onClick() {
				//何もしない。
			}
		}));
		dialog.show(getSupportFragmentManager(), "");
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 *
	 * Description:接続終了
	 */
	private void connectEndDialog(final boolean isClose) {
		// Shows a non-cancelable disconnect dialog. On OK, a read in progress is cancelled first.
		// isClose true posts EVENTTYPE_CLOSE, so handleMessage marks the connection ended and
		// cameraClose(other) closes the SDK before finishing. isClose false calls finishActivity
		// directly.
		try {
			final PopupDialog dialog = new PopupDialog();
			dialog.setMessageId(R.string.M_MSG_WINDOW_CUTOFF);
			dialog.setCancelable(false);
			dialog.addActionInfo(new PopupDialogActionInfo(ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
				@Override
				public void onClick() {
					try {
						// m_ReadingImageFlg is set after ReadImage returns on the worker thread
						// and cleared when message 6 arrives, so it is true only between those two
						// points.
						if (m_ReadingImageFlg) {
							m_FFIRSDK.CancelReadImage();
						}

						if (isClose) {
							Message msg = Message.obtain();
							msg.what = EVENTTYPE_CLOSE;
							m_Handler.sendMessage(msg);
						}
						else {
							finishActivity();
						}
						// The disconnect event is stored and then every stored trace is sent in
						// one call.
						TraceUtility.sendTraceCategoryWithEvent(PhotoReceiverReceiveActivity.this, GACategory.DISCONNECT, GAAction.DISCONNECT_DISCONNECT_RESEASON, GALabel.DISCONNECT_DISCONNECT.getString());
						TraceUtility.sendAllTrace(PhotoReceiverReceiveActivity.this);
					}
					catch (final Exception e) {
						PhotoGateUtil.writeLog("接続終了", e);
					}
				}
			}));
			dialog.show(getSupportFragmentManager(), "CAMERA_CLOSE_DIALOG");

		}
		catch (final Exception e) {
			// 例外ログ
			PhotoGateUtil.writeLog("接続終了ダイアログ", e);
		}
	}

	/**
	 *
	 * Description:矢印アニメーション開始(少しずらして開始で時)
	 */
	private void startArrowAnimation() {
		// Makes the waiting text visible; an OutOfMemoryError leads to the disconnect dialog
		// instead of only a log entry.
		try {
			m_WaitMessageText.setVisibility(View.VISIBLE);

		} catch(final Exception e) {
			PhotoGateUtil.writeLog("矢印アニメーション", e);

		} catch (final OutOfMemoryError o) {
			connectEndDialog(true);
			PhotoGateUtil.writeLog("矢印アニメーション", o);
		}
	}

	/**
	 *
	 * Description:矢印アニメーション終了
	 */
	private void endArrowAnimation() {
	}

	/**
	 *
	 * Description:受信アニメーション
	 */
	private void startReceiveAnimation() {
		// Called from message 6 after the file is saved, once m_ImageFilePath and
		// m_ReceiveImageCount already hold the new image.
		try {
			// 文言の表示
			m_ReceiveCompleteText.setVisibility(View.INVISIBLE);
			m_DateTakenText.setVisibility(View.INVISIBLE);
			// The index wraps at RECEIVE_LIMIT: count 1 gives 0, 30 gives 29 and 31 gives 0 again.
			m_ThumbIndex = (m_ReceiveImageCount - 1) % RECEIVE_LIMIT;
			// 矢印アニメーション終了
			endArrowAnimation();

			// Fills m_ThumbnailImage from the saved file; the delayed draw below stacks that
			// bitmap onto the composite.
			recreateThumbnail();
			try {
				// The date shown comes from the saved file at m_ImageFilePath.
				final String strPhotoDate = PhotoGateUtil.getPhotoDateForDisplay(m_ImageFilePath);
				// 取り込み完了数
				m_ReceiveCompleteText.setText(String.format(m_ReceiveCompleteMsg, m_ReceiveImageCount));
				m_DateTakenText.setText(String.format("%s %s", m_DateTakenMsg, strPhotoDate));
				m_ReceiveCompleteText.setVisibility(View.VISIBLE);
				m_DateTakenText.setVisibility(View.VISIBLE);

				m_buttonConfirm.setEnabled(true);
				m_buttonConfirm.setAlpha(BUTTON_ACTIVITY_RATE);
				m_viewGif.setVisibility(View.INVISIBLE);

				findViewById(R.id.viewProgressing).setVisibility(View.INVISIBLE);

				// The waiting text is shown again so the screen reads as ready for the next image
				// while the draw is still pending.
				waitReceive();

				// After 1 second the new thumbnail is drawn onto the stack. If notifications were
				// stocked meanwhile, the next read is posted and m_IsAnimation stays set.
				// Otherwise m_IsAnimation is cleared.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

                    @Override
                    public void run () {
                        // Both runnables run on the main thread that created the handler; the
                        // inner post adds one more pass through the message queue after the 1000
                        // ms delay.
                        handler.post(new Runnable() {

                            @Override
                            public void run () {
                                try {
                                    // The next read is posted only after this draw, because the
                                    // EVENTTYPE_RECEIVE_IMAGE case recycles m_ThumbnailImage;
                                    // starting it earlier would hand a recycled bitmap to
                                    // conbineImages.
                                    conbineImages(m_ThumbnailImage);
                                    if (m_stockAnimation > 0) {
                                        final Message msg = Message.obtain();
                                        msg.what = EVENTTYPE_RECEIVE_IMAGE;
                                        m_Handler.sendMessage(msg);
                                    } else {
                                        m_IsAnimation = false;
                                    }
                                    // Counts finished or aborted receive cycles; the shown code
                                    // only ever increments it.
                                    m_AnimeEndCount++;

                                } catch(final Exception e) {
                                    PhotoGateUtil.writeLog("画像受信アニメーション", e);
                                    connectEndDialog(true);

                                } catch(final OutOfMemoryError o) {
                                    PhotoGateUtil.writeLog("画像受信アニメーション", o);
                                    connectEndDialog(true);

                                }
                            }
                        });
                    }
                }, 1000);
			} catch(final Exception e) {
				PhotoGateUtil.writeLog("画像受信アニメーション", e);
				connectEndDialog(true);
			} catch(final OutOfMemoryError o) {
				PhotoGateUtil.writeLog("画像受信アニメーション", o);
				connectEndDialog(true);
			}
		} catch(final Exception e) {
			PhotoGateUtil.writeLog("画像受信アニメーション", e);
			connectEndDialog(true);
		} catch(final OutOfMemoryError o) {
			PhotoGateUtil.writeLog("画像受信アニメーション", o);
			connectEndDialog(true);
		}
	}

	/**
	 *
	 * Description:サムネイル生成
	 */
	private void recreateThumbnail() {
		// Any previous thumbnail is recycled before the new one is decoded. On an ordinary
		// exception the field can be left null, and conbineImages then logs the resulting
		// exception and skips that image.
		try {
			if(null != m_ThumbnailImage) {
				if(!m_ThumbnailImage.isRecycled()) {
					m_ThumbnailImage.recycle();
					m_ThumbnailImage = null;
				}
			}
			m_ThumbnailImage = createThumbnail(m_ImageFilePath);
		} catch(final Exception e) {
			PhotoGateUtil.writeLog("サムネイル加工", e);

		} catch(final OutOfMemoryError o){
			PhotoGateUtil.writeLog("サムネイル加工", o);
			connectEndDialog(true);
		}
	}

	/**
	 *
	 * Description:サムネイルの生成
	 * @param fileName ファイルパス
	 * @return サムネイル
	 */
	private Bitmap createThumbnail(final String fileName) {
		// A bounds-only decode reads the size, and the sample size is taken from the larger ratio.
		// For a 6000x4000 file in a 1000x600 view, scaleW = 6 + 1 = 7 and scaleH = 6 + 1 = 7, so 7
		// is used. The +1 keeps the value at least 1 when the image is smaller than the view (800
		// / 1000 = 0 gives 1). An unlaid-out view of width 0 makes the division throw, and
		// recreateThumbnail logs that.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		// ビットマップをデコード
		final int scaleW = options.outWidth / m_ImageReceive.getWidth() + 1;
		final int scaleH = options.outHeight / m_ImageReceive.getHeight() + 1;
		final int scale = Math.max(scaleW, scaleH);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;

		// Called from recreateThumbnail the field is already null, so this only matters for other
		// callers.
		if(null != m_ThumbnailImage) {
			if(!m_ThumbnailImage.isRecycled()) {
				m_ThumbnailImage.recycle();
				m_ThumbnailImage = null;
			}
		}

		return BitmapFactory.decodeFile(fileName, options);
	}

	/**
	 *
	 * Description:縦横情報のExif取得
	 * @return 0度、90度、180度、270度
	 */
	private int getRotate() {
		// Maps the EXIF orientation of m_ImageFilePath to 90, 180 or 270 degrees and returns 0 for
		// everything else. When the tag is missing, Integer.valueOf(null) throws
		// NumberFormatException, which is logged, and 0 is returned.
		int nOrientation = 0;
		int nRotate = 0;
		try {
			final ExifInterface exif = new ExifInterface(m_ImageFilePath);

			final String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			nOrientation = Integer.valueOf(strOrientation);

			switch(nOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				// 時計回りに90度回転
				nRotate = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				// 時計回りに180度回転
				nRotate = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				// 時計回りに270度回転
				nRotate = 270;
				break;

			default:
				// 回転しない
				break;
			}

		} catch(final Exception e) {
			PhotoGateUtil.writeLog("EXIF縦横情報取得", e);

		} catch(final OutOfMemoryError o) {
			PhotoGateUtil.writeLog("EXIF縦横情報取得", o);
			connectEndDialog(true);
		}

		return nRotate;
	}

	/**
	 *
	 * Description:受信待機中説明文表示
	 */
	private void waitReceive() {
		// Logs native heap use on every return to the waiting state before showing the waiting
		// text.
		try {
			PhotoGateUtil.writeNativeHeapLog("受信待機中");

			m_WaitMessageText.setVisibility(View.VISIBLE);

		} catch(final Exception e) {
			PhotoGateUtil.writeLog("受信待機中", e);

		} catch(final OutOfMemoryError o) {
			PhotoGateUtil.writeLog("受信待機中", o);
			connectEndDialog(true);

		}
	}

	/**
	 *
	 * Description:画像結合
	 * @param stampImage サムネイル画像
	 */
	private void conbineImages(final Bitmap stampImage) {
		// The first image is drawn onto a new transparent ARGB_8888 bitmap the size of
		// m_ImageConbine. Each later image copies the current composite into a mutable bitmap and
		// draws the new thumbnail over it, so the thumbnails pile up in arrival order.
		try {
			// 1枚目はそのまま
			if(m_ReceiveImageCount == 1) {
			    Bitmap bitmap = Bitmap.createBitmap(m_ImageConbine.getWidth(), m_ImageConbine.getHeight(), Bitmap.Config.ARGB_8888);
				conbineImages(stampImage, bitmap);

			//2枚目移行は重ねる
			} else {
				final BitmapDrawable drawable = (BitmapDrawable) m_ImageConbine.getDrawable();
				final Bitmap  previousStampImage = drawable.getBitmap();

				// The copy has to exist before the original is recycled; the view is then detached
				// from the recycled bitmap so it never draws it.
				final Bitmap bitmap = previousStampImage.copy(Bitmap.Config.ARGB_8888, true);

				if(null != previousStampImage) {
					if(!previousStampImage.isRecycled()) {
						previousStampImage.recycle();
					}
				}
				m_ImageConbine.setImageDrawable(null);

				conbineImages(stampImage, bitmap);
			}
		} catch(final Exception e) {
			PhotoGateUtil.writeLog("画像結合", e);

		}	catch(final OutOfMemoryError o) {
			PhotoGateUtil.writeLog("画像結合", o);
			connectEndDialog(true);

		}
	}

	/**
	 * Fits the thumbnail into the size of m_ImageReceive while keeping its aspect ratio, centres
	 * it in m_ImageConbine, draws it onto the given bitmap and shows the result.
	 */
	private void conbineImages(final Bitmap stampImage, final Bitmap bitmap) {
		Bitmap rotateImage = stampImage;
		final Canvas canvas = new Canvas(bitmap);
		int imageWidth = m_ImageReceive.getWidth();
		int imageHeight = m_ImageReceive.getHeight();

		// サムネイルを90度、270度回転
		final int nRotate = getRotate();
		// Only 90 and 270 leave a remainder of 90, so a 180-degree image is drawn without rotation
		// here.
		if(nRotate % 180 == 90) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(nRotate);
			rotateImage = Bitmap.createBitmap(stampImage, 0, 0, stampImage.getWidth(), stampImage.getHeight(), matrix, true);
		}

		final boolean isTate = imageHeight > imageWidth;
		// 縦
		if(isTate) {
			m_ImageReceive.setMaxHeight(rotateImage.getHeight());
		}

		final int previousImageHeight = rotateImage.getHeight();
		final int previousImageWidth = rotateImage.getWidth();

		// Worked example: a 1000x600 view and a 1500x1000 thumbnail give previousRate 1.5 and
		// nextRate about 1.67. The else branch sets the width to 600 * 1500 / 1000 = 900, so the
		// drawn size is 900x600; in a 1000x600 combine view that gives left 50 and top 0.
		final float previousRate = (float) previousImageWidth / (float) imageWidth;
		final float nextRate = (float) previousImageHeight / (float) imageHeight;

		if(previousRate > nextRate) {
			imageHeight = imageWidth * previousImageHeight / previousImageWidth;
		} else {
			imageWidth = imageHeight * previousImageWidth / previousImageHeight;
		}

		final int left = (m_ImageConbine.getWidth() - imageWidth) / 2;
		final int top = (m_ImageConbine.getHeight() - imageHeight) / 2;

		canvas.drawBitmap(rotateImage,
		 new Rect(0, 0, rotateImage.getWidth(), rotateImage.getHeight()),
		 new Rect(left, top, imageWidth + left, imageHeight + top), null);

		// Setting the composite as the drawable is what the next single-argument conbineImages
		// call reads back through getDrawable.
		m_ImageConbine.setImageBitmap(bitmap);

	}

	/**
	 *
	 * Description:受信したファイルのサムネイルを取得
	 * @param strPath ファイルパス
	 * @return サムネイル
	 */
	private Bitmap getSmallThumbnail(final String strPath) {
		// Decodes a reduced copy of the file, crops the centred square of its shorter side and
		// passes it through a matrix built from the EXIF rotation.
		Bitmap bitmapResult = null;
		final BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, op);

		// 画像の加工前の長辺を取得
		final int scaleW = op.outWidth / m_SmallThumbWidth + 1;
		final int scaleH = op.outHeight / m_SmallThumbWidth + 1;
		final int scale = Math.min(scaleW, scaleH);

		op.inJustDecodeBounds = false;
		op.inSampleSize = scale;

		final Bitmap bitmap = BitmapFactory.decodeFile(strPath, op);

		// 短形に切り抜く
		final int nOriginalWidth = bitmap.getWidth();
		final int nOriginalHeight = bitmap.getHeight();
		final int nOriginalLenght = Math.min(nOriginalWidth, nOriginalHeight);
		final float scaleRatio = (float) m_SmallThumbWidth / (float) nOriginalLenght;

		// 拡大、縮小
		final Matrix matrix = new Matrix();
		matrix.postScale(scaleRatio, scaleRatio);

		// 回転
		matrix.setRotate(getRotate());
		// For a decoded 1000x750 bitmap the crop is 750x750, starting at x = (1000 - 750) / 2 =
		// 125 and y = 0; a portrait bitmap is offset on y instead.
		bitmapResult = Bitmap.createBitmap(bitmap, nOriginalWidth > nOriginalHeight ? (nOriginalWidth - nOriginalHeight) / 2 : 0,
				nOriginalWidth > nOriginalHeight ? 0 : (nOriginalHeight - nOriginalWidth) / 2, nOriginalLenght, nOriginalLenght, matrix, true);

		// createBitmap can return its source unchanged, so the source is recycled only when a new
		// bitmap was produced.
		if(!bitmapResult.equals(bitmap)) {
			if(null != bitmap) {
				if(!bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}

		return bitmapResult;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			if(resultCode != RESULT_OK) {
				return;
			}

			// 画像振り分けフォルダ表示
			if(requestCode == REQUEST_CHOOSER) {

				if(data != null) {

					try {

						final Intent intentQuery = new Intent(Intent.ACTION_MAIN);
						intentQuery.addCategory(Intent.CATEGORY_LAUNCHER);

						final PackageManager pm = getPackageManager();
						final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intentQuery, PackageManager.MATCH_DEFAULT_ONLY);

						boolean bResult = false;
						ResolveInfo resolveInfoFound = new ResolveInfo();

						for(final ResolveInfo resolveInfo : resolveInfoList) {

							// A result without a component throws here, and the outer catch logs
							// it.
							if(resolveInfo.activityInfo.packageName.equals(data.getComponent().getPackageName())) {

								bResult = true;
								resolveInfoFound = resolveInfo;
								break;
							}

						}

						final Intent intent = new Intent(Intent.ACTION_MAIN);

						if(bResult) {

							intent.setClassName(resolveInfoFound.activityInfo.packageName, resolveInfoFound.activityInfo.name);

						} else {

							intent.setComponent(data.getComponent());
						}

						try {
							// RECEIVE_FOLDER is appended to the external storage root.
							final String strFile = String.format("%s%s", Environment.getExternalStorageDirectory().toString(), RECEIVE_FOLDER);
							final File file = new File(strFile);

							// getUriForFile throws IllegalArgumentException when no provider with
							// this authority covers the path, which sends control to the catch
							// that launches without a URI.
							final Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.syreria.app.remoteshooter.fileprovider", file);
							intent.setData(uri);

							startActivity(intent);

						} catch(final Exception e) {
							startActivity(intent);

						}

					} catch(final Exception e) {
						PhotoGateUtil.writeLog("onActivityResult", e);

					} catch(final OutOfMemoryError o) {
						PhotoGateUtil.writeLog("onActivityResult", o);
						connectEndDialog(true);
					}
				}
			}

	}

	/**
	 * Main-thread dispatcher for SDK events and this class's own EVENTTYPE messages. It returns
	 * false on every path.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		// Once EVENTTYPE_CLOSE has been handled, every later message is dropped, including
		// repeated error or disconnect events.
		if(m_IsConnectEnd) {
			return false;
		}

		PhotoGateUtil.callbackWriteLog("フォトレシーバー", msg.what);

		switch(msg.what) {
        // カメラ接続中に予期せぬ接続解除での割込み
        case EVENTTYPE_CLOSE:
        	// Set before cameraClose so the messages that follow during shutdown are ignored.
        	m_IsConnectEnd = true;
            cameraClose(CloseKey.other);
            return false;

		// カメラ切断、または接続しているWIFIのSSIDが変更
		case 7:
		// Marks the connection lost, so cameraClose later skips closeSDK; finishActivity still
		// closes the SDK if isSDKClosed is false.
		case EVENTTYPE_WIFI_CHANGED:
			m_IsDisconnected = true;
			connectEndDialog(false);
			break;

        // メモリフルエラーダイアログを表示
        case EVENTTYPE_MEMORYFULL_ERROR:
			cameraStrageFull();
			break;

		// 本画像受信成功
		case EVENTTYPE_RECEIVED_IMAGE_SUCCESS:
			// The normal buttons come back and the auto-start preference is cleared, so this
			// happens only on the first success after an auto-start.
			if (PhotoGateUtil.getPreferenceAutoStartFunction()
					.equals(PhotoGateUtil.FUNCTION.FUNCTION_PHOTO_RECEIVER.getFunction())) {
				findViewById(R.id.btnLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonGoBackMenu).setVisibility(View.GONE);
				PhotoGateUtil.savePreferenceAutoStartFunction("");
			}
			break;

		// 本画像受信失敗
		case EVENTTYPE_RECEIVED_IMAGE_FAILED:
			// A failed read returns the screen to the waiting state without closing the
			// connection.
			endArrowAnimation();
			waitReceive();
			break;

        // 画像受信通知（受信処理中は貯めておく）
        case 1:
        	// Worked sequence: with no animation running, the first notification posts
        	// EVENTTYPE_RECEIVE_IMAGE, sets m_IsAnimation and raises the stock to 1, which that
        	// message lowers to 0. A second notification during the animation only raises the
        	// stock to 1, and the delayed draw in startReceiveAnimation then posts the next read.
        	if (!m_IsAnimation) {
        		final Message message = Message.obtain();
        		message.what = EVENTTYPE_RECEIVE_IMAGE;
        		m_Handler.sendMessage(message);
        		m_IsAnimation = true;
        	}
         	m_stockAnimation++;
        	break;

        // 画像受信
        case EVENTTYPE_RECEIVE_IMAGE:
        	try {
        		m_stockAnimation--;
        		// The previous thumbnail is released and the receive view cleared before the next
        		// image is read.
        		if (null != m_ThumbnailImage && !m_ThumbnailImage.isRecycled()) {
        			m_ThumbnailImage.recycle();
        			m_ThumbnailImage = null;
        		}
        		if (null != m_ImageReceive) {
        			m_ImageReceive.setImageDrawable(null);
        		}
        		startArrowAnimation();

        		// SDK reads run off the main thread: image info first, then a free-space check,
        		// then the image data. The data is later confirmed by message 6, whose arg1 is
        		// compared with the requested size.
        		new Thread(new Runnable() {
        			@Override
        			public void run() {
        				long lResult = 0L;
        				try {
        					m_ReceivedImageInfo = new ImageInformation();
        					lResult = m_FFIRSDK.ReadImageInfo(1, null, m_ReceivedImageInfo);
        					if (0L != lResult) {
        						throw new Exception("画像情報取得に失敗しました。");
        					}

        					// 空き容量チェック
        					final long lNeedSize = m_ReceivedImageInfo.dataSize + m_ReceivedImageInfo.dataSizeThumbnail;
        					if (PhotoGateUtil.getAvailableStorageSize() < lNeedSize) {
        						endArrowAnimation();
        						final Message msgFull = Message.obtain();
        						msgFull.what = EVENTTYPE_MEMORYFULL_ERROR;
        						m_Handler.sendMessage(msgFull);
        						PhotoGateUtil.writeLog("画像受信", "メモリフルエラー");
        						return;
        					}

        					// The buffer is sized from dataSize narrowed to int, and the same
        					// value is compared against arg1 in case 6.
        					m_ReceivedImageSize = (int) m_ReceivedImageInfo.dataSize;
        					m_ReceivedImageData = new byte[m_ReceivedImageSize];
        					lResult = m_FFIRSDK.ReadImage(1, m_ReceivedImageData, m_ReceivedImageSize);
        					if (0L != lResult) {
        						throw new Exception("画像取得に失敗しました。");
        					}

        					final Message msgSuccess = Message.obtain();
        					msgSuccess.what = EVENTTYPE_RECEIVED_IMAGE_SUCCESS;
        					// The success message is queued before m_ReadingImageFlg is set, and
        					// the flag is cleared again in case 6.
        					m_Handler.sendMessage(msgSuccess);
        					m_ReadingImageFlg = true;

        				} catch (final Exception e) {
        					// Clearing the flag lets the next notification start a new read. Only
        					// cameras without SD hot-swap support also get a -1 error message
        					// carrying the SDK result.
        					m_IsAnimation = false;
        					m_AnimeEndCount++;
        					if (!m_FFIRSDK.isSupportSDHotSwap()) {
        						final Message msgError = Message.obtain();
        						msgError.what = -1;
        						msgError.arg1 = (int) lResult;
        						m_Handler.sendMessage(msgError);
        						PhotoGateUtil.writeLog("画像受信", e);
        					}

        				} catch (final OutOfMemoryError o) {
        					// An out-of-memory read always posts -1 with arg1 -1 and also opens
        					// the disconnect dialog.
        					final Message msgError = Message.obtain();
        					msgError.what = -1;
        					msgError.arg1 = -1;
        					m_Handler.sendMessage(msgError);
        					PhotoGateUtil.writeLog("画像受信", o);
        					connectEndDialog(true);
        				}
        			}
        		}).start();

        	} catch (final Exception e) {
        		// Failure while preparing the read resets the animation state and returns to
        		// waiting.
        		m_IsAnimation = false;
        		m_AnimeEndCount++;
        		endArrowAnimation();
        		waitReceive();
        		PhotoGateUtil.writeLog("画像受信", e);

        	} catch (final OutOfMemoryError o) {
        		endArrowAnimation();
        		waitReceive();
        		PhotoGateUtil.writeLog("画像受信", o);
        		connectEndDialog(true);
        	}
        	break;

		case -1:

			try {

				// For this one SDK error on a hot-swap camera only the animation flag is cleared,
				// so the next notification can start a read; every other error ends the
				// connection.
				if(m_FFIRSDK.isSupportSDHotSwap() && 4161L == m_FFIRSDK.GetErrorNumber()) {
	                m_IsAnimation = false;
	                PhotoGateUtil.writeLog("SDカードが抜かれた", "エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));

				} else {
					PhotoGateUtil.writeLog("カメラやSDKでエラー発生", "エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));
					endArrowAnimation();
					connectEndDialog(true);
				}

			} catch (final Exception e) {
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);

			} catch (final OutOfMemoryError e) {
				PhotoGateUtil.writeLog("カメラorSDKエラー", e);
				connectEndDialog(true);
			}

			break;

		case 6:

			// キャンセルされたのかを受信したときに見る
			try {
				// Message 6 ends the read, so the cancel flag used by connectEndDialog is cleared
				// first.
				m_ReadingImageFlg = false;

				// 受信サイズが一致しない場合
                if(m_ReceivedImageSize != msg.arg1) {
					// A size mismatch discards the image and returns to waiting without saving
					// anything.
					m_IsAnimation = false;
					m_AnimeEndCount++;
					// 矢印アニメーション終了
					endArrowAnimation();
					waitReceive();

				// 受診成功
				} else {
                    // Byte-level validation runs only for products that
                    // isSupportValidateImageCheckProduct accepts; all others are treated as valid.
                    boolean bValidType = true;

					if (PhotoGateUtil.isSupportValidateImageCheckProduct(m_FFIRSDK.getCameraProductName())) {
                        bValidType = PhotoGateUtil.validateImageFileOnMemory(m_ReceivedImageData, m_ReceivedImageSize);
                    }
					String filePath = null;

					if (bValidType) {
                        filePath = PhotoGateUtil.saveImageFile(m_ReceivedImageData, m_ReceivedImageSize);
                    }
                    else {
                        PhotoGateUtil.writeLog("本画像転送完了", "Error JPEG (fail safe)");
                    }
					// The large image buffer is replaced by a two-byte array so the received data
					// is no longer held.
					m_ReceivedImageData = new byte[]{(byte)0xF8, (byte)0x9F};//ゴミデータの削除

					// The media store insert runs unless the device is at least Q and saving to
					// the SD card, or the device is at least R; filePath can still be null here.
					if (!(PhotoGateUtil.isOverQ() && PhotoGateUtil.isSaveSDCard()) && !PhotoGateUtil.isOverR()) {
						PhotoGateUtil.ContentResolverInsert(getApplicationContext(), filePath, "image/jpeg");
					}

					// 保存エラー
					if(filePath == null) {
						// A null path for valid data is handled as a storage failure through
						// memoryFullError; invalid data ends the connection. The break skips all
						// of the bookkeeping below.
						if (bValidType) {
						    endArrowAnimation();
						    memoryFullError();

						} else {
						    connectEndDialog(true);
						}
						break;

					// 保存成功
					} else {
						// 新規受信画像ありを設定
						PhotoGateUtil.setNewReceiveImageFromCamera(true);

						// The path and count are updated before startReceiveAnimation, which reads
						// both.
						m_ImageFilePath = filePath;
						// 受診件数をカウントアップ
						m_ReceiveImageCount++;

						FirebaseEventHandler.addReceivedImageNum(1);

						startReceiveAnimation();

						if (PhotoGateUtil.isJpegFile(filePath)) {
							TraceUtility.storeTrace(this, GACategory.PHOTORECEIVER, GAAction.PHOTORECEIVER_RECEIVENUM_PICTURE);
						}
						else {
							TraceUtility.storeTrace(this, GACategory.PHOTORECEIVER, GAAction.PHOTORECEIVER_RECEIVENUM_MOVIE);
						}

						if (!TraceUtility.isSavedparam(this,
								GACategory.PHOTORECEIVER, GAAction.PHOTORECEIVER_SETTING_3M)) {
							if (PhotoGateUtil.isJpegFile(filePath)) {
								// 3145728 is 3 × 1024 × 1024, so images under 3 MiB store label
								// "0" and larger ones "1". This trace is stored only while
								// isSavedparam reports it as not yet saved.
								if (m_ReceivedImageSize < 3145728) {
									TraceUtility.storeTraceWithlabel(this,
											GACategory.PHOTORECEIVER, GAAction.PHOTORECEIVER_SETTING_3M, "0");
								}
								else {
									TraceUtility.storeTraceWithlabel(this,
											GACategory.PHOTORECEIVER, GAAction.PHOTORECEIVER_SETTING_3M, "1");
								}
							}
						}

						FirebaseEventHandler.set3MCompressionON(m_ReceivedImageSize < 3145728);

						ImageInfo imageInfo = new ImageInfo();
						imageInfo.section = 0;
						// number and imageId are both the 1-based running count, so the first
						// image has 1.
						imageInfo.number = m_ReceiveImageCount;
						imageInfo.imageId = m_ReceiveImageCount;
						imageInfo.imagePath = m_ImageFilePath;
						imageInfo.isVideo = false;
						imageInfo.imageSize = new Point(m_ReceivedImageInfo.pixelWidth, m_ReceivedImageInfo.pixelHeight);
						// The rotation is (orientation - 1) × 90; for example 1 gives 0 and 3
						// gives 180.
						imageInfo.setRotate((m_ReceivedImageInfo.orientation - 1) * 90);
						m_sectionInfo.imageInfos.add(imageInfo);
						// An open album is rebuilt with the same steps as the confirm button, so
						// the new image appears at once.
						if (null != m_viewAlbum && m_viewAlbum.getVisibility() == View.VISIBLE) {
							m_SectionInfoList = new ArrayList<>();
							m_SectionInfoList.add(m_sectionInfo);
							if(m_SectionInfoManager == null){
								m_SectionInfoManager = SectionInfoManager.getShared();
							}
							m_SectionInfoManager.init(this, m_SectionInfoList);
							m_viewAlbum.setShowSection(false);
							m_viewAlbum.setSectionInfoManager(m_SectionInfoManager);
							m_viewAlbum.update(0);
						}
					}
				}

			} catch(final Exception e) {
				// A failure while saving resets the animation state so the next notification can
				// start a read.
				m_IsAnimation = false;
				m_AnimeEndCount++;
				PhotoGateUtil.writeLog("本画像転送完了", e);

			} catch(final OutOfMemoryError o) {
				PhotoGateUtil.writeLog("本画像転送完了", o);
				connectEndDialog(true);
			}

			break;

		case 5:

			try {
				// After a 50 ms pause, one thread waiting on msg.obj's monitor is woken; notify
				// must be called while holding that monitor.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

			synchronized (msg.obj) {
				msg.obj.notify();
				PhotoGateUtil.writeLog("画像受信", "lock release");
			}

			break;
		case 40:
			int nCamaraState = msg.arg2;
			String strHeader = msg.getData().get("event").toString();
			if("Polling".equals(strHeader) && m_FFIRSDK.isSupportSDHotSwap()) {
				int event = msg.arg1;
				if (event == 53787) {
					PhotoGateUtil.writeLog(LOG_TAG, String.format("Receive CameraState %s", PhotoGateUtil.getLongToHexStr(nCamaraState)));
					// isEjectCurrentSlot becomes true only for state 15 on this event and false
					// for any other state.
					isEjectCurrentSlot = nCamaraState == 15;
				}
			}
			break;
		case 44:
		// Events 44 and 45 end handling without the unexpected-event log entry.
		case 45:
			return false;
		default:
			// Any other code is only logged.
			PhotoGateUtil.writeLog("フォトレシーバー", "カメラから想定外のイベント受信(メッセージ番号:" + String.valueOf(msg.what) + ")");
			break;
		}

		return false;
	}


	/**
	 *
	 * Description:容量不足
	 */
	private void memoryFullError() {
		// Storage failure after a save goes through cameraClose, which shows the full-storage
		// dialog once the SDK is closed.
		cameraClose(CloseKey.memoryFull);
	}

	/**
	 *
	 * Description:容量不足エラーダイアログ
	 */
	private void memoryFullErrorDialog() {
		// The storage-full message's OK leads into the disconnect dialog with isClose false, which
		// finishes the screen.
		try {
			final String strReceive = getResources().getString(R.string.M_MSG_WINDOW_STRAGE_FULL);
			final PopupDialog dialog = new PopupDialog();
			dialog.setMessage(strReceive);
			dialog.addActionInfo(new PopupDialogActionInfo(ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
				@Override
				public void onClick() {
					connectEndDialog(false);
				}
			}));
			dialog.show(getSupportFragmentManager(), "MEMORY_FULL_DIALOG");
		}
		catch (final Exception e) {
			// 例外ログ
			PhotoGateUtil.writeLog("容量不足エラーダイアログ", e);
		}
		catch (final OutOfMemoryError o) {
			// 例外ログ
			PhotoGateUtil.writeLog("容量不足エラーダイアログ", o);
			connectEndDialog(true);
		}
	}

	/**
	 *
	 * Description:カメラの容量不足エラー発生
	 */
	private void cameraStrageFull() {
		// Closes the SDK synchronously on this thread, not through closeSDK, and only when
		// isSDKClosed is still false. It then swaps the waiting dialog for the storage-full
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.DLG_TEXT_UNDO_CONNECT));

		AlertDialog dialog = builder.create();
		dialog.show();

	    try {
			if (dialog.isShowing()) {
				if (!isSDKClosed) {
					m_FFIRSDK.Close();
					isSDKClosed = true;
				}
				dialog.dismiss();
				memoryFullErrorDialog();
			}
		} catch (final Exception e) {
			PhotoGateUtil.writeLog("カメラ切断", e);
		}
	}

	/**
	 *
	 * Description:接続解除
	 */
	private enum CloseKey {
		/**
		 * limit stays on this screen, memoryFull shows the storage-full dialog and other finishes
		 * the activity.
		 */
		limit,
		memoryFull,
		other,
	}
	/**
	 * Shows the disconnect progress dialog and checks it every UNDO_CONNECT_DLG_WAIT_TIME ms. Once
	 * its inner dialog is showing, it closes the SDK unless disconnected or already closed,
	 * dismisses the dialog and acts on key.
	 */
	private void cameraClose(final CloseKey key) {
		try {
			final PopupDialog dialog = new PopupDialog();
			dialog.setMessage(getResources().getString(R.string.DLG_TEXT_UNDO_CONNECT));
			dialog.show(getSupportFragmentManager(), "CAMERA_CLOSE_DIALOG");

			final Handler closeHandler = new Handler();
			m_CloseRunnable = new Runnable()
			{
				@Override
				public void run() {
					try {
						if (dialog.getDialog().isShowing()) {
							if (!m_IsDisconnected && !isSDKClosed) {
								closeSDK();
							}
							dialog.dismiss();

							if (CloseKey.limit == key) {
								//画面遷移なし
							}
							else if (CloseKey.memoryFull == key) {
								memoryFullErrorDialog();
							}
							else {
								finishActivity();
							}
						}
						else {
							// Not yet showing, so the same runnable is rescheduled, which is why
							// it is kept in m_CloseRunnable.
							closeHandler.postDelayed(m_CloseRunnable, UNDO_CONNECT_DLG_WAIT_TIME);
						}
					}
					catch (final Exception e) {
						PhotoGateUtil.writeLog("カメラ切断", e);

					}
				}
			};

			// The first check happens 500 ms after the dialog is requested.
			closeHandler.postDelayed(m_CloseRunnable, UNDO_CONNECT_DLG_WAIT_TIME);
		}
		catch (final Exception e) {
			// 例外ログ
			PhotoGateUtil.writeLog("カメラ接続のクローズ", e);
		}
	}

	/**
	 *
	 * Description:接続解除(終了処理はこちら)
	 */
	private Runnable m_CloseRunnable;

	/**
	 *
	 * Description:ホーム復帰処理
	 */
	private void finishActivity() {
		// 一時処理中画面
		findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.VISIBLE);
		// The touch-blocking overlay covers the screen until finish.
		findViewById(R.id.alternativeIndicatorLayout).bringToFront();

		// Created on the main thread, so the finishing runnable posted to it runs there.
		final Handler finishHandler = new Handler();
		// Bitmaps are recycled and the SDK is closed off the main thread. The texts are hidden and
		// finish runs back on the main thread through finishHandler, after the top menu has been
		// notified.
		new Thread(new Runnable() {

            @Override
            public void run () {
                //NativeHeapメモリを解放
                if (m_ResizedBgBmp != null && !m_ResizedBgBmp.isRecycled()) {
                    m_ResizedBgBmp.recycle();
                    m_ResizedBgBmp = null;
                }

                //LinearLayout(imageReceiveRoot)のNativeHeapメモリを解放
                //setBackground(null)しないとLinearLayoutのBitmapが残ってしまう。
                if (m_BgBmpDrawable != null && m_BgBmpDrawable.getBitmap() != null && !m_BgBmpDrawable.getBitmap().isRecycled()) {
                    m_BgBmpDrawable.getBitmap().recycle();
                }

				if (m_LinearLayoutImageReceiveRoot != null) {
					BitmapDrawable linearlayoutBitmapDrawable = (BitmapDrawable) m_LinearLayoutImageReceiveRoot.getBackground();
					if (linearlayoutBitmapDrawable.getBitmap() != null &&
							!linearlayoutBitmapDrawable.getBitmap().isRecycled()) {
						linearlayoutBitmapDrawable.getBitmap().recycle();
					}
					m_LinearLayoutImageReceiveRoot.setBackground(null);
					m_LinearLayoutImageReceiveRoot = null;
				}

                if(null != m_ThumbnailImage) {
                    if(!m_ThumbnailImage.isRecycled()) {
                        m_ThumbnailImage.recycle();
                        m_ThumbnailImage = null;
                    }
                }

                // closeSDK starts its own thread, so this worker continues without waiting for
                // Close to return.
                if (!isSDKClosed) {
                	closeSDK();
				}

                // トップメニューへ通知
                if (null != RemoteShooterUtil.m_TopMenuHandler) {
                    // The top menu is notified through its handler when one is registered.
                    RemoteShooterUtil.m_TopMenuHandler.sendEmptyMessage(7);
                }
                finishHandler.post(new Runnable()
                {
                    @Override
                    public void run() {
						m_ReceiveCompleteText.setVisibility(View.INVISIBLE);
						m_DateTakenText.setVisibility(View.INVISIBLE);

						//一時処理中画面解除
						findViewById(R.id.alternativeIndicatorLayout).setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // The shared-image folder is emptied as part of finishing, before the
                        // camera info is reported.
                        PhotoGateUtil.deleteImageInShareImageFolder(getApplicationContext());
                        if (BTManagerUtil.getNoProductCameraData() != null) {
                            //firebase解析：カメラ情報送信
                            FirebaseEventHandler.sendPhotoReceiverInfo(FirebaseEventHandler.createFirebaseKeyInfo(
                                    BTManagerUtil.getNoProductCameraData().mCameraProductName, "", "", "", -1));
                        } else {
                            //firebase解析：カメラ情報送信
                            BTManagerService.BTCameraInfo btCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();
                            if (null != btCameraInfo) {
                                FirebaseEventHandler.sendPhotoReceiverInfo(FirebaseEventHandler.createFirebaseKeyInfo(
                                        btCameraInfo.productName,
                                        btCameraInfo.firmwareVersion,
                                        btCameraInfo.lenseProductName,
                                        btCameraInfo.lenseFirmwareVersion,
                                        btCameraInfo.bleProtocolVersion
                                ));
                            }
                        }

                        finish();
                    }
                });
            }
        }).start();
	}

	/**
	 * Shared by cameraStrageFull, cameraClose and finishActivity so that Close is requested only
	 * once.
	 */
	private boolean isSDKClosed = false;

	/**
	 * Marks the SDK closed and runs Close on a separate thread, so the caller returns immediately.
	 */
	private void closeSDK() {
		// The flag is set before Close starts, so a later check does not start a second Close.
		isSDKClosed = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				m_FFIRSDK.Close();
			}
		}).start();
	}

	private void addSmallThumbnail(final Bitmap bitmap, final int index) {
	}

	/**
	 *
	 * Description:スクリーンタイトルの選択ボタン
	 */
	private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

		@Override
		public void didClickClose() {
			// The title's close button behaves like the back key.
			PhotoReceiverReceiveActivity.this.onBack();
		}

	}

	/**
	 * Starts the view trace for this screen; onStop ends it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TraceUtility.startTraceActivity(this,
				GAViewID.PHOTORECEIVER_RECEIVE_VIEW);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TraceUtility.stopTraceActivity(this,
				GAViewID.PHOTORECEIVER_RECEIVE_VIEW);
	}

	/**
	 * The shared SectionInfoManager is cleared only when this activity obtained it, which requires
	 * the confirm button or an album refresh during a receive.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (m_SectionInfoManager != null) {
			m_SectionInfoManager.clear(this);
			m_SectionInfoManager = null;
		}
	}

}
