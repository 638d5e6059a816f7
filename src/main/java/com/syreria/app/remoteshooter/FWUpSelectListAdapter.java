/*
 * Backs a list of firmware-update rows, one per camera, and drives the download of each camera's
 * firmware file. getView picks what a row shows from the shared mDownloading and mRetry flags, the
 * item's isDownloding flag and a file check against the stored update info: a progress bar while
 * downloading, an update button when a verified file exists, or a download button. Button presses
 * do not act directly: each posts a Message with an EVENTTYPE_ code to the handler given through
 * SetHandler, and download is a separate public call. download checks the server on a worker
 * thread, switches the row to its progress layout on the main thread, checks free space and starts
 * FileDownLoadTask. The task fetches the file with an HTTP Range request, verifies its SHA-256 and
 * reports the outcome through the same handler, while cancelling only sets a flag that the copy
 * loop reads between chunks.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syreria.app.remoteshooter.common.Utils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * Download state is kept per adapter rather than per row: mDownloading, bCancelDownload,
 * mProgressBar and m_SelectedParentView each hold one value shared by all rows. mItems is the same
 * list given to ArrayAdapter, so positions index both.
 */
public class FWUpSelectListAdapter extends ArrayAdapter<FWUpSelectListItem> {
    private final static String LOG_TAG = "FWUpSelectListAdapter";
    private int mResource;
    private List<FWUpSelectListItem> mItems;
    private LayoutInflater mInflater;
    /**
     * Progress bar of the row being downloaded. It is assigned in download, repointed in getView
     * when the downloading item is bound to another row view, and fed byte counts by
     * onProgressUpdate.
     */
    private ProgressBar mProgressBar;
    /**
     * Set on the main thread when download shows the progress layout, and cleared when the space
     * check fails or the task finishes, is cancelled or hits an IOException. While it is set,
     * getView takes the downloading branch.
     */
    private boolean mDownloading = false;
    /**
     * Has the same effect on getView as mDownloading: rows whose item has isDownloding set keep
     * their progress layout.
     */
    private boolean mRetry = false;

    /**
     * Read by the download loop after each chunk; set by onClickCancelDownload and cleared in
     * download before each new task starts.
     */
    private boolean bCancelDownload;//ダウンロードキャンセルフラグ
    /**
     * Drops repeated update presses while a server check is running; it is cleared after the
     * FW_UPDATE message is sent.
     */
    private boolean onClicked = false;

    private Context mContext;
    private Handler mHandler;
    /**
     * Row view whose download button was pressed last; download reads its buttons and progress
     * views, so onClickDownload must run first for the same row.
     */
    private View m_SelectedParentView;

    public boolean isDownloading() {
        return mDownloading;
    }

    public void SetRetry(boolean retry) {
        mRetry = retry;
    }

    /**
     * Receives every EVENTTYPE_ message; when null, the adapter still changes its own views but
     * tells the owner nothing.
     */
    public void SetHandler(Handler handler) {
        mHandler = handler;
    }

