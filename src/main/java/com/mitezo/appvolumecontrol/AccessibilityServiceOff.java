package com.mitezo.appvolumecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Says what permission is missing; its button (android:onClick in the layout) opens the settings
 * page that grants it.
 */
public class AccessibilityServiceOff extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accessibility_service_off);
	}

	public void openSettings(View v) {
		startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}
}
