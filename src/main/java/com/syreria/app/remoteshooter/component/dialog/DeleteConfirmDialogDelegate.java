/*
 * Callbacks a DeleteConfirmDialogManager invokes after dismissing its dialog, each passing the
 * button that was tapped.
 */
package com.syreria.app.remoteshooter.component.dialog;

import com.syreria.app.remoteshooter.component.CustomButton;

/**
 * 「接続済みカメラ削除」ポップアップ上ボタン押下通知
 */
public interface DeleteConfirmDialogDelegate {
    void doExec(CustomButton clickedButton);
    void doCancel(CustomButton clickedButton);
    void doOpenSetting(CustomButton clickedButton);
}
