/*
 * Edits per-device settings for a BLE device (a custom display name and an auto-connection flag)
 * and saves them as a JSON list of LocalBleDevice under the "localDevice" preference.
 * onViewCreated loads the stored list and picks the entry whose key matches the passed device, or
 * builds a new one named BLE003U, then binds it to the views. The name dialog and the switch both
 * change that one localBleDevice object. onPause adds it to the list when no entry has the same
 * key, then writes the whole list back.
 */
package com.solrovio.solrovio.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceDetailFragment extends Fragment {

    /**
     * The device being edited; when a stored entry has the same key it is replaced by that entry
     * object, so edits change the entry in place.
     */
    private LocalBleDevice localBleDevice = new LocalBleDevice();
    /**
     * All stored devices; stays empty when nothing has been saved yet.
     */
    private ArrayList<LocalBleDevice> localBleDevicelist = new ArrayList<>();
    private Switch autoSwitch;
    private TextView customName;
    private TextView deviceState;
    private View positiveAction;
    private EditText deviceName;
    private TextView localName;


    public static DeviceDetailFragment newInstance(BleDevice mdevice) {
        Bundle args = new Bundle();
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        args.putParcelable("BleDevice", mdevice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BleDevice mdevice = getArguments().getParcelable("BleDevice");

        //从本地取出LocalDeviceList
        String localDeviceListJson = (String) SharepreferenceUtil.get(getContext(), "localDevice", "1");
        Log.i("TAG", "localDeviceListJson ---->" + localDeviceListJson);
        // The default "1" means no list has been saved yet. A fresh entry is then built from the
        // device's key and MAC with the name BLE003U.
        if (TextUtils.equals(localDeviceListJson, "1")) {
            localBleDevice.setKey(mdevice.getKey());
            localBleDevice.setMac(mdevice.getMac());
            localBleDevice.setCustomName("BLE003U");
        } else {
            // Indexes the stored list by key; if two entries share a key, the later one wins.
            Map<String, LocalBleDevice> localBleDeviceMap = new HashMap<>();
            localBleDevicelist = (ArrayList<LocalBleDevice>) JsonUtils.getInstance().jsonToList(localDeviceListJson, LocalBleDevice.class);
            for (LocalBleDevice localDevice : localBleDevicelist) {
                localBleDeviceMap.put(localDevice.getKey(), localDevice);
            }
            // Reusing the map value keeps the same object that sits in the list, which onPause
            // relies on.
            if (localBleDeviceMap.containsKey(mdevice.getKey())) {
                localBleDevice = localBleDeviceMap.get(mdevice.getKey());
            } else {
                localBleDevice.setKey(mdevice.getKey());
                localBleDevice.setMac(mdevice.getMac());
                localBleDevice.setCustomName("BLE003U");
            }
        }
        localName = view.findViewById(R.id.device_name);
        TextView mac = view.findViewById(R.id.device_mac);
        autoSwitch = view.findViewById(R.id.auto_switch);
        // The stored flag is applied before the listener is attached, so restoring it does not
        // trigger the listener.
        autoSwitch.setChecked(localBleDevice.isAutoConnection());
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                localBleDevice.setAutoConnection(isChecked);
            }
        });
        customName = view.findViewById(R.id.custom_name);
        String custom_name = localBleDevice.getCustomName();
        if (!TextUtils.isEmpty(custom_name)) {
            customName.setText(custom_name);
        }
        customName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomNameDialog();
            }
        });
        // The header shows the custom name, or the device's own name in upper case when the custom
        // name is empty.
        localName.setText(TextUtils.isEmpty(custom_name) ? mdevice.getName().toUpperCase() : custom_name);
        mac.setText(mdevice.getMac());
        deviceState = view.findViewById(R.id.device_state);
        // The connection state is read once, when the view is created, and is not refreshed
        // afterwards.
        if (BleManager.getInstance().isConnected(mdevice)) {
            deviceState.setText(R.string.device_connect);
        } else {
            deviceState.setText(R.string.device_disconnect);
        }
        deviceState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Builds a dialog whose text field starts with the current custom name. On OK, the entered
     * text goes to the custom name label, the device model and the header.
     */
    private void setCustomNameDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(R.string.detail_item_name)
                .customView(R.layout.device_custom_name_view, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        customName.setText(deviceName.getText().toString());
                        localBleDevice.setCustomName(deviceName.getText().toString());
                        localName.setText(deviceName.getText().toString());
                    }
                });
        MaterialDialog dialog = builder.build();
        positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        deviceName = dialog.getCustomView().findViewById(R.id.edit_name);
        // The field is prefilled before the watcher is attached, so the prefill does not enable
        // OK.
        deviceName.setText(customName.getText().toString());
        deviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only when the text has a non-whitespace character, so "  " keeps
                // it disabled and " A" enables it.
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.show();
        // Set after show, so OK stays off until the user edits the prefilled text.
        positiveAction.setEnabled(false);
    }

    /**
     * Runs on each pause. An entry taken from the list is found by key and not added again, and
     * its edits are already inside it. A new entry is appended once, so an empty list becomes a
     * one-element list. The whole list is then serialized and saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (localBleDevicelist.size() > 0) {
            // Only add the device when no stored entry has the same key
            boolean found = false;
            for (int i = 0; i < localBleDevicelist.size(); i++) {
                if (localBleDevicelist.get(i).getKey().equals(localBleDevice.getKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                localBleDevicelist.add(localBleDevice);
            }
        } else {
            localBleDevicelist.add(localBleDevice);
        }
        String result = JsonUtils.getInstance().ListToJson(localBleDevicelist);
        SharepreferenceUtil.putAndApply(getContext(), "localDevice", result);
    }
}
