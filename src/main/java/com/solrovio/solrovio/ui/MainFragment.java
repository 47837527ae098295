/*
 * Scans for nearby BLE devices, lists them, lets the user choose one row, connects to it and opens
 * OperationActivity for the connected device. On creation it takes one of two paths, chosen by the
 * "auto_startup" preference. One path connects straight to a saved device behind a progress
 * dialog. The other starts a scan, which needs Bluetooth on and, from Android M, the location
 * permission. Scan hits fill mDeviceAdapter, while foundDeviceNum and selectDeviceNum feed the
 * hint text. The scan button either connects the chosen rows or scans again, and connection
 * results arrive later through BleGattCallback.
 */
package com.solrovio.solrovio.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.BleDeviceAdapter;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.local.LocaleText;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.RuntimeRationale;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.solrovio.solrovio.util.StateButton;
import com.solrovio.solrovio.util.ToastUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：蓝牙扫描
 */
public class MainFragment extends Fragment {
    private TextView TxtHint;
    private StateButton mScanButton;
    private ListView listView_device;
    /**
     * Number of rows in the adapter, refreshed on each scan hit and after an auto start-up
     * connection; shown as the first value of the hint.
     */
    private int foundDeviceNum = 0;
    /**
     * The item click raises this only from 0 and lowers it when the selected row is tapped again;
     * the scan button treats any value above 0 as a selection.
     */
    private int selectDeviceNum = 0;
    /**
     * Replaced on each scan hit by the list decoded from the "localDevice" preference; it is used
     * only to find devices marked for auto connection.
     */
    private ArrayList<LocalBleDevice> localBleDevicelist = new ArrayList<>();
    private BleDeviceAdapter mDeviceAdapter;
    /**
     * Last tapped row, passed to the adapter in onResume to refresh the list.
     */
    private int mPosition = 0;
    /**
     * Created only by onShowLoading; every branch of autoStartUpFireplace dismisses it, so it must
     * exist before that method runs.
     */
    private MaterialDialog loadDiag;

    /**
     * The argument bundle is empty and nothing in this class reads it.
     */
    public static MainFragment newInstance() {
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference defaults to false, so without a stored value the fragment scans instead
        // of connecting to a saved device.
        boolean isAutoStartup = (boolean) SharepreferenceUtil.get(getContext(), "auto_startup", false);
        if (isAutoStartup) {
            // The dialog is built first because autoStartUpFireplace dismisses loadDiag on
            // success, on failure and when no device is saved.
            onShowLoading();
            autoStartUpFireplace();
        } else {
            startMainScan();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TxtHint = view.findViewById(R.id.connect_hint);
        mScanButton = view.findViewById(R.id.scan_button);
        LocaleText.setButtonValue(mScanButton, R.string.re_scan);
        // Both counts go in as strings: found devices first, then selected ones.
        TxtHint.setText(getString(R.string.connect_hint, String.valueOf(foundDeviceNum), String.valueOf(selectDeviceNum)));
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a selection, each row marked chosen and not yet connected is passed to
                // connect(), whose callback reports later; without one, the count is reset and a
                // new scan starts.
                if (selectDeviceNum > 0) {
                    for (LocalBleDevice bleDevice:mDeviceAdapter.getFoundBleDevices()){
                        if (bleDevice.isChoose() && !bleDevice.isConnect()){
                            connect(bleDevice.getBleDevice());
                        }
                    }
                }else {
                    selectDeviceNum =0;
                    startMainScan();
                }
                // A selected device that is already connected opens OperationActivity at once; a
                // connection started just above reports through onConnectSuccess, which opens the
                // screen itself.
                if (mDeviceAdapter != null && selectDeviceNum != 0) {
                    int position = mDeviceAdapter.getDefaultSelection();
                    // getDefaultSelection gives -1 when no row is selected.
                    if (position != -1) {
                        LocalBleDevice bleDev = mDeviceAdapter.getItem(position);
                        BleDevice bleDevice = bleDev.getBleDevice();
                        boolean isConnect = BleManager.getInstance().isConnected(bleDevice);
                        if (isConnect) {
                            Intent intent = new Intent(getActivity(), OperationActivity.class);
                            intent.putExtra("connectDevice", bleDevice);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // The button listener above reads mDeviceAdapter only when clicked, after this line has
        // run; the detail callback passes the device to DeviceDetailActivity as the "BleDevice"
        // extra.
        mDeviceAdapter = new BleDeviceAdapter(getContext());
        mDeviceAdapter.setOnDeviceClickListener(new BleDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDetail(BleDevice device) {
                Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                intent.putExtra("BleDevice", device);
                startActivity(intent);
            }
        });
        listView_device = view.findViewById(R.id.list_device);
        listView_device.setAdapter(mDeviceAdapter);
        listView_device.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Kept so onResume can refresh this row.
                mPosition = position;
                int defaultSelect = mDeviceAdapter.getDefaultSelection();
                // Each tap drops all live connections and marks the tapped row unconnected, so a
                // newly chosen device starts without a link.
                BleManager.getInstance().disconnectAllDevice();
                mDeviceAdapter.getFoundBleDevices().get(position).setConnect(false);
                // Tapping the selected row clears the selection; tapping another selects it.
                // Example: row 2 selected with count 1, tap row 4 gives selection 4 and count 1,
                // tap row 4 again gives selection -1 and count 0.
                if (defaultSelect == position) {
                    selectDeviceNum -= 1;
                    mDeviceAdapter.selectedItemPosition(-1);
                } else {
                    if (selectDeviceNum == 0) {
                        selectDeviceNum += 1;
                    }
                    mDeviceAdapter.selectedItemPosition(position);
                }
                setSelectDeviceList(adapterView, position);
                // The label follows the selection: re_scan with none, stop_scan with one.
                if (mDeviceAdapter.getDefaultSelection() == -1) {
                    mScanButton.setText(R.string.re_scan);
                } else {
                    mScanButton.setText(R.string.stop_scan);
                }
                TxtHint.setText(getString(R.string.connect_hint, String.valueOf(foundDeviceNum), String.valueOf(selectDeviceNum)));
            }
        });
    }

