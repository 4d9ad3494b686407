/*
 * Shows and edits the volume settings of one package, whose name and enabled flag arrive as intent
 * extras. onCreate builds the screen and calls ReadAppDetails, which sets each seekbar's range
 * from the device's stream maxima and then fills the views from JSON stored in the default
 * SharedPreferences. The Save and Delete menu items rewrite two preference entries.
 * "configAppDetails" holds the per-package detail maps in the ConfigAppDetails field, and
 * "configApp" holds the enabled flags in the static TabsMainApp.appConfig. Both are serialized in
 * full on every write.
 */
package com.mitezo.appvolumecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Activity that shows, saves and deletes the detail settings of one package
 */
public class DetailApp extends AppCompatActivity {

    String packageName;
    /**
     * Initial checked state of the status switch; false when the intent has no "etatApp" extra.
     */
    boolean etatApp;
    /**
     * Replaced wholesale by each ReadAppDetails parse, so it is null until a read finds saved
     * JSON, and also null when nothing has been saved.
     */
    HashMap<String, HashMap<String, Object>> ConfigAppDetails; //map that hold settings for all packages

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ReadAppDetails runs, since every restore helper looks its
        // view up with findViewById.
        setContentView(R.layout.app_detail);

        Intent i = getIntent();
        // The package name is the key into both ConfigAppDetails and TabsMainApp.appConfig, so a
        // missing extra makes every lookup and save use a null key.
        packageName = i.getStringExtra("packageApp");
        etatApp = i.getBooleanExtra("etatApp", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(packageName);

        Switch switchDetailStatus = (Switch) findViewById(R.id.switchDetailStatus);
        switchDetailStatus.setChecked(etatApp);
        // The boolean result is not used here; when nothing is saved for the package, the views
        // keep their layout defaults.
        ReadAppDetails(); //retrieve saved settings
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any action.
            return true;
        } else if (id == R.id.action_save) {
            // After saving, control falls through to the superclass handler below.
            SaveAppDetails(); //save settings
        } else if (id == R.id.action_delete) {
            // DeleteAppDetails also opens TabsMainApp, and the item then falls through to the
            // superclass handler.
            DeleteAppDetails(); //delete settings
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * this function will save settings
     */
    public void SaveAppDetails() {

        // The keys written here must match the keys ReadAppDetails reads back; renaming one on
        // only one side silently drops that value on restore.
        HashMap<String, Object> map = new HashMap<String, Object>();

        //save all value for on settings
        map.put("switchDetailMediaOn", ((Switch) findViewById(R.id.switchDetailMediaOn)).isChecked());
        // Progress is stored as an Integer, but after the JSON round trip Gson yields a Double for
        // an Object-typed value, which is why RestoreSeekbarValue casts to Double.
        map.put("seekBarDetailMediaOn", ((SeekBar) findViewById(R.id.seekBarDetailMediaOn)).getProgress());
        map.put("switchDetailRingOn", ((Switch) findViewById(R.id.switchDetailRingOn)).isChecked());
        map.put("seekBarDetailRingOn", ((SeekBar) findViewById(R.id.seekBarDetailRingOn)).getProgress());
        map.put("switchDetailAlarmOn", ((Switch) findViewById(R.id.switchDetailAlarmOn)).isChecked());
        map.put("seekBarDetailAlarmOn", ((SeekBar) findViewById(R.id.seekBarDetailAlarmOn)).getProgress());
        map.put("switchDetailNotificationOn", ((Switch) findViewById(R.id.switchDetailNotificationOn)).isChecked());
        map.put("seekBarDetailNotificationOn", ((SeekBar) findViewById(R.id.seekBarDetailNotificationOn)).getProgress());
        map.put("switchDetailSystemOn", ((Switch) findViewById(R.id.switchDetailSystemOn)).isChecked());
        map.put("seekBarDetailSystemOn", ((SeekBar) findViewById(R.id.seekBarDetailSystemOn)).getProgress());
        // The delay is stored as raw text with no parsing, so an empty field is saved as an empty
        // string.
        map.put("editDelayOn", ((EditText) findViewById(R.id.editDelayOn)).getText().toString());

        //save all value for off settings
        map.put("switchDetailMediaOff", ((Switch) findViewById(R.id.switchDetailMediaOff)).isChecked());
        map.put("seekBarDetailMediaOff", ((SeekBar) findViewById(R.id.seekBarDetailMediaOff)).getProgress());
        map.put("switchDetailRingOff", ((Switch) findViewById(R.id.switchDetailRingOff)).isChecked());
        map.put("seekBarDetailRingOff", ((SeekBar) findViewById(R.id.seekBarDetailRingOff)).getProgress());
        map.put("switchDetailAlarmOff", ((Switch) findViewById(R.id.switchDetailAlarmOff)).isChecked());
        map.put("seekBarDetailAlarmOff", ((SeekBar) findViewById(R.id.seekBarDetailAlarmOff)).getProgress());
        map.put("switchDetailNotificationOff", ((Switch) findViewById(R.id.switchDetailNotificationOff)).isChecked());
        map.put("seekBarDetailNotificationOff", ((SeekBar) findViewById(R.id.seekBarDetailNotificationOff)).getProgress());
        map.put("switchDetailSystemOff", ((Switch) findViewById(R.id.switchDetailSystemOff)).isChecked());
        map.put("seekBarDetailSystemOff", ((SeekBar) findViewById(R.id.seekBarDetailSystemOff)).getProgress());
        map.put("editDelayOff", ((EditText) findViewById(R.id.editDelayOff)).getText().toString());
        // The OffOld entries are switch states only and have no matching seekbar.
        map.put("switchDetailMediaOffOld", ((Switch) findViewById(R.id.switchDetailMediaOffOld)).isChecked());
        map.put("switchDetailRingOffOld", ((Switch) findViewById(R.id.switchDetailRingOffOld)).isChecked());
        map.put("switchDetailAlarmOffOld", ((Switch) findViewById(R.id.switchDetailAlarmOffOld)).isChecked());
        map.put("switchDetailNotificationOffOld", ((Switch) findViewById(R.id.switchDetailNotificationOffOld)).isChecked());
        map.put("switchDetailSystemOffOld", ((Switch) findViewById(R.id.switchDetailSystemOffOld)).isChecked());

        //create the map if not instantiated yet
        if (ConfigAppDetails == null) {
            // Reached when no saved JSON existed at read time, so this save starts a map holding
            // only this package.
            ConfigAppDetails = new HashMap<String, HashMap<String, Object>>();
        }

        // TabsMainApp.appConfig must be non-null here; it holds only the enabled flag per package,
        // separate from the detail settings.
        TabsMainApp.appConfig.remove(packageName);
        // Taken from the status switch at save time, not from the etatApp extra, so toggling the
        // switch is persisted here.
        TabsMainApp.appConfig.put(packageName, ((Switch) findViewById(R.id.switchDetailStatus)).isChecked());

        //remove existing key for package configuration and replace with latest
        ConfigAppDetails.remove(packageName);
        // Only this package's entry is replaced; entries for other packages loaded in
        // ReadAppDetails are written back unchanged.
        ConfigAppDetails.put(packageName, map);

        SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
        // The whole map is rewritten, not just this package, so the in-memory copy must be current
        // or other packages' saved settings are overwritten.
        preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
        preferenceEditor.putString("configApp", new Gson().toJson(TabsMainApp.appConfig));
        // commit() writes synchronously on the calling thread, so both entries are stored before
        // the method returns.
        preferenceEditor.commit();
    }

    /**
     * function to delete package settings
     */
    public void DeleteAppDetails() {

        // Both maps are null-checked here, unlike in SaveAppDetails, so delete works even when
        // nothing was ever saved.
        if (TabsMainApp.appConfig != null) {
            TabsMainApp.appConfig.remove(packageName);
        }

        if (ConfigAppDetails != null) {
            ConfigAppDetails.remove(packageName);
        }

        SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferenceEditor = preferenceSettings.edit();
        // If the map is null, Gson writes the JSON text "null", and reading that back yields a
        // null map, which ReadAppDetails treats as no saved settings.
        preferenceEditor.putString("configAppDetails", new Gson().toJson(ConfigAppDetails));
        preferenceEditor.putString("configApp", new Gson().toJson(TabsMainApp.appConfig));
        preferenceEditor.commit();

        //return to the TabsMainApp activity
        Intent nextScreen = new Intent(getApplicationContext(), TabsMainApp.class);
        // A new TabsMainApp is started on top of this activity; this method does not call
        // finish().
        startActivity(nextScreen);
    }

    /**
     * function to retrieve package settings
     */
    public boolean ReadAppDetails() {
        boolean ReadSuccess = false;

        // A missing "configAppDetails" entry defaults to an empty string, which Gson parses to
        // null and leaves ConfigAppDetails null.
        SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(this);

        //retrieve all the saved preference
        ConfigAppDetails = new Gson().fromJson(preferenceSettings.getString("configAppDetails", ""), new TypeToken<HashMap<String, HashMap<String, Object>>>() {
        }.getType());

        // Maxima are set before any progress is restored, because SeekBar clamps setProgress to
        // the current max. For example, a saved 12 on a stream with max 15 would be cut down if
        // the bar still had a smaller max from the layout.
        AudioManager audiomanager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

        //set seekbar max values from the max volume of each stream (dynamic)
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOn, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOn, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOn, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOn, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOn, AudioManager.STREAM_SYSTEM, audiomanager);
        // The Off seekbars use the same stream maxima as their On counterparts, so saved progress
        // values share one scale.
        RestoreSeekbarMaxValue(R.id.seekBarDetailMediaOff, AudioManager.STREAM_MUSIC, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailRingOff, AudioManager.STREAM_RING, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailAlarmOff, AudioManager.STREAM_ALARM, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailNotificationOff, AudioManager.STREAM_NOTIFICATION, audiomanager);
        RestoreSeekbarMaxValue(R.id.seekBarDetailSystemOff, AudioManager.STREAM_SYSTEM, audiomanager);

        //if there are existing settings
        if (ConfigAppDetails != null) {
            HashMap<String, Object> ConfigPackageDetails;

            //get specific package saved settings
            ConfigPackageDetails = ConfigAppDetails.get(packageName);

            // A package with no saved entry leaves every view at its layout default and returns
            // false.
            if (ConfigPackageDetails != null) {

                //restore all value

                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOn", R.id.switchDetailMediaOn);
                // Each restore call catches its own failure, so a key absent from older saved data
                // leaves only that one view at its default.
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOn", R.id.switchDetailRingOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOn", R.id.switchDetailAlarmOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOn", R.id.switchDetailNotificationOn);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOn", R.id.switchDetailSystemOn);

                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOff", R.id.switchDetailMediaOff);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOff", R.id.switchDetailRingOff);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOff", R.id.switchDetailAlarmOff);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOff", R.id.switchDetailNotificationOff);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOff", R.id.switchDetailSystemOff);

