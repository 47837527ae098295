package com.solrovio.solrovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.balram.locker.view.AppLock;
import com.balram.locker.view.AppLocker;
import com.balram.locker.view.LockActivity;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppLockTest extends AppHost {

    private final AppLock appLock = AppLocker.getInstance().getAppLock();

    /** Launches ShowLockActivity with the type and the LockActivity it starts. */
    private Activity[] showLock(int type) {
        Activity showLock = launch(ShowLockActivity.class, new Intent().putExtra("type", type));
        Intent asked = shadowOf(showLock).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), asked.getComponent().getClassName());
        return new Activity[] {showLock, launch(LockActivity.class, asked)};
    }

    /** Types the code into the lock screen and taps OK. */
    private static void enter(Activity lock, String... codes) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
        for (String code : codes) {
            ((EditText) layout.getChildAt(1)).setText(code);
            layout.getChildAt(2).performClick();
            idle();
        }
    }

    /** Hands the lock screen's result back to ShowLockActivity, as the system does when it finishes. */
    private static void deliver(Activity[] screens) {
        assertTrue(screens[1].isFinishing());
        shadowOf(screens[0]).receiveResult(screens[1].getIntent(), shadowOf(screens[1]).getResultCode(),
                shadowOf(screens[1]).getResultIntent());
        idle();
    }

    /** With a passcode set, the right one unlocks into MainActivity. */
    @Test
    public void rightPasscodeUnlocks() throws Exception {
        appLock.setPasscode("1234");
        Activity[] screens = showLock(3);
        enter(screens[1], "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(screens[1]).getResultCode());
        deliver(screens);
        assertTrue(follow(screens[0]) instanceof MainActivity);
        assertTrue(screens[0].isFinishing());
    }

    /** A wrong passcode is refused: the lock screen stays; backing out of it opens no MainActivity either. */
    @Test
    public void wrongPasscodeIsRefused() throws Exception {
        appLock.setPasscode("1234");
        Activity[] screens = showLock(3);
        enter(screens[1], "4321");
        assertFalse(screens[1].isFinishing());
        assertEquals("Wrong passcode, try again", ShadowToast.getTextOfLatestToast());
        screens[1].onBackPressed();
        deliver(screens);
        assertNull(shadowOf(screens[0]).getNextStartedActivity());
        assertFalse(screens[0].isFinishing());
    }

    /** Without a passcode, type 3 opens MainActivity at once in its place. */
    @Test
    public void noPasscodeOpensMainAtOnce() throws Exception {
        Activity showLock = launch(ShowLockActivity.class, new Intent().putExtra("type", 3));
        assertTrue(follow(showLock) instanceof MainActivity);
        assertTrue(showLock.isFinishing());
    }

    /** Toggles the Settings switch, checking the state it shows, and returns the lock screens it leads to. */
    private Activity[] toggle(boolean shown, int type) throws Exception {
        Activity settings = launch(SettingsActivity.class, new Intent());
        Switch applock = settings.findViewById(R.id.applock_switch);
        assertEquals(shown, applock.isChecked());
        applock.performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ShowLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("type", -1));
        return showLock(type);
    }

    /** The Settings switch sets a passcode (type 0), then removes it after the right one (type 1). */
    @Test
    public void settingsSwitchSetsAndRemovesPasscode() throws Exception {
        Activity[] screens = toggle(false, 0);
        enter(screens[1], "1234", "1234");
        deliver(screens);
        assertTrue(screens[0].isFinishing());
        assertTrue(appLock.isPasscodeSet());
        assertTrue(appLock.checkPasscode("1234"));

        screens = toggle(true, 1);
        enter(screens[1], "1234");
        deliver(screens);
        assertFalse(appLock.isPasscodeSet());
    }

    /** Entries that differ set no passcode; a wrong passcode does not remove one. */
    @Test
    public void mismatchOrWrongPasscodeChangesNothing() throws Exception {
        Activity[] screens = toggle(false, 0);
        enter(screens[1], "1234", "5678");
        assertFalse(screens[1].isFinishing());
        assertFalse(appLock.isPasscodeSet());

        appLock.setPasscode("1234");
        screens = toggle(true, 1);
        enter(screens[1], "4321");
        assertFalse(screens[1].isFinishing());
        assertTrue(appLock.checkPasscode("1234"));
    }
}
