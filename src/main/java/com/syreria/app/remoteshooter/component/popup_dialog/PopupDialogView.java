/*
 * Draws the popup contents: a full-screen translucent black backdrop with a dark panel centered on
 * it. The panel holds an optional title, message and list, followed by a column of buttons.
 * PopupDialog calls the setters, which create child views and add them to the panel; each added
 * action gets a sequential id and a CustomButton kept in a map. onMeasure claims the whole
 * display, and onLayout places every child by hand in pixels, scaling dp constants by mRate, then
 * sizes the panel to fit and centers it.
 */
package com.syreria.app.remoteshooter.component.popup_dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.component.CustomButton;
import com.syreria.app.remoteshooter.component.list.CustomListAdapter;
import com.syreria.app.remoteshooter.component.list.CustomListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
class PopupDialogView extends RelativeLayout {
    private Context mContext;
    private Dialog mParent;
    /**
     * Pixels per dp, taken from the display density; every size in the layout is a dp value
     * multiplied by this.
     */
    private float mRate;
    private RelativeLayout mBaseLayout;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private ListView mListView;
    private int mListHeight;
    /**
     * Next id for an added action; ids start at 0 and follow the order of adds.
     */
    private int mButtonNum = 0;
    /**
     * Actions in the order they were added, which is the top-to-bottom order of the buttons.
     */
    private List<PopupDialogActionInfo> mActionInfos = new ArrayList<>();
    /**
     * Holds the button for each action, found through the id-based equals and hashCode of the
     * info.
     */
    private Map<PopupDialogActionInfo, CustomButton> mActionInfoMap = new HashMap<>();

    public PopupDialogView(Context context, Dialog parent) {
        super(context);
        this.mContext = context;
        this.mParent = parent;

        // 初期化処理
        this.init();
    }

