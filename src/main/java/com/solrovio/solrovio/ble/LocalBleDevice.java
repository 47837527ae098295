/*
 * Wraps a scanned BleDevice with list flags for chosen and connected, plus saved per-device data:
 * a key, custom name, mac and auto-connection flag. Entries built from scans set only the device
 * and flags, so their own key and custom name stay null. Entries parsed from saved JSON carry a
 * key and custom name, which the adapter matches against the wrapped device's key. Implementing
 * Parcelable lets instances pass between Android components.
 */
package com.solrovio.solrovio.ble;

import android.os.Parcel;
import android.os.Parcelable;

import com.clj.fastble.data.BleDevice;

public class LocalBleDevice implements Parcelable {
    private BleDevice bleDevice;
    private boolean isChoose;
    private boolean isConnect;
    private String key;
    private String customName;
    private String mac;

    private boolean isAutoConnection;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public LocalBleDevice(BleDevice bleDevice, boolean isChoose, boolean isConnect) {
        this.bleDevice = bleDevice;
        this.isChoose = isChoose;
        this.isConnect = isConnect;
    }


    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public boolean isAutoConnection() {
        return isAutoConnection;
    }

    public void setAutoConnection(boolean autoConnection) {
        isAutoConnection = autoConnection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every field null or false; the setters fill them in.
     */
    public LocalBleDevice() {
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order; changing one without the other misaligns every later field. Booleans are written as a
     * byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.customName);
        dest.writeString(this.mac);
        dest.writeByte(this.isAutoConnection ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.bleDevice, flags);
        dest.writeByte(this.isChoose ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isConnect ? (byte) 1 : (byte) 0);
    }

    protected LocalBleDevice(Parcel in) {
        this.key = in.readString();
        this.customName = in.readString();
        this.mac = in.readString();
        // Any nonzero byte reads as true.
        this.isAutoConnection = in.readByte() != 0;
        this.bleDevice = in.readParcelable(BleDevice.class.getClassLoader());
        this.isChoose = in.readByte() != 0;
        this.isConnect = in.readByte() != 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to make typed
     * arrays.
     */
    public static final Creator<LocalBleDevice> CREATOR = new Creator<LocalBleDevice>() {
        @Override
        public LocalBleDevice createFromParcel(Parcel source) {
            return new LocalBleDevice(source);
        }

        @Override
        public LocalBleDevice[] newArray(int size) {
            return new LocalBleDevice[size];
        }
    };
}
