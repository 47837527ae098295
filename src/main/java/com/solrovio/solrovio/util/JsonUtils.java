/*
 * Wraps one shared Gson and JsonParser for turning lists into JSON and back, and reads the stored
 * device list to pick the device for automatic connection. The holder class creates the single
 * instance on the first getInstance call, and class loading makes that thread-safe.
 */
package com.solrovio.solrovio.util;

import android.content.Context;
import android.text.TextUtils;

import com.solrovio.solrovio.ble.LocalBleDevice;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理Json相关的工具类
 */

public class JsonUtils {
    private Gson mGson = null;
    private JsonParser parser = null;

    private static final class JSONHolder {
        private static final JsonUtils ourInstance = new JsonUtils();
    }

    private JsonUtils() {
        mGson = new Gson();
        parser = new JsonParser();
    }

    public static JsonUtils getInstance() {
        return JSONHolder.ourInstance;
    }

    public <T> String ListToJson(List<T> list) {
        return mGson.toJson(list);
    }

    /**
     * The input must be a JSON array or getAsJsonArray throws; each element is decoded to cls on
     * its own, which avoids building a generic list type.
     */
    public <T> List<T> jsonToList(String json, Class<T> cls) {
        List<T> mList = new ArrayList<T>();
        JsonArray array = parser.parse(json).getAsJsonArray();
        for (final JsonElement elem : array) {
            mList.add(mGson.fromJson(elem, cls));
        }
        return mList;
    }

    public LocalBleDevice getAutoConnectedLocalBleDevice(Context context) {
        LocalBleDevice autoConnectedLocalBleDevice = new LocalBleDevice();

        // "1" is the default when nothing is stored under localDevice, and then an empty
        // LocalBleDevice is returned; otherwise the first stored device is used, and an empty
        // array throws on get(0).
        String localDevice = (String) SharepreferenceUtil.get(context, "localDevice", "1");
        if (!TextUtils.equals(localDevice, "1")) {
            List<LocalBleDevice> bleDevices = JsonUtils.getInstance().jsonToList(localDevice, LocalBleDevice.class);
            autoConnectedLocalBleDevice = bleDevices.get(0);
        }

        return autoConnectedLocalBleDevice;
    }
}
