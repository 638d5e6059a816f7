/*
 * A title bar that inflates its own layout of buttons, shows the subset a screen mode needs, and
 * passes button clicks to one delegate. Each constructor inflates the layout and attaches the
 * click listeners first, so every later findViewById call depends on that step. showScreenTitle
 * stores the mode, sets the title text, hides every mode-controlled button and then reveals the
 * ones for the new mode. The other setters then adjust single buttons until the next
 * showScreenTitle call. Badge and camera-name methods read shared app state (PhotoGateUtil,
 * NewsInfoManager, CategoryCameraInfoManager) each time they are called.
 */
package com.syreria.app.remoteshooter.component.screentitle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.camera_registration.CameraInfo;
import com.syreria.app.remoteshooter.camera_registration.CategoryCameraInfoManager;
import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.news.NewsInfoManager;

public class ScreenTitle extends ConstraintLayout {
    /**
     * One tag is used both for Logcat and for PhotoGateUtil.writeLog in showScreenTitle, so both
     * logs carry the same source name.
     */
    private final String LOG_TAG = ScreenTitle.class.getName();

    /**
     * showScreenTitle has a switch case for every value except MODE_NONE, which falls to its
     * default branch. MODE_NONE and MODE_HIDE_TITLE both leave every mode-controlled button
     * invisible while still setting the title text.
     */
    public static enum ScreenMode {
        MODE_HOME                                       ,   // ホーム
        MODE_CAMERA_FUNCTION                            ,   // カメラ機能
        MODE_EDIT                                       ,   // 編集
        MODE_EDITING                                    ,   // 編集中
        MODE_INIT_CAMERA_REG                            ,   // 初回カメラ登録画面
        MODE_CAMERA_REG                                 ,   // カメラ登録画面
        MODE_CAMERA_CHECK                               ,   // カメラ確認
        MODE_CAMERA_CONNECT                             ,   // カメラ接続
        MODE_MENU_SETING                                ,   // 設定画面
        MODE_WALK_THROUGH                               ,   // チュートリアル
        MODE_IMPORT_FINISH                              ,   // 画像取込完了
        MODE_IMPORT_FINISH_PHOTO_RECEIVE                ,   // 画像受信完了
        MODE_IMPORT_FINISH_PHOTO_VIEWER                 ,   // 画像取込完了(閉じる)
        MODE_CAMERA_FUNCTION_LIVEVIEW                   ,   // カメラ機能 (ライブビュー)
        MODE_CAMERA_FUNCTION_PHOTOVIEWER                ,   // カメラ機能 (フォトビューア)
        MODE_MENU_ALBUM                                 ,   // アルバム
        MODE_IMPORT_ENLARGE                             ,   // 拡大表示
        MODE_HIDE_TITLE                                 ,   // Title非表示
        MODE_NONE                                       ,   // 表示なし
        MODE_CAMERA_FUNCTION_PHOTOVIEWER_NOT_SUPPORT_LIVEVIEW,   // カメラ機能(フォトビューア) (ライブビュー未サポートカメラ)
        MODE_CAMERA_PHOTORECEIVER                       ,   // カメラ機能 (PhoToReceiver)
        MODE_CAMERA_XAPP_SUPPORT                        ,   // カメラ機能(XAPP対応カメラ)
    }

    /**
     * ボタンの活性有効時の透明度
     */
    private final float BUTTON_ACTIVITY_ALPHA_RATE = 1.0f;
    /**
     * ボタンの活性無効
     */
    private final float BUTTON_INACTIVITY_ALPHA_RATE = 0.5f;

    /**
     * 画面モード
     */
    private ScreenMode screenMode;
    /**
     * デリゲート
     */
    private ScreenTitleDelegate mDelegate;

    /**
     * Returns the mode from the last showScreenTitle call, or null if it has not been called yet,
     * because the field has no initial value.
     */
    public ScreenMode getScreenMode() {
        return screenMode;
    }

    /**
     * The layout is inflated before init in all three constructors, so the child views and their
     * listeners exist before any public method can look them up.
     */
    public ScreenTitle(Context context) {
        super(context);
        loadLayout(context);
        init(null, 0);
    }

