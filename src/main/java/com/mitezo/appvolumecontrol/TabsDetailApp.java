/*
 * Edits one app's volume rule on two tabbed pages and writes it back into the shared rule maps
 * held in TabsMainApp. The app's package, name, enabled flag and list position arrive as intent
 * extras in onCreate. Saving reads every switch, seek bar, spinner and delay field from the
 * pager's views into one map, stores it under the package name, writes both shared maps to the
 * default SharedPreferences as JSON, updates the main list's checked state and closes. Deleting
 * removes the package from both maps and does the same. Leaving goes through confirmExit, which
 * warns first when hasUnsavedChanges is set.
 */
package com.mitezo.appvolumecontrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for a single app's rule, with an "On" page and an "Off" page held in a ViewPager.
 */
public class TabsDetailApp extends AppCompatActivity {
	
	/**
	 * Both come from the launching intent; packageName is the key used in TabsMainApp.appConfig
	 * and TabsMainApp.appDetails.
	 */
	public String packageName, appName;
	/**
	 * Read from the intent in onCreate but not read again here; the enabled state written back
	 * comes from isAppEnabled instead.
	 */
	public boolean enabled;
	/**
	 * Index into TabsMainApp.checkedApps that refreshMainItem overwrites, so it must be a valid
	 * index into that list.
	 */
	public int position;
	/**
	 * Static, so it is shared by every instance; onCreate clears it and confirmExit reads it to
	 * decide whether to ask before leaving.
	 */
	public static boolean hasUnsavedChanges;

    // Maps a spinner position to the stored value (order is reversed)
    public static HashMap<Integer, Integer> spinnerPositionMap;


