/*
 * Drives the screen that searches for a camera over Wi‑Fi, connects to it and hands off to the
 * thumbnail screen once the camera reports its mode and image count. The connect button (or a
 * saved SSID at start) calls search(), which asks the shared ControlFFIR instance to detect a
 * camera. The SDK then posts numbered events to handleMessage on this activity's Handler. After a
 * detection event a worker thread retries Open and posts its own success, failure or cancel codes
 * back to the same handler. The m_Status value and flags such as m_IsCancel and
 * m_SuccessSetFuncMode are shared between these paths, and the error-dialog helpers reset them
 * back to STANDBY.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.photo_receiver.ControlFFIR;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so that SDK events and the worker thread's results all arrive
 * through one handler and are processed on the thread that created it in onCreate.
 */
public class CameraViewerConnectActivity extends Activity implements Handler.Callback, MemoryReleaseInterface {

    public static String LOG_TAG = "CameraViewerConnectActivity";
    private ImageView m_CameraConnectButton;
    private TextView m_TextViewStatus;
    private TextView m_TextViewCameraSSID;

    /**
     * Created in onCreate with this activity as callback and registered with the SDK through
     * SetHandler; the connection thread also posts to it, which moves its results back onto the UI
     * thread before any view is touched.
     */
    private Handler m_FFIRSDKHandler;
    private int m_CallBackStatus;

    private ControlFFIR m_FFIRSDK;

    /**
     * STANDBY allows a new search, SEARCHING waits for detection event 9, and SEARCH_COMPLETE
     * covers the connection attempts and the wait for mode and count events.
     */
    private enum Status {
        STANDBY, SEARCHING, SEARCH_COMPLETE,
    }

    // 内部イベント通知・イベント通知・エラー通知
    private final int EVENTTYPE_CONNECT_SUCCESS = 101; // カメラ接続成功
    /**
     * Like 101 above, 102 and 103 are posted by this class's own connection thread and handled in
     * the same switch as the SDK event numbers (7, -1, 8, 9, 11, 12), so they must stay distinct
     * from those.
     */
    private final int EVENTTYPE_CONNECT_FAILED = 102; // カメラ接続失敗
    private final int EVENTTYPE_CONNECT_CANCEL = 103; // 接続をキャンセル

    private final int ERRORTYPE_NO_FILE = 1; // 0枚で、NO_FILEダイアログを表示

    // Object Handle
    private final int NO_STORAGE_OBJECT_HANDLE = -1; // ストレージが無い
    /**
     * These three values are compared with m_ObjectCountValue in event 11; -1 is also the "not yet
     * received" value set at start and by event 8, so a mode event arriving before any count event
     * takes the no-storage path.
     */
    private final int NO_FILE_REQUEST_OBJECT_HANDLE = 0; // ストレージあるけどファイル無い
    private final int REQUEST_OBJECT_HANDLE = 1; // ストレージあってファイルもある

    private boolean m_IsConnected = false; // カメラと接続済みか(false:接続失敗、true:接続成功)
    /**
     * Set by cancel(), read by the event 9 handler and by the connection thread after each Open
     * call, and cleared by EVENTTYPE_CONNECT_CANCEL and by the error-reset paths.
     */
    private boolean m_IsCancel = false; // 接続をキャンセルするか

    /**
     * Becomes true only after SetFunctionMode succeeds in event 11; while it is true,
     * showErrorDialog() shows the ERROR2 dialog and skips its reset of the connection state.
     */
    private boolean m_SuccessSetFuncMode = false;

    // カメラから受信可能な画像枚数(-1:未取得)
    private int m_ObjectCountValue = -1;

    /**
     * Holds msg.what of event 12 (that is, 12) when a nonzero count arrives, and is passed as the
     * EVENTTYPE extra to the thumbnail screen; it stays 0 if the count was zero.
     */
    private int m_CameraEvent = 0;

