/*
 * Lets the user view and change the settings of one connected BLE device: flame level, brightness,
 * speed, timer, temperature and power. Each user action writes a public field on the shared
 * SingleBleDeviceManager singleton and then calls sendMessageToPerip. State reported by the device
 * arrives as HandlerMessage events on the main thread, and UpdateUI redraws the controls from the
 * manager's fields. The setup runs in order: onCreate reads the device argument, onCreateView
 * shows a blocking loading dialog, and onViewCreated binds views, stores the device, gives it to
 * the manager and starts a background init thread. A CHANGE_INIT event closes the dialog and fills
 * the controls. One seek bar panel is reused for brightness, speed and timer, and
 * controlSeekBarType records which of them it edits.
 */
package com.solrovio.solrovio.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.animation.SpringAnimation;
import android.support.animation.SpringForce;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.BleDevieStateManager;
import com.solrovio.solrovio.ble.GridViewAdapter;
import com.solrovio.solrovio.ble.HandlerMessage;
import com.solrovio.solrovio.ble.LocalBleDevice;
import com.solrovio.solrovio.ble.SingleBleDeviceManager;
import com.solrovio.solrovio.util.ChildClickableLinearLayout;
import com.solrovio.solrovio.util.ControlSeekBarType;
import com.solrovio.solrovio.util.JsonUtils;
import com.solrovio.solrovio.util.LCDTextView;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.solrovio.solrovio.util.ToastUtil;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click and seek bar listener, so onClick dispatches on view id and
 * onProgressChanged dispatches on the seek bar's current role.
 */
public class OperationFragment extends Fragment implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener {

    /**
     * Created in onCreateView and dismissed when UpdateUI receives CHANGE_INIT.
     */
    private MaterialDialog loadDiag;
    private ImageButton flameUp;
    private ImageButton flameDown;
    private ImageButton brightUp;
    private ImageButton brightDown;
    private ImageButton speedUp;
    private ImageButton speedDown;
    private ImageButton timerUp;
    private ImageButton timerDown;
    private TextView txtBright;
    private TextView txtFlame;
    private TextView entityFlame;
    private TextView txtSpeed;
    private TextView txtTimer;
    private TextView otherValue;
    private TextView otherTitle;
    private TextView deviceName;
    private ImageView otherImage;
    private ImageView otherCheck;
    private LinearLayout allLayout;
    private FrameLayout otherLayout;
    private ImageView information;
    private RelativeLayout bFlame;
    private RelativeLayout bSpeed;
    private LinearLayout flameLayout;
    private GridViewAdapter mAdapter;
    private ImageView flameCheck;
    private Switch controlSwitch;
    private ImageView fBstate;
    private ImageView flameDisable;
    private ImageView speedDisable;
    /**
     * Device passed in through the newInstance arguments under the "device" key and read back in
     * onCreate.
     */
    private BleDevice connectedDevice;
    /**
     * Records what the shared seek bar edits: BRIGHT, SPEED, TIMER, or INITIAL when its panel is
     * closed. Both UpdateUI and onProgressChanged branch on this value.
     */
    private ControlSeekBarType controlSeekBarType;
    private ChildClickableLinearLayout controlPanel;
    private SeekBar otherSeekBar;
    private ImageView tempSwitch;
    private ImageView tempUP;
    private ImageView tempDown;
    /**
     * Unit letter, "F" or "C", read from the TempType preference with "F" as the default; it sets
     * the unit of the first temperature text in initData.
     */
    private String tempType;
    private LCDTextView tempTxt;
    /**
     * Label arrays filled from resources in initData. brightLevel is indexed by brightness 0–5 and
     * speedsLevel by speed level minus one. timerLevel uses 0 for off and hour plus one while the
     * timer runs, so index 1 is 0:30.
     */
    private String[] brightLevel;
    private String[] timerLevel;
    private String[] speedsLevel;
    /**
     * Background of txtFlame. Its level is kept at fire level minus one so that it matches the
     * selected grid cell.
     */
    private LevelListDrawable levelListDrawable;
    /**
     * Singleton that holds the device's current settings. This fragment writes its public fields
     * and then calls sendMessageToPerip to send them.
     */
    private SingleBleDeviceManager bleDeviceManager;


