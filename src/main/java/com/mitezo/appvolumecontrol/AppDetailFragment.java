/*
 * Shows and edits one app's per-output volume settings: three sections (speaker, headset,
 * Bluetooth) each pair five stream switches with seekbars and percentage labels, and a fourth
 * holds a notification-adjust switch and a delay field. onActivityCreated reads the app's package
 * from the activity intent, calls restoreSettings to parse the JSON stored under
 * "configAppDetails" into the static TabsMainApp.appDetails map and push this package's values
 * into the widgets, and only then attaches listeners. Those listeners keep seekbar enablement in
 * step with the switches and with the headset and Bluetooth take-over switches, and set the static
 * TabsDetailApp.hasUnsavedChanges flag on edits.
 */
package com.mitezo.appvolumecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Fragment de configuration d'une application spécifique.
 * Contient les 4 sections (Haut-parleur, Écouteurs, Bluetooth, Paramètres).
 */
public class AppDetailFragment extends Fragment {

    /**
     * Package name read from the activity's "packageApp" extra; it is the outer key used to find
     * this app's entry in TabsMainApp.appDetails.
     */
    String appPackage;
    /**
     * Taken from the "nomApp" extra; null if the extra is absent.
     */
    String appName;
    /**
     * Taken from the "etatApp" extra, false when the extra is missing.
     */
    boolean appEtat;
    /**
     * Collapsible bodies of the four sections, looked up once in onActivityCreated so the header
     * click handlers can toggle them; they stay null until then.
     */
    View sectionHP;
    View sectionEarphone;
    View sectionBluetooth;
    View sectionParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // manager adds the returned view itself and attaching here as well would add it twice.
        return inflater.inflate(R.layout.app_detail_on, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout; the section views are stored in fields before the click handlers are created,
        // since those handlers read the fields when clicked.
        sectionHP = getView().findViewById(R.id.SectionSpeaker);
        sectionEarphone = getView().findViewById(R.id.SectionHeadset);
        sectionBluetooth = getView().findViewById(R.id.SectionBluetooth);
        sectionParams = getView().findViewById(R.id.SectionSettings);
        //header click
        getView().findViewById(R.id.HeaderSpeaker).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Any visibility other than GONE, including INVISIBLE, counts as expanded, so a
                // click collapses it. Expanded sections show the up arrow and collapsed ones the
                // down arrow; the other three header handlers follow the same pattern with their
                // own section and icon.
                if(sectionHP.getVisibility() == View.GONE) {
                    sectionHP.setVisibility(View.VISIBLE);
                    ImageView status = getView().findViewById(R.id.HeaderSpeakerStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    sectionHP.setVisibility(View.GONE);
                    ImageView status = getView().findViewById(R.id.HeaderSpeakerStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });
        //header click
        getView().findViewById(R.id.HeaderHeadset).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Same toggle as the speaker header, applied to the headset section and its status
                // icon.
                if(sectionEarphone.getVisibility() == View.GONE) {
                    sectionEarphone.setVisibility(View.VISIBLE);
                    ImageView status = getView().findViewById(R.id.HeaderHeadsetStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    sectionEarphone.setVisibility(View.GONE);
                    ImageView status = getView().findViewById(R.id.HeaderHeadsetStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });
        //header click
        getView().findViewById(R.id.HeaderBluetooth).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                if(sectionBluetooth.getVisibility() == View.GONE) {
                    sectionBluetooth.setVisibility(View.VISIBLE);
                    ImageView status = getView().findViewById(R.id.HeaderBluetoothStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    sectionBluetooth.setVisibility(View.GONE);
                    ImageView status = getView().findViewById(R.id.HeaderBluetoothStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });
        //header click
        getView().findViewById(R.id.HeaderSettings).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                if(sectionParams.getVisibility() == View.GONE) {
                    sectionParams.setVisibility(View.VISIBLE);
                    ImageView status = getView().findViewById(R.id.HeaderSettingsStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    sectionParams.setVisibility(View.GONE);
                    ImageView status = getView().findViewById(R.id.HeaderSettingsStatusIcon);
                    status.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });
        //initialisations
        Intent intentApp = getActivity().getIntent();
        // The extras are read from the hosting activity's intent, so they must be on the intent
        // that started it; without "packageApp" appPackage is null and restoreSettings then looks
        // up the null key.
        appPackage = intentApp.getStringExtra("packageApp");
        appName = intentApp.getStringExtra("nomApp");
        // These values are read before restoreSettings runs, because it uses appPackage to pick
        // this app's entry.
        appEtat = intentApp.getBooleanExtra("etatApp", false);
        //charge les configurations sauvegardees pour l'application en cours
        restoreSettings();
        //SECTION HAUT-PARLEUR
        bindSwitchToSeekBar(R.id.switchDetailMediaOnSpeaker, R.id.seekBarDetailMediaOnSpeaker);
        // Switch listeners are bound only after restoreSettings has set the switches, so the
        // restored setChecked calls neither set the unsaved flag nor open the notification dialog.
        bindSwitchToSeekBar(R.id.switchDetailRingOnSpeaker, R.id.seekBarDetailRingOnSpeaker);
        bindSwitchToSeekBar(R.id.switchDetailAlarmOnSpeaker, R.id.seekBarDetailAlarmOnSpeaker);
        // Notification switches get their own binder, which besides enabling the seekbar may offer
        // to turn on switchAdjustNotifications when checked.
        bindNotificationSwitch(R.id.switchDetailNotificationOnSpeaker, R.id.seekBarDetailNotificationOnSpeaker);
        bindSwitchToSeekBar(R.id.switchDetailSystemOnSpeaker, R.id.seekBarDetailSystemOnSpeaker);
        // Seekbar listeners also come after restoreSettings: onProgressChanged sets the unsaved
        // flag for any change, so binding earlier would mark a freshly loaded configuration as
        // modified.
        bindSeekBarListener(R.id.seekBarDetailMediaOnSpeaker, R.id.TxtDetailMediaOnSpeaker);
        bindSeekBarListener(R.id.seekBarDetailRingOnSpeaker, R.id.TxtDetailRingOnSpeaker);
        bindSeekBarListener(R.id.seekBarDetailAlarmOnSpeaker, R.id.TxtDetailAlarmOnSpeaker);
        bindSeekBarListener(R.id.seekBarDetailNotificationOnSpeaker, R.id.TxtDetailNotificationOnSpeaker);
        bindSeekBarListener(R.id.seekBarDetailSystemOnSpeaker, R.id.TxtDetailSystemOnSpeaker);

        //SECTION CASQUE
        bindHeadsetTakeOverListener();
        // Each binder replaces any earlier checked-change listener on its switch, because
        // setOnCheckedChangeListener keeps a single listener; the take-over switch just above
        // therefore has only its own handler.
        bindSwitchToSeekBar(R.id.switchDetailMediaOnHeadset, R.id.seekBarDetailMediaOnHeadset);
        bindSwitchToSeekBar(R.id.switchDetailRingOnHeadset, R.id.seekBarDetailRingOnHeadset);
        bindSwitchToSeekBar(R.id.switchDetailAlarmOnHeadset, R.id.seekBarDetailAlarmOnHeadset);
        bindNotificationSwitch(R.id.switchDetailNotificationOnHeadset, R.id.seekBarDetailNotificationOnHeadset);
        bindSwitchToSeekBar(R.id.switchDetailSystemOnHeadset, R.id.seekBarDetailSystemOnHeadset);
        bindSeekBarListener(R.id.seekBarDetailMediaOnHeadset, R.id.TxtDetailMediaOnHeadset);
        bindSeekBarListener(R.id.seekBarDetailRingOnHeadset, R.id.TxtDetailRingOnHeadset);
        bindSeekBarListener(R.id.seekBarDetailAlarmOnHeadset, R.id.TxtDetailAlarmOnHeadset);
        bindSeekBarListener(R.id.seekBarDetailNotificationOnHeadset, R.id.TxtDetailNotificationOnHeadset);
        bindSeekBarListener(R.id.seekBarDetailSystemOnHeadset, R.id.TxtDetailSystemOnHeadset);

        //SECTION BLUETOOTH
        bindBluetoothTakeOverListener();
        bindSwitchToSeekBar(R.id.switchDetailMediaOnBluetooth, R.id.seekBarDetailMediaOnBluetooth);
        bindSwitchToSeekBar(R.id.switchDetailRingOnBluetooth, R.id.seekBarDetailRingOnBluetooth);
        bindSwitchToSeekBar(R.id.switchDetailAlarmOnBluetooth, R.id.seekBarDetailAlarmOnBluetooth);
        bindNotificationSwitch(R.id.switchDetailNotificationOnBluetooth, R.id.seekBarDetailNotificationOnBluetooth);
        bindSwitchToSeekBar(R.id.switchDetailSystemOnBluetooth, R.id.seekBarDetailSystemOnBluetooth);
        bindSeekBarListener(R.id.seekBarDetailMediaOnBluetooth, R.id.TxtDetailMediaOnBluetooth);
        bindSeekBarListener(R.id.seekBarDetailRingOnBluetooth, R.id.TxtDetailRingOnBluetooth);
        bindSeekBarListener(R.id.seekBarDetailAlarmOnBluetooth, R.id.TxtDetailAlarmOnBluetooth);
        bindSeekBarListener(R.id.seekBarDetailNotificationOnBluetooth, R.id.TxtDetailNotificationOnBluetooth);
        bindSeekBarListener(R.id.seekBarDetailSystemOnBluetooth, R.id.TxtDetailSystemOnBluetooth);

        //SECTION PARAMETRES
        bindSwitchChangeListener(R.id.switchAdjustNotifications);
        // The delay field only reports edits through the unsaved flag; its content is not parsed
        // here.
        bindEditTextWatcher(R.id.editDelayOn);
        // super.onActivityCreated is called last, after all widgets are restored and wired.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true only when the parsed JSON has an entry for appPackage, even if some of its keys
     * are missing or of the wrong type, since each control's restore helper quietly skips such
     * keys. The widgets must already exist, so this needs the fragment's view to be created.
     */
    public boolean restoreSettings() {
        boolean isConfRestored = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        // With nothing saved the default is the empty string, for which Gson returns null rather
        // than a map; the null check further down handles that case.
        String confJson = prefs.getString("configAppDetails", "");
        //read all settings in Json and rehydrate object
        java.lang.reflect.Type t = new TypeToken<HashMap<String, HashMap<String, Object>>>() {}.getType();
        // The parsed map replaces the shared static TabsMainApp.appDetails on every call, so other
        // code reading that field sees what was last loaded here.
        TabsMainApp.appDetails = gson.fromJson(confJson, t);
        AudioManager audioManager = (AudioManager) (getActivity().getSystemService(Context.AUDIO_SERVICE));
        //set all max of all seekbars
        initSeekBarMax(R.id.seekBarDetailMediaOnSpeaker, AudioManager.STREAM_MUSIC, audioManager);
        initSeekBarMax(R.id.seekBarDetailRingOnSpeaker, AudioManager.STREAM_RING, audioManager);
        initSeekBarMax(R.id.seekBarDetailAlarmOnSpeaker, AudioManager.STREAM_ALARM, audioManager);
        initSeekBarMax(R.id.seekBarDetailNotificationOnSpeaker, AudioManager.STREAM_NOTIFICATION, audioManager);
        initSeekBarMax(R.id.seekBarDetailSystemOnSpeaker, AudioManager.STREAM_SYSTEM, audioManager);
        initSeekBarMax(R.id.seekBarDetailMediaOnHeadset, AudioManager.STREAM_MUSIC, audioManager);
        initSeekBarMax(R.id.seekBarDetailRingOnHeadset, AudioManager.STREAM_RING, audioManager);
        initSeekBarMax(R.id.seekBarDetailAlarmOnHeadset, AudioManager.STREAM_ALARM, audioManager);
        initSeekBarMax(R.id.seekBarDetailNotificationOnHeadset, AudioManager.STREAM_NOTIFICATION, audioManager);
        initSeekBarMax(R.id.seekBarDetailSystemOnHeadset, AudioManager.STREAM_SYSTEM, audioManager);
        initSeekBarMax(R.id.seekBarDetailMediaOnBluetooth, AudioManager.STREAM_MUSIC, audioManager);
        initSeekBarMax(R.id.seekBarDetailRingOnBluetooth, AudioManager.STREAM_RING, audioManager);
        initSeekBarMax(R.id.seekBarDetailAlarmOnBluetooth, AudioManager.STREAM_ALARM, audioManager);
        initSeekBarMax(R.id.seekBarDetailNotificationOnBluetooth, AudioManager.STREAM_NOTIFICATION, audioManager);
        initSeekBarMax(R.id.seekBarDetailSystemOnBluetooth, AudioManager.STREAM_SYSTEM, audioManager);
        if(TabsMainApp.appDetails != null){
            // Inner keys match the controls' id names, such as "switchDetailMediaOnSpeaker", one
            // per switch, seekbar or edit field.
            HashMap<String, Object> conf = TabsMainApp.appDetails.get(appPackage);
            if(conf != null){
                // Set as soon as the entry exists, before any of its keys is read.
                isConfRestored = true;
                //SECTION HAUT-PARLEUR
                restoreSwitchState(conf, "switchDetailMediaOnSpeaker", R.id.switchDetailMediaOnSpeaker);
                restoreSwitchState(conf, "switchDetailRingOnSpeaker", R.id.switchDetailRingOnSpeaker);
                restoreSwitchState(conf, "switchDetailAlarmOnSpeaker", R.id.switchDetailAlarmOnSpeaker);
                restoreSwitchState(conf, "switchDetailNotificationOnSpeaker", R.id.switchDetailNotificationOnSpeaker);
                restoreSwitchState(conf, "switchDetailSystemOnSpeaker", R.id.switchDetailSystemOnSpeaker);
                setVolumeProgress(conf, "seekBarDetailMediaOnSpeaker", R.id.seekBarDetailMediaOnSpeaker, R.id.TxtDetailMediaOnSpeaker);
                setVolumeProgress(conf, "seekBarDetailRingOnSpeaker", R.id.seekBarDetailRingOnSpeaker, R.id.TxtDetailRingOnSpeaker);
                setVolumeProgress(conf, "seekBarDetailAlarmOnSpeaker", R.id.seekBarDetailAlarmOnSpeaker, R.id.TxtDetailAlarmOnSpeaker);
                setVolumeProgress(conf, "seekBarDetailNotificationOnSpeaker", R.id.seekBarDetailNotificationOnSpeaker, R.id.TxtDetailNotificationOnSpeaker);
                setVolumeProgress(conf, "seekBarDetailSystemOnSpeaker", R.id.seekBarDetailSystemOnSpeaker, R.id.TxtDetailSystemOnSpeaker);
                //SECTION CASQUE
                restoreSwitchState(conf, "switchDetailTakeOnSpeakerSettingsOnHeadset", R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
                restoreSwitchState(conf, "switchDetailMediaOnHeadset", R.id.switchDetailMediaOnHeadset);
                restoreSwitchState(conf, "switchDetailRingOnHeadset", R.id.switchDetailRingOnHeadset);
                restoreSwitchState(conf, "switchDetailAlarmOnHeadset", R.id.switchDetailAlarmOnHeadset);
                restoreSwitchState(conf, "switchDetailNotificationOnHeadset", R.id.switchDetailNotificationOnHeadset);
                restoreSwitchState(conf, "switchDetailSystemOnHeadset", R.id.switchDetailSystemOnHeadset);
                setVolumeProgress(conf, "seekBarDetailMediaOnHeadset", R.id.seekBarDetailMediaOnHeadset, R.id.TxtDetailMediaOnHeadset);
                setVolumeProgress(conf, "seekBarDetailRingOnHeadset", R.id.seekBarDetailRingOnHeadset, R.id.TxtDetailRingOnHeadset);
                setVolumeProgress(conf, "seekBarDetailAlarmOnHeadset", R.id.seekBarDetailAlarmOnHeadset, R.id.TxtDetailAlarmOnHeadset);
                setVolumeProgress(conf, "seekBarDetailNotificationOnHeadset", R.id.seekBarDetailNotificationOnHeadset, R.id.TxtDetailNotificationOnHeadset);
                setVolumeProgress(conf, "seekBarDetailSystemOnHeadset", R.id.seekBarDetailSystemOnHeadset, R.id.TxtDetailSystemOnHeadset);
                //SECTION BLUETOOTH
                restoreSwitchState(conf, "switchDetailTakeOnSpeakerSettingsOnBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
                restoreSwitchState(conf, "switchDetailMediaOnBluetooth", R.id.switchDetailMediaOnBluetooth);
                restoreSwitchState(conf, "switchDetailRingOnBluetooth", R.id.switchDetailRingOnBluetooth);
                restoreSwitchState(conf, "switchDetailAlarmOnBluetooth", R.id.switchDetailAlarmOnBluetooth);
                restoreSwitchState(conf, "switchDetailNotificationOnBluetooth", R.id.switchDetailNotificationOnBluetooth);
                restoreSwitchState(conf, "switchDetailSystemOnBluetooth", R.id.switchDetailSystemOnBluetooth);
                setVolumeProgress(conf, "seekBarDetailMediaOnBluetooth", R.id.seekBarDetailMediaOnBluetooth, R.id.TxtDetailMediaOnBluetooth);
                setVolumeProgress(conf, "seekBarDetailRingOnBluetooth", R.id.seekBarDetailRingOnBluetooth, R.id.TxtDetailRingOnBluetooth);
                setVolumeProgress(conf, "seekBarDetailAlarmOnBluetooth", R.id.seekBarDetailAlarmOnBluetooth, R.id.TxtDetailAlarmOnBluetooth);
                setVolumeProgress(conf, "seekBarDetailNotificationOnBluetooth", R.id.seekBarDetailNotificationOnBluetooth, R.id.TxtDetailNotificationOnBluetooth);
                setVolumeProgress(conf, "seekBarDetailSystemOnBluetooth", R.id.seekBarDetailSystemOnBluetooth, R.id.TxtDetailSystemOnBluetooth);
                //SECTION PARAMETRES
                restoreSwitchState(conf, "switchAdjustNotifications", R.id.switchAdjustNotifications);
                // The delay is stored and restored as a String value.
                restoreEditText(conf, "editDelayOn", R.id.editDelayOn);
            }
        }
        //set default value for some switch
        if(!isConfRestored){
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
        }
        //enable each seekbar according to its switch, on each section
        refreshSpeakerSeekBars();
        refreshHeadsetSeekBars(); //casque
        refreshBluetoothSeekBars();  //bluetooth
        //then apply the take over state on the sections casque and Bluetooth
        updateHeadsetControls();
        updateBluetoothControls();
        return isConfRestored;
    }

    /**
     * Enables each speaker seekbar exactly when its switch is checked; the headset and Bluetooth
     * variants below do the same for their own section.
     */
    public void refreshSpeakerSeekBars(){
        //read first the switch state and then enable the seekbar depending on the state
        syncSeekBarEnabled(R.id.switchDetailMediaOnSpeaker, R.id.seekBarDetailMediaOnSpeaker);
        syncSeekBarEnabled(R.id.switchDetailRingOnSpeaker, R.id.seekBarDetailRingOnSpeaker);
        syncSeekBarEnabled(R.id.switchDetailAlarmOnSpeaker, R.id.seekBarDetailAlarmOnSpeaker);
        syncSeekBarEnabled(R.id.switchDetailNotificationOnSpeaker, R.id.seekBarDetailNotificationOnSpeaker);
        syncSeekBarEnabled(R.id.switchDetailSystemOnSpeaker, R.id.seekBarDetailSystemOnSpeaker);
    }

    /**
     * Called from restoreSettings and from updateHeadsetControls when take-over is off.
     */
    public void refreshHeadsetSeekBars(){
        //casque
        syncSeekBarEnabled(R.id.switchDetailMediaOnHeadset, R.id.seekBarDetailMediaOnHeadset);
        syncSeekBarEnabled(R.id.switchDetailRingOnHeadset, R.id.seekBarDetailRingOnHeadset);
        syncSeekBarEnabled(R.id.switchDetailAlarmOnHeadset, R.id.seekBarDetailAlarmOnHeadset);
        syncSeekBarEnabled(R.id.switchDetailNotificationOnHeadset, R.id.seekBarDetailNotificationOnHeadset);
        syncSeekBarEnabled(R.id.switchDetailSystemOnHeadset, R.id.seekBarDetailSystemOnHeadset);
    }

    /**
     * Called from restoreSettings and from updateBluetoothControls when take-over is off.
     */
    public void refreshBluetoothSeekBars(){
        //bluetooth
        syncSeekBarEnabled(R.id.switchDetailMediaOnBluetooth, R.id.seekBarDetailMediaOnBluetooth);
        syncSeekBarEnabled(R.id.switchDetailRingOnBluetooth, R.id.seekBarDetailRingOnBluetooth);
        syncSeekBarEnabled(R.id.switchDetailAlarmOnBluetooth, R.id.seekBarDetailAlarmOnBluetooth);
        syncSeekBarEnabled(R.id.switchDetailNotificationOnBluetooth, R.id.seekBarDetailNotificationOnBluetooth);
        syncSeekBarEnabled(R.id.switchDetailSystemOnBluetooth, R.id.seekBarDetailSystemOnBluetooth);
    }
    /**
     * Sets the bar's max to AudioManager.getStreamMaxVolume for the given stream; for example a
     * stream reporting 15 makes the bar run from 0 to 15.
     */
    public void initSeekBarMax(int seekBar, int stream, AudioManager audioManager){
        SeekBar sb = getView().findViewById(seekBar);
        sb.setMax(audioManager.getStreamMaxVolume(stream));
    }

    /**
     * Sets a seekbar from a stored volume step and writes its label. The value is read as a Double
     * because Gson stores JSON numbers that way, then truncated to int. A missing key unboxes null
     * and throws before setProgress, so the catch leaves both bar and label unchanged.
     */
    public void setVolumeProgress(HashMap<String, Object> conf, String prop, int seekbar, int percLbl){
        try{
            SeekBar sb = getView().findViewById(seekbar);
            int volInt = ((Double) conf.get(prop)).intValue();
            double vol = volInt;
            double dMaxVol = sb.getMax();
            // Doubles keep the division from truncating before the multiply: stored 7.0 with max
            // 15 gives (int)(7/15.0*100) = 46%, whereas integer 7/15 would give 0%.
            int percVal = (int) ((vol / dMaxVol) * 100);
            sb.setProgress(volInt);
            //apply changes to label
            TextView txt = getView().findViewById(percLbl);
            txt.setText(percVal + "%");
        } catch(Throwable e){
        }
    }

    /**
     * The seekbar's enabled state mirrors the switch's isChecked; any lookup or cast failure
     * leaves the seekbar as it was.
     */
    public void syncSeekBarEnabled(int sw, int sb){
        try{
            SwitchCompat switchView = getView().findViewById(sw);
            SeekBar sbe = getView().findViewById(sb);
            sbe.setEnabled(switchView.isChecked());
        } catch(Throwable e){}
    }

    /**
     * Applies the headset take-over switch: when checked, all five headset switches and seekbars
     * are disabled; when unchecked, the switches are enabled and each seekbar follows its own
     * switch. Called by restoreSettings and on every take-over toggle.
     */
    public void updateHeadsetControls(){
        try{
            SwitchCompat sw = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
            //switches are disabled while the speaker settings are taken over
            ((SwitchCompat) getView().findViewById(R.id.switchDetailMediaOnHeadset)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailRingOnHeadset)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailAlarmOnHeadset)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailNotificationOnHeadset)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailSystemOnHeadset)).setEnabled(!sw.isChecked());
            // The seekbars cannot simply be set to the negated take-over state in this branch,
            // because a seekbar whose own stream switch is unchecked must stay disabled.
            if(!sw.isChecked()){
                //enable seekbars according to their own switch
                refreshHeadsetSeekBars();
            } else{
                //disable all seekbars
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOnHeadset)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOnHeadset)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOnHeadset)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOnHeadset)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOnHeadset)).setEnabled(!sw.isChecked());
            }
        } catch(Throwable e){
                //exception silencieuse
        }
    }

    /**
     * Same rules as updateHeadsetControls, applied to the Bluetooth take-over switch and its five
     * stream switches and seekbars.
     */
    public void updateBluetoothControls(){
        try{
            SwitchCompat sw = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
            //switches are disabled while the speaker settings are taken over
            ((SwitchCompat) getView().findViewById(R.id.switchDetailMediaOnBluetooth)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailRingOnBluetooth)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailAlarmOnBluetooth)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailNotificationOnBluetooth)).setEnabled(!sw.isChecked());
            ((SwitchCompat) getView().findViewById(R.id.switchDetailSystemOnBluetooth)).setEnabled(!sw.isChecked());
            if(!sw.isChecked()){
                //enable seekbars according to their own switch
                refreshBluetoothSeekBars();
            } else{
                //disable all seekbars
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOnBluetooth)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOnBluetooth)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOnBluetooth)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOnBluetooth)).setEnabled(!sw.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOnBluetooth)).setEnabled(!sw.isChecked());
            }
        } catch(Throwable e){
            //exception silencieuse
        }
    }

    /**
     * Gson yields Boolean for JSON true and false; a missing key makes the unboxing throw and a
     * non-Boolean value fails the cast, and either way the catch keeps the switch's current state.
     */
    public void restoreSwitchState(HashMap<String, Object> conf, String prop, int swControl){
        try{
            SwitchCompat sw = getView().findViewById(swControl);
            sw.setChecked((Boolean) conf.get(prop));
        } catch(Throwable confReadEx){
        }
    }

    /**
     * Checks the switch with no stored value involved; restoreSettings uses it for defaults when
     * the app has no saved entry.
     */
    public void checkSwitch(int swControl){
        try{
            SwitchCompat sw = getView().findViewById(swControl);
            sw.setChecked(true);
        } catch(Throwable confReadEx){
        }
    }

    /**
     * A non-String value fails the cast and the catch leaves the field unchanged.
     */
    public void restoreEditText(HashMap<String, Object> conf, String prop, int edText){
        try{
            EditText et = getView().findViewById(edText);
            et.setText((String) conf.get(prop));
        } catch(Throwable confReadEx){
        }
    }

    /**master event binding for volume seekbars and switchs
     */
    public void bindSwitchToSeekBar(int sw, int sb){
        // Used for the stream switches of all three sections: toggling enables or disables the
        // paired seekbar directly, without checking take-over, and marks the configuration
        // unsaved. Take-over disables the switch itself, so the user cannot toggle it while
        // take-over is on.
        SwitchCompat switchView = getView().findViewById(sw);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        SeekBar sbe = getView().findViewById(sb);
                                        sbe.setEnabled(isChecked);
                                        TabsDetailApp.hasUnsavedChanges = true;
                                    }
                                });
    }

    /**
     * Like bindSwitchToSeekBar, but checking a notification switch while switchAdjustNotifications
     * is off also opens a dialog offering to turn that setting on.
     */
    public void bindNotificationSwitch(int sw, int sb){
        SwitchCompat switchView = getView().findViewById(sw);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SeekBar sbe = getView().findViewById(sb);
                sbe.setEnabled(isChecked);
                TabsDetailApp.hasUnsavedChanges = true;
                //notification switch specific code
                if(isChecked){
                    //if notification adjusting is not enabled, offer to enable it
                    if(!((SwitchCompat) getView().findViewById(R.id.switchAdjustNotifications)).isChecked()){
                        // The dialog layout must contain buttons with ids yes and cancel; the
                        // dialog's findViewById finds them only after show() has installed that
                        // content, hence the order of these calls.
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AppDetailFragment.this.getContext()).setView(R.layout.notification_detection_dialog);
                        final AlertDialog dialog = dlgAlert.create();
                        dialog.show();
                        Button btnOk = (Button) dialog.findViewById(R.id.yes);
                        btnOk.setOnClickListener(new View.OnClickListener(){
                            // Turning switchAdjustNotifications on here fires the listener set by
                            // bindSwitchChangeListener, so this change is flagged unsaved too.
                            public void onClick (View v){
                                ((SwitchCompat) getView().findViewById(R.id.switchAdjustNotifications)).setChecked(true);
                                dialog.dismiss();
                            }
                        });
                        Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
                        btnCancel.setOnClickListener(new View.OnClickListener(){
                            public void onClick (View v){
                                // Cancel only closes the dialog; the notification switch that was
                                // just checked stays checked.
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }

    //marks the configuration as modified on any switch change
    public void bindSwitchChangeListener(int control){
        // Used only for switchAdjustNotifications in this class; its listener does nothing but set
        // the unsaved flag.
        SwitchCompat sc = getView().findViewById(control);
        sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    //take over control for Headset
    public void bindHeadsetTakeOverListener(){
        // Toggling re-applies the headset enable rules through updateHeadsetControls, then flags
        // the configuration as changed.
        SwitchCompat sw = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                updateHeadsetControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    //take over control for Bluetooth
    public void bindBluetoothTakeOverListener(){
        // Same as the headset binder, re-applying the Bluetooth rules through
        // updateBluetoothControls.
        SwitchCompat sw = getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                updateBluetoothControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Keeps a seekbar's percentage label current and warns when the user leaves the bar at zero.
     */
    public void bindSeekBarListener(int sb, int lbl){
        SeekBar sbe = getView().findViewById(sb);
        sbe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Holds the last computed percentage; each bound seekbar gets its own listener
            // instance and so its own value.
            int percent = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for programmatic and user changes alike, since the fromUser flag is not
                // checked. Example: progress 5 with max 7 gives (int)(5.0/7*100) = 71%, shown as
                // "71%".
                double dVol = i;
                double dMax = seekBar.getMax();
                percent = (int)((dVol / dMax) * 100);
                TabsDetailApp.hasUnsavedChanges = true;
                //modify label
                TextView label = getView().findViewById(lbl);
                label.setText(percent + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar){
                //warn when the volume is set to zero
                if(seekBar.getProgress() == 0) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext()).setView(R.layout.zero_volume_dialog);
                    final AlertDialog dialog = dlgAlert.create();
                    dialog.show();
                    // The ok button is looked up after show(), for the same reason as in the
                    // notification dialog.
                    Button btnOk = (Button)dialog.findViewById(R.id.ok);
                    btnOk.setOnClickListener(new View.OnClickListener(){
                        public void onClick (View v){
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Any text edit, including clearing the field, sets the unsaved flag in afterTextChanged,
     * while the other two callbacks do nothing; the watcher is added after restoreEditText, so
     * restoring the text does not trigger it.
     */
    public void bindEditTextWatcher(int ctrl){
        EditText et = (EditText) getView().findViewById(ctrl);
        et.addTextChangedListener(
            new TextWatcher() {
                public void afterTextChanged(Editable s){
                    TabsDetailApp.hasUnsavedChanges = true;
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count){
                }
            }
        );
    }
}
