/*
 * Receives the images selected on a camera one at a time through the camera SDK. While it works it
 * shows each thumbnail with circular progress in a fixed grid, plus a remaining-time estimate, and
 * it saves each file; at the end it lists the saved files in an album view. Control runs through
 * handleMessage on the main thread: first window focus posts EVENTTYPE_READ_START, a worker reads
 * info and thumbnail, EVENTTYPE_RECEIVE_START starts ReadImage, and SDK events 5 and 6 report
 * progress and completion. EVENTTYPE_SAVE_COMPLETE then loops to the next image or, through the
 * pause-aware handler, to the completion dialog. Per-image fields are shared by worker threads and
 * the main thread.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.syreria.app.analytics.firebaseanalytics.FirebaseEventHandler;
import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.photo_receiver.ImageInformation;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.album.AlbumView;
import com.syreria.app.remoteshooter.component.album.ImageInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfoManager;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.progress.CircleProgressView;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements Handler.Callback so SDK events and internal events both arrive in handleMessage, and
 * MemoryReleaseInterface, whose memoryRelease simply runs finishActivity.
 */
public class CameraViewerReceiveActivity extends AppCompatActivity implements Handler.Callback, MemoryReleaseInterface {
    /**
     * Tag used for the camera-state polling log in handleMessage case 40.
     */
    private String LOG_TAG = CameraViewerReceiveActivity.class.getName();
    /**
     * Sent only to m_Handler, the pause-aware handler, never to m_FFIRSDKHandler, so the value 1
     * is not matched against the SDK event numbers in handleMessage.
     */
    private static final int MSG_RECEIVE_END_DIALOG = 1;
    /**
     * Loading dialog shown by the close button while EVENTTYPE_CLOSE runs; that case dismisses it
     * and sets it back to null.
     */
    private LoadingDialog m_Progress;
    /**
     * Progress text holding the saved and total counts and, once a chunk of the current image has
     * arrived, the remaining-time estimate; written by updateImportProgress.
     */
    private TextView m_TextViewSaveImage;
    /**
     * Grid of 30 fixed cells; the image in progress uses cell m_ReceivedImageCount %
     * m_VisibleItemCount, so the grid pages through the images.
     */
    private GridView m_GridView;
    /**
     * Overall bar, set in EVENTTYPE_SAVE_COMPLETE to the whole-number percentage of images saved.
     */
    private ProgressBar m_ProgressBar;
    private Button m_StopButton;
    private Button m_GetNextButton;
    /**
     * Cell count the adapter reports, equal to GRIDVIEW_NUM_COLUMNS times GRIDVIEW_NUM_ROWS (5 x
     * 6); also the cap on m_VisibleItemCount.
     */
    private final int SCREEN_THUMB_COUNT = 30;
    /**
     * Divisor for the screen width when onCreate computes the thumbnail size.
     */
    private final int GRIDVIEW_NUM_COLUMNS = 5;
    private final int GRIDVIEW_NUM_ROWS = 6;
    /**
     * Shared SDK singleton obtained in onCreate; it is called both from worker threads and from
     * the main thread.
     */
    private ControlFFIR m_FFIRSDK;
    /**
     * One rotated thumbnail per selected image, indexed by m_ReceivedImageCount and sized from the
     * THUMBNAIL_SELECTED_NUM extra.
     */
    private Bitmap[] m_BmpThumbList;
    /**
     * Number of images fully handled so far. It is the index into m_SelectedIndexes and
     * m_BmpThumbList for the image in progress and is incremented only in EVENTTYPE_SAVE_COMPLETE,
     * after the save thread of event 6 has finished using it.
     */
    private int m_ReceivedImageCount = 0;
    /**
     * Buffer the SDK fills during ReadImage: the whole image size for stills, a fixed chunk buffer
     * for video. It is replaced with a two-byte array before each read and again after saving.
     */
    private byte[] m_ReceivedImageData;
    /**
     * Info of the image in progress, replaced by a new object for each image in the READ_START
     * worker; it is null until the first read, which the null checks in the stop and error paths
     * allow for.
     */
    private ImageInformation m_ReceivedImageInfo;
    /**
     * Path of the most recently saved file; the share button copies and sends this file.
     */
    private String m_ImageFilePath;
    private String m_SaveImageStr;
    /**
     * Cumulative byte count reported by the last handled event 5. The next event's arg1 minus this
     * gives the chunk just received, e.g. arg1 5000 after 3000 means a 2000-byte chunk.
     */
    private int m_ReceivedImagePos;
    /**
     * Total number of images to receive, read from the intent in onCreate; reaching it in
     * EVENTTYPE_SAVE_COMPLETE ends the read loop.
     */
    private int m_ReceiveImageNum = 0;
    /**
     * Expected byte size of the current image, copied from the info's dataSize before ReadImage
     * and compared with the size rebuilt from event 6.
     */
    private long m_ReceivedImageSize;
    /**
     * Token in the string resources that is replaced by the saved count.
     */
    private final String REPLACE_SAVED = "@SAVED";
    /**
     * Token replaced by m_ReceiveImageNum in the progress text.
     */
    private final String REPLACE_MAX = "@MAX";
    /**
     * True only from the return of ReadImage until the event 6 thread starts; the stop button and
     * back key call CancelReadImage only while it is set.
     */
    private boolean m_IsEnableCancel = false;
    /**
     * Set once the connection is closed here (share, SDK error after completion, camera
     * disconnect). The close button then finishes at once instead of posting EVENTTYPE_CLOSE.
     */
    private boolean m_IsDisconnect = false;
    /**
     * Set by the stop button, the back key or a slot eject. From then on handleMessage sends every
     * message down the stop path, and finishActivity reports RESULT_CANCELED.
     */
    private boolean m_IsStop = false;
    /**
     * Lets onWindowFocusChanged start reading only on the first focus change.
     */
    private boolean m_IsInit = true;

    /**
     * Created in onCreate on the main thread with this activity as callback, so messages sent from
     * any worker thread are handled on the main thread in handleMessage.
     */
    private Handler m_FFIRSDKHandler;
    /**
     * Public event numbers; EVENTTYPE_RECEIVE_COMPLETE is also read by the static pause handler.
     */
    public static final int EVENTTYPE_SAVE_COMPLETE = 103;
    public static final int EVENTTYPE_RECEIVE_COMPLETE = 104;

    /**
     * Internal event numbers go through the same switch as the SDK numbers -1, 5, 6, 7, 40, 44 and
     * 45, so they must stay distinct from them.
     */
    private final int EVENTTYPE_READ_START = 101;
    private final int EVENTTYPE_RECEIVE_START = 102;
    private final int EVENTTYPE_CLOSE = 105;
    private final int EVENTTYPE_FINISH_ACTIVITY = 106;
    /**
     * Delay in milliseconds between retries of finishActivity while an error dialog is still
     * showing.
     */
    private final long EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME = 300;
    /**
     * Negative internal numbers mark errors; each one leads to showErrDlg, which closes the SDK
     * and shows the matching dialog.
     */
    private final int EVENTTYPE_APP_ERROR = -101;
    private final int EVENTTYPE_MEMORYFULL_ERROR = -102;
    private final int EVENTTYPE_OUTOFMEMORY_ERROR = -103;

    private final String URI_FILE = "file://";
    /**
     * Folder under external storage that is handed to gallery apps as a FileProvider URI.
     */
    private final String RECEIVE_FOLDER = "/fujifilm/Photo Receiver";

    /**
     * Request code for the app chooser; onActivityResult ignores results carrying any other code.
     */
    private final int REQUEST_CHOOSER = 1001;

    /**
     * First bottom bar, shown while receiving; the error and disconnect cases test its visibility
     * to tell a running transfer from a finished one.
     */
    private LinearLayout linearLayoutBottom1;
    /**
     * Second bottom bar, hidden until EVENTTYPE_RECEIVE_COMPLETE swaps it in.
     */
    private LinearLayout linearLayoutBottom2;

    private AlbumView m_viewAlbum;

    /**
     * Square thumbnail size in pixels, computed in onCreate from the display width and handed to
     * the adapter.
     */
    private int m_ThumbWidth = 0;

    /**
     * Completion popup created when the last image is saved and dismissed on
     * EVENTTYPE_RECEIVE_COMPLETE if it is still showing.
     */
    private PopupDialog m_SaveCompleteDialog;
    /**
     * The single current error dialog. While it shows, finishActivity reposts itself and the pause
     * handler skips the completion popup; each cleateDialog method replaces it.
     */
    private PopupDialog m_ErrorDlg = null;
    private LoadingDialog mLoadingDialog;

    /**
     * finishActivity実行済みフラグ
     */
    private boolean m_IsFinished = false;

    /**
     * Camera image indexes in reverse order of the intent's array, so the first image received is
     * the last one listed there.
     */
    private Integer[] m_SelectedIndexes;
    /**
     * Bytes estimated to remain. Each received chunk is subtracted, each still image corrects it
     * by the difference between its real and precomputed size, and it is clamped at zero.
     */
    private long m_SelectedTotalSize;

    /**
     * True when the intent's "Back_To_Remote" extra is positive. It switches the trace category,
     * and it suppresses the disconnect dialog and setFinishOn in some error paths.
     */
    private boolean isBackToRemote = false;
    /**
     * Number of grid cells actually laid out, capped at 30; set in EVENTTYPE_RECEIVE_START and
     * used as the modulus when picking a cell.
     */
    private int m_VisibleItemCount = 0;
    /**
     * Makes the stop path in handleMessage run its common part only once, however many messages
     * arrive after m_IsStop is set.
     */
    private boolean m_IsStopping = false;

	private ScreenTitle m_ScreenTitle = null;
    /**
     * Collects one ImageInfo per saved file for the album, which shows them under a single section
     * named with today's date.
     */
    private SectionInfo m_SectionInfo = null;
    private List<SectionInfo> m_SectionInfoList = null;
    private SectionInfoManager mSectionInfoManager = null;
    private boolean m_Pause = false;

    /**
     * Bytes in the latest chunk. updateTotalSelectedSize subtracts it, and a value of zero hides
     * the remaining-time text.
     */
    long m_TransferSizeAtOnce = 0;
    /**
     * nanoTime of the previous timing sample; first set after ReadImage returns, then advanced by
     * each measurement.
     */
    long importStartTime = -1;
    long importElapsedTime = -1;
    /**
     * Maximum number of timing samples kept; the oldest is dropped beyond this.
     */
    private final int MAX_SAVE_TIME_IMPORT_ELAPPSED_TIME_SIZE = 20;
    /**
     * Nanoseconds per byte for recent chunks, newest first; their mean drives the remaining-time
     * estimate.
     */
    ArrayList<Long> importElapsedTimeArray = null;
    /**
     * Set when camera polling reports value 15 for the slot property; it is passed back in the
     * result intent and to CameraViewerThumbnailActivity.
     */
    boolean isEjectCurrentSlot = false;
    
    
    /**
     * Adapter with a fixed cell count and no data items. getView only sizes a cell's views; the
     * bitmap, movie icon and progress are set later by reaching the grid's child views through
     * getViewHolder.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private int mNumItems = 0;
        /**
         * Shadows the outer field of the same name with the width passed to the constructor.
         */
        private int m_ThumbWidth = 0;

