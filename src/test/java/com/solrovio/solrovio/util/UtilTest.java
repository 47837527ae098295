/*
 * Robolectric tests of three helpers. LOGUtils writes one line per call, at every level, to a file
 * on mounted external storage. SharepreferenceUtil keeps each value's type, and LocaleUtils maps
 * index 0, 1, 2 to en, es, fr while saving any index it is given.
 */
package com.solrovio.solrovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Environment;

import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class UtilTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /** After initLog each level appends its line to the log file on external storage. */
    @Test
    public void fileLogAppendsEveryLevel() throws Exception {
        // Marks external storage as mounted, the state in which initLog is expected to put its
        // file under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = LOGUtils.initLog("AA:BB");
        LOGUtils.v("T", "one");
        LOGUtils.d("T", "two");
        LOGUtils.i("T", "three");
        // w takes only a message, yet still appends its line.
        LOGUtils.w("four");
        LOGUtils.e("T", "five");
        LOGUtils.wtf("T", "six");
        List<String> lines = Files.readAllLines(file.toPath());
        // Six calls give six lines, in call order.
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).endsWith("one"));
        assertTrue(lines.get(5).endsWith("six"));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertFalse(file.getName().contains(":")); // external storage refuses ':' in names
    }

    /** SharepreferenceUtil: each type round trips; an unsupported default gives null, a mismatched one throws. */
    @Test
    public void preferencesKeepTheirType() {
        Object[] values = {"text", 7, 1.5f, 8L, true};
        for (Object value : values) {
            // Keys differ per value ("ktext", "k7" and so on), and the default passed to get is
            // the value itself, so each read asks for the stored type.
            SharepreferenceUtil.putAndApply(app, "k" + value, value);
            assertEquals(value, SharepreferenceUtil.get(app, "k" + value, value));
        }
        SharepreferenceUtil.putAndApply(app, "double", 2.5);
        // A double is not a supported type: read with a String default it comes back as its text
        // "2.5", while a Double default gives null.
        assertEquals("2.5", SharepreferenceUtil.get(app, "double", ""));
        assertNull(SharepreferenceUtil.get(app, "double", 2.5));
        try {
            // An int default on a key holding a String makes the read throw ClassCastException.
            SharepreferenceUtil.get(app, "ktext", 0);
            fail();
        } catch (ClassCastException expected) {
        }
    }

    /** LocaleUtils: 0 en, 1 es, 2 fr; another index changes nothing but is saved. */
    @Test
    public void localeIndexSwitchesLanguage() {
        String[] languages = {"en", "es", "fr"};
        for (int i = 0; i < languages.length; i++) {
            LocaleUtils.switchLocale(app, i);
            assertEquals(languages[i], LocaleUtils.getLocaleLanguage(app));
            assertEquals(i, LocaleUtils.getLocaleIndex(app));
        }
        // The loop ended on index 2, so string resources now resolve in French.
        assertEquals("Paramètres", app.getString(R.string.settings));
        // Index 5 is outside 0..2: the language stays fr, but 5 is still stored.
        LocaleUtils.switchLocale(app, 5);
        assertEquals("fr", LocaleUtils.getLocaleLanguage(app));
        assertEquals(5, LocaleUtils.getLocaleIndex(app));
    }
}
