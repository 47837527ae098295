package com.solrovio.solrovio.local;

import android.app.Application;
import android.content.Context;
import android.widget.Button;

import com.solrovio.solrovio.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the locale views that are attached to a window and re-texts them when the app locale
 * changes.
 */
public class LocaleText {

    private static final List<LocaleChangeListenable> listenables = new ArrayList<>();

    public static void add(LocaleChangeListenable listenable) {
        if (!listenables.contains(listenable)) {
            listenables.add(listenable);
        }
    }

    public static void remove(LocaleChangeListenable listenable) {
        listenables.remove(listenable);
    }

    /**
     * Sets the button's text from a string resource in the current locale.
     */
    public static void setButtonValue(Button button, int resId) {
        button.setText(resId);
    }

    /**
     * Switches the app's resources to the locale, then tells every registered view. A copy of the
     * list is walked, so a view may remove itself while it is told.
     */
    public static void setLocale(Locale locale, Context context) {
        LocaleUtils.switchLocale((Application) context.getApplicationContext(), locale);
        for (LocaleChangeListenable listenable : new ArrayList<>(listenables)) {
            listenable.localeChanged(locale);
        }
    }
}
