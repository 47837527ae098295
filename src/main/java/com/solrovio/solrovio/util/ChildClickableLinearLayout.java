/*
 * A PercentRelativeLayout whose children can be cut off from touch input: setChildClickable(false)
 * makes the layout intercept every gesture, so child views get no touch events until it is set
 * back to true.
 */
package com.solrovio.solrovio.util;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以给child添加点击事件的布局
 */
public class ChildClickableLinearLayout extends PercentRelativeLayout {

    public ChildClickableLinearLayout(Context context) {
        super(context);
    }

    public ChildClickableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildClickableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Defaults to true, so children receive touches unless this is turned off.
     */
    private boolean childClickable = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        //return true, means intercept the touch event, not to deliver to child views, 否则，返回false
        return !childClickable;
    }

    public void setChildClickable(boolean childClickable) {
        this.childClickable = childClickable;
    }
}
