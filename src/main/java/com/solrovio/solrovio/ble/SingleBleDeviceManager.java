/*
 * Keeps one process-wide copy of a BLE device's control state in public fields and exchanges it
 * with the device over a single GATT characteristic that is used for both writes and
 * notifications. displayGattServices must run first: it finds and stores that characteristic, and
 * getInitPeripData, sendMessageToPerip and subscriberMessageFromPerip all dereference it, so
 * calling them earlier throws a NullPointerException. Outgoing 12-byte frames are built from the
 * fields. Incoming 13-byte notification frames are decoded back into the same fields, copied into
 * the static BleDevieStateManager fields, and announced as a HandlerMessage on the default
 * EventBus.
 */
package com.solrovio.solrovio.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.solrovio.solrovio.util.TemperatureUtil;
import com.solrovio.solrovio.util.Utils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SingleBleDeviceManager {
    /**
     * Only a prefix of the full UUID; displayGattServices matches it in lowercase with startsWith
     * against the service UUID string, as it does with sUUIDWriteAndNotify for the characteristic.
     */
    private static final String sUUIDService = "0000FFE0";
    private static final String sUUIDWriteAndNotify = "0000FFE1";
    private static final String TAG = "DATA";

    private BleDevice bleDevice;
    /**
     * Stays null until displayGattServices finds a matching characteristic.
     */
    private BluetoothGattCharacteristic characteristicWriteAndNotify = null;

    //发送的数据
    public boolean isPowerOn;
    /**
     * Only outgoing frames use this field, setting bit 0x04 of byte 2 when the fire is off;
     * parseRecData never updates it.
     */
    public boolean isFireOn = true;
    public int fireLevel = 0;

    public boolean isSpeedOn = false;
    public int brightnessLevel = 0;
    /**
     * Sent in the low nibble of byte 4 with brightnessLevel in the high nibble, so both must stay
     * within 0..15 to keep their bits apart.
     */
    public int speedLevel = 1;

    public boolean isTimerOn = false;
    public int hourOfTimer = 0;
    public int minuteOfTimer = 0;

    public boolean isTempF = false;
    public boolean isTempAlwaysOn = false;
    public int tempC = 0;
    public int tempF = 0;
    public boolean isTempCheckOn;

    /**
     * Only affects outgoing frames, adding bit 0x20 to byte 6 while the timer is on.
     */
    public boolean isTimeAdjust = false;

    //接收的数据
    public int bleVersion = 0;
    public int mcuVersion = 0;
    /**
     * Set by getInitPeripData and cleared by the next accepted notification, which then takes the
     * full-copy branch instead of the change-detection branch.
     */
    private boolean isInit;


    /**
     * Holder idiom: the JVM creates the instance lazily and only once, when getInstance first
     * touches this class.
     */
    private static class InstanceHolder {
        private final static SingleBleDeviceManager ourInstance = new SingleBleDeviceManager();
    }

    public static SingleBleDeviceManager getInstance() {
        return SingleBleDeviceManager.InstanceHolder.ourInstance;
    }
    private SingleBleDeviceManager() {
    }

    //设置设备
    public void setBleDevice(BleDevice _bleDevice) {
        bleDevice = _bleDevice;
    }
    public BleDevice getBleDevice(){
        return bleDevice;
    }

    private BluetoothGattCharacteristic getCharacteristicWriteAndNotify() {
        return characteristicWriteAndNotify;
    }

    private void setCharacteristicWriteAndNotify(BluetoothGattCharacteristic characteristicWriteAndNotify) {
        this.characteristicWriteAndNotify = characteristicWriteAndNotify;
    }

    /**
     * Accepts only 13-byte frames whose byte 0 equals CMD.getHeader() and whose byte 12 equals
     * CMD.getCheckSum(data, 1, 11). Any failed check returns false before a field is touched, so a
     * rejected frame leaves all state as it was.
     */
    private boolean parseRecData(byte[] data) {
        if (data != null && data.length == 13) {
            if ((data[0] & 0xff) != CMD.getHeader()) {
                Log.e(TAG, "收到的数据头有误.");
                return false;
            }

            if ((data[12] & 0xff) != (CMD.getCheckSum(data, 1, 11) & 0xff)) {
                Log.e(TAG, "收到的数据CRC有误:" + CMD.bytes2HexString(data, data.length));
                return false;
            }

            Log.e(TAG, "====================================================");
            Log.e(TAG, "收到的数据:" + CMD.bytes2HexString(data, data.length));
            Log.e(TAG, "====================================================");

            String message = "";

            //获取开关机
            if ((data[2] & 0x80) == 0x80) {
                isPowerOn = true;
                message += "[开关，开]";
            } else {
                isPowerOn = false;
                message += "[开关，关]";
            }

            //F℃
            if ((data[2] & 0x10) == 0x10) {
                isTempF = true;
                message += "[F/C温度，F]";
            } else {
                isTempF = false;
                message += "[F/C温度，C]";
            }

            //测温
            if ((data[2] & 0x08) == 0x08) {
                isTempCheckOn = true;
                message += "[温度检测，开]";
            } else {
                isTempCheckOn = false;
                message += "[温度检测，关]";
            }

            //火焰
            fireLevel = (data[3] & 0xff) >> 4;
            message += "[火焰," + fireLevel + "]";
            if (fireLevel > 6) fireLevel = 6;

            //无极调速，亮度
            speedLevel = data[4] & 0xff & 0xf;
            brightnessLevel = (data[4] & 0xff) >> 4;

            message += "[亮度," + brightnessLevel + "]";
            message += "[无极调速," + speedLevel + "]";

            //设定温度
            int tempSet = data[5] & 0xff;
            if (isTempF) {
                if ((data[5] & 0xff) == 0xD2) {
                    isTempAlwaysOn = true;
                    tempF = tempSet;
                } else if ((tempSet >= 62) && (tempSet <= 82)) {
                    isTempAlwaysOn = false;
                    tempF = tempSet;
                }
            } else {
                if ((data[5] & 0xff) == 0x9B) {
                    isTempAlwaysOn = true;
                    tempC = tempSet;
                } else if ((tempSet >= 17) && (tempSet <= 27)) {
                    isTempAlwaysOn = false;
                    tempC = tempSet;
                }
            }
            message += "[设定温度," + tempSet + "]";

            //定时小时
            isTimerOn = (data[6] & 0x40) == 0x40;
            hourOfTimer = data[6] & 0x3f;
            message += "[定时小时," + hourOfTimer + "]";

            //定时分钟
            minuteOfTimer = data[7] & 0xff;
            message += "[定时分钟," + minuteOfTimer + "]";

            // A zero duration forces the timer off whatever the flag bit said.
            if(hourOfTimer == 0 && minuteOfTimer == 0) isTimerOn = false;

            //蓝牙版本号
            bleVersion = (data[11] & 0xff) >> 4;
            mcuVersion = (data[11] & 0xff);

            message += "[蓝牙版本号:" + bleVersion + "]";
            message += "[MCU版本号:" + mcuVersion + "]";

            Log.w(TAG, message);

            return true;
        } else {
            Log.w(TAG, "收到的数据长度有误.");
            return false;
        }
    }

    //获取初始化数据
    public byte[] getInitPeripData() {
        // Set before the write and whatever its outcome, so the next valid notification is treated
        // as initial state.
        isInit = true;
        // Mode 0x02 frame with an empty body. Byte 11 holds CMD.getCheckSum(data, 1, 10), so
        // outgoing frames are one byte shorter than the 13-byte frames parseRecData accepts.
        byte[] data = new byte[12];
        data[0] = (byte) CMD.getHeader();
        data[1] = (byte) 0x02;

        for (int i = 2; i < 11; i++) {
            data[i] = (byte) 0x00;
        }
        data[11] = (byte) CMD.getCheckSum(data, 1, 10);
        //写入数据
        final String serviceUUID = getCharacteristicWriteAndNotify().getService().getUuid().toString();
        final String characterUUID = getCharacteristicWriteAndNotify().getUuid().toString();
        // The write is asynchronous, so the frame is returned before it is sent. A failure is not
        // logged, and isInit stays true.
        BleManager.getInstance().write(bleDevice, serviceUUID, characterUUID, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                Log.e(TAG, "***************************************************");
                Log.e(TAG, "发送的数据:" + CMD.bytes2HexString(data, data.length));
                Log.e(TAG, "***************************************************");
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        });

        return data;
    }

    //当前操作发送数据
    private byte[] getWriteDataQuery() {
        // Mode 0x03 frame encoding the current field values, checksummed the same way as the init
        // frame.
        byte[] data = new byte[12];
        data[0] = (byte) CMD.getHeader();
        data[1] = (byte) 0x03;//model 3

        data[2] = 0x00;
        // Each flag is a distinct bit, so += acts as OR. For example, power on, Fahrenheit, check
        // on and fire off give 0x80+0x10+0x08+0x04 = 0x9C.
        data[2] += isPowerOn ? 0x80 : 0x00;//开关机
        data[2] += isTempF ? 0x10 : 0x00;//°F/°C温度
        data[5] = isTempF ? (byte) (tempF) : (byte) tempC;
        data[2] += isTempCheckOn ? 0x08 : 0x00;//开启测温
        data[2] += isFireOn ? 0x00 : 0x4;//火焰开关
        // The fire level goes in the high nibble of byte 3; the low nibble is always zero.
        data[3] = (byte) (((fireLevel) << 4) & 0xff);

        data[4] = (byte) (((brightnessLevel) << 4 & 0xff) + (speedLevel));

        // This decides the final byte 5. When always-on is set, the first entry of
        // TemperatureUtil.tempF or tempC is sent instead of the stored setpoint.
        if (isTempAlwaysOn) {
            data[5] = isTempF ? (byte) (TemperatureUtil.tempF[0]) : (byte) TemperatureUtil.tempC[0];
        } else {
            data[5] = isTempF ? (byte) (tempF) : (byte) tempC;
        }

        if (isTimerOn) {
            // The timer flag 0x40, plus 0x20 when adjusting, is ORed with the hour. For example,
            // hour 3 while adjusting gives 0x63. An hour of 32 or more would overlap the 0x20 bit.
            data[6] = isTimeAdjust ? (byte) 0x60 : 0x40;//定时,时间调整
            data[6] = (byte) (data[6] | (byte) hourOfTimer);
            data[7] = (byte) (minuteOfTimer);
        } else {
            // With the timer off, zero hours and minutes are sent, which parseRecData reads back
            // as timer off.
            data[6] = 0x00;
            data[7] = 0x00;
        }

        data[8] = 0x00;
        data[9] = 0x00;
        data[10] = 0x00;

        data[11] = (byte) CMD.getCheckSum(data, 1, 10);
        return data;
    }

    //当前操作发送
    public void sendMessageToPerip() {
        //写入数据
        final String serviceUUID = getCharacteristicWriteAndNotify().getService().getUuid().toString();
        final String characterUUID = getCharacteristicWriteAndNotify().getUuid().toString();
        byte[] data = getWriteDataQuery();
        BleManager.getInstance().write(bleDevice, serviceUUID, characterUUID, data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                Log.e(TAG, "***************************************************");
                Log.e(TAG, "发送的数据:" + CMD.bytes2HexString(justWrite, justWrite.length));
                Log.e(TAG, "***************************************************");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.e(TAG, exception.getDescription());
            }
        });
    }

    //接收来自外设的消息
    public void subscriberMessageFromPerip() {
        // Registers for notifications on the same characteristic used for writes; success and
        // failure of the registration are ignored.
        final String serviceUUID = getCharacteristicWriteAndNotify().getService().getUuid().toString();
        final String characterUUID = getCharacteristicWriteAndNotify().getUuid().toString();

        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                characterUUID,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // A rejected frame (wrong length, header or checksum) changes nothing.
                        if (!parseRecData(data)) return;

                        //初始化
                        if (isInit) {
                            // Initial branch: copies every decoded field into BleDevieStateManager
                            // without comparing, posts CHANGE_INIT once, then clears isInit.
                            Log.i(TAG, "onCharacteristicChanged: " + fireLevel);
                            BleDevieStateManager.isPowerOn = isPowerOn;
                            BleDevieStateManager.fireLevel = fireLevel;
                            BleDevieStateManager.brightnessLevel = brightnessLevel;
                            BleDevieStateManager.speedLevel = speedLevel;

                            BleDevieStateManager.isTimerOn = isTimerOn;
                            BleDevieStateManager.hourOfTimer = hourOfTimer;
                            BleDevieStateManager.minuteOfTimer = minuteOfTimer;

                            BleDevieStateManager.isTempF = isTempF;
                            BleDevieStateManager.tempC = tempC;
                            BleDevieStateManager.tempF = tempF;
                            BleDevieStateManager.isTempCheckOn = isTempCheckOn;

                            EventBus.getDefault().post(new HandlerMessage(BleDevieStateManager.CHANGE_INIT));

                            isInit = false;
                        } else {
                            //数值比较
                            String message = null;
                            // Each changed group is copied into BleDevieStateManager, but message
                            // keeps only the last change found, in the order power, fire,
                            // brightness, speed, timer, temperature check, temperature. For
                            // example, if fire and temperature both change, both statics update
                            // but one CHANGE_TEMP event is posted.
                            if (BleDevieStateManager.isPowerOn != isPowerOn) {
                                BleDevieStateManager.isPowerOn = isPowerOn;
                                message = BleDevieStateManager.CHANGE_POWER;
                                Log.w(TAG, " 调节开关");
                            }
                            if (BleDevieStateManager.fireLevel != fireLevel) {
                                BleDevieStateManager.fireLevel = fireLevel;
                                message = BleDevieStateManager.CHANGE_FIRE;
                                Log.w(TAG, "调节火焰");
                            }
                            if (BleDevieStateManager.brightnessLevel != brightnessLevel) {
                                BleDevieStateManager.brightnessLevel = brightnessLevel;
                                message = BleDevieStateManager.CHANGE_BRIGHT;
                                Log.w(TAG, "调节亮度");
                            }
                            if (BleDevieStateManager.speedLevel != speedLevel) {
                                BleDevieStateManager.speedLevel = speedLevel;
                                message = BleDevieStateManager.CHANGE_SPEED;
                                Log.w(TAG, "调节速度");
                            }
                            if (BleDevieStateManager.isTimerOn != isTimerOn
                                    || BleDevieStateManager.hourOfTimer != hourOfTimer
                                    || BleDevieStateManager.minuteOfTimer != minuteOfTimer) {
                                BleDevieStateManager.isTimerOn = isTimerOn;
                                BleDevieStateManager.hourOfTimer = hourOfTimer;
                                BleDevieStateManager.minuteOfTimer = minuteOfTimer;
                                message = BleDevieStateManager.CHANGE_TIMER;
                                Log.w(TAG, "调节定时器" + hourOfTimer + ":" + minuteOfTimer);
                            }
                            if (BleDevieStateManager.isTempCheckOn != isTempCheckOn) {
                                BleDevieStateManager.isTempCheckOn = isTempCheckOn;
                                message = BleDevieStateManager.CHANGE_TEMP_CHECK;
                                Log.w(TAG, "打开温度检测");
                            }
                            if (BleDevieStateManager.isTempF != isTempF
                                    || BleDevieStateManager.tempC != tempC
                                    || BleDevieStateManager.tempF != tempF) {
                                BleDevieStateManager.isTempF = isTempF;
                                BleDevieStateManager.tempC = tempC;
                                BleDevieStateManager.tempF = tempF;
                                message = BleDevieStateManager.CHANGE_TEMP;
                                Log.w(TAG, "调节温度！");
                            }

                            // No event is posted when no compared field changed.
                            if (message != null) {
                                Log.w(TAG, "发消息给页面！");
                                //发送消息
                                EventBus.getDefault().post(new HandlerMessage(message));
                            } else {
                                Log.w(TAG, "温度、定时、火焰没有更新！");
                            }
                        }
                    }
                }
        );
    }

    public void displayGattServices() {
        // Reads the services FastBle's BluetoothGatt already holds for bleDevice and searches them
        // for the matching characteristic.
        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();

        if (gattServices == null) {
            Log.w(TAG, "没有发现UUID");
            return;
        }

        Log.w(TAG, "发现Service UUID 个数:" + gattServices.size());

        for (BluetoothGattService service : gattServices) {
            // If several services or characteristics match the prefixes, the last one visited is
            // the one stored.
            if (service.getUuid() != null && service.getUuid().toString().startsWith(sUUIDService.toLowerCase())) {
                Log.w(TAG, "发现UUID符合的Service: " + service.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                    Log.w(TAG, "---->char uuid:" + gattCharacteristic.getUuid().toString());
                    Log.w(TAG, "---->char permission:" + Utils.getCharPermission(gattCharacteristic.getPermissions()));
                    Log.w(TAG, "---->char property:" + Utils.getCharPropertie(gattCharacteristic.getProperties()));

                    if (gattCharacteristic.getUuid() != null && gattCharacteristic.getUuid().toString().startsWith(sUUIDWriteAndNotify.toLowerCase())) {
                        Log.w(TAG, "保存通知和可写的Characteristic :" + gattCharacteristic.getUuid().toString());
                        setCharacteristicWriteAndNotify(gattCharacteristic);
                    }
                }
            }
        }
    }
}
