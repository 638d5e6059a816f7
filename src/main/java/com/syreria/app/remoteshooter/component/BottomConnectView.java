/*
 * A ConstraintLayout that inflates view_bottom_connect into itself and exposes setters that write
 * a phone name and a camera network name into two text views from that layout. Every constructor
 * inflates before anything else, and both setters depend on that because they look up their
 * children by id.
 */
package com.syreria.app.remoteshooter.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syreria.app.remoteshooter.R;

public class BottomConnectView extends ConstraintLayout {

    private final String LOG_TAG = BottomConnectView.class.getName();

    public BottomConnectView(Context context) {
        super(context);
        loadLayout(context);
        init(null, 0);
    }
    public BottomConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadLayout(context);
        init(attrs, 0);
    }

    public BottomConnectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadLayout(context);
        init(attrs, defStyle);
    }

    /**
     * No attribute values are read here; the styled array is obtained and recycled.
     */
    private void init(AttributeSet attrs, int defStyle) {

        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs, R.styleable.BottomConnectView, defStyle, 0);

        if (styledAttributes != null) {
            styledAttributes.recycle();
        }
    }
    /**
     * Inflating with this view as the root attaches the layout's views directly as children of
     * this view.
     */
    private void loadLayout(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bottom_connect, this);
    }
    /**
     * The given name is written into the textPhoneName child as is.
     */
    public void setPhoneName(String SSIDname){
        AppCompatTextView text = findViewById(R.id.textPhoneName);
        text.setText(SSIDname);
    }
    /**
     * A null name becomes an empty string, so the text view is cleared rather than handed null.
     */
    public void setCameraSsid(String SSIDname) {
        if (SSIDname==null) {
            SSIDname = "";
        }
        // When the name begins with the fixed prefix, String.replace removes every occurrence of
        // that prefix text, so only the remainder is shown.
        if (SSIDname.startsWith("FUJIFILM-")) {
            SSIDname = SSIDname.replace("FUJIFILM-", "");
        }
        AppCompatTextView text = findViewById(R.id.textCameraSsid);
        text.setText(SSIDname);
    }
}
