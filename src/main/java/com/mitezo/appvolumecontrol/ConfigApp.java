/*
 * Settings screen with three switches, each tied to one key of the shared settings map by
 * bindSetting: the switch is set once from the map at creation, and every later toggle is written
 * back immediately.
 */
package com.mitezo.appvolumecontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

/**
 * Settings screen: each switch shows its flag from TabsMainApp.settingsConfig and saves every
 * change into configSettings, where the service reads it.
 */
public class ConfigApp extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_app);
		bindSetting(R.id.ConfigNotification, "ConfigNotification");
		bindSetting(R.id.ConfigVibration, "ConfigVibration");
		bindSetting(R.id.ConfigPlaybackPriority, "ConfigPlaybackPriority");
	}

	private void bindSetting(int switchId, final String key) {
		SwitchCompat sw = (SwitchCompat) findViewById(switchId);
		// A null map, a missing key or any value other than Boolean TRUE leaves the switch off.
		sw.setChecked(TabsMainApp.settingsConfig != null && Boolean.TRUE.equals(TabsMainApp.settingsConfig.get(key)));
		// The listener is attached only after setChecked, so restoring the stored state does not
		// itself trigger a save.
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TabsMainApp.saveSetting(getApplicationContext(), key, isChecked);
			}
		});
	}
}
