package com.mitezo.appvolumecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fragment responsible for the "Off" settings detail page
 */
public class DetailAppOffFragment extends Fragment {

    String packageName;
    boolean etatApp;
    //this variable is here to keep track of the number of spinner selection fired, spinner fire when loading too, we want to know when you selected one manually
    int CountSpinnerSelectionFired = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_detail_off, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reads the same extras as the host activity, so this fragment edits the same package
        // entry.
        Intent i = getActivity().getIntent();
        packageName = i.getStringExtra("packageApp");
        etatApp = i.getBooleanExtra("etatApp", false);

        // Values are restored before any listener is attached, so setProgress and setText here do
        // not set TabsDetailApp.isModified. Spinner selections can still arrive later, which is
        // why CountSpinnerSelectionFired exists.
        ReadAppDetails();

        //add event to spinners

        InitializeSpinnerVolume(R.id.spinnerDetailMediaOff, R.id.seekBarDetailMediaOff);
        InitializeSpinnerVolume(R.id.spinnerDetailRingOff, R.id.seekBarDetailRingOff);
        InitializeSpinnerVolume(R.id.spinnerDetailAlarmOff, R.id.seekBarDetailAlarmOff);
        InitializeSpinnerVolume(R.id.spinnerDetailNotificationOff, R.id.seekBarDetailNotificationOff);
        InitializeSpinnerVolume(R.id.spinnerDetailSystemOff, R.id.seekBarDetailSystemOff);

