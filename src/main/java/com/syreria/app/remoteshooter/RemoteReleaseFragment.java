/*
 * Fragment for the remote shutter-release screen, which drives a connected camera through
 * BTManagerService. User gestures on the slide switch and broadcasts from the service both reach
 * the same m_Handler, and from there this fragment's handleMessage. handleMessage turns them into
 * action strings sent back to the service through startLocalService. onCreate must run first,
 * because it creates m_Handler and registers the receiver that onCreateView and end rely on. end()
 * is the only teardown path shown: it releases a held shutter, unregisters the receiver, stops the
 * session and reports to the callback.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;

import java.lang.ref.WeakReference;

/**
 * Remote Releases
 */
public class RemoteReleaseFragment extends Fragment implements Handler.Callback {

    private static final String LOG_TAG = RemoteReleaseFragment.class.getName();

    /**
     * Camera data from the "getCameraData" broadcast; its serial number decides whether a
     * disconnect broadcast concerns this camera.
     */
    private BTCameraData m_BTCameraData;

    public interface RemoteReleaseFragmentCallback {
        void onFinishRemoteRelease(boolean isBackPressed);
    }

    /**
     * Must be set through setCallback before end runs, because end calls it without a null check.
     */
    private RemoteReleaseFragmentCallback mCallback;

    private BTManagerReceiver m_BTManagerReceiver;       // Receiver

    private SlideVerticalSwitch m_SlideSwitch;  // スライドスイッチ

    private ImageView m_ImageViewBackButton;                    //戻るボタン

    /**
     * True only after a HOLD message from the switch; DOWN and UP reset it. end sends
     * "shooting_S1_S0" when it is set, so a locked shutter is released on exit.
     */
    private boolean     m_IsHold  = false;
    /**
     * Set on the first end call and never reset here, so the teardown in end runs once per
     * fragment.
     */
    private boolean     m_IsBackPressed = false;