    /**
     * Used when the view is inflated from XML; the attribute set is handed on to init.
     */
    public ScreenTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
        init(attrs, 0);
    }

    /**
     * defStyle is passed to obtainStyledAttributes as the default style attribute.
     */
    public ScreenTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadLayout(context);
        init(attrs, defStyle);
    }

    /**
     * Obtains the ScreenTitle styleable attributes but reads no value from them, then recycles the
     * array.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ScreenTitle, defStyle, 0);

        // Recycling hands the TypedArray back to the framework; it must not be used after this
        // line.
        if(null != a) a.recycle();
    }

    /**
     * ボタン処理定義
     * @param context
     */
    private void loadLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children to it, which is why
        // findViewById on this finds them.
        inflater.inflate(R.layout.screentitle, this);

        // 各ボタンのリスナ設定
        this.findViewById(R.id.backButton).setOnClickListener(new didClickBackButtonListener());
        // Listeners read mDelegate only when a click happens, so a delegate set after construction
        // still receives the calls.
        this.findViewById(R.id.cameraSelectButton).setOnClickListener(new didClickCameraSelectButtonListener());
        // Both mode-change buttons share one callback, didClickModeChange. The delegate must use
        // getScreenMode to tell live view from photo viewer. Unlike the other listeners, this one
        // does not call preventDoubleClick.
        this.findViewById(R.id.modeChgToLiveViewButton).setOnClickListener(new didClickModeChangeButtonListener());
        this.findViewById(R.id.modeChgToPhotoViewerButton).setOnClickListener(new didClickModeChangeButtonListener());
        this.findViewById(R.id.editButton).setOnClickListener(new didClickEditButtonListener());
        // The complete and close buttons both report didClickClose, so the delegate cannot tell
        // them apart by the callback alone.
        this.findViewById(R.id.completeButton).setOnClickListener(new didClickCloseButtonListener());
        this.findViewById(R.id.xappButton).setOnClickListener(new didClickXappButtonListener());
        this.findViewById(R.id.albumButton).setOnClickListener(new didClickAlbumButtonListener());
        this.findViewById(R.id.menuButton).setOnClickListener(new didClickMenuButtonListener());
        this.findViewById(R.id.closeButton).setOnClickListener(new didClickCloseButtonListener());
    }

    /**
     * closeボタンの表示設定
     * @param visibility
     */
    public void setCloseButtonVisibility(int visibility) {
        // The value is a View visibility constant; the next showScreenTitle call sets this button
        // INVISIBLE again before applying the mode.
        this.findViewById(R.id.closeButton).setVisibility(visibility);
    }

    /**
     * フォトビューアーに変更ボタンの表示設定
     * @param visibility
     */
    public void setModeChgToPhotoViewerButtonVisibility(int visibility) {
        this.findViewById(R.id.modeChgToPhotoViewerButton).setVisibility(visibility);
    }

    /**
     * 完了ボタン
     * @param visibility
     */
    public void setCompleteButtonVisibility(int visibility) {
        this.findViewById(R.id.completeButton).setVisibility(visibility);
    }

    /**
     * 閉じるボタンの有効無効を設定
     * @param state
     */
    public void setCloseButtonState(boolean state) {
        // Enabled state is mirrored visually: alpha 1.0 when enabled, 0.5 when disabled.
        // showScreenTitle changes neither enabled nor alpha, so a disabled button stays disabled
        // across mode changes until set again.
        this.findViewById(R.id.closeButton).setEnabled(state);
        if (state) {
            this.findViewById(R.id.closeButton).setAlpha(BUTTON_ACTIVITY_ALPHA_RATE);
        } else {
            this.findViewById(R.id.closeButton).setAlpha(BUTTON_INACTIVITY_ALPHA_RATE);
        }
    }

    /**
     * PhotoViewerに変更ボタンの有効無効を設定
     * @param state
     */
    public void setModeChgToPhotoViewerButtonState(boolean state) {
        // Same enable-plus-alpha pattern as setCloseButtonState, applied to the button that
        // switches to the photo viewer.
        this.findViewById(R.id.modeChgToPhotoViewerButton).setEnabled(state);
        if (state) {
            this.findViewById(R.id.modeChgToPhotoViewerButton).setAlpha(BUTTON_ACTIVITY_ALPHA_RATE);
        } else {
            this.findViewById(R.id.modeChgToPhotoViewerButton).setAlpha(BUTTON_INACTIVITY_ALPHA_RATE);
        }
    }

    /**
     * モード切替ボタンの有効無効を設定
     * @param state
     */
    public void setModeChgToLiveViewButtonState(boolean state) {
        // Same enable-plus-alpha pattern, applied to the button that switches to live view.
        this.findViewById(R.id.modeChgToLiveViewButton).setEnabled(state);
        if (state) {
            this.findViewById(R.id.modeChgToLiveViewButton).setAlpha(BUTTON_ACTIVITY_ALPHA_RATE);
        } else {
            this.findViewById(R.id.modeChgToLiveViewButton).setAlpha(BUTTON_INACTIVITY_ALPHA_RATE);
        }
    }

    /**
     * 戻るボタンの有効無効を設定
     * @param state
     */
    public void setBackButtonState(boolean state) {
        // Same enable-plus-alpha pattern for the back button.
        this.findViewById(R.id.backButton).setEnabled(state);
        if (state) {
            this.findViewById(R.id.backButton).setAlpha(BUTTON_ACTIVITY_ALPHA_RATE);
        } else {
            this.findViewById(R.id.backButton).setAlpha(BUTTON_INACTIVITY_ALPHA_RATE);
        }
    }

    /**
     * 閉じるボタンの有効無効状態を取得
     * @return true:有効 false:無効
     */
    public boolean getCloseButtonState() {
        // Reports only the enabled flag, not visibility; a hidden close button can still return
        // true.
        return this.findViewById(R.id.closeButton).isEnabled();
    }

    /**
     * 戻るボタンの有効無効状態を取得
     * @return true:有効 false:無効
     */
    public boolean getBackButtonState() {
        // Like getCloseButtonState, this ignores visibility.
        return this.findViewById(R.id.backButton).isEnabled();
    }

    /**
     * スクリーンタイトル領域にテキストを設定する
     * @param screenTitleName
     */
    public void setScreenTitleText(String screenTitleName) {
        TextView screenTitleTextView = this.findViewById(R.id.screenTitleText);
        // Changes only the text; the stored mode and button visibility are left untouched.
        screenTitleTextView.setText(screenTitleName);
    }


    /**
     * スクリーンタイトルの文字列長を取得する
     * @return
     */
    public int getScreenTitleLength() {
        TextView screenTitleTextView = this.findViewById(R.id.screenTitleText);
        // Counts characters of the current text, so it returns 0 right after
        // showHomeScreenTitleWithcProductName, which sets an empty title.
        return screenTitleTextView.getText().length();
    }

    /**
     * 新着画像マークの表示更新
     */
    public void updateExistNewImageBadgeVisibility() {
        View newImageExistView = this.findViewById(R.id.newImageExistView);
        // GONE rather than INVISIBLE when there is no new image, so the badge takes no layout
        // space.
        if(PhotoGateUtil.isNewImageReceived()) {
            newImageExistView.setVisibility(VISIBLE);
        } else {
            newImageExistView.setVisibility(GONE);
        }
    }

    /**
     * 新着情報の表示更新
     */
    public void updateExistNewInfoBadgeVisibility() {

        View newInfoExistView = this.findViewById(R.id.newMenuInfoExistView);
        // One badge covers two sources: it shows if any news is unread or
        // PhotoGateUtil.getIsNewFwExist() is true, and hides only when both are false.
        if(NewsInfoManager.getInstance().exsistUnReadNews() || PhotoGateUtil.getIsNewFwExist() ) {
            newInfoExistView.setVisibility(VISIBLE);
        } else {
            newInfoExistView.setVisibility(GONE);
        }
    }

    /**
     * カメラ選択表示を更新する
     * 接続しているカメラ種別を引数に渡す
     * @param cameraName_
     */
    public void showHomeScreenTitleWithcProductName(String cameraName_){
        // A null name becomes an empty string so the compareTo calls below do not throw.
        String select_str = cameraName_ != null ? cameraName_ : "";

        // react-nativeで読み込んだカメラリストから引数のカメラのproductNameを持つカメラ情報を取得する
        CameraInfo reactCameraInfo = CategoryCameraInfoManager.getInstance().getCameraInfoWithProductName(select_str);
        // 引数のカメラのproductNameとreact-nativeのproductNameが一致する場合、react-native側の表記を使用する
        if (reactCameraInfo != null && reactCameraInfo.getProductName().compareTo(select_str) == 0) {
            // The replacement runs only when compareTo returns 0. The stored product name
            // therefore has the same characters as select_str.
            select_str = reactCameraInfo.getProductName();
        }
        // Switching to MODE_HOME with an empty title resets the button set first. The camera name
        // is kept in its own text view, which showScreenTitle does not touch.
        showScreenTitle(ScreenMode.MODE_HOME, "");
        AppCompatTextView cameraSelectTextView = (AppCompatTextView) this.findViewById(R.id.cameraSelectText);
        // Text and icon change only when the name differs from the one already shown, so repeating
        // the same name leaves the no-camera icon as it was.
        if (select_str.compareTo(cameraSelectTextView.getText().toString()) != 0){

            cameraSelectTextView.setText(select_str);
            // The no-camera icon shows only when the name equals the M_MSG_TOP_NO_SET string; any
            // other name hides it.
            boolean isNoSelCamera = getContext().getString(R.string.M_MSG_TOP_NO_SET).compareTo(select_str) == 0;
            findViewById(R.id.imgNoProductCamera).setVisibility(isNoSelCamera ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * スクリーン表示
     * @param mode
     * @param title
     */
    public void showScreenTitle(ScreenMode mode, String title) {
        // mode must not be null: toString here, and the switch below, would throw on null.
        Log.d(LOG_TAG, String.format("mode : %s, screenTitle : %s", mode.toString(), title));
        PhotoGateUtil.writeLog(LOG_TAG, String.format("mode : %s, screenTitle : %s", mode.toString(), title));
        // Stored before the switch, so getScreenMode already reports the new mode when the buttons
        // are laid out.
        screenMode = mode;

        // === スクリーンタイトルを表示 ===
        TextView screenTitleTextView = this.findViewById(R.id.screenTitleText);
        screenTitleTextView.setText(title);

        // === 各表示を一旦非表示にし再表示する ===
        this.findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
        // Every mode-controlled control is hidden first, so nothing from the previous mode
        // lingers. INVISIBLE keeps their layout space. The badges and the no-camera icon are not
        // part of this reset.
        this.findViewById(R.id.cameraSelectButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.cameraSelectLayout).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.modeChgToLiveViewButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.modeChgToPhotoViewerButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.editButton).setVisibility(View.INVISIBLE);

        this.findViewById(R.id.completeButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.xappButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.xappAvaiableView).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.albumButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.menuButton).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);

        // Only the buttons named in the matching case become visible again. For example,
        // MODE_CAMERA_FUNCTION_LIVEVIEW shows modeChgToPhotoViewerButton and closeButton, and
        // every other control stays hidden.
        switch(screenMode) {
            case MODE_HOME:
                this.findViewById(R.id.cameraSelectButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.cameraSelectLayout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.albumButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_FUNCTION:
            case MODE_WALK_THROUGH:
            case MODE_CAMERA_FUNCTION_PHOTOVIEWER_NOT_SUPPORT_LIVEVIEW:
                this.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_FUNCTION_LIVEVIEW:
                this.findViewById(R.id.modeChgToPhotoViewerButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_FUNCTION_PHOTOVIEWER:
                this.findViewById(R.id.modeChgToLiveViewButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                break;
            // The edit button's label depends on the mode: the edit label plus a back button in
            // MODE_EDIT, the done label with no back button in MODE_EDITING.
            case MODE_EDIT:
                Button editButton;
                this.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                editButton = this.findViewById(R.id.editButton);
                editButton.setVisibility(View.VISIBLE);
                editButton.setText(R.string.M_NAME_MENU_EDIT);
                break;
            case MODE_EDITING:
                editButton = this.findViewById(R.id.editButton);
                editButton.setVisibility(View.VISIBLE);
                editButton.setText(R.string.M_NAME_MENU_DONE);
                break;
            case MODE_INIT_CAMERA_REG:
                this.findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_REG:
                this.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_CHECK:
            case MODE_CAMERA_CONNECT:
            case MODE_MENU_SETING:
            case MODE_MENU_ALBUM:
            case MODE_IMPORT_ENLARGE:
                this.findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                break;
            // The complete button's label is set only in the two cases below, so here it shows
            // whatever text it last had.
            case MODE_IMPORT_FINISH:
                this.findViewById(R.id.completeButton).setVisibility(View.VISIBLE);
                break;
            case MODE_CAMERA_PHOTORECEIVER:
                this.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                break;
            // Both import-finished variants show the complete button relabeled with
            // M_NAME_RECEIVE_OK.
            case MODE_IMPORT_FINISH_PHOTO_VIEWER:
            case MODE_IMPORT_FINISH_PHOTO_RECEIVE:
                this.findViewById(R.id.completeButton).setVisibility(View.VISIBLE);
                Button btn;
                btn = this.findViewById(R.id.completeButton);
                btn.setText(R.string.M_NAME_RECEIVE_OK);
                break;
            // Same controls as MODE_HOME, plus the XApp button and its availability view.
            case MODE_CAMERA_XAPP_SUPPORT:
                this.findViewById(R.id.cameraSelectButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.cameraSelectLayout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.xappButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.xappAvaiableView).setVisibility(View.VISIBLE);
                this.findViewById(R.id.albumButton).setVisibility(View.VISIBLE);
                this.findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
            break;
            // No case body: the title text is set, but every button from the reset stays hidden.
            case MODE_HIDE_TITLE:
                break;
            default:
                break;
        }
    }

    /**
     * Only calls the superclass; this view draws nothing of its own.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * デリゲート登録
     * @param d
     */
    public void setScreenTitleDelegat(ScreenTitleDelegate d)
    {
        // Holds one delegate; a new call replaces the previous one, and null makes every listener
        // skip its callback. The parameter type is the ScreenTitleDelegate class, not the
        // interface.
        this.mDelegate = d;
    }

    // ***********************************************************************************************************************
    // クリックリスナ実装用Class
    // ***********************************************************************************************************************
    /**
     * 戻るボタン クリックイベントListener
     */
    private class didClickBackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // preventDoubleClick runs before the delegate check, so it applies even when no
            // delegate is set.
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickBack();
            }
        }
    }

    /**
     * カメラ選択ボタン クリックイベントListener
     */
    private class didClickCameraSelectButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickCameraSelect();
            }
        }
    }

    /**
     * モード切替ボタン クリックイベントListener
     */
    private class didClickModeChangeButtonListener implements View.OnClickListener {
        /**
         * This listener calls the delegate directly, without preventDoubleClick.
         */
        @Override
        public void onClick(View v) {
            if (null != mDelegate) {
                mDelegate.didClickModeChange();
            }
        }
    }

    /**
     * 編集ボタン クリックイベントListener
     */
    private class didClickEditButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickEdit();
            }
        }
    }

    /**
     * 閉じる・完了ボタン クリックイベントListener
     */
    private class didClickCloseButtonListener implements View.OnClickListener {
        /**
         * Shared by both the complete button and the close button.
         */
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickClose();
            }
        }
    }

    /**
     * XApp ボタン クリックイベントListener
     */
    private class didClickXappButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickXappIcon();
            }
        }
    }

    /**
     * アルバムボタン クリックイベントListener
     */
    private class didClickAlbumButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickAlbum();
            }
        }
    }

    /**
     * メニューボタン クリックイベントListener
     */
    private class didClickMenuButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            UIUtils.preventDoubleClick(v);
            if (null != mDelegate) {
                mDelegate.didClickMenu();
            }
        }
    }

    /**
     * コンポーネントの動作通知用インターフェース
     */
    public interface ScreenTitleDelegateInterface {
        // Button Click
        void didClickBack();
        /**
         * Each method matches one listener class above, and the delegate is called only while it
         * is non-null.
         */
        void didClickCameraSelect();
        void didClickModeChange();
        void didClickEdit();
        void didClickClose();
        void didClickXappIcon();
        void didClickAlbum();
        void didClickMenu();
    }
}
