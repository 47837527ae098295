/* Stand-in for the FastBle library's BleManager (com.clj.fastble), which no registry serves: LE scan, GATT
 * connection, characteristic writes and notifications over android.bluetooth, every callback posted to the main thread. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans, connects, writes and subscribes to notifications. Every callback reaches the app on the main thread.
 * A device counts as connected once its services are discovered.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    private static final long CONNECT_TIMEOUT = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, BleDevice> found = new LinkedHashMap<>();
    private final Runnable scanTimeout = this::stopScan;
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled;
    private int maxConnectCount = 7;
    private long operateTimeout = 5000;
    private BluetoothLeScanner scanner;
    private BleScanCallback scanCallback;

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the application context for connectGatt. */
    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** Connections beyond this count fail at once. */
    public BleManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    /** Time in ms a write may wait for its answer before it is reported as failed. */
    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** Scans for the rule's timeout; each new device (by MAC) matching the rule's names is reported once. */
    public void scan(final BleScanCallback callback) {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        log("scan started");
        scanCallback = callback;
        found.clear();
        post(() -> callback.onScanStarted(true));
        scanner.startScan(leScanCallback);
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            final BleScanCallback callback = scanCallback;
            if (callback == null || found.containsKey(device.getAddress()) || !matches(name)) {
                return;
            }
            final BleDevice bleDevice = new BleDevice(name, device.getAddress(), result.getRssi());
            found.put(bleDevice.getMac(), bleDevice);
            log("found " + name + " " + bleDevice.getMac());
            post(() -> {
                callback.onLeScan(bleDevice);
                callback.onScanning(bleDevice);
            });
        }
    };

    private boolean matches(String name) {
        String[] names = scanRule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        for (String wanted : names) {
            if (name != null && (scanRule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    /** Ends a running scan and reports the devices found. */
    private void stopScan() {
        final BleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        scanCallback = null;
        handler.removeCallbacks(scanTimeout);
        scanner.stopScan(leScanCallback);
        final List<BleDevice> list = new ArrayList<>(found.values());
        log("scan finished, " + list.size() + " found");
        post(() -> callback.onScanFinished(list));
    }

    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        connect(new BleDevice(device.getName(), device.getAddress(), 0), callback);
    }

    /** Connects and discovers services; fails after 10 s without a connection. */
    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        final Connection old = connections.get(bleDevice.getMac());
        if (old != null && old.connected) {
            old.callback = callback;
            post(() -> callback.onConnectSuccess(bleDevice, old.gatt, BluetoothGatt.GATT_SUCCESS));
            return;
        }
        if (connections.size() >= maxConnectCount) {
            post(() -> callback.onConnectFail(bleDevice, new BleException("Too many connections")));
            return;
        }
        log("connect " + bleDevice.getMac());
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        post(callback::onStartConnect);
        handler.postDelayed(connection.timeout, CONNECT_TIMEOUT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bleDevice.getMac());
        connection.gatt = device.connectGatt(context, scanRule.isAutoConnect(), connection,
                BluetoothDevice.TRANSPORT_LE);
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    /** The gatt of a connected device, else null. */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection.gatt : null;
    }

    /** Writes data to the characteristic in one packet. */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      final BleWriteCallback callback) {
        // Data is always written as one packet and success is reported as packet 1 of 1, whereas
        // FastBle by default splits data longer than 20 bytes into packets and reports each one.
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            post(() -> callback.onWriteFailure(new BleException("Not connected or no characteristic " + characteristicUuid)));
            return;
        }
        Write write = new Write(connection, characteristic.getUuid(), data, callback);
        connection.writes.put(write.uuid, write);
        handler.postDelayed(write, operateTimeout);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            write.finish(BluetoothGatt.GATT_FAILURE, "writeCharacteristic refused");
        }
    }

    /** Enables notifications (and the 0x2902 descriptor where there is one) and passes on each new value. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       final BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, serviceUuid, characteristicUuid);
        if (characteristic == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            post(() -> callback.onNotifyFailure(new BleException("Cannot notify on " + characteristicUuid)));
            return;
        }
        connection.notifies.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!connection.gatt.writeDescriptor(descriptor)) {
                // Another operation is in flight: written when that write is answered.
                connection.pendingDescriptor = descriptor;
            }
        }
        // onNotifySuccess is posted as soon as notification is enabled locally, without waiting
        // for the descriptor write to be answered, unlike FastBle, which reports it from the
        // descriptor write callback.
        post(callback::onNotifySuccess);
    }

    private BluetoothGattCharacteristic find(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /** Disconnects and closes every connection (onDisConnected with isActiveDisConnected true). */
    public void disconnectAllDevice() {
        for (Connection connection : connections.values()) {
            connection.end(connection.gatt, BluetoothGatt.GATT_SUCCESS, true, "Connection cancelled");
        }
    }

    /** Stops a running scan, disconnects all and drops every callback not yet delivered. */
    public void destroy() {
        stopScan();
        disconnectAllDevice();
        handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    /** One GATT connection and the callbacks waiting on it. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final Map<UUID, Write> writes = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> notifies = new ConcurrentHashMap<>();
        volatile BleGattCallback callback;
        volatile BluetoothGatt gatt;
        final Runnable timeout = () -> end(gatt, BluetoothGatt.GATT_FAILURE, false, "Connect timeout");
        volatile boolean connected;
        volatile BluetoothGattDescriptor pendingDescriptor;
        private boolean ended;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (ended) {
                return;
            }
            gatt = g;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                end(g, status, false, "Connection failed, status " + status + ", state " + newState);
            }
        }

        @Override
        public synchronized void onServicesDiscovered(final BluetoothGatt g, final int status) {
            if (ended || connected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(g, status, false, "Service discovery failed, status " + status);
                return;
            }
            connected = true;
            handler.removeCallbacks(timeout);
            log("connected " + bleDevice.getMac());
            final BleGattCallback cb = callback;
            post(() -> cb.onConnectSuccess(bleDevice, g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            Write write = writes.get(characteristic.getUuid());
            if (write != null) {
                write.finish(status, "Write failed, status " + status);
            }
            BluetoothGattDescriptor descriptor = pendingDescriptor;
            if (descriptor != null) {
                pendingDescriptor = null;
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final BleNotifyCallback cb = notifies.get(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (cb != null) {
                final byte[] copy = value == null ? null : value.clone();
                post(() -> cb.onCharacteristicChanged(copy));
            }
        }

        /** Closes the gatt once; reports onDisConnected when it was connected, else onConnectFail. */
        synchronized void end(final BluetoothGatt g, final int status, final boolean active, final String why) {
            if (ended) {
                return;
            }
            ended = true;
            connections.remove(bleDevice.getMac(), this);
            handler.removeCallbacks(timeout);
            if (g != null) {
                g.disconnect();
                g.close();
            }
            final boolean wasConnected = connected;
            connected = false;
            log("ended " + bleDevice.getMac() + ": " + why);
            final BleGattCallback cb = callback;
            post(() -> {
                if (wasConnected) {
                    cb.onDisConnected(active, bleDevice, g, status);
                } else {
                    cb.onConnectFail(bleDevice, new BleException(why));
                }
            });
        }
    }

    /** A write waiting for onCharacteristicWrite; run by the handler, it is the operate timeout. */
    private class Write implements Runnable {
        final Connection connection;
        final UUID uuid;
        final byte[] data;
        final BleWriteCallback callback;

        Write(Connection connection, UUID uuid, byte[] data, BleWriteCallback callback) {
            this.connection = connection;
            this.uuid = uuid;
            this.data = data;
            this.callback = callback;
        }

        /** Reports the outcome once: success for GATT_SUCCESS, else failure. */
        void finish(int status, final String why) {
            if (!connection.writes.remove(uuid, this)) {
                return;
            }
            handler.removeCallbacks(this);
            post(status == BluetoothGatt.GATT_SUCCESS
                    ? () -> callback.onWriteSuccess(1, 1, data)
                    : () -> callback.onWriteFailure(new BleException(why)));
        }

        @Override
        public void run() {
            finish(BluetoothGatt.GATT_FAILURE, "Write timeout");
        }
    }
}
