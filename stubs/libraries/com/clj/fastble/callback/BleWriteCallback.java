/* Stand-in for the FastBle library's BleWriteCallback (com.clj.fastble), which no registry serves. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Result of BleManager.write, on the main thread. A write is sent as one packet: current = total = 1.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
