/*
 * Keeps a string resource id read from the view's LocaleText attribute and shows it once the view
 * is inflated. While the view is attached, LocaleText calls localeChanged on each switch, and the
 * view hands the id and itself to its own listener if one is set, otherwise to the shared default
 * listener.
 */
package com.solrovio.solrovio.local.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.local.DefaultOnLocaleChangeListener;
import com.solrovio.solrovio.local.LocaleChangeListenable;
import com.solrovio.solrovio.local.LocaleText;
import com.solrovio.solrovio.local.OnLocaleChangeListener;

import java.util.Locale;

/**
 * TextView that re-sets its text when the locale changes. It registers with LocaleText only while
 * attached to a window.
 */
public class LocaleTextView extends AppCompatTextView implements LocaleChangeListenable {


    /**
     * Resource id from the LocaleText attribute, or 0 when that attribute is absent or the view
     * was made with the one-argument constructor, which never reads it.
     */
    private int localTextId;

    private OnLocaleChangeListener onLocaleChangeListener;

    public LocaleTextView(Context context) {
        super(context);
    }


    public LocaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeResId(attrs,0);
        if (localTextId != 0) {
            setText(localTextId);
        }
    }


    public LocaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storeResId(attrs,0);
        if (localTextId != 0) {
            setText(localTextId);
        }
    }
    /**
     * Both constructors pass 0 here, so no default style attribute is used; the TypedArray is
     * recycled only after the id is read.
     */
    private void storeResId(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LocaleText, defStyle, 0);
        localTextId = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public int getLocaleResId() {
        return localTextId;
    }


    /**
     * A set listener replaces the default one entirely, so it alone decides whether and how the
     * text changes.
     */
    @Override
    public void localeChanged(Locale locale) {
        if (onLocaleChangeListener != null) {
            onLocaleChangeListener.onLocaleChange(locale, getLocaleResId(), getContext(), this);
        } else {
            DefaultOnLocaleChangeListener.getInstance().onLocaleChange(locale, getLocaleResId(), getContext(), this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // LocaleText.add skips views it already holds, so attaching again never registers this
        // view twice.
        LocaleText.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal keeps the static list in LocaleText from holding and re-texting a detached view.
        LocaleText.remove(this);
    }

    @Override
    public void setOnLocaleChangeListener(OnLocaleChangeListener onLocaleChangeListener) {
        this.onLocaleChangeListener = onLocaleChangeListener;
    }

    @Override
    public OnLocaleChangeListener getOnLocaleChangeListener() {
        return onLocaleChangeListener;
    }
}