    /**
     * With Bluetooth off it only warns. On Android M and later the scan starts from the permission
     * grant in requestPermission; on older versions it starts here. Each path sets the scan rule
     * before scanning.
     */
    private void startMainScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            ToastUtil.showWarning(getContext(), getString(R.string.please_open_blue));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermission();
            } else {
                setScanRule();
                startScan();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeviceAdapter != null) {
            // Refreshes the list around mPosition and rewrites the hint, so states changed while
            // another screen was on top are shown.
            mDeviceAdapter.notifyDataSetChanged(listView_device, mPosition);
        }
        TxtHint.setText(getString(R.string.connect_hint, String.valueOf(foundDeviceNum), String.valueOf(selectDeviceNum)));
    }

    /**
     * Flips the chosen flag of the tapped row, then clears every other row, so at most one row is
     * chosen. Example: row 1 chosen, tap row 3 gives only row 3 chosen; tap row 3 again gives
     * none.
     */
    private void setSelectDeviceList(AdapterView<?> adapterView, int position) {
        Object object = adapterView.getItemAtPosition(position);
        boolean isSelect = ((LocalBleDevice) object).isChoose();
        if (isSelect) {
            mDeviceAdapter.getFoundBleDevices().get(position).setChoose(false);
        } else {
            mDeviceAdapter.getFoundBleDevices().get(position).setChoose(true);
        }
        // One row at a time: the row chosen before is cleared, also when it is out of sight.
        for (int i = 0; i < mDeviceAdapter.getCount(); i++) {
            if (i != position) mDeviceAdapter.getFoundBleDevices().get(i).setChoose(false);
        }
        TxtHint.setText(getString(R.string.connect_hint, String.valueOf(foundDeviceNum), String.valueOf(selectDeviceNum)));
        mDeviceAdapter.notifyDataSetChanged();
    }


    private void setScanRule() {
        // The name filter keeps other devices out of onScanning; the scan ends by itself after
        // 10000 ms.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, "BLE003U")
                .setAutoConnect(false)       // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    /**
     * Callbacks run in order: onScanStarted locks the list and button and clears old results,
     * onScanning adds each hit, and onScanFinished unlocks both again.
     */
    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                listView_device.setEnabled(false);
                mDeviceAdapter.clearScanDevice();
                mDeviceAdapter.notifyDataSetChanged();
                mScanButton.setClickable(false);
                mScanButton.setText(R.string.start_scaning);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice result) {
                // "1" is the default that means nothing is stored; any other value is parsed as a
                // JSON list of saved devices.
                String localDevice = (String) SharepreferenceUtil.get(getContext(), "localDevice", "1");
                if (!TextUtils.equals(localDevice, "1")) {
                    localBleDevicelist = (ArrayList<LocalBleDevice>) JsonUtils.getInstance().jsonToList(localDevice, LocalBleDevice.class);
                    //自动连接
                    for (LocalBleDevice bleDevice : localBleDevicelist) {
                        // A stored entry matching the hit by key, with auto connection on, starts
                        // a connection right away.
                        if (bleDevice.getKey().equals(result.getKey())) {
                            boolean connection = bleDevice.isAutoConnection();
                            if (connection) {
                                connect(result);
                            }
                        }
                    }
                }
                // The hit is added whether or not a connection was started, and the found count
                // follows the adapter size.
                mDeviceAdapter.addDevice(result);
                foundDeviceNum = mDeviceAdapter.getCount();
                TxtHint.setText(getString(R.string.connect_hint, String.valueOf(foundDeviceNum), String.valueOf(selectDeviceNum)));
                mDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                listView_device.setEnabled(true);
                mScanButton.setClickable(true);
                // Same label rule as after a row tap, since the selection may have changed during
                // the scan.
                if (mDeviceAdapter.getDefaultSelection() == -1) {
                    mScanButton.setText(R.string.re_scan);
                } else {
                    mScanButton.setText(R.string.stop_scan);
                }
            }
        });

    }

    /**
     * The button label tracks progress. A failure only restores the label; a success marks the
     * matching row connected and opens OperationActivity. Disconnects are ignored here.
     */
    private void connect(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                mScanButton.setText(R.string.start_Connect);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                mScanButton.setText(getString(R.string.stop_scan));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                List<LocalBleDevice> list = mDeviceAdapter.getFoundBleDevices();
                for (LocalBleDevice bleDeviceL : list) {
                    BleDevice localBleDevice = bleDeviceL.getBleDevice();
                    String localKey = localBleDevice.getKey();
                    String deviceKey = bleDevice.getKey();
                    // Rows are matched by key, so the row for the connected device is marked
                    // connected before the adapter refresh below.
                    if (localKey.equals(deviceKey)) {
                        bleDeviceL.setConnect(true);
                        Intent intent = new Intent(getActivity(), OperationActivity.class);
                        intent.putExtra("connectDevice", bleDevice);
                        startActivity(intent);
                    }
                }
                mDeviceAdapter.notifyDataSetChanged();
                mScanButton.setText(getString(R.string.stop_scan));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }
        });
    }


    /**
     * Reads the saved auto-connect device and connects by its MAC address. On success the device
     * is added to the list and OperationActivity opens; on failure an error shows and no scan
     * follows.
     */
    private void autoStartUpFireplace() {
        final LocalBleDevice localbleDevice = JsonUtils.getInstance().getAutoConnectedLocalBleDevice(getContext());
        final String mac = localbleDevice.getMac();
        if (!TextUtils.isEmpty(mac)) {
            BleManager.getInstance().connect(mac, new BleGattCallback() {

                @Override
                public void onStartConnect() {

                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    ToastUtil.showError(getContext(), getString(R.string.auto_fail));
                    loadDiag.dismiss();
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // The flags are set on the stored object, while the adapter receives the
                    // device from the callback.
                    localbleDevice.setChoose(true);
                    localbleDevice.setConnect(true);
                    mDeviceAdapter.addDevice(bleDevice);
                    mDeviceAdapter.notifyDataSetChanged();
                    foundDeviceNum = mDeviceAdapter.getCount();
                    mScanButton.setText(getString(R.string.stop_scan));
                    Intent intent = new Intent(getActivity(), OperationActivity.class);
                    intent.putExtra("connectDevice", bleDevice);
                    startActivity(intent);
                    loadDiag.dismiss();
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

                }
            });
        } else {
            // No saved device to connect: close the dialog and scan as without auto start-up.
            loadDiag.dismiss();
            startMainScan();
        }
    }

    /**
     *  加载启动页面
     */
    private void onShowLoading() {
        // An indeterminate progress dialog shown while the auto start-up connection runs.
        loadDiag = new MaterialDialog.Builder(getContext())
                .title(R.string.dialog_init)
                .content(R.string.dialog_hint)
                .progress(true, 0)
                .build();
        loadDiag.show();
    }

    /**
     * 请求打开位置权限
     */
     private void requestPermission() {
        // Asks for the location group. A grant sets the scan rule and scans; a denial opens the
        // settings dialog only when the permission is denied for good, and otherwise does nothing.
        AndPermission.with(MainFragment.this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .rationale(new RuntimeRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        setScanRule();
                        startScan();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(getContext(), permissions)) {
                            showSettingDialog(getContext(), permissions);
                        }
                    }
                })
                .start();
    }

    /**
     * 展示权限设置dialog
     */
    private void showSettingDialog(Context context, final List<String> permissions) {
        // Permission names are turned into readable text and joined one per line into the message.
        List<String> permissionNames = Permission.transformText(context, permissions);
        String message = context.getString(R.string.message_permission_always_failed, TextUtils.join("\n", permissionNames));

        // Not cancelable, so the user must press a button: yes opens system settings, while cancel
        // closes the dialog without scanning.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.permissions_dialog)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setPermission();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * 将跳转到系统权限设置界面
     */
    private void setPermission() {
        // On return from system settings it sets the scan rule and scans, without checking what
        // was changed there.
        AndPermission.with(MainFragment.this)
                .runtime()
                .setting()
                .onComeback(new Setting.Action() {
                    @Override
                    public void onAction() {
                        setScanRule();
                        startScan();
                    }
                })
                .start();
    }
}
