/*
 * Shows a sectioned photo album as two overlapping RecyclerView grids, one with three columns and
 * one with a single column, plus select-all and deselect-all buttons and a switch that picks which
 * grid is visible. Both grids use one SectionInfoManager, so they number their items the same way.
 * setSectionInfoManager builds both adapters and grids once. A check event from either adapter
 * updates the shared SectionInfo and ImageInfo flags and the manager's checkedImageInfo
 * collection, notifies both adapters so the hidden grid stays in step, and then reaches the
 * optional AlbumViewCallback. setShowSection, setSelectable and setSwitchable need to run before
 * setSectionInfoManager, because the adapters copy those flags when they are built.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.component.CustomButton;

import java.util.List;

/**
 * Children are added in code: init adds the buttons and the switch, and setSectionInfoManager adds
 * the grids. onLayout then places every child itself.
 */
public class AlbumView extends RelativeLayout {

    private final String LOG_TAG = AlbumView.class.getName();
    private Context mContext;
    private SectionInfoManager mSectionInfoManager;
    private AlbumViewCallback mCallback;
    private AlbumAdapter mGrid1Adapter;
    private AlbumAdapter mGrid3Adapter;
    private CustomRecycleView mGrid1View;
    private CustomRecycleView mGrid3View;
    private CustomButton mSelectAllButton;
    private CustomButton mDeselectAllButton;
    private SwitchView mSwitchView;
    /**
     * Display density, which onLayout multiplies with its constants to get pixels; for example 20
     * * 2.0 gives 40 px on a density-2 screen.
     */
    private float mRate;
    /**
     * onLayout reads these flags on every pass, but the adapters receive them only once, when
     * setSectionInfoManager first builds them.
     */
    private boolean mIsSelectable = false;
    private boolean mIsSwitchable = false;
    private boolean mIsShowSection = true;
    /**
     * The manager's section list, fetched in setSectionInfoManager. Every handler here looks it up
     * by section position and changes its entries in place.
     */
    private List<SectionInfo> mSectionInfos;
    private boolean init = true;

    /**
     * Every method has an empty body, so a listener overrides only the ones it needs. The
     * check-related methods are called after this view has already updated the flags and notified
     * both grids.
     */
    public static class AlbumViewCallback {
        public void onSelectAll() {
        }

        public void onDeselectAll() {
        }

        public void onSectionCheckClick(final int sectionPosition, final boolean checked) {
        }

        public void onCellCheckClick(final int sectionPosition, final int imagePosition, final boolean checked) {
        }

        public void onCellClick(final int sectionPosition, final int imagePosition) {
        }
    }

    /**
     * Clears its adapter when detached from the window, so the RecyclerView stops observing the
     * adapter and the adapter's onDetachedFromRecyclerView runs.
     */
    private class CustomRecycleView extends RecyclerView {
        public CustomRecycleView(Context context) {
            super(context);
        }

