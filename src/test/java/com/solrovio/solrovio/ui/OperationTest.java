package com.solrovio.solrovio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.HandlerMessage;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.ble.SingleBleDeviceManager;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fireplace.Fireplace;

/** Jobs 10-16: the operation screen connected to the fireplace stand-in. */
public class OperationTest extends AppHost {

    private static final String MAC = "00:11:22:33:44:55";
    private final List<String> posted = new ArrayList<>();
    private Fireplace f;
    private Activity a;

    @Before
    public void switchOn() {
        Fireplace.enableBluetooth();
        f = new Fireplace(MAC);
        f.powerOn = true;
    }

    /** Connects as MainFragment does, opens the screen and waits until INIT closes the loading dialog. */
    private void open() throws InterruptedException {
        BleDevice d = new BleDevice(Fireplace.NAME, MAC, 0);
        BleManager.getInstance().connect(d, new BleGattCallback() {
            public void onStartConnect() { }
            public void onConnectFail(BleDevice b, BleException e) { }
            public void onConnectSuccess(BleDevice b, BluetoothGatt g, int s) { }
            public void onDisConnected(boolean c, BleDevice b, BluetoothGatt g, int s) { }
        });
        idle();
        a = launch(OperationActivity.class, new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class)
                .putExtra("connectDevice", d));
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void click(int id) {
        v(id).performClick();
        idle();
    }

    /** Clicks and checks that nothing was sent. */
    private void noSend(int id) {
        int n = f.received.size();
        click(id);
        assertEquals(n, f.received.size());
    }

    /** A finger's tap at x, y within the view. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the open panel's seek bar where progress p lies. */
    private void slide(int p) {
        SeekBar s = (SeekBar) v(R.id.seek_progress);
        tap(s, s.getPaddingLeft() + (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()) * p / (float) s.getMax(),
                s.getHeight() / 2f);
    }

