/*
 * Shows a localized troubleshooting page for communication errors in a WebView, reusing the help
 * screen's layout. onCreate picks one of two asset file-name patterns by the running Android
 * version. It fills in a language suffix from getLanguagePath, which maps the system language to a
 * file suffix and falls back to English. As on the help screen, the hardware key and the title
 * bar's back button both walk the WebView's history before leaving.
 */
package com.syreria.app.remoteshooter.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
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

public class TroubleshootingActivity extends AppCompatActivity{
    /**
     * 英語パス.<br>
     */
    private static String LANGUAGE_ENGLISH_PATH = "en";
    /**
     * Values ending in _PATH are file-name suffixes put into PATH or PATH_ANDROID10; the others
     * are language codes compared with the locale.
     */
    private static String LANGUAGE_JAPANESE_PATH = "ja";
    private static String LANGUAGE_FRENCH_PATH = "fr";
    private static String LANGUAGE_GERMAN_PATH = "de";
    private static String LANGUAGE_SPANISH = "es";
    private static String LANGUAGE_SPANISH_PATH = "es";
    private static String LANGUAGE_ITALIAN_PATH = "it";
    /**
     * Used only for Simplified Chinese; other Chinese scripts get the English page.
     */
    private static String LANGUAGE_CHINESE_PATH = "zh-CN";
    private static String LANGUAGE_KOREAN_PATH = "ko";
    private static String LANGUAGE_PORTUGUESE = "pt";
    /**
     * Portuguese from any region gets the Brazilian page.
     */
    private static String LANGUAGE_PORTUGUESE_PATH = "pt-BR";
    private static String LANGUAGE_RUSSIAN = "ru";
    private static String LANGUAGE_RUSSIAN_PATH = "ru";
    private static String LANGUAGE_THAI = "th";
    private static String LANGUAGE_THAI_PATH = "th";
    private static String LANGUAGE_INDONESIAN_ID = "id";
    private static String LANGUAGE_INDONESIAN_PATH = "id";
    /**
     * Indonesian matches both "id" and "in", because Java's Locale can report the older code "in"
     * for Indonesian.
     */
    private static String LANGUAGE_INDONESIAN_IN = "in";
    /**
     * パス フォーマット.<br>
     */
    private static String PATH = "file:///android_asset/html_ts/ts_%s.html";
    /**
     * Used only when the device reports API level 29; both lower and higher levels use PATH.
     */
    private static String PATH_ANDROID10 = "file:///android_asset/html_ts/ts10_%s.html";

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
            // Reuses the help layout, which supplies the screenTitle and webViewPage views looked
            // up below.
            this.setContentView(R.layout.activity_help);
            ScreenTitle screenTitle = this.findViewById(R.id.screenTitle);
            // ScreenTitle
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_NAME_COMMUNICATIONERROR_TS));

            m_WebView = (WebView) this.findViewById(R.id.webViewPage);
            m_WebView.setWebViewClient(new WebViewClient());
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(true);
            m_WebView.getSettings().setJavaScriptEnabled(true);
            int sdkInt = Build.VERSION.SDK_INT;
            // Android 10 は専用ページを表示する
            if(sdkInt == 29){
                m_WebView.loadUrl(String.format(PATH_ANDROID10, this.getLanguagePath()));
            }else{
                m_WebView.loadUrl(String.format(PATH, this.getLanguagePath()));
            }
            // An opaque white background, unlike the transparent one on the help screen.
            m_WebView.setBackgroundColor(Color.WHITE);
        } catch (Exception je) {
            PhotoGateUtil.writeLog("Webページ表示", je);
        } catch (OutOfMemoryError e) {
            PhotoGateUtil.writeLog("Webページ表示", e);
        }
    }

    /**
     * Checks the languages in a fixed order and returns at the first match; unmatched languages
     * return "en". Japanese yields "ja" here, whereas the help screen uses "jp".
     */
    public String getLanguagePath() {
        Context context = this.getApplicationContext();
        Resources resources = context.getResources();
        String language = resources.getConfiguration().locale.getLanguage();

        // 日本語
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            return LANGUAGE_JAPANESE_PATH;
        }
        // French
        if (Locale.FRENCH.getLanguage().equals(language)) {
            return LANGUAGE_FRENCH_PATH;
        }
        // German
        if (Locale.GERMAN.getLanguage().equals(language)) {
            return LANGUAGE_GERMAN_PATH;
        }
        // Spanish
        if (LANGUAGE_SPANISH.equals(language)) { return LANGUAGE_SPANISH_PATH; }
        // ITALIAN
        if (Locale.ITALIAN.getLanguage().equals(language)) { return LANGUAGE_ITALIAN_PATH; }
        // 中国語
        if (Locale.CHINESE.getLanguage().equals(language)) {
            // getScript returns an empty string when the locale has no script, so a Chinese locale
            // without one, such as zh_CN, gets the English page, as does Hant.
            String scriptCode = resources.getConfiguration().locale.getScript();
            if (scriptCode.equals("Hans")) { return LANGUAGE_CHINESE_PATH; }
            else { return LANGUAGE_ENGLISH_PATH; }
        }
        // 韓国語
        if (Locale.KOREAN.getLanguage().equals(language)) { return LANGUAGE_KOREAN_PATH; }
        // Portuguese
        if (LANGUAGE_PORTUGUESE.equals(language)) { return LANGUAGE_PORTUGUESE_PATH; }
        // Russian
        if (LANGUAGE_RUSSIAN.equals(language)) { return LANGUAGE_RUSSIAN_PATH; }
        // Thai
        if (LANGUAGE_THAI.equals(language)) { return LANGUAGE_THAI_PATH; }
        // Indonesian
        if (LANGUAGE_INDONESIAN_ID.equals(language) || LANGUAGE_INDONESIAN_IN.equals(language)) { return LANGUAGE_INDONESIAN_PATH; }
        // その他は英語とする
        else {
            return LANGUAGE_ENGLISH_PATH;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the WebView has history; otherwise the key goes to the
        // default handling.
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
            // Same history-first rule as onKeyDown, so both back paths agree.
            if (m_WebView.canGoBack()) {
                m_WebView.goBack();
            } else {
                TroubleshootingActivity.this.onBackPressed();
            }
        }
    }
}
