package com.solrovio.solrovio.local;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Shared listener for views without one of their own: re-sets the view's text from its string
 * resource, read in the new locale.
 */
public class DefaultOnLocaleChangeListener implements OnLocaleChangeListener {

    private static final DefaultOnLocaleChangeListener instance = new DefaultOnLocaleChangeListener();

    public static DefaultOnLocaleChangeListener getInstance() {
        return instance;
    }

    /**
     * An index of 0 means the view has no LocaleText attribute, so its text stays as it is.
     */
    @Override
    public void onLocaleChange(Locale locale, int index, Context context, LocaleChangeListenable localeChangeListenable) {
        if (index == 0) {
            return;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        Context localeContext = context.createConfigurationContext(configuration);
        localeChangeListenable.setText(localeContext.getResources().getText(index));
    }
}
