/* Stand-in for the FastBle library's BleGattCallback (com.clj.fastble), which no registry serves. */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Connection events from BleManager.connect, all on the main thread.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    /** The connection could not be established (error, cancel or timeout). */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** An established connection ended; isActiveDisConnected is true when the app asked for it. */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);
}
