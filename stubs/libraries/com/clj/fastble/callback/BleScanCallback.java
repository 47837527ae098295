/* Stand-in for the FastBle library's BleScanCallback (com.clj.fastble), which no registry serves. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan events from BleManager.scan, all on the main thread.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** A device matching the scan rule was seen for the first time in this scan. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Called right after onLeScan for the same new device. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan timed out or was stopped; every matching device found, in order. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
