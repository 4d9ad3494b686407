/*
 * Main screen that loads the saved settings and per-app configuration from the default
 * SharedPreferences into static maps, migrates them step by step to configVersion, and counts
 * launches to decide on the first-run, rating and changelog dialogs. It opens permission screens
 * when the accessibility service or Do Not Disturb access is missing, then builds a two-tab pager
 * of installed and system app lists and starts a banner ad load. The static maps, lists and
 * counters are shared with other screens. saveSetting and saveAppSetting rewrite a whole map as
 * JSON on each change. Tapping a row opens the detail screen, unless 8 apps are already enabled
 * and that row's switch is off, in which case an upgrade prompt is shown.
 */
package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabsMainApp extends AppCompatActivity {
	
	/**
	 * In-memory copy of the JSON stored under "configSettings". After a reload through Gson its
	 * numbers are Double, while values just put by saveSetting are still Integer, which is why
	 * readers check both types.
	 */
	public static HashMap<String, Object> settingsConfig;
	/**
	 * In-memory copy of the JSON stored under "configApp". saveAppSetting writes one boolean per
	 * key into it.
	 */
	public static HashMap<String, Object> appConfig;
	/**
	 * Per-app setting maps stored under "configAppDetails". In this file they are only read and
	 * rewritten by the version 2 migration and cleared on finish.
	 */
	public static HashMap<String,HashMap<String,Object>> appDetails;
	/**
	 * One flag per row of the installed-apps list. recountEnabledApps counts the true entries.
	 */
	static public ArrayList<Boolean> installedAppStates = new ArrayList<Boolean>();
	/**
	 * Same as installedAppStates for the system-apps list. It stays empty until that list has been
	 * filled.
	 */
	static public ArrayList<Boolean> systemAppStates = new ArrayList<Boolean> ();
    static public ArrayList<Boolean> checkedApps;
    /**
     * Number of enabled apps. DetailHandler compares it with 8 before letting a disabled app be
     * opened.
     */
    static public int enabledCount = 0;
    static public int tempCount = 0;
    /**
     * First visible row saved when leaving for the detail screen, so the list can be put back at
     * the same scroll place.
     */
    public static int savedScrollPosition = 0;
    /**
     * List view of app rows. DetailHandler reads row children from it, and onRestart refreshes its
     * adapter.
     */
    static public ListView appList;
    public static boolean needsRefresh = false;
	AudioManager audioManager = null;
    private AdView adView;
    /**
     * Launch count after this start's increment. It stays 0 when the activity is recreated from
     * saved state, which is harmless because the dialogs that read it only run on a fresh start.
     */
    public int launchNumber;
    public boolean hasRated;
    /**
     * Version name stored before this start overwrote it with "2.17". A different value triggers
     * the changelog dialog.
     */
    public String versionName;
    private ViewPager viewPager;
    /**
     * Config schema version that migrateConfig upgrades stored data to.
     */
    public int configVersion = 3;
    private TabLayout tabLayout;
    private Activity mainActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: load and migrate the config, update the launch counter, check
        // permissions, build the tabs, then show one-time dialogs. The dialogs depend on the
        // launch count and version name read here.
        Log.d("App Volume Control","App Volume Control: Début onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_main_tabs);
		
        Log.d("App Volume Control","App Volume Control: onCreate avant toolbar");
        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
        setSupportActionBar(toolbar);

		// lire les parametres
        Log.d("App Volume Control","App Volume Control: onCreate avant ReadConfigSettings");
        // settingsConfig is reloaded only when appConfig is still null. After onDestroy has run
        // with isFinishing(), appConfig is null again, so the next start reads both from storage.
        if (appConfig==null) settingsConfig=loadSettingsConfig();
        if (appConfig==null) appConfig=loadAppConfig();
        // Migration runs only if something was stored. On a first install both loads give nothing
        // and the defaults below are written instead.
        if (settingsConfig!=null || appConfig!=null) migrateConfig();

        // A missing LaunchNumber counts as a first run. All defaults are written, and the launch
        // counter starts at 1.
        if (settingsConfig == null || settingsConfig.get("LaunchNumber") == null) {
            saveSetting(TabsMainApp.this,"ConfigVersion",configVersion);
            saveSetting(TabsMainApp.this,"VersionName","2.17");
            saveSetting(TabsMainApp.this, "LaunchNumber", 1);
            saveSetting(TabsMainApp.this,"ConfigNotification",true);
            saveSetting(TabsMainApp.this,"ConfigShowSystemApps",true);
            saveSetting(TabsMainApp.this, "HasRated", false);
    		launchNumber=1;
    		hasRated=false;
            versionName="2.17";
        } else if (savedInstanceState==null){
        	// The value is a Double once it has round-tripped through Gson, but an Integer if it
        	// was put by saveSetting earlier in this process.
        	if (settingsConfig.get("LaunchNumber") instanceof Double) {
        		launchNumber=((Double)settingsConfig.get("LaunchNumber")).intValue();
        	} else {
        		launchNumber=((Integer)settingsConfig.get("LaunchNumber")).intValue();
        	}
            launchNumber++;
            saveSetting(TabsMainApp.this, "LaunchNumber", launchNumber);
        	// The old version name must be read before the next line overwrites it. Otherwise the
        	// changelog check below would never see a different version.
        	versionName=(String)settingsConfig.get("VersionName");
        	saveSetting(TabsMainApp.this, "VersionName", "2.17");
        	// A missing or non-Boolean HasRated counts as not rated, so the rating prompt stays
        	// active.
        	if (settingsConfig.get("HasRated") instanceof Boolean) {
        		hasRated=(Boolean)settingsConfig.get("HasRated");
        	} else {
        		hasRated=false;
        	}
        }
		
		// check required permissions
        if (!isAccessibilityServiceEnabled(getApplicationContext())) {
        	startActivity(new Intent(getApplicationContext(),AccessibilityServiceOff.class));
        }
        if (!isDndAccessGranted(getApplicationContext())) {
        	startActivity(new Intent(getApplicationContext(),DoNotDisturbPermissionOff.class));
        }
		
        Log.d("App Volume Control","App Volume Control: onCreate avant ViewPager");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        Log.d("App Volume Control","App Volume Control: onCreate avant AdView");
        adView = (AdView) findViewById(R.id.adViewMain);
        // getItem in the inner adapter needs this reference to start the ad load.
        mainActivity=this;
        // On a fresh start the ad load is left to the adapter's getItem(), which starts it when the last
        // page is requested.
        if (savedInstanceState!=null) new AdLoadTask(this).execute(adView);
        Log.d("App Volume Control","App Volume Control: Fin onCreate");

        // Dialogs are limited to fresh starts so that a configuration change does not show them
        // again.
        if (savedInstanceState==null) {
            // First-run information dialog. It cannot be cancelled, so it closes only through its
            // OK button.
            if (launchNumber==1) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(R.layout.infos_dialog).setCancelable(false).create();
                TextView title = new TextView(this);
                title.setText(getString(R.string.InfoDialogTitle));
                title.setBackgroundColor(Color.DKGRAY);
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                alertDialog.setCustomTitle(title);
                alertDialog.show();
                // The buttons are looked up after show(), because the dialog's content view is
                // built only when it is shown.
                Button okButton = (Button) alertDialog.findViewById(R.id.ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
            // The rating prompt appears on launches 10, 20, 30 and so on, until the user taps
            // rate. Cancelling brings it back at the next multiple of 10.
            if (!hasRated && launchNumber%10==0) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(R.layout.rate_dialog).create();
                TextView title = new TextView(this);
                title.setText(getString(R.string.RateDialogTitle));
                title.setBackgroundColor(Color.DKGRAY);
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                alertDialog.setCustomTitle(title);
                alertDialog.show();
                Button cancelButton = (Button) alertDialog.findViewById(R.id.cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                Button okButton = (Button) alertDialog.findViewById(R.id.rate);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // HasRated is saved before leaving for the store, so the prompt is not
                        // offered again.
                        saveSetting(getApplicationContext(),"HasRated",true);
                        rateApp();
                    }
                });
            }
            // Shown when an existing user's stored version name differs from "2.17". A first
            // launch never sees it.
            if (launchNumber!=1 && !versionName.equals("2.17")) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(R.layout.changelog_dialog).create();
                TextView title = new TextView(this);
                title.setText(getString(R.string.ChangelogDialogTitle));
                title.setBackgroundColor(Color.DKGRAY);
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                title.setTextSize(20);
                alertDialog.setCustomTitle(title);
                alertDialog.show();
                Button okButton = (Button) alertDialog.findViewById(R.id.ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                TextView text=((TextView)alertDialog.findViewById(R.id.textAboutVersion));
                text.setText(getString(R.string.app_name) + " 2.17");
            }
        }
}
	
	// ad support
    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it, bracketing the paused
        // state.
        if (adView!=null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView!=null) adView.resume();
    }
    
    @Override
    public void onDestroy() {
    	// When the activity is really finishing, the shared statics are cleared and the process
    	// exits. The next start then rebuilds everything from preferences.
    	if (isFinishing()) {
    		if (adView!=null) adView.destroy();
            appConfig = null;
            appDetails = null;
	    	installedAppStates=null;
	    	systemAppStates=null;
	    	audioManager=null;
	    	adView=null;
	    	tabLayout=null;
	    	viewPager=null;
	    	super.onDestroy();
	        System.gc();
	        System.exit(0);
    	} else {
    		if (adView!=null) adView.destroy();
	        super.onDestroy();
    	}
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
		// Only one permission screen is opened per restart: Do Not Disturb first, then
		// accessibility. The list is refreshed only when both are granted.
		if (!isDndAccessGranted(getApplicationContext())) {
	    	startActivity(new Intent(getApplicationContext(),DoNotDisturbPermissionOff.class));
		} else if (!isAccessibilityServiceEnabled(getApplicationContext())) {
	    	startActivity(new Intent(getApplicationContext(),AccessibilityServiceOff.class));
		} else {
            needsRefresh=false;
            if (appList!=null) {
                if (appList.getAdapter()!=null) {
                    ((AppListAdapter)appList.getAdapter()).notifyDataSetChanged();
                }
            }
            // Returning from the detail screen may have changed app flags, so the limit counter is
            // rebuilt.
            recountEnabledApps();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case R.id.action_settings:
        		startActivity(new Intent(getApplicationContext(),ConfigApp.class));
        		break;
        	case R.id.action_evaluate:
        		rateApp();
        		break;
            case R.id.action_proversion:
                openProVersion();
                break;
        	case R.id.action_about:
        		startActivity(new Intent(getApplicationContext(),AboutApp.class));
        		break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Click handler for a list row. It passes the row's package, title, switch state and adapter
     * position to the detail screen.
     */
    public void DetailHandler(View v) {
		final LinearLayout row = (LinearLayout)v;
		final ListView listview = (ListView)row.getParent();
	    // getChildAt counts only visible rows, so the adapter position is made relative to the
	    // first visible one. For example, position 12 with first visible 9 gives child 3.
	    final int index = listview.getPositionForView(row)-listview.getFirstVisiblePosition();
	    final int pos = listview.getPositionForView(row);
	    final TextView name = (TextView)appList.getChildAt(index).findViewById(R.id.packageApp);
	    final TextView title = (TextView)appList.getChildAt(index).findViewById(R.id.nomApp);
	    final SwitchCompat sw = (SwitchCompat)appList.getChildAt(index).findViewById(R.id.etatApp);

        // Enabling a new app is blocked once 8 are enabled. Apps already switched on can still be
        // opened for editing.
        if (!(sw.isChecked()) && enabledCount>=8) {
            promptProVersion();
        } else {
            savedScrollPosition =listview.getFirstVisiblePosition();
            // start next activity to change app settings
            final Intent detailAppActivity = new Intent(getApplicationContext(),TabsDetailApp.class);
            detailAppActivity.putExtra("packageApp", name.getText().toString());
            detailAppActivity.putExtra("nomApp",title.getText().toString());
            detailAppActivity.putExtra("etatApp",sw.isChecked());
            detailAppActivity.putExtra("position",pos);
            startActivity(detailAppActivity);
        }
	}

	// save app setting on sharedpreferences
    public static void saveAppSetting(Context theContext, String s, boolean value) {
        if (TabsMainApp.appConfig==null) {
            appConfig = new HashMap<String, Object>();
        } else {
		    appConfig.remove(s);
        }
        appConfig.put(s, value);
		SharedPreferences.Editor mySPR = PreferenceManager.getDefaultSharedPreferences(theContext).edit();
		mySPR.putString("configApp", new Gson().toJson(appConfig));
		// commit() writes synchronously, so the stored JSON is up to date when this method
		// returns.
		mySPR.commit();
	}
	
	// save setting on sharedpreferences
    public static void saveSetting(Context theContext, String s, Object obj) {
        if (TabsMainApp.settingsConfig==null) {
            settingsConfig = new HashMap<String,Object>();
        } else {
            settingsConfig.remove(s);
        }
        settingsConfig.put(s, obj);
		SharedPreferences.Editor mySPR = PreferenceManager.getDefaultSharedPreferences(theContext).edit();
		mySPR.putString("configSettings", new Gson().toJson(settingsConfig));
		mySPR.commit();
	}

	// load app configuration
	public HashMap<String,Object> loadAppConfig() {
		SharedPreferences mySPR = PreferenceManager.getDefaultSharedPreferences(this);
		Type conf = new TypeToken<HashMap<String,Object> > () {}.getType();
		return new Gson().fromJson(mySPR.getString("configApp", ""), conf);
	}

	// load settings configuration
	public HashMap<String,Object> loadSettingsConfig() {
		SharedPreferences mySPR = PreferenceManager.getDefaultSharedPreferences(this);
		Type conf = new TypeToken<HashMap<String,Object> > () {}.getType();
		return new Gson().fromJson(mySPR.getString("configSettings", ""), conf);
	}
	
    // android 7+ Do Not Distrub
    private boolean isDndAccessGranted(Context ctx) {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Below Android 7 the short-circuit returns true without asking NotificationManager for
		// policy access.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || mNotificationManager.isNotificationPolicyAccessGranted();
    }
	    
    // android accessibility service
    private boolean isAccessibilityServiceEnabled(Context context) {
    	String TAG = getString(R.string.app_name);
    	// Builds the "package/package.service" form used in the enabled-services setting from
    	// string resources.
    	String service = getString(R.string.package_name) + "/" + getString(R.string.package_name) + "."+ getString(R.string.service_name);
    	int accessibilityEnabled = 0;
    	try {
    		accessibilityEnabled = Settings.Secure.getInt(
    				context.getApplicationContext().getContentResolver(),
    				Settings.Secure.ACCESSIBILITY_ENABLED);
    		Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
    	} catch (Settings.SettingNotFoundException e) {
    		Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
    	}
    	TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
    	if (accessibilityEnabled == 1) {
    		Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
    		String settingValue = Settings.Secure.getString(
    				context.getApplicationContext().getContentResolver(),
    				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    		if (settingValue != null) {
	    		mStringColonSplitter.setString(settingValue);
	    		// The setting is a colon-separated list. Entries are compared case-insensitively
	    		// with the built name.
	    		while (mStringColonSplitter.hasNext()) {
	    			String accessabilityService = mStringColonSplitter.next();
	    			Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
	    			if (accessabilityService.equalsIgnoreCase(service)) {
	    				Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
	    				return true;
	    			}
	    		}
    		}
    	}	    else {
    		Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
    	}
    	return false;
    }
    
    /**
     * Upgrades stored config one schema step per pass until it reaches configVersion. For example,
     * stored version 1 goes to 2, then to 3, and the loop ends.
     */
    private void migrateConfig() {
        int currentVersion;
        int iterations;

        // init
        iterations=0;
        // Nothing stored counts as version 1. A missing or non-Double ConfigVersion reads as 0,
        // which matches neither step, so the loop only spins until the cap.
        currentVersion=settingsConfig==null?1:readInt(settingsConfig, "ConfigVersion");

        while (currentVersion<configVersion) {
            // At most 5 passes. A version that no step changes, such as 0 or a failed version 3
            // upgrade, cannot loop forever.
            if (iterations<5) {
                iterations++;
            } else {
                break;
            }

            if (currentVersion==1) {
                if (!upgradeToVersion2()) {
                    // config must be reset
                    settingsConfig = null;
                    appDetails = null;
                    appConfig = null;
                    SharedPreferences.Editor mySPR = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    mySPR.putString("configSettings", new Gson().toJson(settingsConfig));
                    mySPR.putString("configApp", new Gson().toJson(appConfig));
                    mySPR.putString("configAppDetails", new Gson().toJson(appDetails));
                    mySPR.commit();
                    return;
                }
                // This works only because upgradeToVersion2 reloads settingsConfig from storage.
                // Its in-memory Integer 2 would make readInt return 0.
                currentVersion=readInt(settingsConfig, "ConfigVersion");
            }

            if (currentVersion==2) {
                upgradeToVersion3();
                currentVersion=readInt(settingsConfig, "ConfigVersion");
            }
        }
    }

    /**
     * Moves three global flags from appConfig into settingsConfig, then renames each app's keys to
     * the "...Speaker" form. It adds Headset and Bluetooth flags set to true. Any exception
     * returns false.
     */
    private boolean upgradeToVersion2() {
        try {
            // init
            HashMap<String,HashMap<String,Object>> newAppDetails = new HashMap<>();
            SharedPreferences mySPR = PreferenceManager.getDefaultSharedPreferences(this);
            Type conf1 = new TypeToken<HashMap<String,HashMap<String,Object>> > () {}.getType();

            // reload configs from sharedpreferences
            appDetails = new Gson().fromJson(mySPR.getString("configAppDetails", ""), conf1);
            if (settingsConfig == null) settingsConfig = new HashMap<>();
            if (appDetails == null) appDetails = new HashMap<>();
            if (appConfig == null) appConfig = new HashMap<>();

            // copy config items from old version to new version
            settingsConfig.remove("ConfigNotification");
            // readBoolean returns null for a missing key, so a flag that was never set is moved as
            // null, not false.
            settingsConfig.put("ConfigNotification", readBoolean(appConfig,"ConfigNotification"));
            appConfig.remove("ConfigNotification");

            settingsConfig.remove("ConfigVibration");
            settingsConfig.put("ConfigVibration", readBoolean(appConfig,"ConfigVibration"));
            appConfig.remove("ConfigVibration");

            settingsConfig.remove("ConfigPlaybackPriority");
            settingsConfig.put("ConfigPlaybackPriority", readBoolean(appConfig,"ConfigPlaybackPriority"));
            appConfig.remove("ConfigPlaybackPriority");

            // LaunchNumber is reset to 1. The increment in onCreate then makes the first upgraded
            // launch count as 2, which skips the first-run dialog.
            settingsConfig.put("ConfigVersion", 2);
            settingsConfig.put("VersionName", "2.17");
            settingsConfig.put("LaunchNumber", 1);

            // copy item settings for each app
            for (Map.Entry<String, HashMap<String, Object>> entry : TabsMainApp.appDetails.entrySet()) {
                String key = entry.getKey();
                HashMap<String, Object> value = entry.getValue();
                HashMap<String, Object> newSettings = new HashMap<>();
                newSettings.put("switchDetailMediaOnSpeaker", readBoolean(value, "switchDetailMediaOn"));
                // A missing or non-Double number becomes 0 through readInt.
                newSettings.put("seekBarDetailMediaOnSpeaker", readInt(value, "seekBarDetailMediaOn"));
                newSettings.put("switchDetailRingOnSpeaker", readBoolean(value, "switchDetailRingOn"));
                newSettings.put("seekBarDetailRingOnSpeaker", readInt(value, "seekBarDetailRingOn"));
                newSettings.put("switchDetailAlarmOnSpeaker", readBoolean(value, "switchDetailAlarmOn"));
                newSettings.put("seekBarDetailAlarmOnSpeaker", readInt(value, "seekBarDetailAlarmOn"));
                newSettings.put("switchDetailNotificationOnSpeaker", readBoolean(value, "switchDetailNotificationOn"));
                newSettings.put("seekBarDetailNotificationOnSpeaker", readInt(value, "seekBarDetailNotificationOn"));
                newSettings.put("switchDetailSystemOnSpeaker", readBoolean(value, "switchDetailSystemOn"));
                newSettings.put("seekBarDetailSystemOnSpeaker", readInt(value, "seekBarDetailSystemOn"));
                newSettings.put("switchDetailTakeOnSpeakerSettingsOnHeadset", true);
                newSettings.put("switchDetailTakeOnSpeakerSettingsOnBluetooth", true);
                newSettings.put("spinnerDetailMediaOffSpeaker", readInt(value, "spinnerDetailMediaOff"));
                newSettings.put("seekBarDetailMediaOffSpeaker", readInt(value, "seekBarDetailMediaOff"));
                newSettings.put("spinnerDetailRingOffSpeaker", readInt(value, "spinnerDetailRingOff"));
                newSettings.put("seekBarDetailRingOffSpeaker", readInt(value, "seekBarDetailRingOff"));
                newSettings.put("spinnerDetailAlarmOffSpeaker", readInt(value, "spinnerDetailAlarmOff"));
                newSettings.put("seekBarDetailAlarmOffSpeaker", readInt(value, "seekBarDetailAlarmOff"));
                newSettings.put("spinnerDetailNotificationOffSpeaker", readInt(value, "spinnerDetailNotificationOff"));
                newSettings.put("seekBarDetailNotificationOffSpeaker", readInt(value, "seekBarDetailNotificationOff"));
                newSettings.put("spinnerDetailSystemOffSpeaker", readInt(value, "spinnerDetailSystemOff"));
                newSettings.put("seekBarDetailSystemOffSpeaker", readInt(value, "seekBarDetailSystemOff"));
                newSettings.put("switchDetailTakeOnSpeakerSettingsOffHeadset", true);
                newSettings.put("switchDetailTakeOnSpeakerSettingsOffBluetooth", true);
                newAppDetails.put(key, newSettings);
            }

            // Clears the old map before the variable points at the new one, so nothing else keeps
            // the outdated entries.
            appDetails.clear();
            appDetails = newAppDetails;

            // save new config
            SharedPreferences.Editor newEditor = mySPR.edit();
            newEditor.putString("configSettings", new Gson().toJson(settingsConfig));
            newEditor.putString("configApp", new Gson().toJson(appConfig));
            newEditor.putString("configAppDetails", new Gson().toJson(appDetails));
            newEditor.commit();
            // Reloading turns the Integer values into Double, which the readInt call in
            // migrateConfig needs.
            appConfig=loadAppConfig();
            settingsConfig=loadSettingsConfig();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Adds the show-system-apps flag and sets the version to 3. It starts from the stored settings
     * so the in-memory map matches storage.
     */
    private boolean upgradeToVersion3() {
        try {
            // init
            SharedPreferences mySPR = PreferenceManager.getDefaultSharedPreferences(this);
            Type conf = new TypeToken<HashMap<String,Object> > () {}.getType();

            // reload config from sharedpreferences
            settingsConfig=new Gson().fromJson(mySPR.getString("configSettings", ""), conf);
            if (settingsConfig==null) settingsConfig = new HashMap<>();
            settingsConfig.put("ConfigShowSystemApps", true);
            settingsConfig.put("ConfigVersion", 3);
            settingsConfig.put("VersionName", "2.17");

            // save new config
            SharedPreferences.Editor newEditor = mySPR.edit();
            newEditor.putString("configSettings", new Gson().toJson(settingsConfig));
            newEditor.commit();
            // Reloaded for the same reason as in upgradeToVersion2: readInt on ConfigVersion
            // expects a Double.
            settingsConfig=loadSettingsConfig();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only Double values, as Gson produces for JSON numbers, convert. An Integer, a missing key or
     * any other type returns 0.
     */
    private int readInt(HashMap<String,Object> map, String valueName) {
        try {
            return ((Double) map.get(valueName)).intValue();
        } catch (Throwable t) {
            return 0;
        }
    }

    private Boolean readBoolean(HashMap<String,Object> map, String valueName) {
        try {
            // A non-Boolean value returns false, while a missing key returns null because casting
            // null succeeds.
            return (Boolean) map.get(valueName);
        } catch (Throwable t) {
            return false;
        }
    }

    private void rateApp() {
        // Opens this app's store page through the market scheme. With no app to handle it, a toast
        // is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    private void openProVersion() {
        // Same as rateApp, but for the package name with "pro" appended and a referrer query
        // added.
        Uri uri = Uri.parse("market://details?id=" + getPackageName() + "pro" + "&referrer=utm_source%3Dfreemium%26utm_campaign%3Dfreemium" );
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public void recountEnabledApps() {
        // init
        TabsMainApp.enabledCount=0;

        // Counts true flags in both lists. For example, installed [true,false,true] with an empty
        // system list and tempCount 2 gives 4.
        for (int i=0; i<installedAppStates.size(); i++) {
            if (installedAppStates.get(i)) {
                TabsMainApp.enabledCount++;
            }
        }

        for (int i=0; i<systemAppStates.size(); i++) {
            if (systemAppStates.get(i)) {
                TabsMainApp.enabledCount++;
            }
        }
        // The System tab's list loads when that tab is first shown. Until then its enabled apps
        // are the ones the installed tab's load kept in tempCount.
        if (systemAppStates.isEmpty()) {
            TabsMainApp.enabledCount += tempCount;
        }

    }

    /**
     * Static variant for callers outside this activity. It uses the given context for the package
     * name, the start and the toast.
     */
    public static void openProVersionFrom(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName() + "pro" + "&referrer=utm_source%3Dfreemium%26utm_campaign%3Dfreemium" );
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    private void promptProVersion() {
        new AlertDialog.Builder(TabsMainApp.this)
            .setTitle(getString(R.string.MainProposeProVersionTitle))
            .setMessage(getString(R.string.MainProposeProVersionText))
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openProVersion();
                }})
            .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Static prompt for other screens. The context must be able to show a dialog, and confirming
     * opens the paid version through openProVersionFrom.
     */
    public static void promptProVersionFrom(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.MainProposeProVersionTitle))
                .setMessage(context.getString(R.string.MainProposeProVersionText))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openProVersionFrom(context);
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void setupViewPager(ViewPager viewPager) {
        Log.d("App Volume Control","App Volume Control: Début setupViewPager");
        ViewPagerAdapter adapter = new ViewPagerAdapter(getFragmentManager());
        // The order added sets the tab order, with installed first and system second. It also
        // makes the system page the last one, which getItem uses to start the ad load.
        adapter.addFragment(new InstalledAppsFragment(), getString(R.string.MainInstalledApps));
        adapter.addFragment(new SystemAppsFragment(), getString(R.string.MainSystemApps));
        viewPager.setAdapter(adapter);
        Log.d("App Volume Control","App Volume Control: Fin setupViewPager");
    }

    class ViewPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
        /**
         * Parallel lists. addFragment keeps them the same length, so a position indexes both.
         */
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // returns the fragment at the given position; the last one also triggers ad loading
        @Override
        public Fragment getItem(int position) {
            // The ad load starts when the last page's fragment is requested. FragmentPagerAdapter
            // asks again only when that fragment is not already held by the FragmentManager.
            if (position==fragments.size()-1) {
                Log.d("App Volume Control","App Volume Control: getItem");
                new AdLoadTask(mainActivity).execute(adView);
            }
            return fragments.get(position);
        }

        // number of pages
        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        // page title
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

}
