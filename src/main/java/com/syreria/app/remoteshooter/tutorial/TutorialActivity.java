/*
 * Shows a five-page walkthrough that ignores back presses and ends through a start button on its
 * last page. onCreate sets up the window and the layout. It builds one TutorialPageInfo per entry
 * of the parallel resource arrays and feeds them to a TutorialPagerAdapter. It then checks
 * background location permission on newer releases. A page-change listener swaps the skip, next
 * and border controls for the start button whenever the last page is selected, and that button
 * finishes the activity with RESULT_OK.
 */
package com.syreria.app.remoteshooter.tutorial;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syreria.app.remoteshooter.PermissionUtil;
import com.syreria.app.remoteshooter.PhotoGateUtil;
import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.CustomButton;
import com.google.android.material.tabs.TabLayout;

public class TutorialActivity extends AppCompatActivity {
    private static final String LOG_TAG = "TutorialActivity";

    private CustomButton mButtonStart;
    private Button mButtonSkip;
    private Button mButtonNext;
    private View mViewBorder;

    /**
     * The four arrays are read by the same index in setLayout, so entry i of each describes page
     * i. titleId's length sets the page count, so the other arrays must hold at least as many
     * entries or the loop throws.
     */
    private int titleId[] = {
            R.string.M_TITLE_HELP_REC,
            R.string.M_TITLE_HELP_REC,
            R.string.M_TITLE_HELP_SEND,
            R.string.M_TITLE_HELP_SEND,
            R.string.M_TITLE_HELP_SEND
    };

    private int subTitleId[] = {
            R.string.M_NAME_HELP_LIVEVIEW,
            R.string.M_NAME_HELP_REMOTERELESE,
            R.string.M_NAME_HELP_TORIKOMI,
            R.string.M_NAME_HELP_ALBUM,
            R.string.M_NAME_HELP_AUTOSEND
    };

    private int messageId[] = {
            R.string.M_MSG_HELP_LIVEVIEW,
            R.string.M_MSG_HELP_REMOTERELESE,
            R.string.M_MSG_HELP_TORIKOMI,
            R.string.M_MSG_HELP_ALBUM,
            R.string.M_MSG_HELP_AUTOSEND
    };
    private int imageId[] = {
            R.drawable.img_walkthrough_01,
            R.drawable.img_walkthrough_02,
            R.drawable.img_walkthrough_03,
            R.drawable.img_walkthrough_04,
            R.drawable.img_walkthrough_05
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isOverQ returns false, the window is allowed to extend past the screen bounds.
        if(!PhotoGateUtil.isOverQ()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.activity_tutorial);

        setLayout();

        // Only on releases newer than Q (API 30 and up); a dialog is shown if background location
        // is not granted, built from getPermissionNotEnoughMessage with the flags true, false,
        // false.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                PermissionUtil.showDialog(this, PermissionUtil.getPermissionNotEnoughMessage(true,false,false));
            }
        }
    }

    private void setLayout() {
        // PagerAdapterのインスタンス生成
        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(com.syreria.app.remoteshooter.tutorial.TutorialActivity.this);

        // adapterにデータを追加していく
        for (int icon = 0; icon < titleId.length; icon++) {
            TutorialPageInfo info = new TutorialPageInfo();
            // Page numbers are 1-based: index 0 becomes page 1, index 4 becomes page 5.
            info.setPageNum(icon+1);
            info.setImage(imageId[icon]);
            info.setTitle(titleId[icon]);
            info.setSubTitle(subTitleId[icon]);
            info.setMessage(messageId[icon]);
            adapter.addCustomPageInfo(info);
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.pagerTutorial);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float offset, int offsetPx) {
            }

            public void onPageSelected(int position) {
                // Compares the pager's current item, not the position argument, with the last
                // index. With five pages, selecting index 4 hides skip, next and the border and
                // shows start; any other index reverses that.
                if (adapter.getCount()-1 == pager.getCurrentItem()) {
                    setVisibility(false);
                    mButtonStart.setVisibility(View.VISIBLE);
                } else {
                    mButtonStart.setVisibility(View.INVISIBLE);
                    setVisibility(true);
                }
            }
        });

        // ページャーコントロール
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabPageControl);
        // Passing true lets the tabs rebuild when the adapter's data changes, and the tabs act as
        // the page indicator.
        tabLayout.setupWithViewPager(pager, true);
        tabLayout.setUnboundedRipple(true);

        // mButtonStart and the views used by setVisibility are looked up after the page listener
        // is attached, so the listener relies on no page change happening before setLayout
        // returns.
        mButtonStart = (CustomButton) findViewById(R.id.buttonStart);
        // Hidden at first because no page change has been reported yet and the pager opens on
        // index 0, not the last page.
        mButtonStart.setVisibility(View.INVISIBLE);
        mButtonStart.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("", 0);
                intent.putExtras(bundle);

                // Hands RESULT_OK and the extras back to the caller, then closes; with back
                // presses ignored, this is the way out of the walkthrough.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mButtonSkip = (Button) findViewById(R.id.buttonSkip);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the last index, which fires onPageSelected and so reveals the
                // start button.
                pager.setCurrentItem(adapter.getCount() - 1);
            }
        });
        mButtonNext = (Button) findViewById(R.id.buttonNext);
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden on the last page, so this normally advances from a page that has
                // a successor.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        mViewBorder = findViewById(R.id.viewBorder);
    }

    /**
     * true shows skip, next and the border. false makes them INVISIBLE, so they keep their layout
     * space and the page does not shift.
     */
    private void setVisibility(final boolean view)
    {
        if( view ){
            mButtonSkip.setVisibility(View.VISIBLE);
            mButtonNext.setVisibility(View.VISIBLE);
            mViewBorder.setVisibility(View.VISIBLE);
        }else{
            mButtonSkip.setVisibility(View.INVISIBLE);
            mButtonNext.setVisibility(View.INVISIBLE);
            mViewBorder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The body is empty and does not call super, so back presses never close the walkthrough.
     */
    @Override
    public void onBackPressed() {
		//何もしない
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
