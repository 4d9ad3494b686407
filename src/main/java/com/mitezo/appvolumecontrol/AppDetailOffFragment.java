/*
 * Restores and edits one app's per-stream volume settings: for the media, ring, alarm,
 * notification and system streams on speaker, headset and Bluetooth output, a spinner picks a mode
 * and a seek bar sets a level, alongside two switches and a delay field. onActivityCreated wires
 * the collapsible section headers, reads the package name from the hosting activity's intent, and
 * calls loadSettings to fill the widgets from the JSON map stored under configAppDetails in
 * default shared preferences. Only after that does it attach the change listeners. Those listeners
 * set TabsDetailApp.hasUnsavedChanges, and spinner events are counted against changeThreshold so
 * that the selection events spinners deliver when first laid out do not mark the screen dirty. The
 * class reads preferences but never writes them.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class AppDetailOffFragment extends Fragment {

    /**
     * Key into TabsMainApp.appDetails for the app being edited, taken from the "packageApp" intent
     * extra in onActivityCreated.
     */
    String packageName;
    /**
     * The four collapsible bodies toggled by their headers; they are captured once in
     * onActivityCreated and read by the header click listeners.
     */
    View speakerSection;
    View headsetSection;
    View bluetoothSection;
    View settingsSection;
    /**
     * Read from the "etatApp" intent extra, defaulting to false when the extra is absent.
     */
    boolean appEnabled;
    // Selection events up to changeThreshold are counted as set-up events, not user changes
    int spinnerChangeCount = 0;
    /**
     * Starts at 5, one for each speaker spinner, and grows by 5 the first time the headset section
     * or the Bluetooth section is opened, so it tops out at 15.
     */
    int changeThreshold = 5;
    /**
     * These flags make each section raise changeThreshold only on its first opening, however often
     * the header is toggled afterwards.
     */
    boolean headsetSectionOpened = false;
    boolean bluetoothSectionOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.app_detail_off, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up here rather than in onCreateView because getView() only returns the
        // inflated layout after onCreateView has returned.
        speakerSection = getView().findViewById(R.id.SectionSpeaker);
        headsetSection = getView().findViewById(R.id.SectionHeadset);
        bluetoothSection = getView().findViewById(R.id.SectionBluetooth);
        settingsSection = getView().findViewById(R.id.SectionSettings);

        View headerSpeaker = getView().findViewById(R.id.HeaderSpeaker);
        headerSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The section's visibility decides the action: GONE opens it and shows the up
                // arrow, and any other state collapses it and shows the down arrow.
                if (speakerSection.getVisibility() == View.GONE) {
                    speakerSection.setVisibility(View.VISIBLE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    speakerSection.setVisibility(View.GONE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderSpeakerStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);

                }
            }
        });

        View headerHeadset = getView().findViewById(R.id.HeaderHeadset);
        headerHeadset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headsetSection.getVisibility() == View.GONE) {

                    // Opening this section lays out its five spinners, each of which fires one
                    // initial selection event, so the threshold rises by 5 to keep those events
                    // from counting as edits.
                    if (!headsetSectionOpened) {
                        headsetSectionOpened = true;
                        changeThreshold += 5;
                    }

                    headsetSection.setVisibility(View.VISIBLE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    headsetSection.setVisibility(View.GONE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderHeadsetStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        View headerBluetooth = getView().findViewById(R.id.HeaderBluetooth);
        headerBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothSection.getVisibility() == View.GONE) {

                    // Same reasoning as the headset header: five more spinners become visible, so
                    // five more set-up selection events are tolerated.
                    if (!bluetoothSectionOpened) {
                        bluetoothSectionOpened = true;
                        changeThreshold += 5;
                    }

                    bluetoothSection.setVisibility(View.VISIBLE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    bluetoothSection.setVisibility(View.GONE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderBluetoothStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        View headerSettings = getView().findViewById(R.id.HeaderSettings);
        headerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingsSection.getVisibility() == View.GONE) {
                    settingsSection.setVisibility(View.VISIBLE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_up_circle_white_18dp);
                } else {
                    settingsSection.setVisibility(View.GONE);
                    ImageView statusIcon = ((ImageView) getView().findViewById(R.id.HeaderSettingsStatusIcon));
                    statusIcon.setImageResource(R.drawable.ic_arrow_drop_down_circle_white_18dp);
                }
            }
        });

        // Both extras come from the activity that launched this screen; a missing "packageApp"
        // leaves packageName null, so loadSettings will not find any stored entry.
        Intent intent = getActivity().getIntent();
        packageName = intent.getStringExtra("packageApp");
        appEnabled = intent.getBooleanExtra("etatApp", false);

        // Settings are restored before any listener is attached, so the setProgress and setChecked
        // calls inside loadSettings do not fire the change listeners or set hasUnsavedChanges.
        loadSettings();

        // Speaker spinners only gate their own seek bar; the speaker section has no
        // take-on-speaker switch.
        bindSpinnerListener(R.id.spinnerDetailMediaOffSpeaker, R.id.seekBarDetailMediaOffSpeaker);
        bindSpinnerListener(R.id.spinnerDetailRingOffSpeaker, R.id.seekBarDetailRingOffSpeaker);
        bindSpinnerListener(R.id.spinnerDetailAlarmOffSpeaker, R.id.seekBarDetailAlarmOffSpeaker);
        bindSpinnerListener(R.id.spinnerDetailNotificationOffSpeaker, R.id.seekBarDetailNotificationOffSpeaker);
        bindSpinnerListener(R.id.spinnerDetailSystemOffSpeaker, R.id.seekBarDetailSystemOffSpeaker);

        // Binding comes after loadSettings, so the percentage labels shown at this point are the
        // ones restoreVolumeBar wrote.
        bindSeekBarListener(R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
        bindSeekBarListener(R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
        bindSeekBarListener(R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
        bindSeekBarListener(R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
        bindSeekBarListener(R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);


        // Headset spinners read the take-on-speaker switch whenever a selection arrives, so a
        // checked switch keeps both the spinner and its bar disabled.
        bindHeadsetSwitchListener();


        bindSpinnerSwitchListener(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerSwitchListener(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerSwitchListener(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerSwitchListener(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
        bindSpinnerSwitchListener(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset, R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

        bindSeekBarListener(R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
        bindSeekBarListener(R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
        bindSeekBarListener(R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
        bindSeekBarListener(R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
        bindSeekBarListener(R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);


        // Mirrors the headset wiring, using the Bluetooth switch and the Bluetooth widgets.
        bindBluetoothSwitchListener();

        bindSpinnerSwitchListener(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerSwitchListener(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerSwitchListener(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerSwitchListener(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        bindSpinnerSwitchListener(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth, R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

        bindSeekBarListener(R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
        bindSeekBarListener(R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
        bindSeekBarListener(R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
        bindSeekBarListener(R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
        bindSeekBarListener(R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

        // Bound last; any text change after this point, including programmatic ones, marks the
        // screen as changed.
        bindDelayListener(R.id.editDelayOff);

        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Returns true only when a map is loaded and it has an entry for packageName; in every other
     * case both take-on-speaker switches are turned on as the default.
     */
    public boolean loadSettings() {
        // The map is re-read from preferences only when it is already non-null; when it is null
        // the current value stays and the method falls through to the unsaved defaults.
        if (TabsMainApp.appDetails != null) {
            // reload the stored app configuration from shared prefs
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The stored JSON maps package name to a map of widget key to value; because the value
            // type is Object, Gson returns numbers as Double, which is why the restore helpers
            // cast to Double.
            TabsMainApp.appDetails = new Gson().fromJson(prefs.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
            }.getType());
        }


        boolean saved = true;

        // Maximums are set on all fifteen bars before any value is restored, because SeekBar
        // clamps progress to its current max and the percentage labels divide by getMax().
        AudioManager audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));

        setMaxVolume(R.id.seekBarDetailMediaOffSpeaker, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffSpeaker, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffSpeaker, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffSpeaker, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffSpeaker, AudioManager.STREAM_SYSTEM, audioManager);

        setMaxVolume(R.id.seekBarDetailMediaOffHeadset, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffHeadset, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffHeadset, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffHeadset, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffHeadset, AudioManager.STREAM_SYSTEM, audioManager);

        setMaxVolume(R.id.seekBarDetailMediaOffBluetooth, AudioManager.STREAM_MUSIC, audioManager);
        setMaxVolume(R.id.seekBarDetailRingOffBluetooth, AudioManager.STREAM_RING, audioManager);
        setMaxVolume(R.id.seekBarDetailAlarmOffBluetooth, AudioManager.STREAM_ALARM, audioManager);
        setMaxVolume(R.id.seekBarDetailNotificationOffBluetooth, AudioManager.STREAM_NOTIFICATION, audioManager);
        setMaxVolume(R.id.seekBarDetailSystemOffBluetooth, AudioManager.STREAM_SYSTEM, audioManager);

        if (TabsMainApp.appDetails != null) {
            // Keys in the per-app map match the widget id names, e.g.
            // "seekBarDetailMediaOffSpeaker" for R.id.seekBarDetailMediaOffSpeaker.
            HashMap<String, Object> data = TabsMainApp.appDetails.get(packageName);

            if (data != null) {


                restoreSpinner(data, "spinnerDetailMediaOffSpeaker", R.id.spinnerDetailMediaOffSpeaker);
                restoreSpinner(data, "spinnerDetailRingOffSpeaker", R.id.spinnerDetailRingOffSpeaker);
                restoreSpinner(data, "spinnerDetailAlarmOffSpeaker", R.id.spinnerDetailAlarmOffSpeaker);
                restoreSpinner(data, "spinnerDetailNotificationOffSpeaker", R.id.spinnerDetailNotificationOffSpeaker);
                restoreSpinner(data, "spinnerDetailSystemOffSpeaker", R.id.spinnerDetailSystemOffSpeaker);

                restoreVolumeBar(data, "seekBarDetailMediaOffSpeaker", R.id.seekBarDetailMediaOffSpeaker, R.id.TxtDetailMediaOffSpeaker);
                restoreVolumeBar(data, "seekBarDetailRingOffSpeaker", R.id.seekBarDetailRingOffSpeaker, R.id.TxtDetailRingOffSpeaker);
                restoreVolumeBar(data, "seekBarDetailAlarmOffSpeaker", R.id.seekBarDetailAlarmOffSpeaker, R.id.TxtDetailAlarmOffSpeaker);
                restoreVolumeBar(data, "seekBarDetailNotificationOffSpeaker", R.id.seekBarDetailNotificationOffSpeaker, R.id.TxtDetailNotificationOffSpeaker);
                restoreVolumeBar(data, "seekBarDetailSystemOffSpeaker", R.id.seekBarDetailSystemOffSpeaker, R.id.TxtDetailSystemOffSpeaker);


                // The switch is restored before the headset spinners while no switch listener is
                // bound yet; the enabled state of the headset widgets is applied later by the
                // spinner selection handlers.
                restoreSwitch(data, "switchDetailTakeOnSpeakerSettingsOffHeadset", R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);

                restoreSpinner(data, "spinnerDetailMediaOffHeadset", R.id.spinnerDetailMediaOffHeadset);
                restoreSpinner(data, "spinnerDetailRingOffHeadset", R.id.spinnerDetailRingOffHeadset);
                restoreSpinner(data, "spinnerDetailAlarmOffHeadset", R.id.spinnerDetailAlarmOffHeadset);
                restoreSpinner(data, "spinnerDetailNotificationOffHeadset", R.id.spinnerDetailNotificationOffHeadset);
                restoreSpinner(data, "spinnerDetailSystemOffHeadset", R.id.spinnerDetailSystemOffHeadset);


                restoreVolumeBar(data, "seekBarDetailMediaOffHeadset", R.id.seekBarDetailMediaOffHeadset, R.id.TxtDetailMediaOffHeadset);
                restoreVolumeBar(data, "seekBarDetailRingOffHeadset", R.id.seekBarDetailRingOffHeadset, R.id.TxtDetailRingOffHeadset);
                restoreVolumeBar(data, "seekBarDetailAlarmOffHeadset", R.id.seekBarDetailAlarmOffHeadset, R.id.TxtDetailAlarmOffHeadset);
                restoreVolumeBar(data, "seekBarDetailNotificationOffHeadset", R.id.seekBarDetailNotificationOffHeadset, R.id.TxtDetailNotificationOffHeadset);
                restoreVolumeBar(data, "seekBarDetailSystemOffHeadset", R.id.seekBarDetailSystemOffHeadset, R.id.TxtDetailSystemOffHeadset);


                restoreSwitch(data, "switchDetailTakeOnSpeakerSettingsOffBluetooth", R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);

                restoreSpinner(data, "spinnerDetailMediaOffBluetooth", R.id.spinnerDetailMediaOffBluetooth);
                restoreSpinner(data, "spinnerDetailRingOffBluetooth", R.id.spinnerDetailRingOffBluetooth);
                restoreSpinner(data, "spinnerDetailAlarmOffBluetooth", R.id.spinnerDetailAlarmOffBluetooth);
                restoreSpinner(data, "spinnerDetailNotificationOffBluetooth", R.id.spinnerDetailNotificationOffBluetooth);
                restoreSpinner(data, "spinnerDetailSystemOffBluetooth", R.id.spinnerDetailSystemOffBluetooth);

                restoreVolumeBar(data, "seekBarDetailMediaOffBluetooth", R.id.seekBarDetailMediaOffBluetooth, R.id.TxtDetailMediaOffBluetooth);
                restoreVolumeBar(data, "seekBarDetailRingOffBluetooth", R.id.seekBarDetailRingOffBluetooth, R.id.TxtDetailRingOffBluetooth);
                restoreVolumeBar(data, "seekBarDetailAlarmOffBluetooth", R.id.seekBarDetailAlarmOffBluetooth, R.id.TxtDetailAlarmOffBluetooth);
                restoreVolumeBar(data, "seekBarDetailNotificationOffBluetooth", R.id.seekBarDetailNotificationOffBluetooth, R.id.TxtDetailNotificationOffBluetooth);
                restoreVolumeBar(data, "seekBarDetailSystemOffBluetooth", R.id.seekBarDetailSystemOffBluetooth, R.id.TxtDetailSystemOffBluetooth);

                // The delay is kept as a String in the map, unlike the numeric spinner and seek
                // bar values.
                restoreEditText(data, "editDelayOff", R.id.editDelayOff);


            } else {
                saved = false;
            }
        } else {
            saved = false;
        }

        // Missing configuration defaults headset and Bluetooth to using the speaker settings; as
        // no switch listener is bound yet, this does not set hasUnsavedChanges.
        if (!saved) {
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
            checkSwitch(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
        }


        return saved;

    }

    /**
     * Syncs each headset seek bar with its spinner; used when the headset take-on-speaker switch
     * is off.
     */
    public void refreshHeadsetSeekBars() {

        updateSeekBarEnabled(R.id.spinnerDetailMediaOffHeadset, R.id.seekBarDetailMediaOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailRingOffHeadset, R.id.seekBarDetailRingOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailAlarmOffHeadset, R.id.seekBarDetailAlarmOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailNotificationOffHeadset, R.id.seekBarDetailNotificationOffHeadset);
        updateSeekBarEnabled(R.id.spinnerDetailSystemOffHeadset, R.id.seekBarDetailSystemOffHeadset);

    }


    /**
     * Bluetooth counterpart of refreshHeadsetSeekBars, called from updateBluetoothControls.
     */
    public void refreshBluetoothSeekBars() {

        updateSeekBarEnabled(R.id.spinnerDetailMediaOffBluetooth, R.id.seekBarDetailMediaOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailRingOffBluetooth, R.id.seekBarDetailRingOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailAlarmOffBluetooth, R.id.seekBarDetailAlarmOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailNotificationOffBluetooth, R.id.seekBarDetailNotificationOffBluetooth);
        updateSeekBarEnabled(R.id.spinnerDetailSystemOffBluetooth, R.id.seekBarDetailSystemOffBluetooth);

    }

    /**
     * Only spinner position 1 enables the bar; every other position disables it, the same rule the
     * selection listeners apply.
     */
    public void updateSeekBarEnabled(int spinnerId, int seekbarId) {
        Spinner spinner = (Spinner) getView().findViewById(spinnerId);
        SeekBar seekBar = (SeekBar) getView().findViewById(seekbarId);

        if (spinner.getSelectedItemPosition() == 1)
            seekBar.setEnabled(true);
        else
            seekBar.setEnabled(false);
    }

    /**
     * A missing key or a non-Boolean value throws inside the try (the unboxing of null or a failed
     * cast) and is swallowed, so the switch keeps its current state.
     */
    public void restoreSwitch(HashMap<String, Object> data, String dataId, int switchId) {

        try {
            SwitchCompat switchTo = (SwitchCompat) getView().findViewById(switchId);
            switchTo.setChecked((Boolean) data.get(dataId));
        } catch (Throwable e) {

        }
    }

    /**
     * Errors are swallowed here too, so a missing view leaves the call without any effect.
     */
    public void checkSwitch(int switchId) {

        try {
            SwitchCompat switchTo = (SwitchCompat) getView().findViewById(switchId);
            switchTo.setChecked(true);
        } catch (Throwable e) {

        }
    }

    /**
     * The bar's max becomes the stream's maximum volume index, so progress is stored as a raw
     * volume index, not as a percentage.
     */
    public void setMaxVolume(int seekBarId, int stream, AudioManager audioManager) {
        SeekBar seekBar = (SeekBar) getView().findViewById(seekBarId);
        seekBar.setMax(audioManager.getStreamMaxVolume(stream));
    }

    /**
     * Computes the label from the stored index: with a max of 15 and a stored 7.0, progress is 7
     * and percent is (int)(7 / 15.0 * 100) = 46, shown as "46%". A missing key throws on intValue
     * and is swallowed, leaving the bar and label untouched.
     */
    public void restoreVolumeBar(HashMap<String, Object> data, String dataId, int seekBarId, int txtId) {

        try {
            SeekBar seekBar = (SeekBar) getView().findViewById(seekBarId);
            int progress = ((Double) data.get(dataId)).intValue();
            // The double cast avoids integer division, which would give 0 for every progress below
            // max.
            int percent = (int) (((double) progress / seekBar.getMax()) * 100);
            seekBar.setProgress(progress);
            TextView txtProgress = (TextView) getView().findViewById(txtId);
            // The label is written here because the seek bar listener that normally updates it is
            // not attached yet during loadSettings.
            txtProgress.setText(percent + "%");
        } catch (Throwable e) {

        }
    }

    /**
     * The stored number is a mapped value rather than a position; findKeyByValue turns it back
     * into a spinner position, falling back to position 0 when no entry matches.
     */
    public void restoreSpinner(HashMap<String, Object> data, String dataId, int spinnerId) {
        try {
            Spinner spinner = (Spinner) getView().findViewById(spinnerId);
            spinner.setSelection(findKeyByValue(((Double) data.get(dataId)).intValue()));
        } catch (Throwable e) {

        }
    }

    /**
     * The cast expects a String; any other stored type throws and is swallowed, leaving the field
     * as it is.
     */
    public void restoreEditText(HashMap<String, Object> data, String dataId, int editTextId) {
        try {
            EditText txtDelay = (EditText) getView().findViewById(editTextId);
            txtDelay.setText((String) data.get(dataId));
        } catch (Throwable e) {

        }
    }

    /**
     * When the headset take-on-speaker switch is on, all five headset spinners and bars are
     * disabled; when it is off, the spinners are enabled and each bar follows its spinner through
     * refreshHeadsetSeekBars.
     */
    public void updateHeadsetControls() {
        try {
            SwitchCompat onSpeaker = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset);
            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffHeadset)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffHeadset)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffHeadset)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffHeadset)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffHeadset)).setEnabled(!onSpeaker.isChecked());

            // Bars are not simply enabled in this branch, because a bar must stay disabled unless
            // its spinner is at position 1.
            if (!onSpeaker.isChecked()) {

                refreshHeadsetSeekBars();
            } else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffHeadset)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffHeadset)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffHeadset)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffHeadset)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffHeadset)).setEnabled(!onSpeaker.isChecked());
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Same rules as updateHeadsetControls, applied to the Bluetooth switch, spinners and seek
     * bars.
     */
    public void updateBluetoothControls() {
        try {


            SwitchCompat onSpeaker = (SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth);
            ((Spinner) getView().findViewById(R.id.spinnerDetailMediaOffBluetooth)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailRingOffBluetooth)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailAlarmOffBluetooth)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailNotificationOffBluetooth)).setEnabled(!onSpeaker.isChecked());
            ((Spinner) getView().findViewById(R.id.spinnerDetailSystemOffBluetooth)).setEnabled(!onSpeaker.isChecked());

            if (!onSpeaker.isChecked()) {

                refreshBluetoothSeekBars();
            } else {
                ((SeekBar) getView().findViewById(R.id.seekBarDetailMediaOffBluetooth)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailRingOffBluetooth)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailAlarmOffBluetooth)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailNotificationOffBluetooth)).setEnabled(!onSpeaker.isChecked());
                ((SeekBar) getView().findViewById(R.id.seekBarDetailSystemOffBluetooth)).setEnabled(!onSpeaker.isChecked());
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Every selection event, whether from the user or from set-up, increments the shared
     * spinnerChangeCount; the bar is enabled only for position 1.
     */
    public void bindSpinnerListener(int spinnerId, final int seekBarId) {
        ((Spinner) getView().findViewById(spinnerId)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerChangeCount += 1;
                SeekBar seekBar = (SeekBar) getView().findViewById(seekBarId);

                if (position == 1)
                    seekBar.setEnabled(true);
                else
                    seekBar.setEnabled(false);

                // With the starting threshold of 5, the five initial events from the speaker
                // spinners bring the count to 5 and are ignored; the sixth event sets
                // hasUnsavedChanges, and the flag is never cleared here.
                if (spinnerChangeCount > changeThreshold)
                    TabsDetailApp.hasUnsavedChanges = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Like bindSpinnerListener, but the take-on-speaker switch is checked on every event: while
     * the switch is on, the spinner and its bar are forced off regardless of position.
     */
    public void bindSpinnerSwitchListener(int spinnerId, final int seekBarId, final int switchId) {
        ((Spinner) getView().findViewById(spinnerId)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerChangeCount += 1;
                Spinner spinner = (Spinner) parent;
                SeekBar seekBar = (SeekBar) getView().findViewById(seekBarId);
                SwitchCompat switchTo = (SwitchCompat) getView().findViewById(switchId);
                // This re-applies the switch state to the spinner on each event, which covers the
                // case where loadSettings restored the switch before its listener existed.
                spinner.setEnabled(!switchTo.isChecked());

                if (position == 1 && !switchTo.isChecked())
                    seekBar.setEnabled(true);
                else
                    seekBar.setEnabled(false);

                // Shares the same counter and threshold as the speaker spinners, so set-up events
                // from every section draw on one pool.
                if (spinnerChangeCount > changeThreshold)
                    TabsDetailApp.hasUnsavedChanges = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Keeps the percentage label in step with the bar and warns with a dialog when the bar is
     * released at zero.
     */
    public void bindSeekBarListener(int seekBarId, final int txtId) {
        ((SeekBar) getView().findViewById(seekBarId)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Per-listener scratch value; it is overwritten on each progress change, so no state
            // carries over between calls.
            int percent = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same formula as restoreVolumeBar: with a max of 7 and progress 3, (int)(3 / 7.0
                // * 100) = 42, giving "42%".
                percent = (int) (((double) progress / seekBar.getMax()) * 100);
                // fromUser is ignored, so programmatic setProgress calls made after binding also
                // mark the screen as changed.
                TabsDetailApp.hasUnsavedChanges = true;
                TextView txtProgress = (TextView) getView().findViewById(txtId);
                txtProgress.setText(percent + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                // Only a touch that ends at zero triggers the dialog; reaching zero through a
                // programmatic change does not.
                if (seekBar.getProgress() == 0) {

                    final AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(R.layout.zero_volume_dialog)
                            .create();
                    dialog.show();
                    // The button is looked up after show() because the dialog's content view is
                    // only created when the dialog is shown.
                    Button okButton = (Button) dialog.findViewById(R.id.ok);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });


                }
            }
        });
    }

    /**
     * Toggling the switch re-applies the enabled rules to every headset spinner and bar and marks
     * the screen as changed.
     */
    public void bindHeadsetSwitchListener() {
        ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHeadsetControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Bluetooth counterpart of bindHeadsetSwitchListener.
     */
    public void bindBluetoothSwitchListener() {
        ((SwitchCompat) getView().findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBluetoothControls();
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Only afterTextChanged does any work; it flags a change without validating the entered delay.
     */
    public void bindDelayListener(int editTextId) {
        EditText editText = ((EditText) getView().findViewById(editTextId));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                TabsDetailApp.hasUnsavedChanges = true;
            }
        });
    }

    /**
     * Reverse lookup in TabsDetailApp.spinnerPositionMap, whose keys are spinner positions and
     * whose values are the stored numbers; it returns the first key whose value matches in the
     * map's iteration order.
     */
    public int findKeyByValue(int value) {
        for (Map.Entry<Integer, Integer> entry : TabsDetailApp.spinnerPositionMap.entrySet()) {
            // The Integer value is unboxed for the comparison, so equal numbers match even when
            // they are distinct Integer objects.
            if (value == entry.getValue()) {
                return entry.getKey();
            }
        }

        // Position 0 is the fallback for any stored value that appears nowhere in the map.
        return 0;
    }
}
