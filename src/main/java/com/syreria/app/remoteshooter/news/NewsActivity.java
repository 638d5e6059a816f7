/*
 * Shows the news list screen. onCreate takes the manager's list and keeps only entries whose JSON
 * file loads, setting each one's language. NewsAdapter then shows them, building a new
 * NewsCellView for every row. Tapping a row marks the entry read on both the cell and the
 * NewsInfo, saves through NewsInfoManager, and opens NewsDetailActivity with the entry's index in
 * the manager's full list. The title-bar back button and the hardware back key both finish the
 * activity through the same delegate.
 */
package com.syreria.app.remoteshooter.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitle;
import com.syreria.app.remoteshooter.component.screentitle.ScreenTitleDelegate;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends AppCompatActivity {

    /**
     * onKeyDown reuses this delegate, so the hardware back key and the title-bar back button act
     * the same.
     */
    private ScreenTitleDelegate mScreenTitleDelegate = new ScreenTitleDelegate() {
        @Override
        public void didClickBack() {
            finish();
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((NewsCellView) view).setUnread(false);

            // The adapter holds the same NewsInfo objects as the manager's list, so clearing
            // bUnRead here and then saving persists the read state.
            NewsInfo info = (NewsInfo) parent.getItemAtPosition(position);
            info.bUnRead = false;
            NewsInfoManager.getInstance().saveNewsInfos();

            // NEWSの詳細画面に遷移
            Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
            // The index is looked up in the manager's full list, not taken from the adapter
            // position, because the adapter list drops entries that failed to load. For example,
            // with manager list [A, B, C] where B fails to load, tapping C at position 1 sends
            // index 2.
            intent.putExtra("index", NewsInfoManager.getInstance().getNewsInfoList().indexOf(info));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        ScreenTitle title = (ScreenTitle)findViewById(R.id.screenTitle);
        title.setScreenTitleDelegat(mScreenTitleDelegate);
        title.showScreenTitle(ScreenTitle.ScreenMode.MODE_MENU_SETING,
                getString(R.string.M_ITEM_MENU_NOTICE));

        List<NewsInfo> newsList = NewsInfoManager.getInstance().getNewsInfoList();

        // 言語判定
        String lang = PhotoGateUtil.getLanguageChannel(this, false);
        List<NewsInfo> newsListForJsonLoaded = new ArrayList<>();
        for(NewsInfo info : newsList){
            // ロードできなかった場合は、リストには含めない
            if(info.loadNewsInfo()){
                // The language is set after a successful load, so getTitle shows that language's
                // text in the cell.
                info.setLanguage(lang);
                newsListForJsonLoaded.add(info);
            }
        }

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new NewsAdapter(this, newsListForJsonLoaded));
        listView.setOnItemClickListener(mOnItemClickListener);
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

        // Returning true for every key consumes all key events, not only the back key.
        return true;
    }

    // アダプタークラスは個別を生成する
    private static class NewsAdapter extends BaseAdapter {

        private List<NewsInfo> mNewsInfos;
        private Context mContext;

        public NewsAdapter(final Context context, final List<NewsInfo> newsInfos) {
            mContext = context;
            mNewsInfos = newsInfos;
        }

        @Override
        public int getCount() {
            return mNewsInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return mNewsInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions in the filtered list.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // convertView is never reused; each call builds a fresh cell, showing the entry's
            // title in its set language, its date, and its read state.
            NewsInfo info = mNewsInfos.get(i);
            NewsCellView cell = new NewsCellView(mContext);
            cell.setText(info.getTitle(), info.dispDateStr, info.bUnRead);
            return cell;
        }
    }

    // セル自身はレイアウトを継承する
    private static class NewsCellView extends RelativeLayout {

        private Context mContext;
        private float mRate;
        private TextView mTitleTextView;
        private TextView mDateTextView;
        private ImageView mArrowImageView;
        private LayerDrawable mUnreadBackground;
        private LayerDrawable mReadedBackground;

        public NewsCellView(final Context context) {
            super(context);
            mContext = context;
            init();
        }

        private void init() {
            // Density converts the dp-style constants below to pixels, e.g. at density 2 the 14
            // becomes a 28px title.
            mRate = mContext.getResources().getDisplayMetrics().density;

            // タイトル
            mTitleTextView = new TextView(mContext);
            mTitleTextView.setTextColor(Color.parseColor("#B2B2B2"));
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * mRate));
            mTitleTextView.setLineSpacing(0f, 1.2f);
            mTitleTextView.setMaxLines(2);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTitleTextView);

            // 日付
            mDateTextView = new TextView(mContext);
            mDateTextView.setTextColor(Color.parseColor("#666666"));
            mDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 * mRate));
            addView(mDateTextView);

            // 矢印
            mArrowImageView = new ImageView(mContext);
            mArrowImageView.setImageResource(R.drawable.ic_icon_arrow);
            mArrowImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(mArrowImageView);

            // 未読
            GradientDrawable unreadRect = new GradientDrawable();
            unreadRect.setColor(Color.parseColor("#1A1A1A"));
            unreadRect.setStroke((int)(1 * mRate), Color.parseColor("#000000"));
            mUnreadBackground = new LayerDrawable(new Drawable[]{unreadRect});
            // Insetting the layer by -1dp on the left, top and right pushes the stroke on those
            // sides outside the cell, so only the bottom line shows as a row separator.
            mUnreadBackground.setLayerInset(0, (int)(-1 * mRate), (int)(-1 * mRate), (int)(-1 * mRate), 0);

            // 既読
            GradientDrawable readedRect = new GradientDrawable();
            // The read background swaps the unread fill and stroke colors: black fill with a dark
            // grey line.
            readedRect.setColor(Color.parseColor("#000000"));
            readedRect.setStroke((int)(1 * mRate), Color.parseColor("#1A1A1A"));
            mReadedBackground = new LayerDrawable(new Drawable[]{readedRect});
            mReadedBackground.setLayerInset(0, (int)(-1 * mRate), (int)(-1 * mRate), (int)(-1 * mRate), 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The title gets the full width minus 75dp, which leaves room for the margins and the
            // arrow. The cell height is 73dp of fixed space plus the title's measured height. For
            // example, width 1080 at density 3 gives a 855px title; a 126px-tall title makes the
            // cell 219 + 126 = 345px.
            int titleWidth = width - (int)(75 * mRate);
            mTitleTextView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int height = (int)(73f * mRate);
            height += (int)(mTitleTextView.getMeasuredHeight() * 1.0f);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int titleLeft = (int)(20 * mRate);
            int titleTop = (int)(25 * mRate);
            int titleRight = titleLeft + mTitleTextView.getMeasuredWidth();
            int titleBottom = titleTop + mTitleTextView.getMeasuredHeight();
            // The title is laid out first because the date's position and width below read
            // getBottom and getWidth from it.
            mTitleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);

            int dataLeft = (int)(20 * mRate);
            // The date sits 10dp under the title and is 20dp tall, aligned with the title's left
            // edge and width.
            int dataTop = mTitleTextView.getBottom() + (int)(10 * mRate);
            int dataRight = dataLeft + mTitleTextView.getWidth();
            int dataBottom = dataTop + (int)(20 * mRate);
            mDateTextView.layout(dataLeft, dataTop, dataRight, dataBottom);

            int arrowWidth = (int)(4 * mRate);
            int arrowHeight = (int)(8 * mRate);
            // The 4x8dp arrow is centred vertically, with its right edge 19.5dp from the cell's
            // right side; at density 2 that puts its left edge at width - 39 - 8.
            int arrowLeft = getWidth() - (int)(19.5 * mRate) - arrowWidth;
            int arrowTop = (getHeight() - arrowHeight) /2;
            int arrowRight = arrowLeft + arrowWidth;
            int arrowBottom = arrowTop + arrowHeight;
            mArrowImageView.layout(arrowLeft, arrowTop, arrowRight, arrowBottom);
        }

        public void setText(String title, String date, boolean unread) {
            mTitleTextView.setText(title);
            mDateTextView.setText(date);
            if (unread) {
                setBackground(mUnreadBackground);
            } else {
                setBackground(mReadedBackground);
            }
        }

        /**
         * Only the background changes here; the tap handler uses it to show the read state at
         * once, without rebinding the row.
         */
        public void setUnread(boolean unread) {
            if (unread) {
                setBackground(mUnreadBackground);
            } else {
                setBackground(mReadedBackground);
            }
        }
    }
}
