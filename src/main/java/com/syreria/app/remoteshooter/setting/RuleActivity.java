/*
 * Shows the terms screen, whose content comes entirely from the activity_rule layout. The code
 * only sets the title bar with the terms title and sends its back button to onBackPressed.
 */
package com.syreria.app.remoteshooter.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

/**
 * 規約画面.<br>
 */
public class RuleActivity extends AppCompatActivity {

    /**
     * 画面生成時に呼ばれる.<br>
     *
     * @param savedInstanceState インスタンス
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        ScreenTitle screenTitle = findViewById(R.id.screenTitle);
        // ScreenTitle
        screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_RULE));
    }

    /**
     * The title-bar back button and the hardware back key both arrive here, and finish() runs
     * before the default handling so the screen closes on either path.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * ScreenTitleDelegate.<br>
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

        /**
         * 戻るボタンが押下された時に呼ばれる.<br>
         */
        @Override
        public void didClickBack() {
            // Goes through the overridden onBackPressed, so both back paths share one exit.
            RuleActivity.this.onBackPressed();
        }
    }
}
