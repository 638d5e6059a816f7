/*
 * A RelativeLayout that builds a text button from child views: a TextView label, an optional icon
 * ImageView, and a transparent Button laid over everything to catch touches. The ActionType chosen
 * at construction decides the background: a rounded pill drawable for DEFAULT, a top stroke for
 * FOOTER, and none for FLAT. It also decides how onLayout positions the label and icon by hand.
 * Touches on the overlay switch to press colors, and a release inside the view's bounds calls both
 * onClick methods of the registered callback, then swallows touches for 250 ms. setEnabled,
 * setBackgroundColor and setTextColor share the color fields and reapply them together.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syreria.app.remoteshooter.R;

public class CustomButton extends RelativeLayout {
    private Context mContext;

    private ImageView mIconImageView;
    private TextView mTextView;
    private Button mButton;

    /**
     * Created only for DEFAULT; FLAT and FOOTER leave it null, so every use is guarded by an
     * ActionType check.
     */
    private GradientDrawable mDrawable;

    /**
     * Touches are consumed and ignored until a callback is set.
     */
    private CustomButtonCallback mCallback;
    /**
     * Holds the view's bounds, set in onLayout. A release outside it does not fire the callback.
     */
    private Region mButtonRegion;

    /**
     * Screen density used to turn unit sizes into pixels. For example, 2.0 turns a text size of 14
     * into 28 px.
     */
    private float mRate;

    private String mBgNormal = "#333333";
    private String mBgPress = "#B2333333";
    private String mBgDisabled = "#262626";
    private String mTextNormalColor = "#B2B2B2";
    private String mTextPressColor = "#B2B2B2B2";
    private String mDisabledTextColor = "#333333";
    private int mTextSize = 14;
    private int mTextAlign = Gravity.CENTER;

    private ActionType mActionType = ActionType.DEFAULT;

    /**
     * Set on release and cleared 250 ms later, so repeated quick taps fire only once.
     */
    private boolean mIsTapped = false;
    private boolean mIsEnabled = true;

    public enum ActionType {
        DEFAULT, FLAT, FOOTER
    }

    public CustomButton(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Attributes are read before init, so the action type, text size and alignment are in place
     * when init builds the children. The label text is applied after init because mTextView only
     * exists from then on.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CustomButton);
        String text = typedArray.getString(R.styleable.CustomButton_custom_button_text);

        // 0 means the attribute is absent, which keeps the default of 14.
        int textSize = typedArray.getInt(R.styleable.CustomButton_custom_button_text_size, 0);
        if (textSize != 0) {
            mTextSize = textSize;
        }

        // 1, 2 and 3 map to left, center and right; anything else centers the label.
        int textAlign = typedArray.getInt(R.styleable.CustomButton_custom_button_text_align, 0);
        switch (textAlign) {
            case 1: mTextAlign = Gravity.LEFT; break;
            case 2: mTextAlign = Gravity.CENTER; break;
            case 3: mTextAlign = Gravity.RIGHT; break;
            default: mTextAlign = Gravity.CENTER; break;
        }

        // The icon is named by drawable name and resolved at runtime. A name that matches no
        // drawable resolves to 0, and then no icon is added.
        String icon = typedArray.getString(R.styleable.CustomButton_custom_button_icon);
        if (icon != null) {
            final int resourceId = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
            if (resourceId != 0) {
                setImageIconId(resourceId);
            }
        }

        int type = typedArray.getInt(R.styleable.CustomButton_custom_button_type, 0);
        switch (type) {
            case 0: mActionType = ActionType.DEFAULT; break;
            case 1: mActionType = ActionType.FLAT; break;
            case 2: mActionType = ActionType.FOOTER; break;
            default: mActionType = ActionType.DEFAULT; break;
        }

        init();

        mTextView.setText(text);
    }

    public CustomButton(Context context, ActionType actionType) {
        super(context);
        mContext = context;
        mActionType = actionType;
        init();
    }

    /**
     * Child order matters: the icon and label are added first and the Button last, so the Button
     * sits on top and receives the touches.
     */
    private void init() {
        DisplayMetrics dm =  mContext.getResources().getDisplayMetrics();
        mRate = dm.density;

        if (mActionType == ActionType.DEFAULT) {
            mDrawable = new GradientDrawable();
            mDrawable.setColor(Color.parseColor(mBgNormal));
            setBackground(mDrawable);
        }

        // FOOTER draws only a 1-unit stroke. Negative insets of one stroke width on the left,
        // right and bottom push those edges outside the bounds, so only the top line shows.
        if (mActionType == ActionType.FOOTER) {
            GradientDrawable shape = new GradientDrawable();
            int width = (int) (1.0f * mRate);
            shape.setStroke(width, Color.parseColor("#141414"));

            Drawable[] layers = new Drawable[1];
            layers[0] = shape;

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(0, -width, 0, -width, -width);
            setBackground(layerDrawable);

            // FOOTER always creates its own icon with a fixed drawable and stores it in
            // mIconImageView.
            mIconImageView = new ImageView(mContext);
            mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mIconImageView.setImageResource(R.drawable.ic_icon_guide);
            addView(mIconImageView);
        }

        mTextView = new TextView(mContext);
        mTextView.setTextColor(Color.parseColor(mTextNormalColor));
        mTextView.setLineSpacing(0, (float) 1.2);
        addView(mTextView);

        mButtonRegion = new Region();
        mButton = new Button(mContext);
        mButton.setPadding(0, 0, 0, 0);
        // Color.alpha(0) is 0, a fully transparent color, so the overlay Button is invisible.
        mButton.setBackgroundColor(Color.alpha(0));
        mButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each guard consumes the event, so nothing beneath reacts while debouncing,
                // without a callback, or when disabled.
                if (mIsTapped) return true;
                if (mCallback == null) return true;
                if (!mIsEnabled) return true;

                switch (motionEvent.getAction()) {
                    // Press feedback: DEFAULT changes the pill's fill, and the other types change
                    // the label color.
                    case MotionEvent.ACTION_DOWN:
                        if (mActionType == ActionType.DEFAULT) {
                            mDrawable.setColor(Color.parseColor(mBgPress));
                            setBackground(mDrawable);
                        }
                        else {
                            mTextView.setTextColor(Color.parseColor(mTextPressColor));
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        mIsTapped = true;

                        // The Handler posts to the current thread's looper and clears the debounce
                        // flag after 250 ms. Taps in between are swallowed by the first guard.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsTapped = false;
                            }
                        }, 250);

                        if (mActionType == ActionType.DEFAULT) {
                            mDrawable.setColor(Color.parseColor(mBgNormal));
                            setBackground(mDrawable);
                        }
                        else {
                            mTextView.setTextColor(Color.parseColor(mTextNormalColor));
                        }

                        // A release after dragging off the view gives no click. Both onClick
                        // overloads fire, so a caller may override either one.
                        if (mButtonRegion.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                            mCallback.onClick();
                            mCallback.onClick(CustomButton.this);
                        }
                        return true;
                }

                // Any other action, such as a move, is reported as not consumed.
                return false;
            }
        });
        addView(mButton);
    }

    /**
     * Takes whatever size the parent offers and measures no children here; onLayout measures the
     * label itself.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Every child position is computed by hand on each layout pass. For DEFAULT, a corner radius
     * of half the height makes the ends fully round. The press color set here is replaced at once
     * by setEnabled, which applies the normal or disabled color.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mActionType == ActionType.DEFAULT) {
            float radius = getHeight() / 2.0f;
            mDrawable.setCornerRadius(radius);
            mDrawable.setColor(Color.parseColor(mBgPress));
            setBackground(mDrawable);
            setEnabled(mIsEnabled);
        }

        // The text size is scaled by density and applied in pixels, e.g. 14 at density 3.0 gives
        // 42 px.
        int textSize = (int) (mTextSize * mRate);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int textViewWidth = 0;

        if (mActionType == ActionType.DEFAULT) {
            // DEFAULT leaves half the height as margin on each side for the round ends. A 300×60
            // button gets a label 240 px wide starting at x = 30.
            textViewWidth = getWidth() - getHeight();
        }
        else if (mActionType == ActionType.FLAT) {
            // FLAT reserves 12 units for the icon plus a 5-unit gap, but only when an icon exists.
            if (mIconImageView != null) {
                int iconSize = (int) (12 * mRate);
                textViewWidth = getWidth() - iconSize - (int) (5 * mRate);
            }
            else {
                textViewWidth = getWidth();
            }
        }
        else if (mActionType == ActionType.FOOTER) {
            // FOOTER allows the width minus twice the height, then narrows to the measured text
            // width when that fits. This lets the label be centered with the icon just left of it.
            textViewWidth = getWidth() - getHeight() * 2;

            int textWidth = getTextWidth(textSize, mTextView.getText().toString());
            if (textWidth <= textViewWidth) {
                textViewWidth = textWidth;
            }
        }

        mTextView.measure(MeasureSpec.makeMeasureSpec(textViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int textViewHeight = mTextView.getMeasuredHeight();
        // The label is centered vertically and nudged down by 3% of its own height.
        int top = (getHeight() - textViewHeight) / 2 + (int) (textViewHeight * 0.03);
        int left = 0;

        if (mActionType == ActionType.DEFAULT) {
            left = getHeight() / 2;
        }
        else if (mActionType == ActionType.FLAT) {
            if (mIconImageView != null) {
                int iconSize = (int) (12 * mRate);
                int iconTop = (getHeight() - iconSize) / 2;
                mIconImageView.layout(0, iconTop, iconSize, iconTop + iconSize);
                left = (int) (12 * mRate) + (int) (5 * mRate);
            }
            else {
                left = 0;
            }
        }
        else if (mActionType == ActionType.FOOTER) {
            left = (getWidth() - textViewWidth) / 2;

            // The icon is a square one text size wide, with a gap of 10% of the text size before
            // the label. Its top is 30% of the text size below the label's top. For example, with
            // a 42 px text size the icon spans 46 px to 4 px left of the label.
            int iconLeft = left - textSize - (int) (textSize * 0.1);
            int iconTop = top + (int) (textSize * 0.3);
            mIconImageView.layout(iconLeft, iconTop, iconLeft + textSize, iconTop + textSize);
        }

        mTextView.layout(left, top, left + textViewWidth, top + textViewHeight);
        mTextView.setGravity(mTextAlign);

        if (mActionType == ActionType.FLAT) {
            mButton.layout(0, 0, getWidth(), getHeight());
        }
        else {
            mButton.layout(0, 0, getWidth(), getHeight());
        }

        // The hit region covers the full bounds, so the touch listener rejects only releases that
        // end outside the view.
        mButtonRegion.set(0, 0, getWidth(), getHeight());
    }

    /**
     * Measures the text with a fresh Paint at the given pixel size and adds 10% slack, e.g. text
     * measuring 200 px reports 220.
     */
    private int getTextWidth(int textSize, String text) {
        Paint p = new Paint();
        p.setTextSize(textSize);
        return (int) (p.measureText(text) * 1.1f);
    }

    /**
     * Each call adds a new icon child. onLayout positions only the one most recently stored in
     * mIconImageView.
     */
    public void setImageIconId(int resouceId) {
        mIconImageView = new ImageView(mContext);
        mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mIconImageView.setImageResource(resouceId);
        addView(mIconImageView);
    }

    /**
     * Needs init to have run, since mTextView is created there.
     */
    public void setTextId(int textId) {
        mTextView.setText(textId);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    /**
     * Colors are kept as strings and parsed with Color.parseColor on each use. setEnabled then
     * applies the normal or disabled one for the current state.
     */
    public void setBackgroundColor(String normal, String press, String disabled) {
        mBgNormal = normal;
        mBgPress = press;
        mBgDisabled = disabled;
        if (mActionType == ActionType.DEFAULT) {
            mDrawable.setColor(Color.parseColor(mBgNormal));
        }

        setEnabled(mIsEnabled);
    }

    /**
     * The new normal color is applied at once. setEnabled then switches to the disabled color if
     * the button is disabled.
     */
    public void setTextColor(String normal, String press, String disabled) {
        mTextNormalColor = normal;
        mTextPressColor = press;
        mDisabledTextColor = disabled;

        mTextView.setTextColor(Color.parseColor(mTextNormalColor));

        setEnabled(mIsEnabled);
    }

    /**
     * Does not call the superclass method. The enabled state lives only in mIsEnabled, which the
     * touch listener checks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;

        if (mIsEnabled) {
            if (mActionType == ActionType.DEFAULT) {
                mDrawable.setColor(Color.parseColor(mBgNormal));
                setBackground(mDrawable);
            }
            mTextView.setTextColor(Color.parseColor(mTextNormalColor));
        }
        else {
            if (mActionType == ActionType.DEFAULT) {
                mDrawable.setColor(Color.parseColor(mBgDisabled));
                setBackground(mDrawable);
            }
            mTextView.setTextColor(Color.parseColor(mDisabledTextColor));
        }
    }

    public void setCallback(CustomButtonCallback callback) {
        mCallback = callback;
    }

    /**
     * Both methods are empty, so a caller overrides only the one it needs; the touch listener
     * calls both on each click.
     */
    public static class CustomButtonCallback {
        public void onClick() {};
        public void onClick(CustomButton customButton) {};
    }
}
