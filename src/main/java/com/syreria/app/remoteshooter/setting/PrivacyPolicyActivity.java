/*
 * Shows a privacy policy page in a WebView, loading whatever URL the caller put in the
 * PRIVACY_POLICY intent extra. A progress bar stays visible until the WebViewClient's
 * onPageFinished callback hides it. onCreate sets up the title bar first, then the WebView, and
 * then the progress bar. Unlike the help screen, going back leaves the screen directly without
 * walking the WebView's history.
 */
package com.syreria.app.remoteshooter.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

/**
 * プライバシーポリシー画面.<br>
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    /**
     * プログレスバー.<br>
     */
    private ProgressBar m_ProgressBar;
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
            setContentView(R.layout.activity_privacy_policy);
            ScreenTitle screenTitle = findViewById(R.id.screenTitle);
            // ScreenTitle
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_POLICY));
            m_WebView = findViewById(R.id.webViewPage);
            // The software layer type makes this WebView draw without hardware acceleration.
            m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            m_WebView.setWebViewClient(new WebViewClient());
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(true);
            m_WebView.getSettings().setJavaScriptEnabled(true);
            // The URL comes only from the caller's intent extra; the load starts here, before the
            // progress bar is looked up below.
            m_WebView.loadUrl(getIntent().getStringExtra("PRIVACY_POLICY"));
            // 読み込み完了でプログレスバーを隠す
            m_WebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // INVISIBLE rather than GONE keeps the bar's layout space, so the page does
                    // not shift when it disappears.
                    m_ProgressBar.setVisibility(View.INVISIBLE);
                }
            });
            // onPageFinished runs on the main thread only after onCreate has returned, so this
            // field is already set when the callback reads it.
            m_ProgressBar = findViewById(R.id.progressbar);
            m_ProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception je) {
            PhotoGateUtil.writeLog("Webページ表示", je);
        } catch (OutOfMemoryError e) {
            PhotoGateUtil.writeLog("Webページ表示", e);
        }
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
            // Leaves the screen at once; the hardware back key also gets the default handling
            // here, since onKeyDown is not overridden.
            PrivacyPolicyActivity.this.onBackPressed();
        }
    }
}
