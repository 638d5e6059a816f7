package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Section view.
 *
 */
public class SectionView extends RelativeLayout {
	/** Callback. */
	private SectionViewCallback mCallback;

	/** Context. */
	private Context mContext;

	/** Text view. */
	private TextView mTextView;

	/** Check view. */
	private CheckView mCheckView;

	/** Rate. */
	private float mRate;

	/** Section information. */
	private SectionInfo mSectionInfo;

	/** Is selectable flag. */
	private boolean mIsSelectable = false;

	/** Is switchable flag. */
	private boolean mIsSwitchable = false;

	/** Is show flag. */
	private boolean mIsShow = false;


	// Constructor.
	public SectionView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	// Initialise.
	private void init() {
		// Display density; every size below is in dp and multiplied by it to get pixels. At
		// density 2.0, 14 dp text becomes 28 px.
		mRate = mContext.getResources().getDisplayMetrics().density;

		mTextView = new TextView(mContext);
		// The size is already converted to pixels, so it is set in PX units rather than SP.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14*mRate));
		mTextView.setTextColor(Color.parseColor("#555555"));
		addView(mTextView);

		mCheckView = new CheckView(mContext);
		mCheckView.setStatus(false);
		mCheckView.setCallback(new CheckView.CheckViewCallback() {
			@Override
			public void onClick(boolean status) {
				if(mCallback == null) {
					return;
				}
				// setSectionInfo must be called before the check view can be clicked, because the
				// section id is read here without a null check.
				mCallback.onClick(mSectionInfo.id, status);
			}
		});
		addView(mCheckView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		// A hidden section measures zero height, which collapses it. When shown, setSectionInfo
		// must already have been called, because the id is read here.
		if(mIsShow) {
			// Section 0 is shorter: 47 dp when selectable or switchable, 67 dp otherwise. Every
			// other section is 82 dp.
			if(mSectionInfo.id == 0) {
				if(mIsSelectable || mIsSwitchable) {
					height = (int)(47*mRate);
				} else {
					height = (int)(67*mRate);
				}
			} else {
				height = (int)(82*mRate);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Nothing is laid out while hidden. The view has zero height then, so the children keep
		// their previous bounds.
		if(mIsShow == false) {
			return;
		}

		int size = (int)(22*mRate);
		// The check box is a 22 dp square, 15 dp from the right and 20 dp above the bottom. At
		// density 2.0 and a width of 360 px, its left edge is 360 - 44 - 30 = 286.
		int left = getWidth() - size - (int)(15*mRate);
		int top = getHeight() - size - (int)(20*mRate);
		mCheckView.layout(left, top, left + size, top +size);

		// This gives the same top as the check box (bottom minus 42 dp), so the text and the box
		// line up. The text box is 200 dp wide and 20 dp tall.
		top = getHeight() - (int)(20*mRate) - (int)(22*mRate);
		left = (int)(20*mRate);
		mTextView.layout(left, top, left + (int)(200*mRate), top + (int)(20*mRate));
	}

	/**
	 * Set section information.
	 * 
	 * @param sectionInfo
	 *            Section information.
	 */
	public void setSectionInfo(SectionInfo sectionInfo) {
		mSectionInfo = sectionInfo;
		mCheckView.setStatus(mSectionInfo.checkStatus);
		mTextView.setText(mSectionInfo.name);
	}

	/**
	 * Set check status.
	 *
	 * @param status
	 *            Check status.
	 */
	public void setCheckStatus(boolean status){
		mCheckView.setStatus(status);
	}

	/**
	 * Set selectable status.
	 *
	 * @param flag
	 *            Selectable status.
	 */
	public void setSelectable(boolean flag) {
		// INVISIBLE keeps the box's slot. The flag also changes the height measured for section 0.
		mIsSelectable = flag;
		if(mIsSelectable){
			mCheckView.setVisibility(VISIBLE);
		}
		else{
			mCheckView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Set switchable status.
	 *
	 * @param isSwitchable
	 *            Switchable status.
	 */
	public void setSwitchable(boolean isSwitchable) {
		// This only affects the next measure pass; no relayout is requested here.
		mIsSwitchable = isSwitchable;
	}

	/**
	 * Set show flag.
	 * 
	 * @param flag
	 *            Show flag.
	 */
	public void setShow(boolean flag) {
		// Takes effect on the next measure and layout; this method does not request one.
		mIsShow = flag;
	}


	/**
	 * Set callback.
	 * 
	 * @param callback
	 *            Callback.
	 */
	public void setCallback(SectionViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Section view callback.
	 * 
	 */
	public interface SectionViewCallback {

		/**
		 * Check view on click event.
		 * 
		 * @param id
		 *            Section id.
		 * @param status
		 *            Check status.
		 */
		public void onClick(int id, boolean status);
	}
}