    /**
     * Event 12 only stores the received count while this is true; events 8 and 11 set it back to
     * true.
     */
    private boolean m_isNeutral20Mode = true;

    // カメラ接続状況
    private Status m_Status = Status.STANDBY;

    // カメラのSSID
    private String m_CameraSSID = "";
    /**
     * Set when detection completes with no camera, so the next showErrorDialog() sends the trace
     * event with label "1" once and then clears it.
     */
    private boolean isSearchFailed = false;

    // カメラ接続状況を設定
    private void setStatus(final Status status) {
        // Stores the new state and updates the status text; STANDBY also re-reads the saved SSID
        // and hides its label when the SSID is null or empty.
        m_Status = status;
        switch (status) {
            case STANDBY:
                m_TextViewStatus.setText(R.string.COMMON_STANDBY);
                String cameraSSID = PhotoGateUtil.getCameraSSID();
                if (cameraSSID == null || cameraSSID.equals("")) {
                    m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
                    cameraSSID = "";
                } else {
                    m_TextViewCameraSSID.setVisibility(View.VISIBLE);
                }
                m_TextViewCameraSSID.setText(cameraSSID);
                break;

            case SEARCHING:
                m_TextViewStatus.setText(R.string.COMMON_SEARCHING);
                break;

            case SEARCH_COMPLETE:
                m_TextViewStatus.setText(R.string.COMMON_WAIT_RECEIVED);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any exception thrown during setup is only logged, so a failure here leaves the screen
        // partly initialised instead of crashing.
        try {
            // パーミッションの許可チェック
            if (!PermissionUtil.permissionCheck(getApplicationContext())) {
                // Without the required permissions the activity finishes and the whole process is
                // killed, so nothing below runs.
                this.finish();
                Process.killProcess(Process.myPid());
                return;
            }

        setContentView(R.layout.camera_viewer_connect);

        m_TextViewStatus = (TextView) this.findViewById(R.id.textViewStatus2);
        // The SDK singleton gets this activity and handler each time the screen is created, so
        // events are delivered to the current instance.
        m_FFIRSDKHandler = new Handler(this);
        m_FFIRSDK = ControlFFIR.GetInstance();

        m_FFIRSDK.SetActivity(this);
        m_FFIRSDK.SetHandler(m_FFIRSDKHandler);

        // トップ画面に戻るボタン
            ImageView tmpImageView = (ImageView) this.findViewById(R.id.backTopPageButton);
            tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // 接続ボタン
            m_CameraConnectButton = (ImageView) findViewById(R.id.buttonConnect);
            m_CameraConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves both roles: in STANDBY it switches to the cancel image and
                // starts a search; in any other state it calls cancel().
                if (Status.STANDBY == m_Status) {
                    // カメラと接続してない場合(接続ボタンを押すことができる場合)
                    m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
                    setStatus(Status.SEARCHING);
                    search(); // 接続開始
                } else {
                    // 接続を中止したい場合("接続ボタン" -> "中止ボタン"になってる場合など)
                    cancel();
                }
            }
        });

        // カメラSSID
            m_TextViewCameraSSID = (TextView) this.findViewById(R.id.textViewCameraSSID);
            String cameraSSID = PhotoGateUtil.getCameraSSID();
            if (cameraSSID == null) {
                m_TextViewCameraSSID.setVisibility(View.INVISIBLE);
            } else {
                m_TextViewCameraSSID.setText(cameraSSID);
                long cameraPhotoViewerVersion = PhotoGateUtil.getCameraPhotoViewerVersion();
                long cameraGPSSetVersion = PhotoGateUtil.getCameraGPSSetVersion();
                // When an SSID was saved earlier and either stored version matches the current
                // constant, the search starts at once without a button press; the STANDBY check
                // keeps this to one start.
                if (cameraPhotoViewerVersion == PhotoGateUtil.PHOTO_VIEWER_VERSION ||
                        cameraGPSSetVersion == PhotoGateUtil.GPS_SET_VERSION) {

                    if (Status.STANDBY == m_Status) {
                        m_CameraConnectButton.setImageResource(R.drawable.btn_cancel);
                        setStatus(Status.SEARCHING);
                        search(); // 接続開始
                        }
                    }
        }