    private static final int EVENTTYPE_REMOTE_RELEASE = 100;  //  リモートリリーズ
    /**
     * Weak reference to the host activity, used for receiver registration, service starts and
     * analytics.
     */
    private WeakReference<Activity> mParent;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_remote_release, container, false);

        // スライドスイッチ
        m_SlideSwitch = view.findViewById(R.id.btnHold);
        // m_Handler already exists here because the fragment lifecycle calls onCreate before
        // onCreateView.
        m_SlideSwitch.setHandler(m_Handler);

        final View switchBackgroundView = view.findViewById(R.id.switch_background);
        switchBackgroundView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = switchBackgroundView.getWidth();
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor("#1A1A1A"));
                // Uses a corner radius of half the width, which rounds the ends fully; for
                // example, a 120 px width gives a radius of 60. The drawable is rebuilt on every
                // layout change so it follows size changes.
                gradientDrawable.setCornerRadius(width / 2);
                switchBackgroundView.setBackground(gradientDrawable);
            }
        });

        // 戻るボタン
        m_ImageViewBackButton = view.findViewById(R.id.close_button);
        m_ImageViewBackButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
            public void onClick(View view) {
                                     end(true);
                                 }
                                });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParent = new WeakReference<>(getActivity());
        m_Handler  = new RemoteReleaseHandler(this);

        if (m_BTManagerReceiver == null) {
            m_BTManagerReceiver = new BTManagerReceiver();
        }
        // The receiver forwards the broadcasts it gets into m_Handler, so they arrive in
        // handleMessage alongside the switch events.
        m_BTManagerReceiver.registerHandler(m_Handler);     // Handler

        // Register for broadcasts from BTManagerService
        IntentFilter filter = new IntentFilter();
        filter.addAction("receiveDisconnect"); //接続中カメラ切断
        filter.addAction("receiveDisconnect_RED"); //接続中カメラ切断(レッドカメラハート反応無し)
        filter.addAction("getCameraData");   // 初期情報取得
        filter.addAction("shooting_S1_S2");   // シャッター押下
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching
            // this receiver.
            mParent.get().registerReceiver(m_BTManagerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mParent.get().registerReceiver(m_BTManagerReceiver, filter);
        }

        // The session is started before camera data is requested.
        startLocalService("remoteReleaseStart");
        // 初期情報更新
        startLocalService("getCameraData");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setCallback(RemoteReleaseFragmentCallback callback) {
        mCallback = callback;
    }

    public void end(boolean isBackPressed) {

        // ダブルタップ回避
        if(m_IsBackPressed){
            // Returning early prevents a second unregisterReceiver, which would throw for a
            // receiver that is no longer registered, and a second callback.
            return;
        }

        m_IsBackPressed = true;
        if(m_IsHold) {
            startLocalService("shooting_S1_S0");
        }

        // Unregister Receive paticular case to END RELEASE
        if (m_BTManagerReceiver != null) {
            mParent.get().unregisterReceiver(m_BTManagerReceiver);
        }
        startLocalService("remoteReleaseEnd");

        mCallback.onFinishRemoteRelease(isBackPressed);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Ends the screen only if the disconnected serial number matches the camera data
            // already received. Before the "getCameraData" message arrives, disconnects are
            // ignored.
            case 11:  //BTServiceから接続断
                PhotoGateUtil.writeLog(LOG_TAG, "BLE切断");
                // 結果取得
                Bundle bundle = (Bundle)msg.obj;
                String serialNumber = bundle.getString("SerialNumber");
                if(m_BTCameraData != null && m_BTCameraData.mSerialNumber.equals(serialNumber)) {
                    // アプリ復帰
                    end(true);
                }
                break;

            case 21:  //初期情報取得
                PhotoGateUtil.writeLog(LOG_TAG, "BLE初期情報取得");
                // A null payload keeps any earlier camera data.
                if (msg.obj != null) {
                    m_BTCameraData = (BTCameraData)msg.obj;
                }
                break;


            case 24: //シュータダウン処理のリトライアウト
            {
                // Re-enables the switch that was locked on DOWN, once the service reports the
                // retry has timed out.
                m_SlideSwitch.setmIsTouchDownEnabled(true);
                break;
            }

            case 200:  //スライドスイッチ
            {
                // arg1 is 1 for DOWN, 0 for UP and 2 for HOLD. A press of DOWN then UP sends one
                // S2 event, logged at UP. DOWN then HOLD then UP sends S2 and S2_LOCK at HOLD, and
                // nothing at UP, because m_IsHold is then true.
                if (msg.arg1 == 1) {
                    // 移動リトライ時にスイッチを操作禁止にする
                    m_SlideSwitch.setmIsTouchDownEnabled(false);
                    PhotoGateUtil.writeLog(LOG_TAG, "スライドボタン DOWN");
                    m_IsHold = false;

                    // 操作
                    startLocalService("shooting_S1_S2");
                }
                else if(msg.arg1 == 0) {
                    PhotoGateUtil.writeLog(LOG_TAG, "スライドボタン UP");

                    // グーグルアナリティクス
                    if (!m_IsHold)
                    {
                        TraceUtility.sendTraceCategoryWithEvent(mParent.get(), TraceDefinition.GACategory.REMOTE_RELEASE,
                                TraceDefinition.GAAction.REMOTE_RELEASE_S2, null);
                    }
                    m_IsHold = false;

                    // 操作
                    startLocalService("shooting_S1_S0");
                }
                else if(msg.arg1 == 2) {
                    PhotoGateUtil.writeLog(LOG_TAG, "スライドボタン HOLD");

                    // グーグルアナリティクス
                    if (!m_IsHold)
                    {
                        TraceUtility.sendTraceCategoryWithEvent(mParent.get(), TraceDefinition.GACategory.REMOTE_RELEASE,
                                TraceDefinition.GAAction.REMOTE_RELEASE_S2, null);
                        TraceUtility.sendTraceCategoryWithEvent(mParent.get(), TraceDefinition.GACategory.REMOTE_RELEASE,
                                TraceDefinition.GAAction.REMOTE_RELEASE_S2_LOCK, null);
                    }
                    // HOLD sends no service action; the shutter stays in the state DOWN requested
                    // until UP or end sends "shooting_S1_S0".
                    m_IsHold = true;
                }
                break;
            }
            case EVENTTYPE_REMOTE_RELEASE: {
                // リモートリリーズボタン
                PhotoGateUtil.writeLog(LOG_TAG, "リモートリリーズボタン");

                // グーグルアナリティクス
                TraceUtility.sendTraceCategoryWithEvent(mParent.get(), TraceDefinition.GACategory.REMOTE_RELEASE,
                        TraceDefinition.GAAction.REMOTE_RELEASE_MOVIE, null);

                // 動画
                startLocalService("movieRequest");
                break;
            }

            default:
                break;
        }

        // Every message is reported as handled, including unknown codes.
        return true;
    }

    private void startLocalService(String action) {

        // Android4.4、またはＢＬＥが対応していなければなにもしない
        if(PhotoGateUtil.isOverLollipop() && PhotoGateUtil.isBluetoothSupportedDevice(mParent.get())) {
            // Create Intent for startService
            Intent intent = new Intent(mParent.get(), BTManagerService.class);
            // The action string is the only payload, and BTManagerService chooses what to do from
            // it.
            intent.setAction(action);

            // Request start service
            mParent.get().startService(intent);
        }
    }

    /**
     * Passes messages through to the fragment's handleMessage by way of an inner Handler built
     * with the fragment as its Callback.
     */
    static class RemoteReleaseHandler extends PauseHandler {

        Handler returnHandler;
        RemoteReleaseHandler(Callback callback) {
            returnHandler = new Handler(callback);
        }
        /**
         * After clear, processMessage drops every message.
         */
        void clear() {
            if (returnHandler != null) {
                returnHandler = null;
            }
        }


        @Override
        protected final void processMessage(Message msg) {
            if (returnHandler != null) {
                Message newMsg = new Message();
                // The message is copied into a new one before sending, so the copy stays valid
                // after the original has been dispatched.
                newMsg.copyFrom(msg);
                returnHandler.sendMessage(newMsg);
            }
        }

        @Override
        protected final boolean storeMessage(Message message) {
            return true;
        }
    };
    /**
     * Shared by the slide switch and the broadcast receiver, so every event from either source
     * goes through this handler.
     */
    private RemoteReleaseHandler m_Handler;
}
