/*
 * Shows the album's images and videos full screen in a swipeable pager. It opens at the page named
 * in the launching intent and hands the current page back to the caller when the user goes back.
 * The selection lives in the checked list held by SectionInfoManager.getShared(): check boxes in
 * the pager add and remove items, and the share view turns that list into share intents, either
 * for the system chooser or for a single-image hand-off through ShareUtils. mActionMode works as a
 * busy flag. Each share path sets it before starting, and it returns to NONE after a dialog button
 * or 500 ms after an activity starts. A broadcast receiver registered between onStart and onStop
 * watches transfer and AP state messages; when one arrives while the screen is idle and auto
 * receive is on, it empties the pager and leaves the screen.
 */
package com.syreria.app.remoteshooter.component.album.pager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syreria.app.photo_receiver.ControlFFIR;
import com.syreria.app.remoteshooter.BTManagerReceiver;
import com.syreria.app.remoteshooter.CameraViewerZoomViewPager;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.ShareUtils;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.album.AlbumActivity;
import com.syreria.app.remoteshooter.component.album.ImageInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfo;
import com.syreria.app.remoteshooter.component.album.SectionInfoManager;
import com.syreria.app.remoteshooter.component.album.ShareView;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialog;
import com.syreria.app.remoteshooter.component.popup_dialog.PopupDialogActionInfo;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The launching intent carries the start page, a content point and the share and camera mode
 * flags. The anonymous callbacks below read and write the activity's fields through
 * AlbumPagerActivity.this.
 */
