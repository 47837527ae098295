/*
 * Shows the settings screen and ties each row to an action: a language picker, a temperature-unit
 * picker, clearing app data, opening a usage-guide link and the store listing, plus switches for
 * the app passcode and auto-reconnect. onViewCreated reads the current values from AppLocker,
 * LocaleUtils and SharepreferenceUtil to fill the labels and switches, then attaches the
 * listeners. Later changes write back to the same stores, the "auto_startup" and "TempType" keys
 * and the saved locale index. The temperature picker also changes the unit fields on the shared
 * SingleBleDeviceManager and sends them to the device, so it opens only while that manager reports
 * the device powered on with temperature checking on.
 */
package com.solrovio.solrovio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.balram.locker.view.AppLocker;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.ble.SingleBleDeviceManager;
import com.solrovio.solrovio.local.LocaleText;
import com.solrovio.solrovio.local.views.LocaleTextView;
import com.solrovio.solrovio.util.DataCleanManager;
import com.solrovio.solrovio.util.LocaleUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.solrovio.solrovio.util.TemperatureUtil;
import com.solrovio.solrovio.util.ToastUtil;

import java.util.Locale;

/*
* 设置选项
* */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Views are bound in onViewCreated; each switch gets its checked state there before its
     * listener is attached.
     */
    private Switch applock,reconnectedSwitch;
    private RelativeLayout localButton,resetAppButton,usageGuideButton,feedbackButton,temperatureButton;
    private TextView txtLanguage;
    private LocaleTextView txtTemperature;

    /**
     * Display labels loaded from R.array.local_language_array and R.array.local_temperature; the
     * dialogs list the same arrays, so a dialog position indexes straight into these.
     */
    private String  temperature[],language[];

    /**
     * An empty argument Bundle is attached; the fragment reads no arguments.
     */
    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        localButton = view.findViewById(R.id.language_switch);
        txtLanguage = view.findViewById(R.id.language_type);
        resetAppButton = view.findViewById(R.id.rest_app);
        temperatureButton = view.findViewById(R.id.temperature_switch);
        txtTemperature = view.findViewById(R.id.temperature_type);
        usageGuideButton = view.findViewById(R.id.usge_guide);
        feedbackButton = view.findViewById(R.id.feedback);

        language = getResources().getStringArray(R.array.local_language_array);
        temperature = getResources().getStringArray(R.array.local_temperature);


        applock = view.findViewById(R.id.applock_switch);
        reconnectedSwitch = view.findViewById(R.id.reconnected_switch);


        // The switch mirrors whether AppLocker holds a passcode, not a separate preference, so it
        // is re-derived each time the view is rebuilt.
        boolean applockState = AppLocker.getInstance().getAppLock().isPasscodeSet();
        applock.setChecked(applockState);

        // A result of -1 falls back to the first label, so -1 shows language[0]; any other value
        // is used as an array index directly.
        int index = LocaleUtils.getLocaleIndex(getActivity().getApplication());
        if (index != -1) {
            txtLanguage.setText(language[index]);
        }else {
            txtLanguage.setText(language[0]);
        }

        // Defaults to false when "auto_startup" has never been written.
        boolean isReconnected = (boolean) SharepreferenceUtil.get(getContext(),"auto_startup",false);
        reconnectedSwitch.setChecked(isReconnected);
        // Only the exact string "F" picks the first label; "C" or any other stored value shows
        // temperature[1], and an unset key counts as "F".
        String temperatureType = (String) SharepreferenceUtil.get(getContext(),"TempType","F");

        if (temperatureType.equals("F")){
            txtTemperature.setText(temperature[0]);
        }else {
            txtTemperature.setText(temperature[1]);
        }



        // All five rows share this fragment's onClick, which dispatches on the clicked view's id.
        localButton.setOnClickListener(this);
        temperatureButton.setOnClickListener(this);
        resetAppButton.setOnClickListener(this);
        usageGuideButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);

        // Attached after setChecked(applockState), so filling in the initial state does not open
        // the lock screen.
        applock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // App lock preference: 1 disables an existing passcode, 0 sets a new one
                boolean applockState = AppLocker.getInstance().getAppLock().isPasscodeSet();
                // The type sent is chosen from whether a passcode exists now, not from isChecked:
                // with a passcode set the lock screen gets 1, otherwise 0.
                int state = applockState ? 1 : 0;
                Intent intent = new Intent(getActivity(), ShowLockActivity.class);
                intent.putExtra("type", state);
                startActivity(intent);
                // The switch keeps the toggled value; it is read back from isPasscodeSet only when
                // onViewCreated runs again.
                applock.setChecked(isChecked);
            }
        });

        reconnectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once under the key that onViewCreated reads.
                SharepreferenceUtil.putAndApply(getContext(),"auto_startup",isChecked);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.language_switch:
                showLanguageList();
                break;
            case R.id.temperature_switch:
                SingleBleDeviceManager bleSingleDeviceManager = SingleBleDeviceManager.getInstance();

                // Both flags are read from the shared manager; power is checked first, so a
                // powered-off device shows the "open device" hint even if temperature checking is
                // off.
                if (bleSingleDeviceManager.isPowerOn){
                    if (bleSingleDeviceManager.isTempCheckOn){
                        showTemperatureList(bleSingleDeviceManager);
                    }else {
                        ToastUtil.showInfo(getContext(),getString(R.string.show_hint));
                    }
                }else {
                    ToastUtil.showInfo(getContext(),getString(R.string.show_open_device));
                }
                break;
            case R.id.rest_app:
                showClearCacheDialog();
                break;
            case R.id.usge_guide:
                // Opens the URL from the usge_url string resource with any app that handles
                // browsable ACTION_VIEW links.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                String urlString = getString(R.string.usge_url);
                Uri uri = Uri.parse(urlString);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.feedback:
                // Opens the store page for this app's own package; if no app handles the market:
                // scheme, a warning toast is shown instead.
                Uri uris = Uri.parse("market://details?id="+getContext().getPackageName());
                Intent intents = new Intent(Intent.ACTION_VIEW, uris);
                try {
                    startActivity(intents);
                }catch (ActivityNotFoundException e){
                    ToastUtil.showWarning(getContext(),"Couldn't launch the market !");
                }
                break;
        }
    }

    private void showLanguageList() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.local_language)
                .items(R.array.local_language_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The label changes for any position, but only positions 0, 1 and 2 switch
                        // the locale (US English, Spain Spanish, France French).
                        txtLanguage.setText(language[position]);
                        switch (position){
                            case 0:
                                LocaleText.setLocale(new Locale("en", "US"), getContext());
                                break;
                            case 1:
                                LocaleText.setLocale(new Locale("es", "ES"), getContext());
                                break;
                            case 2:
                                LocaleText.setLocale(new Locale("fr", "FR"), getContext());
                                break;
                        }
                        // The saved position is what LocaleUtils.getLocaleIndex returns in
                        // onViewCreated to pick the label.
                        LocaleUtils.saveLocale(getActivity().getApplication(), position);
                    }
                })
                .show();
    }
    /**
     * The manager is passed as final so the dialog callback can change its fields after the click
     * handler has returned.
     */
    private void showTemperatureList(final SingleBleDeviceManager bleDeviceManager) {
        new MaterialDialog.Builder(getContext())
                .title(R.string.local_temprature)
                .items(R.array.local_temperature)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        txtTemperature.setText(temperature[position]);
                        // Position 0 switches to Fahrenheit and recomputes tempF from the current
                        // tempC; any other position switches to Celsius and recomputes tempC from
                        // tempF, so the field for the new unit is derived from the other one.
                        if (position == 0){
                            bleDeviceManager.isTempF = true;
                            bleDeviceManager.tempF = TemperatureUtil.getTempFFromTempC(bleDeviceManager.tempC);
                            SharepreferenceUtil.putAndApply(getContext(),"TempType","F");
                        }else {
                            bleDeviceManager.isTempF = false;
                            SharepreferenceUtil.putAndApply(getContext(),"TempType","C");
                            bleDeviceManager.tempC = TemperatureUtil.getTempCFromTempF(bleDeviceManager.tempF);
                        }
                        // Sent after both the unit flag and the converted value are set, so the
                        // device gets the new unit with its matching value.
                        bleDeviceManager.sendMessageToPerip();
                    }
                })
                .show();
    }
    private void showClearCacheDialog() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.clear_cache)
                .content(R.string.clear_cache_hint)
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Runs only on the agree button; the disagree button just closes the
                        // dialog.
                        DataCleanManager.cleanApplicationData(getContext());
                    }
                })
                .show();
    }


}
