/*
 * A ConstraintLayout that turns off motion event splitting in each constructor, so later pointers
 * of a multi-touch gesture are not dispatched separately to other child views.
 */
package com.syreria.app.remoteshooter.component.layout

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

open class CustomConstraintLayout : ConstraintLayout {
    constructor(context: Context) : super(context) {
        isMotionEventSplittingEnabled = false
    }

    /**
     * XML inflation calls this constructor, and a super call skips the other constructors, so each
     * one has to set the flag itself.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isMotionEventSplittingEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        isMotionEventSplittingEnabled = false
    }
}
