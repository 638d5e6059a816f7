/*
 * Builds and shows a non-cancelable AlertDialog for camera pairing, deletion and power-off cases,
 * chosen by DIALOG_TYPE. The constructor inflates one dialog layout, and every
 * createDeleteConfirmDialog call reuses it. The switch fills the title, messages and two
 * CustomButtons, each camera name becomes a formatted row under the messages, and lists of six or
 * more names get the scroll area height fixed after the dialog appears. Taps go to doOpenSetting,
 * doExec or doCancel, which dismiss the dialog and then hand the tapped button to the
 * DeleteConfirmDialogDelegate set through setDelegate.
 */
package com.syreria.app.remoteshooter.component.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.CustomTextView;

import java.util.List;

public class DeleteConfirmDialogManager {

    private final String LOG_TAG = "DeleteConfirmDialogManager";

    /**
     * Name count at which the scroll area is capped: with six or more names its height becomes
     * msg_2's height plus six row heights.
     */
    private final int MAX_LIST_COUNT = 6;
    /**
     * Index of the name row whose height is taken as the height of every row in the size
     * calculation.
     */
    private final int INDEX_FIRST_PRODUCT = 1;

    /**
     * Must be set before any button is tapped, because the three tap handlers call it without a
     * null check.
     */
    private DeleteConfirmDialogDelegate delegate;

    Activity            activity;
    /**
     * Inflated once and shared by every dialog this manager shows, so hidden views, added name
     * rows and checkbox state left by one call are still present in the next.
     */
    View                dialogLayout;

    /**
     * Only NO_DIALOG has no case in the switch; it falls to default, which leaves all texts and
     * buttons as they were and formats every name row from an empty string, yet the dialog is
     * still shown.
     */
    public enum DIALOG_TYPE {
        NO_DIALOG,            // 表示無し
        PAIRING,              // ペアリング前
        PAIRING_FAILED,       // 自動接続失敗後
        NO_PERMIT_PAIRING,    // ペアリング権限なし
        NO_PERMIT_PAIRING_FAILED,
        DELETE,               // 強制切断確認
        DELETE_CONFIRM,       // 強制切断確認 警告
        NO_PERMIT_DELETE,    // 削除権限なし
        INIT,                 // 終了(Power off)
        INIT_CONFIRM,         // 終了(Power off)後
        NO_PERMIT_INIT,       // 終了(Power off)権限なし
    }

    /**
     * コンストラクタ
     * @param activity
     */
    public DeleteConfirmDialogManager(Activity activity) {
        // The log call does nothing, but its argument is still built, so a null activity fails
        // here.
        outputDebugLog("Init","Display Screen: " + activity.getLocalClassName());
        this.activity = activity;

        // ダイアログレイアウトの取得
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates against the activity's layout_root view as parent; the result is stored for all
        // later dialogs.
        dialogLayout = inflater.inflate(R.layout.dialog_delete_redcamera, (ViewGroup) activity.findViewById(R.id.layout_root));
    }

    /**
     * ハンドラ登録
     * @param delegator
     * */
    public void setDelegate(DeleteConfirmDialogDelegate delegator) {
        // Replaces any earlier delegate; the tap handlers read the field only when tapped, so a
        // change also reaches dialogs already showing.
        delegate = delegator;
    }

