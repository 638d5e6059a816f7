/*
 * Full-screen waiting panel that inflates its layout, starts the loading GIF, and shows the phone
 * name and camera SSID in a bottom bar. Making the view VISIBLE starts a one-shot 10 second daemon
 * Timer whose task sends EVENTTYPE_HIDE_VIEW to mHandler, and handleMessage then sets the view
 * GONE. Hiding the view any other way cancels the timer. The title bar's back action sends the
 * same message, so both paths hide the view the same way.
 */
package com.syreria.app.remoteshooter.component.connectWait;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.BottomConnectView;
import com.syreria.app.remoteshooter.component.GifView;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class BLEConnectWaitingView extends RelativeLayout implements Handler.Callback {

        private String LOG_TAG = BLEConnectWaitingView.class.getName();

    /**
     * Created in init on the constructing thread's looper, normally the UI thread, so hide
     * messages sent from the timer thread are handled where view changes are allowed.
     */
    Handler mHandler = null;
    /**
     * Message code shared by the timer task and the back delegate; handleMessage hides the view
     * only for this value.
     */
    private final int EVENTTYPE_HIDE_VIEW = 100;


    public BLEConnectWaitingView(Context context) {
        super(context);
        // loadLayout must run before init in every constructor, since init looks up the title and
        // bottom views inside the inflated layout.
        loadLayout(context);
        init();
    }

    public BLEConnectWaitingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
        init();
    }

    public BLEConnectWaitingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadLayout(context);
        init();
    }

    private void loadLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.ble_connect_waiting_view, this);
        GifView gifViewSearch = (GifView) findViewById(R.id.gifViewSearch);
        gifViewSearch.setGifId(R.raw.loading_v2);
        // post defers start() until the view is attached, instead of starting the animation inside
        // the constructor.
        gifViewSearch.post(new Runnable(){
            public void run() {
                gifViewSearch.start();
            }
        });
    }

    private void init() {
        mHandler = new Handler(this);
        ScreenTitle title = findViewById(R.id.bleWaitingTitle);
        title.setScreenTitleDelegat(new ScreenTitleDelagetAction());
        // The title has empty text in menu mode; the SSID starts empty until setSSIDName supplies
        // one.
        title.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, "");

        String username = PhotoGateUtil.getName(getContext());
        updateBottomView(username,"");
    }

    private void updateBottomView(final String username, final String ssid) {
        BottomConnectView bottomView = (BottomConnectView)findViewById(R.id.bleConnectWaitBottomView);
        bottomView.setPhoneName(username);
        bottomView.setCameraSsid(ssid);
    }

    /**
     * Re-reads the phone name on each call, so the bottom bar pairs the current name with the new
     * SSID.
     */
    public void setSSIDName(final String ssid) {
        String username = PhotoGateUtil.getName(getContext());
        updateBottomView(username,ssid);
    }

    @Override
    public boolean performClick() {
        boolean val = super.performClick();
        return val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Action 1 is MotionEvent.ACTION_UP, so a finished tap calls performClick; returning true
        // consumes every touch, so touches never reach views underneath.
        if (event.getAction() == 1) {
            performClick();
        }
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        // Example: a show at t=0 schedules the hide for t=10 s; showing again before then finds
        // mTimer set and leaves the deadline unchanged; once hidden, the timer is cancelled and
        // nulled, so the next show starts a fresh 10 s.
        super.setVisibility(visibility);
        if( visibility == VISIBLE) {
            //時間で消える
            setWaitTimer();
        } else {
            //非表示状態
            clearWaitTimer();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        PhotoGateUtil.writeLog(LOG_TAG, "Receive Event = " + msg.what);

        // setVisibility(GONE) also runs clearWaitTimer, which releases a timer that has already
        // fired so the next show can schedule again; returning false leaves the message to the
        // Handler's own handling.
        if( msg.what == EVENTTYPE_HIDE_VIEW) {
            this.setVisibility(GONE);
        }
        return false;
    }

    private Timer mTimer = null;
    private void setWaitTimer() {
        if (this.mTimer == null) {
            // Daemon thread, so a pending hide does not keep the process alive; the task only
            // sends a message, because views must not be changed from this thread.
            this.mTimer = new Timer(true);

            TimerTask task = new TimerTask() {
                @Override public void run() {
                    mHandler.sendEmptyMessage(EVENTTYPE_HIDE_VIEW);
                }
            };
            mTimer.schedule(task, 10 * 1000);
        }
    }
    private void clearWaitTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private class ScreenTitleDelagetAction extends ScreenTitleDelegate {

        @Override
        public void didClickBack() {
            //非表示にする
            BLEConnectWaitingView.this.mHandler.sendEmptyMessage(EVENTTYPE_HIDE_VIEW);
        }
    }

}
