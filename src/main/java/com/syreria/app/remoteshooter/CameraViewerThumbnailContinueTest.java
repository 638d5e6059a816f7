/*
 * Drives a repeat test on the thumbnail screen, active only when PhotoGateUtil.getName() starts
 * with debugModeContinueTestStr. isDebugMode must run first; until then debugMode is false and
 * every other method falls back to normal behaviour. The thumbnail screen saves its selected
 * indexes with setDrawImageStateManager and restores them with ResetDrawImageStateManager.
 * performContinue and performNext press a button after a 500 ms pause, and only performContinue
 * counts debugmodeContinueTimes down toward 0. A settings dialog lets the tester change the run
 * count and the save flag.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.syreria.app.remoteshooter.component.CustomButton;

import java.util.Locale;

/**
 * サムネイル表示画面における任意回数の繰り返しテストを行うクラス
 */
public class CameraViewerThumbnailContinueTest {
    public static String LOG_TAG = "CameraViewerThumbnailActivity";

    public static final String debugModeContinueTestStr= "ffdbgcontinuetest";
    public static int debugmodeContinueTimes = 10;
    public static boolean debugmodeDataSave = true;
    /**
     * Kept from setDrawImageStateManager and reapplied while runs remain; it stays null outside
     * debug mode.
     */
    private static Integer[] selectedIndex;

    private static boolean debugMode;

    public static void isDebugMode() {
        // Must be called before the other methods, because each of them checks this flag.
        debugMode = PhotoGateUtil.getName().startsWith(debugModeContinueTestStr);
    }

    public static void setDrawImageStateManager(final DrawImageStateManager drawImageState) {
        if (debugMode) {
            selectedIndex = drawImageState.getSelectedIndexes();
        }
    }

    public static DrawImageStateManager ResetDrawImageStateManager(final DrawImageStateManager drawImageState) {
        if (debugMode && debugmodeContinueTimes > 0 && selectedIndex != null) {
            for (int i=0; i<selectedIndex.length; i++) {
                // The stored indexes are treated as 1-based, so index 1 selects element 0.
                drawImageState.get(selectedIndex[i] - 1).isSelected = true;
            }
        }
        return drawImageState;
    }

    public static void settingsImageViewVisible(final Activity activity) {
        ImageView settingsImageView = (ImageView) activity.findViewById(R.id.imageViewSettings);
        if (debugMode) {
            // Outside debug mode the settings icon is hidden and no listener is attached.
            settingsImageView.setVisibility(View.VISIBLE);
            settingsImageView.setClickable(true);
            settingsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_debug_continuetest, (ViewGroup)activity.findViewById(R.id.layout_root));

                        final EditText editContinueTimes = (EditText) layout.findViewById(R.id.DialogContinueTimes);
                        final Switch switchDataSave      = (Switch) layout.findViewById(R.id.DialogDataSave);

                        editContinueTimes.setText(String.valueOf(debugmodeContinueTimes));
                        switchDataSave.setChecked(debugmodeDataSave);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(layout);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // A non-numeric entry makes parsing throw, which resets
                                        // the settings to 10 runs with saving on. A zero or
                                        // negative count is accepted and stops further repeats.
                                        debugmodeContinueTimes = Integer.valueOf(editContinueTimes.getText().toString());
                                        debugmodeDataSave = switchDataSave.isChecked();
                                    } catch (Exception e) {
                                        debugmodeContinueTimes = 10;
                                        debugmodeDataSave = true;
                                        Toast.makeText(activity.getApplicationContext(), "Input value is invalid.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing to do.
                                }
                            });
                        builder.create().show();

                        // show() does not wait for the user, so this logs the values as they were
                        // before OK was pressed.
                        String msg = String.format(Locale.JAPAN, "繰り返しテスト設定 回数 : %d 保存 : %s", debugmodeContinueTimes, debugmodeDataSave ? "有" : "無");
                        PhotoGateUtil.writeLog(LOG_TAG, msg);
                    }
                });
        }
        else {
            settingsImageView.setVisibility(View.GONE);
        }
    }

    public static void performContinue(final CustomButton buttonNext) {
        if (debugMode && debugmodeContinueTimes > 0) {
            // Each automatic press uses up one run; for example, with 10 runs the button is
            // pressed 10 times before the count reaches 0 and stops.
            debugmodeContinueTimes = debugmodeContinueTimes - 1;

            try {
                // Pauses the calling thread for 500 ms before the click; an interrupt only
                // shortens the pause.
                Thread.sleep(500);
            } catch (InterruptedException e) {}

            buttonNext.performClick();
        }
    }

    public static void performNext(final Button buttonNext) {
        // Unlike performContinue, this does not reduce the count, so it keeps pressing for as long
        // as runs remain.
        if (debugMode && debugmodeContinueTimes > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}

            buttonNext.performClick();
        }
    }

    public static void performCancel() {
        if (debugMode) {
            // Setting the count to 0 stops both performContinue and performNext and prevents
            // selections from being restored.
            debugmodeContinueTimes = 0;
        }
    }

    public static boolean isDataSave() {
        if (debugMode) {
            return debugmodeDataSave;
        }
        else {
            // Outside debug mode saving is always on.
            return true;
        }
    }

}