        public ThumbnailAdapter(Context c, int items, int thumbScale) {
            super();
            mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mNumItems = items;
            m_ThumbWidth = thumbScale;
        }
        
        @Override
        public int getCount() {
            return mNumItems;
        }

        @Override
        public Object getItem(int position) {
            // Cells carry no data objects, because their contents are set directly on the child
            // views.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Sizes every view of a cell from m_ThumbWidth each time, for new and recycled views
         * alike. For a width of 200: image 200x200, movie icon 50x40, progress circle 60x60,
         * centred by a left and top margin of (200 - 60) / 2 = 70, bottom margin 10.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // A new view and holder are built only when no recycled view is given; otherwise the
            // holder comes back from the tag.
            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.camera_viewer_thumbnail_item, parent, false);
                v.setBackground(null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) v.findViewById(R.id.thumbnail_imageview);
                holder.movieIconView = (CustomMovieIconView)v.findViewById(R.id.thumbnail_movieiconview);
                holder.circleProgressView = (CircleProgressView)v.findViewById(R.id.progressFileTransfer);
                holder.bgCircleProgressView = (View) v.findViewById(R.id.bgProgressFileTransfer);
                // getViewHolder relies on this tag to reach a cell's views later.
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            holder.imageView.getLayoutParams().width = m_ThumbWidth;
            holder.imageView.getLayoutParams().height = m_ThumbWidth;
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.requestLayout();
            holder.movieIconView.setImageResource(R.drawable.icon_movie);
            holder.movieIconView.getLayoutParams().width = m_ThumbWidth /4;
            holder.movieIconView.getLayoutParams().height = m_ThumbWidth /5;
            // Hidden by default; EVENTTYPE_RECEIVE_START shows it for format 8, which the album
            // also records as video.
            holder.movieIconView.setVisibility(View.INVISIBLE);
            holder.movieIconView.requestLayout();
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) holder.circleProgressView.getLayoutParams();
            margin.leftMargin = (int) (m_ThumbWidth - m_ThumbWidth *0.3)/2;
            margin.setMargins(margin.leftMargin, margin.leftMargin, margin.rightMargin, 10);
            holder.circleProgressView.getLayoutParams().width = (int) (m_ThumbWidth *0.3);
            holder.circleProgressView.getLayoutParams().height = (int) (m_ThumbWidth *0.3);
            holder.circleProgressView.requestLayout();
            holder.bgCircleProgressView.getLayoutParams().width = m_ThumbWidth;
            holder.bgCircleProgressView.getLayoutParams().height = m_ThumbWidth;
            holder.bgCircleProgressView.requestLayout();

            return v;
        }
    }

    /**
     * Views of one grid cell, kept as the cell view's tag.
     */
    private class ViewHolder {
        ImageView imageView;
        CustomMovieIconView movieIconView;
        CircleProgressView circleProgressView;
        View bgCircleProgressView;
    }

    /**
     * Builds the screen, binds the shared SDK and the error-event manager to this activity's
     * handler, reads the selection extras and wires the buttons; any exception is only logged.
     * Reading itself starts later, from onWindowFocusChanged.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            PhotoGateUtil.writeNativeHeapLog("CameraViewerReceiveActivity.onCreate");
            // Without the permissions the activity finishes and kills its own process; the return
            // keeps the rest from touching views that were never set.
            if(!PermissionUtil.permissionCheck(getApplicationContext())){
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            setContentView(R.layout.camera_viewer_receive);

            m_TextViewSaveImage = (TextView)findViewById(R.id.textViewSaveImages);
            m_GridView = (GridView)findViewById(R.id.gridViewReceive);
            m_ProgressBar = (ProgressBar)findViewById(R.id.progressBarReceive);
            m_StopButton = (Button)findViewById(R.id.buttonStop);
            m_GetNextButton = (Button)findViewById(R.id.buttonGetNext);
            linearLayoutBottom1 = (LinearLayout)findViewById(R.id.linearLayoutBottom1);
            linearLayoutBottom2 = (LinearLayout)findViewById(R.id.linearLayoutBottom2);
            m_viewAlbum = (AlbumView)findViewById(R.id.viewAlbum);
            linearLayoutBottom2.setVisibility(View.GONE);

            // アルバムは受信完了まで非表示
            m_viewAlbum.setVisibility(View.INVISIBLE);
            // The album stays hidden and inert until EVENTTYPE_RECEIVE_COMPLETE fills and shows
            // it.
            m_viewAlbum.setSelectable(false);
            m_viewAlbum.setSwitchable(false);


            // Filled by the event 6 save thread, one entry per saved file.
            m_SectionInfo = new SectionInfo();

            BottomConnectView bottomConnectView = (BottomConnectView) findViewById(R.id.buttomView);
            bottomConnectView.setPhoneName(PhotoGateUtil.getName());
            bottomConnectView.setCameraSsid(PhotoGateUtil.getCameraSSID());

            // タイトルの表示
            m_ScreenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
            m_ScreenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            m_ScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_IMPORT_FINISH_PHOTO_VIEWER, "");

            // [さらに読込]ボタンは非表示
            m_ScreenTitle.setCompleteButtonVisibility(View.INVISIBLE);

            // SDK用のレスポンスを受け取るハンドラの生成
            m_FFIRSDKHandler = new Handler(this);

            // SDKのインスタンスの生成
            m_FFIRSDK = ControlFFIR.GetInstance();
            // SDKにアクティビティを設定
            m_FFIRSDK.SetActivity(this);
            // SDKにサービス用か否かを設定
            m_FFIRSDK.SetServiceOnly(false);
            // SDKにハンドラを設定
            m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

            // SDKのインスタンス化の後
            m_FFIRSDK.ResetReadImageState();

            // エラーイベント管理にハンドラを設定
            ControlViewErrorEvent.GetInstance().setHandler(m_FFIRSDKHandler);

            // 定数の初期化
            final Point metrics = PhotoGateUtil.getDisplaySize(this);
            // 画面横幅-6 を列数で割って、サムネイル画像一枚あたりの大きさを算出する
            m_ThumbWidth  = (metrics.x - 6) / GRIDVIEW_NUM_COLUMNS;

            // Intentから選択情報を取得
            m_BmpThumbList = new Bitmap[m_ReceiveImageNum = Integer.valueOf(getIntent().getExtras().get(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_NUM.toString()).toString())];
            // The selected camera indexes arrive as an Object array; each element is parsed
            // through toString.
            Object[] selectedIndexes = (Object[])getIntent().getExtras().get(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_INDEXES.toString());
            m_SelectedIndexes = new Integer[selectedIndexes.length];
            // サムネイルのインデックスを逆順にして格納する
            int count = 0;
            // Reverse copy, e.g. extras [3, 7, 9] become [9, 7, 3], so camera index 9 is read
            // first.
            for( int i = selectedIndexes.length - 1; 0 <= i; i--) {
                m_SelectedIndexes[count++] = Integer.valueOf(selectedIndexes[i].toString());
            }

            // Precomputed byte total of the selection; zero or less makes READ_START take the
            // first still image's size instead.
            m_SelectedTotalSize = Long.valueOf(getIntent().getExtras().get(PhotoGateUtil.IntentKey.THUMBNAIL_SELECTED_SIZE.toString()).toString());

            // サムネイル表示用グリッドをバインド
            ThumbnailAdapter adapter = new ThumbnailAdapter(getApplicationContext(), SCREEN_THUMB_COUNT, m_ThumbWidth);
            // The grid has 30 cells whatever the number of selected images, and it is disabled so
            // taps do nothing.
            m_GridView.setAdapter(adapter);
            m_GridView.setEnabled(false);

            // Shows the counts before any data arrives; no remaining time yet, because
            // m_TransferSizeAtOnce is still zero.
            updateImportProgress();


            if (getIntent().getIntExtra("Back_To_Remote", 0) > 0) {
                isBackToRemote = true;
            } else {
                isBackToRemote = false;
            }

            // 途中終了ボタン
            m_StopButton.setOnClickListener(new View.OnClickListener() {
                // Stop runs its body once: it flags the stop, disables itself, cancels a read in
                // progress and cancels the current cell's progress. The finally block closes any
                // partly written file either way, and the next message into handleMessage then
                // takes the stop path.
                @Override
                public void onClick(View v) {
                    try {
                        if (!m_IsStop){
                            m_IsStop = true;
                            v.setEnabled(false);
                            // CancelReadImage is called only after ReadImage has returned for the
                            // current image; see m_IsEnableCancel.
                            if (m_IsEnableCancel) {
                                m_FFIRSDK.CancelReadImage();
                                CameraViewerThumbnailContinueTest.performCancel();
                            }
                            ViewHolder holder = getViewHolder(m_ReceivedImageCount % m_VisibleItemCount);

                            holder.circleProgressView.cancelProgress();
                            holder.bgCircleProgressView.setVisibility(View.INVISIBLE);
                        }
                    }

                    catch(Exception e) {
                        sendMessage(EVENTTYPE_APP_ERROR);
                        PhotoGateUtil.writeLog( "カメラビューアー中止", e);
                    }finally {
                        PhotoGateUtil.closeSaveImageFile();
                        PhotoGateUtil.writeLog( "カメラビューアー中止", "作成途中のファイルを削除");
                    }
                }
            });

            // 終了ボタン
            findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
                // With a live connection, close shows a loading dialog and posts EVENTTYPE_CLOSE,
                // so the SDK close runs in a later message after the dialog is shown; after a
                // disconnect it finishes directly.
                @Override
                public void onClick(View v) {
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "アプリ終了ボタン押下");
                    if (!m_IsDisconnect){
                        m_Progress = new LoadingDialog();
                        m_Progress.setUnderTextId(R.string.COMMON_PROCESSING);
                        m_Progress.setCancelable(false);
                        m_Progress.show(getSupportFragmentManager(), "PROGRESS_DIALOG");

                        // Close処理はメッセージ経由で実行する
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = Message.obtain();
                                msg.what = EVENTTYPE_CLOSE;
                                m_FFIRSDKHandler.sendMessage(msg);
                            }
                        });
                    }else{
                        CameraViewerThumbnailActivity.setFinishOn();
                        finishActivity();
                    }
                }
            });

            // ギャラリーボタン
            findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
                // Gets a launch intent from PhotoGateUtil. A chooser intent (one with
                // EXTRA_INTENT) is started for a result handled in onActivityResult; otherwise the
                // receive folder URI is attached first. If attaching fails the intent is started
                // bare; a null intent or a second failure becomes EVENTTYPE_APP_ERROR.
                @Override
                public void onClick(View v) {
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "ギャラリーボタン押下");

                    try {
                        // GA取得[PhotoGate＞ギャラリー]
                        TraceUtility.storeTrace(CameraViewerReceiveActivity.this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_PICTURE);

                        Intent intentPhotoLaunch = PhotoGateUtil.getPhotoLaunchIntent(getApplicationContext(), true);
                        // 取得できない場合はエラーとする
                        if (null == intentPhotoLaunch) {
                            throw new Exception();
                        }

                        try {
                            // チューザー用のIntentの場合は結果を受け取る
                            if (intentPhotoLaunch.hasExtra(Intent.EXTRA_INTENT)) {
                                startActivityForResult(intentPhotoLaunch, REQUEST_CHOOSER);
                            } else {
                                String folder = String.format("%s%s", Environment.getExternalStorageDirectory().toString(),RECEIVE_FOLDER);
                                File file = new File(folder);
                                Uri intentUri = FileProvider.getUriForFile(getApplicationContext(),"com.syreria.app.remoteshooter.fileprovider",file);
                                intentPhotoLaunch.setData(intentUri);
                                startActivity(intentPhotoLaunch);
                            }
                        }
                        // 失敗した場合はそのまま起動する
                        catch(Exception e) {
                            startActivity(intentPhotoLaunch);
                        }
                    }
                    catch(Exception e) {
                        sendMessage(EVENTTYPE_APP_ERROR);
                        PhotoGateUtil.writeLog( "ギャラリー", e);
                    }
                }
            });

            // 個別ファイルの共有ボタン
            findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
                // Copies the last saved file to the share folder and sends it through ACTION_SEND
                // with a FileProvider URI. It then closes the camera connection and disables the
                // "get next" button. The share-folder copies are deleted in finishActivity.
                @Override
                public void onClick(View v) {
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "共有ボタン押下");
                    try {
                        File shareImageFile = PhotoGateUtil.copyToShareImageFolder(getApplicationContext(), m_ImageFilePath);

                        Uri uri;
                        // 共有フォルダにコピーしたファイルをFileProvider経由で渡す
                        uri = FileProvider.getUriForFile(getApplicationContext(),"com.syreria.app.remoteshooter.fileprovider",shareImageFile);

                        Intent intent = new Intent();
                        // Only the .mov extension, checked case-insensitively, gets the generic
                        // image type; every other file is sent as JPEG.
                        if (m_ImageFilePath.toLowerCase().endsWith(".mov")) {
                            intent.setType("image/*"); // MOV file
                        } else {
                            intent.setType("image/jpeg");
                        }
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The receiving app needs these grants to open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(intent);

                        // カメラとの接続を終了する
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "共有ボタン押下 Close Start");
                        m_FFIRSDK.Close();
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "共有ボタン押下 Close End");
                        m_IsDisconnect = true;
                        m_GetNextButton.setEnabled(false);

                        // GA取得[PhotoGate＞共有]
                        TraceUtility.sendTraceCategoryWithEvent(CameraViewerReceiveActivity.this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_SHARE, null);

                        // GA取得[切断>理由>アプリ内]
                        TraceUtility.sendTraceCategoryWithEvent(CameraViewerReceiveActivity.this, TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, TraceDefinition.GALabel.DISCONNECT_DISCONNECT_APP.getString());

                        // 蓄積したTraceをGAに送信
                        TraceUtility.sendAllTrace(CameraViewerReceiveActivity.this);
                    }catch(Exception e) {
                        sendMessage(EVENTTYPE_APP_ERROR);
                        PhotoGateUtil.writeLog( "共有", e);
                    }
                }
            });

            // さらに読込ボタン
            m_GetNextButton.setOnClickListener(new View.OnClickListener() {
                // "Get next" simply finishes; finishActivity returns RESULT_OK unless the transfer
                // was stopped.
                @Override
                public void onClick(View v) {
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "さらに取込ボタン押下");
                    finishActivity();
                }
            });

            // Pause-aware handler used only for the completion popup; onPause and onResume pause
            // and resume it with the activity.
            m_Handler = new CameraViewerReceiveHandler();
            m_Handler.setActivity(this);

        }catch (Exception e) {
            PhotoGateUtil.writeLog("カメラビューアー受信中", e);
        }
    }

    /**
     * Reading starts here, once, on the first focus change rather than in onCreate. A worker
     * thread first asks CalcImageSize to stop its size calculation and only then posts
     * EVENTTYPE_READ_START to the main-thread handler.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (m_IsInit) {
            m_IsInit = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 静止画サイズ取得を中断する要求
                    CalcImageSize.getInstance().CancelRealImageInfo();
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "静止画サイズ取得スレッド停止");
                    // 画像取得処理を開始する
                    sendMessage(EVENTTYPE_READ_START);
                }
            }).start();
        }
    }

    /**
     * Detaches the error-event manager first. With the album visible, back acts like "get next";
     * during transfer it only requests a stop, which handleMessage carries out on the next
     * message. If a stop is already flagged, nothing more happens.
     */
    @Override
    public void onBackPressed() {
        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "端末の戻るボタン押下");

        // エラーイベントの処理スレッドが使っているHandlerを解除する
        ControlViewErrorEvent.GetInstance().setHandler(null);

        if (m_viewAlbum.getVisibility() == View.VISIBLE) {
            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "さらに取込ボタン押下");
            finishActivity();
        }
        else if (!m_IsStop) {
            m_IsStop = true;
            if (m_IsEnableCancel) {
                m_FFIRSDK.CancelReadImage();
            }
        }
    }

    /**
     * Single dispatcher for SDK events and internal events, running on the main thread. It first
     * forgets an error dialog that is no longer shown; once m_IsStop is set, every message takes
     * the stop path instead of the switch. Every return gives false.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        PhotoGateUtil.callbackWriteLog( "カメラビューワー受信中", msg.what);

        // A dismissed dialog is dropped here, so finishActivity and the completion popup no longer
        // wait on it.
        if(m_ErrorDlg != null) {
            if(m_ErrorDlg.getShowsDialog() == false) {
                m_ErrorDlg = null;
            }
        }

        // Stop path. Event 5 is ignored once the SDK reports its cancel flag; otherwise the
        // waiting sender is woken. The common part runs once: it waits 2 seconds on the main
        // thread, closes the partial file, then stops ImageView on a worker and finishes.
        if(m_IsStop) {
            // 受信中イベント(5)でキャンセル要求済みなら何もしない
            if (msg.what == 5 && m_FFIRSDK.getCancelReadImageFlg()) {
                return false;
            }

            // Event 5 carries in obj the monitor its sender waits on; after a 100 ms pause
            // notifyAll releases every waiter so the cancel can take effect.
            if (msg.what == 5 && msg.obj != null) {
                // 待機中のロックを解除する
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                synchronized (msg.obj) {
                    msg.obj.notifyAll();
                }
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "lock release for cancel");
            }

            if(m_IsStopping) {
                return false;
            }
            // 共通処理
            m_IsStopping = true;

            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Canceled. msg.what=" + String.valueOf(msg.what));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 発行済みのリクエストの応答を待つ
            try{
                // Blocks the main thread for 2 seconds so replies to requests already issued can
                // arrive before the file is closed.
                Thread.sleep(2000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }

            // 取込中ファイルを閉じる
            PhotoGateUtil.closeSaveImageFile();
            
            // ImageViewを停止して終了
            callStopReceiveImageFinish();

            return false;
        }

        switch(msg.what) {
            // SDK or camera error. With hot-swap support, error number 0x1041 is only logged.
            // While the transfer bar is visible, showErrDlg closes and shows ERROR2; after
            // completion the disconnect dialog is shown, the SDK closed and the screen marked
            // disconnected.
            case -1:
                // カメラやSDKのエラー
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    PhotoGateUtil.writeLog("受信中", "エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));
                    if (m_FFIRSDK.isSupportSDHotSwap() && m_FFIRSDK.GetErrorNumber() == 0x1041L) {
                        // SDカードが抜かれた場合はログのみ
                        PhotoGateUtil.writeLog("SDカードが抜かれた", "エラー " + Long.toHexString(m_FFIRSDK.GetErrorNumber()));
                    } else if (linearLayoutBottom1.getVisibility() == View.VISIBLE) {
                        showErrDlg(CustomDialog.DialogKey.ERROR2);
                    } else {
                        cleateDialogError2_2();
                        if (m_ErrorDlg != null) {
                            m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
                        }
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close Start");
                        m_FFIRSDK.Close();
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close End");
                        m_IsDisconnect = true;
                        m_GetNextButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラやSDKでエラー発生", e);
                    // If handling the error throws, the ERROR2_2 dialog is shown instead; running
                    // out of memory gets its own dialog.
                    showErrDlg(CustomDialog.DialogKey.ERROR2_2);
                } catch (OutOfMemoryError e) {
                    PhotoGateUtil.writeLog("カメラやSDKでエラー発生", e);
                    showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                }
                break;

            // Camera-state polling: only "Polling" events for property 0xD21B on cameras with
            // hot-swap support are checked. Value 15 flags the current slot as ejected and clicks
            // the stop button, so the transfer ends and the result carries the eject.
            case 40:
                // ポーリングによるカメラ状態通知
                {
                    int iPropCode = msg.arg1;
                    int iPropertyValue = msg.arg2;
                    if ("Polling".equals(msg.getData().get("event").toString()) && m_FFIRSDK.isSupportSDHotSwap()
                            && iPropCode == 0xD21B) {
                        PhotoGateUtil.writeLog(LOG_TAG, String.format("Receive CameraState %s", PhotoGateUtil.getLongToHexStr(iPropertyValue)));
                        // 現在のスロットのSDカードが抜かれた
                        if (iPropertyValue == 15) {
                            isEjectCurrentSlot = true;
                            m_StopButton.performClick();
                        }
                    }
                }
                break;

            // Events 44 and 45 are accepted and ignored, so they do not reach the default log.
            case 44:
            case 45:
                // 何もしない
                break;

            // Receive progress, where arg1 is the cumulative byte count of the current image. The
            // chunk since the last event drives the cell's circle, the remaining total, a timing
            // sample and the text. Video chunks are appended to the open file; stills stay in the
            // buffer and only the offset advances. Then the waiting sender is released.
            case 5:
                // カメラから受信中イベント
                if (null != m_ReceivedImageInfo) {
                    // 受信データ量更新
                    m_TransferSizeAtOnce = msg.arg1 - m_ReceivedImagePos;
                    getViewHolder(m_ReceivedImageCount % m_VisibleItemCount).circleProgressView.updateProgress(msg.arg1);
                    updateTotalSelectedSize();
                    measureImportElapsedTime(m_TransferSizeAtOnce);
                    updateImportProgress();
                    // For video the buffer holds only the latest chunk, so it is written out
                    // before the sender is released to refill it; a failed append becomes a
                    // storage-full error.
                    if (8 == m_ReceivedImageInfo.format) {
                        try {
                            // 動画保存
                            if (PhotoGateUtil.saveImageAppend(m_ReceivedImageData, (msg.arg1 - m_ReceivedImagePos))) {
                                // The offset advances only when the append succeeded.
                                m_ReceivedImagePos = msg.arg1;
                            } else {
                                sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
                            }
                        } catch (Exception e) {
                            sendMessage(EVENTTYPE_APP_ERROR);
                            PhotoGateUtil.writeLog("本画像転送中", e);
                        }
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "SDK_EVENTTYPE_RECEIVING save complete, ImagePos:" + String.valueOf(m_ReceivedImagePos));
                    } else {
                        m_ReceivedImagePos = msg.arg1;
                    }

                    // 次のイベントを通知
                    synchronized (msg.obj) {
                        // Releases the sender waiting on obj so that the next progress event can
                        // be delivered.
                        msg.obj.notify();
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "lock release");
                    }
                }
                break;

            // Receive complete: arg1 and arg2 give the final size. A worker checks it against
            // m_ReceivedImageSize and stops ImageView. It then saves the data, registers the file,
            // adds it to the album, marks the camera image received and posts
            // EVENTTYPE_SAVE_COMPLETE. UI work returns through compHandler, created here on the
            // main thread.
            case 6:
                // 本画像受信完了
                final Handler compHandler = new Handler();
                // The arguments are copied into finals because msg is recycled after handleMessage
                // returns, while the thread reads them later.
                final long receivedArg1 = msg.arg1;
                final long receivedArg2 = msg.arg2;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The read is finished, so stop and back no longer call
                            // CancelReadImage.
                            m_IsEnableCancel = false;

                            // When arg2 is -1 the size is arg1 alone.
                            long giosId = receivedArg1;
                            // Otherwise arg1 is the high part and arg2 the low part, both taken
                            // unsigned; the shift is 16 bits when the expected size is under 4 GiB
                            // and 32 bits otherwise. E.g. arg1 0x1 and arg2 0x2345 under 4 GiB
                            // give (0x1 << 16) | 0x2345 = 0x12345.
                            if (-1 != receivedArg2) {
                                // 画像サイズが4Gbyte未満か以上かでシフト量を切り替えて受信サイズを復元する
                                giosId = (PhotoGateUtil.convertIntToUnsignedLong((int) receivedArg1) << (m_ReceivedImageSize < (0x00000001L << 32) ? 16 : 32)) | PhotoGateUtil.convertIntToUnsignedLong((int) receivedArg2);
                            }
                            PhotoGateUtil.writeLog(CameraViewerReceiveActivity.class.getName(), String.format(Locale.JAPAN, "receivedSize [%d(0x%016x)], msg.arg1 [%d(0x%08x)], msg.arg2[%d(0x%08x)]",  giosId, giosId, (int) receivedArg1, (int) receivedArg1, (int) receivedArg2, (int) receivedArg2));

                            // Only an exact match with the expected size counts as a complete
                            // transfer.
                            if (giosId == m_ReceivedImageSize) {
                                // ImageViewを停止
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StopImageView Start");

								long iRetStopImageView = m_FFIRSDK.StopImageView();
								PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StopImageView End");
								// A non-zero StopImageView result closes the connection and any
								// video file and posts the error dialog. The progress update below
								// is still posted after it.
								if (0 != iRetStopImageView) {
									PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StopImageView " + iRetStopImageView);
									// エラーの場合でも終了する
									PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close Start");
									m_FFIRSDK.Close();
									if (8 == m_ReceivedImageInfo.format) {
										// 取込中ファイルを閉じる
										PhotoGateUtil.closeSaveImageFile();
									}
									PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close End");

									compHandler.post(new Runnable() {
										@Override
										public void run() {
											// エラーダイアログを表示
											cleateDialogError2();
											if (m_ErrorDlg != null) {
												m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
											}
										}
									});
								}

                                // Runs on the main thread: the final chunk since the last event 5
                                // completes the cell's circle and updates the remaining total. It
                                // adds a timing sample, with any exception from measuring ignored,
                                // and then refreshes the text.
                                compHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_TransferSizeAtOnce = receivedArg1 - m_ReceivedImagePos;
                                        ViewHolder holder = getViewHolder(m_ReceivedImageCount % m_VisibleItemCount);
                                        holder.circleProgressView.finishProgress(); //CircleProgressView終了処理
                                        updateTotalSelectedSize();

                                        // 経過時間の計測に失敗しても処理は続ける
                                        try
                                        {
                                            measureImportElapsedTime(m_TransferSizeAtOnce);
                                        }catch(Exception e)
                                        {
                                            //なにもしない
                                        }

                                        updateImportProgress();
                                        holder.bgCircleProgressView.setVisibility(View.INVISIBLE);
                                    }
                                });
                            } else {
                                // 受信サイズが一致しない場合はエラーとして終了する
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "msg.arg1(" + receivedArg1 + "), m_ReceivedImageSize(" + m_ReceivedImageSize + ")");
                                // Size mismatch: the connection and any video file are closed, the
                                // error dialog is shown and finishing is requested; the return
                                // skips saving.
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close Start");
                                m_FFIRSDK.Close();
                                if (8 == m_ReceivedImageInfo.format) {
                                    PhotoGateUtil.closeSaveImageFile();
                                }
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "Close End");
                                compHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cleateDialogError2();
                                        if (m_ErrorDlg != null) {
                                            m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
                                        }
                                        // finishActivity reposts itself while the dialog just
                                        // shown is still up.
                                        finishActivity();
                                    }
                                });
                                return;
                            }
                        }catch (Exception e) {
                            sendMessage(EVENTTYPE_APP_ERROR);
                            PhotoGateUtil.writeLog( "本画像転送完了", e);
                        }catch (OutOfMemoryError e) {
                            showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                            PhotoGateUtil.writeLog( "本画像転送完了", e);
                        }

                        // Nothing is saved or registered without image info.
                        if(m_ReceivedImageInfo == null) {
                            return;
                        }

                        // 保存しない場合は保存完了として扱う
                        if (!CameraViewerThumbnailContinueTest.isDataSave()) {
                            // When CameraViewerThumbnailContinueTest.isDataSave() is false nothing
                            // is written, and the image still counts as saved.
                            sendMessage(EVENTTYPE_SAVE_COMPLETE);
                            return;
                        }

                        // Video writes the tail still in the buffer and closes the file with the
                        // real format and capture time. A still is first validated in memory on
                        // the products PhotoGateUtil lists, and a JPEG that fails validation is
                        // not saved.
                        try {
                            String saveImagePath = null;
                            // 受信した画像データ（バイト列）を保存
                            boolean bRetValidateImageOnMemory = true;

                            // 動画
                            if (8 == m_ReceivedImageInfo.format) {
                                // The tail is the size minus the last offset, e.g. 30,000,000
                                // bytes with 25,165,760 already appended by event 5 leaves
                                // 4,834,240 bytes to write here.
                                saveImagePath = PhotoGateUtil.saveImageFile(
                                        m_ReceivedImageData, (int) (m_ReceivedImageSize - m_ReceivedImagePos),
                                        m_ReceivedImageSize, m_ReceivedImageInfo.realFileFormat, m_ReceivedImageInfo.strCaptureDateTime);
                            }
                            // 静止画(JPEG)
                            else {
                                // 対象機種の場合のみjpegの整合性チェックを行う
                                if(PhotoGateUtil.isSupportValidateImageCheckProduct(
                                        m_FFIRSDK.getCameraProductName())) {
                                    bRetValidateImageOnMemory = PhotoGateUtil.validateImageFileOnMemory(
                                            m_ReceivedImageData, (int) m_ReceivedImageSize);
                                }else {
                                    // そのまま保存を行う
                                }
                                if(bRetValidateImageOnMemory) {
                                    saveImagePath = PhotoGateUtil.saveImageFile(
                                            m_ReceivedImageData, (int) m_ReceivedImageSize);
                                }else {
                                    PhotoGateUtil.writeLog("本画像転送完了", "Error JPEG (fail safe)");
                                }
                            }
                            // Replaces the large buffer with a two-byte array so the received data
                            // can be reclaimed before the next image.
                            m_ReceivedImageData = new byte[] {(byte)0xF8, (byte)0x9F};
                            // A null path means failure: storage full when validation passed or
                            // was skipped, application error when the JPEG failed validation.
                            if (saveImagePath == null){
                                // 保存失敗時はメモリフル、jpegデータ異常時はアプリエラー
                                if(bRetValidateImageOnMemory) {
                                    sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
                                }else {
                                    sendMessage(EVENTTYPE_APP_ERROR);
                                }
                                return;
                            }
                            m_ImageFilePath = saveImagePath;

                        } catch (Exception e) {
                            // Exceptions while saving are reported as storage full, and running
                            // out of memory as a memory error.
                            sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
                            PhotoGateUtil.writeLog( "受信画像保存", e);
                        } catch (OutOfMemoryError e) {
                            sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
                            PhotoGateUtil.writeLog( "受信画像保存", e);
                        }

                        // Registration with the media store is skipped on Q or later when saving
                        // to the SD card, and on R or later; otherwise the file is inserted with a
                        // MIME type chosen from realFileFormat.
                        try {
                            // Q以上でSD保存有りの場合、またはR以上の場合は登録しない
                            if((PhotoGateUtil.isOverQ() && PhotoGateUtil.isSaveSDCard()) || PhotoGateUtil.isOverR()){
                                // 何もしない
                            }else {
                                // realFileFormat 12301 is registered as QuickTime video, 47490 as
                                // MP4, anything else as JPEG.
                                switch (m_ReceivedImageInfo.realFileFormat) {
                                    case 12301:
                                        PhotoGateUtil.ContentResolverInsert(getApplicationContext(), m_ImageFilePath, "video/quicktime");
                                        break;
                                    case 47490:
                                        PhotoGateUtil.ContentResolverInsert(getApplicationContext(), m_ImageFilePath, "video/mp4");
                                        break;
                                    default:
                                        PhotoGateUtil.ContentResolverInsert(getApplicationContext(), m_ImageFilePath, "image/jpeg");
                                        break;
                                }
                            }

                            // アルバム表示用の画像情報を追加
                            ImageInfo sectionImageInfo = new ImageInfo();
                            // Album entries use the received count as both number and id, all in
                            // section 0.
                            sectionImageInfo.section = 0;
                            sectionImageInfo.number = m_ReceivedImageCount;
                            sectionImageInfo.imageId = m_ReceivedImageCount;
                            sectionImageInfo.imagePath = m_ImageFilePath;
                            sectionImageInfo.isVideo = (8 == m_ReceivedImageInfo.format);
                            sectionImageInfo.imageSize = new Point(m_ReceivedImageInfo.pixelWidth, m_ReceivedImageInfo.pixelHeight);
                            // Rotation is (orientation - 1) * 90, e.g. orientation 1 gives 0 and
                            // orientation 3 gives 180 degrees.
                            sectionImageInfo.setRotate((m_ReceivedImageInfo.orientation - 1) * 90);
                            m_SectionInfo.imageInfos.add(sectionImageInfo);
                            PhotoGateUtil.writeLog("CameraViewerReceiver", "済み状態更新 Index = " + String.valueOf(m_SelectedIndexes[m_ReceivedImageCount]));

                            // Prefers the cached info for this camera index and falls back to the
                            // info just read; the status update below passes the camera index
                            // minus one.
                            ImageInformation imageInfo = CacheImage.getInstance().getImageInfo(m_SelectedIndexes[m_ReceivedImageCount]);
                            if (null == imageInfo) {
                                imageInfo = m_ReceivedImageInfo;
                            }

                            // 受信済みの状態で更新
                            PhotoGateUtil.updateImageStatusReceived(m_SelectedIndexes[m_ReceivedImageCount]-1, imageInfo.strInternalName, imageInfo.strCaptureDateTime);

                            sendMessage(EVENTTYPE_SAVE_COMPLETE);
                        } catch (Exception e){
                            sendMessage(EVENTTYPE_APP_ERROR);
                            PhotoGateUtil.writeLog( "受信画像更新", e);
                        } catch (OutOfMemoryError e){
                            sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
                            PhotoGateUtil.writeLog( "受信画像更新", e);
                        }
                    }
                }).start();
                break;

            // Camera disconnect. During transfer: flag the thumbnail screen, close any partial
            // video file and show the ERROR2 dialog, whose OK finishes this activity. After
            // completion: show the disconnect dialog unless returning to the remote screen, and
            // mark the screen disconnected.
            case 7:
                // カメラからの切断通知
                PhotoGateUtil.dismissDialog(getApplicationContext());
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    // エラーダイアログ表示
                    if (linearLayoutBottom1.getVisibility() == View.VISIBLE) {
                        CameraViewerThumbnailActivity.setFinishOn();
                        if (8 == m_ReceivedImageInfo.format) {
                            PhotoGateUtil.closeSaveImageFile(); // 取込中ファイルを閉じる。
                        }
                        cleateDialogError2();
                        if (m_ErrorDlg != null) {
                            m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
                        }
                    } else {
                        if (!isBackToRemote) {
                            cleateDialogError2_2();
                            if (m_ErrorDlg != null) {
                                m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
                            }
                        }
                        m_IsDisconnect = true;
                        m_GetNextButton.setEnabled(false);
                    }
                }catch(Exception e) {
                    PhotoGateUtil.writeLog( "カメラからの終了通知", e);
                    sendMessage(EVENTTYPE_APP_ERROR);
                }catch(OutOfMemoryError e) {
                    PhotoGateUtil.writeLog( "カメラからの終了通知", e);
                    sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
                }
                break;

            // Each of the three internal error events turns off keep-screen-on and lets showErrDlg
            // close the SDK and show its dialog.
            case EVENTTYPE_APP_ERROR:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showErrDlg(CustomDialog.DialogKey.ERROR2);
                break;
            case EVENTTYPE_MEMORYFULL_ERROR:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showErrDlg(CustomDialog.DialogKey.MEMORY_FULL);
                break;
            case EVENTTYPE_OUTOFMEMORY_ERROR:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                break;
            // Start of one image: keeps the screen on, then a worker starts ImageView and reads
            // the image info. It retries once if the thumbnail size is zero, and restarts
            // ImageView and rereads if dataSize is 102400. It then corrects the remaining total,
            // reads and rotates the thumbnail, stores it and posts EVENTTYPE_RECEIVE_START.
            // Failures post -1.
            case EVENTTYPE_READ_START:
                // 画像取得開始
                PhotoGateUtil.writeNativeHeapLog("CameraViewerReceiveActivity 画像受信開始");
                // 画面を常時点灯
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // ImageViewを開始
                            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StartImageView Start");

                            long iRet = m_FFIRSDK.StartImageView();
                            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StartImageView End");
                            // If StartImageView fails, the SDK is closed, the generic error is
                            // posted, and the finish request follows it in the queue.
                            if(0 != iRet) {
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","StartImageView " + iRet);
                                // エラーの場合でも終了する
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close Start");
                                m_FFIRSDK.Close();
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");
                                // エラーイベントを通知
                                sendMessage(-1);
                                sendMessage(EVENTTYPE_FINISH_ACTIVITY);
                                return;
                            }

                            // A fresh info object for each image, so no field of the previous
                            // image remains.
                            m_ReceivedImageInfo = new ImageInformation();

                            // 画像情報読出し
                            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "ReadImageInfo Start");

                            iRet = m_FFIRSDK.ReadImageInfo(m_SelectedIndexes[m_ReceivedImageCount], null, m_ReceivedImageInfo);
                            if (0 == iRet && 0 == m_ReceivedImageInfo.dataSizeThumbnail) {
                                // サムネイルサイズが0のためリトライを行う
                                iRet = m_FFIRSDK.ReadImageInfo(m_SelectedIndexes[m_ReceivedImageCount], null, m_ReceivedImageInfo);
                            }
                            // 画像サイズが102400の場合にリトライを行う
                            if (102400 == m_ReceivedImageInfo.dataSize) {
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Retry ReadImageInfo");
                                // ImageViewを開始し直す
                                iRet = m_FFIRSDK.StartImageView();
                                if(0 != iRet) {
                                    m_FFIRSDK.Close();
                                    sendMessage(-1);
                                    sendMessage(EVENTTYPE_FINISH_ACTIVITY);
                                    return;
                                }
                                m_ReceivedImageInfo = new ImageInformation();
                                // 画像情報読出し
                                iRet = m_FFIRSDK.ReadImageInfo(m_SelectedIndexes[m_ReceivedImageCount], null, m_ReceivedImageInfo);
                            }

                            PhotoGateUtil.writeLog("CameraViewerReceiveActivity","ReadImageInfo End index=" + String.valueOf(m_SelectedIndexes[m_ReceivedImageCount]) +
                                    " dataSize=" + String.valueOf(m_ReceivedImageInfo.dataSize) + " thumbnailSize=" + String.valueOf(m_ReceivedImageInfo.dataSizeThumbnail));
                            if (0 == iRet) {
                                // Only stills correct the total. With no precomputed total the
                                // first still's size becomes it; otherwise the difference from the
                                // size CalcImageSize reports is added. E.g. total 10,000,000,
                                // reported 3,000,000, actual 3,200,000 gives 10,200,000.
                                if (8 != m_ReceivedImageInfo.format) {
                                    if (0 >= m_SelectedTotalSize) {
                                        // 合計サイズが無い場合は受信した画像のサイズを設定する
                                        m_SelectedTotalSize = m_ReceivedImageInfo.dataSize;
                                    } else {
                                        // 事前に算出したサイズとの差分を反映する
                                        m_SelectedTotalSize += m_ReceivedImageInfo.dataSize - CalcImageSize.getInstance().getImageSize();
                                    }
                                }

                                // サムネイル読出し
                                int thumbLength = m_ReceivedImageInfo.dataSizeThumbnail;
                                // Buffer sized exactly to the thumbnail length from the info.
                                byte[] thumb = new byte[thumbLength];

                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","ReadThumbnail Start");
                                iRet = m_FFIRSDK.ReadThumbnail(m_SelectedIndexes[m_ReceivedImageCount], thumb, thumbLength);
                                PhotoGateUtil.writeLog("CameraViewerReceiveActivity","ReadThumbnail End");
                                // The thumbnail is scaled by PhotoGateUtil.resizedImage using the
                                // thumbnail's pixel width, then rotated by the angle getRotate
                                // gives for the orientation.
                                if (0 == iRet) {
                                    // 縮小画像作成
                                    Bitmap bmpThumb = PhotoGateUtil.resizedImage(thumb, thumbLength, m_ReceivedImageInfo.pixelWidthThumbnail);
                                    // 画像回転処理
                                    int degrees = PhotoGateUtil.getRotate(m_ReceivedImageInfo.orientation);
                                    PhotoGateUtil.writeLog("画像回転", "回転角度 " + degrees + "度");
                                    // 画像を回転させるための行列を作成
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(degrees);
                                    // 回転させる
                                    bmpThumb = Bitmap.createBitmap(bmpThumb, 0, 0, bmpThumb.getWidth(), bmpThumb.getHeight(), matrix, false);

                                    // Stored under the received count so EVENTTYPE_RECEIVE_START
                                    // can show it on the main thread.
                                    m_BmpThumbList[m_ReceivedImageCount] = bmpThumb;
                                    sendMessage(EVENTTYPE_RECEIVE_START);
                                } else {
                                    sendMessage(-1);
                                }
                            } else {
                                sendMessage(-1);
                            }
                        } catch(Exception e) {
                            sendMessage(EVENTTYPE_APP_ERROR);
                            PhotoGateUtil.writeLog( "画像情報＆サムネイル受信", e);
                        } catch(OutOfMemoryError e) {
                            sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
                            PhotoGateUtil.writeLog( "画像情報＆サムネイル受信", e);
                        }
                    }
                }).start();
                break;

            // Main-thread half: picks the cell, clears all visible cells at the start of each new
            // page, shows the thumbnail and starts the circle with the image size. A worker then
            // allocates the buffer and calls ReadImage, whose events 5 and 6 come back here.
            case EVENTTYPE_RECEIVE_START:
                // 転送開始
                try {
                    // サムネイルの設定
                    m_VisibleItemCount = m_GridView.getChildCount();
                    // The cap keeps the modulus within the 30 cells the adapter provides.
                    if(m_VisibleItemCount > SCREEN_THUMB_COUNT) {
                        m_VisibleItemCount = SCREEN_THUMB_COUNT;
                    }
                    // 次のページに遷移するときに前のサムネイルを残さないためにクリアする
                    if(m_ReceiveImageNum > m_VisibleItemCount &&
                            m_ReceivedImageCount % m_VisibleItemCount == 0)  {
                        
                        // Clearing happens only when more images are selected than cells are
                        // visible and the count is a multiple of that page, e.g. 30 visible cells
                        // and 45 images clear before image 0 and before image 30.
                        for(int i=0; i < m_VisibleItemCount; i++) {
                            ViewHolder hold_erase = (ViewHolder)m_GridView.getChildAt(i).getTag();
                            hold_erase.imageView.setImageBitmap(null);
                            hold_erase.movieIconView.setVisibility(View.GONE);

                            hold_erase.circleProgressView.cancelProgress(); // CircleProgressView終了処理
                            hold_erase.bgCircleProgressView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Resets the chunk size, so the remaining time stays hidden until this image's
                    // first progress event.
                    m_TransferSizeAtOnce = 0;
                    ViewHolder holder = getViewHolder(m_ReceivedImageCount % m_VisibleItemCount);
                    holder.imageView.setImageBitmap(m_BmpThumbList[m_ReceivedImageCount]);
                    holder.circleProgressView.startProgress(m_ReceivedImageInfo.dataSize);
                    holder.bgCircleProgressView.setVisibility(View.VISIBLE);

                    // 動画用のアイコン
                    if (8 == m_ReceivedImageInfo.format) {
                        holder.movieIconView.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e) {
                    sendMessage(EVENTTYPE_APP_ERROR);
                    PhotoGateUtil.writeLog( "画像受信開始", e);
                }catch(OutOfMemoryError e) {
                    showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                    PhotoGateUtil.writeLog( "画像受信開始", e);
                }

                new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Video uses a fixed buffer of 12582880 bytes and creates the output file
                        // up front, reporting storage full if that fails. Stills get a buffer of
                        // the whole image size, cast to int.
                        m_ReceivedImageSize = m_ReceivedImageInfo.dataSize;
                        m_ReceivedImageData = new byte[] {(byte)0xF8, (byte)0x9F};
                        m_ReceivedImagePos = 0;
                        // 受信バッファを作成（動画は固定サイズのバッファで分割保存する）
                        if (8 == m_ReceivedImageInfo.format) {
                            m_ReceivedImageData = new byte[12582880];

                            if (false == PhotoGateUtil.saveImageCreate(m_ReceivedImageSize, m_ReceivedImageInfo.realFileFormat)) {
                                sendMessage(EVENTTYPE_MEMORYFULL_ERROR);
                                PhotoGateUtil.writeLog( "画像受信開始", "saveImageCreate");
                                return;
                            }
                        } else {
                            m_ReceivedImageData = new byte[(int) m_ReceivedImageSize];
                        }

                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity","ReadImage Start index=" + String.valueOf(m_SelectedIndexes[m_ReceivedImageCount]) + ",size=" + m_ReceivedImageData.length + ",size=" +m_ReceivedImageSize);
                        long iRet = m_FFIRSDK.ReadImage(m_SelectedIndexes[m_ReceivedImageCount], m_ReceivedImageData, m_ReceivedImageSize);
                        importStartTime = System.nanoTime();
                        PhotoGateUtil.writeLog("CameraViewerReceiveActivity","ReadImage End");

                        // A non-zero ReadImage result posts the generic error; cancelling is
                        // enabled in either case.
                        if(0 == iRet) {
                            // 正常な場合は何もしない
                        } else {
                            sendMessage(-1);
                        }
                        // From here on, stop and back may call CancelReadImage.
                        m_IsEnableCancel = true;
                    }catch(Exception e) {
                        sendMessage(EVENTTYPE_APP_ERROR);
                        PhotoGateUtil.writeLog( "画像受信開始", e);
                    }catch(OutOfMemoryError e) {
                        sendMessage(EVENTTYPE_OUTOFMEMORY_ERROR);
                        PhotoGateUtil.writeLog( "画像受信開始", e);
                    }
                }
            }).start();
            break;

            // After a file is saved or saving is skipped, advances the count, updates text and
            // bar, and records analytics by format. It then posts READ_START for the next image
            // or, after the last, hands the completion popup to the pause handler. E.g. 3 of 12
            // saved gives a bar of 3 * 100 / 12 = 25.
            case EVENTTYPE_SAVE_COMPLETE:
                try {
                    ViewHolder holder = getViewHolder(m_ReceivedImageCount % m_VisibleItemCount);
                    m_ReceivedImageCount ++;
                    updateImportProgress();
                    m_ProgressBar.setProgress(m_ReceivedImageCount * 100 / m_ReceiveImageNum);

                    PhotoGateUtil.writeNativeHeapLog("CameraViewerReceiveActivity 画像受信完了");
                    // GA取得
                    // [PhotoGate＞受信枚数＞動画・静止画]
                    if (isBackToRemote){
                        // Format 7 counts as a picture and any other format as a movie, under the
                        // remote or PhotoGate category.
                        TraceUtility.storeTrace(this, TraceDefinition.GACategory.REMOTE,
                                (m_ReceivedImageInfo.format == 7) ? TraceDefinition.GAAction.REMOTE_RECEIVENUM_PICTURE : TraceDefinition.GAAction.REMOTE_RECEIVENUM_MOVIE);
                    }else{
                        TraceUtility.storeTrace(this, TraceDefinition.GACategory.PHOTOGATE,
                                (m_ReceivedImageInfo.format == 7) ? TraceDefinition.GAAction.PHOTOGATE_RECEIVENUM_PICTURE : TraceDefinition.GAAction.PHOTOGATE_RECEIVENUM_MOVIE);
                    }

                    //3M圧縮（ON/OFF）(PhotoGate)
                    if(!isBackToRemote && !TraceUtility.isSavedparam(this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_SETTING_3M)){
                        // The 3M-compression setting is recorded for PhotoGate stills only while
                        // isSavedparam reports it unrecorded: a file under 3 * 1024 * 1024 =
                        // 3,145,728 bytes records "0", otherwise "1".
                        if(m_ReceivedImageInfo.format == 7) {
                            // 3Mよりファイルサイズが小さい時に3M圧縮されたとみなす
                            if(m_ReceivedImageSize < 3 * 1024 * 1024){
                                TraceUtility.storeTraceWithlabel(this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_SETTING_3M, "0");
                            }else{
                                TraceUtility.storeTraceWithlabel(this, TraceDefinition.GACategory.PHOTOGATE, TraceDefinition.GAAction.PHOTOGATE_SETTING_3M, "1");
                            }
                        }
                    }
                    // Firebase counts each picture and records compression by the same
                    // 3,145,728-byte threshold; other formats count as videos.
                    if(m_ReceivedImageInfo.format == 7) {
                        // 受信枚数を Analytics データ用に加算する
                        FirebaseEventHandler.addReceivedImageNum(1);
                        // 3Mサイズ設定 ON/OFF
                        final int imageSize3M = 3 * 1024 * 1024;
                        if(m_ReceivedImageSize < imageSize3M) {
                            // 「圧縮あり」を送信
                            FirebaseEventHandler.set3MCompressionON(true);
                        } else {
                            // 「圧縮なし」を送信
                            FirebaseEventHandler.set3MCompressionON(false);
                        }

                    } else {
                        FirebaseEventHandler.addReceivedVideoNum(1);
                    }

                    // After the last image the popup goes through m_Handler; its processMessage
                    // shows it and posts EVENTTYPE_RECEIVE_COMPLETE two seconds later.
                    if (m_ReceivedImageCount == m_ReceiveImageNum) {
                        String saveStr = getText(R.string.CAMERAVIEWER_SAVED).toString();
                        String savedCount = "" + m_ReceivedImageCount;
                        // E.g. with 12 images saved, @SAVED becomes "12".
                        saveStr = saveStr.replace(REPLACE_SAVED, savedCount);

                        // 保存完了ダイアログを表示
                        m_SaveCompleteDialog = new PopupDialog();
                        m_SaveCompleteDialog.setMessage(saveStr);

                        final Message msg_send = Message.obtain();
                        msg_send.what = MSG_RECEIVE_END_DIALOG;
                        msg_send.obj = m_SaveCompleteDialog;
                        m_Handler.sendMessage(msg_send);

                    } else {
                        sendMessage(EVENTTYPE_READ_START);
                    }
                }catch(Exception e) {
                    sendMessage(EVENTTYPE_APP_ERROR);
                    PhotoGateUtil.writeLog( "保存完了", e);
                }catch(OutOfMemoryError e) {
                    showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                    PhotoGateUtil.writeLog( "保存完了", e);
                }
                break;

            // Final screen: shows the saved count and swaps the transfer bar and grid for the
            // second bar and the album. It dismisses the popup if still showing, builds one album
            // section named with today's date, shows the title button and passes the "get next"
            // button to performNext.
            case EVENTTYPE_RECEIVE_COMPLETE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    String str = getText(R.string.CAMERAVIEWER_SAVED).toString();
                    String receiveImageCnt = "" + m_ReceivedImageCount;

                    TextView textView= (TextView)findViewById(R.id.textViewSaved);
                    str = str.replace(REPLACE_SAVED, receiveImageCnt);
                    textView.setText(str);

                    linearLayoutBottom1.setVisibility(View.GONE);
                    linearLayoutBottom2.setVisibility(View.VISIBLE);
                    m_viewAlbum.setVisibility(View.VISIBLE);
                    m_GridView.setVisibility(View.INVISIBLE);
                    findViewById(R.id.viewBottom).setVisibility(View.INVISIBLE);

                    // The popup is dismissed only when its dialog exists and is showing.
                    if (null != m_SaveCompleteDialog
                            && null != m_SaveCompleteDialog.getDialog()
                            && m_SaveCompleteDialog.getDialog().isShowing()) {

                        m_SaveCompleteDialog.dismiss();
                    }

                    // 新規取込画像があったことを通知する
                    PhotoGateUtil.setNewReceiveImageFromCamera(true);

                    long dateAdded = System.currentTimeMillis();
                    m_SectionInfoList = new ArrayList<>();
                    m_SectionInfo.name = DateUtils.formatDateTime(this, dateAdded, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    m_SectionInfoList.add(m_SectionInfo);

                    // The shared SectionInfoManager is initialised with this screen's single
                    // section; onDestroy clears it again.
                    if (null == mSectionInfoManager) {
                        mSectionInfoManager = SectionInfoManager.getShared();
                    }
                    mSectionInfoManager.init(this, m_SectionInfoList);
                    m_viewAlbum.setSectionInfoManager(mSectionInfoManager);
                    m_viewAlbum.update(0);

                    // [さらに読込]ボタン表示
                    m_ScreenTitle.setCompleteButtonVisibility(View.VISIBLE);

                    m_ScreenTitle.setScreenTitleText(getString(R.string.M_TITLE_RECEIVE_IMPORTIMAGE));
                    CameraViewerThumbnailContinueTest.performNext(m_GetNextButton);
                }catch(Exception e) {
                    sendMessage(EVENTTYPE_APP_ERROR);
                    PhotoGateUtil.writeLog( "受信完了", e);
                } catch(OutOfMemoryError e) {
                    showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
                    PhotoGateUtil.writeLog( "受信完了", e);
                }
                break;

            // Sends the disconnect trace and any pending traces, closes the SDK, removes the
            // loading dialog and finishes. If any step throws, the activity still finishes.
            case EVENTTYPE_CLOSE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    // GA取得
                    // [切断>理由>アプリ内]
                    TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.DISCONNECT, TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON, TraceDefinition.GALabel.DISCONNECT_DISCONNECT_APP.getString());
                    // 蓄積したTraceをGAに送信
                    TraceUtility.sendAllTrace(this);


                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close Start");
                    m_FFIRSDK.Close();
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");

                    // m_Progress is set by the close button, the only sender of EVENTTYPE_CLOSE in
                    // this class.
                    m_Progress.dismiss();
                    m_Progress = null;
                    CameraViewerThumbnailActivity.setFinishOn();
                    finishActivity();
                }catch(Exception e) {
                    PhotoGateUtil.writeLog( "カメラクローズ", e);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    finishActivity();
                } catch(OutOfMemoryError e) {
                    PhotoGateUtil.writeLog( "カメラクローズ", e);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    finishActivity();
                }
                break;

            // Posted after a StartImageView failure and by each postFinishActivity retry.
            case EVENTTYPE_FINISH_ACTIVITY:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                finishActivity();
                break;

            // Unknown numbers are logged with their value and otherwise ignored.
            default:
                PhotoGateUtil.writeLog( "カメラビューアー", "カメラから想定外のイベント受信(メッセージ番号:"+ msg.what+ ")");
                break;
        }
        return false;
    }

    /**
     * 受信を中止した時にImageViewを停止して終了する
     */
    private void callStopReceiveImageFinish(){
        // Called on the main thread by the stop path. StopImageView runs on a worker, and the SDK
        // and any video file are closed if it fails; finishActivity is posted back to the main
        // thread in either case.
        final Handler compHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ImageViewを停止
                long iRet = m_FFIRSDK.StopImageView();
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "StopImageView End");
                if(0 != iRet) {
                    // エラーの場合でも終了する
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity","StopImageView " + iRet);
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close Start");
                    m_FFIRSDK.Close();
                    if (null != m_ReceivedImageInfo && 8 == m_ReceivedImageInfo.format) {
                        PhotoGateUtil.closeSaveImageFile();
                    }
                    PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");
                }
                compHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        }).start();
    }

    /**
     * アプリ選択画面からの戻りに行う処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on a REQUEST_CHOOSER result with RESULT_OK and data. It opens the chosen
        // package at its launcher activity if one is listed, otherwise the chosen component. It
        // tries first with the receive folder URI and, if that throws, without it.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "onActivityResult");

            if (resultCode == Activity.RESULT_OK) {
                // 自身のリクエストでない場合は何もしない
                if(REQUEST_CHOOSER != requestCode) {
                    return;
                }
                // Dataに値が入ってない場合は選択されていない
                if (data == null) {
                    return;
                }
            } else {
                return;
            }

            // ランチャーに表示されるアプリを検索するIntentを作成
            Intent intentLauncherActivity = new Intent(Intent.ACTION_MAIN);
            intentLauncherActivity.addCategory(Intent.CATEGORY_LAUNCHER);

            // Launcher activities are listed so the chosen package can be opened at its main
            // entry.
            List<ResolveInfo> listInfoOld = getPackageManager().queryIntentActivities(intentLauncherActivity, PackageManager.MATCH_DEFAULT_ONLY);

            ResolveInfo resolveInfo = new ResolveInfo();
            boolean bFoundActivity = false;

            // 選択されたアプリのランチャーActivityを探す
            for (ResolveInfo info : listInfoOld) {
                // The first launcher entry whose package matches the chosen component's package is
                // used.
                if (info.activityInfo.packageName.equals(data.getComponent().getPackageName())) {
                    bFoundActivity = true;
                    resolveInfo = info;
                    break;
                }
            }

            Intent intentActivity = new Intent(Intent.ACTION_MAIN);
            if (bFoundActivity) {
                intentActivity.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            } else {
                intentActivity.setComponent(data.getComponent());
            }

            try {
                String folder = String.format("%s%s", Environment.getExternalStorageDirectory().toString(),RECEIVE_FOLDER);
                File file = new File(folder);
                Uri intentUri = FileProvider.getUriForFile(getApplicationContext(),"com.syreria.app.remoteshooter.fileprovider",file);
                intentActivity.setData(intentUri);
                startActivity(intentActivity);
            }
            // 失敗した場合はデータなしで起動する
            catch(Exception e) {
                startActivity(intentActivity);
            }
        }catch(Exception e) {
            sendMessage(EVENTTYPE_APP_ERROR);
            PhotoGateUtil.writeLog("onActivityResult", e);
        }catch(OutOfMemoryError e) {
            showErrDlg(CustomDialog.DialogKey.OUTOFMEMORY);
            PhotoGateUtil.writeLog("onActivityResult", e);
        }
    }

    /**
     * Same count formatting as updateImportProgress, but from m_SaveImageStr and with no remaining
     * time. Counts below 10 get a leading space: 7 becomes " 7", while 12 stays "12".
     */
    private void setSaveImageNum() {
        // 保存中の画像数に更新
        String n = m_ReceivedImageCount / 10 == 0 ? " " : "";
        String str_imageCount = n + Integer.toString(m_ReceivedImageCount);
        String text = m_SaveImageStr.replace(REPLACE_SAVED, str_imageCount);
        m_TextViewSaveImage.setText(text);
    }

    /**
     * このアクティビティを終了する
     */
    private void finishActivity() {

        // Returns at once if already finished, and reposts itself through postFinishActivity while
        // an error dialog shows. Otherwise it clears the views, reports a slot eject and sets the
        // result, canceled if stopped. It then deletes share copies, finishes and detaches the
        // error-event manager.
        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "finishActivity:処理開始");

        // 既にfinish済みの場合は何もしない
        if (m_IsFinished){
            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "finishActivity:処理中止(finish済み)");
            return;
        }

        // エラーダイアログがまだ閉じていないならポストする
        if (m_ErrorDlg != null) {

            // getShowsDialog still true means the dialog is up, so the call is retried after
            // EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME.
            if (m_ErrorDlg.getShowsDialog()) {
                // エラーダイアログが閉じられるまでfinishActivityの呼び出しを遅らせる
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "finishActivity:エラーダイアログが閉じられるまで、finishActivityの呼び出し要求イベントをポストする");
                postFinishActivity();
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "finishActivity:処理中止");
                return;
            }
            // エラーダイアログが閉じ終わっている場合
            else
            {
                m_ErrorDlg = null;
            }
        }
        PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerReceive));
        if(isEjectCurrentSlot){
            CameraViewerThumbnailActivity.setCurrentSlotEjected();    
        }

        Intent intent = new Intent();
        // The eject flag goes back in the result whether the transfer finished or was stopped.
        intent.putExtra(PhotoGateUtil.IntentKey.CURRENT_SLOT_EJECTED.toString(), isEjectCurrentSlot);
        if(m_IsStop) {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        else {
            setResult(Activity.RESULT_OK, intent);
        }
        // 共有フォルダの画像を削除
        PhotoGateUtil.deleteImageInShareImageFolder(getApplicationContext());
        finish();
        // Set after finish so later finish calls and error dialogs are skipped.
        m_IsFinished = true;

        // エラーイベントの処理スレッドが使っているHandlerを解除する
        ControlViewErrorEvent.GetInstance().setHandler(null);

        PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "finishActivity:処理終了");
    }

    /**
     * finish処理の呼び出し要求を送る
     */
    private void postFinishActivity() {

        // Posts on the calling thread's looper, then sends EVENTTYPE_FINISH_ACTIVITY 300 ms later.
        // handleMessage calls finishActivity again, so the check repeats until the dialog is gone.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = EVENTTYPE_FINISH_ACTIVITY;
                PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "postFinishActivity");
                m_FFIRSDKHandler.sendMessageDelayed(msg, EVENTTYPE_FINISH_ACTIVITY_DELAY_TIME);
            }
        });
    }

    /**
     * @brief メッセージの送信
     *
     * m_FFIRSDKHandlerにメッセージを送信する
     * @param what メッセージの種類を表す変数
     */
    public void sendMessage(final int what){

        // Used from worker threads as well as the main thread; the handler delivers the message to
        // handleMessage on the main thread.
        final Message msg = Message.obtain();
        msg.what = what;
        m_FFIRSDKHandler.sendMessage(msg);
    }

    /**
     * Skipped once the activity has finished. Otherwise it closes the SDK and any open video file,
     * and flags the thumbnail screen unless returning to the remote screen. It then replaces
     * m_ErrorDlg with the dialog for the key and shows it; each dialog built here finishes this
     * activity on OK.
     */
    private void showErrDlg(CustomDialog.DialogKey key) {
        // finishActivity()を呼び出した後はダイアログを表示しない
        if(m_IsFinished) {
            return;
        }

        // Close処理
        PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close Start");
        m_FFIRSDK.Close();
        if (null != m_ReceivedImageInfo && 8 == m_ReceivedImageInfo.format) {
            PhotoGateUtil.closeSaveImageFile();
        }
        PhotoGateUtil.writeLog("CameraViewerReceiveActivity","Close End");
        if(!isBackToRemote) {
            CameraViewerThumbnailActivity.setFinishOn();
        }

        // エラーダイアログの表示
        switch(key) {
            case ERROR2:
                cleateDialogError2();
                break;
            case ERROR2_2:
                cleateDialogError2_2();
                break;
            case MEMORY_FULL:
                cleateDialogErrorMemoryFull();
                break;
            case OUTOFMEMORY:
                cleateDialogErrorOutOfMemory();
                break;
            default:
                break;
        }
        if(m_ErrorDlg != null) {
            m_ErrorDlg.show(getSupportFragmentManager(), "ERROR_DIALOG");
        }
    }

    /**
     * Holders come from the grid's current child views, so the index must be below the number of
     * laid-out cells.
     */
    private ViewHolder getViewHolder(int index) {
        return (ViewHolder)m_GridView.getChildAt(index).getTag();
    }

    /**
     * A memory release request is handled by finishing the screen.
     */
    @Override
     public void memoryRelease() {
        finishActivity();
    }

    private void gotoRemoteActivity() {
        Intent intent = new Intent(this, CameraViewerThumbnailActivity.class);
        setResult(Activity.RESULT_OK, intent);
        finishActivity();
        System.gc();
    }

    //pause handler
    private CameraViewerReceiveHandler m_Handler;

    /**
     * Static handler that gets its activity through setActivity; storeMessage accepts every
     * message.
     */
    static class CameraViewerReceiveHandler extends PauseHandler {
        protected CameraViewerReceiveActivity activity;
        final void setActivity(AppCompatActivity ativity) {
            this.activity = (CameraViewerReceiveActivity)ativity;
        }

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        /**
         * Copy of the public event number, used from the runnable inside this static class.
         */
        private static int PAUSE_EVENTTYPE_RECEIVE_COMPLETE = CameraViewerReceiveActivity.EVENTTYPE_RECEIVE_COMPLETE;

        @Override
        protected void processMessage(Message message) {
            if (activity != null) {
                switch (message.what) {
                    // The completion popup is skipped while an error dialog exists. Otherwise it
                    // is shown, and EVENTTYPE_RECEIVE_COMPLETE is sent to the activity two seconds
                    // later through a Handler made on this thread.
                    case MSG_RECEIVE_END_DIALOG:
                        if(activity.m_ErrorDlg != null) {
                            break;
                        }
                        final PopupDialog dialog = (PopupDialog)message.obj;
                        Handler handler = new Handler();
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                activity.sendMessage(PAUSE_EVENTTYPE_RECEIVE_COMPLETE);
                            }
                        };

                        // モーダル表示
                        dialog.show(activity.getSupportFragmentManager(), "SAVE_COMPLETE_DIALOG");
                        // 2秒後に受信完了を通知する
                        handler.postDelayed(run, 2000);
                        break;

                    default:
                        break;
                }
            }
        }
    }

