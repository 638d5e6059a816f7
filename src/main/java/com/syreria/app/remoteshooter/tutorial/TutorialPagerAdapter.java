/*
 * Supplies the tutorial pager with one inflated page per stored TutorialPageInfo. Callers append
 * infos through addCustomPageInfo, and getCount reports how many are stored. instantiateItem
 * builds and attaches the view for a position, and destroyItem detaches it. The page view itself
 * serves as the key that isViewFromObject matches by identity.
 */
package com.syreria.app.remoteshooter.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import com.syreria.app.remoteshooter.R;

import java.util.ArrayList;

public class TutorialPagerAdapter extends PagerAdapter {

    /** @property TutorialPageInfos */
    private ArrayList<TutorialPageInfo> mTutorialPageInfoList = new ArrayList<>();

    /** @property mContext */
    private Context mContext;

    /**
     *
     * @param context Context
     */
    public TutorialPagerAdapter(Context context) {
        mContext = context;
    }

    /**
     * 登録したいViewの数を指定
     * @return int
     */
    @Override
    public int getCount() {
        return mTutorialPageInfoList.size();
    }

    /**
     * ViewPagerの中身を生成する
     * @param container ViewGroup
     * @param position int
     * @return ViewGroup
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false, so the returned view is the page itself rather than
        // the container, and it is attached explicitly below.
        ViewGroup page = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.item_page_tutorial, container, false);

        TutorialPageInfo info = mTutorialPageInfoList.get(position);
        // A null entry still gets an attached page, left with its layout defaults.
        if (info != null) {
            ImageView image = (ImageView) page.findViewById(R.id.imageView);
            image.setImageResource(info.getImage());

            AppCompatTextView title = (AppCompatTextView) page.findViewById(R.id.textTitle);
            title.setText(info.getTitle());

            AppCompatTextView subTitle = (AppCompatTextView) page.findViewById(R.id.textSubTitle);
            subTitle.setText(info.getSubTitle());

            AppCompatTextView message = (AppCompatTextView) page.findViewById(R.id.textMessage);
            message.setText(info.getMessage());
        }

        // ViewPagerに反映させるおまじない
        container.addView(page);

        // The page doubles as the key object later passed to destroyItem and isViewFromObject.
        return page;
    }

    /**
     * 表示されなくなったビューを削除する
     * @param container ViewGroup
     * @param position int
     * @param object Object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned as its key.
        container.removeView((View)object);
    }

    /**
     * ページ情報を保持しておく配列に情報を追加する
     * @param info TutorialPageInfo
     */
    void addCustomPageInfo(TutorialPageInfo info) {
        // Appends in call order, which becomes page order. Nothing notifies the pager, so
        // setLayout adds every info before setting the adapter.
        mTutorialPageInfoList.add(info);
    }

    /**
     * Pagerで現在表示されているビューと、インスタンス化したオブジェクトが同一のものかを判定
     * @param view View
     * @param obj Object
     * @return boolean
     */
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Identity check works because the key returned by instantiateItem is the page view
        // itself.
        return view == obj;
    }
}