    /**
     * 「接続済みカメラ削除」ポップアップ表示
     */
    public void createDeleteConfirmDialog(
            Context context,
            DIALOG_TYPE dlg_type,
            List<String> cameraNameList
    ){
        outputDebugLog("createDeleteConfirmDialog","Start");

        // Dialog Components     プロパティ名定義
        TextView title_msg                     = (TextView)      dialogLayout.findViewById(R.id.redcamera_delete_title);
        // Every lookup searches the shared layout, so each call gets the same view objects and
        // changes them in place.
        ImageView spacerAbove                  = (ImageView)     dialogLayout.findViewById(R.id.redcamera_delete_space);
        TextView msg_1                         = (TextView)      dialogLayout.findViewById(R.id.redcamera_delete_msg1);
        LinearLayout layout_cameraname_list    = (LinearLayout)  dialogLayout.findViewById(R.id.layout_cameraname_list_main);
        TextView msg_2                         = (TextView)      dialogLayout.findViewById(R.id.redcamera_delete_msg2);
        LinearLayout checkBoxLayout            = (LinearLayout)  dialogLayout.findViewById(R.id.redcamera_checkBox);
        ImageView checkBoxIcon                 = (ImageView)     dialogLayout.findViewById(R.id.redcamera_icon_check);
        TextView checkBoxText                  = (TextView)      dialogLayout.findViewById(R.id.redcamera_text_check);
        // button_1 carries the type's main action and button_2 the cancel action; both have their
        // text and callback reassigned per type below.
        CustomButton button_1                  = (CustomButton)  dialogLayout.findViewById(R.id.redcamera_btn_1);
        CustomButton button_2                  = (CustomButton)  dialogLayout.findViewById(R.id.redcamera_btn_2);

        // ******************************************************************************* [Start]
        // ■ Set Dialog 設定ポップアップ表示

        // ダイアログの生成
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder.setView(dialogLayout);
        // Not cancelable, so the back key and outside taps leave it open; the button handlers are
        // the way out, and each of the three dismisses it.
        dialogBuilder.setCancelable(false);
        // Created before the switch so the button callbacks can capture this dialog instance and
        // dismiss it.
        final AlertDialog dialog = dialogBuilder.create();

        outputDebugLog("createDeleteConfirmDialog","Setting Layout　[Dialog: " + dlg_type.name() + "]");

        // ダイアログ内容別
        String targetString = "";
        String displayString = "";
        switch(dlg_type) {
            // PAIRING, PAIRING_FAILED, DELETE and INIT make button_1 open Bluetooth settings;
            // DELETE_CONFIRM, NO_PERMIT_DELETE, INIT_CONFIRM and NO_PERMIT_INIT make it execute;
            // the two NO_PERMIT_PAIRING types make it cancel and hide button_2; every type that
            // keeps button_2 makes it cancel.
            case PAIRING:
                title_msg.setText(activity.getString(R.string._A10_09AN_001_CR));
                msg_1.setText(activity.getString(R.string._A10_09AN_002_CR));
                msg_2.setText(activity.getString(R.string._A10_09AN_003_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AN_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doOpenSetting(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AN_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AN_004_CR);
                targetString = displayString;

                break;
            case PAIRING_FAILED:
                title_msg.setText(activity.getString(R.string._A10_09AL_001_CR));
                msg_1.setText(activity.getString(R.string._A10_09AL_002_CR));
                msg_2.setText(activity.getString(R.string._A10_09AL_003_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AL_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doOpenSetting(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AL_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AL_004_CR);
                targetString = displayString;
                break;
            case NO_PERMIT_PAIRING:
                title_msg.setText(activity.getString(R.string._A10_09AW_001_CR));
                // The spacer and msg_1 are hidden and button_2 is gone, leaving msg_2, the name
                // rows and a single cancel button.
                spacerAbove.setVisibility(View.GONE);
                msg_1.setVisibility(View.GONE);
                msg_2.setText(activity.getString(R.string._A10_09AW_002_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AW_004_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                button_2.setVisibility(View.GONE);
                displayString = activity.getString(R.string._A10_09AW_003_CR);
                targetString = displayString;
                break;
            case NO_PERMIT_PAIRING_FAILED:
                title_msg.setText(activity.getString(R.string._A10_09AV_001_CR));
                spacerAbove.setVisibility(View.GONE);
                msg_1.setVisibility(View.GONE);
                msg_2.setText(activity.getString(R.string._A10_09AV_002_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AV_004_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                button_2.setVisibility(View.GONE);
                displayString = activity.getString(R.string._A10_09AV_003_CR);
                targetString = displayString;
                break;
            case DELETE:
                title_msg.setText(activity.getString(R.string._A10_09AP_001_CR));
                msg_1.setText(activity.getString(R.string._A10_09AP_002_CR));
                msg_2.setText(activity.getString(R.string._A10_09AP_003_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AP_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doOpenSetting(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AP_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AP_004_CR);
                targetString = displayString;
                break;
            case DELETE_CONFIRM:
                title_msg.setText(activity.getString(R.string._A10_09AR_001_CR));
                // These confirm-style types hide the spacer and msg_2, so msg_1 is the only
                // message above the name rows.
                spacerAbove.setVisibility(View.GONE);
                msg_1.setText(activity.getString(R.string._A10_09AR_002_CR));
                msg_2.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AR_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doExec(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AR_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AR_003_CR);
                targetString = displayString;
                break;
            case NO_PERMIT_DELETE:
                // Only this type leaves the checkbox row unhidden; button_1 can execute only while
                // the box is ticked.
                title_msg.setText(activity.getString(R.string._A10_09AQ_001_CR));
                spacerAbove.setVisibility(View.GONE);
                msg_1.setText(activity.getString(R.string._A10_09AQ_002_CR));
                msg_2.setVisibility(View.GONE);
                checkBoxText.setText(activity.getString(R.string._A10_09AQ_004_CR));
                // Each tap flips the checked field, swaps the icon and copies the state onto
                // button_1; for example, starting from false, one tap enables the button and a
                // second disables it again. The field is shared across calls and not reset here.
                checkBoxLayout.setOnClickListener(v -> {
                    checked = !checked;
                    if (checked) {
                        checkBoxIcon.setImageResource(R.drawable.icon_check_box_selected);
                    } else {
                        checkBoxIcon.setImageResource(R.drawable.icon_check_box_unselected);
                    }

                    // Toggle execute button
                    button_1.setEnabled(checked);
                });
                button_1.setTextId(R.string._A10_09AQ_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doExec(dialog, clickedButton);
                    }
                });
                // Disabled after its callback is set, so execution needs a checkbox tap first; the
                // icon is not reset here and shows whatever state the shared layout last had.
                button_1.setEnabled(false); // default disabled.
                button_2.setTextId(R.string._A10_09AQ_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AQ_003_CR);
                targetString = displayString;
                break;
            case INIT:
                title_msg.setText(activity.getString(R.string._A10_09AS_001_CR));
                msg_1.setText(activity.getString(R.string._A10_09AS_002_CR));
                msg_2.setText(activity.getString(R.string._A10_09AS_003_CR));
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AS_005_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doOpenSetting(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AS_006_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AS_004_CR);
                targetString = displayString;
                break;
            case INIT_CONFIRM:
                title_msg.setText(activity.getString(R.string._A10_09AU_001_CR));
                spacerAbove.setVisibility(View.GONE);
                msg_1.setText(activity.getString(R.string._A10_09AU_002_CR));
                msg_2.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._A10_09AU_004_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doExec(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._A10_09AU_005_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._A10_09AU_003_CR);
                targetString = displayString;
                break;
            case NO_PERMIT_INIT:
                title_msg.setText(activity.getString(R.string._10_09AT_001_CR));
                spacerAbove.setVisibility(View.GONE);
                msg_1.setText(activity.getString(R.string._10_09AT_002_CR));
                msg_2.setVisibility(View.GONE);
                checkBoxLayout.setVisibility(View.GONE);
                button_1.setTextId(R.string._10_09AT_004_CR);
                button_1.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doExec(dialog, clickedButton);
                    }
                });
                button_2.setTextId(R.string._10_09AT_005_CR);
                button_2.setCallback(new CustomButton.CustomButtonCallback() {
                    @Override
                    public void onClick(CustomButton clickedButton) {
                        doCancel(dialog, clickedButton);
                    }
                });
                displayString = activity.getString(R.string._10_09AT_003_CR);
                targetString = displayString;
                break;
            default:    // 該当しない場合
                // No format for this case, so every name row formats to an empty string.
                displayString = "";
                targetString = displayString;
                break;
        }
        // Appends one row per entry of cameraNameList after any rows already in the list;
        // cameraNameList must be non-null.
        createDisplayCameraNameList(context, layout_cameraname_list, targetString, cameraNameList);

        // Show Dialog
        dialog.show();

        // Appearance
        if (cameraNameList.size() >= MAX_LIST_COUNT) {
            // Posted after show() because view heights are 0 until layout. Example: msg_2 40 px
            // tall and row 1 30 px tall give 30 × 6 + 40 = 220 px for the scroll view, and the
            // rows beyond that height scroll.
            dialogLayout.post(() -> {
                // At least six rows are needed so the child at INDEX_FIRST_PRODUCT exists and
                // holds a measured row.
                if (layout_cameraname_list.getChildCount() < MAX_LIST_COUNT) {
                    // something wrong happened, no need to continue
                    return;
                }
                int msg_2_height = msg_2.getHeight();
                // The cast holds for rows made by createCameraProductTextView, which are all
                // CustomTextViews.
                int listItemHeight = ((CustomTextView) layout_cameraname_list.getChildAt(INDEX_FIRST_PRODUCT)).getHeight();
                int listHeight = listItemHeight * MAX_LIST_COUNT;
                int scrollViewHeight = msg_2_height + listHeight;
                ScrollView view = (ScrollView)(dialogLayout.findViewById(R.id.layout_cameraname_list_all));
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = scrollViewHeight;
                view.setLayoutParams(lp);
            });
        }
        outputDebugLog("createDeleteConfirmDialog","End");
    }

    // Check state of checkbox
    boolean checked = false;


    // カメラ名リストに要素（カメラ名）を追加する
    private void createDisplayCameraNameList(
            Context context,
            LinearLayout layout,
            String displayString,
            List<String> dispCameraNameList
    ) {
        // Rows are added in list order; an empty list adds none, and then the height cap is
        // skipped because 0 is below MAX_LIST_COUNT.
        for ( String cameraName : dispCameraNameList ) {
            // カメラ名リストにTextViewを追加する
            TextView cameraNameView = createCameraProductTextView(context, displayString, cameraName);
            layout.addView(cameraNameView);
        }
    }


    // カメラ名を挿入したTextViewを生成して返す
    private TextView createCameraProductTextView(
            Context context,
            String displayString,
            String cameraName
    ) {

        // String.format puts the camera name into the format's placeholder; for example "Name: %s"
        // with "Cam1" gives "Name: Cam1". A format with no placeholder gives its own text
        // unchanged, and an empty format gives an empty row.
        String cameraNameString =                                 // カメラ名を挿入
            String.format(displayString, cameraName);
        // デバッグログ
        outputDebugLog("createCameraProductTextView", "  " + cameraNameString);
        // TextViewを生成し、内容をカメラ名にする
        CustomTextView cameraNameView = new CustomTextView(this.activity);
        cameraNameView.setTextSize(14);
        cameraNameView.adjustFontSize(context);
        cameraNameView.setTextColor(this.activity.getResources().getColor(R.color.common_text_gray));
        cameraNameView.setText(cameraNameString);

        return cameraNameView;
    }


    /*
    Bluetooth設定画面を開いてダイアログを閉じる
    */
    private void doOpenSetting(
            final AlertDialog dialog,
            final CustomButton clickedButton
    ){
        UIUtils.preventDoubleClick(clickedButton);
        outputDebugLog("DeleteConfirmDialog","Tapped: OpenSettingButton");
        // Starts the system Bluetooth settings screen first, then dismisses this dialog.
        final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        this.activity.startActivity(intent);
        // The delegate is read once at tap time and called only after dismiss, so its callback
        // runs with this dialog already closed.
        final DeleteConfirmDialogDelegate handler = delegate;
        dialog.dismiss();
        handler.doOpenSetting(clickedButton);
    }

    /*
    本当の処置を実行する
     */
    private void doExec(
            final AlertDialog dialog,
            final CustomButton clickedButton
    ) {
        UIUtils.preventDoubleClick(clickedButton);
        outputDebugLog("DeleteConfirmDialog","Tapped: ExecButton");
        // Same order as doOpenSetting without the settings screen: dismiss first, then pass the
        // tapped button to the delegate's doExec.
        final DeleteConfirmDialogDelegate handler = delegate;
        dialog.dismiss();
        handler.doExec(clickedButton);
    }


    /*
     閉じるボタン動作
     */
    private void doCancel(
            final AlertDialog dialog,
            final CustomButton clickedButton
    ){
        UIUtils.preventDoubleClick(clickedButton);
        outputDebugLog("DeleteConfirmDialog","Tapped: CancelButton");
        // Cancel path for every type with a cancel button; it dismisses, then calls the delegate's
        // doCancel with the tapped button.
        final DeleteConfirmDialogDelegate handler = delegate;
        dialog.dismiss();
        handler.doCancel(clickedButton);
    }

    /*
    デバッグログ出力（無効）
     */
    private void outputDebugLog(String method, String msg){
    }

}