// ***** dialog *****

    // ダイアログを閉じてMainActivityを起動する
    private class CloseDialogOnClickListener implements PopupDialog.PopupDialogCallback {
        /**
         * OK of the dialog built by cleateDialogError2_2: dismisses it, finishes through
         * memoryRelease and starts MainActivity.
         */
        @Override
        public void onClick() {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
            setResult(RESULT_OK, null);
            memoryRelease();

            Intent intent = new Intent(CameraViewerReceiveActivity.this,MainActivity.class);
            startActivity(intent);
        }
    }
    // ダイアログを閉じてアクティビティを終了する
    private class CloseDialogAndActivityOnClickListener implements PopupDialog.PopupDialogCallback {
        /**
         * OK for the ERROR2, storage-full and out-of-memory dialogs: dismisses it, calls finish,
         * then memoryRelease runs finishActivity for its result and cleanup.
         */
        @Override
        public void onClick() {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
            setResult(RESULT_OK, null);
            finish();
            memoryRelease();
        }
     }

    /**
     * Disconnect dialog whose OK goes back to MainActivity. A dialog still showing is dismissed
     * first, and a disconnect reason is traced.
     */
    private void cleateDialogError2_2() {
        if ((m_ErrorDlg != null) && m_ErrorDlg.getShowsDialog()) {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
        }

        // 切断理由を送信
        TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.DISCONNECT,
                TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());

        // 切断メッセージとOKボタンのダイアログ
        m_ErrorDlg = new PopupDialog();
        m_ErrorDlg.setMessageId(R.string.M_MSG_WINDOW_CUTOFF);
        m_ErrorDlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.COMMON_OK,
                        new CameraViewerReceiveActivity.CloseDialogOnClickListener()
                )
        );
    }
    
    /**
     * Same message as cleateDialogError2_2, but its OK only finishes this activity. It also sends
     * a receive-timeout report to Firebase, using the no-product camera data if present, else the
     * selected BT camera info, and sends nothing if neither exists.
     */
    private void cleateDialogError2() {
        if ((m_ErrorDlg != null) && m_ErrorDlg.getShowsDialog()) {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
        }

        // 切断情報と、切断前のデバイス情報を送信する
        {
            // 切断理由コードを送信
            TraceUtility.sendTraceCategoryWithEvent(this, TraceDefinition.GACategory.DISCONNECT,
                    TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                    TraceDefinition.GALabel.DISCONNECT_DISCONNECT.getString());

            // デバイス情報を取得する
            BTManagerService.BTCameraInfo bleCameraInfo = PhotoGateUtil.getSelectedBTCameraInfo();

            // 受信タイムアウトエラーを送信
            if (null != BTManagerUtil.getNoProductCameraData()) {
                FirebaseEventHandler.sendPhotoReceiverTimeoutError(FirebaseEventHandler.createFirebaseKeyInfo(BTManagerUtil.getNoProductCameraData().mCameraProductName, "", "", "", -1));

            } else if (null != bleCameraInfo) {
                FirebaseEventHandler.sendPhotoReceiverTimeoutError(FirebaseEventHandler.createFirebaseKeyInfo(bleCameraInfo.productName,
                        bleCameraInfo.firmwareVersion, bleCameraInfo.lenseProductName, bleCameraInfo.lenseFirmwareVersion, bleCameraInfo.bleProtocolVersion));
            }

        }


        // 切断メッセージとOKボタンのダイアログ
        m_ErrorDlg = new PopupDialog();
        m_ErrorDlg.setMessageId(R.string.M_MSG_WINDOW_CUTOFF);
        m_ErrorDlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.COMMON_OK,
                        new CameraViewerReceiveActivity.CloseDialogAndActivityOnClickListener()
                )
        );
    }

    /**
     * Storage-full dialog; its OK finishes this activity.
     */
    private void cleateDialogErrorMemoryFull() {
        if ((m_ErrorDlg != null) && m_ErrorDlg.getShowsDialog()) {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
        }

        // ストレージ容量不足メッセージとOKボタンのダイアログ
        m_ErrorDlg = new PopupDialog();
        m_ErrorDlg.setMessageId(R.string.M_MSG_WINDOW_STRAGE_FULL);
        m_ErrorDlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.COMMON_OK,
                        new CameraViewerReceiveActivity.CloseDialogAndActivityOnClickListener()
                )
        );
    }

    /**
     * Memory error dialog; its OK finishes this activity.
     */
    private void cleateDialogErrorOutOfMemory() {
        if ((m_ErrorDlg != null) && m_ErrorDlg.getShowsDialog()) {
            m_ErrorDlg.dismiss();
            m_ErrorDlg = null;
        }

        // メモリエラーメッセージとOKボタンのダイアログ
        m_ErrorDlg = new PopupDialog();
        m_ErrorDlg.setMessageId(R.string.COMMON_MEMORY_ERROR);
        m_ErrorDlg.addActionInfo(
                new PopupDialogActionInfo(
                        CustomButton.ActionType.DEFAULT,
                        R.string.COMMON_OK,
                        new CameraViewerReceiveActivity.CloseDialogAndActivityOnClickListener()
                )
        );
    }

    /**
     * The title's close action behaves like the "get next" button.
     */
    private class ScreenTitleDelegateAction  extends ScreenTitleDelegate {
        @Override
        public void didClickClose() {
            PhotoGateUtil.writeLog("CameraViewerReceiveActivity", "さらに取込ボタン押下");
            finishActivity();
        }
    }

    /**
     * Subtracts the latest chunk from the remaining total and clamps at zero: 1,000 bytes left
     * minus a 1,500-byte chunk gives 0.
     */
    private void updateTotalSelectedSize() {
        m_SelectedTotalSize -= m_TransferSizeAtOnce;
        // 負の値にはしない
        if (m_SelectedTotalSize < 0) { m_SelectedTotalSize = 0; }
    }

    /**
     * Takes one timing sample: nanoseconds since the previous sample, stored per byte of this
     * chunk; the current time becomes the start of the next sample.
     */
    private void measureImportElapsedTime(long sampledTransferSize) {

        long currentTime = System.nanoTime();
        long sampledImportElapsedTime = currentTime - importStartTime;
        updateImportElapsedTimeArray(sampledImportElapsedTime, sampledTransferSize);
        importStartTime = currentTime;
    }
    /**
     * Keeps at most 20 per-byte times, newest at index 0; when full, the last (oldest) is removed
     * before inserting. Integer division: 50,000,000 ns for 2,000,000 bytes stores 25.
     */
    private void updateImportElapsedTimeArray(long sampledImportElapsedTime, long sampledTransferSize) {

        if (null == importElapsedTimeArray) {
            importElapsedTimeArray = new ArrayList<Long>();
        }
        if (MAX_SAVE_TIME_IMPORT_ELAPPSED_TIME_SIZE <= importElapsedTimeArray.size())
        {
            importElapsedTimeArray.remove(importElapsedTimeArray.size() -1);
        }

        importElapsedTimeArray.add(0, sampledImportElapsedTime/ sampledTransferSize);
        if (PhotoGateUtil.isReleaseDebugMode()) {
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "transferTimeOneByte    : %d", sampledImportElapsedTime), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "receivedSize           : %d", sampledTransferSize), true);
        }
    }
    /**
     * Integer mean of the stored per-byte times, or 0 with no samples; e.g. [25, 30, 35] gives 30.
     */
    private long calcAverageImportElapsedTime() {
        long importElapsedTime = 0;
        int dataNum = 0;
        if (null == importElapsedTimeArray || 0 == importElapsedTimeArray.size()) {
            return importElapsedTime;
        }
        boolean isReleaseDebugMode = PhotoGateUtil.isReleaseDebugMode();
        int i;
        for(i=0; i<importElapsedTimeArray.size(); ++i) {
            if (isReleaseDebugMode) {
                PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "rawData[%d]   : %d", i, importElapsedTimeArray.get(i)), true);
            }
            importElapsedTime+= importElapsedTimeArray.get(i);
            ++dataNum;
        }
        if (isReleaseDebugMode)  {
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "totalImportElapsedTime   : %d", importElapsedTime), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "totalDataNum             : %d", dataNum), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format(Locale.US, "averageImportElapsedTime : %d", importElapsedTime/dataNum), true);
        }
        return importElapsedTime/dataNum;
    }

	/**
	 * Returns null while no chunk of this image has arrived. Otherwise remaining seconds are
	 * ceil(remaining bytes * ns per byte / 1e9), split into hours, minutes and seconds for the
	 * format string; e.g. 3,725 s becomes 1 h, 2 min, 5 s.
	 */
	private String getTransferRemainTime(long importOneByteTime) {
        boolean isReleaseDebugMode = PhotoGateUtil.isReleaseDebugMode();
        if (isReleaseDebugMode) {
            PhotoGateUtil.writeLogWithSync("Progress Check", "-------> getTransferRemainTime", true);
        }

        if (0 == m_TransferSizeAtOnce) {
            if (isReleaseDebugMode) {
                PhotoGateUtil.writeLogWithSync("Progress Check","<------- getTransferRemainTime Finish (no save Data)", true);
            }
            return null;
        }

        long transferRemainTime =(long) Math.ceil(m_SelectedTotalSize * importOneByteTime / 1000000000.0);
        long timeHour = transferRemainTime / 3600;
        transferRemainTime = transferRemainTime - 3600 * timeHour;
        long timeMinute = transferRemainTime / 60;
        long timeSec = transferRemainTime - 60 * timeMinute;
        String strTransferRemainTime = String.format(getString(R.string.M_MSG_RECEIVE_REMAINING_TIME), timeHour, timeMinute ,timeSec);

        if (isReleaseDebugMode) {
            PhotoGateUtil.writeLogWithSync("Progress Check", "-------- m_SelectedTotalSize : " + String.valueOf(m_SelectedTotalSize), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", "-------- importOneByteTime   : " + String.valueOf(importOneByteTime), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", String.format("-------- (timeHour : timeMinute : timeSec)=(%s, %s, %s)", String.valueOf(timeHour), String.valueOf(timeMinute), String.valueOf(timeSec)), true);
            PhotoGateUtil.writeLogWithSync("Progress Check", "-------- remainTime          : " + strTransferRemainTime, true);
            PhotoGateUtil.writeLogWithSync("Progress Check", "<------- getTransferRemainTime Finish", true);
        }

        return strTransferRemainTime;
	}

	private synchronized void updateImportProgress() {

        boolean isReleaseDebugMode = PhotoGateUtil.isReleaseDebugMode();
        if(isReleaseDebugMode) {
            PhotoGateUtil.writeLog("Progress Check", "---> updateImportProgress");
        }

        // 保存中の画像数に更新
        String n = m_ReceivedImageCount / 10 == 0 ? " " : "";
        String str_imageCount = n + Integer.toString(m_ReceivedImageCount);

        String text = getString(R.string.CAMERAVIEWER_SAVE_IMAGES).replace(REPLACE_MAX, Integer.toString(m_ReceiveImageNum));
        text = text.replace(REPLACE_SAVED, str_imageCount);
        String strTransferRemainTime = getTransferRemainTime(calcAverageImportElapsedTime());
        if(null != strTransferRemainTime) {
            text = String.format("%s\u3000%s",  text, strTransferRemainTime);
        }
        m_TextViewSaveImage.setText(text);
        if(isReleaseDebugMode) {
            PhotoGateUtil.writeLog("Progress Check", String.format(Locale.US, "----[updateImportProgress] m_SelectedTotalSize:%d", m_SelectedTotalSize));
            PhotoGateUtil.writeLog("Progress Check", String.format(Locale.US, "----[updateImportProgress] %s", text));
            PhotoGateUtil.writeLog("Progress Check", "<--- updateImportProgress");
        }
    }


    /**
     * Lets the pause handler process messages again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(m_Handler != null) {
            m_Handler.resume();
        }
    }

    /**
     * Screen-view tracing is started here and stopped in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TraceUtility.startTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_RECEIVE_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TraceUtility.stopTraceActivity(this, TraceDefinition.GAViewID.PHOTOGATE_RECEIVE_VIEW);
    }

    /**
     * Pauses the completion handler and dismisses any dialog PhotoGateUtil tracks.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(m_Handler != null) {
            m_Handler.pause();
        }
        PhotoGateUtil.dismissDialog(getApplicationContext());
    }

    /**
     * Clears the shared album manager that EVENTTYPE_RECEIVE_COMPLETE initialised.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mSectionInfoManager) {
            mSectionInfoManager.clear(this);
            mSectionInfoManager = null;
        }
    }
}
