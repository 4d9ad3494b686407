/*
 * Edits one app's volume settings: five audio streams (media, ring, alarm, notification and
 * system) each have a switch that enables a seek bar with a percent label, plus a delay text
 * field. onActivityCreated reads the package from the host activity's intent and then calls
 * ReadAppDetails. That method parses the JSON config from default shared preferences into the
 * shared static MainApp.ConfigAppDetails, sizes each seek bar to its stream's maximum, and
 * restores this package's saved values. Listeners are attached only after restoring, and from then
 * on every user change sets the shared TabsDetailApp.isModified flag.
 */
package com.mitezo.appvolumecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class DetailAppOnFragment extends Fragment {

    /**
     * Key of this app's entry in the config map, taken from the "packageApp" intent extra.
     */
    String packageName;
    String appName;
    boolean etatApp;

    public DetailAppOnFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_detail_on, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views already exist here because onCreateView has run, and every helper below relies
        // on getView() returning that inflated layout.
        Intent i = getActivity().getIntent();
        packageName = i.getStringExtra("packageApp");
        appName = i.getStringExtra("nomApp");
        // Defaults to false when the intent carries no "etatApp" extra.
        etatApp = i.getBooleanExtra("etatApp", false);

        // Restoring must come before the Initialize calls. Otherwise the programmatic setChecked
        // and setProgress would reach the new listeners and mark the screen modified before the
        // user touched anything.
        ReadAppDetails();

        InitializeSwitchVolume(R.id.switchDetailMediaOn, R.id.seekBarDetailMediaOn);
        InitializeSwitchVolume(R.id.switchDetailRingOn, R.id.seekBarDetailRingOn);
        InitializeSwitchVolume(R.id.switchDetailAlarmOn, R.id.seekBarDetailAlarmOn);
        InitializeSwitchVolume(R.id.switchDetailNotificationOn, R.id.seekBarDetailNotificationOn);
        InitializeSwitchVolume(R.id.switchDetailSystemOn, R.id.seekBarDetailSystemOn);

        InitializeSeekbarVolume(R.id.seekBarDetailMediaOn, R.id.TxtDetailMediaOn);
        InitializeSeekbarVolume(R.id.seekBarDetailRingOn, R.id.TxtDetailRingOn);
        InitializeSeekbarVolume(R.id.seekBarDetailAlarmOn, R.id.TxtDetailAlarmOn);
        InitializeSeekbarVolume(R.id.seekBarDetailNotificationOn, R.id.TxtDetailNotificationOn);
        InitializeSeekbarVolume(R.id.seekBarDetailSystemOn, R.id.TxtDetailSystemOn);

        InitializeEditText(R.id.editDelayOn);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns true only when the stored config parses and holds an entry for packageName.
     * Otherwise the controls keep their layout defaults, but the seek bar maxima and enabled
     * states are still applied.
     */
    public boolean ReadAppDetails(){
        boolean ReadSuccess = false;

        SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        // The parsed shape is package name to a map of setting name to value, with setting names
        // matching the view id names. With the "" default, Gson returns null, so the check below
        // skips restoring.
        MainApp.ConfigAppDetails = gson.fromJson(preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
        }.getType());

        //set max volume of all seekbar
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Maxima are set before any saved progress is restored. RestoreSeekbarValue divides by
        // getMax() to build the percent label, and setProgress is limited by the current max.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOn, AudioManager.STREAM_MUSIC, audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOn, AudioManager.STREAM_RING, audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOn, AudioManager.STREAM_ALARM, audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOn, AudioManager.STREAM_NOTIFICATION, audioManager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOn, AudioManager.STREAM_SYSTEM, audioManager);

        if(MainApp.ConfigAppDetails != null){
            HashMap<String, Object> ConfigPackageDetails = MainApp.ConfigAppDetails.get(packageName);
            if(ConfigPackageDetails != null){
                //Restore value in app config detail
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOn", R.id.switchDetailMediaOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOn", R.id.switchDetailRingOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOn", R.id.switchDetailAlarmOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOn", R.id.switchDetailNotificationOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOn", R.id.switchDetailSystemOn);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOn", R.id.seekBarDetailMediaOn, R.id.TxtDetailMediaOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOn", R.id.seekBarDetailRingOn, R.id.TxtDetailRingOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOn", R.id.seekBarDetailAlarmOn, R.id.TxtDetailAlarmOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOn", R.id.seekBarDetailNotificationOn, R.id.TxtDetailNotificationOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOn", R.id.seekBarDetailSystemOn, R.id.TxtDetailSystemOn);

                RestoreEditTextValue(ConfigPackageDetails, "editDelayOn", R.id.editDelayOn);

                ReadSuccess = true;
            }
        }
        //FINAL RESTORE: reactive all seekbar base on switch state
        RestoreSeekbarEnabled(R.id.switchDetailMediaOn, R.id.seekBarDetailMediaOn);
        RestoreSeekbarEnabled(R.id.switchDetailRingOn, R.id.seekBarDetailRingOn);
        RestoreSeekbarEnabled(R.id.switchDetailAlarmOn, R.id.seekBarDetailAlarmOn);
        RestoreSeekbarEnabled(R.id.switchDetailNotificationOn, R.id.seekBarDetailNotificationOn);
        RestoreSeekbarEnabled(R.id.switchDetailSystemOn, R.id.seekBarDetailSystemOn);
        return ReadSuccess;
    }

    public void RestoreSeekbarMaxValue(int SeekbarId, int StreamType, AudioManager audiomanager){
        SeekBar TheSeekbar = (SeekBar)getView().findViewById(SeekbarId);
        TheSeekbar.setMax(audiomanager.getStreamMaxVolume(StreamType));
    }

    public void RestoreSeekbarValue(HashMap<String, Object> Config, String ConfigParam, int SeekbarId, int TxtId){
        // Any failure, such as a missing key giving null, leaves this seek bar and its label
        // unchanged because the Throwable is swallowed.
        try{
            SeekBar TheSeekbar = (SeekBar)getView().findViewById(SeekbarId);
            // Gson maps JSON numbers read into an Object map as Double, hence the Double cast;
            // intValue truncates, so 5.0 becomes 5.
            int progresValue = ((Double) Config.get(ConfigParam)).intValue();
            // Percent of the stream maximum, truncated: progress 7 with max 15 gives 0.466 × 100,
            // which becomes 46 and is shown as "46%".
            int progresPercent = (int) (((double) progresValue / (double) TheSeekbar.getMax()) * 100);
            TheSeekbar.setProgress(progresValue);
            TextView TheTxtCtrl = (TextView)getView().findViewById(TxtId);
            TheTxtCtrl.setText(progresPercent+"%");
        }
        catch(Throwable e){}
    }

    public void RestoreSeekbarEnabled(int SwitchId, int SeekbarId){
        // A missing view or a failing cast is swallowed here, so the seek bar keeps its current
        // enabled state.
        try{
            SwitchCompat TheSwitch = (SwitchCompat)getView().findViewById(SwitchId);
            SeekBar TheSeekbar = (SeekBar) getView().findViewById(SeekbarId);
            TheSeekbar.setEnabled(TheSwitch.isChecked());
        }
        catch(Throwable e){}
    }

    public void RestoreSwitchValue(HashMap<String, Object> Config, String ConfigParam, int SwitchId){
        try{
            SwitchCompat TheSwitch = (SwitchCompat)getView().findViewById(SwitchId);
            // The saved value is unboxed from Boolean; a missing key unboxes null and throws, and
            // the catch keeps the switch's layout default.
            TheSwitch.setChecked((boolean) Config.get(ConfigParam));
        }
        catch(Throwable e){}
    }

    public void RestoreEditTextValue(HashMap<String, Object> Config, String ConfigParam, int EditTextId){
        try{
            EditText TheEditText = (EditText)getView().findViewById(EditTextId);
            // The delay is stored and restored as a String, not a number.
            TheEditText.setText((String) Config.get(ConfigParam));
        }
        catch(Throwable e){}
    }


    /**
     * Binds one switch to the seek bar it controls: checking enables the bar, unchecking disables
     * it, and either way the screen is flagged as modified.
     */
    public void InitializeSwitchVolume(final int idSwitch,final int idSeekbar){
        SwitchCompat SwitchVolume = (SwitchCompat) getView().findViewById(idSwitch);
        SwitchVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The seek bar is looked up on each change through getView(), using the id
                // captured as a final parameter.
                SeekBar theseekbar = (SeekBar) getView().findViewById(idSeekbar);
                theseekbar.setEnabled(isChecked);
                TabsDetailApp.isModified = true;
            }
        });
    }

    public void InitializeSeekbarVolume(int idSeekbar, final int idTxt){
        SeekBar SeekbarVolume = (SeekBar)getView().findViewById(idSeekbar);
        SeekbarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each seek bar gets its own listener instance, so this field holds only that bar's
            // last computed percent.
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Uses the same truncating formula as RestoreSeekbarValue, so the label matches
                // whether the value was restored or dragged. This callback also fires for
                // programmatic changes, not only when fromUser is true.
                progress = (int)(((double)progresValue / (double)seekBar.getMax())*100);
                TabsDetailApp.isModified = true;
                TextView TheTxtCtrl = (TextView)getView().findViewById(idTxt);
                TheTxtCtrl.setText(progress+"%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    public void InitializeEditText(int idEditText){
        // Any text change marks the screen modified, even an edit that restores the original
        // delay.
        EditText TheEditText = (EditText)getView().findViewById(idEditText);
        TheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                TabsDetailApp.isModified = true;
            }
        });
    }
}
