/*
 * Drives MainActivity's scan list with advertising Fireplace instances and devices saved under the
 * "localDevice" key. The static helpers at the top set up Bluetooth, location permission and saved
 * devices, and read back texts, the connect hint and the activity a press opened; each test
 * arranges these before launch(), so the activity's start-up sees them. Scanning, auto-connection,
 * auto start-up, permission refusal and the two-step back exit are checked through toasts,
 * dialogs, the list and the started intent, with advance() moving past the 10 s scan and other
 * delays.
 */
package com.solrovio.solrovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import fireplace.Fireplace;

public class ScanTest extends AppHost {

    /**
     * MAC and MAC2 differ so one test can tell a named saved device from an unnamed one.
     */
    static final String MAC = "00:11:22:33:44:55";
    static final String MAC2 = "00:11:22:33:44:66";

    /** Bluetooth on, location granted as the phone's user would, and a stand-in advertising. */
    static Fireplace fireplace(String mac) {
        // Both location permissions are granted on the shadow application, so the scan starts
        // without the permission screen that permissionDenied reaches.
        Fireplace.enableBluetooth();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return new Fireplace(mac).advertise();
    }

    /** Saves one device as DeviceDetailFragment does. */
    static void saveDevice(String mac, String name, boolean auto) {
        // The JSON holds a one-element array, so each call replaces the whole saved list rather
        // than adding to it.
        SharepreferenceUtil.putAndApply(app(), "localDevice", "[{\"key\":\"" + mac + "\",\"mac\":\"" + mac
                + "\",\"customName\":\"" + name + "\",\"isAutoConnection\":" + auto + "}]");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Fills connect_hint with the found and selected counts, passed as strings, e.g. hint("2",
     * "0") for two found and none picked.
     */
    static String hint(String found, String selected) {
        return app().getString(R.string.connect_hint, found, selected);
    }

    /** Started activity's class name and the MAC of its "connectDevice" extra. */
    static String opened(Activity from) {
        // getShortClassName drops the application's package prefix, which is why callers compare
        // against ".ui.OperationActivity".
        Intent next = shadowOf(from).getNextStartedActivity();
        BleDevice device = next.getParcelableExtra("connectDevice");
        return next.getComponent().getShortClassName() + " " + device.getMac();
    }

    /** Bluetooth off warns, no scan; on, a 10 s scan lists both stand-ins by saved or advertised name. */
    @Test
    public void scan() {
        // Bluetooth was not enabled here, so launching warns with please_open_blue, the list stays
        // empty and the button reads re_scan.
        MainActivity main = launch(MainActivity.class, new Intent());
        assertEquals(main.getString(R.string.please_open_blue), ShadowToast.getTextOfLatestToast());
        ListView list = main.findViewById(R.id.list_device);
        assertEquals(0, list.getCount());
        assertEquals(main.getString(R.string.re_scan), text(main, R.id.scan_button));

        fireplace(MAC);
        fireplace(MAC2);
        // Saved before the scan, so MAC2's row shows Den and the other row the advertised name.
        saveDevice(MAC2, "Den", false);
        main.findViewById(R.id.scan_button).performClick();
        idle();
        assertEquals(main.getString(R.string.start_scaning), text(main, R.id.scan_button));
        assertEquals(hint("2", "0"), text(main, R.id.connect_hint));
        // Each row is checked by the MAC it holds, so the loop does not assume which device is
        // found first.
        for (int i = 0; i < 2; i++) {
            String mac = ((LocalBleDevice) list.getItemAtPosition(i)).getBleDevice().getMac();
            assertEquals(mac.equals(MAC2) ? "Den" : Fireplace.NAME, text(list.getChildAt(i), R.id.ble_name));
        }
        // At 10 s the scan ends and the button returns to re_scan.
        advance(10000);
        assertEquals(main.getString(R.string.re_scan), text(main, R.id.scan_button));
    }

    /** Scan rule: location always denied gives the settings dialog naming it, and no scan; the rationale asks again. */
    @Test
    public void permissionDenied() throws Exception {
        // Bluetooth is on but no permission is granted, so launch leads to the permission activity
        // that follow() returns.
        Fireplace.enableBluetooth();
        MainActivity main = launch(MainActivity.class, new Intent());
        Activity ask = follow(main);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        // Both denied; the 200 ms advance lets the settings dialog appear.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        advance(200);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        assertEquals(main.getString(R.string.message_permission_always_failed, "Location"),
                shadowOf(settings).getMessage().toString());
        // The button still reads re_scan: no scan started after the refusal.
        assertEquals(main.getString(R.string.re_scan), text(main, R.id.scan_button));

        // Denied once only: the next scan explains why first (RuntimeRationale), then asks again.
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Set for the fine permission only, which is all the rationale dialog checked next needs.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        main.findViewById(R.id.scan_button).performClick();
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith(
                main.getString(R.string.permission_rationale, "Location")));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tapped row shows its icons and is counted; the scan button connects it and opens it. */
    @Test
    public void selectAndConnect() {
        Fireplace fireplace = fireplace(MAC);
        MainActivity main = launch(MainActivity.class, new Intent());
        // The 10 s advance ends the scan first, so the scan button's press below connects the
        // tapped device instead of scanning.
        advance(10000);
        ListView list = main.findViewById(R.id.list_device);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.select_btn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ble_device_info).getVisibility());
        // One device found, one selected.
        assertEquals(hint("1", "1"), text(main, R.id.connect_hint));

        main.findViewById(R.id.scan_button).performClick();
        idle();
        assertTrue(fireplace.isConnected());
        assertEquals(".ui.OperationActivity " + MAC, opened(main));
    }

    /** Only the highlighted row connects, also when the row tapped before has scrolled out of sight. */
    @Test
    public void onlyHighlightedRowConnects() {
        // Six addresses, 00:11:22:33:45:00 to 45:05, more rows than the list shows at once, as the
        // first-visible check below confirms.
        for (int i = 0; i < 6; i++) {
            fireplace("00:11:22:33:45:0" + i);
        }
        MainActivity main = launch(MainActivity.class, new Intent());
        advance(10000);
        ListView list = main.findViewById(R.id.list_device);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.setSelection(5);
        idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        // ListView children are only the visible rows, so position 5's child index is 5 minus the
        // first visible position; row 0, tapped first, is off screen by then.
        list.performItemClick(list.getChildAt(5 - list.getFirstVisiblePosition()), 5, 0);
        main.findViewById(R.id.scan_button).performClick();
        idle();
        for (int i = 0; i < 6; i++) {
            BleDevice device = ((LocalBleDevice) list.getItemAtPosition(i)).getBleDevice();
            // Only position 5 is connected, so the earlier tap on row 0 no longer counts.
            assertEquals(i == 5, BleManager.getInstance().isConnected(device));
        }
    }

    /** A saved device with auto-connection on is connected as soon as the scan finds it. */
    @Test
    public void autoConnectOnScan() {
        Fireplace fireplace = fireplace(MAC);
        // Saved with auto-connection on, so the scan on launch connects and opens
        // OperationActivity with no tap and no advance.
        saveDevice(MAC, "Den", true);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertTrue(fireplace.isConnected());
        assertEquals(".ui.OperationActivity " + MAC, opened(main));
    }

    /** Auto start-up shows the loading dialog, connects the first saved device and opens it. */
    @Test
    public void autoStartup() {
        Fireplace fireplace = fireplace(MAC);
        // auto_startup on with one saved device: by the time launch returns, the loading dialog
        // exists and is closed again.
        SharepreferenceUtil.putAndApply(app(), "auto_startup", true);
        saveDevice(MAC, "Den", false);
        MainActivity main = launch(MainActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof MaterialDialog);
        assertFalse(loading.isShowing());
        assertTrue(fireplace.isConnected());
        assertEquals(".ui.OperationActivity " + MAC, opened(main));
    }

    /** With no device saved yet, the dialog closes and the scan runs as without auto start-up. */
    @Test
    public void autoStartupWithoutSavedDevice() {
        fireplace(MAC);
        SharepreferenceUtil.putAndApply(app(), "auto_startup", true);
        MainActivity main = launch(MainActivity.class, new Intent());
        // With nothing saved, the dialog is already closed and the ordinary scan has counted one
        // device, none selected.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(hint("1", "0"), text(main, R.id.connect_hint));
    }

    /** When the saved device does not answer within 10 s, an error toast and the dialog closes. */
    @Test
    public void autoStartupFails() {
        // Only Bluetooth is on and nothing advertises MAC2, so the saved device never answers and
        // the dialog stays up until 10 s pass.
        Fireplace.enableBluetooth();
        SharepreferenceUtil.putAndApply(app(), "auto_startup", true);
        saveDevice(MAC2, "Den", false);
        MainActivity main = launch(MainActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        advance(10000);
        assertEquals(main.getString(R.string.auto_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        // No activity is started after the failure.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Back warns; a second back within 2 s disconnects the fireplace and finishes. */
    @Test
    public void exit() throws InterruptedException {
        fireplace(MAC);
        saveDevice(MAC, "Den", true);
        MainActivity main = launch(MainActivity.class, new Intent());
        // BleManager is asked about a new BleDevice with the same MAC as the connected fireplace.
        BleDevice device = new BleDevice(Fireplace.NAME, MAC, 0);
        assertTrue(BleManager.getInstance().isConnected(device));
        main.onBackPressed();
        Thread.sleep(2100); // MainActivity reads the real clock: a press after 2 s warns again
        main.onBackPressed();
        assertEquals(main.getString(R.string.finish_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // By the real clock the third press follows the second within 2 s, so it finishes the
        // activity and disconnects the fireplace.
        advance(1000);
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(BleManager.getInstance().isConnected(device));
    }
}
