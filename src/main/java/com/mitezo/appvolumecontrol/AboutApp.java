/*
 * Shows the about screen and fills its version label with the app name string followed by the
 * fixed text 2.17.
 */
package com.mitezo.appvolumecontrol;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutApp extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app);
		((TextView) findViewById(R.id.textAboutVersion)).setText(getString(R.string.app_name) + " 2.17");
	}
}
