/* Stand-in for the FastBle library's BleException (com.clj.fastble), which no registry serves: says why a BLE operation failed. */
package com.clj.fastble.exception;

/**
 * Why a scan, connection, write or notification failed.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
