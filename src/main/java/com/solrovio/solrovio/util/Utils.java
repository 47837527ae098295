/*
 * Gives the app's version name and turns the permission and property bit masks of a Bluetooth GATT
 * characteristic into readable text. Both mask methods share one helper that walks a pair of
 * parallel arrays, bit values beside their names, so each pair must keep the same length and the
 * same order.
 */
package com.solrovio.solrovio.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息和蓝牙特征值的工具
 */
public class Utils {

    /**
     * The bit at index i is named by PERMISSION_NAMES[i], so adding a bit means adding its name at
     * the same index.
     */
    private static final int[] PERMISSION_BITS = {
            BluetoothGattCharacteristic.PERMISSION_READ,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM};
    private static final String[] PERMISSION_NAMES = {
            "READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "WRITE",
            "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};

    /**
     * Parallel to PROPERTY_NAMES in the same way, and this order decides the order of the names in
     * the output.
     */
    private static final int[] PROPERTY_BITS = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
            BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
    private static final String[] PROPERTY_NAMES = {
            "BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE",
            "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};

    /**
     * The app's version name from the package manager; SplashActivity compares it with the stored
     * "version".
     */
    public static String getAppInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty version name rather than an exception.
            return "";
        }
    }

    /**
     * Names of the permission bits of a characteristic joined by "|", for example "READ|WRITE".
     */
    public static String getCharPermission(int permission) {
        return getBitNames(permission, PERMISSION_BITS, PERMISSION_NAMES);
    }

    /**
     * Names of the property bits of a characteristic joined by "|", for example "WRITE|NOTIFY".
     */
    public static String getCharPropertie(int property) {
        return getBitNames(property, PROPERTY_BITS, PROPERTY_NAMES);
    }

    /**
     * Tests each known bit in array order and appends its name when that bit is set. Bits outside
     * the array are ignored, and a mask with none of them, such as 0, gives an empty string. For a
     * mask holding PROPERTY_WRITE and PROPERTY_NOTIFY, WRITE is found at index 3 and NOTIFY at
     * index 4, giving "WRITE|NOTIFY".
     */
    private static String getBitNames(int value, int[] bits, String[] names) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bits.length; i++) {
            if ((value & bits[i]) != 0) {
                // The bar goes only before the second and later names, so the result never starts
                // or ends with one.
                if (result.length() > 0) {
                    result.append('|');
                }
                result.append(names[i]);
            }
        }
        return result.toString();
    }
}
