/* Stand-in for the FastBle library's BleNotifyCallback (com.clj.fastble), which no registry serves. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Result of BleManager.notify and the values notified afterwards, all on the main thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** A copy of the characteristic's value at each notification. */
    public abstract void onCharacteristicChanged(byte[] data);
}