        public CustomRecycleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public CustomRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            this.setAdapter(null);
        }
    }

    public AlbumView(final Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AlbumView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * 初始化控件
     */
    private void init() {
        // Both constructors call init before any SectionInfoManager exists, so init creates only
        // the header controls; the grids come later.
        mRate = mContext.getResources().getDisplayMetrics().density;

        //全选，取消全选按钮
        mSelectAllButton = new CustomButton(mContext, CustomButton.ActionType.FLAT);
        mSelectAllButton.setTextId(R.string.M_NAME_PLAY_ALL);
        mSelectAllButton.setImageIconId(R.drawable.ic_icon_check_mini);
        mSelectAllButton.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                // Needs setSectionInfoManager to have run first, since mSectionInfos and both
                // adapters are only set there. Every image is added to checkedImageInfo, including
                // images that were already checked.
                for (SectionInfo sectionInfo : mSectionInfos) {
                    sectionInfo.checkStatus = true;
                    for (ImageInfo imageInfo : sectionInfo.imageInfos) {
                        imageInfo.checked = true;
                        mSectionInfoManager.checkedImageInfo.add(imageInfo);
                    }
                }
                // Both grids get a full refresh, the hidden one included, because any header or
                // cell may have changed.
                mGrid1Adapter.notifyDataSetChanged();
                mGrid3Adapter.notifyDataSetChanged();

                // Posted so it runs after the change notifications. Each list scrolls one pixel
                // down and back, so the net offset is zero.
                mGrid1View.post(new Runnable() {
                    @Override
                    public void run() {
                        mGrid1View.scrollBy(0, 1);
                        mGrid1View.scrollBy(0, -1);
                        mGrid3View.scrollBy(0, 1);
                        mGrid3View.scrollBy(0, -1);
                    }
                });

                if (mCallback != null) {
                    mCallback.onSelectAll();
                }
            }
        });
        // Stays hidden until setSelectable(true) or setEnableSelectAllFunction(true) is called.
        // Because it is INVISIBLE rather than gone, onLayout still gives it bounds.
        mSelectAllButton.setVisibility(View.INVISIBLE);
        this.addView(mSelectAllButton);

        mDeselectAllButton = new CustomButton(mContext, CustomButton.ActionType.FLAT);
        mDeselectAllButton.setTextId(R.string.M_NAME_PLAY_DESELECT);
        mDeselectAllButton.setImageIconId(R.drawable.ic_icon_close_mini);
        mDeselectAllButton.setCallback(new CustomButton.CustomButtonCallback() {
            @Override
            public void onClick() {
                // The collection is emptied before the flags are reset, so it ends empty whatever
                // it held.
                mSectionInfoManager.checkedImageInfo.clear();

                for (SectionInfo sectionInfo : mSectionInfos) {
                    sectionInfo.checkStatus = false;
                    for (ImageInfo imageInfo : sectionInfo.imageInfos) {
                        imageInfo.checked = false;
                    }
                }

                mGrid1Adapter.notifyDataSetChanged();
                mGrid3Adapter.notifyDataSetChanged();

                mGrid1View.post(new Runnable() {
                    @Override
                    public void run() {
                        mGrid1View.scrollBy(0, 1);
                        mGrid1View.scrollBy(0, -1);
                        mGrid3View.scrollBy(0, 1);
                        mGrid3View.scrollBy(0, -1);
                    }
                });

                if (mCallback != null) {
                    mCallback.onDeselectAll();
                }
            }
        });
        mDeselectAllButton.setVisibility(View.INVISIBLE);
        this.addView(mDeselectAllButton);

        mSwitchView = new SwitchView(mContext);
        mSwitchView.setStatus(true);
        mSwitchView.setCallback(new SwitchView.SwitchViewCallback() {
            @Override
            public void onClick(boolean isGrid3) {
                // Only visibility changes. Both grids stay attached and laid out, so each keeps
                // its scroll position and keeps receiving change notifications.
                if (isGrid3) {
                    mGrid1View.setVisibility(View.INVISIBLE);
                    mGrid3View.setVisibility(View.VISIBLE);
                } else {
                    mGrid1View.setVisibility(View.VISIBLE);
                    mGrid3View.setVisibility(View.INVISIBLE);
                }
            }
        });
        mSwitchView.setVisibility(View.INVISIBLE);
        this.addView(mSwitchView);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Uses the parent's sizes as given, whatever the spec mode, and does not measure the
        // children; onLayout sets their bounds directly.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Measurement
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        {//全选、取消全选按钮
            // Text size in pixels passed to getTextWidth. At density 2: iconSize is 28, and the
            // select button sits at (40, 32), is 40 px tall and is 34 px wider than its measured
            // text.
            final int iconSize = (int) (14 * mRate);
            {
                final String name = mSelectAllButton.getText();
                final int startX = (int) (20 * mRate);
                final int startY = (int) (16 * mRate);
                final int width = getTextWidth(iconSize, name) + (int) (17 * mRate);
                final int height = (int) (20 * mRate);
                mSelectAllButton.layout(startX, startY, startX + width, startY + height);
            }
            {
                final String name = mDeselectAllButton.getText();
                // Placed 30 * density px right of the select button and aligned with its top, so
                // the select button must be laid out first.
                final int startX = mSelectAllButton.getRight() + (int) (30 * mRate);
                final int startY = mSelectAllButton.getTop();
                final int width = getTextWidth(iconSize, name) + (int) (17 * mRate);
                final int height = (int) (20 * mRate);
                mDeselectAllButton.layout(startX, startY, startX + width, startY + height);
            }
        }
        {//多图形式切换按钮
            final int w = (int) (30 * mRate);
            final int h = (int) (30 * mRate);
            // A square switch held 10 * density px from the right edge. At density 2 and width
            // 1080 it spans x 1000 to 1060 and y 22 to 82.
            final int x = getWidth() - w - (int) (10 * mRate);
            final int y = (int) (11 * mRate);
            mSwitchView.layout(x, y, x + w, y + h);
        }

        // A top strip of 54 * density px is reserved only when the buttons or the switch can show.
        // Example: density 2, view height 1000, selectable gives an offset of 108, so both grids
        // span y 108 to 1000. With neither flag set, they take the full height.
        final int offsetHeight = (mIsSelectable || mIsSwitchable) ? (int) (54 * mRate) : 0;
        final int height = getHeight() - offsetHeight;

        // Null until setSectionInfoManager runs. Both grids get identical bounds and overlap, so
        // visibility decides which one is seen.
        if (mGrid3View != null) {
            mGrid3View.layout(0, offsetHeight, getWidth(), height + offsetHeight);
        }

        if (mGrid1View != null) {
            mGrid1View.layout(0, offsetHeight, getWidth(), height + offsetHeight);
        }
    }

    //计算字串宽度
    private int getTextWidth(final int iconSize, final String text) {
        // Uses a fresh Paint with its text size set to iconSize pixels. The measured width is
        // padded by 10% and truncated; for example 100.0 px becomes 110.
        final Paint paint = new Paint();
        paint.setTextSize(iconSize);
        final float textWidthWithoutMargin = paint.measureText(text);
        final int textWidth = (int) (textWidthWithoutMargin * 1.10f);
        return textWidth;
    }

    public void setSectionInfoManager(SectionInfoManager sectionInfoManager) {
        // Adapters and grids are built only on the first call. A later call replaces
        // mSectionInfoManager and mSectionInfos here, while the existing adapters keep the manager
        // they were built with.
        mSectionInfoManager = sectionInfoManager;
        mSectionInfos = mSectionInfoManager.getSectionInfos();

        if (mGrid3View == null) {
            // The three-column adapter is built first. Its handlers use mGrid1Adapter and
            // mGrid1View, which the second block of this same call creates before any user event
            // can arrive.
            mGrid3Adapter = new AlbumAdapter(mContext, mSectionInfoManager, mIsShowSection, mIsSelectable, mIsSwitchable, 3, 50);
            mGrid3Adapter.setCallback(new AlbumAdapter.AlbumAdapterCallback() {
                @Override
                public void onSectionCheckClick(int sectionPosition, boolean checked) {
                    // Sets the header and every image of the section to the same flag, and adds
                    // each image to checkedImageInfo or removes it.
                    SectionInfo sectionInfo = mSectionInfos.get(sectionPosition);

                    sectionInfo.checkStatus = checked;
                    for (ImageInfo imageInfo : sectionInfo.imageInfos) {
                        imageInfo.checked = checked;
                        if (checked) {
                            mSectionInfoManager.checkedImageInfo.add(imageInfo);
                        } else {
                            mSectionInfoManager.checkedImageInfo.remove(imageInfo);
                        }
                    }
                    // In both adapters, startPosition is the section header and the section's
                    // images follow it. The one-column grid is refreshed for the header plus its
                    // images, this grid for the images only. For example, startPosition 10 with 4
                    // images gives positions 10 to 14 and 11 to 14. The boolean is passed as the
                    // change payload.
                    mGrid1Adapter.notifyItemRangeChanged(sectionInfo.startPosition, sectionInfo.imageInfos.size() + 1, checked);
                    mGrid3Adapter.notifyItemRangeChanged(sectionInfo.startPosition + 1, sectionInfo.imageInfos.size(), checked);
                    mGrid3View.post(new Runnable() {
                        @Override
                        public void run() {
                            mGrid1View.scrollBy(0, 1);
                            mGrid1View.scrollBy(0, -1);
                            mGrid3View.scrollBy(0, 1);
                            mGrid3View.scrollBy(0, -1);
                        }
                    });

                    if (mCallback != null) {
                        mCallback.onSectionCheckClick(sectionPosition, checked);
                    }
                }

                @Override
                public void onCellCheckClick(int sectionPosition, int imagePosition, boolean checked) {
                    SectionInfo sectionInfo = mSectionInfos.get(sectionPosition);
                    // Unchecking any image clears the header check before the image itself
                    // changes.
                    if (!checked) {
                        sectionInfo.checkStatus = false;
                        mGrid1Adapter.notifyItemChanged(sectionInfo.startPosition, false);
                        mGrid3Adapter.notifyItemChanged(sectionInfo.startPosition, false);
                    }

                    ImageInfo imageInfo = sectionInfo.imageInfos.get(imagePosition);
                    imageInfo.checked = checked;
                    if (checked) {
                        mSectionInfoManager.checkedImageInfo.add(imageInfo);
                    } else {
                        mSectionInfoManager.checkedImageInfo.remove(imageInfo);
                    }

                    // Turns the section index and image index into the shared adapter position, so
                    // the same number is sent to both grids.
                    int position = mSectionInfoManager.getImageInfoPosition(sectionPosition, imagePosition);
                    mGrid1Adapter.notifyItemChanged(position, checked);
                    mGrid3Adapter.notifyItemChanged(position, checked);

                    // Recomputed from every image in the section. For example, with 3 images of
                    // which 2 are checked, checking the third makes allChecked true and sets the
                    // header back to checked.
                    boolean allChecked = true;
                    for (ImageInfo info : sectionInfo.imageInfos) {
                        if (!info.checked) {
                            allChecked = false;
                            break;
                        }
                    }

                    if (allChecked) {
                        sectionInfo.checkStatus = true;
                        mGrid1Adapter.notifyItemChanged(sectionInfo.startPosition, true);
                        mGrid3Adapter.notifyItemChanged(sectionInfo.startPosition, true);
                    }
                    mGrid3View.post(new Runnable() {
                        @Override
                        public void run() {
                            mGrid1View.scrollBy(0, 1);
                            mGrid1View.scrollBy(0, -1);
                            mGrid3View.scrollBy(0, 1);
                            mGrid3View.scrollBy(0, -1);
                        }
                    });

                    if (mCallback != null) {
                        mCallback.onCellCheckClick(sectionPosition, imagePosition, checked);
                    }
                }

                @Override
                public void onCellClick(int sectionPosition, int imagePosition) {
                    if (mCallback == null) return;
                    mCallback.onCellClick(sectionPosition, imagePosition);
                }
            });

            mGrid3View = new CustomRecycleView(mContext);

            // Returning the view height makes the layout manager lay out up to one extra view
            // height of rows beyond the visible area.
            final GridLayoutManager manager = new GridLayoutManager(mContext, 3) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return AlbumView.this.getHeight();
                }
            };
            manager.setInitialPrefetchItemCount(30);
            manager.setItemPrefetchEnabled(true);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // section headers span the whole row
                    return (mSectionInfoManager.getTypeFormPos(position) == 0) ? 3 : 1;
                }
            });
            mGrid3View.setLayoutManager(manager);

            // This grid starts visible, and the one-column grid added below starts INVISIBLE.
            mGrid3View.setAdapter(mGrid3Adapter);
            addView(mGrid3View);
            mGrid3View.setVisibility(View.VISIBLE);
        }

        if (mGrid1View == null) {
            // Mirrors the block above with one column. Its handlers differ only in which grid gets
            // the header-plus-images range in onSectionCheckClick and which view posts the nudge.
            mGrid1Adapter = new AlbumAdapter(mContext, mSectionInfoManager, mIsShowSection, mIsSelectable, mIsSwitchable, 1, 10);
            mGrid1Adapter.setCallback(new AlbumAdapter.AlbumAdapterCallback() {
                @Override
                public void onSectionCheckClick(int sectionPosition, boolean checked) {
                    SectionInfo sectionInfo = mSectionInfos.get(sectionPosition);

                    sectionInfo.checkStatus = checked;
                    for (ImageInfo imageInfo : sectionInfo.imageInfos) {
                        imageInfo.checked = checked;
                        if (checked) {
                            mSectionInfoManager.checkedImageInfo.add(imageInfo);
                        } else {
                            mSectionInfoManager.checkedImageInfo.remove(imageInfo);
                        }
                    }
                    // The mirror of the other handler: this grid refreshes only the images, and
                    // the three-column grid refreshes the header plus the images.
                    mGrid1Adapter.notifyItemRangeChanged(sectionInfo.startPosition + 1, sectionInfo.imageInfos.size(), checked);
                    mGrid3Adapter.notifyItemRangeChanged(sectionInfo.startPosition, sectionInfo.imageInfos.size() + 1, checked);
                    mGrid1View.post(new Runnable() {
                        @Override
                        public void run() {
                            mGrid1View.scrollBy(0, 1);
                            mGrid1View.scrollBy(0, -1);
                            mGrid3View.scrollBy(0, 1);
                            mGrid3View.scrollBy(0, -1);
                        }
                    });

                    if (mCallback != null) {
                        mCallback.onSectionCheckClick(sectionPosition, checked);
                    }
                }

                @Override
                public void onCellCheckClick(int sectionPosition, int imagePosition, boolean checked) {
                    SectionInfo sectionInfo = mSectionInfos.get(sectionPosition);
                    if (!checked) {
                        sectionInfo.checkStatus = false;
                        mGrid1Adapter.notifyItemChanged(sectionInfo.startPosition, false);
                        mGrid3Adapter.notifyItemChanged(sectionInfo.startPosition, false);
                    }

                    ImageInfo imageInfo = sectionInfo.imageInfos.get(imagePosition);
                    imageInfo.checked = checked;
                    if (checked) {
                        mSectionInfoManager.checkedImageInfo.add(imageInfo);
                    } else {
                        mSectionInfoManager.checkedImageInfo.remove(imageInfo);
                    }

                    int position = mSectionInfoManager.getImageInfoPosition(sectionPosition, imagePosition);
                    mGrid1Adapter.notifyItemChanged(position, checked);
                    mGrid3Adapter.notifyItemChanged(position, checked);

                    boolean allChecked = true;
                    for (ImageInfo info : sectionInfo.imageInfos) {
                        if (!info.checked) {
                            allChecked = false;
                            break;
                        }
                    }

                    if (allChecked) {
                        sectionInfo.checkStatus = true;
                        mGrid1Adapter.notifyItemChanged(sectionInfo.startPosition, true);
                        mGrid3Adapter.notifyItemChanged(sectionInfo.startPosition, true);
                    }
                    mGrid3View.post(new Runnable() {
                        @Override
                        public void run() {
                            mGrid1View.scrollBy(0, 1);
                            mGrid1View.scrollBy(0, -1);
                            mGrid3View.scrollBy(0, 1);
                            mGrid3View.scrollBy(0, -1);
                        }
                    });

                    if (mCallback != null) {
                        mCallback.onCellCheckClick(sectionPosition, imagePosition, checked);
                    }
                }

                @Override
                public void onCellClick(int sectionPosition, int imagePosition) {
                    if (mCallback == null) return;
                    mCallback.onCellClick(sectionPosition, imagePosition);
                }
            });

            mGrid1View = new CustomRecycleView(mContext);

            mGrid1View.setHasFixedSize(false);

            final GridLayoutManager manager = new GridLayoutManager(mContext, 1) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return AlbumView.this.getHeight();
                }
            };

            // With one column every item already fills the row, so the span is always 1 and the
            // type lookup's result is not used.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    mSectionInfoManager.getTypeFormPos(position);
                    return 1;
                }
            });
            mGrid1View.setLayoutManager(manager);

            mGrid1View.setAdapter(mGrid1Adapter);
            addView(mGrid1View);
            mGrid1View.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds every section's header flag from its images, then scrolls both grids to the given
     * adapter position and fully refreshes them. A section with no images keeps checkAll true.
     * setSectionInfoManager must have run first.
     */
    public void update(final int position) {
        for (SectionInfo section : mSectionInfos) {
            boolean checkAll = true;
            for (ImageInfo image : section.imageInfos) {
                if (!image.checked) {
                    checkAll = false;
                    break;
                }
            }
            section.checkStatus = checkAll;
        }

        // Both grids scroll to the same position because their adapters number items the same way.
        mGrid1View.getLayoutManager().scrollToPosition(position);
        mGrid3View.getLayoutManager().scrollToPosition(position);

        mGrid1Adapter.notifyDataSetChanged();
        mGrid3Adapter.notifyDataSetChanged();

        mGrid1View.post(new Runnable() {
            @Override
            public void run() {
                mGrid1View.scrollBy(0, 1);
                mGrid1View.scrollBy(0, -1);
                mGrid3View.scrollBy(0, 1);
                mGrid3View.scrollBy(0, -1);
            }
        });
    }

    /**
     * Purpose	: ユーザ操作の有効/無効を設定します。
     * Argument	: isSelectable	- 画像選択モードを設定します
     */
    public void setSelectable(final boolean isSelectable) {
        // Only the buttons react at once. The adapters keep the flag they got when built, and
        // onLayout reads the new value on its next pass.
        mIsSelectable = isSelectable;

        setEnableSelectAllFunction(mIsSelectable);
    }

    /**
     * Purpose	: 全選択/全選択解除ボタン機能を設定します
     * Argument	: enabled	- 全選択/全選択解除ボタン機能の有効/無効を設定します
     */
    public void setEnableSelectAllFunction(final boolean enabled) {
        // Changes visibility only. It leaves mIsSelectable alone, so the top strip in onLayout
        // does not change.
        if (enabled) {
            mSelectAllButton.setVisibility(View.VISIBLE);
            mDeselectAllButton.setVisibility(View.VISIBLE);
        } else {
            mSelectAllButton.setVisibility(View.INVISIBLE);
            mDeselectAllButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Purpose	: 多図切り替えを設定します
     * Argument	: isSwitchable	- 多図切り替えを設定します
     */
    public void setSwitchable(final boolean isSwitchable) {
        // onLayout also uses this flag to reserve the top strip on its next pass, while the
        // adapters keep the value they were built with.
        mIsSwitchable = isSwitchable;

        if (mIsSwitchable) {
            mSwitchView.setVisibility(View.VISIBLE);
        } else {
            mSwitchView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Purpose	: Viewに対応しているAdapterの画像読み込みタスクを全てキャンセルします
     * Argument	:
     */
    public void cancelAllLoadImageTask() {
        // The null checks let this run before setSectionInfoManager has built the adapters.
        if (mGrid1Adapter != null) {
            mGrid1Adapter.cancelAllLoadImageTask();
        }

        if (mGrid3Adapter != null) {
            mGrid3Adapter.cancelAllLoadImageTask();
        }
    }

    /**
     * Purpose	: セクションバー表示・非表示
     * Argument	: isShow	- 表示/非表示
     */
    public void setShowSection(final boolean isShow) {
        // Only stored here; the value reaches the adapters only when setSectionInfoManager builds
        // them.
        mIsShowSection = isShow;
    }

    public void setCallback(AlbumViewCallback callback) {
        // May be null; every dispatch in this view checks for null first.
        mCallback = callback;
    }
}
