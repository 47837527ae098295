/*
 * A text view that sets its typeface to the digital-7 font from the app assets; only the
 * XML-inflation constructor exists.
 */
package com.solrovio.solrovio.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.io.File;

/**
 * 使用LCD字体的文本
 */

public class LCDTextView extends AppCompatTextView {

    public LCDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        String path = "fonts"+ File.separator+"digital-7.ttf";
        // The font is loaded again for each view, and createFromAsset throws if the asset is
        // missing.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), path);
        setTypeface(tf);
    }
}
