/*
 * Shows a modal popup as a DialogFragment. Callers set a title, a message, an optional list and
 * action buttons on the fragment, and onCreateDialog copies that stored state into a new
 * PopupDialogView inside a title-less, transparent Dialog. The title and message setters also
 * update the view once it exists, but the list and the actions are read only when the dialog is
 * built. show closes any PopupDialog already in the FragmentManager before adding this one, and
 * both showing and dismissing tolerate an already saved instance state.
 */
package com.syreria.app.remoteshooter.component.popup_dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;

import java.util.ArrayList;
import java.util.List;

public class PopupDialog extends DialogFragment {
    private final String LOG_TAG = "PopupDialog";

    private String mTitle;
    private Integer mTitleId;
    private String mMessage;
    private Integer mMessageId;
    private List<CustomListInfo> mListInfos;
    /**
     * List height in dp; PopupDialogView multiplies it by the screen density.
     */
    private int mListHeight;
    /**
     * Actions whose buttons run their callback and then close the dialog.
     */
    private List<PopupDialogActionInfo> mActionInfos = new ArrayList<>();
    /**
     * Actions whose buttons run their callback and leave the dialog open.
     */
    private List<PopupDialogActionInfo> mActionInfoNoDismisses = new ArrayList<>();

    // Viewインスタンス
    private PopupDialogView mView;

    /**
     * コールバック
     */
    public interface PopupDialogCallback {
        /**
         * ボタン押下
         */
        void onClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // View初期化
        mView = new PopupDialogView(getActivity(), dialog);

        // メンバ変数から各項目へ値設定
        if (this.mTitleId != null) {
            // The ID is applied before the string, so when both are set the string's text is
            // shown; the message follows the same rule.
            mView.setTitleId(mTitleId);
        }
        if (this.mTitle != null) {
            mView.setTitle(mTitle);
        }
        if (this.mMessageId != null) {
            mView.setMessageId(mMessageId);
        }
        if (this.mMessage != null) {
            mView.setMessage(mMessage);
        }
        if (mListInfos != null) {
            mView.setListInfo(mListInfos, mListHeight);
        }
        // All closing actions are added before all non-closing ones, and that becomes their order
        // on screen however the add calls were interleaved. The view numbers the actions in this
        // order.
        for (PopupDialogActionInfo info : mActionInfos) {
            mView.addActionInfo(info);
        }
        for (PopupDialogActionInfo info : mActionInfoNoDismisses) {
            mView.addActionInfoNoDismiss(info);
        }
        dialog.setContentView(mView);

        // ポップアップ外タップ時にポップアップ閉じないようにする
        setCancelable(false);
        // Together with setCancelable(false), neither the back key nor a tap outside closes the
        // popup; only a button or an explicit dismiss does.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * タイトルID設定
     * @param titleId
     */
    public void setTitleId(Integer titleId) {
        mTitleId = titleId;
        if (mView != null) {
            mView.setTitleId(mTitleId);
        }
    }

    /**
     * タイトル設定
     * @param title
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mView != null) {
            mView.setTitle(mTitle);
        }
    }

    /**
     * メッセージID設定
     * @param messageId
     */
    public void setMessageId(Integer messageId) {
        mMessageId = messageId;
        if (mView != null) {
            mView.setMessageId(mMessageId);
        }
    }

    /**
     * メッセージ設定
     * @param message
     */
    public void setMessage(String message) {
        mMessage = message;
        if (mView != null) {
            mView.setMessage(message);
        }
    }

    /**
     * リスト情報設定
     * @param listInfos
     * @param height
     */
    public void setListInfo(List<CustomListInfo> listInfos, int height) {
        // Only stored: once the dialog has been created, a new list does not reach the view.
        mListInfos = listInfos;
        mListHeight = height;
    }

    /**
     * アクション情報追加
     * @param info
     */
    public void addActionInfo(PopupDialogActionInfo info) {
        // Only stored: actions added after onCreateDialog appear only when the dialog is built
        // again.
        mActionInfos.add(info);
    }

    /**
     * アクション情報(ダイアログ閉じない)追加
     * @param info
     */
    public void addActionInfoNoDismiss(PopupDialogActionInfo info) {
        mActionInfoNoDismisses.add(info);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        PhotoGateUtil.writeLog(LOG_TAG, "--> show");
        // 表示済みのダイアログがある場合は閉じてから新設する
        for (Fragment fragment : manager.getFragments()) {
            // Every PopupDialog already attached to this manager is dismissed, so a new popup
            // replaces an earlier one instead of stacking on top of it.
            if (fragment instanceof PopupDialog) {
                ((PopupDialog)fragment).dismiss();
            }
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Allowing state loss lets this run after the activity state is saved without throwing;
        // the add may then be lost on restore.
        transaction.commitAllowingStateLoss();
        PhotoGateUtil.writeLog(LOG_TAG, "<-- show");
    }

    @Override
    public void dismiss() {
        // Uses the state-loss-tolerant variant so that closing from a button still works after the
        // state is saved.
        dismissAllowingStateLoss();
    }
}
