/*
 * Bottom bar on a dark background holding two right-aligned square image buttons, a share button
 * and an instax mini link share button, each forwarding taps to its own ShareViewCallback method
 * when a callback is set. Both buttons start disabled because init calls the overridden
 * setEnabled(false), so the owner must call setEnabled(true) before taps do anything. Layout puts
 * the share button at the right edge and the link button to its left, or the link button in the
 * right-edge slot once setShareButtonVisible(false) has hidden the share button.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.R;
import com.syreria.app.remoteshooter.common.UIUtils;

/**
 * Share view.
 * 
 */
public class ShareView extends RelativeLayout {
	/** Context. */
	private Context mContext;

	/** Rate. */
	private float mRate;

	/** Callback. */
	private ShareViewCallback mCallback;

	/** Share button. */
	private ImageButton mShareButton;

	/** Share to instax mini link app button. */
	private ImageButton mShareLinkAppButton;

	// Constructor.
	public ShareView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Initialise.
	 */
	private void init() {
		mRate = mContext.getResources().getDisplayMetrics().density;

		setBackgroundColor(Color.parseColor("#262626"));

		mShareButton = new ImageButton(mContext);
		mShareButton.setPadding(0, 0, 0, 0);
		mShareButton.setBackgroundColor(Color.alpha(0));
		mShareButton.setImageResource(R.drawable.btn_share);
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIUtils.preventDoubleClick(view);
				if (mCallback == null) {
					return;
				}
				mCallback.onClick();
			}
		});
		addView(mShareButton);

		mShareLinkAppButton = new ImageButton(mContext);
		mShareLinkAppButton.setPadding(0, 0, 0, 0);
		mShareLinkAppButton.setBackgroundColor(Color.alpha(0));
		mShareLinkAppButton.setImageResource(R.drawable.btn_instax_mini_link_share);
		mShareLinkAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIUtils.preventDoubleClick(view);
				if (mCallback == null) {
					return;
				}
				mCallback.onClickShareInstaxMiniLinkAppButton();
			}
		});
		addView(mShareLinkAppButton);

		setEnabled(false);
		// With motion event splitting off, a second finger cannot press the other button during
		// the same gesture.
		setMotionEventSplittingEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Buttons are 40dp squares, 10dp from the right edge and vertically centred; with density
		// 2 and width 1080 the share button spans 980 to 1060 and the link button moves to 880 to
		// 960.
		int size = (int)(40 * mRate);
		int left = getWidth() - size - (int)(10*mRate);
		int top = (getHeight() - size) / 2;
		/* Button position update */
		if(mShareButton.getVisibility() == VISIBLE) {
			mShareButton.layout(left, top, left + size, top + size);
			left = getWidth() - size * 2 - (int) (10 * mRate * 2);
		}

		mShareLinkAppButton.layout(left, top, left + size, top + size);
	}

	/**
	 * Set share button visible
	 * 
	 */
	public void setShareButtonVisible(boolean flag) {
		// Only hides the share button; passing true leaves its visibility as it was, so a hidden
		// button stays gone.
		if(flag == false) {
			mShareButton.setVisibility(GONE);
		}
	}

	@Override
	public void setEnabled(boolean flag) {
		mShareButton.setEnabled(flag);
		mShareLinkAppButton.setEnabled(flag);
	}

	/**
	 * Set callback.
	 * 
	 * @param callback
	 *            Callback.
	 */
	public void setCallback(ShareViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Share view callback.
	 * 
	 */
	public interface ShareViewCallback {
		void onClickShareInstaxMiniLinkAppButton();

		/**
		 * Button on click event.
		 */
		void onClick();
	}
}
