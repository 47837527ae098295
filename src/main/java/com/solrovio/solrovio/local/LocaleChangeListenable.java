/*
 * Contract for views whose text is re-resolved from a stored resource id when the locale changes.
 */
package com.solrovio.solrovio.local;

import java.util.Locale;

public interface LocaleChangeListenable {


    int getLocaleResId();


    void localeChanged(Locale locale);


    void setText(CharSequence text);


    void setOnLocaleChangeListener(OnLocaleChangeListener listener);


    OnLocaleChangeListener getOnLocaleChangeListener();
}