    public FWUpSelectListAdapter(Context context, int resource, List<FWUpSelectListItem> objects) {
        super(context, resource, objects);
        mResource = resource;
        mItems = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Message.what codes sent to mHandler. START, FW_UPDATE, SHOW_LICENSE and SHOW_DETAIL carry
     * the list item in obj; COMPLETE, CANCEL and task errors carry the task's String[] parameters;
     * CAPACITY_ERROR and the server-check DOWNLOAD_ERROR carry nothing.
     */
    static final int EVENTTYPE_DOWNLOAD_START = 101;
    static final int EVENTTYPE_DOWNLOAD_CANCEL = 102;
    static final int EVENTTYPE_DOWNLOAD_COMPLETE = 103;
    static final int EVENTTYPE_FW_UPDATE = 104;
    static final int EVENTTYPE_DOWNLOAD_ERROR = 105;
    static final int EVENTTYPE_SHOW_LICENSE = 106;
    static final int EVENTTYPE_CAPACITY_ERROR = 107;
    static final int EVENTTYPE_SHOW_DETAIL = 108;

    //------------------------------------------
    // リストの行のレイアウトを定義する
    //------------------------------------------
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 特定の行(position)のViewを取得
        View rowView = convertView;

        // Rows are recycled; a new one is inflated with no parent, so the root layout parameters
        // of the row resource are not applied.
        if (rowView == null) {
            rowView = mInflater.inflate(mResource, null);
        }

        final FWUpSelectListItem item = mItems.get(position);

        // A recycled view already tagged with an equal item is returned untouched and skips all
        // rebinding. The tag is set at the end of this method, so only a view that last showed a
        // different item is bound again.
        if (rowView.getTag() != null && Objects.equals(rowView.getTag(), item)) {
            return rowView;
        }

        //カメラ名
        TextView tvCameraName = (TextView) rowView.findViewById(R.id.tvFWUpSelectCameraName);
        tvCameraName.setText(item.getCameraName());

        //接続状態
        ImageView iconImgView = (ImageView) rowView.findViewById(R.id.ivFWUpSelectConnectState);
        Bitmap bmpImg;
        if (item.isConnected()) {
            // Both icons are decoded from resources on every bind that gets past the tag check.
            bmpImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_bluetooth); // 接続状態アイコン
        } else {
            bmpImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_bluetooth_disabled); // 接続状態アイコン
        }

        iconImgView.setImageBitmap(bmpImg);

        //ファームウェアバージョン
        TextView tvFwVersion = (TextView) rowView.findViewById(R.id.tvFWUpSelectFwVersion);
        // The version string is parsed as a float and shown with two decimals, so "1.1" becomes
        // "1.10". Replacing ',' with '.' keeps a dot in locales whose default format uses a comma.
        tvFwVersion.setText(mContext.getResources().getString(R.string.FIRMWARE_VERSION) + "：" + String.format("%.2f", Float.valueOf(item.getFwVersionStr())).replace(",", "."));

        //ファームサイズ
        TextView tvFwSize = (TextView) rowView.findViewById(R.id.tvFWUpSelectFwSize);
        // ファームウェアサイズを算出 正規化・小数点以下一桁までを表示
        double FwSize = ((Math.ceil(((double) item.getFwSize() * 10 / (1024 * 1024))) / 10));// ceil=切り上げ
        // The size above is rounded up to the next tenth of a MiB. For example, 1,572,865 bytes is
        // 15.0000095 tenths, which ceil turns into 16, so "1.6" is shown; exactly 1,048,576 bytes
        // gives "1.0".
        String Fw_text = String.format("%.1f", FwSize);
        // Same comma-to-dot replacement as the version text, so the size always shows a dot.
        tvFwSize.setText(Fw_text.replace(",", ".") + "MB");

        final CustomButton btnDownload = (CustomButton) rowView.findViewById(R.id.buttonFWUpSelectDownload);
        final CustomButton btnCancelDownload = (CustomButton) rowView.findViewById(R.id.buttonFWUpSelectCancelDownload);
        final CustomButton btnUpdate = (CustomButton) rowView.findViewById(R.id.buttonFWUpSelectUpdate);
        final Button btnDetail = (Button) rowView.findViewById(R.id.buttonFWUpSelectDetail);
        final LinearLayout progressLayout = (LinearLayout) rowView.findViewById(R.id.linearLayoutFWUpProgress);
        final LinearLayout infoLayout = (LinearLayout) rowView.findViewById(R.id.linearLayoutFWUpInfo);

        // ダウンロードボタン
        if (mDownloading || mRetry) {
            if (item.isDownloding) {
                btnDownload.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                btnCancelDownload.setVisibility(View.VISIBLE);
                btnCancelDownload.setEnabled(true);
                btnUpdate.setVisibility(View.GONE);

                // 表示中の進捗をこの行のプログレスバーに引き継ぐ
                if (mProgressBar.getProgress() != 0) {
                    ProgressBar temp = mProgressBar;
                    mProgressBar = (ProgressBar) rowView.findViewById(R.id.progressFWUpSelect);
                    // The maximum is the firmware size in bytes, matching the byte counts the task
                    // publishes.
                    mProgressBar.setMax((int) (item.getFwSize()));
                    mProgressBar.setProgress(temp.getProgress());
                }
            }
        } else {
            // With no download in progress, either a verified local file for this camera or the
            // debug file replaces the download button with the update button.
            boolean isExistDownloadFile = isExistDownloadFilePrivate(item);
            boolean isExistDebugFile = isExistDebugFile();
            if (isExistDownloadFile || isExistDebugFile) {
                btnDownload.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                btnCancelDownload.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.VISIBLE);

                // Updating needs the camera connected, so the button is shown but disabled
                // otherwise.
                if (item.isConnected()) {
                    btnUpdate.setEnabled(true);
                } else {
                    btnUpdate.setEnabled(false);
                }
            } else {
                btnDownload.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                btnCancelDownload.setVisibility(View.GONE);
                btnUpdate.setVisibility(View.GONE);
            }
        }

        // Detail文字
        if (PhotoGateUtil.isExistDetailFile(mItems.get(position).getFWUpInfo())) {
            btnDetail.setVisibility(View.VISIBLE);
        } else {
            btnDetail.setVisibility(View.GONE);
        }

        // Listeners are reattached on every full bind, and each one looks the item up by position
        // at click time.
        btnDownload.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick(CustomButton _btn) {
                // The button is passed so onClickDownload can reach the row view two parents up.
                onClickDownload(_btn, mItems.get(position));
            }
        });

        btnCancelDownload.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick(CustomButton _btn) {
                // The button is passed so the cancel handler can find and disable it within its
                // parent.
                onClickCancelDownload(_btn, mItems.get(position));
            }
        });

        btnUpdate.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                onClickUpdate(mItems.get(position));
            }
        });

        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDetail(mItems.get(position));
            }
        });

        // Tagging marks this view as bound to the item, which enables the early return at the top
        // on the next bind.
        rowView.setTag(item);

        return rowView;
    }

    /**
     * Fixed folder on external storage that holds the debug firmware file read by getDebugFileSize
     * and isExistDebugFile.
     */
    public static String createDebugPath() {
        String strPath = Environment.getExternalStorageDirectory().toString() + "/ffdbg";
        return strPath;
    }

    /**
     * Returns the byte length of the debug file, or 0 when it is absent.
     */
    public static long getDebugFileSize() {
        String path = createDebugPath();
        String strFile = "FUP_FILE.DAT";
        long fileSize = 0;

        String filePath = path + "/" + strFile;

        final File file = new File(filePath);
        if (file.exists()) {
            fileSize = file.length();
        }

        return fileSize;
    }

    /**
     * True when the debug file exists. getView then offers the update button on every row, whether
     * or not a download was made.
     */
    public static boolean isExistDebugFile() {
        String strPath = createDebugPath();
        String strFile = "FUP_FILE.DAT";
        boolean isExistFile = false;

        String strFilePath = strPath + "/" + strFile;

        File file = new File(strFilePath);

        if (file.exists()) {
            isExistFile = true;
        }
        return isExistFile;
    }

    /**
     * Finds the stored update entry whose camera name and short serial match the item. It returns
     * true only when that entry's saved folder holds the file named by the URL and the file's
     * SHA-256 equals the stored hash. A mismatched file is deleted along with its folder, a
     * missing file deletes only the folder, and both cases clear strSaveDir on the entry.
     */
    public static boolean isExistDownloadFile(final FWUpSelectListItem item) {
        boolean isExistFile = false;

        // ファームウェア更新用のローカルファイルがダウンロードフォルダに存在するかチェックする
        // ファームウェア更新情報を取得する
        List<FWUpInfo> fwUpdateInfoList = PhotoGateUtil.getFirmwareUpdateInfo();

        for (int i = 0; i < fwUpdateInfoList.size(); i++) {
            FWUpInfo fwInfo = fwUpdateInfoList.get(i);
            String cameraName = item.getFWUpInfo().strCameraName;
            String serialNumber = item.getFWUpInfo().strShortSerialNumber;

            // Only the first matching entry is examined; the break below ends the loop whether or
            // not a file was found.
            if (cameraName.equals(fwInfo.strCameraName) && serialNumber.equals(fwInfo.strShortSerialNumber)) {

                String strSavedFileDir = fwUpdateInfoList.get(i).strSaveDir;
                if (strSavedFileDir != null) {
                    File file = new File(strSavedFileDir);

                    if (file.exists()) {

                        // ファイル名を取得
                        String strURL = fwInfo.strURL;
                        int index = strURL.lastIndexOf("/");
                        // substring keeps the leading '/': a URL ending in "/fw/ABC.bin" gives
                        // "/ABC.bin", which File(parent, child) places under the saved folder.
                        String strFileName = strURL.substring(index);

                        String strLocalFilePath = strSavedFileDir;
                        File localFile = new File(strLocalFilePath, strFileName);
                        if (localFile.exists()) {
                            // local fileのSHA256とホントのSHA256を比べる
                            String strExteranlSHA256 = fwInfo.strSHA256;
                            // calculateSHA256 returns null on error, which never equals the stored
                            // hash, so such a file is handled like a corrupt one and removed.
                            String strLocalSHA256 = calculateSHA256(localFile);

                            if (strExteranlSHA256.equals(strLocalSHA256)) {
                                isExistFile = true;
                            } else {
                                // SHA256チェックエラー
                                // ファイルを削除
                                localFile.delete();
                                // File.delete removes a folder only when it is empty, so it comes
                                // after the file itself is deleted.
                                file.delete();

                                // Clearing strSaveDir makes download create a fresh folder the
                                // next time.
                                fwUpdateInfoList.get(i).strSaveDir = null;
                            }
                        } else {
                            // ファイルがない場合はフォルダも削除
                            file.delete();
                            fwUpdateInfoList.get(i).strSaveDir = null;
                        }
                    }
                }
                break;
            }
        }

        return isExistFile;
    }

    /**
     * Returns true while mDownloading is set, without touching the disk; otherwise it defers to
     * the static check, which may delete a corrupt file.
     */
    private boolean isExistDownloadFilePrivate(final FWUpSelectListItem item) {
        PhotoGateUtil.writeLog(LOG_TAG, "ファイル存在チェック");

        if (mDownloading) {
            return true;
        }

        return isExistDownloadFile(item);
    }

    private void onClickDownload(final CustomButton btn, final FWUpSelectListItem item) {
        // Two getParent calls climb from the button to the row view, which depends on how deeply
        // the button is nested in the row layout.
        final View parentView = (View) btn.getParent().getParent();
        m_SelectedParentView = parentView;

        // ライセンスダイアログ表示
        if (mHandler != null) {
            Message message = Message.obtain();
            message.what = EVENTTYPE_SHOW_LICENSE;
            message.obj = item;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Runs in two stages. A worker thread first asks the server whether the connected firmware can
     * still be updated. A Runnable posted to the main thread then changes the views, looks up the
     * URL, hash and folder, checks free space and starts the task.
     */
    public void download(final FWUpSelectListItem item)
    {
        Log.d(LOG_TAG, "download Start. " + item.m_strConnectedProductName + " [" + item.m_strConnectedFwVersion + "]");

        final View parentView = m_SelectedParentView;
        final CustomButton btnDownload = (CustomButton) parentView.findViewById(R.id.buttonFWUpSelectDownload);
        // Disabled during the server check to block a second press, and re-enabled on both
        // outcomes.
        btnDownload.setEnabled(false);
        // Created on the calling thread, so download must be called from a thread with a Looper,
        // normally the main thread, where the posted view work then runs.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A false result drops the stored entry and sends DOWNLOAD_ERROR with no item; the
                // row's views are left unchanged.
                if (!AWSUtil.checkUpdatable(item.m_strConnectedProductName, item.m_strConnectedFwVersion)) {
                    // 最新のサーバーと比較して、既に適用済の場合、treeからも削除する
                    removeFwUpdateInfo(item.m_strCameraName, item.m_strShortSerialNumber);

                    // エラーメッセージ出力
                    if (mHandler != null) {
                        Message message = Message.obtain();
                        message.what = EVENTTYPE_DOWNLOAD_ERROR;
                        message.obj = null;
                        mHandler.sendMessage(message);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnDownload.setEnabled(true);
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before any view change, so a rebind during this run already shows
                        // the row as downloading.
                        mDownloading = true;
                        item.isDownloding = true;

                        final LinearLayout progressLayout = (LinearLayout) parentView.findViewById(R.id.linearLayoutFWUpProgress);
                        final LinearLayout infoLayout = (LinearLayout) parentView.findViewById(R.id.linearLayoutFWUpInfo);
                        mProgressBar = (ProgressBar) parentView.findViewById(R.id.progressFWUpSelect);
                        final CustomButton btnCancelDownload = (CustomButton) parentView.findViewById(R.id.buttonFWUpSelectCancelDownload);

                        btnDownload.setEnabled(true);
                        btnDownload.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.VISIBLE);

                        btnCancelDownload.setVisibility(View.VISIBLE);
                        btnCancelDownload.setEnabled(true);

                        if (mHandler != null) {
                            Message message = Message.obtain();
                            message.what = EVENTTYPE_DOWNLOAD_START;
                            message.obj = item;
                            mHandler.sendMessage(message);
                        }

                        // URL, hash, size and folder come from the stored entry matching the
                        // camera name and short serial. If none matches, the empty defaults remain
                        // and the task returns at once on the empty URL.
                        List<FWUpInfo> fwUpdateInfoList = PhotoGateUtil.getFirmwareUpdateInfo();

                        long trgSize = 0;
                        String strURL = "";
                        String strSHA256 = "";
                        String strSaveDir = "";
                        for (int i = 0; i < fwUpdateInfoList.size(); i++) {
                            FWUpInfo fwInfo = fwUpdateInfoList.get(i);
                            if (item.getFWUpInfo().strCameraName.equals(fwInfo.strCameraName) && item.getFWUpInfo().strShortSerialNumber.equals(fwInfo.strShortSerialNumber)) {
                                strURL = fwInfo.strURL;
                                strSHA256 = fwInfo.strSHA256;
                                strSaveDir = fwUpdateInfoList.get(i).strSaveDir;
                                // A missing folder gets a new path from createDownloadDir, which
                                // is written back to the entry and saved below by
                                // setFirmwareUpdateInfo.
                                if (strSaveDir == null || strSaveDir.length() == 0) {
                                    strSaveDir = PhotoGateUtil.createDownloadDir();
                                    fwUpdateInfoList.get(i).strSaveDir = strSaveDir;
                                }
                                trgSize = fwInfo.lFwSize;
                                break;
                            }
                        }

                        long freeSize = PhotoGateUtil.getExteranlMemoryAvailableSize();
                        // Keeps 10 MiB of headroom: a 50 MiB file needs at least 60 MiB free, that
                        // is 62,914,560 bytes.
                        long cushionSize = 10 * 1024 * 1024;

                        // With too little space the row returns to the download button, every item
                        // loses isDownloding and the owner gets CAPACITY_ERROR. The entry list is
                        // not saved and no task starts.
                        if (freeSize < trgSize + cushionSize) {
                            btnDownload.setVisibility(View.VISIBLE);
                            infoLayout.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            btnCancelDownload.setVisibility(View.GONE);
                            mDownloading = false;
                            resetItemDownLoadState();
                            if (mHandler != null) {
                                Message message = Message.obtain();
                                message = Message.obtain();
                                message.what = EVENTTYPE_CAPACITY_ERROR;
                                mHandler.sendMessage(message);
                            }

                            PhotoGateUtil.writeLog(LOG_TAG, "空き容量不足");
                            return;
                        }

                        // The updated entry list, with any new folder path, is saved only after
                        // the space check passes.
                        PhotoGateUtil.setFirmwareUpdateInfo(fwUpdateInfoList);

                        // Maximum and progress both count bytes, starting from zero for this run.
                        mProgressBar.setMax((int)item.getFwSize());
                        mProgressBar.setProgress(0);

                        // Cleared here so a cancel left over from an earlier download does not
                        // stop this one after its first chunk.
                        bCancelDownload = false;

                        // The parameters are, in order: folder, URL, hash, size, version, product
                        // name, camera name and short serial. The task uses the first four and
                        // sends the whole array as obj with its result message.
                        new FileDownLoadTask().execute(strSaveDir, strURL, strSHA256, String.valueOf(item.getFwSize()),item.getFWUpInfo().strFwVersion,item.getFWUpInfo().strFwProductName,item.getFWUpInfo().strCameraName,item.getFWUpInfo().strShortSerialNumber);
                    }
                });
            }
        }).start();
    }

    /**
     * Only forwards the item to the owner, which handles showing the detail.
     */
    private void onClickDetail(final FWUpSelectListItem item){
        if (mHandler != null) {
            Message message = Message.obtain();
            message.what = EVENTTYPE_SHOW_DETAIL;
            message.obj = item;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Clears isDownloding on every item; it is called whenever a download ends, so getView stops
     * treating any row as downloading.
     */
    public void resetItemDownLoadState() {
        // itemをクリア
        for (FWUpSelectListItem item : mItems) {
            if (item.isDownloding) {
                item.isDownloding = false;
            }
        }
    }

    // ダウンロードファイルのSH256を検出するメソッド
    public static String calculateSHA256(File file) {
        try {
            return Utils.INSTANCE.calculateSha256(file);
        } catch (Exception e) {
            Log.e(LOG_TAG, "calculateSha256 error. " + e.getMessage());
        }

        return null;
    }

    /**
     * Runs the HTTP transfer off the main thread. Progress values are byte counts that
     * onProgressUpdate applies on the main thread, and the outcome is sent to mHandler from the
     * background thread.
     */
    private class FileDownLoadTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String strSaveDir = params[0];
            String strURL = params[1];
            String strSHA256 = params[2];
            String strLength = params[3];

            PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロード開始");

            // An empty URL means download found no matching entry; the task ends without sending
            // any message.
            if (strURL == null || strURL.length() == 0){
                return null;
            }

            try {
                File saveDir = new File(strSaveDir);
                if (!saveDir.exists()) {
                    PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロードフォルダ生成");
                    saveDir.mkdirs();
                }

                // ファイル名を取得
                int index = strURL.lastIndexOf("/");
                String strFileName = strURL.substring(index);
                String strFilePath =  strSaveDir;
                File file = new File(strFilePath, strFileName);
                long existFileLength = 0;
                // An existing partial file sets the starting offset and moves the bar to its
                // length straight away.
                if ( file.exists() ) {
                    // 既に存在しているファイルのバイト数を取得
                    existFileLength = file.length();
                    // Progress を更新
                    publishProgress((int) existFileLength);
                }

                // ファイルを作成
                file.createNewFile();

                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Requests the bytes from the existing length up to the item size; with 1,000
                // bytes on disk and a size of 5,000, the header is "bytes=1000-5000".
                String byteRange = String.format("bytes=%d-%s", existFileLength, strLength);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Range", byteRange);
                connection.connect();

                String fullPath = file.getAbsolutePath();
                FileOutputStream fos = new FileOutputStream(fullPath);

                int cnt = 0;
                byte[] temp = new byte[4096];
                DataInputStream dis = new DataInputStream(connection.getInputStream());

                // Reads 4 KiB at a time. Cancel is checked after each read, so the chunk read at
                // the moment cancel is seen is not written.
                while ((cnt = dis.read(temp)) != -1) {
                    if (bCancelDownload) {
                        break;
                    }

                    // The counter continues from existFileLength, so the bar's value includes
                    // bytes counted before this request.
                    existFileLength += (long) cnt;
                    publishProgress((int) existFileLength);
                    fos.write(temp, 0, cnt);
                }

                dis.close();
                fos.close();
                // Reached for both cancel and normal end; the IOException path below resets the
                // same state.
                mDownloading = false;
                resetItemDownLoadState();

                // Cancel deletes the partial file and its folder if that folder is then empty, and
                // sets the bar back to 0 before telling the owner.
                if (bCancelDownload) {
                    PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロードキャンセル");
                    if (file.exists()) {
                        file.delete();
                        File dir = new File(strSaveDir);
                        dir.delete();
                    }

                    publishProgress(0);

                    if (mHandler != null) {
                        Message message = Message.obtain();
                        message.what = EVENTTYPE_DOWNLOAD_CANCEL;
                        message.obj = params;
                        mHandler.sendMessage(message);
                    }
                }
                else {
                    // SHA256のチェックを行う
                      String strLocalSHA256 = calculateSHA256(file);
                      Log.d("-----------", "SHA256 : " + strLocalSHA256);

                    // Only a hash equal to the stored one counts as complete. A null or different
                    // hash deletes the file and its folder and sends DOWNLOAD_ERROR.
                    if (strLocalSHA256 != null && strLocalSHA256.equals(strSHA256)) {
                        PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロード完了");
                        if (mHandler != null) {
                            Message message = Message.obtain();
                            message.what = EVENTTYPE_DOWNLOAD_COMPLETE;
                            message.obj = params;
                            mHandler.sendMessage(message);
                        }
                    }
                    else {
                        PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロードファイル[SHA256チェックエラー]");
                        if (file.exists()) {
                            file.delete();
                            File dir = new File(strSaveDir);
                            dir.delete();
                        }

                        if (mHandler != null) {
                            Message message = Message.obtain();
                            message.what = EVENTTYPE_DOWNLOAD_ERROR;
                            message.obj = params;
                            mHandler.sendMessage(message);
                        }
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                PhotoGateUtil.writeLog(LOG_TAG,"ファームウェアダウンロード失敗");
                // The flags are reset inside the handler check, together with sending
                // DOWNLOAD_ERROR with the task parameters.
                if (mHandler != null) {
                    mDownloading = false;
                    resetItemDownLoadState();
                    Message message = Message.obtain();
                    message.what = EVENTTYPE_DOWNLOAD_ERROR;
                    message.obj = params;
                    mHandler.sendMessage(message);
                }

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread and writes to whichever bar mProgressBar points at now,
            // which getView may have moved to another row view.
            mProgressBar.setProgress(progress[0]);
        }
    }

    /**
     * Only sets the shared cancel flag and disables the button; the running task stops at its next
     * read. Here the button is looked up one parent up, unlike the two levels used in
     * onClickDownload.
     */
    private void onClickCancelDownload(final CustomButton btn, final FWUpSelectListItem item) {
        final View parentView = (View) btn.getParent();
        CustomButton btnCancel = (CustomButton)parentView.findViewById(R.id.buttonFWUpSelectCancelDownload);
        bCancelDownload = true;
        btnCancel.setEnabled(false);
    }

    /**
     * onClicked drops repeated presses until the worker thread has sent FW_UPDATE.
     */
    private void onClickUpdate(final FWUpSelectListItem item) {
        if (onClicked) {
            return;
        }

        onClicked = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // If the server says the update no longer applies, the stored entry and its folder
                // are removed and no message is sent.
                if(!AWSUtil.checkUpdatable(item.m_strConnectedProductName, item.m_strConnectedFwVersion)) {
                    // 最新のサーバーと比較して、既に適用済の場合、treeからも削除する
                    removeFwUpdateInfo(item.m_strCameraName, item.m_strShortSerialNumber);
                    return;
                }

                if (mHandler != null) {
                    Message message = Message.obtain();
                    message.what = EVENTTYPE_FW_UPDATE;
                    message.obj = item;
                    mHandler.sendMessage(message);
                }

                onClicked = false;
            }
        }).start();
    }

    /**
     * Removes the first stored entry that matches the camera name and short serial, deletes its
     * saved folder through PhotoGateUtil and saves the shorter list. Any exception is logged and
     * not passed on; it is called from worker threads.
     */
    private void removeFwUpdateInfo(String cameraName, String serialNumber) {
        PhotoGateUtil.writeLog(LOG_TAG, "---> removeFwUpdateInfo() Start");
        try {
            List<FWUpInfo> fwupdateInfoList = PhotoGateUtil.getFirmwareUpdateInfo();
            // Matching uses the entry returned here, so nothing is removed when PhotoGateUtil has
            // no entry for this camera name and serial pair.
            FWUpInfo targetInfo = PhotoGateUtil.getFWUpInfo(cameraName, serialNumber);

            if(fwupdateInfoList != null && targetInfo != null) {
                int targetIndex = -1;
                for (int index = 0; index < fwupdateInfoList.size(); index++) {
                    FWUpInfo info = fwupdateInfoList.get(index);

                    if(info.strCameraName.equals(targetInfo.strCameraName) && info.strShortSerialNumber.equals(targetInfo.strShortSerialNumber)) {
                        targetIndex = index;
                        break;
                    }
                }

                if(targetIndex >= 0) {
                    fwupdateInfoList.remove(targetIndex);
                    PhotoGateUtil.removeFWUpSavedDir(targetInfo);
                    PhotoGateUtil.setFirmwareUpdateInfo(fwupdateInfoList);
                    if (fwupdateInfoList.size() == 0) {
                        //１個以上データがある時は、処理しない。
                        PhotoGateUtil.setIsNewFwExist(false);
                    }
                }
            }
        } catch (Exception e){
            PhotoGateUtil.writeLog(LOG_TAG, "Error removeFwUpdateInfo().");
            e.printStackTrace();
        }
        PhotoGateUtil.writeLog(LOG_TAG, "<--- removeFwUpdateInfo() End");
    }
}
