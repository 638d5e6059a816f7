/*
 * Shows the web page named by the OWNERS_MANUAL intent extra in a WebView with JavaScript on and
 * pages scaled to the screen width, under a title bar whose back button performs the normal back
 * action. A progress bar stays visible until the page finishes loading. onStart and onStop report
 * the screen view for analytics, and onDestroy stops the WebView, detaches its clients and
 * destroys it.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syreria.app.ga.TraceDefinition;
import com.syreria.app.ga.TraceUtility;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

public class LoadWebPageActivity extends Activity {


    /**
     * Assigned after loadUrl; onPageFinished still finds it set, because WebViewClient callbacks
     * run on the main thread only after onCreate returns.
     */
    private ProgressBar m_ProgressBar;
    private WebView m_WebView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // An exception or OutOfMemoryError is logged, leaving the screen with whatever was set up
        // before it.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.web_page);

            //タイトル設定
            ScreenTitle screenTitle = (ScreenTitle)findViewById(R.id.screenTitle);
            screenTitle.setScreenTitleDelegat(new ScreenTitleDelegateAction());
            screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_OWNERS_MANUAL));

            m_WebView = (WebView)findViewById(R.id.webViewPage);

            // Replaced by the client set after loadUrl, which also hides the progress bar.
            m_WebView.setWebViewClient(new WebViewClient());
            // pageの自動scalingを行う。
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(true);
            // JSの許可
            WebSettings settings = m_WebView.getSettings();
            settings.setJavaScriptEnabled(true);

            Intent intent = getIntent();
            String url = intent.getStringExtra("OWNERS_MANUAL");
            m_WebView.loadUrl(url);
            m_WebView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    m_ProgressBar.setVisibility(View.INVISIBLE);
                }

            });
            // ローディングダイアログ表示
            m_ProgressBar = (ProgressBar)findViewById(R.id.progressbar);
            m_ProgressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            PhotoGateUtil.writeLog("Webページ表示", e);
        } catch (OutOfMemoryError e) {
            PhotoGateUtil.writeLog("Webページ表示", e);
        }
    }


    /**
     * onDestroy
     *
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // WebViewの後片付け
        if (m_WebView!= null) {
            // ページ読み込み停止
            m_WebView.stopLoading();
            // イベントの排除
            m_WebView.setWebChromeClient(null);
            // Detaching both clients keeps callbacks from reaching this finished activity before
            // destroy.
            m_WebView.setWebViewClient(null);
            // コンテキストメニューの登録解除
            unregisterForContextMenu(m_WebView);
            // webviewの破棄
            m_WebView.destroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        TraceUtility.startTraceActivity(this,
                TraceDefinition.GAViewID.LOADWEBPAGE_VIEW);
    }

    @Override
    protected void onStop() {
        super.onStop();

        TraceUtility.stopTraceActivity(this,
                TraceDefinition.GAViewID.LOADWEBPAGE_VIEW);
    }

    /**
     * Routes the title bar's back tap to onBackPressed.
     */
    private class ScreenTitleDelegateAction extends ScreenTitleDelegate {

        @Override
        public void didClickBack() {
            onBackPressed();
        }

    }


}