	/**
	 * These views are kept as fields so saveSettings can search the pager's pages and onDestroy
	 * can drop the references.
	 */
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras default to null strings, false and index 0 when the launcher leaves them out.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_detail_tabs);
		Intent intent = getIntent();
		packageName = intent.getStringExtra("packageApp");
		appName = intent.getStringExtra("nomApp");
		enabled = intent.getBooleanExtra("etatApp", false);
		position = intent.getIntExtra("position", 0);

		// The app name is shown as the action bar subtitle; the Up arrow set below is handled as
		// android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setSubtitle(appName);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	    // The adapter must be attached before setupWithViewPager, because the tabs take their
	    // count and labels from the adapter's page titles.
	    setupViewPager(viewPager);
	 
	    tabLayout = (TabLayout) findViewById(R.id.tabs);
	    tabLayout.setupWithViewPager(viewPager);

		adView=(AdView)findViewById(R.id.adViewDetail);
		adView.loadAd(new AdRequest.Builder().build());

		// Each new screen starts with no unsaved changes, whatever a previous instance left in the
		// static flag.
		hasUnsavedChanges = false;
        // Rebuilt on every create, because onDestroy sets the static map to null.
        initSpinnerPositionMap();
    }
	
	@Override
	public void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume, so it only runs
		// while the screen is in the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
        // The map is static, so this clears it for any other live instance too; saveSettings
        // therefore checks for null and rebuilds it.
        spinnerPositionMap = null;
		tabLayout=null;
		viewPager=null;
		super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and settings are consumed here by returning true; save and delete fall through to
		// the superclass after running.
		int id = item.getItemId();
		if (id == android.R.id.home)
	    {
			// The Up button takes the same route as the Back key, so unsaved changes get the same
			// warning.
			confirmExit();
	        return true;
	    }
		if (id == R.id.action_settings) {
			
			// The settings item is consumed and nothing else happens.
			return true;
		}
		else if (id == R.id.action_save) {
			// saveSettings already calls finish, and the toast still shows because it is made
			// before this activity is destroyed.
			saveSettings();
			Toast.makeText(this, getString(R.string.DetailRuleSaved), Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.action_delete) {
			// Only opens a dialog; the rule is removed later, if the user confirms.
			confirmDelete();
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * The spinners list their choices in the opposite order to the stored values: position 0 is
     * stored as 2, 1 as 1 and 2 as 0. A position outside 0 to 2 has no key and would be stored as
     * null.
     */
    private void initSpinnerPositionMap() {
        spinnerPositionMap = new HashMap<Integer, Integer>();
        spinnerPositionMap.put(0, 2);
        spinnerPositionMap.put(1, 1);
        spinnerPositionMap.put(2, 0);

    }
	
	/**
	 * Takes a snapshot of every control on both pages, stores it as the package's rule, saves it
	 * and closes the screen.
	 */
	public void saveSettings() {
		HashMap<String, Object> detailMap = new HashMap<String, Object>();

        // Guards against the static map having been cleared by another instance's onDestroy.
        if (spinnerPositionMap == null) {
            initSpinnerPositionMap();
        }

        // Each lookup searches the whole pager, so the widgets of both pages must be in its view
        // tree when this runs; each result is used directly, with no null check. Switches are
        // stored as Boolean values and seek bars as integer progress, under keys equal to the view
        // id names.
        detailMap.put("switchDetailMediaOnSpeaker", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailMediaOnSpeaker)).isChecked());
        detailMap.put("seekBarDetailMediaOnSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOnSpeaker)).getProgress());
        detailMap.put("switchDetailRingOnSpeaker", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailRingOnSpeaker)).isChecked());
        detailMap.put("seekBarDetailRingOnSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOnSpeaker)).getProgress());
        detailMap.put("switchDetailAlarmOnSpeaker", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailAlarmOnSpeaker)).isChecked());
        detailMap.put("seekBarDetailAlarmOnSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOnSpeaker)).getProgress());
        detailMap.put("switchDetailNotificationOnSpeaker", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailNotificationOnSpeaker)).isChecked());
        detailMap.put("seekBarDetailNotificationOnSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOnSpeaker)).getProgress());
        detailMap.put("switchDetailSystemOnSpeaker", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailSystemOnSpeaker)).isChecked());
        detailMap.put("seekBarDetailSystemOnSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOnSpeaker)).getProgress());

        // One such switch is stored for the headset section and one for the Bluetooth section,
        // alongside the per-stream values for that device.
        detailMap.put("switchDetailTakeOnSpeakerSettingsOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked());

        detailMap.put("switchDetailMediaOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailMediaOnHeadset)).isChecked());
        detailMap.put("seekBarDetailMediaOnHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOnHeadset)).getProgress());
        detailMap.put("switchDetailRingOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailRingOnHeadset)).isChecked());
        detailMap.put("seekBarDetailRingOnHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOnHeadset)).getProgress());
        detailMap.put("switchDetailAlarmOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailAlarmOnHeadset)).isChecked());
        detailMap.put("seekBarDetailAlarmOnHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOnHeadset)).getProgress());
        detailMap.put("switchDetailNotificationOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailNotificationOnHeadset)).isChecked());
        detailMap.put("seekBarDetailNotificationOnHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOnHeadset)).getProgress());
        detailMap.put("switchDetailSystemOnHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailSystemOnHeadset)).isChecked());
        detailMap.put("seekBarDetailSystemOnHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOnHeadset)).getProgress());

        detailMap.put("switchDetailTakeOnSpeakerSettingsOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth)).isChecked());

        detailMap.put("switchDetailMediaOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailMediaOnBluetooth)).isChecked());
        detailMap.put("seekBarDetailMediaOnBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOnBluetooth)).getProgress());
        detailMap.put("switchDetailRingOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailRingOnBluetooth)).isChecked());
        detailMap.put("seekBarDetailRingOnBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOnBluetooth)).getProgress());
        detailMap.put("switchDetailAlarmOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailAlarmOnBluetooth)).isChecked());
        detailMap.put("seekBarDetailAlarmOnBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOnBluetooth)).getProgress());
        detailMap.put("switchDetailNotificationOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailNotificationOnBluetooth)).isChecked());
        detailMap.put("seekBarDetailNotificationOnBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOnBluetooth)).getProgress());
        detailMap.put("switchDetailSystemOnBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailSystemOnBluetooth)).isChecked());
        detailMap.put("seekBarDetailSystemOnBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOnBluetooth)).getProgress());
        // The delay is stored as the raw text of the field, with no parsing, so an empty field is
        // saved as an empty string.
        detailMap.put("editDelayOn", ((EditText) viewPager.findViewById(R.id.editDelayOn)).getText().toString());


        // Spinner values go through spinnerPositionMap rather than being stored as positions; for
        // example, selecting the first entry stores 2.
        detailMap.put("spinnerDetailMediaOffSpeaker",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailMediaOffSpeaker))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailRingOffSpeaker",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailRingOffSpeaker))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailAlarmOffSpeaker",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailAlarmOffSpeaker))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailNotificationOffSpeaker",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailNotificationOffSpeaker))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailSystemOffSpeaker",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailSystemOffSpeaker))
                                .getSelectedItemPosition()));

        // The seek bar values on the Off page are stored as raw progress, with no mapping.
        detailMap.put("seekBarDetailMediaOffSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOffSpeaker)).getProgress());
        detailMap.put("seekBarDetailRingOffSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOffSpeaker)).getProgress());
        detailMap.put("seekBarDetailAlarmOffSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOffSpeaker)).getProgress());
        detailMap.put("seekBarDetailNotificationOffSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOffSpeaker)).getProgress());
        detailMap.put("seekBarDetailSystemOffSpeaker", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOffSpeaker)).getProgress());


        detailMap.put("switchDetailTakeOnSpeakerSettingsOffHeadset", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).isChecked());

        detailMap.put("spinnerDetailMediaOffHeadset",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailMediaOffHeadset))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailRingOffHeadset",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailRingOffHeadset))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailAlarmOffHeadset",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailAlarmOffHeadset))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailNotificationOffHeadset",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailNotificationOffHeadset))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailSystemOffHeadset",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailSystemOffHeadset))
                                .getSelectedItemPosition()));

        detailMap.put("seekBarDetailMediaOffHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOffHeadset)).getProgress());
        detailMap.put("seekBarDetailRingOffHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOffHeadset)).getProgress());
        detailMap.put("seekBarDetailAlarmOffHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOffHeadset)).getProgress());
        detailMap.put("seekBarDetailNotificationOffHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOffHeadset)).getProgress());
        detailMap.put("seekBarDetailSystemOffHeadset", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOffHeadset)).getProgress());

        detailMap.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", ((SwitchCompat) viewPager.findViewById(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).isChecked());

        detailMap.put("spinnerDetailMediaOffBluetooth",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailMediaOffBluetooth))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailRingOffBluetooth",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailRingOffBluetooth))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailAlarmOffBluetooth",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailAlarmOffBluetooth))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailNotificationOffBluetooth",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailNotificationOffBluetooth))
                                .getSelectedItemPosition()));
        detailMap.put("spinnerDetailSystemOffBluetooth",
                spinnerPositionMap
                        .get(((Spinner) viewPager.findViewById(R.id.spinnerDetailSystemOffBluetooth))
                                .getSelectedItemPosition()));

        detailMap.put("seekBarDetailMediaOffBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailMediaOffBluetooth)).getProgress());
        detailMap.put("seekBarDetailRingOffBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailRingOffBluetooth)).getProgress());
        detailMap.put("seekBarDetailAlarmOffBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailAlarmOffBluetooth)).getProgress());
        detailMap.put("seekBarDetailNotificationOffBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailNotificationOffBluetooth)).getProgress());
        detailMap.put("seekBarDetailSystemOffBluetooth", ((SeekBar) viewPager.findViewById(R.id.seekBarDetailSystemOffBluetooth)).getProgress());

        // A single switch that is not tied to any device section.
        detailMap.put("switchAdjustNotifications",
                ((SwitchCompat) viewPager.findViewById(R.id.switchAdjustNotifications))
                        .isChecked());

        detailMap.put("editDelayOff", ((EditText) viewPager.findViewById(R.id.editDelayOff)).getText().toString());

		// Either shared map may be null if nothing has been loaded or saved yet, so it is created
		// here before being written to.
		if(TabsMainApp.appDetails==null) {
			TabsMainApp.appDetails = new HashMap<String, HashMap<String, Object>>();
		}
		if(TabsMainApp.appConfig==null) {
			TabsMainApp.appConfig = new HashMap<String, Object>();
		}
        // Saving always marks the app as enabled, whatever its previous state was.
        TabsMainApp.appConfig.remove(packageName);
		TabsMainApp.appConfig.put(packageName, true);
		// The new detail map replaces any earlier rule for this package as a whole, so keys from
		// an older rule are not carried over.
		TabsMainApp.appDetails.remove(packageName);
		TabsMainApp.appDetails.put(packageName, detailMap);
		// Both maps are written in full as JSON under separate keys; commit writes synchronously,
		// so the data is stored before the screen closes.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String jsonText = new Gson().toJson(TabsMainApp.appDetails);
		editor.putString("configAppDetails", jsonText);
		jsonText = new Gson().toJson(TabsMainApp.appConfig);
		editor.putString("configApp", jsonText);
		editor.commit();
		// Run after appConfig holds true for this package, so the main list entry becomes checked.
		refreshMainItem();
		// Tells the main screen to reload its list when it is shown again.
		TabsMainApp.needsRefresh = true;
		finish();
	}
	
	/**
	 * Removes this package's rule from both shared maps, writes both maps back in the same format
	 * as saveSettings, and closes the screen.
	 */
	public void deleteRule() {
		if (TabsMainApp.appConfig != null)
			TabsMainApp.appConfig.remove(packageName);
		if (TabsMainApp.appDetails != null)
			TabsMainApp.appDetails.remove(packageName);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// A map that was null stays null and is still serialized and written.
		String jsonText = new Gson().toJson(TabsMainApp.appDetails);
		editor.putString("configAppDetails", jsonText);
		jsonText = new Gson().toJson(TabsMainApp.appConfig);
		editor.putString("configApp", jsonText);
		editor.commit();
		// The package is gone from appConfig by now, so isAppEnabled gives false and the list
		// entry is unchecked.
		refreshMainItem();
		TabsMainApp.needsRefresh = true;
		finish();
	}
	
	/**
	 * Returns the stored flag for the package, or false when the map is missing or holds no entry
	 * for it; the value is cast to Boolean, so entries must be stored as Boolean.
	 */
	public boolean isAppEnabled(String packageApp) {
		if(TabsMainApp.appConfig != null && TabsMainApp.appConfig.get(packageApp) != null) {
			return (Boolean) TabsMainApp.appConfig.get(packageApp);
		}
		return false;
	}
	
	/**
	 * Copies the current enabled state into the main list at the position from the intent.
	 */
	public void refreshMainItem() {
		TabsMainApp.checkedApps.set(position, isAppEnabled(packageName));
	}
	
	@Override
	public void onBackPressed() {
	    // Back is routed through the same confirmation as the Up button.
	    confirmExit();
	}
	
	private void confirmExit() {
		// A warning appears only when the flag is set; choosing exit closes without saving, and
		// the negative button has no listener, so the dialog just closes and the user stays on
		// this screen.
		if(hasUnsavedChanges) {
			new AlertDialog.Builder(this)
		    .setTitle(getString(R.string.DetailSaveForgotTitle))
		    .setMessage(getString(R.string.DetailSaveForgotText))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		// Leaving without saving still refreshes the list entry from whatever is
		    		// already stored for the package.
		    		TabsMainApp.needsRefresh = true;
		    		refreshMainItem();
		    		finish();
		    	}})
		    .setNegativeButton(android.R.string.no, null).show();
		}
		else {
			// Same steps as the dialog's exit button, done at once when nothing needs saving.
			TabsMainApp.needsRefresh = true;
			refreshMainItem();
			finish();
		}
	}
	
	/**
	 * Nothing is removed unless the user confirms; the negative button only closes the dialog.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.DetailDeleteTitle))
		.setMessage(getString(R.string.DetailDeleteText))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// deleteRule finishes the activity, and the toast uses the outer activity as its
				// context, since "this" here would mean the click listener.
				deleteRule();
				Toast.makeText(TabsDetailApp.this, getString(R.string.DetailRuleDeleted), Toast.LENGTH_SHORT).show();
			}})
			.setNegativeButton(android.R.string.no, null).show();
	}
		 
	/**
	 * Pages appear in the order they are added, so the "On" page comes first and the "Off" page
	 * second.
	 */
	private void setupViewPager(ViewPager viewPager) {
		TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
	    adapter.addFragment(new AppDetailFragment(), getString(R.string.DetailTabOnTitle));
	    adapter.addFragment(new AppDetailOffFragment(), getString(R.string.DetailTabOffTitle));
	    viewPager.setAdapter(adapter);
	}
	 
	/**
	 * Serves fragments that were created up front, together with their tab titles, from two lists
	 * kept in step by index.
	 */
	class TabsPagerAdapter extends FragmentPagerAdapter {
	    /**
	     * Both lists are filled through addFragment before the adapter is given to the pager.
	     */
	    private final List<Fragment> fragments = new ArrayList<Fragment>();
	    private final List<String> titles = new ArrayList<String>();

	    public TabsPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    // Returns the fragment at the given page
	    @Override
	    public Fragment getItem(int position) {
	        // The pager asks for a page only when it does not already hold that page's fragment,
	        // so the same prebuilt instance is handed out.
	        return fragments.get(position);
	    }

	    // Returns the number of pages
	    @Override
	    public int getCount() {
	        return fragments.size();
	    }

	    /**
	     * The fragment and title are appended together so that the same index finds both.
	     */
	    public void addFragment(Fragment fragment, String title) {
	        fragments.add(fragment);
	        titles.add(title);
	    }

	    // Returns the title of the given page
	    @Override
	    public CharSequence getPageTitle(int position) {
	        return titles.get(position);
	    }
	}
}