public class AlbumPagerActivity extends AppCompatActivity {
    private static final String LOG_TAG = "AlbumPagerActivity";
    /**
     * These keys match the literal strings that onCreate reads and didClickBack writes.
     */
    public static final String PARAM_KEY_CAMERA_FUNCTION_MODE = "cameraFunctionMode";
    public static final String PARAM_KEY_CONTENT_X = "contentX";
    public static final String PARAM_KEY_CONTENT_Y = "contentY";
    public static final String PARAM_KEY_CURRENT_PAGE = "currentPage";
    public static final String PARAM_KEY_RECEIVED_RESERVED_PHOTORECEIVER_NOTIFY = "receivedReservedPhotoReceiver";
    public static final String PARAM_KEY_USE_SHARE = "userShare";
    /**
     * NONE means idle. The share handlers refuse to run unless the flag is NONE, and the broadcast
     * handler leaves the screen only when it is NONE, so an incoming transfer does not cut into a
     * share in progress.
     */
    private AlbumActivity.ACTION_MODE mActionMode;
    private BTManagerReceiver mBTManagerReceiver;
    /**
     * Flat list of every item in pager order: page n shows mImageInfos.get(n), and the title date
     * is read from the same index.
     */
    private List<ImageInfo> mImageInfos;
    private AlbumPagerAdaper mPagerAdapter;
    private ScreenTitle mScreenTitle;
    private SectionInfoManager mSectionInfoManager;
    /**
     * The same items grouped by section; onCheckClick finds items through section and image
     * indices into this list, not through the flat list.
     */
    private List<SectionInfo> mSectionInfos;
    private ShareView mShareView;
    private CameraViewerZoomViewPager mViewPager;
    /**
     * Set once, when the broadcast handler leaves the screen. After that it blocks further
     * handling, and it is returned to the caller under the receivedReservedPhotoReceiver key.
     */
    private boolean bReceivedReservedPhotoReceiver = false;
    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {

        @Override
        public void didClickBack() {
            int page = AlbumPagerActivity.this.mViewPager.getCurrentItem();
            Intent data = new Intent();
            data.putExtra("currentPage", page);
            data.putExtra("receivedReservedPhotoReceiver", AlbumPagerActivity.this.bReceivedReservedPhotoReceiver);
            AlbumPagerActivity.this.setResult(-1, data);
            AlbumPagerActivity.this.finish();
            // From API 34, overrideActivityTransition with 1 (OVERRIDE_TRANSITION_CLOSE) sets the
            // closing animation; older versions call overridePendingTransition right after finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AlbumPagerActivity.this.overrideActivityTransition(1, R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
            } else {
                AlbumPagerActivity.this.overridePendingTransition(R.anim.fade_in_start_left_anim, R.anim.fade_in_end_right_anim);
            }
        }
    };
    private AlbumPagerAdaper.AlbumPagerAdapterCallback mPagerAdapterCallback = new AlbumPagerAdaper.AlbumPagerAdapterCallback() {

        @Override
        public void onCheckClick(int sectionIndex, int imageIndex, boolean isChecked) {
            ImageInfo imageInfo = ((SectionInfo) AlbumPagerActivity.this.mSectionInfos.get(sectionIndex)).imageInfos.get(imageIndex);
            imageInfo.checked = isChecked;
            if (isChecked) {
                AlbumPagerActivity.this.mSectionInfoManager.checkedImageInfo.add(imageInfo);
            } else {
                AlbumPagerActivity.this.mSectionInfoManager.checkedImageInfo.remove(imageInfo);
            }
            AlbumPagerActivity.this.updateShareButtonState();
        }

        @Override
        public void onEnd() {
            AlbumPagerActivity.this.mScreenTitleDelegate.didClickBack();
        }
    };
    private ShareView.ShareViewCallback mShareViewCallback = new ShareView.ShareViewCallback() {

        @Override
        public void onClick() {
            if (AlbumPagerActivity.this.mActionMode != AlbumActivity.ACTION_MODE.ACTION_MODE_NONE) {
                PhotoGateUtil.writeLog(AlbumPagerActivity.LOG_TAG, "Stop Move AlbumPagerActivity. Interrupt by Screen Moving.");
                return;
            }
            AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_SHARE;
            List<Uri> imageUris = new ArrayList<>();
            List<Uri> videoUris = new ArrayList<>();
            // Sizes are summed while the items are split into images and videos. As soon as the
            // running total reaches 209715200, the share stops with the limit dialog, and items
            // not yet visited are never examined.
            int totalFileSize = 0;
            for (ImageInfo imageInfo : AlbumPagerActivity.this.mSectionInfoManager.checkedImageInfo) {
                if (imageInfo.isVideo) {
                    videoUris.add(imageInfo.imageUri);
                } else {
                    imageUris.add(imageInfo.imageUri);
                }
                totalFileSize += imageInfo.size;
                if (totalFileSize >= 209715200) {
                    showErrorDialog();
                    return;
                }
            }
            if (PhotoGateUtil.isOverQ()) {
                String actionStr = "android.intent.action.SEND_MULTIPLE";
                String MIMEType = "*/*";
                List<Uri> uris = null;
                if (videoUris.size() == 0) {
                    if (imageUris.size() != 1) {
                        actionStr = "android.intent.action.SEND_MULTIPLE";
                    } else {
                        actionStr = "android.intent.action.SEND";
                    }
                    uris = new ArrayList(imageUris);
                    MIMEType = "image/*";
                } else if (imageUris.size() != 0) {
                    uris = new ArrayList(imageUris);
                    uris.addAll(videoUris);
                } else {
                    actionStr = videoUris.size() == 1 ? "android.intent.action.SEND" : "android.intent.action.SEND_MULTIPLE";
                    uris = new ArrayList(videoUris);
                    MIMEType = "video/*";
                }
                Intent sendFileIntent = new Intent(actionStr);
                // SEND takes one Uri under EXTRA_STREAM and SEND_MULTIPLE takes an ArrayList, so
                // the form of the extra follows the size of the list.
                if (uris.size() == 1) {
                    sendFileIntent.putExtra("android.intent.extra.STREAM", uris.get(0));
                } else {
                    sendFileIntent.putExtra("android.intent.extra.STREAM", (ArrayList) uris);
                }
                sendFileIntent.setType(MIMEType);
                Intent chooser = Intent.createChooser(sendFileIntent, "");
                AlbumPagerActivity.this.requestStartActivity(chooser);
            } else {
                // Older versions build one explicit intent per app instead. Each map is keyed by
                // the app's visible label, so entries come out sorted by label, and a later app
                // with the same label replaces an earlier one.
                PackageManager packageManager = AlbumPagerActivity.this.getPackageManager();
                Map<String, Intent> mapImages = new TreeMap<>();
                Map<String, Intent> mapVideos = new TreeMap<>();
                String actionStr2 = "android.intent.action.SEND_MULTIPLE";
                if (imageUris.size() > 0) {
                    Intent intent = new Intent(actionStr2);
                    intent.setType("image/*");
                    for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                        Intent share = new Intent();
                        share.setAction(actionStr2);
                        share.setType("image/*");
                        share.putExtra("android.intent.extra.STREAM", (ArrayList) imageUris);
                        share.setPackage(info.activityInfo.packageName);
                        share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        share.putExtra("android.intent.extra.STREAM", (ArrayList) imageUris);
                        mapImages.put(info.loadLabel(packageManager).toString(), share);
                    }
                }
                if (videoUris.size() > 0) {
                    Intent intent2 = new Intent(actionStr2);
                    intent2.setType("video/*");
                    for (ResolveInfo info2 : packageManager.queryIntentActivities(intent2, 0)) {
                        Intent share2 = new Intent();
                        share2.setAction(actionStr2);
                        share2.setType("video/*");
                        share2.putExtra("android.intent.extra.STREAM", (ArrayList) videoUris);
                        share2.setPackage(info2.activityInfo.packageName);
                        share2.setClassName(info2.activityInfo.packageName, info2.activityInfo.name);
                        mapVideos.put(info2.loadLabel(packageManager).toString(), share2);
                    }
                }
                if (imageUris.size() == 1 && videoUris.size() == 0) {
                    Intent intent3 = new Intent("android.intent.action.SEND");
                    intent3.setType("image/*");
                    for (ResolveInfo info3 : packageManager.queryIntentActivities(intent3, 0)) {
                        Intent shareImage = mapImages.get(info3.activityInfo.packageName);
                        if (shareImage == null) {
                            shareImage = new Intent();
                            shareImage.setAction("android.intent.action.SEND");
                            shareImage.setType("image/*");
                            shareImage.putExtra("android.intent.extra.STREAM", imageUris.get(0));
                            shareImage.setPackage(info3.activityInfo.packageName);
                            shareImage.setClassName(info3.activityInfo.packageName, info3.activityInfo.name);
                            mapImages.put(info3.loadLabel(packageManager).toString(), shareImage);
                        }
                    }
                }
                // The same single-item case for one video and no image, filling mapVideos.
                if (videoUris.size() == 1 && imageUris.size() == 0) {
                    Intent intent4 = new Intent("android.intent.action.SEND");
                    intent4.setType("video/*");
                    for (ResolveInfo info4 : packageManager.queryIntentActivities(intent4, 0)) {
                        Intent shareVideo = mapVideos.get(info4.activityInfo.packageName);
                        if (shareVideo == null) {
                            shareVideo = new Intent();
                            shareVideo.setAction("android.intent.action.SEND");
                            shareVideo.setType("video/*");
                            shareVideo.putExtra("android.intent.extra.STREAM", videoUris.get(0));
                            shareVideo.setPackage(info4.activityInfo.packageName);
                            shareVideo.setClassName(info4.activityInfo.packageName, info4.activityInfo.name);
                            mapVideos.put(info4.loadLabel(packageManager).toString(), shareVideo);
                        }
                    }
                }
                // Picks the per-app map and the base action from the mix: images only use
                // mapImages, videos only use mapVideos, and a mixed selection uses the overlap
                // built below.
                boolean existVideoFile = false;
                boolean existImageFile = false;
                String actionStr3 = "android.intent.action.SEND_MULTIPLE";
                Map<String, Intent> mapIntent = new TreeMap<>();
                if (videoUris.size() == 0) {
                    existImageFile = true;
                    actionStr3 = imageUris.size() == 1 ? "android.intent.action.SEND" : "android.intent.action.SEND_MULTIPLE";
                    mapIntent = mapImages;
                } else if (imageUris.size() == 0) {
                    existVideoFile = true;
                    actionStr3 = videoUris.size() == 1 ? "android.intent.action.SEND" : "android.intent.action.SEND_MULTIPLE";
                    mapIntent = mapVideos;
                } else {
                    // Mixed selection: keep only apps that can receive both images and videos
                    List<Uri> uris2 = new ArrayList<>(imageUris);
                    uris2.addAll(videoUris);
                    for (String videoNameKey : mapImages.keySet()) {
                        Intent videoIntent = mapVideos.get(videoNameKey);
                        if (videoIntent != null) {
                            videoIntent.setType("*/*");
                            videoIntent.putExtra("android.intent.extra.STREAM", (ArrayList) uris2);
                            mapIntent.put(videoNameKey, videoIntent);
                        }
                    }
                }
                // Before Marshmallow the per-app map is not used. A single implicit intent with
                // the chosen action, type and stream goes straight to startActivity, and a failure
                // to start is logged and shown in the limit dialog, whose OK resets mActionMode.
                if (!PhotoGateUtil.isOverMarshmarrow()) {
                    try {
                        Intent shareIntent = new Intent(actionStr3);
                        if (existImageFile) {
                            shareIntent.setType("image/*");
                            if (actionStr3.equals("android.intent.action.SEND")) {
                                shareIntent.putExtra("android.intent.extra.STREAM", imageUris.get(0));
                            } else {
                                shareIntent.putExtra("android.intent.extra.STREAM", (ArrayList) imageUris);
                            }
                        } else if (existVideoFile) {
                            shareIntent.setType("video/*");
                            if (actionStr3.equals("android.intent.action.SEND")) {
                                shareIntent.putExtra("android.intent.extra.STREAM", videoUris.get(0));
                            } else {
                                shareIntent.putExtra("android.intent.extra.STREAM", (ArrayList) videoUris);
                            }
                        } else {
                            shareIntent.setType("*/*");
                            List<Uri> uris3 = new ArrayList<>(imageUris);
                            uris3.addAll(videoUris);
                            shareIntent.putExtra("android.intent.extra.STREAM", (ArrayList) uris3);
                        }
                        AlbumPagerActivity.this.requestStartActivity(shareIntent);
                    } catch (Exception e2) {
                        PhotoGateUtil.writeLog(AlbumPagerActivity.LOG_TAG, "share failed.", e2, true);
                        showErrorDialog();
                    }
                } else {
                    // From Marshmallow on, the chooser wraps a bare intent that has only the
                    // action, so the files travel in the per-app intents passed as
                    // EXTRA_INITIAL_INTENTS.
                    List<Intent> targetShareIntents = new ArrayList<>(mapIntent.values());
                    Intent chooserIntent = Intent.createChooser(new Intent(actionStr3), "");
                    chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) targetShareIntents.toArray(new Parcelable[0]));
                    try {
                        AlbumPagerActivity.this.requestStartActivity(chooserIntent);
                    } catch (Exception e3) {
                        PhotoGateUtil.writeLog(AlbumPagerActivity.LOG_TAG, "share failed.", e3, true);
                        showErrorDialog();
                    }
                }
            }
        }

        // Shows the limit message. Its OK button re-evaluates the share button and clears
        // mActionMode, returning to idle after the limit is hit or a start fails.
        private void showErrorDialog() {
            PopupDialog popupDialog = new PopupDialog();
            popupDialog.setMessageId(R.string.CAMERAVIEWER_TOAST_LIMIT);
            popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

                @Override
                public void onClick() {
                    AlbumPagerActivity.this.updateShareButtonState();
                    AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
                }
            }));
            popupDialog.show(AlbumPagerActivity.this.getSupportFragmentManager(), "");
        }

        // The same dialog with a message chosen by the caller, used by the single-image checks
        // below.
        private void showErrorDialog(int resourceId) {
            PopupDialog popupDialog = new PopupDialog();
            popupDialog.setMessageId(resourceId);
            popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

                @Override
                public void onClick() {
                    AlbumPagerActivity.this.updateShareButtonState();
                    AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
                }
            }));
            popupDialog.show(AlbumPagerActivity.this.getSupportFragmentManager(), "");
        }

        @Override
        public void onClickShareInstaxMiniLinkAppButton() {
            if (AlbumPagerActivity.this.mActionMode != AlbumActivity.ACTION_MODE.ACTION_MODE_NONE) {
                PhotoGateUtil.writeLog(AlbumPagerActivity.LOG_TAG, "Stop Move AlbumPagerActivity. Interrupt by Screen Moving.");
                return;
            }
            AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_SHARE;
            if (ShareUtils.isInstalledInstaxMiniLinkApp(AlbumPagerActivity.this.getBaseContext())) {
                List<Uri> imageUris = new ArrayList<>();
                boolean videoFile = false;
                boolean overCount = false;
                // The scan stops at the first video, or as soon as a second image is added. For
                // example, [image, image, video] stops at the second image with overCount set, and
                // a video in first place stops at once with videoFile set.
                Iterator<ImageInfo> it = AlbumPagerActivity.this.mSectionInfoManager.checkedImageInfo.iterator();
                while (true) {
                    if (it.hasNext()) {
                        ImageInfo imageInfo = it.next();
                        if (imageInfo.isVideo) {
                            videoFile = true;
                            break;
                        }
                        imageUris.add(imageInfo.imageUri);
                        if (imageUris.size() > 1) {
                            overCount = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (videoFile) {
                    showErrorDialog(R.string.M_MSG_WINDOW_PRINT_SINGLE_SELECT);
                } else if (overCount) {
                    showErrorDialog(R.string.M_MSG_WINDOW_PRINT_SINGLE_SELECT);
                } else {
                    ShareUtils.shareToInstaxMiniLinkApp(AlbumPagerActivity.this, imageUris.get(0));
                    // The busy flag is cleared 500 ms after the hand-off, the same delay
                    // requestStartActivity uses.
                    new Handler().postDelayed(new Runnable() {

                        public void run() {
                            AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
                        }
                    }, 500);
                }
            } else {
                PopupDialog popupDialog = new PopupDialog();
                popupDialog.setMessageId(R.string.M_MSG_WINDOW_LINKAPP_DOWNLOAD);
                popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.DEFAULT, R.string.COMMON_OK, new PopupDialog.PopupDialogCallback() {

                    @Override
                    public void onClick() {
                        AlbumPagerActivity.this.updateShareButtonState();
                        AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
                        ShareUtils.openPlayStoreInstaxMiniLinkApp(AlbumPagerActivity.this);
                    }
                }));
                popupDialog.addActionInfo(new PopupDialogActionInfo(CustomButton.ActionType.FLAT, R.string.M_NAME_WINDOW_CANCEL, new PopupDialog.PopupDialogCallback() {

                    @Override
                    public void onClick() {
                        AlbumPagerActivity.this.updateShareButtonState();
                        AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
                    }
                }));
                popupDialog.show(AlbumPagerActivity.this.getSupportFragmentManager(), "");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_pager);
        this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
        Intent intent = getIntent();
        int page = intent.getIntExtra("currentPage", 0);
        Point contentPoint = new Point();
        contentPoint.x = intent.getIntExtra("contentX", 0);
        contentPoint.y = intent.getIntExtra("contentY", 0);
        boolean isUsedShareFunc = intent.getBooleanExtra("userShare", false);
        boolean isCameraViewerFunc = intent.getBooleanExtra("cameraFunctionMode", false);
        this.mSectionInfoManager = SectionInfoManager.getShared();
        this.mSectionInfos = this.mSectionInfoManager.getSectionInfos();
        this.mImageInfos = this.mSectionInfoManager.getImageInfos();
        this.mScreenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
        this.mScreenTitle.setScreenTitleDelegat(this.mScreenTitleDelegate);
        this.mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_ALBUM, this.mImageInfos.get(page).createDate);
        this.mViewPager = (CameraViewerZoomViewPager) findViewById(R.id.viewPager);
        // The adapter gets the flat list, the share flag and the content point, and reports check
        // changes and onEnd back through mPagerAdapterCallback.
        this.mPagerAdapter = new AlbumPagerAdaper(this, this.mImageInfos, isUsedShareFunc, contentPoint, this.mPagerAdapterCallback);
        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setCurrentItem(page);
        // Keeping two pages alive on each side means the neighbours looked up in onPageSelected
        // usually still have views.
        this.mViewPager.setOffscreenPageLimit(2);
        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Neighbour pages are found by a view tag equal to their Integer position, and
                // their zoom is reset so that swiping back shows them unzoomed. At the first or
                // last page one lookup returns null and is skipped.
                AlbumPagerView prevPageView = (AlbumPagerView) AlbumPagerActivity.this.mViewPager.findViewWithTag(Integer.valueOf(position - 1));
                if (prevPageView != null) {
                    prevPageView.resetZoom();
                }
                AlbumPagerView nextPageView = (AlbumPagerView) AlbumPagerActivity.this.mViewPager.findViewWithTag(Integer.valueOf(position + 1));
                if (nextPageView != null) {
                    nextPageView.resetZoom();
                }
                // The title always shows the creation date of the item on the selected page.
                AlbumPagerActivity.this.mScreenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_ALBUM, AlbumPagerActivity.this.mImageInfos.get(position).createDate);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        this.mShareView = (ShareView) findViewById(R.id.shareView);
        BottomConnectView bottomConnectView = (BottomConnectView) findViewById(R.id.buttomView);
        // Share mode shows the share view, wires it to mShareViewCallback and enables it if items
        // are already checked; camera viewer mode keeps the view but hides its share button.
        // Visibility 0 is VISIBLE and 8 is GONE.
        if (isUsedShareFunc) {
            this.mShareView.setCallback(this.mShareViewCallback);
            if (this.mSectionInfoManager.checkedImageInfo.size() > 0) {
                this.mShareView.setEnabled(true);
            }
            this.mShareView.setVisibility(0);
            if (isCameraViewerFunc) {
                this.mShareView.setShareButtonVisible(false);
            }
        } else {
            this.mShareView.setVisibility(8);
        }
        // Camera viewer mode shows the bottom bar with the phone name and camera SSID; otherwise
        // the bar is hidden.
        if (isCameraViewerFunc) {
            bottomConnectView.setPhoneName(PhotoGateUtil.getName());
            bottomConnectView.setCameraSsid(PhotoGateUtil.getCameraSSID());
            bottomConnectView.setVisibility(0);
            return;
        }
        bottomConnectView.setVisibility(8);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created and registered here, and onStop unregisters it. The null check
        // stops a second registration while it is registered.
        if (this.mBTManagerReceiver == null) {
            this.mBTManagerReceiver = new BTManagerReceiver();
            this.mBTManagerReceiver.registerHandler(new BLEMessageHandler());
            IntentFilter filter = new IntentFilter();
            filter.addAction("updateAPState");
            filter.addAction("updateTransferState");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the flag RECEIVER_NOT_EXPORTED is passed, so only
                // broadcasts from this app's own package are delivered.
                registerReceiver(this.mBTManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.mBTManagerReceiver, filter);
            }
        }
        // The same ControlFFIR settings as onResume. onPause reverses both, so they hold only
        // while this screen is in front.
        ControlFFIR.GetInstance().SetServiceOnly(false);
        ControlFFIR.GetInstance().SetReservedReceive(true);
    }

    @Override
    protected void onPause() {
        // Reverses the onStart and onResume settings while another screen has focus.
        super.onPause();
        ControlFFIR.GetInstance().SetServiceOnly(true);
        ControlFFIR.GetInstance().SetReservedReceive(false);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver from onStart and clears the field, so the next onStart builds
        // and registers a new one.
        super.onStop();
        unregisterReceiver(this.mBTManagerReceiver);
        this.mBTManagerReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ControlFFIR.GetInstance().SetServiceOnly(false);
        ControlFFIR.GetInstance().SetReservedReceive(true);
        // Refreshes the share button, because the checked list is shared and can change while this
        // screen is away.
        updateShareButtonState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is KEYCODE_BACK and goes through didClickBack. Every other key is also reported as
        // handled, so none of them reaches the default handling.
        if (keyCode != 4) {
            return true;
        }
        this.mScreenTitleDelegate.didClickBack();
        return true;
    }

    /**
     * Starts the activity and clears mActionMode 500 ms later, so taps in that window are dropped
     * by the busy check. If startActivity throws, the reset is never posted and the caller's catch
     * shows the error dialog instead.
     */
    private void requestStartActivity(Intent intent) {
        startActivity(intent);
        new Handler().postDelayed(new Runnable() {

            public void run() {
                AlbumPagerActivity.this.mActionMode = AlbumActivity.ACTION_MODE.ACTION_MODE_NONE;
            }
        }, 500);
    }

    /**
     * The share button is enabled exactly while the shared checked list is not empty.
     */
    private void updateShareButtonState() {
        if (this.mSectionInfoManager.checkedImageInfo.size() > 0) {
            this.mShareView.setEnabled(true);
        } else {
            this.mShareView.setEnabled(false);
        }
    }

    /**
     * Handles messages that BTManagerReceiver passes on. It is created in onStart with the
     * no-argument Handler constructor, so it runs on the main thread's looper.
     */
    class BLEMessageHandler extends Handler {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the flag is set, or while auto receive is off, every message is ignored, so the
            // leave-screen path below runs at most once per activity.
            if (AlbumPagerActivity.this.bReceivedReservedPhotoReceiver || !PhotoGateUtil.isAutoRecieve()) {
                return;
            }
            // Message 17 with TransferState 1, or message 19 with APState 3, leaves the screen,
            // but only while no share is in progress. The flag is set first, the pager is emptied,
            // and didClickBack then returns the flag to the caller.
            if (msg.what == 17) {
                if (((Bundle) msg.obj).getInt("TransferState") == 1 && AlbumPagerActivity.this.mActionMode == AlbumActivity.ACTION_MODE.ACTION_MODE_NONE) {
                    AlbumPagerActivity.this.bReceivedReservedPhotoReceiver = true;
                    AlbumPagerActivity.this.mPagerAdapter.updateData(new ArrayList(), new Point(0, 0));
                    AlbumPagerActivity.this.mPagerAdapter.notifyDataSetChanged();
                    AlbumPagerActivity.this.mScreenTitleDelegate.didClickBack();
                }
            } else if (msg.what == 19 && ((Bundle) msg.obj).getInt("APState") == 3 && AlbumPagerActivity.this.mActionMode == AlbumActivity.ACTION_MODE.ACTION_MODE_NONE) {
                AlbumPagerActivity.this.bReceivedReservedPhotoReceiver = true;
                AlbumPagerActivity.this.mPagerAdapter.updateData(new ArrayList(), new Point(0, 0));
                AlbumPagerActivity.this.mPagerAdapter.notifyDataSetChanged();
                AlbumPagerActivity.this.mScreenTitleDelegate.didClickBack();
            }
        }
    }
}
