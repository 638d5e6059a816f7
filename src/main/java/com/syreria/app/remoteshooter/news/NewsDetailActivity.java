/*
 * Shows one news entry's title, date and message. The entry is picked by the "index" extra, which
 * NewsActivity sets to the entry's position in NewsInfoManager's full list. Back, from the title
 * bar or the hardware key, finishes the activity.
 */
package com.syreria.app.remoteshooter.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

public class NewsDetailActivity extends AppCompatActivity {

    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {
        @Override
        public void didClickBack() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        Intent intent = getIntent();
        // When the extra is absent the index defaults to 0, the entry with the highest
        // orderNumber.
        int index = intent.getIntExtra("index", 0);
        // The manager returns the same NewsInfo object that NewsActivity loaded and set a language
        // on, so its title and message dictionaries are already filled.
        NewsInfo info = NewsInfoManager.getInstance().getNewsInfoObjectAtIndex(index);

        ScreenTitle title = (ScreenTitle)findViewById(R.id.screenTitle);
        title.setScreenTitleDelegat(mScreenTitleDelegate);
        title.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING,
                getString(R.string.M_ITEM_MENU_NOTICE));

        // タイトル
        TextView titleTextView = (TextView)findViewById(R.id.textviewTitle);
        titleTextView.setText(info.getTitle());

        // 日付
        TextView dateTextView = (TextView)findViewById(R.id.textviewDate);
        dateTextView.setText(info.dispDateStr);

        // メッセージ
        TextView messageTextView = (TextView)findViewById(R.id.textviewMessage);
        messageTextView.setText(info.getMessage());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mScreenTitleDelegate.didClickBack();
                break;
            default:
                break;
        }

        // Every key event is consumed, as on the list screen.
        return true;
    }
}
