/*
 * Shows the album grid, lets the user check photos and videos, opens a full-screen pager for a
 * tapped cell, and shares the checked items to other apps or to one dedicated app. The album data
 * lives in the shared SectionInfoManager. A background task loads it while a loading dialog is
 * shown, then hands it to AlbumView. mActionMode works as a single lock: a pager move or a share
 * sets it, and a later reset frees it, so only one of them runs at a time. The reset comes from
 * the pager result, a dialog button or a 500 ms delayed runnable. While the screen is started, a
 * broadcast receiver forwards AP and transfer state messages that can close it, and the lifecycle
 * callbacks toggle two ControlFFIR flags.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.ShareUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.album.pager.AlbumPagerActivity;
import com.syreria.app.remoteshooter.component.loading.LoadingDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AlbumActivity extends AppCompatActivity {

    private static final String LOG_TAG = "AlbumActivity";
    /**
     * Request code for the pager launch, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_PAGER = 1000;

    /**
     * Which outgoing action currently holds the screen. Any value other than NONE blocks new cell
     * taps and share clicks.
     */
    public enum ACTION_MODE {
        ACTION_MODE_SCREEN_MOVE,
        ACTION_MODE_SHARE,
        ACTION_MODE_NONE,
    }

    private AlbumView mAlbumView;
    private ShareView mShareView;
    private LoadingDialog mLoadingDialog;

    private SectionInfoManager mSectionInfoManager;
    private ACTION_MODE mActionMode;

    /**
     * Shared exit path, used by the title back button, the hardware back key, the pager's result
     * flag and the BLE messages. It clears the shared manager, cancels pending image loads, then
     * finishes.
     */
    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {
        @Override
        public void didClickBack() {
            mSectionInfoManager.clear(AlbumActivity.this);
            mAlbumView.cancelAllLoadImageTask();
            finish();
        }
    };

    private BTManagerReceiver mBTManagerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album);

        mActionMode = ACTION_MODE.ACTION_MODE_NONE;

        // Passes null as the ControlFFIR handler. The events this screen reacts to arrive through
        // the broadcast receiver registered in onStart.
        ControlFFIR.GetInstance().SetHandler(null);

        mSectionInfoManager = SectionInfoManager.getShared();

        mAlbumView = this.findViewById(R.id.albumView);
        mAlbumView.setSelectable(true);
        mAlbumView.setSwitchable(true);
        mAlbumView.setCallback(mAlbumViewCallback);

        ScreenTitle screenTitle = this.findViewById(R.id.screenTitle);
        screenTitle.setScreenTitleDelegat(mScreenTitleDelegate);
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_ALBUM, getString(R.string.M_TITLE_PLAY_ALBUM));

        mShareView = this.findViewById(R.id.shareView);
        mShareView.setCallback(mShareViewCallback);

        mLoadingDialog = new LoadingDialog();
        mLoadingDialog.setUpperTextId(R.string.COMMON_PROCESSING);
        // The dialog stays up until LoadImageTask.onPostExecute dismisses it.
        mLoadingDialog.show(getSupportFragmentManager(), "");

        // Loading runs off the main thread, and AlbumView receives the manager only after it has
        // finished.
        LoadImageTask loadImageTask = new LoadImageTask();
        loadImageTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check prevents a second registration. onStop unregisters the receiver and nulls
        // the field, so the next onStart registers it afresh.
        if(mBTManagerReceiver == null)
        {
            mBTManagerReceiver = new BTManagerReceiver();
            BLEMessageHandler handler = new BLEMessageHandler();
            mBTManagerReceiver.registerHandler(handler);
            final IntentFilter filterBM = new IntentFilter();
            filterBM.addAction("updateAPState");
            filterBM.addAction("updateTransferState");
            // API 26 and above use the flag variant, which marks the receiver as not exported so
            // broadcasts from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mBTManagerReceiver, filterBM, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBTManagerReceiver, filterBM);
            }
        }

        // These two flags are set here and again in onResume.
        ControlFFIR.GetInstance().SetServiceOnly(false);

        ControlFFIR.GetInstance().SetReservedReceive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reverses the two flags that onStart and onResume set.
        ControlFFIR.GetInstance().SetServiceOnly(true);

        ControlFFIR.GetInstance().SetReservedReceive(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(mBTManagerReceiver);
        mBTManagerReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        ControlFFIR.GetInstance().SetServiceOnly(false);

        ControlFFIR.GetInstance().SetReservedReceive(true);

        updateShareButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes through the same exit path as the title button. True is returned for every
        // key, so no key event reaches the default handling, including the normal back navigation.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            mScreenTitleDelegate.didClickBack();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case REQUEST_CODE_PAGER:
                if(resultCode == RESULT_OK)
                {
                    // When the pager reports this flag, this screen exits too instead of
                    // refreshing.
                    boolean isReceivedBackcode = data.getBooleanExtra("receivedReservedPhotoReceiver", false);
                    if(isReceivedBackcode)
                    {
                        mScreenTitleDelegate.didClickBack();
                    }
                    else
                    {
                        // Otherwise the pager's flat page index is mapped back to a grid position,
                        // the grid is updated there, and the share button state is re-derived from
                        // the checked list.
                        int currentPage = data.getIntExtra("currentPage", 0);
                        int selectPosition = mSectionInfoManager.pageToPosition(currentPage);
                        mAlbumView.update(selectPosition);
                        updateShareButtonState();
                    }
                }
                // The reset runs for any result code, so cancelling the pager also frees the lock.
                mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                break;
        }
    }

    private AlbumView.AlbumViewCallback mAlbumViewCallback = new AlbumView.AlbumViewCallback() {
        @Override
        public void onSelectAll() {
            // Select-all enables sharing only if something is actually checked. With nothing
            // checked, the button keeps its current state.
            if(mSectionInfoManager.checkedImageInfo.size() > 0)
            {
                mShareView.setEnabled(true);
            }
        }

        @Override
        public void onDeselectAll() {
            mShareView.setEnabled(false);
        }

        @Override
        public void onSectionCheckClick(int section, boolean isChecked) {
            updateShareButtonState();
        }

        @Override
        public void onCellCheckClick(int section, int cell, boolean isChecked) {
            updateShareButtonState();
        }

        @Override
        public void onCellClick(int section, int cell) {
            // A share in progress, or an earlier pager launch, blocks the tap. onActivityResult
            // releases the lock.
            if(mActionMode != ACTION_MODE.ACTION_MODE_NONE)
            {
                PhotoGateUtil.writeLog(LOG_TAG, "Stop Move AlbumPagerActivity. Interrupt by Sharing.");
                return;
            }
            mActionMode = ACTION_MODE.ACTION_MODE_SCREEN_MOVE;

            // Turns section and cell into a flat page index for the pager. onActivityResult maps
            // the returned page back with pageToPosition.
            int currentPage = mSectionInfoManager.getPage(section, cell);
            Intent intent = new Intent(getApplicationContext(), AlbumPagerActivity.class);
            intent.putExtra("currentPage", currentPage);
            intent.putExtra("userShare",true);
            startActivityForResult(intent, REQUEST_CODE_PAGER);
            // API 34 and above use overrideActivityTransition, and older releases fall back to
            // overridePendingTransition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
            } else {
                overridePendingTransition(R.anim.fade_in_start_right_anim, R.anim.fade_in_end_left_anim);
            }
        }
    };

    private ShareView.ShareViewCallback mShareViewCallback = new ShareView.ShareViewCallback() {
        @Override
        public void onClick() {
            if(mActionMode != ACTION_MODE.ACTION_MODE_NONE)
            {
                PhotoGateUtil.writeLog(LOG_TAG, "Stop Move AlbumPagerActivity. Interrupt by Screen Moving.");
                return;
            }
            mActionMode = ACTION_MODE.ACTION_MODE_SHARE;

            // Splits the checked items into image and video lists while summing their sizes.
            int totalSize = 0;
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            ArrayList<Uri> videoUris = new ArrayList<Uri>();
            for(ImageInfo imageInfo : mSectionInfoManager.checkedImageInfo)
            {
                if(imageInfo.isVideo)
                {
                    videoUris.add(imageInfo.imageUri);
                }
                else
                {
                    imageUris.add(imageInfo.imageUri);
                }

                totalSize += imageInfo.size;

                // Stops at the first item that brings the running total to 200 MiB (209,715,200
                // bytes) or more. For example, items of 150 MiB and 60 MiB fail at the second one.
                // The lock stays in SHARE until the error dialog's OK resets it.
                if(totalSize >= (200 * 1024 * 1024))
                {
                    showErrorDialog();
                    return;
                }
            }

            // When isOverQ holds, a single system chooser is built from one intent, and the
            // per-app lists below are skipped.
            if(PhotoGateUtil.isOverQ())
            {
                String action = Intent.ACTION_SEND_MULTIPLE;
                String type = "*/*";
                ArrayList<Uri> uris = null;

                if(videoUris.size() == 0)
                {
                    if(imageUris.size() == 1)
                    {
                        action = Intent.ACTION_SEND;
                    }
                    else
                    {
                        action = Intent.ACTION_SEND_MULTIPLE;
                    }
                    uris = new ArrayList<Uri>(imageUris);
                    type = "image/*";
                }
                else if(imageUris.size() == 0)
                {
                    if(videoUris.size() == 1)
                    {
                        action = Intent.ACTION_SEND;
                    }
                    else
                    {
                        action = Intent.ACTION_SEND_MULTIPLE;
                    }

                    uris = new ArrayList<Uri>(videoUris);
                    type = "video/*";
                }
                else
                {
                    uris = new ArrayList<Uri>(imageUris);
                    uris.addAll(videoUris);
                }

                Intent intent = new Intent(action);
                // A single URI goes in as one Parcelable extra and several go in as an ArrayList,
                // as ACTION_SEND and ACTION_SEND_MULTIPLE respectively expect.
                if (uris.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.setType(type);

                Intent chooserIntent = Intent.createChooser(intent, "");
                // requestStartActivity frees the lock 500 ms after launching.
                requestStartActivity(chooserIntent);
                return;
            }

            PackageManager pm = getPackageManager();

            // TreeMap keyed by each app's visible label. The target list is therefore ordered by
            // label, and a later entry with the same label replaces an earlier one.
            Map<String, Intent> imageSendIntentMap = new TreeMap<String, Intent>();
            Map<String, Intent> videoSendIntentMap = new TreeMap<String, Intent>();
            if(imageUris.size() > 0)
            {
                Intent imageShareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                imageShareIntent.setType("image/*");

                List<ResolveInfo> resInfo = pm.queryIntentActivities(imageShareIntent, 0);
                for(ResolveInfo info : resInfo)
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUris);

                    intent.setPackage(info.activityInfo.packageName);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUris);
                    String label = info.loadLabel(pm).toString();
                    imageSendIntentMap.put(label, intent);
                }
            }
            if(videoUris.size() > 0)
            {
                Intent videoShareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                videoShareIntent.setType("video/*");

                List<ResolveInfo> resInfo = pm.queryIntentActivities(videoShareIntent, 0);
                for(ResolveInfo info : resInfo)
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, videoUris);

                    intent.setPackage(info.activityInfo.packageName);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    String label = info.loadLabel(pm).toString();
                    videoSendIntentMap.put(label, intent);
                }
            }

            // With exactly one image and no video, a single-item ACTION_SEND intent is also added,
            // under its label, for activities that handle one image.
            if(imageUris.size() == 1 && videoUris.size() == 0)
            {
                Intent singleImageShareIntent = new Intent(Intent.ACTION_SEND);
                singleImageShareIntent.setType("image/*");

                List<ResolveInfo> resInfo = pm.queryIntentActivities(singleImageShareIntent, 0);
                for(ResolveInfo info : resInfo)
                {
                    String label = info.activityInfo.packageName;
                    Intent imageIntent = imageSendIntentMap.get(label);
                    if(imageIntent != null)
                    {
                        continue;
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));

                    intent.setPackage(info.activityInfo.packageName);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    label = info.loadLabel(pm).toString();
                    imageSendIntentMap.put(label, intent);
                }
            }

            // Video counterpart of the single-image pass, used when exactly one video and no image
            // is checked.
            if(videoUris.size() == 1 && imageUris.size() == 0)
            {
                Intent singleVideohareIntent = new Intent(Intent.ACTION_SEND);
                singleVideohareIntent.setType("video/*");

                List<ResolveInfo> resInfo = pm.queryIntentActivities(singleVideohareIntent, 0);
                for(ResolveInfo info : resInfo)
                {
                    String label = info.activityInfo.packageName;
                    Intent videoIntent = videoSendIntentMap.get(label);
                    if(videoIntent != null)
                    {
                        continue;
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));

                    intent.setPackage(info.activityInfo.packageName);
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    label = info.loadLabel(pm).toString();
                    videoSendIntentMap.put(label, intent);
                }
            }

            // Picks the chooser action and the map to show: the image map, the video map, or, for
            // a mixed selection, only the labels found in both maps.
            String action = Intent.ACTION_SEND_MULTIPLE;
            boolean shareImageOnly = false;
            boolean shareVideoOnly = false;
            Map<String, Intent> intentMap = new TreeMap<String, Intent>();
            if(videoUris.size() == 0)
            {
                // share image only
                if(imageUris.size() == 1)
                {
                    action = Intent.ACTION_SEND;
                }
                intentMap = imageSendIntentMap;
                shareImageOnly = true;
            }
            else if(imageUris.size() == 0)
            {
                // share video only
                if(videoUris.size() == 1)
                {
                    action = Intent.ACTION_SEND;
                }
                intentMap = videoSendIntentMap;
                shareVideoOnly = true;
            }
            else
            {
                // share images and videos
                ArrayList<Uri> allUris = new ArrayList<Uri>(imageUris);
                allUris.addAll(videoUris);
                for(String label : imageSendIntentMap.keySet())
                {
                    Intent mixedIntent = videoSendIntentMap.get(label);
                    if (mixedIntent != null) {
                        mixedIntent.setType("*/*");
                        mixedIntent.putExtra(Intent.EXTRA_STREAM, allUris);
                        intentMap.put(label, mixedIntent);
                    }
                }
            }

            // Without the Marshmallow check passing, start the share intent directly.
            if (PhotoGateUtil.isOverMarshmarrow() == false) {
                try {
                    // This path builds one implicit intent from the flags above and does not use
                    // intentMap.
                    Intent shareIntent = new Intent(action);
                    if (shareImageOnly) {
                        shareIntent.setType("image/*");
                        if (action.equals(Intent.ACTION_SEND)) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
                        }
                    } else if (shareVideoOnly) {
                        shareIntent.setType("video/*");
                        if (action.equals(Intent.ACTION_SEND)) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUris);
                        }
                    } else {
                        shareIntent.setType("*/*");
                        ArrayList<Uri> allUris = new ArrayList<Uri>(imageUris);
                        allUris.addAll(videoUris);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, allUris);
                    }
                    requestStartActivity(shareIntent);
                } catch (Exception e) {
                    // Any exception from building or starting the intent, such as no matching
                    // activity, is logged and shown as the same error dialog as the size check,
                    // whose OK also frees the lock.
                    PhotoGateUtil.writeLog(LOG_TAG, "share failed.", e, true);
                    showErrorDialog();
                }
                return;
            }

            // The chooser wraps a bare intent with no type or data. The prepared explicit intents
            // are offered as EXTRA_INITIAL_INTENTS, in the TreeMap's label order.
            Intent title = new Intent(action);
            title = Intent.createChooser(title, "");
            ArrayList<Intent> values = new ArrayList<Intent>(intentMap.values());
            title.putExtra(Intent.EXTRA_INITIAL_INTENTS, values.toArray(new Parcelable[]{}));
            try
            {
                requestStartActivity(title);
            }
            catch (Exception e)
            {
                PhotoGateUtil.writeLog(LOG_TAG, "share failed.", e, true);
                showErrorDialog();
            }
        }

        // Only the dialog's OK frees the lock, so sharing stays blocked while the dialog is shown.
        private void showErrorDialog()
        {
            PopupDialog popupDialog = new PopupDialog();
            popupDialog.setMessageId(R.string.CAMERAVIEWER_TOAST_LIMIT);
            popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
                @Override
                public void onClick() {
                    mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                }
            }));
            popupDialog.show(getSupportFragmentManager(), "");
        }

        // Variant with a chosen message that also refreshes the share button before freeing the
        // lock.
        private void showErrorDialog(int messageId)
        {
            PopupDialog popupDialog = new PopupDialog();
            popupDialog.setMessageId(messageId);
            popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
                @Override
                public void onClick() {
                    updateShareButtonState();
                    mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                }
            }));
            popupDialog.show(getSupportFragmentManager(), "");
        }

        @Override
        public void onClickShareInstaxMiniLinkAppButton() {
            if(mActionMode != ACTION_MODE.ACTION_MODE_NONE)
            {
                PhotoGateUtil.writeLog(LOG_TAG, "Stop Move AlbumPagerActivity. Interrupt by Screen Moving.");
                return;
            }
            mActionMode = ACTION_MODE.ACTION_MODE_SHARE;

            // This path accepts exactly one photo. The scan stops early at the first video or at
            // the second image.
            if(ShareUtils.isInstalledInstaxMiniLinkApp(getBaseContext()) == true)
            {
                boolean videoExistence = false;
                boolean multiExistence = false;
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                Iterator<ImageInfo> iterator = mSectionInfoManager.checkedImageInfo.iterator();

                while(iterator.hasNext())
                {
                    ImageInfo imageInfo = iterator.next();
                    if(imageInfo.isVideo)
                    {
                        videoExistence = true;
                        break;
                    }
                    else
                    {
                        imageUris.add(imageInfo.imageUri);

                        if(imageUris.size() > 1)
                        {
                            multiExistence = true;
                            break;
                        }
                    }
                }

                // Both cases show the same single-select message and return before
                // imageUris.get(0) is reached.
                if(videoExistence)
                {
                    showErrorDialog(R.string.M_MSG_WINDOW_PRINT_SINGLE_SELECT);
                    return;
                }
                if(multiExistence)
                {
                    showErrorDialog(R.string.M_MSG_WINDOW_PRINT_SINGLE_SELECT);
                    return;
                }

                ShareUtils.shareToInstaxMiniLinkApp(AlbumActivity.this, imageUris.get(0));
                // The lock is freed 500 ms after the hand-over, as in requestStartActivity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                    }
                }, 500);
            }
            else
            {
                // App not installed: OK frees the lock and opens its store page, while Cancel only
                // frees the lock.
                PopupDialog popupDialog = new PopupDialog();
                popupDialog.setMessageId(R.string.M_MSG_WINDOW_LINKAPP_DOWNLOAD);
                popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        updateShareButtonState();
                        mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                        ShareUtils.openPlayStoreInstaxMiniLinkApp(AlbumActivity.this);
                    }
                }));
                popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, new PopupDialog.PopupDialogCallback() {
                    @Override
                    public void onClick() {
                        updateShareButtonState();
                        mActionMode = ACTION_MODE.ACTION_MODE_NONE;
                    }
                }));
                popupDialog.show(getSupportFragmentManager(), "");
            }
        }
    };

    /**
     * Starts the intent and frees the lock half a second later instead of on return. A quick
     * second tap during the transition is therefore still rejected.
     */
    private void requestStartActivity(Intent intent)
    {
        startActivity(intent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionMode = ACTION_MODE.ACTION_MODE_NONE;
            }
        }, 500);
    }

    private void updateShareButtonState()
    {
        // The share button is enabled exactly when at least one item is checked.
        if(mSectionInfoManager.checkedImageInfo.size() > 0)
        {
            mShareView.setEnabled(true);
        }
        else
        {
            mShareView.setEnabled(false);
        }
    }

    private class LoadImageTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Calls init on a worker thread. The result is always true, so onPostExecute does not
            // branch on it.
            mSectionInfoManager.init(AlbumActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Back on the main thread: hides the loading dialog, gives AlbumView the loaded
            // manager and shows the grid from position 0.
            mLoadingDialog.dismiss();
            mAlbumView.setSectionInfoManager(mSectionInfoManager);
            mAlbumView.update(0);
        }
    }

    class BLEMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is ignored unless isAutoRecieve returns true.
            if (PhotoGateUtil.isAutoRecieve() == false) {
                return;
            }
            switch (msg.what) {
                // AP state update
                case 19:
                {
                    // msg.obj must be a Bundle. The screen exits only when no pager move or share
                    // is in progress and APState equals 3.
                    int apState = ((Bundle) msg.obj).getInt("APState");
                    if (mActionMode == ACTION_MODE.ACTION_MODE_NONE && apState == 3) {
                        mScreenTitleDelegate.didClickBack();
                    }
                }
                break;

                // transfer state update
                case 17:
                {
                    // Same rule as the AP case: the screen exits when the lock is free and
                    // TransferState equals 1.
                    int tranferState = ((Bundle) msg.obj).getInt("TransferState");
                    if (mActionMode == ACTION_MODE.ACTION_MODE_NONE && tranferState == 1) {
                        mScreenTitleDelegate.didClickBack();
                    }
                }
                break;

                default:
                    break;
            }
        }
    }
}
