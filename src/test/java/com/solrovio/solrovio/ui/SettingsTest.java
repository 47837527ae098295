/*
 * Robolectric tests of the settings screen that drive it by clicking its rows and answering its
 * list dialogs. They then check the re-texted views, toasts, started intents and saved
 * preferences, and for the unit choice the frame the Fireplace stub received over a BleManager
 * connection. Each test launches a fresh SettingsActivity through settings() and answers list
 * dialogs through choose(), which calls idle() before and after the click. The
 * SingleBleDeviceManager fields set here are the preconditions for the temperature row, and
 * resetManager puts them back after every test.
 */
package com.solrovio.solrovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.SingleBleDeviceManager;
import com.solrovio.solrovio.util.LocaleUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import fireplace.Fireplace;

public class SettingsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SingleBleDeviceManager manager = SingleBleDeviceManager.getInstance();

    /**
     * Runs after every test so the power, temperature-check, unit, set-point and device values one
     * test sets on the manager from getInstance() cannot reach the next test.
     */
    @After
    public void resetManager() {
        manager.isPowerOn = false;
        manager.isTempCheckOn = false;
        manager.isTempF = false;
        manager.tempF = 0;
        manager.tempC = 0;
        manager.setBleDevice(null);
    }

    private Activity settings() {
        // Each call starts a new activity with an empty intent, so every test begins from the
        // screen's initial state.
        return launch(SettingsActivity.class, new Intent());
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row of the latest list dialog. */
    private void choose(int row) {
        // The dialog opened by the preceding click is only shown once pending work has run;
        // getChildAt(row) counts the laid-out rows from the top, so row 2 is the third item.
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        list.getChildAt(row).performClick();
        // Runs the work the click posts, so callers can assert its effects straight after choose
        // returns.
        idle();
    }

    /** Français re-texts the visible locale views, is saved, and the next launch and agreement use it. */
    @Test
    public void languageChoiceRetextsSavesAndIsUsedNextLaunch() throws Exception {
        Activity activity = settings();
        activity.findViewById(R.id.language_switch).performClick();
        // Row 2 is French, the same index 2 that getLocaleIndex reports below and that LocaleUtils
        // maps to fr.
        choose(2);
        assertEquals("Commande", text(activity, R.id.title_left));
        assertEquals("Paramètres", text(activity, R.id.title_right));
        assertEquals("Français", text(activity, R.id.language_type));
        // The row's first child is its label, which is re-texted along with the two titles.
        TextView label = (TextView) ((ViewGroup) activity.findViewById(R.id.language_switch)).getChildAt(0);
        assertEquals("Langue", label.getText().toString());
        assertEquals(2, LocaleUtils.getLocaleIndex(app));

        // The locale is switched to English and the application's onCreate runs again; the French
        // string afterwards shows that start-up applies the stored choice.
        LocaleUtils.switchLocale(app, Locale.ENGLISH);
        app.onCreate();
        assertEquals("Paramètres", app.getString(R.string.settings));
        Activity agree = launch(CustomAgreeActivity.class, new Intent());
        WebView web = agree.findViewById(R.id.webView);
        // The agreement screen picks its page by language, here the French asset.
        assertEquals("file:///android_asset/index_fr.html", shadowOf(web).getLastLoadedUrl());
    }

    /** Unit guard: powered off, or temperature check off, a toast names what is missing and nothing changes. */
    @Test
    public void unitRefusedWhilePoweredOffOrCheckOff() {
        Activity activity = settings();
        // With power off, the first click only shows the toast asking to switch the device on.
        activity.findViewById(R.id.temperature_switch).performClick();
        assertEquals(app.getString(R.string.show_open_device), ShadowToast.getTextOfLatestToast());
        // With power on but temperature check still off, the toast changes to the hint and no unit
        // dialog opens.
        manager.isPowerOn = true;
        activity.findViewById(R.id.temperature_switch).performClick();
        assertEquals(app.getString(R.string.show_hint), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Neither refused click writes a unit preference.
        assertFalse(SharepreferenceUtil.contains(app, "TempType"));
    }

    /** With power and check on, °C converts the set point, saves "TempType" and sends it. */
    @Test
    public void unitChoiceConvertsSavesAndSends() throws Exception {
        // Bluetooth must be on before connecting; the Fireplace stub answers the connection for
        // this MAC.
        Fireplace.enableBluetooth();
        Fireplace fireplace = new Fireplace("00:11:22:33:44:66");
        final BleDevice[] connected = new BleDevice[1];
        BleManager.getInstance().connect(fireplace.getMac(), new BleGattCallback() {
            public void onStartConnect() { }
            public void onConnectFail(BleDevice device, BleException e) { }
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                connected[0] = device;
            }
            public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) { }
        });
        // Connection callbacks arrive later on the main thread, so the test waits for
        // onConnectSuccess before handing the device to the manager.
        await(() -> connected[0] != null);
        manager.setBleDevice(connected[0]);
        manager.displayGattServices();
        // Starting state: powered, check on, Fahrenheit with a 70 °F set point, the conditions
        // under which the unit row opens its dialog.
        manager.isPowerOn = true;
        manager.isTempCheckOn = true;
        manager.isTempF = true;
        manager.tempF = 70;

        Activity activity = settings();
        activity.findViewById(R.id.temperature_switch).performClick();
        // Row 1 is °C; 70 °F becomes 21 °C because (70 − 32) × 5 / 9 ≈ 21.1 and the set point is a
        // whole number.
        choose(1);
        assertEquals("°C", text(activity, R.id.temperature_type));
        assertEquals("C", SharepreferenceUtil.get(app, "TempType", "F"));
        assertEquals(21, manager.tempC);
        // The frame reaches the fireplace asynchronously, so the test waits until one is received;
        // the stub decodes its flags and set point into its fields.
        await(() -> !fireplace.received.isEmpty());
        // Power and check bits set, Fahrenheit bit cleared, and the set-point byte is 21.
        assertTrue(fireplace.powerOn && fireplace.tempCheckOn);
        assertFalse(fireplace.tempF);
        assertEquals(21, fireplace.setTemperature);
    }

    /** Disagree keeps the stored data, agree removes saved devices and settings. */
    @Test
    public void clearDataOnlyOnAgree() {
        // Data the reset should remove: a saved device list, the auto start-up flag and a locale
        // index.
        SharepreferenceUtil.putAndApply(app, "localDevice", "[{\"mac\":\"00:11:22:33:44:55\"}]");
        SharepreferenceUtil.putAndApply(app, "auto_startup", true);
        LocaleUtils.saveLocale(app, 1);
        Activity activity = settings();
        activity.findViewById(R.id.rest_app).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // After disagree, the saved device list is still stored.
        idle();
        assertTrue(SharepreferenceUtil.contains(app, "localDevice"));
        activity.findViewById(R.id.rest_app).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // After agree, every preference is gone and the locale index reads -1.
        idle();
        assertTrue(SharepreferenceUtil.getAll(app).isEmpty());
        assertEquals(-1, LocaleUtils.getLocaleIndex(app));
    }

    /** The guide opens its address; feedback opens the market, or warns where no app takes it. */
    @Test
    public void guideAndFeedbackOpenViewIntents() {
        Activity activity = settings();
        activity.findViewById(R.id.usge_guide).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later check
        // sees the intent of the next click.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(app.getString(R.string.usge_url), guide.getDataString());
        activity.findViewById(R.id.feedback).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // From here Robolectric throws ActivityNotFoundException for an intent no activity
        // resolves, as on a phone without a market app, so the same click ends in the warning
        // toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.feedback).performClick();
        assertEquals("Couldn't launch the market !", ShadowToast.getTextOfLatestToast());
    }

    /** The switch saves "auto_startup" and the main screen's next start shows the loading dialog. */
    @Test
    public void autoStartupSwitchIsFollowedByMainScreen() {
        Activity activity = settings();
        // One click turns the switch on and saves true.
        activity.findViewById(R.id.reconnected_switch).performClick();
        assertEquals(true, SharepreferenceUtil.get(app, "auto_startup", false));
        ScanTest.saveDevice(ScanTest.MAC, "Den", false); // a saved device to start up with
        // With auto start-up on and a saved device, the main screen shows the loading dialog
        // titled dialog_init when it starts.
        launch(MainActivity.class, new Intent());
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(app.getString(R.string.dialog_init), loading.getTitleView().getText().toString());
    }
}
