/*
 * Exercises the device detail screen and the saved device list behind the device rows. One test
 * walks MainActivity's list into DeviceDetailActivity, renames the device and turns on
 * auto-connection, then reads the JSON stored under localDevice and checks the list row after
 * returning. The other two tests check BleDeviceAdapter's naming and replacement of rows, and the
 * JSON round trip of LocalBleDevice. The shared addresses, application and save helpers come from
 * ScanTest.
 */
package com.solrovio.solrovio.ui;

import static com.solrovio.solrovio.ui.ScanTest.MAC;
import static com.solrovio.solrovio.ui.ScanTest.MAC2;
import static com.solrovio.solrovio.ui.ScanTest.app;
import static com.solrovio.solrovio.ui.ScanTest.fireplace;
import static com.solrovio.solrovio.ui.ScanTest.saveDevice;
import static com.solrovio.solrovio.ui.ScanTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.clj.fastble.data.BleDevice;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.BleDeviceAdapter;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import fireplace.Fireplace;

public class DeviceDetailTest extends AppHost {

    /**
     * A row's info icon opens the detail; a rename (OK only for non-blank text) and the auto-connection
     * switch are saved as JSON when the screen pauses, and the list shows the new name on return.
     */
    @Test
    public void renameAndAutoConnection() {
        fireplace(MAC);
        // Controllers of our own, to pause and resume the screens as leaving and coming back does.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        // Moves the main looper's clock ten seconds, so delayed work posted while the screen
        // starts runs and the list has its row before it is read.
        advance(10000);
        ListView list = main.findViewById(R.id.list_device);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // The info icon in row 0 is expected to start DeviceDetailActivity, whose intent is then
        // launched by hand.
        list.getChildAt(0).findViewById(R.id.ble_device_info).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        mainScreen.pause().stop();

        ActivityController<DeviceDetailActivity> detailScreen = Robolectric.buildActivity(
                DeviceDetailActivity.class, next).setup();
        DeviceDetailActivity detail = detailScreen.get();
        assertEquals(Fireplace.NAME, text(detail, R.id.device_name));
        assertEquals(MAC, text(detail, R.id.device_mac));
        // No connection has been made, so the state shows the disconnected text.
        assertEquals(detail.getString(R.string.device_disconnect), text(detail, R.id.device_state));

        detail.findViewById(R.id.custom_name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.getCustomView().findViewById(R.id.edit_name);
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        // Two spaces count as blank, so the OK button must stay disabled until real text is typed.
        name.setText("  ");
        assertFalse(ok.isEnabled());
        name.setText("Den");
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle();
        assertEquals("Den", text(detail, R.id.device_name));
        // One click is expected to leave auto-connection on, as the saved entry checks below.
        detail.findViewById(R.id.auto_switch).performClick();
        // The detail screen writes its changes when it pauses, so it is closed before the stored
        // list is read.
        detailScreen.pause().stop().destroy();

        List<LocalBleDevice> saved = JsonUtils.getInstance().jsonToList(
                (String) SharepreferenceUtil.get(app(), "localDevice", "1"), LocalBleDevice.class);
        // A single entry for MAC means the rename and the switch landed in one entry for the
        // device.
        assertEquals(1, saved.size());
        assertEquals(MAC, saved.get(0).getKey());
        assertEquals("Den", saved.get(0).getCustomName());
        assertTrue(saved.get(0).isAutoConnection());

        // Bringing MainActivity back to the foreground is expected to reload the saved names into
        // its list.
        mainScreen.restart().start().resume();
        idle();
        assertEquals("Den", text(list.getChildAt(0), R.id.ble_name));
        mainScreen.pause().stop().destroy();
    }

    /** List rule: a row shows the saved custom name of its key, else the advertised name; a rescan replaces a row. */
    @Test
    public void adapterNamesAndDedupe() {
        BleDeviceAdapter adapter = new BleDeviceAdapter(app());
        adapter.addDevice(new BleDevice(Fireplace.NAME, MAC, -60));
        adapter.addDevice(new BleDevice(Fireplace.NAME, MAC2, -60));
        // MAC is seen again with a stronger signal. The count stays 2 and the MAC row is now at
        // position 1 with rssi -50, so the rescan replaced the old row and placed it after MAC2.
        adapter.addDevice(new BleDevice(Fireplace.NAME, MAC, -50));
        assertEquals(2, adapter.getCount());
        assertEquals(MAC, adapter.getItem(1).getBleDevice().getMac());
        assertEquals(-50, adapter.getItem(1).getBleDevice().getRssi());

        assertEquals(Fireplace.NAME, rowName(adapter, 1));
        // Names are looked up when a row is drawn, so storing this list renames both rows without
        // touching the adapter.
        SharepreferenceUtil.putAndApply(app(), "localDevice", "[{\"key\":\"" + MAC2 + "\",\"customName\":\"Hall\"},"
                + "{\"key\":\"" + MAC + "\",\"customName\":\"Den\"}]");
        assertEquals("Den", rowName(adapter, 1));
        assertEquals("Hall", rowName(adapter, 0));
        saveDevice(MAC2, "Hall", false);
        // After saveDevice stores MAC2, MAC's row falls back to the advertised name, so its custom
        // name is no longer found in the stored list.
        assertEquals(Fireplace.NAME, rowName(adapter, 1));
    }

    private static String rowName(BleDeviceAdapter adapter, int position) {
        // A null convertView makes the adapter build a fresh row, which is read here for its name.
        return text(adapter.getView(position, null, new ListView(app())), R.id.ble_name);
    }

    /** Saved list rule: LocalBleDevice survives the JSON round trip; auto start-up takes the first entry. */
    @Test
    public void savedListJson() {
        LocalBleDevice device = new LocalBleDevice(new BleDevice(Fireplace.NAME, MAC, -60), false, false);
        device.setKey(MAC);
        device.setMac(MAC);
        device.setCustomName("Den");
        device.setAutoConnection(true);
        LocalBleDevice other = new LocalBleDevice();
        other.setKey(MAC2);
        String json = JsonUtils.getInstance().ListToJson(Arrays.asList(device, other));
        SharepreferenceUtil.putAndApply(app(), "localDevice", json);

        assertEquals(MAC2, JsonUtils.getInstance().jsonToList(json, LocalBleDevice.class).get(1).getKey());
        // The first stored entry, MAC, comes back with its custom name, its auto-connection flag
        // and its nested BleDevice.
        LocalBleDevice first = JsonUtils.getInstance().getAutoConnectedLocalBleDevice(app());
        assertEquals(MAC, first.getKey());
        assertEquals("Den", first.getCustomName());
        assertTrue(first.isAutoConnection());
        assertEquals(MAC, first.getBleDevice().getMac());
    }
}
