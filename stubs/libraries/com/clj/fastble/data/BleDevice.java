/* Stand-in for the FastBle library's BleDevice (com.clj.fastble), which no registry serves: a found or connected
 * device as plain fields (name, MAC, RSSI), so it can be parcelled and turned into JSON. */
package com.clj.fastble.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLE device known by its MAC address; BleManager looks the BluetoothDevice up by that address.
 */
public class BleDevice implements Parcelable {
    private final String name;
    private final String mac;
    private final int rssi;

    public BleDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    /** The key that tells devices apart: the MAC address. */
    public String getKey() {
        return mac;
    }

    public String getMac() {
        return mac;
    }

    /** The advertised name, or null when the device gave none. */
    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(rssi);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