        InitializeSeekbarVolume(R.id.seekBarDetailMediaOff, R.id.TxtDetailMediaOff);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOff, R.id.TxtDetailRingOff);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOff, R.id.TxtDetailAlarmOff);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOff, R.id.TxtDetailNotificationOff);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOff, R.id.TxtDetailSystemOff);

        InitializeEditText(R.id.editDelayOff);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * this function start by reading the settings from shared preference and load what is in it for the package
     */
    public boolean ReadAppDetails() {
        boolean ReadSuccess = false;

        // Reload only happens when MainApp.ConfigAppDetails is already non-null; if it is null,
        // nothing is restored.
        if (MainApp.ConfigAppDetails != null) {
            //this line of code is here to reload the settings from storage on the fragment, because the other fragment could have modifier the settings for it's own fragment
            SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Replaces the shared static map with a fresh parse, discarding any unsaved in-memory
            // changes to it.
            MainApp.ConfigAppDetails = new Gson().fromJson(preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>(){}.getType());
        }

        // Max values are set before progress is restored, for the same clamping reason as in
        // DetailApp.
        AudioManager audiomanager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));

        //set seekbar max values from the max volume of each stream (dynamic)
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOff, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOff, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOff, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOff, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOff, AudioManager.STREAM_SYSTEM, audiomanager);

        //if there are existing settings
        if (MainApp.ConfigAppDetails != null) {
            HashMap<String, Object> ConfigPackageDetails;

            //get specific package saved settings
            ConfigPackageDetails = MainApp.ConfigAppDetails.get(packageName);

            // Null when this package has no saved entry; the widgets keep their layout defaults.
            if (ConfigPackageDetails != null) {

                // Spinner entries hold a stored value, not a position; GetSpinnerPositionFromValue
                // maps it back.
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailMediaOff", R.id.spinnerDetailMediaOff);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailRingOff", R.id.spinnerDetailRingOff);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailAlarmOff", R.id.spinnerDetailAlarmOff);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailNotificationOff", R.id.spinnerDetailNotificationOff);
                RestoreSpinnerValue(ConfigPackageDetails, "spinnerDetailSystemOff", R.id.spinnerDetailSystemOff);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOff", R.id.seekBarDetailMediaOff, R.id.TxtDetailMediaOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOff", R.id.seekBarDetailRingOff, R.id.TxtDetailRingOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOff", R.id.seekBarDetailAlarmOff, R.id.TxtDetailAlarmOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOff", R.id.seekBarDetailNotificationOff, R.id.TxtDetailNotificationOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOff", R.id.seekBarDetailSystemOff, R.id.TxtDetailSystemOff);

                RestoreEditTextValue(ConfigPackageDetails, "editDelayOff", R.id.editDelayOff);

                ReadSuccess = true;
            }
        }

        return ReadSuccess;
    }

    //this function will set the seekbar max value, from java, not from xml, because we can't retrieve the max volume value ahead of time

    public void RestoreSeekbarMaxValue(int SeekbarId, int StreamType, AudioManager audiomanager) {
        // getView() is non-null only after onCreateView, so these helpers must run from
        // onActivityCreated or later.
        SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
        TheSeekbar.setMax(audiomanager.getStreamMaxVolume(StreamType));
    }

    //restore the seekbar value to what is saved in the config
    public void RestoreSeekbarValue(HashMap<String, Object> Config, String ConfigParam, int SeekbarId, int TxtId) {
        try {
            SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
            int progresValue = ((Double) Config.get(ConfigParam)).intValue();
            // Example: progress 7 with max 15 gives 7 / 15 * 100 = 46.67, shown as 46%. A max of 0
            // with progress 0 gives NaN, which casts to 0.
            int progresPercent = (int) ((double) progresValue / TheSeekbar.getMax() * 100.0);
            TheSeekbar.setProgress(progresValue);
            ((TextView) getView().findViewById(TxtId)).setText(progresPercent + "%");
        } catch (Throwable ex) {
        }
    }

    //restore the spinner selection to what is saved in the config
    public void RestoreSpinnerValue(HashMap<String, Object> Config, String ConfigParam, int SpinnerId) {
        try {
            Spinner TheSpinner = (Spinner) getView().findViewById(SpinnerId);
            // A value with no matching position selects position 0.
            TheSpinner.setSelection(GetSpinnerPositionFromValue(((Double) Config.get(ConfigParam)).intValue()));
        } catch (Throwable ex) {
        }
    }

    //restore the EditText value to what is saved in the config
    public void RestoreEditTextValue(HashMap<String, Object> Config, String ConfigParam, int EditTextId) {
        try {
            EditText TheEditText = (EditText) getView().findViewById(EditTextId);
            TheEditText.setText((String) Config.get(ConfigParam));
        } catch (Throwable ex) {
        }
    }

    public void InitializeSpinnerVolume(final int idSpinner, final int idSeekbar) {

        //on spinner change, check if we need to disable or enable the seekbar

        Spinner TheSpinner = (Spinner) getView().findViewById(idSpinner);
        TheSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Counts selections from every spinner, including those fired while loading.
                CountSpinnerSelectionFired++;

                //if we use to spinner selection fired more than 5 times
                //mean we changed it manually and we need the screen to be save for new values

                SeekBar theseekbar = (SeekBar) getView().findViewById(idSeekbar);

                // Only position 1 enables the seekbar; every other position disables it.
                if (position == 1) {
                    theseekbar.setEnabled(true);
                } else {
                    theseekbar.setEnabled(false);
                }

                // The five spinners wired in onActivityCreated are each expected to fire once on
                // load, filling counts 1 to 5. From the sixth selection on, the change is taken as
                // a user change.
                if (CountSpinnerSelectionFired > 5) {
                    // TabsDetailApp.isModified is static, so the flag is shared across fragments
                    // and instances.
                    TabsDetailApp.isModified = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    public void InitializeSeekbarVolume(final int idSeekbar, final int idTxt) {

        //on seekbar change, update percentage

        SeekBar TheSeekbar = (SeekBar) getView().findViewById(idSeekbar);
        TheSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // fromUser is ignored, so any setProgress after this listener is attached also
                // marks the screen modified.
                progress = (int) ((double) progresValue / seekBar.getMax() * 100.0);
                TabsDetailApp.isModified = true;
                ((TextView) getView().findViewById(idTxt)).setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * this function flags the screen as modified when the EditText text changes
     */
    public void InitializeEditText(final int idEditText) {
        EditText TheEditText = (EditText) getView().findViewById(idEditText);

        //on text change, mark the screen as modified
        TheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for programmatic setText too, once this watcher is attached.
                TabsDetailApp.isModified = true;
            }
        });
    }

    /**
     * Reverse lookup in TabsDetailApp.SpinnerPositionValue from a stored value to its position
     * key. The map values must be Integer, since an Integer never equals a Double. The first match
     * wins, and no match returns 0.
     */
    public int GetSpinnerPositionFromValue(int value)
    {
        int key = 0;
        Iterator it = TabsDetailApp.SpinnerPositionValue.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();

            if (Integer.valueOf(value).equals(pair.getValue())) {
                // The map keys must be Integer, or this cast throws.
                key = (Integer) pair.getKey();
                break;
            }
        }

        return key;
    }
}
