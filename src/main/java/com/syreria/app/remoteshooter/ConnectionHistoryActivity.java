/*
 * Screen that lists Bluetooth connection history read from BTConnectHistoryDB and lets the user
 * clear it. onCreate wires three actions: the title bar's back finishes the screen, the help
 * button opens the help screen, and the clear button deletes all history and rebuilds the list.
 * showListViewConnectHistory is the single place that reads the database and switches between the
 * list and the no-history text, so calling it again refreshes the screen.
 */
package com.syreria.app.remoteshooter;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syreria.app.remoteshooter.common.UIUtils;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;

public class ConnectionHistoryActivity extends Activity {


    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {
        @Override
        public void didClickBack() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_history);

        // スクリーンタイトル表示
        ScreenTitle screenTitle = (ScreenTitle) findViewById(R.id.screenTitle);
        screenTitle.setScreenTitleDelegat(mScreenTitleDelegate);
        screenTitle.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING, getString(R.string.M_ITEM_MENU_HISTORY));

        showListViewConnectHistory();

        // HELPボタンの設定
        CustomButton buttonHelp = (CustomButton) findViewById(R.id.button_help);
        buttonHelp.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                // HELP画面へ
                UIUtils.moveHelpActivity(ConnectionHistoryActivity.this);
            }
        });

        // 履歴クリアボタンの設定
        CustomButton btnClear = (CustomButton) findViewById(R.id.buttonHistoryClear);
        btnClear.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                // Right after deleteAll the list is rebuilt, which swaps it for the no-history
                // text.
                BTConnectHistoryDB btcondb = BTConnectHistoryDB.getInstance(getApplicationContext());
                btcondb.deleteAll();
                showListViewConnectHistory();
            }
        });

    }

    // 非タッチイベントの場合
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes through the same delegate as the title bar's back button. Every key, back or
        // not, returns true, so no key reaches the default activity handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                mScreenTitleDelegate.didClickBack();
                break;
        }

        // フラグを返す
        return true;
    }

    /**
     * Reads the full history each time and builds a new adapter, so calling this again after a
     * change shows current data. An empty result hides the ListView and shows the no-history
     * TextView; otherwise the reverse. The adapter is set even when the list is empty.
     */
    private void showListViewConnectHistory() {
        ListView lv = (ListView) findViewById(R.id.listViewHistory);
        TextView tv = (TextView) findViewById(R.id.textViewNoHistory);

        BTConnectHistoryDB btcondb = BTConnectHistoryDB.getInstance(getApplicationContext());
        ArrayList<BTConnectHistoryDB.BTConnectHistoryInfo> connectHistoryList = btcondb.getHistoryInfo(getApplicationContext());
        if (connectHistoryList.size() > 0) {
            tv.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }else {
            tv.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        }

        // リストに表示するデータを格納
        BTHistoryListAdapter adapter = new BTHistoryListAdapter(this, connectHistoryList);

        lv.setAdapter(adapter);

    }

}