    /**
     * Registration covers only the started period, so HandlerMessage events posted while the
     * fragment is stopped do not reach UpdateUI.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores the device in the arguments bundle so that it survives fragment re-creation; onCreate
     * reads it back by the same key.
     */
    public static OperationFragment newInstance(BleDevice bleDevice) {
        final Bundle args = new Bundle();
        final OperationFragment fragment = new OperationFragment();
        args.putParcelable("device", bleDevice);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment built any other way has no bundle
        // to read from.
        connectedDevice = getArguments().getParcelable("device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The stored unit only affects the placeholder temperature text until initAPPUI rewrites
        // both the text and the preference.
        tempType = (String) SharepreferenceUtil.get(getContext(), "TempType", "F");
        // The dialog goes up before the layout is inflated and stays up until the device's initial
        // data has been processed.
        onShowLoading();
        return inflater.inflate(R.layout.fragment_operation, container, false);
    }

    /**
     * Binds every control and wires the listeners, then hands the device to the shared manager.
     * The manager must hold the device before initConnectedDevice starts its thread. initData must
     * fill the label arrays before UpdateUI indexes them.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controlSwitch = view.findViewById(R.id.btnswitch);
        deviceName = view.findViewById(R.id.connect_device);
        flameDisable = view.findViewById(R.id.flame_disable);
        speedDisable = view.findViewById(R.id.speed_disable);
        bFlame = view.findViewById(R.id.flame_layout);
        bSpeed = view.findViewById(R.id.speed_layout);
        txtFlame = view.findViewById(R.id.txt_flame);
        entityFlame = view.findViewById(R.id.txt_entity_flame);
        txtBright = view.findViewById(R.id.txt_bright);
        txtSpeed = view.findViewById(R.id.txt_speed);
        txtTimer = view.findViewById(R.id.txt_timer);
        information = view.findViewById(R.id.ble_message);
        controlPanel = view.findViewById(R.id.contrl_panel);

        otherLayout = view.findViewById(R.id.other_operature);
        flameLayout = view.findViewById(R.id.flame_operature);
        allLayout = view.findViewById(R.id.all_operature);
        flameCheck = view.findViewById(R.id.flame_check);
        otherCheck = view.findViewById(R.id.other_check);
        otherTitle = view.findViewById(R.id.other_entity_title);
        otherValue = view.findViewById(R.id.other_entity_level);
        otherImage = view.findViewById(R.id.other_icon);
        tempSwitch = view.findViewById(R.id.temperature_on);
        tempUP = view.findViewById(R.id.temperature_up);
        tempDown = view.findViewById(R.id.temperature_down);
        tempTxt = view.findViewById(R.id.temperature_txt);

        flameUp = view.findViewById(R.id.flame_up);
        flameDown = view.findViewById(R.id.flame_down);
        brightUp = view.findViewById(R.id.bright_up);
        brightDown = view.findViewById(R.id.bright_down);
        speedUp = view.findViewById(R.id.speed_up);
        speedDown = view.findViewById(R.id.speed_down);
        timerUp = view.findViewById(R.id.timer_up);
        timerDown = view.findViewById(R.id.timer_down);
        fBstate = view.findViewById(R.id.flame_bright_status);

        otherSeekBar = view.findViewById(R.id.seek_progress);
        // A single seek bar serves brightness, speed and timer; each inner-control method resets
        // its max and progress when its panel opens.
        otherSeekBar.setOnSeekBarChangeListener(this);


        // Controls start out not clickable and become usable only when the switch turns on. Until
        // then, taps fall through to the panel itself, which shows the power-on hint.
        controlPanel.setChildClickable(false);
        controlPanel.setOnClickListener(this);
        information.setOnClickListener(this);
        // setChecked calls from initAPPUI and CHANGE_POWER also fire this listener. The isPressed
        // check makes only a user's own toggle send a message, so the device's reported state is
        // not echoed back to it.
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning on refreshes every control from the manager's current values before
                    // the children become clickable.
                    initAPPUI();
                }
                controlPanel.setChildClickable(isChecked);
                bleDeviceManager.isPowerOn = isChecked;
                if (buttonView.isPressed()) {
                    bleDeviceManager.sendMessageToPerip();
                }

            }
        });

        flameUp.setOnClickListener(this);
        flameDown.setOnClickListener(this);
        brightUp.setOnClickListener(this);
        brightDown.setOnClickListener(this);
        speedUp.setOnClickListener(this);
        speedDown.setOnClickListener(this);
        timerUp.setOnClickListener(this);
        timerDown.setOnClickListener(this);

        txtFlame.setOnClickListener(this);
        txtBright.setOnClickListener(this);
        txtSpeed.setOnClickListener(this);
        txtTimer.setOnClickListener(this);

        flameCheck.setOnClickListener(this);
        otherCheck.setOnClickListener(this);

        tempSwitch.setOnClickListener(this);
        tempUP.setOnClickListener(this);
        tempDown.setOnClickListener(this);
        // The device is saved to the stored list here, so reSetDeviceName in onResume can find its
        // entry.
        saveLocalBleDevice(connectedDevice);
        bleDeviceManager = SingleBleDeviceManager.getInstance();
        bleDeviceManager.setBleDevice(connectedDevice);
        initConnectedDevice();
        initGridView(view);
        initData();
    }

    /**
     * Shows the stored custom name for the connected device's key. The default "1" means no list
     * is stored, and then the name text is left unchanged. Each entry before the match sets the
     * advertised name, so the name ends up as the custom name on a match and the advertised name
     * otherwise. Example: with list [A, B] and B matching, the text becomes the advertised name
     * and then B's custom name. An empty list sets nothing.
     */
    private void reSetDeviceName() {
        String localDeviceListJson = (String) SharepreferenceUtil.get(getContext(), "localDevice", "1");
        if (!TextUtils.equals(localDeviceListJson, "1")) {
            ArrayList<LocalBleDevice> bleDevices = (ArrayList<LocalBleDevice>) JsonUtils.getInstance().jsonToList(localDeviceListJson, LocalBleDevice.class);
            for (LocalBleDevice device : bleDevices) {
                if (device.getKey().equals(connectedDevice.getKey())) {
                    deviceName.setText(device.getCustomName());
                    break;
                } else {
                    deviceName.setText(connectedDevice.getName());
                }
            }
        }
    }

    /**
     * Runs the three manager calls in this order on a new thread, off the main thread. Their
     * results come back as HandlerMessage events handled by UpdateUI.
     */
    private void initConnectedDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                bleDeviceManager.displayGattServices();
                bleDeviceManager.getInitPeripData();
                bleDeviceManager.subscriberMessageFromPerip();
            }
        }).start();
    }

    /**
     * Runs on every resume, for example when DeviceDetailActivity returns, so a renamed device
     * shows its new name. The unit comes from the TempType preference, which initAPPUI writes from
     * isTempF.
     */
    @Override
    public void onResume() {
        super.onResume();
        reSetDeviceName();
        String tmpType = (String) SharepreferenceUtil.get(getActivity(), "TempType", "F");
        if (!tmpType.equals("F")) {
            // In this path tempC 155 and tempF 210 are shown as "ON"; any other value is shown as
            // a number with its unit.
            if (bleDeviceManager.tempC == 155) {
                tempTxt.setText(getString(R.string.temperature_text, "ON", "C"));
            } else {
                tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempC), "C"));
            }

        } else {
            if (bleDeviceManager.tempF == 210) {
                tempTxt.setText(getString(R.string.temperature_text, "ON", "F"));
            } else {
                tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempF), "F"));
            }
        }
    }

    private void initData() {
        // Shows 62 in the stored unit until initAPPUI writes the device's real reading.
        tempTxt.setText(getString(R.string.temperature_text, "62", tempType));
        brightLevel = getResources().getStringArray(R.array.brightlevel);
        timerLevel = getResources().getStringArray(R.array.timerlevel);
        speedsLevel = getResources().getStringArray(R.array.speedlevel);
        // The seek bar role object is created here, so UpdateUI and onProgressChanged depend on
        // initData having run.
        controlSeekBarType = new ControlSeekBarType();
    }

    /**
     * Grid positions are zero-based and fire levels start at 1. Tapping position 2 selects fire
     * level 3, sets txtFlame's drawable level to 2, updates both labels and sends level 3.
     */
    private void initGridView(View view) {
        GridView gridView = view.findViewById(R.id.gridview);
        mAdapter = new GridViewAdapter(getContext());
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.changeState(position);
                ((LevelListDrawable) txtFlame.getBackground()).setLevel(position);
                // The status image uses position + 1 before fireLevel is stored, so it shows the
                // level about to be sent.
                showFireplaceStats(position + 1, bleDeviceManager.brightnessLevel);
                int level = position + 1;
                String levelFlame = String.valueOf(level);
                txtFlame.setText(levelFlame);
                entityFlame.setText(levelFlame);
                // fireLevel is set before sendMessageToPerip, so the message carries the tapped
                // level.
                bleDeviceManager.fireLevel = level;
                bleDeviceManager.sendMessageToPerip();
            }
        });
    }

    /**
     * Called on the main thread for each HandlerMessage. It uses only the message's type string
     * and redraws from bleDeviceManager's fields. The shared seek bar is updated only when its
     * open panel shows the value that changed, which currentType tells.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void UpdateUI(HandlerMessage message) {
        String type = message.getType();
        String levelStr;
        final int currentType = controlSeekBarType.getCurrentType();
        switch (type) {
            case BleDevieStateManager.CHANGE_INIT:
                // Closes the dialog opened in onCreateView and fills every control from the
                // initial data.
                loadDiag.dismiss();
                initAPPUI();
                break;
            case BleDevieStateManager.CHANGE_BRIGHT:
                int level = bleDeviceManager.brightnessLevel;
                showFireplaceStats(bleDeviceManager.fireLevel, level);
                txtBright.setText(brightLevel[level]);
                if (currentType == ControlSeekBarType.BRIGHT) {
                    otherValue.setText(brightLevel[level]);
                    otherSeekBar.setProgress(level);
                }
                // Brightness 0 greys out the flame and speed controls; any other level enables
                // them.
                if (level == 0) {
                    setOnClickable(false);
                } else {
                    setOnClickable(true);
                }
                break;
            case BleDevieStateManager.CHANGE_POWER:
                if (bleDeviceManager.isPowerOn) {
                    initAPPUI();
                }
                // setChecked below fires the switch listener, which repeats these updates but
                // sends nothing because the switch is not pressed.
                controlPanel.setChildClickable(bleDeviceManager.isPowerOn);
                controlSwitch.setChecked(bleDeviceManager.isPowerOn);
                break;

            case BleDevieStateManager.CHANGE_TEMP:
                updateChangeTempUI();
                break;
            case BleDevieStateManager.CHANGE_TEMP_CHECK:
                if (bleDeviceManager.isTempCheckOn) {
                    tempSwitch.setImageResource(R.drawable.ic_operature_temp_on);
                } else {
                    tempSwitch.setImageResource(R.drawable.ic_operature_temp_off);
                }
                break;
            case BleDevieStateManager.CHANGE_SPEED:
                int speedLevel = bleDeviceManager.speedLevel;
                // speedLevel is 1-based, so level 1 shows speedsLevel[0] and seek progress 0.
                txtSpeed.setText(speedsLevel[speedLevel - 1]);
                if (currentType == ControlSeekBarType.SPEED) {
                    otherValue.setText(speedsLevel[speedLevel - 1]);
                    otherSeekBar.setProgress(speedLevel - 1);
                }
                break;
            case BleDevieStateManager.CHANGE_TIMER:
                updateTimerUI(currentType);
                break;
            // Keeps both flame labels, the grid selection and txtFlame's drawable level (fire
            // level minus one) in step with the reported level.
            case BleDevieStateManager.CHANGE_FIRE:
                levelStr = String.valueOf(bleDeviceManager.fireLevel);
                showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
                entityFlame.setText(levelStr);
                txtFlame.setText(levelStr);
                mAdapter.changeState(bleDeviceManager.fireLevel - 1);
                ((LevelListDrawable) txtFlame.getBackground()).setLevel(bleDeviceManager.fireLevel - 1);
                break;
        }
    }

    /**
     * 更新温度UI
     */
    private void updateChangeTempUI() {
        // Does nothing while temperature control is off. Otherwise the unit follows isTempF, and
        // tempF 210 or tempC 155 is shown as "ON".
        if (bleDeviceManager.isTempCheckOn) {
            if (bleDeviceManager.isTempF) {
                if (bleDeviceManager.tempF == 210) {
                    tempTxt.setText(getString(R.string.temperature_text, "ON", "F"));
                } else {
                    tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempF), "F"));
                }

            } else {
                if (bleDeviceManager.tempC == 155) {
                    tempTxt.setText(getString(R.string.temperature_text, "ON", "C"));
                } else {
                    tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempC), "C"));
                }

            }
        }
    }

    /**
     * 更新定时器UI
     */
    private void updateTimerUI(int currentType) {
        // While the timer runs, the label index is hour + 1: hour 0 (0:30) shows timerLevel[1] and
        // hour 3 shows timerLevel[4]. An open timer panel gets the same index as its progress;
        // hours outside 0–6 leave the seek bar as it was. With the timer off, both show
        // timerLevel[0].
        if (bleDeviceManager.isTimerOn) {
            int hour = bleDeviceManager.hourOfTimer;
            txtTimer.setText(timerLevel[hour + 1]);
            if (currentType == ControlSeekBarType.TIMER) {
                switch (hour) {
                    case 0:
                        otherSeekBar.setProgress(1);
                        otherValue.setText(timerLevel[1]);
                        break;
                    case 1:
                        otherSeekBar.setProgress(2);
                        otherValue.setText(timerLevel[2]);
                        break;
                    case 2:
                        otherSeekBar.setProgress(3);
                        otherValue.setText(timerLevel[3]);
                        break;
                    case 3:
                        otherSeekBar.setProgress(4);
                        otherValue.setText(timerLevel[4]);
                        break;
                    case 4:
                        otherSeekBar.setProgress(5);
                        otherValue.setText(timerLevel[5]);
                        break;
                    case 5:
                        otherSeekBar.setProgress(6);
                        otherValue.setText(timerLevel[6]);
                        break;
                    case 6:
                        otherSeekBar.setProgress(7);
                        otherValue.setText(timerLevel[7]);
                        break;
                }
            }
        } else {
            if (currentType == ControlSeekBarType.TIMER) {
                otherSeekBar.setProgress(0);
                otherValue.setText(timerLevel[0]);
            }
            txtTimer.setText(timerLevel[0]);
        }
    }

    private void initAPPUI() {


        // Fills every control from the manager's state. It is called on CHANGE_INIT, on power-on
        // and from the switch listener.
        showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
        if (bleDeviceManager.isPowerOn) {
            controlSwitch.setChecked(true);
        }
        // Here "ON" follows isTempAlwaysOn, not the 210 and 155 values that onResume and
        // updateChangeTempUI compare against. The TempType preference is rewritten to match the
        // device's unit.
        if (bleDeviceManager.isTempF) {
            if (bleDeviceManager.isTempAlwaysOn) {
                tempTxt.setText(getString(R.string.temperature_text, "ON", "F"));
            } else {
                tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempF), "F"));
            }
            SharepreferenceUtil.putAndApply(getContext(), "TempType", "F");
        } else {
            if (bleDeviceManager.isTempAlwaysOn) {
                tempTxt.setText(getString(R.string.temperature_text, "ON", "C"));
            } else {
                tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempC), "C"));
            }
            SharepreferenceUtil.putAndApply(getContext(), "TempType", "C");
        }
        // Only switches to the on icon; when the check is off, the icon is not changed here.
        if (bleDeviceManager.isTempCheckOn) {
            tempSwitch.setImageResource(R.drawable.ic_operature_temp_on);
        }
        if (bleDeviceManager.brightnessLevel == 0) {
            setOnClickable(false);
        } else {
            setOnClickable(true);
        }
        entityFlame.setText(String.valueOf(BleDevieStateManager.fireLevel));
        txtFlame.setText(String.valueOf(bleDeviceManager.fireLevel));
        // The grid index and the drawable level are both fire level minus one.
        mAdapter.changeState(bleDeviceManager.fireLevel - 1);
        levelListDrawable = (LevelListDrawable) txtFlame.getBackground();
        levelListDrawable.setLevel(bleDeviceManager.fireLevel - 1);

        // Brightness indexes its labels directly and speed indexes them at level minus one,
        // following the same rules as UpdateUI.
        txtBright.setText(brightLevel[bleDeviceManager.brightnessLevel]);
        txtSpeed.setText(speedsLevel[bleDeviceManager.speedLevel - 1]);
        if (bleDeviceManager.isTimerOn) {
            int hour = bleDeviceManager.hourOfTimer;
            txtTimer.setText(timerLevel[hour + 1]);
        } else {
            txtTimer.setText(timerLevel[0]);
        }
    }

    /**
     * Dispatches on view id. Each step handler changes one manager field, mirrors it in the labels
     * and calls sendMessageToPerip; at a bound it does nothing and sends nothing.
     */
    @Override
    public void onClick(View v) {
        String level;
        switch (v.getId()) {


            // Opens the detail screen with the manager's device, with request code 0.
            case R.id.ble_message:
                Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                intent.putExtra("BleDevice", bleDeviceManager.getBleDevice());
                startActivityForResult(intent, 0);
                break;
            // While the device is off the children are not clickable, so taps land here and show
            // the hint.
            case R.id.contrl_panel:
                if (!bleDeviceManager.isPowerOn) {
                    ToastUtil.showInfo(getContext(), getString(R.string.open_device_hint));
                }
                break;
            case R.id.flame_up:
                // The check is on the old value, so level 5 steps to 6; at 6 a press does nothing.
                if (bleDeviceManager.fireLevel <= 5) {
                    bleDeviceManager.fireLevel += 1;
                    txtFlame.setText(String.valueOf(bleDeviceManager.fireLevel));
                    entityFlame.setText(String.valueOf(bleDeviceManager.fireLevel));
                    mAdapter.changeState(bleDeviceManager.fireLevel - 1);
                    levelListDrawable = (LevelListDrawable) txtFlame.getBackground();
                    levelListDrawable.setLevel(bleDeviceManager.fireLevel - 1);
                    showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
                    bleDeviceManager.sendMessageToPerip();
                }
                break;
            case R.id.flame_down:
                // Stops at level 1; grid and drawable indexes follow as level minus one.
                if (bleDeviceManager.fireLevel > 1) {
                    bleDeviceManager.fireLevel -= 1;
                    txtFlame.setText(String.valueOf(bleDeviceManager.fireLevel));
                    entityFlame.setText(String.valueOf(bleDeviceManager.fireLevel));
                    mAdapter.changeState(bleDeviceManager.fireLevel - 1);
                    levelListDrawable = (LevelListDrawable) txtFlame.getBackground();
                    levelListDrawable.setLevel(bleDeviceManager.fireLevel - 1);
                    showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
                    bleDeviceManager.sendMessageToPerip();
                }
                break;
            case R.id.bright_up:

                // Brightness runs 0–5: a press at 4 reaches 5, and a press at 5 does nothing.
                if (bleDeviceManager.brightnessLevel <= 4) {
                    bleDeviceManager.brightnessLevel += 1;
                    level = brightLevel[bleDeviceManager.brightnessLevel];
                    txtBright.setText(level);
                    otherValue.setText(level);
                    showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
                    // True only when the new level is 1, which is the step up from 0 that had
                    // disabled these controls.
                    if (bleDeviceManager.brightnessLevel > 0 && bleDeviceManager.brightnessLevel < 2) {
                        setOnClickable(true);
                    }
                    bleDeviceManager.sendMessageToPerip();
                }
                break;

            case R.id.bright_down:

                if (bleDeviceManager.brightnessLevel > 0) {
                    bleDeviceManager.brightnessLevel -= 1;
                    level = brightLevel[bleDeviceManager.brightnessLevel];
                    txtBright.setText(level);
                    otherValue.setText(level);
                    showFireplaceStats(bleDeviceManager.fireLevel, bleDeviceManager.brightnessLevel);
                    bleDeviceManager.sendMessageToPerip();
                    // Reaching 0 disables the flame and speed controls, matching UpdateUI's rule.
                    if (bleDeviceManager.brightnessLevel == 0) {
                        setOnClickable(false);
                    }
                }
                break;
            case R.id.speed_up:
                // speedLevel runs 1–6, matching seek bar progress 0–5 through progress = speed -
                // 1.
                if (bleDeviceManager.speedLevel <= 5) {
                    bleDeviceManager.speedLevel += 1;
                    level = speedsLevel[bleDeviceManager.speedLevel - 1];
                    txtSpeed.setText(level);
                    otherValue.setText(level);
                    bleDeviceManager.sendMessageToPerip();
                }
                break;
            case R.id.speed_down:
                if (bleDeviceManager.speedLevel > 1) {
                    bleDeviceManager.speedLevel -= 1;
                    level = speedsLevel[bleDeviceManager.speedLevel - 1];
                    txtSpeed.setText(level);
                    otherValue.setText(level);
                    bleDeviceManager.sendMessageToPerip();
                }
                break;
            case R.id.timer_up:
                // The timer steps through off, 0:30 and then whole hours up to 6. From off (0 h 0
                // min) the first press sets 30 minutes and label 1. From 0:30 the next press sets
                // 1 h 0 min and label 2. Presses stop once hourOfTimer is 6, which shows label 7.
                if (bleDeviceManager.hourOfTimer < 6) {
                    bleDeviceManager.isTimerOn = true;
                    if (bleDeviceManager.hourOfTimer == 0 && bleDeviceManager.minuteOfTimer == 0) {
                        bleDeviceManager.minuteOfTimer = 30;
                        txtTimer.setText(timerLevel[1]);
                    } else {
                        bleDeviceManager.hourOfTimer += 1;
                        bleDeviceManager.minuteOfTimer = 0;
                        txtTimer.setText(timerLevel[bleDeviceManager.hourOfTimer + 1]);
                    }
                    bleDeviceManager.sendMessageToPerip();
                }
                break;
            case R.id.timer_down:
                if (bleDeviceManager.hourOfTimer >= 0 && bleDeviceManager.isTimerOn) {
                    // Below one hour (0:30), a press switches the timer off instead of lowering the
                    // hour; from 1:00 it steps back to 0:30.
                    if (bleDeviceManager.hourOfTimer == 0) {
                        bleDeviceManager.minuteOfTimer = 0;
                        bleDeviceManager.isTimerOn = false;
                        txtTimer.setText(timerLevel[0]);
                    } else {
                        bleDeviceManager.hourOfTimer -= 1;
                        // minuteOfTimer is 30 only at hour 0, so hour and minute stay consistent
                        // with label index hour + 1.
                        bleDeviceManager.minuteOfTimer = bleDeviceManager.hourOfTimer == 0 ? 30 : 0;
                        txtTimer.setText(timerLevel[bleDeviceManager.hourOfTimer + 1]);
                    }
                    bleDeviceManager.sendMessageToPerip();
                }
                break;

            // Shows only the flame grid panel.
            case R.id.txt_flame:
                innerControlShow(View.VISIBLE, View.GONE, View.GONE);
                break;

            case R.id.txt_bright:
                // Each of these shows the shared seek bar panel, then sets its title, range,
                // progress and role.
                innerControlShow(View.GONE, View.GONE, View.VISIBLE);
                brightInnerControl();
                break;
            case R.id.txt_speed:
                innerControlShow(View.GONE, View.GONE, View.VISIBLE);
                speedInnerControl();
                break;

            case R.id.txt_timer:
                innerControlShow(View.GONE, View.GONE, View.VISIBLE);
                timerInnerControl();
                break;
            case R.id.flame_check:
            // Both close buttons go back to the main panel and clear the seek bar role.
            case R.id.other_check:
                onCloseClick();
                break;

            case R.id.temperature_on:

                // Flips temperature control and sends the new state. The up and down handlers do
                // nothing while it is off.
                if (!bleDeviceManager.isTempCheckOn) {
                    bleDeviceManager.isTempCheckOn = true;
                    tempSwitch.setImageResource(R.drawable.ic_operature_temp_on);
                } else {
                    bleDeviceManager.isTempCheckOn = false;
                    tempSwitch.setImageResource(R.drawable.ic_operature_temp_off);
                }
                bleDeviceManager.sendMessageToPerip();
                break;
            case R.id.temperature_up:
                onTemperatureUp();
                break;
            case R.id.temperature_down:
                onTemperatureDown();
                break;

        }
    }

    /**
     * @param isClickable 按钮是否可点击
     */
    private void setOnClickable(boolean isClickable) {
        // Switches the flame and speed controls as one group. Disabling makes the step buttons
        // unclickable, hides the labels and buttons, shows the disable images and lays a grey
        // foreground over both layouts; enabling reverses each step.
        flameUp.setClickable(isClickable);
        flameDown.setClickable(isClickable);
        speedUp.setClickable(isClickable);
        speedDown.setClickable(isClickable);
        flameDisable.setVisibility(isClickable ? View.GONE : View.VISIBLE);
        speedDisable.setVisibility(isClickable ? View.GONE : View.VISIBLE);
        txtFlame.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        txtSpeed.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        flameUp.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        flameDown.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        speedUp.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        speedDown.setVisibility(isClickable ? View.VISIBLE : View.GONE);
        bFlame.setForeground(isClickable ? null : ContextCompat.getDrawable(OperationFragment.this.getContext(), R.drawable.operation_bg_grey));
        bSpeed.setForeground(isClickable ? null : ContextCompat.getDrawable(OperationFragment.this.getContext(), R.drawable.operation_bg_grey));

    }

    /**
     * 降温
     */
    private void onTemperatureDown() {
        // Fahrenheit steps down within 62–83 and Celsius within 17–28. A value of 210 F or 155 C
        // is first set to 83 F or 28 C, so the same press lowers it to 82 F or 27 C. A value below
        // the floor is raised to the floor and not sent. Example: tempF 70 becomes 69 and is sent;
        // tempF 62 sends nothing.
        if (bleDeviceManager.isTempCheckOn) {
            onButtonAnimation(tempDown);
            if (bleDeviceManager.isTempF) {
                if (bleDeviceManager.tempF == 210) {
                    bleDeviceManager.isTempAlwaysOn = false;
                    bleDeviceManager.tempF = 83;
                }
                if (bleDeviceManager.tempF < 62) {
                    bleDeviceManager.tempF = 62;
                }
                if (bleDeviceManager.tempF > 62 && bleDeviceManager.tempF <= 83) {
                    bleDeviceManager.tempF -= 1;
                    bleDeviceManager.isTempAlwaysOn = false;
                    bleDeviceManager.sendMessageToPerip();
                    tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempF), "F"));
                }
            } else {
                if (bleDeviceManager.tempC == 155) {
                    bleDeviceManager.isTempAlwaysOn = false;
                    bleDeviceManager.tempC = 28;
                }
                if (bleDeviceManager.tempC < 17) {
                    bleDeviceManager.tempC = 17;
                }
                if (bleDeviceManager.tempC > 17 && bleDeviceManager.tempC <= 28) {
                    bleDeviceManager.tempC -= 1;
                    bleDeviceManager.isTempAlwaysOn = false;
                    bleDeviceManager.sendMessageToPerip();
                    tempType = "C";
                    tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempC), "C"));
                }
            }
        }
    }

    /**
     * 升温
     */
    private void onTemperatureUp() {
        // Steps up from 62–82 F or 17–27 C. The step that reaches 83 F or 28 C sets isTempAlwaysOn
        // and shows "ON" instead of the number. At 83 F or 28 C, or at any value outside the
        // range, a press only plays the animation. Example: 82 F becomes 83, is shown as ON and is
        // sent.
        if (bleDeviceManager.isTempCheckOn) {
            onButtonAnimation(tempUP);
            if (bleDeviceManager.isTempF) {
                if (bleDeviceManager.tempF >= 62 && bleDeviceManager.tempF <= 82) {
                    bleDeviceManager.tempF += 1;
                    if (bleDeviceManager.tempF <= 82) {
                        tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempF), "F"));
                    } else {
                        bleDeviceManager.isTempAlwaysOn = true;
                        tempTxt.setText(getString(R.string.temperature_text, "ON", "F"));
                    }
                    bleDeviceManager.sendMessageToPerip();
                }
            } else {
                if (bleDeviceManager.tempC >= 17 && bleDeviceManager.tempC <= 27) {
                    bleDeviceManager.tempC += 1;
                    if (bleDeviceManager.tempC <= 27) {
                        tempTxt.setText(getString(R.string.temperature_text, String.valueOf(bleDeviceManager.tempC), "C"));
                    } else {
                        bleDeviceManager.isTempAlwaysOn = true;
                        tempTxt.setText(getString(R.string.temperature_text, "ON", "C"));
                    }
                    bleDeviceManager.sendMessageToPerip();
                }
            }
        }
    }


    /**
     * Converts the manager's timer to total minutes and maps it onto seek positions 0–7. 0 minutes
     * is 0, 1–44 is 1 and 45–89 is 2, then each 60-minute band is one step, and 330 or more is 7.
     * Example: 2 h 0 min is 120 minutes, which falls in 90–149, so progress is 3 and the label is
     * timerLevel[3].
     */
    private void timerInnerControl() {
        otherTitle.setText(getString(R.string.timer_title));
        otherImage.setBackgroundResource(R.drawable.ic_operature_timer);
        otherSeekBar.setMax(7);
        int minute = timeConvertsMinute(bleDeviceManager.hourOfTimer, bleDeviceManager.minuteOfTimer);
        if (minute == 0) {
            otherValue.setText(timerLevel[0]);
            otherSeekBar.setProgress(0);
        }
        if (minute > 0 && minute <= 44) {
            otherValue.setText(timerLevel[1]);
            otherSeekBar.setProgress(1);
        } else if (minute >= 45 && minute <= 89) {
            otherSeekBar.setProgress(2);
            otherValue.setText(timerLevel[2]);
        } else if (minute >= 90 && minute <= 149) {
            otherSeekBar.setProgress(3);
            otherValue.setText(timerLevel[3]);
        } else if (minute >= 150 && minute <= 209) {

            otherSeekBar.setProgress(4);
            otherValue.setText(timerLevel[4]);
        } else if (minute >= 210 && minute <= 269) {

            otherSeekBar.setProgress(5);
            otherValue.setText(timerLevel[5]);
        } else if (minute >= 270 && minute <= 329) {

            otherSeekBar.setProgress(6);
            otherValue.setText(timerLevel[6]);
        } else if (minute >= 330) {

            otherSeekBar.setProgress(7);
            otherValue.setText(timerLevel[7]);
        }
        // TIMER makes UpdateUI and onProgressChanged treat the seek bar as the timer.
        controlSeekBarType.setCurrentType(ControlSeekBarType.TIMER);
    }


    /**
     * Progress is speed minus one, so speeds 1–6 fill the 0–5 range.
     */
    private void speedInnerControl() {
        otherTitle.setText(getString(R.string.speed_title));
        otherImage.setBackgroundResource(R.drawable.ic_operature_speed);
        int level = bleDeviceManager.speedLevel;
        otherValue.setText(speedsLevel[level - 1]);
        otherSeekBar.setMax(5);
        otherSeekBar.setProgress(level - 1);
        controlSeekBarType.setCurrentType(ControlSeekBarType.SPEED);
    }


    /**
     * Brightness 0–5 maps directly onto progress with max 5.
     */
    private void brightInnerControl() {
        otherTitle.setText(getString(R.string.birght_title));
        otherImage.setBackgroundResource(R.drawable.ic_operature_bright);
        int level = bleDeviceManager.brightnessLevel;
        otherValue.setText(brightLevel[level]);
        otherSeekBar.setMax(5);
        otherSeekBar.setProgress(level);
        controlSeekBarType.setCurrentType(ControlSeekBarType.BRIGHT);
    }


    /**
     * The flame grid, the main controls and the shared seek bar panel share one area; every caller
     * passes one VISIBLE and two GONE.
     */
    private void innerControlShow(int flameVisibility, int allVisibility, int otherVisibility) {
        flameLayout.setVisibility(flameVisibility);
        allLayout.setVisibility(allVisibility);
        otherLayout.setVisibility(otherVisibility);
    }

    public void onCloseClick() {
        // Back to the main controls.
        innerControlShow(View.GONE, View.VISIBLE, View.GONE);
        // INITIAL stops UpdateUI from touching the shared seek bar.
        controlSeekBarType.setCurrentType(ControlSeekBarType.INITIAL);
    }

    /**
     * Starts the view 2 pixels down and lets a very soft, highly bouncy spring pull translationY
     * back to 0, so each temperature press gives a short wobble.
     */
    private void onButtonAnimation(View view) {
        final SpringForce spring = new SpringForce(0f)
                .setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY)
                .setStiffness(SpringForce.STIFFNESS_VERY_LOW);
        final SpringAnimation animation = new SpringAnimation(view, SpringAnimation.TRANSLATION_Y)
                .setSpring(spring);
        animation.setStartValue(2);
        animation.start();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String level;
        int currentType = controlSeekBarType.getCurrentType();
        bleDeviceManager.isTimeAdjust = false;
        if (fromUser) {
            switch (currentType) {
                case ControlSeekBarType.SPEED:
                    level = speedsLevel[progress];
                    otherValue.setText(level);
                    txtSpeed.setText(level);
                    // Progress 0–5 becomes speed 1–6.
                    bleDeviceManager.speedLevel = progress + 1;
                    bleDeviceManager.sendMessageToPerip();
                    break;
                case ControlSeekBarType.BRIGHT:
                    // The image is drawn with the new progress before brightnessLevel is stored.
                    showFireplaceStats(bleDeviceManager.fireLevel, progress);
                    level = brightLevel[progress];
                    otherValue.setText(level);
                    txtBright.setText(level);
                    bleDeviceManager.brightnessLevel = progress;
                    // As with the buttons: brightness 0 disables the flame and speed controls.
                    setOnClickable(progress != 0);
                    bleDeviceManager.sendMessageToPerip();
                    break;
                case ControlSeekBarType.TIMER:
                    bleDeviceManager.isTimeAdjust = true;
                    level = timerLevel[progress];
                    otherValue.setText(level);
                    txtTimer.setText(level);
                    // Progress 0 turns the timer off, 1 sets 0 h 30 min, and higher values set
                    // whole hours. Example: progress 3 sets hour 2 and minute 0.
                    if (progress == 0) {
                        bleDeviceManager.isTimerOn = false;
                        bleDeviceManager.hourOfTimer = 0;
                        bleDeviceManager.minuteOfTimer = 0;
                    } else {
                        bleDeviceManager.isTimerOn = true;
                        bleDeviceManager.hourOfTimer = progress - 1;
                        if (progress == 1) {
                            bleDeviceManager.minuteOfTimer = 30;
                        } else {
                            bleDeviceManager.minuteOfTimer = 0;
                        }
                    }
                    bleDeviceManager.sendMessageToPerip();
            }
        }
    }

    /**
     * Nothing happens at touch start or stop; onProgressChanged handles each progress step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 根据火焰和亮度等级显示壁炉状态图
     *
     * @param fireLevel       Fire Image
     * @param brightnessLevel Brightness Image
     */
    private void showFireplaceStats(int fireLevel, int brightnessLevel) {
        // Picks one image level from fb_levle_images, six brightness levels per fire level: level
        // = block start + brightness. The block starts are 0, 6, 12, 18 and 24 for fire levels 1,
        // 2, 4, 5 and 6. Example: fire 2 with brightness 3 gives 9. Any other fire level, or a
        // brightness outside 0–5, sets no level after the resource is reloaded.
        fBstate.setImageResource(R.drawable.fb_levle_images);
        switch (fireLevel) {
            case 1:
                switch (brightnessLevel) {
                    case 0:
                        fBstate.setImageLevel(0);
                        break;
                    case 1:
                        fBstate.setImageLevel(1);
                        break;
                    case 2:
                        fBstate.setImageLevel(2);
                        break;
                    case 3:
                        fBstate.setImageLevel(3);
                        break;
                    case 4:
                        fBstate.setImageLevel(4);
                        break;
                    case 5:
                        fBstate.setImageLevel(5);
                        break;
                }
                break;
            case 2:
                switch (brightnessLevel) {
                    case 0:
                        fBstate.setImageLevel(6);
                        break;
                    case 1:
                        fBstate.setImageLevel(7);
                        break;
                    case 2:
                        fBstate.setImageLevel(8);
                        break;
                    case 3:
                        fBstate.setImageLevel(9);
                        break;
                    case 4:
                        fBstate.setImageLevel(10);
                        break;
                    case 5:
                        fBstate.setImageLevel(11);
                        break;
                }
                break;
            case 4:
                switch (brightnessLevel) {
                    case 0:
                        fBstate.setImageLevel(12);
                        break;
                    case 1:
                        fBstate.setImageLevel(13);
                        break;
                    case 2:
                        fBstate.setImageLevel(14);
                        break;
                    case 3:
                        fBstate.setImageLevel(15);
                        break;
                    case 4:
                        fBstate.setImageLevel(16);
                        break;
                    case 5:
                        fBstate.setImageLevel(17);
                        break;
                }
                break;

            case 5:
                switch (brightnessLevel) {
                    case 0:
                        fBstate.setImageLevel(18);
                        break;
                    case 1:
                        fBstate.setImageLevel(19);
                        break;
                    case 2:
                        fBstate.setImageLevel(20);
                        break;
                    case 3:
                        fBstate.setImageLevel(21);
                        break;
                    case 4:
                        fBstate.setImageLevel(22);
                        break;
                    case 5:
                        fBstate.setImageLevel(23);
                        break;
                }
                break;
            case 6:
                switch (brightnessLevel) {
                    case 0:
                        fBstate.setImageLevel(24);
                        break;
                    case 1:
                        fBstate.setImageLevel(25);
                        break;
                    case 2:
                        fBstate.setImageLevel(26);
                        break;
                    case 3:
                        fBstate.setImageLevel(27);
                        break;
                    case 4:
                        fBstate.setImageLevel(28);
                        break;
                    case 5:
                        fBstate.setImageLevel(29);
                        break;
                }
                break;

        }
    }

    private void onShowLoading() {
        // Indeterminate and not cancellable, so the user cannot close it; UpdateUI dismisses it on
        // CHANGE_INIT.
        loadDiag = new MaterialDialog.Builder(getContext())
                .title(R.string.dialog_init)
                .content(R.string.dialog_hint)
                .progress(true, 0)
                .build();
        loadDiag.setCancelable(false);
        loadDiag.show();
    }

    /**
     * The stored list is JSON under the localDevice preference, and the default "1" means nothing
     * has been stored.
     */
    private void saveLocalBleDevice(BleDevice bleDevice) {
        ArrayList<LocalBleDevice> bleDevices = new ArrayList<>();
        LocalBleDevice localBleDevice = getSaveLocalBleDevice(getContext(), bleDevice);
        // Writes only when the key is not yet stored. This device, with its advertised name as the
        // custom name, is then put first in the stored list, ahead of the devices already there.
        if (!TextUtils.equals(bleDevice.getKey(), localBleDevice.getKey())) {
            String localDeviceListJson = (String) SharepreferenceUtil.get(getContext(), "localDevice", "1");
            if (!TextUtils.equals(localDeviceListJson, "1")) {
                // Existing entries are loaded first, so adding this device keeps them in the
                // rewritten list.
                bleDevices.addAll(JsonUtils.getInstance().jsonToList(localDeviceListJson, LocalBleDevice.class));
            }
            localBleDevice.setKey(bleDevice.getKey());
            localBleDevice.setMac(bleDevice.getMac());
            localBleDevice.setCustomName(bleDevice.getName());
            bleDevices.add(0, localBleDevice);
            String jsonValue = JsonUtils.getInstance().ListToJson(bleDevices);
            SharepreferenceUtil.putAndApply(getContext(), "localDevice", jsonValue);
        }
    }

    /**
     * Returns the stored entry whose key equals the device's key, the last one if several match.
     * When nothing matches or no list is stored, it returns a new LocalBleDevice.
     */
    private LocalBleDevice getSaveLocalBleDevice(Context context, BleDevice bleDevice) {
        LocalBleDevice result = new LocalBleDevice();
        String localDeviceListJson = (String) SharepreferenceUtil.get(context, "localDevice", "1");
        if (!TextUtils.equals(localDeviceListJson, "1")) {
            ArrayList<LocalBleDevice> bleDevices = (ArrayList<LocalBleDevice>) JsonUtils.getInstance().jsonToList(localDeviceListJson, LocalBleDevice.class);
            for (LocalBleDevice ble : bleDevices) {
                if (ble.getKey().equals(bleDevice.getKey())) {
                    result = ble;
                }
            }
        }
        return result;
    }

    /**
     * Total minutes from hours and minutes; an hour of zero or below adds nothing. Example: 2 h 0
     * min gives 120 and 0 h 30 min gives 30.
     */
    private int timeConvertsMinute(int hour, int minute) {
        int rHour = hour > 0 ? hour * 60 : 0;
        return rHour + minute;
    }
}
