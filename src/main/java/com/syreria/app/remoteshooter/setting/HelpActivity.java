/*
 * Shows the bundled help pages in a WebView and picks the asset folder from the device language.
 * onCreate builds the title bar, configures the WebView and loads the URL formed from HELP_PATH
 * and getHelpLaunguagePath. The hardware back key (onKeyDown) and the title bar's back button
 * (ScreenTitleDelegateAction) both step back through the WebView's page history before leaving the
 * screen. Any exception or out-of-memory failure during setup is logged, and the screen stays as
 * far as it was built.
 */
package com.syreria.app.remoteshooter.setting;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.Locale;

/**
 * ヘルプ画面.<br>
 */
public class HelpActivity extends AppCompatActivity {
    /**
     * ヘルプ日本語パス.<br>
     */
    private static String HELP_LANGUAGE_JAPANESE_PATH = "jp";
    /**
     * ヘルプ英語パス.<br>
     */
    private static String HELP_LANGUAGE_ENGLISH_PATH = "en";
    /**
     * ヘルプパス フォーマット.<br>
     */
    private static String HELP_PATH = "file:///android_asset/html/%s/index.html";

    /**
     * WebView
     */
    private WebView m_WebView;

    /**
     * 画面生成時に呼ばれる.<br>
     *
     * @param savedInstanceState インスタンス
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_help);
            ScreenTitle screenTitle = this.findViewById(R.id.screenTitle);
            // ScreenTitle
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_HELP));

            m_WebView = (WebView) this.findViewById(R.id.webViewPage);
            // A plain WebViewClient keeps link clicks inside this WebView rather than opening an
            // external browser, which is what gives canGoBack a history to walk.
            m_WebView.setWebViewClient(new WebViewClient());
            // Overview mode together with a wide viewport lays the page out at its declared width
            // and then zooms out to fit the screen width.
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(true);
            m_WebView.getSettings().setJavaScriptEnabled(true);
            m_WebView.loadUrl(String.format(HELP_PATH, this.getHelpLaunguagePath()));
            // 背景を透過するためにwebViewの背景色を変更する
            // アルファ値0(透明)・・ひいては背景になっているimageViewの色が出ている
            m_WebView.setBackgroundColor(0x000000);
        } catch (Exception je) {
            PhotoGateUtil.writeLog("Webページ表示", je);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is not an Exception, so it needs its own catch to be logged too.
            PhotoGateUtil.writeLog("Webページ表示", e);
        }
    }

    /**
     * Returns "jp" only when the configured locale's language equals Japanese, otherwise "en"; the
     * folder name is "jp", not the ISO code "ja".
     */
    public String getHelpLaunguagePath() {
        String helpLanguagePath = "";
        Context context = this.getApplicationContext();
        Resources resources = context.getResources();
        // Reads the application's current configuration, so the choice follows the system language
        // at the moment the screen is created.
        String language = resources.getConfiguration().locale.getLanguage();

        // 日本語
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            helpLanguagePath = HELP_LANGUAGE_JAPANESE_PATH;
        }
        // その他は英語とする
        else {
            helpLanguagePath = HELP_LANGUAGE_ENGLISH_PATH;
        }

        return helpLanguagePath;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the WebView goes back one page instead of leaving;
        // with no history the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_WebView.canGoBack()) {
                m_WebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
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
            // Same history-first rule as onKeyDown, so the on-screen button and the hardware key
            // behave alike.
            if (m_WebView.canGoBack()) {
                m_WebView.goBack();
            } else {
                HelpActivity.this.onBackPressed();
            }
        }
    }
}
