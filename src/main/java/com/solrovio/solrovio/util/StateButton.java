/*
 * A plain AppCompatButton subclass: each of its three constructors passes its arguments straight
 * to the superclass, adding no state or behaviour.
 */
package com.solrovio.solrovio.util;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * 扫描和同意页面使用的按钮
 */
public class StateButton extends AppCompatButton {

    public StateButton(Context context) {
        super(context);
    }

    public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
