/*
 * Drives OperationActivity against a Fireplace that records the frames it receives in received and
 * can push its own state with sendState. Each test sets the fireplace's fields, calls open() to
 * connect through BleManager and launch the screen, then presses views and checks both the
 * fireplace's fields or frames and the texts on screen. click and tap run the queued work through
 * idle() at once, while touch and slide leave it queued, so a test can look at the screen before
 * the fireplace answers. Only changesAtFireplace registers this class on the default EventBus, so
 * posted fills only there.
 */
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

/** The operation screen connected to the fireplace stand-in. */
public class OperationTest extends AppHost {

    /**
     * The address shared by the Fireplace built in switchOn and the BleDevice built in open(), so
     * the connection reaches that fireplace.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Types of the HandlerMessages that onMessage receives; report clears it before each state
     * push, so it holds only what that push caused.
     */
    private final List<String> posted = new ArrayList<>();
    /**
     * Rebuilt before each test; tests set its fields before open() to choose what the first status
     * frame reports.
     */
    private Fireplace fireplace;
    private Activity activity;

    /**
     * Runs before every test: Bluetooth on and a powered fireplace, so only a test that clears
     * powerOn, as connectAndPower does, starts with the device off.
     */
    @Before
    public void switchOn() {
        Fireplace.enableBluetooth();
        fireplace = new Fireplace(MAC);
        fireplace.powerOn = true;
    }

