/*
 * Stand-in for the fireplace, a Bluetooth LE device that is not rebuilt here. It is neither the app's code nor a
 * library's: the start (StartApp) and the tests switch it on through Robolectric's Bluetooth shadows. It advertises
 * as "BLE003U", offers service ffe0 with characteristic ffe1 (write + notify), reads each 12-byte frame the app
 * writes (mode 02 asks for the state, mode 03 sets it), keeps that state and answers with a 13-byte status frame
 * built from it: AA, mode, flags, fire<<4, bright<<4|speed, set temperature, timer flag|hours, minutes, 0, 0, 0,
 * version, checksum of bytes 1..11. Its own buttons are its public fields followed by sendState().
 */
package fireplace;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Fireplace {

    public static final String NAME = "BLE003U";
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The state its buttons and the app's control frames set. */
    public boolean powerOn;
    public boolean tempF = true;
    public boolean tempCheckOn;
    public boolean fireOn = true;
    public int fire = 3;
    public int bright = 3;
    public int speed = 1;
    public int setTemperature = 70;
    public boolean timerOn;
    public int timerHours;
    public int timerMinutes;
    public int version = 0x12;

    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    private boolean subscribed;
    private boolean reportWaiting;

    public Fireplace(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Switches the phone's Bluetooth on, as a user would before using the app. */
    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Advertises once: the next scan the app starts finds it. */
    public Fireplace advertise() {
        ScanResult result = new ScanResult(device, null, -60, System.nanoTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    public String getMac() {
        return device.getAddress();
    }

    /** Whether the app has connected to it (and the connection was not reported lost). */
    public boolean isConnected() {
        return gatt != null;
    }

    /** The last frame the app wrote, or null. */
    public byte[] lastReceived() {
        synchronized (received) {
            return received.isEmpty() ? null : received.get(received.size() - 1);
        }
    }

    /** Sends the current state as a status notification, as its own buttons do after a change. */
    public void sendState() {
        sendState(0x03);
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Radio());
        radio.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    private void receive(byte[] frame) {
        received.add(frame);
        if (frame.length != 12 || (frame[0] & 0xff) != 0xAA || (frame[11] & 0xff) != (sum(frame, 1, 10) & 0xff)) {
            return;
        }
        int mode = frame[1];
        if (mode == 0x03) {
            powerOn = (frame[2] & 0x80) != 0;
            tempF = (frame[2] & 0x10) != 0;
            tempCheckOn = (frame[2] & 0x08) != 0;
            fireOn = (frame[2] & 0x04) == 0;
            fire = (frame[3] & 0xff) >> 4;
            bright = (frame[4] & 0xff) >> 4;
            speed = frame[4] & 0x0f;
            setTemperature = frame[5] & 0xff;
            timerOn = (frame[6] & 0x40) != 0;
            timerHours = timerOn ? frame[6] & 0x1f : 0;
            timerMinutes = timerOn ? frame[7] & 0xff : 0;
        } else if (mode != 0x02) {
            return;
        }
        // A radio answers a moment later, not inside the write.
        radio.post(() -> sendState(mode));
    }

    private void sendState(int mode) {
        synchronized (this) {
            if (!subscribed) {
                reportWaiting = true;
                return;
            }
        }
        byte[] frame = new byte[13];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) mode;
        frame[2] = (byte) ((powerOn ? 0x80 : 0) | (tempF ? 0x10 : 0) | (tempCheckOn ? 0x08 : 0) | (fireOn ? 0 : 0x04));
        frame[3] = (byte) (fire << 4);
        frame[4] = (byte) (bright << 4 | speed);
        frame[5] = (byte) setTemperature;
        frame[6] = (byte) (timerOn ? 0x40 | timerHours : 0);
        frame[7] = (byte) (timerOn ? timerMinutes : 0);
        frame[11] = (byte) version;
        frame[12] = (byte) sum(frame, 1, 11);
        characteristic.setValue(frame);
        appCallback.onCharacteristicChanged(gatt, characteristic);
    }

    private static int sum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += data[i] & 0xff;
        }
        return sum;
    }

    /** Sits between the phone's GATT and the app's callback: sees what the app writes, hands everything on. */
    private class Radio extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                synchronized (Fireplace.this) {
                    subscribed = false;
                }
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] frame = ch.getValue().clone();
            appCallback.onCharacteristicWrite(g, ch, status);
            if (CHARACTERISTIC.equals(ch.getUuid())) {
                receive(frame);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
            synchronized (Fireplace.this) {
                subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!subscribed || !reportWaiting) {
                    return;
                }
                reportWaiting = false;
            }
            radio.post(() -> sendState(0x02));
        }
    }
}
