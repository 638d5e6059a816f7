/*
 * Shows a LoadingView inside a full-screen, transparent dialog that the back key and outside
 * touches cannot close. The optional upper and under text resource ids must be set before the
 * dialog is created, because onCreateDialog reads them only once. show and dismiss use
 * state-loss-tolerant transactions, so they do not throw after the activity has saved its state.
 */
package com.syreria.app.remoteshooter.component.loading;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class LoadingDialog extends DialogFragment {
    private final String LOG_TAG = LoadingDialog.class.getName();

    /**
     * Null means no text view is built for that slot. A value set after onCreateDialog has run
     * does not reach the current view.
     */
    private Integer mUpperTextId;
    private Integer mUnderTextId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView below, or Android throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LoadingView loadingView =  new LoadingView(getActivity());
        if (mUpperTextId != null) {
            loadingView.setUpperTextId(mUpperTextId);
        }
        if (mUnderTextId != null) {
            loadingView.setUnderTextid(mUnderTextId);
        }
        dialog.setContentView(loadingView);
        // Back-key cancel and outside-touch cancel are both turned off, so closing goes through
        // dismiss().
        this.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setUpperTextId(Integer stringId) {
        mUpperTextId = stringId;
    }

    public void setUnderTextId(Integer stringId) {
        mUnderTextId = stringId;
    }

    @Override
    public void show(FragmentManager manager, String tag){
        // Builds its own transaction instead of calling super.show so that it can commit with
        // state loss allowed. The add may be lost if the activity is recreated.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Uses the same state-loss tolerance for removal.
        dismissAllowingStateLoss();
    }
}
