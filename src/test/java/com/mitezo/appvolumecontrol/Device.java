/*
 * Test helper that stands in for the device under Robolectric and drives the app through it. The
 * setup calls (reset, installApp, installHome, the permission switches and store) go before
 * startMain, which builds TabsMainApp and drains the main looper so that loading and the start
 * dialogs finish. stored and installedList then read the results. openEditorFromRow,
 * connectService and bringToFront replay a row tap and an app coming to the front.
 */
package com.mitezo.appvolumecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/** Plays the device for the tests and the start: installed apps, permissions, the app's starts. */
final class Device {
    /**
     * The flattened component name of the accessibility service, which is the form in which the
     * enabled-services setting lists it.
     */
    static final String SERVICE = "com.mitezo.appvolumecontrol/com.mitezo.appvolumecontrol.WindowChangeDetectingService";

    private Device() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's static state starts empty, as in a new process; AsyncTasks run where they are started. */
    static void reset() {
        // Running each AsyncTask on the calling thread makes app loading finish inside startMain's
        // looper drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The config maps and counters are static, so they outlive any activity. Null maps make
        // the next start read them from storage again, while the two state lists get fresh empty
        // lists rather than null.
        TabsMainApp.settingsConfig = null;
        TabsMainApp.appConfig = null;
        TabsMainApp.appDetails = null;
        TabsMainApp.installedAppStates = new ArrayList<Boolean>();
        TabsMainApp.systemAppStates = new ArrayList<Boolean>();
        TabsMainApp.checkedApps = null;
        TabsMainApp.enabledCount = 0;
        TabsMainApp.savedScrollPosition = 0;
        TabsMainApp.appList = null;
    }

    /** Writes one of the stored JSON configs, as an earlier run of the app left it. */
    static void store(String key, String json) {
        // commit writes before returning, so a start that follows sees the value.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, json).commit();
    }

    static HashMap<String, Object> stored(String key) {
        // An absent key gives an empty string, which Gson turns into null, so tests can assert
        // that a config was never written.
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context()).getString(key, ""),
                new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    /** An installed app with a launcher activity named Main. */
    static void installApp(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only the system flag differs between installed apps; the tests expect apps installed
        // with it to appear in the system tab.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context().getPackageManager()).installPackage(info);
        // A Main activity with a MAIN and LAUNCHER filter makes the package answer launcher
        // queries.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** A home screen, which the service looks up when it connects. */
    static void installHome() {
        installApp("com.example.home", "Home", true);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // The HOME and DEFAULT filter is added to the same Main activity that installApp already
        // registered.
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.home", "com.example.home.Main"), home);
    }

    static void enableAccessibilityService(boolean enabled) {
        Settings.Secure.putInt(context().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled ? 1 : 0);
        // Both settings change together: on writes 1 and the service name, and off writes 0 and an
        // empty list.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled ? SERVICE : "");
    }

    static void grantDoNotDisturb(boolean granted) {
        shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(granted);
    }

    static void grantPermissions() {
        enableAccessibilityService(true);
        grantDoNotDisturb(true);
    }

    static ActivityController<TabsMainApp> startMain() {
        ActivityController<TabsMainApp> controller = Robolectric.buildActivity(TabsMainApp.class).setup();
        // The idle runs what the start posted to the main looper, such as dialogs and list fills.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The installed tab's list, laid out so that its rows are views. */
    static ListView installedList() {
        ListView list = InstalledAppsFragment.installedList;
        // Robolectric lays nothing out by itself, so rows become child views only after measure
        // and layout. The tall height keeps the small test lists fully on screen.
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Starts the app, taps a row of the installed tab and opens the rule editor with the intent that the tap sent. */
    static TabsDetailApp openEditorFromRow(int row) {
        startMain();
        installedList().getChildAt(row).performClick();
        // The tap's intent is read from the application's queue of started activities and handed
        // unchanged to the editor, extras included.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TabsDetailApp editor = Robolectric.buildActivity(TabsDetailApp.class, intent).setup().get();
        idle();
        return editor;
    }

    static WindowChangeDetectingService connectService() {
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        // onServiceConnected is called by hand because nothing binds the service in a test.
        service.onServiceConnected();
        return service;
    }

    static void bringToFront(WindowChangeDetectingService service, String packageName) {
        // A window state change naming the package and its Main class is the event the service
        // gets when that app comes to the front. The idle then runs whatever the service posted,
        // so volume changes are in place before the caller reads them.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        service.onAccessibilityEvent(event);
        idle();
    }
}