    private void init() {
        // 密度設定
        mRate = mContext.getResources().getDisplayMetrics().density;
        // 背景は半透明の黒にする
        this.setBackgroundColor(Color.parseColor("#B2000000"));
        mBaseLayout = new RelativeLayout(mContext);
        mBaseLayout.setBackgroundColor(Color.parseColor("#1A1A1A"));
        // The 315 by 478 size is only a starting value; onLayout lays the panel out again with a
        // computed height.
        LayoutParams params = new LayoutParams(
                (int)(mRate * 315),
                (int)(mRate * 478));
        addView(mBaseLayout, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point windowSize = new Point();
        windowSize.x = getResources().getDisplayMetrics().widthPixels;
        windowSize.y = getResources().getDisplayMetrics().heightPixels;
        // Takes the full display size whatever the parent offers, so the backdrop covers the
        // screen and the panel can be centered in it.
        this.setMeasuredDimension(windowSize.x, windowSize.y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // ポップアップ幅調整
        int baseLayoutWidth = (int)(315*mRate);
        float density = mContext.getResources().getDisplayMetrics().density;
        if (baseLayoutWidth / density > 500) {
            mRate *= (500 * density / baseLayoutWidth);
            baseLayoutWidth = (int)(500 * density);
        }

        Rect titleRect = new Rect();
        // タイトル
        if (mTitleTextView != null) {
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(18 * mRate));
            titleRect.left = (int) (30 * mRate);
            titleRect.right = titleRect.left + (int) (255 * mRate);
            mTitleTextView.measure(MeasureSpec.makeMeasureSpec(titleRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = mTitleTextView.getMeasuredHeight();
            // The title is wrapped at a fixed 255 dp width and grows upward from a bottom fixed at
            // 78 dp; with no title the rect stays all zero.
            titleRect.bottom = (int) (78 * mRate);
            titleRect.top = titleRect.bottom - height;
        }
        // With a title this is its bottom plus 20 dp, and without one it is just 20 dp. Example at
        // density 2 with a 50 px tall title: bottom 156, top 106, message top 196.
        int messageTop = titleRect.top + titleRect.height() + (int)(20 * mRate);
        // メッセージ
        int messageHeight = 0;
        int messageWidth = 0;
        int messageLeft = 0;
        if (mMessageTextView != null) {
            mMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * mRate));
            messageWidth = (int) (255 * mRate);
            mMessageTextView.measure(MeasureSpec.makeMeasureSpec(messageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The height comes from wrapping the text at 255 dp; with no message it stays 0.
            messageHeight = mMessageTextView.getMeasuredHeight();
            messageLeft = (int) (30 * mRate);
        }
        int messageBottom = messageTop + messageHeight;
        int listHeight = 0;
        int listWidth = 0;
        int listTop = messageBottom;
        int listLeft = 0;
        if (mListView != null) {
            listLeft = (int) (30 * mRate);
            listWidth = (int) (255 * mRate);
            // mListHeight is in dp, so 100 at density 2 gives a 200 px list.
            listHeight = (int) (mListHeight * mRate);
            mListView.setBackgroundColor(Color.parseColor("#333333"));
        }
        int listBottom = listTop + listHeight;
        // ボタンを含めたベースレイアウトの高さを算出する
        int baseLayoutHeight = listBottom + (int)(40*mRate);
        // フッターボタンがあれば下余白を付けない
        boolean buttonFlag = false;
        int index = 0;
        // Each button adds 50 dp. Every button after the first also adds the gap above it: 30 dp
        // before a DEFAULT button, 20 dp before a FLAT or FOOTER button.
        for (PopupDialogActionInfo info : mActionInfos) {
            if (info.actionType == CustomButton.ActionType.DEFAULT) {
                if (index == 0) {
                } else {
                    baseLayoutHeight += (int)(30*mRate);
                }
                baseLayoutHeight += (int)(50*mRate);
            } else if (info.actionType == CustomButton.ActionType.FLAT) {
                if (index == 0) {
                } else {
                    baseLayoutHeight += (int)(20*mRate);
                }
                baseLayoutHeight += (int)(50*mRate);
            } else if (info.actionType == CustomButton.ActionType.FOOTER){
                // Any FOOTER button in the list suppresses the 30 dp bottom margin added below.
                buttonFlag = true;
                if (index == 0) {
                } else {
                    baseLayoutHeight += (int)(20*mRate);
                }
                baseLayoutHeight += (int)(50*mRate);
            }
            index++;
        }
        // Centers the panel horizontally in this view, which onMeasure made as wide as the
        // display.
        int baseLayoutLeft = (this.getWidth() - baseLayoutWidth)/2;
        if (mActionInfos.size() > 0) {
            if (buttonFlag == true) {
            } else {
                baseLayoutHeight += (int)(30*mRate);
            }
        } else {
            // Without buttons the height is the message bottom plus 30 dp, replacing the value
            // built from the list bottom.
            baseLayoutHeight = messageBottom + (int)(30*mRate);
        }
        // Example at density 2 with no title, a 60 px message, no list and one DEFAULT button: the
        // message spans 40 to 100, and the height is 100+80+100+60 = 340. On a 1920 px tall screen
        // the panel top is then 790.
        int baseLayoutTop = (this.getHeight() - baseLayoutHeight)/2;
        Rect baseLayoutRect = new Rect(
                baseLayoutLeft,
                baseLayoutTop,
                baseLayoutLeft + baseLayoutWidth,
                baseLayoutTop + baseLayoutHeight);
        mBaseLayout.layout(baseLayoutRect.left, baseLayoutRect.top, baseLayoutRect.right, baseLayoutRect.bottom);

        // ベースレイアウトの位置を使って各レイアウトを配置
        if (mTitleTextView != null) {
            // These rectangles are in the panel's own coordinates, because the children belong to
            // mBaseLayout.
            mTitleTextView.layout(titleRect.left, titleRect.top, titleRect.right, titleRect.bottom);
        }
        if (mMessageTextView != null) {
            mMessageTextView.layout(messageLeft, messageTop, messageLeft + messageWidth, messageBottom);
        }
        if (mListView != null) {
            mListView.layout(listLeft, listTop, listLeft + listWidth, listBottom);
        }

        index = 0;
        // Starts where the height calculation assumed the first button would be.
        int top = listBottom + (int)(40*mRate);
        int height = 0;
        int width = 0;
        for (PopupDialogActionInfo info : mActionInfos) {
            CustomButton button = mActionInfoMap.get(info);
            // ボタンのサイズに応じて位置を調整する
            if (info.actionType == CustomButton.ActionType.DEFAULT) {
                if (index == 0) {
                } else {
                    top += (int)(30*mRate);
                }
                height = (int)(50*mRate);
                width = (int)(255*mRate);
            } else if (info.actionType == CustomButton.ActionType.FLAT) {
                if (index == 0) {
                } else {
                    top += (int)(20*mRate);
                }
                height = (int)(50*mRate);
                // FLAT buttons are only as wide as their label at a 14 dp text size, plus the
                // margin added by getTextWidth.
                width = getTextWidth((int)(14*mRate), button.getText());
            } else if (info.actionType == CustomButton.ActionType.FOOTER) {
                if (index == 0) {
                } else {
                    top += (int)(20*mRate);
                }
                height = (int)(50*mRate);
                // FOOTER buttons span the whole panel width.
                width = baseLayoutWidth;
            }
            // ボタンごとの配置を実行
            int left = (baseLayoutWidth - width)/2;
            // Each button is centered horizontally within the panel.
            button.layout(left, top, left + width, top + height);
            // layout has just set the frame, so getHeight returns the height assigned above and
            // the next button starts directly below this one.
            top += button.getHeight();
            index++;
        }
    }

    /**
     * Measures the text at a pixel size with a fresh Paint, adds 10 % and truncates; a label 100
     * px wide yields 110.
     */
    private int getTextWidth(int size, String text) {
        Paint paint = new Paint();
        paint.setTextSize(size);
        return (int)(paint.measureText(text)*1.1f);
    }

    public void setTitleId(Integer id) {
        // A null id is ignored and leaves the current title unchanged; otherwise the string
        // resource is loaded and passed to setTitle.
        if (id == null) {
            return;
        }
        setTitle(mContext.getResources().getString(id));
    }

    public void setTitle(String title) {
        boolean isAdd = false;
        // The TextView is created and added to the panel only on the first call; later calls just
        // replace its text.
        if (mTitleTextView == null) {
            mTitleTextView = new TextView(mContext);
            mTitleTextView.setGravity(Gravity.CENTER);
            mTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));
            isAdd = true;
        }
        mTitleTextView.setText(title);
        if (isAdd == true) {
            mBaseLayout.addView(mTitleTextView);
        }
    }

    public void setMessageId(Integer id) {
        if (id == null) {
            return;
        }
        setMessage(mContext.getResources().getString(id));
    }

    public void setMessage(String message) {
        boolean isAdd = false;
        // Same lazy creation as the title: the view is built and added to the panel once.
        if (mMessageTextView == null) {
            mMessageTextView = new TextView(mContext);
            mMessageTextView.setLineSpacing(0, 1.2f);
            mMessageTextView.setGravity(Gravity.CENTER);
            mMessageTextView.setTextColor(Color.parseColor("#B2B2B2"));
            isAdd = true;
        }
        mMessageTextView.setText(message);
        if (isAdd == true) {
            mBaseLayout.addView(mMessageTextView);
        }
    }

    public void setListInfo(List<CustomListInfo> listInfoList, int height) {
        mListHeight = height;

        // Each call builds and adds a new ListView, and mListView refers to the latest one.
        mListView = new ListView(mContext);
        mListView.setDivider(null);
        CustomListAdapter adapter = new CustomListAdapter(mContext);
        // The cell width matches the 255 dp list width used in onLayout.
        adapter.setCellWidth((int)(255*mRate));
        adapter.setListInfos(listInfoList);
        mListView.setAdapter(adapter);
        mBaseLayout.addView(mListView);
    }

    public void addActionInfo(final PopupDialogActionInfo actionInfo) {
        // The id is set before the info goes into the map, because its hash depends on the id.
        actionInfo.id = mButtonNum;
        mButtonNum++;
        CustomButton button = new CustomButton(mContext, actionInfo.actionType);
        button.setTextId(actionInfo.textId);
        button.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                if (actionInfo.callback != null) {
                    actionInfo.callback.onClick();
                }
                // Closes the Dialog after the caller's callback has run; with a null callback the
                // button only closes it.
                mParent.dismiss();
            }
        });
        mActionInfos.add(actionInfo);
        mActionInfoMap.put(actionInfo, button);
        mBaseLayout.addView(button);
    }

    public void addActionInfoNoDismiss(final PopupDialogActionInfo actionInfo) {
        actionInfo.id = mButtonNum;
        mButtonNum++;
        CustomButton button = new CustomButton(mContext, actionInfo.actionType);
        button.setTextId(actionInfo.textId);
        button.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                if (actionInfo.callback != null) {
                    // Runs the callback only; the dialog stays open until something else closes
                    // it.
                    actionInfo.callback.onClick();
                }
            }
        });
        mActionInfos.add(actionInfo);
        mActionInfoMap.put(actionInfo, button);
        mBaseLayout.addView(button);
    }

    public void setTextLayout(int gravity) {
        // Requires setMessage or setMessageId to have run first, since the message view is created
        // lazily and is null before that.
        mMessageTextView.setGravity(gravity);
    }

}