    /** Connects as MainFragment does, opens the screen and waits until INIT closes the loading dialog. */
    private void open() throws InterruptedException {
        BleDevice device = new BleDevice(Fireplace.NAME, MAC, 0);
        // The callbacks stay empty because only the connection itself is needed; idle() below lets
        // it complete before the activity is launched with the same BleDevice as its
        // "connectDevice" extra.
        BleManager.getInstance().connect(device, new BleGattCallback() {
            public void onStartConnect() { }
            public void onConnectFail(BleDevice b, BleException e) { }
            public void onConnectSuccess(BleDevice b, BluetoothGatt g, int s) { }
            public void onDisConnected(boolean c, BleDevice b, BluetoothGatt g, int s) { }
        });
        idle();
        activity = launch(OperationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("connectDevice", device));
        // The loading dialog is taken right after launch, so a later dialog cannot take its place
        // in the wait below.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Clicks and checks that nothing was sent. */
    private void noSend(int id) {
        // Frames counted before the click; an equal count after idle() means the app refused the
        // press, as with a level already at its limit.
        int n = fireplace.received.size();
        click(id);
        assertEquals(n, fireplace.received.size());
    }

    /** A finger's tap at x, y within the view, then what it posts runs. */
    private static void tap(View view, float x, float y) {
        touch(view, x, y);
        idle();
    }

    /** The finger alone: what the view posts, and the fireplace's answer, have not run yet. */
    private static void touch(View view, float x, float y) {
        // Both events share the down time t and the same point, the up 50 ms later, so the view
        // sees a short tap; nothing here drains the main looper.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A touch on the open panel's seek bar where progress p lies, before the fireplace answers. */
    private void slide(int p) {
        SeekBar seekBar = (SeekBar) view(R.id.seek_progress);
        // Track width without padding; the point is paddingLeft plus the fraction p / max of it,
        // e.g. a 500 px track with max 5 puts p = 2 at paddingLeft + 200. The vertical centre
        // keeps the touch on the bar.
        float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        touch(seekBar, seekBar.getPaddingLeft() + width * p / seekBar.getMax(), seekBar.getHeight() / 2f);
    }

    /** Init frame, the first status frame fills the screen, taps on the panel while off, power switch. */
    @Test
    public void connectAndPower() throws Exception {
        // Off, with these values set before open(), so the five texts checked below must come from
        // the first status frame.
        fireplace.powerOn = false;
        fireplace.fire = 2;
        fireplace.bright = 4;
        fireplace.speed = 5;
        fireplace.timerOn = true;
        fireplace.timerHours = 2;
        open();
        // received.get(0) is the frame the app sends on connecting, compared byte for byte.
        assertArrayEquals(new byte[]{(byte) 0xAA, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, fireplace.received.get(0));
        assertEquals("2 4 5 2:00 70°F", text(R.id.txt_flame) + " " + text(R.id.txt_bright) + " "
                + text(R.id.txt_speed) + " " + text(R.id.txt_timer) + " " + text(R.id.temperature_txt));
        View panel = view(R.id.contrl_panel), up = view(R.id.flame_up);
        int[] p = new int[2], u = new int[2];
        panel.getLocationInWindow(p);
        up.getLocationInWindow(u);
        // Offset of flame_up inside contrl_panel plus 5 px, so a touch dispatched to the panel
        // lands on the flame-up button.
        float x = u[0] - p[0] + 5, y = u[1] - p[1] + 5;
        tap(panel, x, y);
        // With power off the panel shows open_device_hint and sends nothing: the received count
        // stays at 1, the connect frame.
        assertEquals(activity.getString(R.string.open_device_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(1, fireplace.received.size());
        View power = view(R.id.btnswitch);
        tap(power, 5, 5);
        assertTrue(fireplace.powerOn);
        // The same point after powering on raises flame from 2 to 3, so the panel now lets the
        // touch through.
        tap(panel, x, y);
        assertEquals(3, fireplace.fire);
        tap(power, 5, 5);
        assertFalse(fireplace.powerOn);
    }

    /** Flame up/down stop at 6 and 1, the grid sets a level; each is sent, texts, check and picture follow. */
    @Test
    public void flame() throws Exception {
        // One below the top, so one click reaches 6 and the next must be refused.
        fireplace.fire = 5;
        open();
        click(R.id.flame_up);
        assertEquals(6, fireplace.fire);
        assertEquals("6 6", text(R.id.txt_flame) + " " + text(R.id.txt_entity_flame));
        // The flame picture's drawable level follows the flame: 27 at flame 6 here, 3 after the
        // grid picks level 1 below.
        assertEquals(4 * 6 + 3, ((ImageView) view(R.id.flame_bright_status)).getDrawable().getLevel());
        noSend(R.id.flame_up);
        click(R.id.txt_flame);
        assertEquals(View.VISIBLE, view(R.id.flame_operature).getVisibility());
        GridView grid = (GridView) view(R.id.gridview);
        // Grid position 0 is level 1, as the asserts below show; idle() runs what the click queued
        // before the fireplace is read.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(1, fireplace.fire);
        assertEquals("1 1", text(R.id.txt_flame) + " " + text(R.id.txt_entity_flame));
        assertEquals(3, ((ImageView) view(R.id.flame_bright_status)).getDrawable().getLevel());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.flame_check).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(5).findViewById(R.id.flame_check).getVisibility());
        click(R.id.flame_check);
        // Level 1 is the bottom, so flame_down must send nothing.
        noSend(R.id.flame_down);
    }

    /** Brightness 0..5 by buttons and seek bar, each sent; 0 greys out and disables flame and speed. */
    @Test
    public void brightness() throws Exception {
        // Starting at 1 lets one down press reach 0, the off state.
        fireplace.bright = 1;
        open();
        click(R.id.bright_down);
        assertEquals(0, fireplace.bright);
        assertEquals(activity.getString(R.string.off), text(R.id.txt_bright));
        // View.VISIBLE is 0, so the OR of both visibilities equals VISIBLE only when both overlays
        // are visible.
        assertEquals(View.VISIBLE, view(R.id.flame_disable).getVisibility() | view(R.id.speed_disable).getVisibility());
        assertFalse(view(R.id.flame_up).isClickable() || view(R.id.speed_down).isClickable());
        noSend(R.id.bright_down);
        click(R.id.bright_up);
        assertEquals(1, fireplace.bright);
        assertEquals(View.GONE, view(R.id.flame_disable).getVisibility());
        assertTrue(view(R.id.flame_up).isClickable() && view(R.id.speed_down).isClickable());
        // Opening the brightness panel makes seek_progress the bar that slide() touches.
        click(R.id.txt_bright);
        slide(5);
        assertEquals(5, fireplace.bright);
        assertEquals("5 5", text(R.id.txt_bright) + " " + text(R.id.other_entity_level));
        noSend(R.id.bright_up);
        slide(0); // the seek bar, like the buttons, disables at once, before the fireplace answers
        assertEquals(View.VISIBLE, view(R.id.flame_disable).getVisibility());
        slide(2);
        assertEquals(View.GONE, view(R.id.flame_disable).getVisibility());
    }

    /** Speed 1..6 by buttons and seek bar, each sent. */
    @Test
    public void speed() throws Exception {
        // 5 lets one up press reach the top 6; slide(0) then gives the bottom 1, so progress 0
        // maps to speed 1.
        fireplace.speed = 5;
        open();
        click(R.id.speed_up);
        assertEquals(6, fireplace.speed);
        assertEquals("6", text(R.id.txt_speed));
        noSend(R.id.speed_up);
        click(R.id.txt_speed);
        slide(0);
        assertEquals(1, fireplace.speed);
        assertEquals("1 1", text(R.id.txt_speed) + " " + text(R.id.other_entity_level));
        noSend(R.id.speed_down);
    }

    /** Timer up off..6:00, down back to a real off, the seek bar with the adjust flag. */
    @Test
    public void timer() throws Exception {
        open();
        // levels[0] is off and levels[1..7] are the steps; the up loop expects 30 minutes at step
        // 1 and (i - 1) * 60 after, e.g. i = 4 gives 180 minutes, and i = 7 gives 360, six hours.
        String[] levels = activity.getResources().getStringArray(R.array.timerlevel);
        for (int i = 1; i < 8; i++) {
            click(R.id.timer_up);
            assertEquals(levels[i], text(R.id.txt_timer));
            assertEquals(Math.max(30, (i - 1) * 60), fireplace.timerHours * 60 + fireplace.timerMinutes);
        }
        // Seven presses reach the last entry, so another up is refused.
        noSend(R.id.timer_up);
        for (int i = 6; i >= 0; i--) {
            click(R.id.timer_down);
            assertEquals(levels[i], text(R.id.txt_timer));
            // Step 0 is a real off: 0 minutes rather than the 30 the max would give, then timerOn
            // false and byte 6 of the last frame 0.
            assertEquals(i == 0 ? 0 : Math.max(30, (i - 1) * 60), fireplace.timerHours * 60 + fireplace.timerMinutes);
        }
        assertFalse(fireplace.timerOn);
        assertEquals(0, fireplace.lastReceived()[6]);
        click(R.id.txt_timer);
        slide(3);
        // Level 3 is two hours by the rule in the loops, matching the 2 ORed with 0x40 and 0x20 in
        // the expected byte.
        assertEquals(0x40 | 0x20 | 2, fireplace.lastReceived()[6]);
        assertEquals(levels[3], text(R.id.txt_timer));
    }

    /** The check toggle sends; with it on, up/down move 62..82 F then ON, 17..27 C then ON. */
    @Test
    public void temperature() throws Exception {
        // 81 is one step below the Fahrenheit top of 82.
        fireplace.setTemperature = 81;
        open();
        // With the check off, temperature_up sends nothing; temperature_on turns it on first.
        noSend(R.id.temperature_up);
        click(R.id.temperature_on);
        assertTrue(fireplace.tempCheckOn);
        click(R.id.temperature_up);
        assertEquals(82, fireplace.setTemperature);
        assertEquals("82°F", text(R.id.temperature_txt));
        click(R.id.temperature_up);
        // Above 82 the next step stores 210 and the text reads ON°F; down from there returns to
        // 82.
        assertEquals(210, fireplace.setTemperature);
        assertEquals("ON°F", text(R.id.temperature_txt));
        click(R.id.temperature_down);
        assertEquals(82, fireplace.setTemperature);
        view(R.id.temperature_up).performClick(); // ON, then down before the fireplace answers
        view(R.id.temperature_down).performClick();
        idle();
        // Two unanswered presses end where they began: up to ON, then down back to 82, not one
        // step below it.
        assertEquals(82, fireplace.setTemperature);
        // 62 set at the fireplace and pushed with sendState is the Fahrenheit floor, so down is
        // refused.
        fireplace.setTemperature = 62;
        fireplace.sendState();
        idle();
        noSend(R.id.temperature_down);
        // In Celsius the limits change: 27 is the top, the next up stores 155 and reads ON°C.
        fireplace.tempF = false;
        fireplace.setTemperature = 27;
        fireplace.sendState();
        idle();
        assertEquals("27°C", text(R.id.temperature_txt));
        click(R.id.temperature_up);
        assertEquals(155, fireplace.setTemperature);
        assertEquals("ON°C", text(R.id.temperature_txt));
        click(R.id.temperature_down);
        assertEquals(27, fireplace.setTemperature);
        // With the check off again, down is refused as up was at the start.
        click(R.id.temperature_on);
        assertFalse(fireplace.tempCheckOn);
        noSend(R.id.temperature_down);
    }

    /**
     * Called by EventBus only while changesAtFireplace has this test registered; records the
     * message types in arrival order.
     */
    @Subscribe
    public void onMessage(HandlerMessage message) {
        posted.add(message.getType());
    }

    /** The fireplace reports its state; the app must post just this message. */
    private void report(String type) {
        // Cleared first so the singleton-list check sees only messages from this one sendState.
        posted.clear();
        fireplace.sendState();
        idle();
        assertEquals(Collections.singletonList(type), posted);
    }

    /** Each change made at the fireplace posts its HandlerMessage and the screen shows it. */
    @Test
    public void changesAtFireplace() throws Exception {
        // The check starts on, so clearing it later is a change that must post TEMP_CHECK.
        fireplace.tempCheckOn = true;
        open();
        // Registered after open(), so the messages from the first status frame are not recorded.
        EventBus.getDefault().register(this);
        // Each step changes one field, so report() proves a push posts only the message for that
        // field.
        fireplace.fire = 4;
        report("FIRE");
        assertEquals("4", text(R.id.txt_flame));
        fireplace.bright = 2;
        report("BRIGHT");
        assertEquals("2", text(R.id.txt_bright));
        fireplace.speed = 3;
        report("SPEED");
        assertEquals("3", text(R.id.txt_speed));
        // Two fields changed together still post a single TIMER message.
        fireplace.timerOn = true;
        fireplace.timerHours = 3;
        report("TIMER");
        assertEquals("3:00", text(R.id.txt_timer));
        fireplace.setTemperature = 75;
        report("TEMP");
        assertEquals("75°F", text(R.id.temperature_txt));
        fireplace.tempCheckOn = false;
        report("TEMP_CHECK");
        assertEquals(R.drawable.ic_operature_temp_off,
                shadowOf(((ImageView) view(R.id.temperature_on)).getDrawable()).getCreatedFromResId());
        fireplace.powerOn = false;
        report("POWER");
        assertFalse(((Checkable) view(R.id.btnswitch)).isChecked());
        EventBus.getDefault().unregister(this);
    }

    /** Rule: the control frame's bit layout, as the fireplace received it. */
    @Test
    public void controlFrameLayout() throws Exception {
        open();
        SingleBleDeviceManager manager = SingleBleDeviceManager.getInstance();
        // Fields are set on the shared manager directly and sent with sendMessageToPerip,
        // bypassing the screen, so the frame reflects exactly these values.
        manager.isPowerOn = manager.isTempF = manager.isTempCheckOn = manager.isTimerOn = manager.isTimeAdjust = true;
        manager.isFireOn = manager.isTempAlwaysOn = false;
        manager.fireLevel = 5;
        manager.brightnessLevel = 3;
        manager.speedLevel = 4;
        manager.tempF = 75;
        manager.hourOfTimer = 2;
        manager.minuteOfTimer = 30;
        manager.sendMessageToPerip();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xAA, 3, (byte) 0x9C, 0x50, 0x34, 75, 0x62, 30, 0, 0, 0, (byte) 0xEE},
                fireplace.lastReceived());
        // All flags flipped with the levels unchanged: the two expected frames differ only at
        // indexes 2, 5, 6, 7 and 11.
        manager.isPowerOn = manager.isTempF = manager.isTempCheckOn = manager.isTimerOn = manager.isTimeAdjust = false;
        manager.isFireOn = manager.isTempAlwaysOn = true;
        manager.sendMessageToPerip();
        idle();
        assertArrayEquals(new byte[]{(byte) 0xAA, 3, 0, 0x50, 0x34, (byte) 155, 0, 0, 0, 0, 0, 0x22},
                fireplace.lastReceived());
    }

    /** A device connected for the first time is saved first; the devices saved before keep their names. */
    @Test
    public void newDeviceJoinsSavedList() throws Exception {
        // One device saved before connecting, under another address, named Den.
        LocalBleDevice other = new LocalBleDevice();
        other.setKey("00:11:22:33:44:99");
        other.setCustomName("Den");
        SharepreferenceUtil.putAndApply(RuntimeEnvironment.getApplication(), "localDevice",
                JsonUtils.getInstance().ListToJson(Collections.singletonList(other)));
        open();
        List<LocalBleDevice> saved = JsonUtils.getInstance().jsonToList((String) SharepreferenceUtil.get(
                RuntimeEnvironment.getApplication(), "localDevice", "1"), LocalBleDevice.class);
        // The new device comes first, its custom name set to the advertised Fireplace.NAME, and
        // Den keeps its place and name after it.
        assertEquals(2, saved.size());
        assertEquals(MAC + " " + Fireplace.NAME, saved.get(0).getKey() + " " + saved.get(0).getCustomName());
        assertEquals("Den", saved.get(1).getCustomName());
    }

    /** The saved custom name shows, also with another device saved after it; the info icon. */
    @Test
    public void savedNameAndInfoIcon() throws Exception {
        // MAC is saved first and another device after it, so the name shown must come from the
        // entry whose key is MAC.
        LocalBleDevice saved = new LocalBleDevice(), other = new LocalBleDevice();
        saved.setKey(MAC);
        saved.setCustomName("Den");
        other.setKey("00:11:22:33:44:99");
        SharepreferenceUtil.putAndApply(RuntimeEnvironment.getApplication(), "localDevice",
                JsonUtils.getInstance().ListToJson(Arrays.asList(saved, other)));
        open();
        assertEquals("Den", text(R.id.connect_device));
        // The info icon opens DeviceDetailActivity carrying the connected device as its
        // "BleDevice" extra.
        click(R.id.ble_message);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.<BleDevice>getParcelableExtra("BleDevice").getMac());
    }
}
