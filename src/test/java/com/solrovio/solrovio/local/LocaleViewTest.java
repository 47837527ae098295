/*
 * Checks that locale views follow LocaleText.setLocale only while they are attached. A
 * LocaleButton is built from a localeText attribute and added to SettingsActivity's content, then
 * the language is switched to French and every text is checked. The button and the language row
 * are then detached, and switching back to English must leave them in French while the still
 * attached title returns to English.
 */
package com.solrovio.solrovio.local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.local.views.LocaleButton;
import com.solrovio.solrovio.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

public class LocaleViewTest extends AppHost {

    /** Locale views show their localeText, re-text on setLocale, and stop once detached. */
    @Test
    public void localeViewsFollowTheLanguageWhileAttached() {
        Activity activity = launch(SettingsActivity.class, new Intent());
        TextView title = activity.findViewById(R.id.title_right);
        ViewGroup row = activity.findViewById(R.id.language_switch);
        TextView label = (TextView) row.getChildAt(0);
        LocaleButton button = new LocaleButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.localeText, "@string/control").build());
        ViewGroup content = activity.findViewById(R.id.fragment_container);
        // Adding the button to an attached container attaches it to the window, which is when
        // locale views register with LocaleText.
        content.addView(button);
        assertEquals("Settings", title.getText().toString());
        assertEquals("Control", button.getText().toString());

        LocaleText.setLocale(Locale.FRENCH, activity);
        assertEquals("Paramètres", title.getText().toString());
        assertEquals("Commande", button.getText().toString());
        assertEquals("Langue", label.getText().toString());

        content.removeView(button);
        ((ViewGroup) row.getParent()).removeView(row);
        LocaleText.setLocale(Locale.ENGLISH, activity);
        assertEquals("Settings", title.getText().toString());
        // The button was detached before the switch, so it is no longer told of the change and
        // keeps its French text.
        assertEquals("Commande", button.getText().toString());
        assertEquals("Langue", label.getText().toString());
    }
}
