/*
 * Callback that updates a listenable view's text for a new locale, index and context.
 */
package com.solrovio.solrovio.local;

import android.content.Context;

import java.util.Locale;

public interface OnLocaleChangeListener {


    void onLocaleChange(Locale locale, int index, Context context, LocaleChangeListenable localeChangeListenable);
}