    /** Job 10: init frame, the first status frame fills the screen, taps on the panel while off, power switch. */
    @Test
    public void connectAndPower() throws Exception {
        f.powerOn = false;
        f.fire = 2;
        f.bright = 4;
        f.speed = 5;
        f.timerOn = true;
        f.timerHours = 2;
        open();
        assertArrayEquals(new byte[]{(byte) 0xAA, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, f.received.get(0));
        assertEquals("2 4 5 2:00 70°F", text(R.id.txt_flame) + " " + text(R.id.txt_bright) + " "
                + text(R.id.txt_speed) + " " + text(R.id.txt_timer) + " " + text(R.id.temperature_txt));
        View panel = v(R.id.contrl_panel), up = v(R.id.flame_up);
        int[] p = new int[2], u = new int[2];
        panel.getLocationInWindow(p);
        up.getLocationInWindow(u);
        float x = u[0] - p[0] + 5, y = u[1] - p[1] + 5;
        tap(panel, x, y);
        assertEquals(a.getString(R.string.open_device_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, f.received.size());
        View power = v(R.id.btnswitch);
        tap(power, 5, 5);
        assertTrue(f.powerOn);
        tap(panel, x, y);
        assertEquals(3, f.fire);
        tap(power, 5, 5);
        assertFalse(f.powerOn);
    }

    /** Job 11: flame up/down stop at 6 and 1, the grid sets a level; each is sent, texts, check and picture follow. */
    @Test
    public void flame() throws Exception {
        f.fire = 5;
        open();
        click(R.id.flame_up);
        assertEquals(6, f.fire);
        assertEquals("6 6", text(R.id.txt_flame) + " " + text(R.id.txt_entity_flame));
        assertEquals(4 * 6 + 3, ((ImageView) v(R.id.flame_bright_status)).getDrawable().getLevel());
        noSend(R.id.flame_up);
        click(R.id.txt_flame);
        assertEquals(View.VISIBLE, v(R.id.flame_operature).getVisibility());
        GridView grid = (GridView) v(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(1, f.fire);
        assertEquals("1 1", text(R.id.txt_flame) + " " + text(R.id.txt_entity_flame));
        assertEquals(3, ((ImageView) v(R.id.flame_bright_status)).getDrawable().getLevel());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.flame_check).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(5).findViewById(R.id.flame_check).getVisibility());
        click(R.id.flame_check);
        noSend(R.id.flame_down);
    }

    /** Job 12: brightness 0..5 by buttons and seek bar, each sent; 0 greys out and disables flame and speed. */
    @Test
    public void brightness() throws Exception {
        f.bright = 1;
        open();
        click(R.id.bright_down);
        assertEquals(0, f.bright);
        assertEquals(a.getString(R.string.off), text(R.id.txt_bright));
        assertEquals(View.VISIBLE, v(R.id.flame_disable).getVisibility() | v(R.id.speed_disable).getVisibility());
        assertFalse(v(R.id.flame_up).isClickable() || v(R.id.speed_down).isClickable());
        noSend(R.id.bright_down);
        click(R.id.bright_up);
        assertEquals(1, f.bright);
        assertEquals(View.GONE, v(R.id.flame_disable).getVisibility());
        assertTrue(v(R.id.flame_up).isClickable() && v(R.id.speed_down).isClickable());
        click(R.id.txt_bright);
        slide(5);
        assertEquals(5, f.bright);
        assertEquals("5 5", text(R.id.txt_bright) + " " + text(R.id.other_entity_level));
        noSend(R.id.bright_up);
    }

    /** Job 13: speed 1..6 by buttons and seek bar, each sent. */
    @Test
    public void speed() throws Exception {
        f.speed = 5;
        open();
        click(R.id.speed_up);
        assertEquals(6, f.speed);
        assertEquals("6", text(R.id.txt_speed));
        noSend(R.id.speed_up);
        click(R.id.txt_speed);
        slide(0);
        assertEquals(1, f.speed);
        assertEquals("1 1", text(R.id.txt_speed) + " " + text(R.id.other_entity_level));
        noSend(R.id.speed_down);
    }

    /** Job 14: timer up off..6:00, down back to a real off, the seek bar with the adjust flag. */
    @Test
    public void timer() throws Exception {
        open();
        String[] levels = a.getResources().getStringArray(R.array.timerlevel);
        for (int i = 1; i < 8; i++) {
            click(R.id.timer_up);
            assertEquals(levels[i], text(R.id.txt_timer));
            assertEquals(Math.max(30, (i - 1) * 60), f.timerHours * 60 + f.timerMinutes);
        }
        noSend(R.id.timer_up);
        for (int i = 6; i >= 0; i--) {
            click(R.id.timer_down);
            assertEquals(levels[i], text(R.id.txt_timer));
            assertEquals(i == 0 ? 0 : Math.max(30, (i - 1) * 60), f.timerHours * 60 + f.timerMinutes);
        }
        assertFalse(f.timerOn);
        assertEquals(0, f.lastReceived()[6]);
        click(R.id.txt_timer);
        slide(3);
        assertEquals(0x40 | 0x20 | 2, f.lastReceived()[6]);
        assertEquals(levels[3], text(R.id.txt_timer));
    }

    /** Job 15: the check toggle sends; with it on, up/down move 62..82 F then ON, 17..27 C then ON. */
    @Test
    public void temperature() throws Exception {
        f.setTemperature = 81;
        open();
        noSend(R.id.temperature_up);
        click(R.id.temperature_on);
        assertTrue(f.tempCheckOn);
        click(R.id.temperature_up);
        assertEquals(82, f.setTemperature);
        assertEquals("82°F", text(R.id.temperature_txt));
        click(R.id.temperature_up);
        assertEquals(210, f.setTemperature);
        assertEquals("ON°F", text(R.id.temperature_txt));
        click(R.id.temperature_down);
        assertEquals(82, f.setTemperature);
        f.setTemperature = 62;
        f.sendState();
        idle();
        noSend(R.id.temperature_down);
        f.tempF = false;
        f.setTemperature = 27;
        f.sendState();
        idle();
        assertEquals("27°C", text(R.id.temperature_txt));
        click(R.id.temperature_up);
        assertEquals(155, f.setTemperature);
        assertEquals("ON°C", text(R.id.temperature_txt));
        click(R.id.temperature_down);
        assertEquals(27, f.setTemperature);
        click(R.id.temperature_on);
        assertFalse(f.tempCheckOn);
        noSend(R.id.temperature_down);
    }

    @Subscribe
    public void onMessage(HandlerMessage message) {
        posted.add(message.getType());
    }

    /** The fireplace reports its state; the app must post just this message. */
    private void report(String type) {
        posted.clear();
        f.sendState();
        idle();
        assertEquals(Collections.singletonList(type), posted);
    }

    /** Job 16: each change made at the fireplace posts its HandlerMessage and the screen shows it. */
    @Test
    public void changesAtFireplace() throws Exception {
        f.tempCheckOn = true;
        open();
        EventBus.getDefault().register(this);
        f.fire = 4;
        report("FIRE");
        assertEquals("4", text(R.id.txt_flame));
        f.bright = 2;
        report("BRIGHT");
        assertEquals("2", text(R.id.txt_bright));
        f.speed = 3;
        report("SPEED");
        assertEquals("3", text(R.id.txt_speed));
        f.timerOn = true;
        f.timerHours = 3;
        report("TIMER");
        assertEquals("3:00", text(R.id.txt_timer));
        f.setTemperature = 75;
        report("TEMP");
        assertEquals("75°F", text(R.id.temperature_txt));
        f.tempCheckOn = false;
        report("TEMP_CHECK");
        assertEquals(R.drawable.ic_operature_temp_off,
                shadowOf(((ImageView) v(R.id.temperature_on)).getDrawable()).getCreatedFromResId());
        f.powerOn = false;
        report("POWER");
        assertFalse(((Checkable) v(R.id.btnswitch)).isChecked());
        EventBus.getDefault().unregister(this);
    }

    /** Rule: the control frame's bit layout, as the fireplace received it. */
    @Test
    public void controlFrameLayout() throws Exception {
        open();
        SingleBleDeviceManager m = SingleBleDeviceManager.getInstance();
        m.isPowerOn = m.isTempF = m.isTempCheckOn = m.isTimerOn = m.isTimeAdjust = true;
        m.isFireOn = m.isTempAlwaysOn = false;
        m.fireLevel = 5;
        m.brightnessLevel = 3;
        m.speedLevel = 4;
        m.tempF = 75;
        m.hourOfTimer = 2;
        m.minuteOfTimer = 30;
        m.sendMessageToPerip();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xAA, 3, (byte) 0x9C, 0x50, 0x34, 75, 0x62, 30, 0, 0, 0, (byte) 0xEE},
                f.lastReceived());
        m.isPowerOn = m.isTempF = m.isTempCheckOn = m.isTimerOn = m.isTimeAdjust = false;
        m.isFireOn = m.isTempAlwaysOn = true;
        m.sendMessageToPerip();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xAA, 3, 0, 0x50, 0x34, (byte) 155, 0, 0, 0, 0, 0, 0x22}, f.lastReceived());
    }

    /** Job 9 from here: the saved custom name shows, also with another device saved after it; the info icon. */
    @Test
    public void savedNameAndInfoIcon() throws Exception {
        LocalBleDevice saved = new LocalBleDevice(), other = new LocalBleDevice();
        saved.setKey(MAC);
        saved.setCustomName("Den");
        other.setKey("00:11:22:33:44:99");
        SharepreferenceUtil.putAndApply(RuntimeEnvironment.getApplication(), "localDevice",
                JsonUtils.getInstance().ListToJson(Arrays.asList(saved, other)));
        open();
        assertEquals("Den", text(R.id.connect_device));
        click(R.id.ble_message);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.<BleDevice>getParcelableExtra("BleDevice").getMac());
    }
}