            // 名前
            TextView textViewName = (TextView) this.findViewById(R.id.textViewName);
            textViewName.setText(PhotoGateUtil.getName());

        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラビューアー", e);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * @see Handler.Callback
     */
    @Override
    public boolean handleMessage(final Message msg) {
        // Every event is logged and its number stored before dispatch.
        PhotoGateUtil.callbackWriteLog("カメラビューアー", msg.what);
        m_CallBackStatus = msg.what;
        switch (msg.what) {
            // A close request from the camera goes to showErrorDialog(); once the function mode
            // has been set this only shows ERROR2 and leaves the state as it is.
            case 7: // カメラからのClose要求
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラからのClose要求を受信");

                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラからのClose要求を受信", e);
                }
                break;

            case -1: // カメラからのエラー通知
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", String.format("%s%s%s", "カメラからエラー発生のイベント受信(errcoe:",
                            String.valueOf(m_FFIRSDK.GetErrorNumber()), ")"));

                    // The SDK is closed before the dialog so the error path starts from a closed
                    // connection.
                    m_FFIRSDK.Close();
                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("エラー発生", e);
                }
                break;

            case 9: // カメラ検索完了
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ検出のイベント受信");

                    // Detection results are acted on only while SEARCHING; a late event in any
                    // other state is just logged.
                    if (m_Status == Status.SEARCHING) {
                        setStatus(Status.SEARCH_COMPLETE);

                        // A cancel made during the search ends here: the button disabled by
                        // cancel() is re-enabled and the state returns to STANDBY.
                        if (m_IsCancel) {
                            m_IsCancel = false;
                            m_CameraConnectButton.setEnabled(true);
                            m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                            setStatus(Status.STANDBY);
                        } else {
                            // arg1 carries the number of cameras found; 0 marks the search as
                            // failed so the error dialog also sends the failure trace.
                            if (msg.arg1 == 0) {
                                PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラが見つからない");
                                isSearchFailed = true;
                                showErrorDialog();

                            } else {
                                PhotoGateUtil.writeLog("カメラビューアー", "カメラが見つかった");
                                // カメラのSSID
                                PhotoGateUtil.writeLog("カメラビューアー", msg.obj.toString());
                                // msg.obj carries the found SSID; it is kept for saving in event
                                // 11 and shown at once.
                                m_CameraSSID = msg.obj.toString();
                                m_TextViewCameraSSID.setText(m_CameraSSID);
                                m_TextViewCameraSSID.setVisibility(View.VISIBLE);
                                // カメラとのコネクション確立
                                final Object objCameraSSID = msg.obj;
                                // Open is called with a timeout and can block for a while, so the
                                // attempts run on a separate thread that reports back only through
                                // m_FFIRSDKHandler.
                                Thread thread = new Thread(new Runnable() {
                                    int openCount = 1;

                                    @Override
                                    public void run() {
                                        Message msg = Message.obtain();

                                        // ネットワークを有効化できた場合のみ接続を試みる
                                    if (m_FFIRSDK.chgEnableNetwork()) {

                                        long result = 0;

                                        // 接続成功 or 接続中止が来る or 7回繰り返すまで繰り返す
                                        while (openCount <= 7) {
                                            PhotoGateUtil.writeLog("カメラビューアー", "カメラ接続開始" + openCount);
                                            result = m_FFIRSDK.Open(PhotoGateUtil.getName(), 5000);
                                            // Cancel is checked after every Open, so even a
                                            // successful Open is closed again when the user has
                                            // cancelled, and a failed one has its network state
                                            // reset instead.
                                            if (m_IsCancel) {
                                                // 接続中止だったら
                                                msg.what = EVENTTYPE_CONNECT_CANCEL;
                                                m_FFIRSDKHandler.sendMessage(msg);

                                                if (0 == result) {
                                                    // 接続成功していたらClose
                                                    m_FFIRSDK.Close();
                                                } else {
                                                    // Network環境を元に戻す(null指定でリセット)
                                                    m_FFIRSDK.resetNetWorkStatus(null);
                                                }
                                                return;
                                            } else if (0 == result) {
                                                // 接続成功
                                                msg.what = EVENTTYPE_CONNECT_SUCCESS;
                                                msg.obj = objCameraSSID;
                                                m_FFIRSDKHandler.sendMessage(msg);
                                                return;
                                            }
                                            openCount++;
                                        }

                                        // Only the last Open result selects the trace: 59, 63 and
                                        // 64 are sent as a disconnect event, any other code as a
                                        // connect error with label "2".
                                        if (result == 59 || result == 63 || result == 64) {
                                            TraceUtility.sendTraceCategoryWithEvent(
                                                    CameraViewerConnectActivity.this,
                                                    TraceDefinition.GACategory.DISCONNECT,
                                                    TraceDefinition.GAAction.DISCONNECT_DISCONNECT_RESEASON,
                                                    TraceDefinition.GALabel.DISCONNECT_INIT_FAIL
                                                            .getString());
                                        } else {
                                            TraceUtility.sendTraceCategoryWithEvent(
                                                    CameraViewerConnectActivity.this,
                                                    TraceDefinition.GACategory.ERROR,
                                                    TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON,
                                                    "2");

                                        }
                                    }

                                        // Connectできなかった場合
                                        msg.what = EVENTTYPE_CONNECT_FAILED;
                                        // Reached both after all seven attempts fail and when the
                                        // network could not be enabled.
                                        m_FFIRSDKHandler.sendMessage(msg);
                                    }
                                });
                                thread.start();
                            }
                        }
                    } else {
                        PhotoGateUtil.writeLog("カメラビューアー", "サーチ中以外から通知 Status = " + m_Status);
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ検索終了", e);
                }
                break;

            case 11: // カメラモードイベント
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラモード取得");

                    // arg1 is the camera's reported mode; only 6 continues, and any other value
                    // takes the mismatch branch at the end.
                    if (msg.arg1 == 6) {
                        m_isNeutral20Mode = true;

                        // The count from event 12 decides the outcome: -1 closes with the generic
                        // error, 0 closes with the no-file dialog, and any other value goes on to
                        // set the mode.
                        if (m_ObjectCountValue == NO_STORAGE_OBJECT_HANDLE) {
                            PhotoGateUtil.writeLog("カメラビューアー", "ObjectHandleが無い");
                            m_FFIRSDK.Close();
                            showErrorDialog();
                        } else if (m_ObjectCountValue == NO_FILE_REQUEST_OBJECT_HANDLE) {
                            PhotoGateUtil.writeLog("カメラビューアー", "カメラ内に画像がない");
                            m_FFIRSDK.Close();
                            showErrorDialog(ERRORTYPE_NO_FILE);
                        } else
                        // スマートフォンから見るモードを設定：カメラに通知
                        {
                            PhotoGateUtil.writeLog("カメラビューアー", "カメラに\"スマートフォンから見るモード\"を設定");

                            long ret = 0;

                            if (msg.arg1 == 6) {
                                PhotoGateUtil.writeLog("カメラビューアー", "カメラ内閲覧Ver1.2モードをカメラに通知");
                                ret = m_FFIRSDK.SetFunctionMode(9);
                            }

                            // A failed mode set shows an error only if the SDK is not already
                            // closed, and break leaves the whole event switch so nothing below
                            // runs.
                            if (0 != ret) {
                                if (!ControlFFIR.isClosedFlg()) {
                                    PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラモード設定失敗");
                                    m_FFIRSDK.Close();
                                    showErrorDialog();
                                }
                                break;
                            }

                            m_SuccessSetFuncMode = true;

                            // スマートフォンモード用のバージョンを取得する
                            ArrayList<Long> arrVerList = new ArrayList<Long>();
                            // The returned list is read as status in element 0 and camera version
                            // in element 1.
                            arrVerList = m_FFIRSDK.GetFunctionVersion(57122);
                            long ver = arrVerList.get(0);
                            long camVer = arrVerList.get(1);

                            // The camera version is stored whatever the status; only the trace
                            // below depends on status 0.
                            PhotoGateUtil.setCameraPhotoViewerVersion(camVer);

                            // 取得結果の先頭が0の場合のみカメラのバージョン情報を送信
                            if (ver == 0) {
                                TraceUtility.sendTraceCategoryWithEvent(
                                        CameraViewerConnectActivity.this,
                                        TraceDefinition.GACategory.INFO,
                                        TraceDefinition.GAAction.INFO_PHOTOGATE_VER,
                                        PhotoGateUtil.getLongToHexStr(camVer));
                            }

                                // arg1が1または2の場合はバージョン2を通知する
                                ret = (msg.arg1 == 1 || msg.arg1 == 2) ?
                                        m_FFIRSDK.SetFunctionVersion(57122, PhotoGateUtil.PHOTO_VIEWER_VERSION_2) :
                                        m_FFIRSDK.SetFunctionVersion(57122, PhotoGateUtil.PHOTO_VIEWER_VERSION);
                                // A failed version notice closes the connection; because
                                // m_SuccessSetFuncMode is already true, showErrorDialog() only
                                // shows ERROR2 here.
                                if (ret != 0) {
                                    PhotoGateUtil.writeLog("カメラビューアー","バージョン通知でエラー発生");
                                    m_FFIRSDK.Close();
                                    showErrorDialog();
                                    break;
                            }

                            // SSIDを設定
                            PhotoGateUtil.setCameraSSID(m_CameraSSID);

                            // スマートフォンモード用のサムネイル表示へ遷移
                            Intent intent = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
                            // The thumbnail screen receives the stored event number and image
                            // count; this screen then finishes.
                            intent.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), m_CameraEvent);
                            intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ObjectCountValue);

                            startActivity(intent);
                            finishActivity();
                        }
                    } else {
                        PhotoGateUtil.writeLog("カメラビューアー", "【障害】未知のカメラモードを受け取った");
                        // For an unexpected mode, mode 7 is sent to the camera before closing, and
                        // the different-app dialog resets the state.
                        m_FFIRSDK.SetFunctionMode(7);
                        PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラモードに相違");
                        m_FFIRSDK.Close();
                        showFunctionModeErrorDialog();
                    }
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続通知", e);
                }

                break;

            case 12: // ビューアー開始
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "ビューアー開始");
                    // The count is stored here and acted on later in event 11; a zero count leaves
                    // m_CameraEvent unchanged.
                    if (m_isNeutral20Mode) {
                        if (msg.arg1 == 0) {
                            PhotoGateUtil.writeLog("カメラビューアー", "受信可能枚数0枚");
                            m_ObjectCountValue = 0;
                        } else {
                            m_ObjectCountValue = msg.arg1;
                            m_CameraEvent = msg.what;
                        }
                    } else
                    {
                        m_ObjectCountValue = msg.arg1;
                        m_CameraEvent = msg.what;

                        Intent intent = new Intent(getApplication(), CameraViewerThumbnailActivity.class);
                        intent.putExtra(PhotoGateUtil.IntentKey.EVENTTYPE.toString(), m_CameraEvent);
                        intent.putExtra(PhotoGateUtil.IntentKey.THUMBNAIL_NUM.toString(), m_ObjectCountValue);

                        startActivity(intent);
                        finishActivity();
                    }

                } catch (Exception e) {
                    PhotoGateUtil.writeLog("SDK_EVENTTYPE_IMAGE_VIEW", e);
                }

                break;

            case 8: // カメラ検索中
                PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索中のイベント受信");
                // A new search clears any earlier count so that a stale value cannot reach event
                // 11.
                m_ObjectCountValue = -1;
                m_isNeutral20Mode = true;
                break;

            case EVENTTYPE_CONNECT_CANCEL:
                // 接続処理をキャンセルした場合の処理
                try {
                    PhotoGateUtil.writeLog("フォトレシーバー", "キャンセル後処理");
                    // Re-enables the button that cancel() disabled; the state was already set to
                    // STANDBY there.
                    m_IsCancel = false;
                    m_CameraConnectButton.setEnabled(true);
                    m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("キャンセル後処理", e);
                }

                break;

            case EVENTTYPE_CONNECT_SUCCESS:
                // Connectに成功した場合
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "カメラ接続成功");
                    // Marks the link as open so that cancel() closes it directly; the state stays
                    // SEARCH_COMPLETE while events 12 and 11 are awaited.
                    m_IsConnected = true;

                    // ネットワーク環境をリセット(null指定)
                    m_FFIRSDK.resetNetWorkStatus(null);

                    TraceUtility.sendTraceCategoryWithEvent(this,
                            TraceDefinition.GACategory.CONNECT,
                            TraceDefinition.GAAction.CONNECT_CONNECT, null);

                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続成功", e);
                }
                break;

            case EVENTTYPE_CONNECT_FAILED:
                // 接続処理が失敗した場合の処理
                try {
                    PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラ接続失敗");

                    showErrorDialog();
                } catch (Exception e) {
                    PhotoGateUtil.writeLog("カメラ接続失敗", e);
                }
                break;

            default:
                PhotoGateUtil.writeLog("カメラビューアー",
                        String.format("%s%s%s", "カメラから想定外のイベント受信(メッセージ番号:",
                                String.valueOf(msg.what), ")"));
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void showErrorDialog() {
        // After the function mode is set, only the ERROR2 dialog is shown and the connection state
        // is kept; before that, ERROR1 is shown, the SDK is closed and every flag, the button and
        // the status return to STANDBY.
        if (m_SuccessSetFuncMode) {
            CustomDialog customDialog = new CustomDialog(this, CustomDialog.DialogKey.ERROR2);
            customDialog.show();
        } else {
            // The search-failure trace is sent only on the error that follows a detection with no
            // camera.
            if (isSearchFailed) {
        TraceUtility.sendTraceCategoryWithEvent(
                this,
                TraceDefinition.GACategory.ERROR,
                TraceDefinition.GAAction.ERROR_FAILED_CONNECT_RESESON,
                "1");
                isSearchFailed = false;
            }

            CustomDialog customDialog = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
            customDialog.show();
            m_FFIRSDK.Close();
            m_IsConnected = false;
            m_IsCancel = false;
            m_Status = Status.STANDBY;
            m_SuccessSetFuncMode = false;
            m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
            setStatus(Status.STANDBY);
        }
    }

    /**
     * Unlike showErrorDialog(), this variant always resets the state, choosing the NO_FILE dialog
     * for ERRORTYPE_NO_FILE and ERROR1 for any other value.
     */
    private void showErrorDialog(int errorType) {
        switch (errorType) {
            case ERRORTYPE_NO_FILE:
                CustomDialog customDialog0 = new CustomDialog(this, CustomDialog.DialogKey.NO_FILE);
                customDialog0.show();
                break;
            default:
                CustomDialog customDialog = new CustomDialog(this, CustomDialog.DialogKey.ERROR1);
                customDialog.show();
                break;
        }

        m_FFIRSDK.Close();
        m_IsConnected = false;
        m_IsCancel = false;
        m_Status = Status.STANDBY;
        m_SuccessSetFuncMode = false;
        m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
        setStatus(Status.STANDBY);
    }

    /**
     * Same reset as the other error paths, but with the dialog for a camera in a different mode.
     */
    private void showFunctionModeErrorDialog() {
        CustomDialog customDialog = new CustomDialog(this, CustomDialog.DialogKey.DIFFERENT_APP);
        customDialog.show();
        m_FFIRSDK.Close();
        m_IsConnected = false;
        m_IsCancel = false;
        m_Status = Status.STANDBY;
        m_SuccessSetFuncMode = false;
        m_CameraConnectButton.setImageResource(R.drawable.btn_connect);
        setStatus(Status.STANDBY);

    }

    // カメラを探す(ssidが"FUJIFILM-"からはじまるカメラを探す)
    private void search() {
        try {
            // Starts a detection for SSIDs with this prefix; the result arrives later as event 9,
            // and a nonzero return means the search did not start, so the error path resets the
            // screen.
            long ret = m_FFIRSDK.Detect("FUJIFILM-", 180000);

            if (0 != ret) {
                PhotoGateUtil.writeLog("カメラビューアー", "【障害】カメラ検索開始失敗");
                showErrorDialog();
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラ検索", e);
        }
    }

    // カメラを探す処理をキャンセル
    private void cancel() {
        try {
            // Connected: closes at once. Searching: stops detection and disables
            // the button until event 9 re-enables it. Otherwise (for example during the Open
            // retries): flags the cancel and disables the button until EVENTTYPE_CONNECT_CANCEL
            // re-enables it.
            if (m_IsConnected) {
                // 接続済みの場合
                m_FFIRSDK.Close();
                m_CameraConnectButton.setImageResource(R.drawable.btn_connect);

                m_IsConnected = false;
                m_SuccessSetFuncMode = false;
                setStatus(Status.STANDBY);

            } else if (Status.SEARCHING == m_Status) {
                // カメラ探索中にキャンセルされた場合
                PhotoGateUtil.writeLog("カメラビューアー", "カメラ検索をキャンセル");
                m_FFIRSDK.CancelDetect();

                m_IsCancel = true;
                m_SuccessSetFuncMode = false;
                m_CameraConnectButton.setEnabled(false);
                m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);

            } else {
                m_IsCancel = true;
                m_SuccessSetFuncMode = false;
                m_CameraConnectButton.setEnabled(false);
                m_CameraConnectButton.setImageResource(R.drawable.btn_connect_disable);
                // The state goes straight to STANDBY, but the button stays disabled until the
                // connection thread posts EVENTTYPE_CONNECT_CANCEL.
                setStatus(Status.STANDBY);
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラ検索処理をキャンセル", e);
        }
    }

    // カメラ検索中の処理をキャンセルして前の画面に戻る
    private void close() {
        try {
            // Back only leaves the screen from STANDBY; in any other state the first press cancels
            // the search or connection instead.
            switch (m_Status) {
                case STANDBY:
                    // カメラ検索中ではない場合
                    finishActivity();
                    break;

                default:
                    // カメラ検索中の場合
                    cancel();
                    break;
            }
        } catch (Exception e) {
            PhotoGateUtil.writeLog("カメラ検索中の処理をキャンセルして前の画面に戻る", e);
        }
    }

    private void finishActivity() {
        // The view tree is cleaned up before finish(); memoryRelease() goes through the same path.
        PhotoGateUtil.cleanupView(findViewById(R.id.rootCameraViewerConnect));

        finish();
    }

    /**
     * @see MemoryReleaseInterface
     */
    @Override
    public void memoryRelease() {
        finishActivity();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the view trace here, paired with the stop in onStop.
        TraceUtility.startTraceActivity(this,
                TraceDefinition.GAViewID.PHOTOGATE_CONNECT_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TraceUtility.stopTraceActivity(this,
                TraceDefinition.GAViewID.PHOTOGATE_CONNECT_VIEW);
    }
}
