/*
 * Toggle control that draws one of two centred 22dp icons and covers the whole view with a
 * transparent button to catch touches. Each completed tap flips mStatus, swaps which icon is
 * visible through setStatus and reports the new state to SwitchViewCallback. A tap does nothing
 * while no callback is set.
 */
package com.syreria.app.remoteshooter.component.album;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syreria.app.remoteshooter.R;

/**
 * Switch view.
 * 
 */
public class SwitchView extends RelativeLayout {
	/** Context. */
	private Context mContext;

	/** Rate. */
	private float mRate;

	/** Status is on or off. */
	private boolean mStatus = false;

	/** Callback. */
	private SwitchViewCallback mCallback;

	/** On and off icon views, and the touch button. */
	private ImageView mOnView;
	private ImageView mOffView;
	public Button mButton;

	// Constructor.
	public SwitchView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * Initialise.
	 */
	public void init() {
		mRate = mContext.getResources().getDisplayMetrics().density;

		mOnView = new ImageView(mContext);
		mOnView.setImageResource(R.drawable.ic_icon_1clm);
		addView(mOnView);

		mOffView = new ImageView(mContext);
		mOffView.setImageResource(R.drawable.ic_baseline_apps_24px);
		addView(mOffView);

		mButton = new Button(mContext);
		mButton.setPadding(0, 0, 0, 0);
		mButton.setBackgroundColor(Color.alpha(0));
		mButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false without a callback leaves the touch unconsumed and the state
				// unchanged.
				if(mCallback == null) {
					return false;
				}
				switch (event.getAction()) {
				// Consuming the down event keeps the button receiving the rest of the gesture, so
				// the toggle fires on the matching up event.
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					mStatus = !mStatus;
					setStatus(mStatus);
					mCallback.onClick(mStatus);
					break;
				// Other actions such as move or cancel are not consumed and never toggle.
				default:
					return false;
				}
				return true;
			}
		});
		addView(mButton);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int size = (int)(22 * mRate);
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		mOnView.layout(left, top, left + size, top + size);
		mOffView.layout(left, top, left + size, top + size);
		// The button fills the view, so a touch anywhere on it toggles, not only on the icon.
		mButton.layout(0,0,getWidth(), getHeight());
	}

	/**
	 * Set status.
	 * 
	 * @param status
	 *            Status is on or off.
	 */
	public void setStatus(boolean status) {
		// Exactly one icon is visible after this call; it does not invoke the callback, so owners
		// can set the state in code without producing a click event.
		mStatus = status;
		if (mStatus) {
			mOnView.setVisibility(VISIBLE);
			mOffView.setVisibility(INVISIBLE);
		} else {
			mOnView.setVisibility(INVISIBLE);
			mOffView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Set callback.
	 * 
	 * @param callback
	 *            Callback.
	 */
	public void setCallback(SwitchViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Switch view callback.
	 * 
	 */
	public interface SwitchViewCallback {
		/**
		 * Switch view on click event.
		 * 
		 * @param status
		 *            Switch status.
		 */
		public void onClick(boolean status);
	}
}
