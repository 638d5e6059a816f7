/*
 * Checks downloaded update information and shows or hides a forced-update dialog to match it.
 * updateInfoDownLoadStart fetches the info once through the AWSUtil singleton, and its completion
 * callback starts a repeating timer. A non-empty update URL then opens the dialog through
 * displayUpdateDialog, while a null or empty one closes it through closeUpdateDialog. The timer
 * repeats the same check, and stopUpdateInfoTimer ends it.
 */
package com.syreria.app.remoteshooter.common;

import android.app.Activity;

import com.syreria.app.remoteshooter.notification.AWSUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AWSから取得したアップデート情報に応じて強制アップデートダイアログを表示するActivityの基底クラス.
 */
public class BaseUpdateInfoDialogActivity extends Activity {
    /**
     * Stays null until the first completed download creates it; stopUpdateInfoTimer resets it to
     * null so a later call can build a new one.
     */
    Timer updateInfoTimer = null;

    protected boolean bShowForcedUpdateDialog = false;

    /**
      * AWSからAPK最新情報を取得し、バージョンチェックを行う.
      */
    protected void updateInfoDownLoadStart(){
        AWSUtil awsUtil;
        awsUtil = AWSUtil.GetInstance();
        awsUtil.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {
            @Override
            public void complete(Exception exception) {

                // Called on every completion whatever the exception argument, so polling begins
                // after the first response; repeat calls return early once a timer exists.
                createUpdateInfoTimer();


                String updateURL = awsUtil.getUpdateURL();
                if(updateURL==null || updateURL.isEmpty()) {
                    //強制アップデートの必要がないならダイアログを閉じる
                    closeUpdateDialog();
                }
                else {
                    //強制アップデートが必要
                    displayUpdateDialog(updateURL);
                }
            }
        });
    }

    public void createUpdateInfoTimer() {
        if (updateInfoTimer != null) {
            return;
        }

        // Daemon timer, so its thread does not keep the process alive; the task runs on that
        // thread rather than the UI thread.
        updateInfoTimer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                AWSUtil awsUtil;
                awsUtil = AWSUtil.GetInstance();
                // Skips this tick unless AWSUtil says the info must be fetched again, so a
                // 10-second period does not mean a request every 10 seconds.
                if(!awsUtil.isReacquisitionUpdateInfo()) {
                    return;
                }

                awsUtil.startDownLoadUpdateInfo(new AWSUtil.AWSUtilCallback() {
                    @Override
                    public void complete(Exception exception) {
                        AWSUtil awsUtil;
                        awsUtil = AWSUtil.GetInstance();
                        String updateURL = awsUtil.getUpdateURL();
                        if(updateURL==null || updateURL.isEmpty()) {
                            //強制アップデートの必要がないならダイアログを閉じる
                            closeUpdateDialog();
                        }
                        else {
                            //強制アップデートが必要
                            displayUpdateDialog(updateURL);
                        }
                    }
                });
            }
        };

        long delay = 10 * 1000; //ミリ秒
        long period = 10 * 1000; //ミリ秒
        // First run 10 000 ms after scheduling, then every 10 000 ms until cancelled.
        updateInfoTimer.schedule(task, delay, period);
    }

    protected void stopUpdateInfoTimer() {
        if (updateInfoTimer != null) {
            updateInfoTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so nulling it lets
            // createUpdateInfoTimer's check create a fresh one.
            updateInfoTimer = null;
        }

    }

    protected void clearUpdateInfoFinishTime() {
        AWSUtil awsUtil;
        awsUtil = AWSUtil.GetInstance();

        awsUtil.clearUpdateInfoFinishTime();
    }

    /**
     * アップデート
     * 強制アップデート表示
     */
    protected void displayUpdateDialog(String updateURL) {
        UIUtils.showForcedUpdateDialog(this, updateURL);
        bShowForcedUpdateDialog = true;
    }

    /**
     * アップデート
     * 強制アップデートダイアログを非表示
     */
    protected void closeUpdateDialog() {
        UIUtils.closeForcedUpdateDialog();
        bShowForcedUpdateDialog = false;
    }
}