                RestoreSwitchValue(ConfigPackageDetails, "switchDetailMediaOffOld", R.id.switchDetailMediaOffOld);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailRingOffOld", R.id.switchDetailRingOffOld);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailAlarmOffOld", R.id.switchDetailAlarmOffOld);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailNotificationOffOld", R.id.switchDetailNotificationOffOld);
                RestoreSwitchValue(ConfigPackageDetails, "switchDetailSystemOffOld", R.id.switchDetailSystemOffOld);

                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOn", R.id.seekBarDetailMediaOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOn", R.id.seekBarDetailRingOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOn", R.id.seekBarDetailAlarmOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOn", R.id.seekBarDetailNotificationOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOn", R.id.seekBarDetailSystemOn);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailMediaOff", R.id.seekBarDetailMediaOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailRingOff", R.id.seekBarDetailRingOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailAlarmOff", R.id.seekBarDetailAlarmOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailNotificationOff", R.id.seekBarDetailNotificationOff);
                RestoreSeekbarValue(ConfigPackageDetails, "seekBarDetailSystemOff", R.id.seekBarDetailSystemOff);

                RestoreEditTextValue(ConfigPackageDetails, "editDelayOn", R.id.editDelayOn);
                RestoreEditTextValue(ConfigPackageDetails, "editDelayOff", R.id.editDelayOff);

                // Set once the package entry exists, even if some individual restores above failed
                // silently.
                ReadSuccess = true;
            }
        }

        return ReadSuccess;
    }

    //this function will set the seekbar max value, from java, not from xml, because we can't retrieve the max volume value ahead of time
    public void RestoreSeekbarMaxValue(int SeekbarId, int StreamType, AudioManager audiomanager) {
        SeekBar TheSeekbar = (SeekBar) findViewById(SeekbarId);
        // The maximum is the stream's number of volume steps on this device, so saved progress is
        // in steps, not percent.
        TheSeekbar.setMax(audiomanager.getStreamMaxVolume(StreamType));
    }

    //restore the seekbar value to what is saved in the config
    public void RestoreSeekbarValue(HashMap<String, Object> Config, String ConfigParam, int SeekbarId) {
        // Any Throwable is caught, whether from a missing key, a value of another type or a view
        // of another class, and that view is left unchanged.
        try {
            SeekBar TheSeekbar = (SeekBar) findViewById(SeekbarId);
            // A saved 7 comes back from Gson as 7.0; intValue() turns it into progress 7. A
            // missing key gives null and throws inside the try.
            TheSeekbar.setProgress(((Double) Config.get(ConfigParam)).intValue());
        } catch (Throwable ex) {
        }
    }

    //restore the switch value to what is saved in the config
    public void RestoreSwitchValue(HashMap<String, Object> Config, String ConfigParam, int SwitchId) {
        try {
            Switch TheSwitch = (Switch) findViewById(SwitchId);
            // A missing key gives null, so unboxing throws inside the try and the switch keeps its
            // layout state.
            TheSwitch.setChecked(((Boolean) Config.get(ConfigParam)).booleanValue());
        } catch (Throwable ex) {
        }
    }

    //restore the EditText value to what is saved in the config
    public void RestoreEditTextValue(HashMap<String, Object> Config, String ConfigParam, int EditTextId) {
        try {
            EditText TheEditText = (EditText) findViewById(EditTextId);
            // The cast succeeds for a stored String; a value of another JSON type throws
            // ClassCastException and is swallowed.
            TheEditText.setText((String) Config.get(ConfigParam));
        } catch (Throwable ex) {
        }
    }

}
