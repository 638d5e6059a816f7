/*
 * An EditText that carries an editing flag which callers set and read. The view itself never
 * changes the flag, which starts false.
 */
package com.syreria.app.remoteshooter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 編集中かどうかを保持するEditText
 */
public class EditTextEx extends EditText {

    private boolean mIsEditing = false;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsEditing(boolean isEditing) {
        mIsEditing = isEditing;
    }

    public boolean getIsEditing() {
        return mIsEditing;
    }
}
