package com.solrovio.solrovio.ble;

/**
 * EventBus message that SingleBleDeviceManager posts when the device reports a change. The type is
 * one of BleDevieStateManager's CHANGE_* names.
 */
public class HandlerMessage {

    private String type;

    public HandlerMessage(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
