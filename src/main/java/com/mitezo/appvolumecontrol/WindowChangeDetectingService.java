/*
 * Changes stream volumes per foreground app from an accessibility service. Window-state events
 * that land on an activity shift the tracked package history and call applyAppVolumes, which
 * applies the leaving app's off settings and then the entering app's on settings. Notification
 * events from a configured app raise the notification stream and schedule its off settings for
 * after the sound. loadConfig reads three Gson JSON maps from default shared preferences, and
 * getDetailId picks speaker, wired-headset or Bluetooth preference ids. savedVolumes holds levels
 * for restores, delayed changes run on scheduler threads checked against currentPackage, and
 * appOverrideActive gates notification handling and the headset receiver.
 */
package com.mitezo.appvolumecontrol;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * All state lives in plain fields shared by the accessibility callbacks, HeadsetReceiver and the
 * delayed runnables. Only currentPackage, pendingPackage and appOverrideActive are volatile, and
 * those are the fields the scheduler threads read or write.
 */
public class WindowChangeDetectingService extends AccessibilityService {

    //general vars
    private HeadsetReceiver headsetReceiver;

    /**
     * Global settings decoded from the configSettings preference. In the newer layout
     * (ConfigVersion 2 or more) it supplies the version and the notification, vibration and
     * playback-priority flags.
     */
    HashMap<String, Object> settingsConfig;
    /**
     * Maps a package name to a Boolean telling whether that app has settings switched on. In the
     * older layout it also carries ConfigVersion and the global flag entries that loadConfig
     * reads.
     */
    HashMap<String, Object> appConfig;
    /**
     * Maps a package name to that app's settings, keyed by the preference ids that getDetailId
     * returns. The getters expect Double for levels and spinner positions, Boolean for switches
     * and String for delays.
     */
    HashMap<String, HashMap<String,Object>> appDetailsConfig;
    /**
     * Maps a logical setting key such as SeekbarMediaOn to its four preference ids; filled by
     * initDetailIds before any event is handled.
     */
    HashMap<String, DetailIds> detailIdsByKey;
    /**
     * Maps an AudioManager stream type to the level it had just before an app's on settings
     * changed it; restoreSavedVolume reads it for spinner value 2. Entries stay after a restore
     * and are cleared when a new app's on settings begin with no delayed change pending.
     */
    HashMap<Integer, Integer> savedVolumes;

    AudioManager audioManager;
    Vibrator vibrator;
    /**
     * Created in onServiceConnected, so it posts to the thread that runs service callbacks, the
     * main thread; toasts raised from scheduler threads go through it.
     */
    Handler handler;

    /**
     * True only after loadConfig found every map its layout needs. While false, no volume is
     * changed and appConfig is not read.
     */
    boolean configLoaded;
    String previousNotificationPackage;
    String notificationPackage;
    String priorPackage;
    String previousPackage;
    /**
     * Package of the latest tracked foreground window. It is volatile because delayed runnables
     * compare it with the package they were scheduled for.
     */
    volatile String currentPackage;
    /**
     * Non-null while a delayed change is waiting. Scheduler threads reset it to null when their
     * change runs or is dropped, and while it is set scheduleVolumeChange saves no level.
     */
    volatile String pendingPackage;
    /**
     * Package whose on settings were applied last; HeadsetReceiver reapplies this package's
     * settings.
     */
    String activePackage;
    String ownPackage;
    String launcherPackage;
    String systemUiPackage;
    /**
     * Set true once an on setting is applied and false once an off setting or a restore is
     * applied. Notification events are handled only while it is false, and headset changes only
     * while it is true.
     */
    volatile boolean appOverrideActive;
    boolean ringerSilenced;
    boolean musicActive;
    boolean previousMusicActive;
    boolean notificationEnabled;
    boolean vibrationEnabled;
    boolean playbackPriority;
    /**
     * Layout version of the stored settings. Below 2, getDetailId uses the single base ids and
     * loadConfig reads the globals from appConfig.
     */
    int configVersion;

    /**
     * Output state snapshotted at the start of each apply call and read by getDetailId to pick
     * device-specific ids.
     */
    boolean wiredHeadsetOn;
    boolean bluetoothA2dpOn;

    boolean playbackStarted;

    /**
     * True when do-not-disturb policy access is missing on Android N or later; refreshed on every
     * loadConfig.
     */
    boolean needsNotificationPolicy;

    Long timeoutSeconds;
    Long lastEventTime;

    /**
     * Sets up event filtering, the system services, the config, the headset receiver and the
     * launcher package once the system binds the service.
     */
    @Override
    protected void onServiceConnected() {

        super.onServiceConnected();
        // Runs first so that detailIdsByKey exists before any setting lookup.
        initDetailIds();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        // The two event types are distinct single-bit flags, so adding them gives the same mask as
        // OR-ing them.
        info.eventTypes += AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Lets events from views marked as not important for accessibility reach the service
            // as well; this flag exists from Jelly Bean on.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);

        handler = new Handler();
        // Compared with the package being left, to decide when to reload the settings.
        ownPackage = getPackageName();

        // Starts empty, so no restore happens until some app's on settings have saved a level.
        savedVolumes = new HashMap<>();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // A failed load leaves configLoaded false, so events change nothing until a later reload
        // succeeds; reloads happen when the user leaves this app's own package.
        configLoaded = loadConfig();
        musicActive = false;
        playbackStarted = false;
        ringerSilenced = false;

        headsetReceiver = new HeadsetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        // Both wired headset plug broadcasts and Bluetooth headset connection broadcasts reach
        // HeadsetReceiver; it is unregistered in onDestroy.
        registerReceiver(headsetReceiver, intentFilter);

        timeoutSeconds = 20L;
        lastEventTime = System.currentTimeMillis();

        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Resolves the default home activity to learn the launcher package; here the result is
        // only logged.
        launcherPackage = resolveInfo.activityInfo.packageName;

        Log.d("Current launcher: ", launcherPackage);

        // Windows of this package are ignored when tracking the foreground app
        systemUiPackage = "com.android.systemui";

    }

    /**
     * Called on the main thread for each event of the types requested in onServiceConnected.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {

        // Window-state events move the foreground tracking; notification events go to
        // applyNotificationSound.
        if ( accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ) {

            ComponentName name = null;
            try {
                // Either name may be null, and toString then throws; the catch leaves name null,
                // so such an event is skipped.
                name = new ComponentName( accessibilityEvent.getPackageName().toString(), accessibilityEvent.getClassName().toString() );
            } catch (Throwable e) {
                //nothing
            }

            if ( name != null ) {
    
                // The package manager resolves the component only if the class is a declared
                // activity of that package, so dialogs, popups and other window classes give null
                // and leave the tracked package unchanged.
                ActivityInfo activityInfo = getActivityInfo( name );
                boolean isActivity  = (activityInfo != null );
    
                    if ( isActivity && !activityInfo.packageName.equals(systemUiPackage) ) {
    
                        Log.d("APP", String.valueOf(System.currentTimeMillis()) + "  " + activityInfo.packageName);
                        lastEventTime = System.currentTimeMillis();
    
                        // Shifts the history one step, so previousPackage is the app being left
                        // and currentPackage the one entering; applyAppVolumes reads both.
                        priorPackage = previousPackage;
                        previousPackage = currentPackage;
    
                        currentPackage = activityInfo.packageName;
                        previousMusicActive = this.musicActive;
    
                        // Leaving this app's own package reloads the preferences, so settings
                        // stored while it was in front apply from this switch on.
                        if ( previousPackage != null && currentPackage != null && !previousPackage.equals( currentPackage ) && previousPackage.equals( ownPackage ))
                        {
                            this.configLoaded = loadConfig();
                        }
    
                        // A repeated event for the same package makes previousPackage equal
                        // currentPackage, so applyAppVolumes picks neither off nor on settings and
                        // changes nothing.
                        applyAppVolumes( false, null );
    
                    } else if (name.getPackageName().equals("com.amazon.avod.thirdpartyclient")) {
    
                        // Reached when the class did not resolve as an activity but the event
                        // names one fixed package; that package is then tracked by its package
                        // name with the same steps as above.
                        lastEventTime = System.currentTimeMillis();
    
                        priorPackage = previousPackage;
                        previousPackage = currentPackage;
    
                        currentPackage = name.getPackageName();
                        previousMusicActive = this.musicActive;
    
                        if ( previousPackage!= null && currentPackage != null && !previousPackage.equals( currentPackage ) && previousPackage.equals( ownPackage ) ) {
                            configLoaded = loadConfig();
                        }
    
                        applyAppVolumes( false, null );
    
                    }
    
                }
    
        } else if ( accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED ) {

            // A ClassCastException when the parcelable data is not a Notification, or a
            // NullPointerException when there is none, lands in the catch and the event is
            // dropped.
            try {

                ComponentName name = new ComponentName(accessibilityEvent.getPackageName().toString(), accessibilityEvent.getClassName().toString());
                Parcelable parcelable = accessibilityEvent.getParcelableData();
                Notification notification = (Notification) parcelable;
                String notificationCategory =  notification.category;
                Uri notificationSound = notification.sound;

                previousNotificationPackage = notificationPackage;
                notificationPackage = name.getPackageName();
                previousMusicActive = this.musicActive;

                // Skipped while on settings are in force, so a notification neither overwrites nor
                // restores levels set by the foreground app's on settings.
                if ( !appOverrideActive )
                {
                    // The package here is the notifying app, not the foreground one, and
                    // notifyPreemtive true lets its settings be considered.
                    applyNotificationSound( false, notificationPackage, true, notificationCategory, notificationSound );
                }

            } catch (Throwable e) {
                //nothing
            }

        }

    }

    //Applies the "off" settings of the previous app and the "on" settings of the current app
    private void applyAppVolumes( final boolean callFromReceiver, final String callFromReceiverPackage) {

        // True for app switches and false for receiver calls. It is passed as restoringVolume, so
        // only app switches save the current levels and clear savedVolumes.
        boolean unsetOverride = !callFromReceiver;

        HashMap<String, Object> configToUse;

        boolean notifyShow;
        int volumePosition;
        boolean vibrate;

        boolean previousConfig;
        boolean currentConfig;

        // Snapshots taken before any id lookup: getDetailId reads wiredHeadsetOn and
        // bluetoothA2dpOn, and musicActive feeds the playback-priority check.
        musicActive = audioManager.isMusicActive();

        wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        bluetoothA2dpOn = audioManager.isBluetoothA2dpOn();

        if ( callFromReceiverPackage != null ) {
            // A receiver call reapplies only the given package's on settings. previousConfig stays
            // false so nothing is restored, and currentConfig skips the same-package test because
            // no switch happened.
            currentPackage = callFromReceiverPackage;
            previousConfig = false;
            currentConfig = configLoaded && appConfig.get( currentPackage ) != null && (boolean) appConfig.get( currentPackage );
        } else {
            // Off settings apply only when the package really changed and the left app is mapped
            // to true. configLoaded is tested first; a successful load means appConfig is
            // non-null.
            previousConfig = configLoaded && previousPackage != null && appConfig.get( previousPackage ) != null && !previousPackage.equals( currentPackage ) && (boolean) appConfig.get( previousPackage );
            // Example: a switch from A to B with B mapped to true gives currentConfig true; a
            // repeated event for B gives false.
            currentConfig = configLoaded && appConfig.get( currentPackage ) != null && !(previousPackage != null && previousPackage.equals( currentPackage )) && (boolean) appConfig.get( currentPackage );
        }

            if ( configLoaded )
            {
                if ( previousConfig )
                {
        
                    configToUse = appDetailsConfig.get(previousPackage);
        
                    if ( configToUse != null )
                    {
        
                        // With playback priority on and music playing, an app switch changes no
                        // volume at all; receiver calls skip this check.
                        if ( callFromReceiver || !playbackPriority || !musicActive )
                        {
        
                            // The delay is stored as text; a missing or non-numeric value gives 0,
                            // which applies the change at once.
                            int delaySeconds = getDelaySetting(configToUse, "editDelayOff");
                            notifyShow = notificationEnabled;
                            vibrate = vibrationEnabled;
        
                            // Spinner value 1 sets the stream to the off seekbar level, 2 restores
                            // the level saved for that stream, and any other value, including 0
                            // for a missing key, leaves the stream alone.
                            volumePosition = getNumberSetting(configToUse, getDetailId(configToUse, "SpinnerMediaOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse,
                                            getDetailId(configToUse, "SeekbarMediaOff"),
                                            AudioManager.STREAM_MUSIC,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    // Only the first stream handled shows the toast and vibrates,
                                    // so one app switch gives at most one notice from the off
                                    // settings.
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
            
                                case 2:
                                    // Needs a level saved earlier by some app's on settings;
                                    // without one restoreSavedVolume does nothing.
                                    restoreSavedVolume( AudioManager.STREAM_MUSIC, delaySeconds, notifyShow, vibrate, false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
                            }
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse, "SpinnerRingOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarRingOff"),
                                            AudioManager.STREAM_RING,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
            
                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_RING, delaySeconds, notifyShow, vibrate, false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
                            }
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse,"SpinnerAlarmOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarAlarmOff"),
                                            AudioManager.STREAM_ALARM,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
            
                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_ALARM, delaySeconds, notifyShow, vibrate, false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
                            }
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse, "SpinnerNotificationOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarNotificationOff"),
                                            AudioManager.STREAM_NOTIFICATION,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
            
                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_NOTIFICATION, delaySeconds, notifyShow, vibrate, false );
                                    notifyShow = false;
                                    vibrate = false;
                                    break;
                            }
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse, "SpinnerSystemOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarSystemOff"),
                                            AudioManager.STREAM_SYSTEM,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    break;
            
                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_SYSTEM, delaySeconds, notifyShow, vibrate, false );
                                    break;
                            }
                        }
                    }
        
                }
                
                // Runs after the off settings, so with no delay the leaving app's restore is
                // already applied and the levels saved below are the restored ones. Example: music
                // was saved at 10 and app A set it to 3; switching from A to B restores 10, then B
                // saves 10 and sets its own level.
                if ( currentConfig )
                {
                    
                    configToUse = appDetailsConfig.get(currentPackage);
        
                    if ( configToUse != null )
                    {
        
                        if ( callFromReceiver || !playbackPriority || !musicActive )
                        {
        
                            // notifyShow and vibrate are read from the globals again, so the on
                            // settings can give their own notice even if the off settings gave
                            // one.
                            int delaySeconds = getDelaySetting(configToUse, "editDelayOn");
                            notifyShow = notificationEnabled;
                            vibrate = vibrationEnabled;
        
                            // Remembered for HeadsetReceiver, which reapplies this package's
                            // settings when the output device changes.
                            activePackage = currentPackage;
        
                            // A fresh app switch drops the levels saved for the previous app
                            // before new ones are saved. While a delayed change is pending the old
                            // entries are kept, since scheduleVolumeChange saves nothing then.
                            if ( unsetOverride && pendingPackage == null) {
                                savedVolumes.clear();
                            }
        
                            if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchMediaOn")) )
                            {
                                // turnOnVolume true marks on settings as in force once applied,
                                // which enables HeadsetReceiver and stops notification handling.
                                scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarMediaOn"),
                                        AudioManager.STREAM_MUSIC,
                                        delaySeconds, notifyShow, vibrate, unsetOverride,
                                        true );
                                notifyShow = false;
                                vibrate = false;
                            }
                            if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchRingOn")) )
                            {
                                scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarRingOn"),
                                        AudioManager.STREAM_RING,
                                        delaySeconds, notifyShow, vibrate, unsetOverride,
                                        true );
                                notifyShow = false;
                                vibrate = false;
                            }
                            if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchAlarmOn")) )
                            {
                                scheduleVolumeChange(   configToUse, getDetailId( configToUse, "SeekbarAlarmOn"),
                                        AudioManager.STREAM_ALARM,
                                        delaySeconds, notifyShow, vibrate, unsetOverride,
                                        true );
                                notifyShow = false;
                                vibrate = false;
                            }
                            if ( getBooleanSetting( configToUse, getDetailId( configToUse, "SwitchNotificationOn")) )
                            {
                                scheduleVolumeChange(   configToUse, getDetailId( configToUse, "SeekbarNotificationOn"),
                                        AudioManager.STREAM_NOTIFICATION,
                                        delaySeconds, notifyShow, vibrate, unsetOverride,
                                        true );
                                notifyShow = false;
                                vibrate = false;
                            }
                            if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchSystemOn")) )
                            {
                                scheduleVolumeChange( configToUse,
                                        getDetailId( configToUse, "SeekbarSystemOn"), AudioManager.STREAM_SYSTEM,
                                        delaySeconds, notifyShow, vibrate, unsetOverride, true );
                            }
        
                        }
                    }
        
        
                }

            }

    }

    /**
     * Handles one notification. If the notifying package is enabled and has
     * switchAdjustNotifications set, its notification on level, and media on level if switched on,
     * are applied at once; the sound's length is measured, and the off settings are scheduled for
     * when the sound should have ended.
     */
    private void applyNotificationSound( final boolean callFromReceiver, final String packageFromEvent, final boolean notifyPreemtive, final String category, final Uri sound) {

        boolean unsetOverride = !callFromReceiver;

        HashMap<String, Object> configToUse;
        String combinedPackageToUse;

        boolean notifyShow;
        int volumePosition;
        boolean vibrate;

        boolean currentConfig;

        musicActive = audioManager.isMusicActive();

        wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        // Unlike applyAppVolumes, a Bluetooth SCO link also counts as Bluetooth output here; the
        // non-short-circuit | calls both methods.
        bluetoothA2dpOn = audioManager.isBluetoothA2dpOn() | audioManager.isBluetoothScoOn();

        // A null package falls back to the foreground app; the event handler passes the notifying
        // package.
        if ( packageFromEvent != null )
        {
            combinedPackageToUse = packageFromEvent;
        }
        else
        {
            combinedPackageToUse = currentPackage;
        }

        // notifyPreemtive false skips everything; the call in onAccessibilityEvent passes true.
        currentConfig = configLoaded && appConfig.get(combinedPackageToUse) != null && (boolean) appConfig.get(combinedPackageToUse) && notifyPreemtive;
        if ( currentConfig )
        {
            configToUse = appDetailsConfig.get(combinedPackageToUse);

            if ( configToUse != null )
            {
                // switchAdjustNotifications is read by its raw key, so it has one value for every
                // output device; the playback-priority check matches applyAppVolumes.
                if ( getBooleanSetting(configToUse, "switchAdjustNotifications") && ( callFromReceiver || !playbackPriority || !musicActive ) )
                {
                    // The on settings take effect at once, so the notification sound plays at the
                    // app's level.
                    int delaySeconds = 0;
                    notifyShow = notificationEnabled;
                    vibrate = vibrationEnabled;

                    if ( appConfig.get(combinedPackageToUse) != null && (boolean) appConfig.get(combinedPackageToUse) )
                    {

                        activePackage = combinedPackageToUse;

                        // Drops the notification level saved earlier. If no new level is saved
                        // below (switch off, or a delayed change pending), a later restore for
                        // this stream does nothing and the muted check reads null.
                        if ( unsetOverride )
                        {
                            savedVolumes.remove(AudioManager.STREAM_NOTIFICATION);
                        }

                        // Media is raised only when notification adjustment is switched on as
                        // well. Both calls get the same toast and vibration flags, so the notice
                        // can show twice.
                        if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchNotificationOn")) )
                        {
                            scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarNotificationOn"),
                                                    AudioManager.STREAM_NOTIFICATION,
                                                    delaySeconds, notifyShow, vibrate, unsetOverride,
                                                    true );


                            if ( getBooleanSetting( configToUse, getDetailId(configToUse, "SwitchMediaOn")) )
                            {
                                scheduleVolumeChange(configToUse, getDetailId(configToUse, "SeekbarMediaOn"),
                                                        AudioManager.STREAM_MUSIC,
                                                        delaySeconds, notifyShow, vibrate, unsetOverride,
                                                        true);
                            }

                            int notificationSoundDuration = 4;
                            //Call notifications get a longer fallback duration
                            if ( category != null && category.equals("call") )
                            {
                                notificationSoundDuration = 30;
                            }
                            //Use default sound if none was set by app
                            Uri expectedSound = sound;
                            if ( sound == null )
                            {
                                expectedSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                            //There may be no default sound either, so check for null
                            if ( expectedSound != null )
                            {
                                MediaPlayer mp = MediaPlayer.create(this, expectedSound);
                                // Rounds the sound length up to whole seconds, e.g. 2300 ms gives
                                // 3 s. The 4 and 30 second values apply only when no sound
                                // resolves or it cannot be opened.
                                if ( mp != null )
                                {
                                    // getDuration returns -1 when the length is unknown, which
                                    // rounds to 0 and makes the off settings below run at once.
                                    notificationSoundDuration = (int) Math.ceil((double) mp.getDuration() / 1000);
                                    // Released straight away, as this player only serves to read
                                    // the length.
                                    mp.release();
                                    //Play the sound here when the notification stream had been muted
                                    if ( Integer.valueOf(0).equals(savedVolumes.get(AudioManager.STREAM_NOTIFICATION)) )
                                    {
                                        // The saved level is the one scheduleVolumeChange stored
                                        // just above, before raising the stream;
                                        // Integer.valueOf(0).equals also returns false when no
                                        // level was saved.
                                        playDelayedSound(expectedSound, AudioManager.STREAM_NOTIFICATION, 0);
                                    }
                                }
                            }
                            //Restore the volumes once the notification sound has finished
                            delaySeconds = notificationSoundDuration;

                            // Reset because the on changes above already used the flags.
                            notifyShow = notificationEnabled;
                            vibrate = vibrationEnabled;

                            // Notification off settings are handled before media off settings, and
                            // both wait delaySeconds, the sound's length, when it is above 0.
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse, "SpinnerNotificationOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarNotificationOff"),
                                            AudioManager.STREAM_NOTIFICATION,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    break;

                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_NOTIFICATION, delaySeconds, notifyShow, vibrate, false );
                                    break;
                            }
                            volumePosition = getNumberSetting( configToUse, getDetailId(configToUse, "SpinnerMediaOff"));
                            switch ( volumePosition )
                            {
                                case 1:
                                    scheduleVolumeChange(   configToUse, getDetailId(configToUse, "SeekbarMediaOff"),
                                            AudioManager.STREAM_MUSIC,
                                            delaySeconds, notifyShow, vibrate, unsetOverride,
                                            false );
                                    break;

                                case 2:
                                    restoreSavedVolume(AudioManager.STREAM_MUSIC, delaySeconds, notifyShow, vibrate, false );
                                    break;
                            }

                        }

                    }

                }
            }
        }
    }

    /**
     * Moves work onto the handler's thread, used for toasts raised from scheduler threads.
     */
    private void postToHandler(final Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Any failure, such as a null map, a missing key (unboxing null) or a non-Boolean value, reads
     * as false.
     */
    private boolean getBooleanSetting(HashMap<String, Object> configToUse, String key) {
        boolean setting;
        try {
            setting = (boolean) configToUse.get(key);
        } catch (Throwable e) {
            setting = false;
        }
        return setting;
    }

    /**
     * Like getBooleanSetting but defaults to true. The take-on-speaker switches use it, so a
     * missing switch means the speaker settings are used for that device.
     */
    private boolean getBooleanSettingOrTrue(HashMap<String, Object> configToUse, String key) {
        boolean setting;
        try {
            setting = (boolean) configToUse.get(key);
        } catch (Throwable e) {
            setting = true;
        }
        return setting;
    }

    /**
     * Numbers arrive as Double, so the cast and intValue truncate, e.g. 2.0 gives 2; missing or
     * non-numeric values give 0, which the spinner switches treat as leaving the stream unchanged.
     */
    private int getNumberSetting(HashMap<String, Object> configToUse, String key) {
        int settingInInt;
        try {
            Double setting = (Double) configToUse.get(key);
            settingInInt = setting.intValue();
        } catch (Throwable e) {
            settingInInt = 0;
        }
        return settingInInt;
    }

    /**
     * Delays are stored as text: "5" gives 5 seconds, while an empty, missing or non-numeric value
     * gives 0. A negative number parses too and, like 0, makes the change apply at once.
     */
    private int getDelaySetting(HashMap<String, Object> configToUse, String key) {
        int settingInInt;
        try {
            String setting = (String) configToUse.get(key);
            settingInInt = Integer.parseInt(setting);
        } catch (Throwable e) {
            settingInInt = 0;
        }
        return settingInInt;
    }

    /**
     * Sets stream to the level stored under key, at once or after delaySeconds on its own thread.
     * restoringVolume asks for the current level to be saved first, and turnOnVolume becomes
     * appOverrideActive once the change is applied. A missing or non-numeric level throws inside
     * the try, and the whole change, save included, is skipped.
     */
    private void scheduleVolumeChange(final HashMap<String, Object> configToUse, final String key, final int stream,
                                      int delaySeconds,
                                      final boolean showNotice, final boolean vibrate,
                                      final boolean restoringVolume, final boolean turnOnVolume) {
        try {

            final int volume;
            Double setting = (Double) configToUse.get(key);
            volume = setting.intValue();
            // Read before the change, so this is the level a later restore returns to.
            int origVolume = audioManager.getStreamVolume(stream);

            final Context context = getApplicationContext();

            // While a delayed change is pending, pendingPackage follows the current package, and the
            // saving step below is skipped because saving requires pendingPackage to be null.
            if ( pendingPackage != null) {
                pendingPackage = currentPackage;
            }
            if ( restoringVolume && pendingPackage == null ) {
                savedVolumes.put(stream, origVolume);
            }

            if ( delaySeconds > 0 ) {

                // Each delayed change keeps the package it was scheduled for, as later changes
                // move pendingPackage.
                pendingPackage = currentPackage;
                final String scheduledPackage = currentPackage;
                // Each delayed change gets its own single-thread scheduler, so the runnable runs
                // off the main thread. That is why the toast is posted through the handler. The
                // scheduler is shut down at once: the change still runs, then its thread ends.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The change is dropped if another package is in front by the time it
                        // fires; a null scheduled package applies unconditionally.
                        // appOverrideActive is written here on the scheduler thread, which is why
                        // it is volatile.
                        if ( scheduledPackage == null || scheduledPackage.equals( currentPackage )) {
                            applyStreamVolume(stream, volume);
                            appOverrideActive = turnOnVolume;
                            vibratePattern(vibrate);
                            postToHandler(new Runnable() {
                                @Override
                                public void run() {
                                    showAccessibilityNotice(context, showNotice );
                                }
                            });
                        }
                        // Cleared whether or not the change ran, so savedVolumes can be written
                        // again; with several delayed changes, the first one to fire clears it for
                        // all.
                        pendingPackage = null;
                    }
                }, delaySeconds, TimeUnit.SECONDS);
                executor.shutdown();

            }
            else
            {

                // With no delay the change is applied on the calling thread, and only the toast is
                // posted.
                applyStreamVolume(stream, volume);
                appOverrideActive = turnOnVolume;
                vibratePattern(vibrate);

                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        showAccessibilityNotice(context, showNotice );
                    }
                });

            }

            Log.i("MediaActivity", "" + volume);

        } catch (Throwable ignore) {
            //empty
        }
    }

    /**
     * Puts stream back to its level in savedVolumes, at once or after delaySeconds; nothing
     * happens when no level was saved for that stream. The entry is kept, so a second restore
     * gives the same level.
     */
    private void restoreSavedVolume(final int stream,
                                    int delaySeconds,
                                    final boolean showNotice, final boolean vibrate, final boolean turnOnVolume) {

        if ( savedVolumes.get(stream) != null ) {

            final int volume = savedVolumes.get(stream);
            final Context context = getApplicationContext();

            if ( delaySeconds > 0 ) {

                // Setting pendingPackage to the app being left stops the next on settings from
                // clearing or overwriting savedVolumes until a delayed change fires.
                pendingPackage = previousPackage;
                final String leftPackage = previousPackage;
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the left app is in front again when the change fires.
                        if ( leftPackage == null || !leftPackage.equals( currentPackage )) {
                            applyStreamVolume(stream, volume);
                            appOverrideActive = turnOnVolume;
                            vibratePattern(vibrate);
                            postToHandler(new Runnable() {
                                @Override
                                public void run() {
                                    showAccessibilityNotice(context, showNotice );
                                }
                            });
                        }
                        pendingPackage = null;
                    }
                }, delaySeconds, TimeUnit.SECONDS);
                executor.shutdown();

            }
            else
            {

                applyStreamVolume(stream, volume);
                appOverrideActive = turnOnVolume;
                vibratePattern(vibrate);

                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        showAccessibilityNotice(context, showNotice );
                    }
                });

            }

            Log.i("MediaActivity OLD", ""+volume);

        }

    }

    /**
     * Plays uri once through a new player, at once for delaySeconds 0 or after a scheduled wait
     * otherwise; the notification path calls it with 0. generateAudioSessionId gives the player an
     * audio session of its own.
     */
    private void playDelayedSound(Uri uri, int stream, int delaySeconds) {
        // Plays with notification-instant usage, so the sound is routed by its attributes. They
        // are given to create, as a prepared player no longer takes them.
        final MediaPlayer player = MediaPlayer.create(this, uri, null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build(), audioManager.generateAudioSessionId() );
        // The player is released once the sound has played.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });

        if ( delaySeconds > 0 ) {
            Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    player.start();
                }
            }, delaySeconds, TimeUnit.SECONDS );

        } else {
            player.start();
        }
    }

    /**
     * Flags 0 shows no volume panel and plays no sound. On Android N and later the platform throws
     * a SecurityException for a change that would toggle do-not-disturb without policy access, and
     * the catch drops it.
     */
    private void applyStreamVolume(final int stream, final int volume) {
        try {
            if ( needsNotificationPolicy ) {

                audioManager.setStreamVolume( stream, volume, 0 );

            } else {

                audioManager.setStreamVolume( stream, volume, 0 );
            }

        } catch (Throwable ignore) {
            //the volume change may be refused; ignore it
        }


    }

    /**
     * True only on Android N or later when notification policy access is not granted; earlier
     * versions give false.
     */
    private boolean needsNotificationPolicyAccess(final Context context) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean needs = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                        && !notificationManager.isNotificationPolicyAccessGranted();
        return needs;
    }

    /**
     * Shows a short toast at the top centre. A toast needs a thread with a Looper, which is why
     * callers post this through handler.
     */
    private void showAccessibilityNotice(final Context context, final boolean showNoticeIfSet ) {

        if ( showNoticeIfSet )
        {

            Toast toast = Toast.makeText(context, getString(R.string.AccessibilityServiceNotify), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }

    }

    /**
     * When vibrate is true, vibrates once for 100 ms with no initial wait: pattern1 is {0, 100},
     * and repeat -1 plays it once.
     */
    private void vibratePattern(boolean vibrate) {
        final long[] pattern1 = new long[] {0,100};
        final long[] pattern2 = new long[] {0,100,400,100};
        final long[] pattern3 = new long[] {0,100,400,100,400,100};
        if (vibrate) {
            vibrator.vibrate(pattern1, -1);
        }
    }

    /**
     * Reapplies the active app's on settings when a wired or Bluetooth headset connects or
     * disconnects, so the device-specific ids from getDetailId take over. Registered without a
     * handler, so it runs on the main thread.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gated on on settings being in force; with off settings applied, a device change
            // leaves volumes as they are until the next app switch.
            if (appOverrideActive) {
                // If activePackage has no entry this is null; getBooleanSettingOrTrue then returns
                // true and nothing is reapplied.
                HashMap<String, Object> combinedToUse = appDetailsConfig.get(activePackage);
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) {
                    // The state extra is 0 for unplugged and 1 for plugged; both reapply, since
                    // applyAppVolumes reads the new output state itself.
                    switch (intent.getIntExtra("state", -1)) {
                        case 0:
                            //Headset unplugged
                            if ( !getBooleanSettingOrTrue(combinedToUse, "switchDetailTakeOnSpeakerSettingsOnHeadset") ) {
                                applyAppVolumes(true, activePackage);
                            }
                            break;
                        case 1:
                            //Headset plugged
                            if ( !getBooleanSettingOrTrue(combinedToUse, "switchDetailTakeOnSpeakerSettingsOnHeadset") ) {
                                applyAppVolumes(true, activePackage);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if ( intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // Intermediate states such as connecting fall to default and are ignored; a
                    // missing extra reads as disconnected.
                    switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED)) {
                        case BluetoothHeadset.STATE_CONNECTED:
                            if ( !getBooleanSettingOrTrue(combinedToUse, "switchDetailTakeOnSpeakerSettingsOnBluetooth") ) {
                                applyAppVolumes(true, activePackage);
                            }
                            break;
                        case BluetoothHeadset.STATE_DISCONNECTED:
                            if ( !getBooleanSettingOrTrue(combinedToUse, "switchDetailTakeOnSpeakerSettingsOnBluetooth") ) {
                                applyAppVolumes(true, activePackage);
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onServiceConnected.
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
        //nothing
    }

    /**
     * Returns null for a component the package manager does not know, which is how
     * onAccessibilityEvent tells activities from other windows.
     */
    private ActivityInfo getActivityInfo(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Each key maps to four ids: the base id for config versions below 2, then the speaker,
     * wired-headset and Bluetooth ids. Every key this class passes to getDetailId has an entry.
     */
    private void initDetailIds() {
        detailIdsByKey = new HashMap<>();
        detailIdsByKey.put("SwitchMediaOn", new DetailIds("switchDetailMediaOn", "switchDetailMediaOnSpeaker", "switchDetailMediaOnHeadset","switchDetailMediaOnBluetooth"));
        detailIdsByKey.put("SeekbarMediaOn", new DetailIds("seekBarDetailMediaOn", "seekBarDetailMediaOnSpeaker", "seekBarDetailMediaOnHeadset","seekBarDetailMediaOnBluetooth"));
        detailIdsByKey.put("SwitchRingOn", new DetailIds("switchDetailRingOn", "switchDetailRingOnSpeaker", "switchDetailRingOnHeadset","switchDetailRingOnBluetooth"));
        detailIdsByKey.put("SeekbarRingOn", new DetailIds("seekBarDetailRingOn", "seekBarDetailRingOnSpeaker", "seekBarDetailRingOnHeadset","seekBarDetailRingOnBluetooth"));
        detailIdsByKey.put("SwitchAlarmOn", new DetailIds("switchDetailAlarmOn", "switchDetailAlarmOnSpeaker", "switchDetailAlarmOnHeadset","switchDetailAlarmOnBluetooth"));
        detailIdsByKey.put("SeekbarAlarmOn", new DetailIds("seekBarDetailAlarmOn", "seekBarDetailAlarmOnSpeaker", "seekBarDetailAlarmOnHeadset","seekBarDetailAlarmOnBluetooth"));
        detailIdsByKey.put("SwitchNotificationOn", new DetailIds("switchDetailNotificationOn", "switchDetailNotificationOnSpeaker", "switchDetailNotificationOnHeadset","switchDetailNotificationOnBluetooth"));
        detailIdsByKey.put("SeekbarNotificationOn", new DetailIds("seekBarDetailNotificationOn", "seekBarDetailNotificationOnSpeaker", "seekBarDetailNotificationOnHeadset","seekBarDetailNotificationOnBluetooth"));
        detailIdsByKey.put("SwitchSystemOn", new DetailIds("switchDetailSystemOn", "switchDetailSystemOnSpeaker", "switchDetailSystemOnHeadset","switchDetailSystemOnBluetooth"));
        detailIdsByKey.put("SeekbarSystemOn", new DetailIds("seekBarDetailSystemOn", "seekBarDetailSystemOnSpeaker", "seekBarDetailSystemOnHeadset","seekBarDetailSystemOnBluetooth"));
        detailIdsByKey.put("SpinnerMediaOff", new DetailIds("spinnerDetailMediaOff", "spinnerDetailMediaOffSpeaker", "spinnerDetailMediaOffHeadset","spinnerDetailMediaOffBluetooth"));
        detailIdsByKey.put("SeekbarMediaOff", new DetailIds("seekBarDetailMediaOff", "seekBarDetailMediaOffSpeaker", "seekBarDetailMediaOffHeadset","seekBarDetailMediaOffBluetooth"));
        detailIdsByKey.put("SpinnerRingOff", new DetailIds("spinnerDetailRingOff", "spinnerDetailRingOffSpeaker", "spinnerDetailRingOffHeadset","spinnerDetailRingOffBluetooth"));
        detailIdsByKey.put("SeekbarRingOff", new DetailIds("seekBarDetailRingOff", "seekBarDetailRingOffSpeaker", "seekBarDetailRingOffHeadset","seekBarDetailRingOffBluetooth"));
        detailIdsByKey.put("SpinnerAlarmOff", new DetailIds("spinnerDetailAlarmOff", "spinnerDetailAlarmOffSpeaker", "spinnerDetailAlarmOffHeadset","spinnerDetailAlarmOffBluetooth"));
        detailIdsByKey.put("SeekbarAlarmOff", new DetailIds("seekBarDetailAlarmOff", "seekBarDetailAlarmOffSpeaker", "seekBarDetailAlarmOffHeadset","seekBarDetailAlarmOffBluetooth"));
        detailIdsByKey.put("SpinnerNotificationOff", new DetailIds("spinnerDetailNotificationOff", "spinnerDetailNotificationOffSpeaker", "spinnerDetailNotificationOffHeadset","spinnerDetailNotificationOffBluetooth"));
        detailIdsByKey.put("SeekbarNotificationOff", new DetailIds("seekBarDetailNotificationOff", "seekBarDetailNotificationOffSpeaker", "seekBarDetailNotificationOffHeadset","seekBarDetailNotificationOffBluetooth"));
        detailIdsByKey.put("SpinnerSystemOff", new DetailIds("spinnerDetailSystemOff", "spinnerDetailSystemOffSpeaker", "spinnerDetailSystemOffHeadset","spinnerDetailSystemOffBluetooth"));
        detailIdsByKey.put("SeekbarSystemOff", new DetailIds("seekBarDetailSystemOff", "seekBarDetailSystemOffSpeaker", "seekBarDetailSystemOffHeadset","seekBarDetailSystemOffBluetooth"));
    }

    /**
     * Picks the id for key from the output state and config version. Wired headset is checked
     * before Bluetooth, and a device gets its own id only when its switch is explicitly false.
     * Example: version 2, headset plugged, switchDetailTakeOnSpeakerSettingsOnHeadset false and
     * key SeekbarMediaOn give seekBarDetailMediaOnHeadset; with that switch missing they give
     * seekBarDetailMediaOnSpeaker.
     */
    private String getDetailId(HashMap<String, Object> combinedToUse, String key) {
        DetailIds detailIds = detailIdsByKey.get(key);
        String onSpeakerSettingsHeadset;
        String onSpeakerSettingsBluetooth;

        // Off keys use the TakeOnSpeakerSettingsOff switches and the rest the On switches; this
        // works because every Off key contains Off and no On key does.
        if (key.contains("Off"))
        {
            onSpeakerSettingsHeadset = "switchDetailTakeOnSpeakerSettingsOffHeadset";
            onSpeakerSettingsBluetooth = "switchDetailTakeOnSpeakerSettingsOffBluetooth";
        } else {
            onSpeakerSettingsHeadset = "switchDetailTakeOnSpeakerSettingsOnHeadset";
            onSpeakerSettingsBluetooth = "switchDetailTakeOnSpeakerSettingsOnBluetooth";
        }

        if (configVersion < 2) {
            return detailIds.baseId;
        } else {
            if ( wiredHeadsetOn && !getBooleanSettingOrTrue(combinedToUse, onSpeakerSettingsHeadset) ) {
                return detailIds.headsetId;
            } else if ( bluetoothA2dpOn && !getBooleanSettingOrTrue(combinedToUse, onSpeakerSettingsBluetooth) ) {
                return detailIds.bluetoothId;
            } else {
                return detailIds.speakerId;
            }
        }

    }

    /**
     * Holds the four preference ids of one logical setting.
     */
    private class DetailIds {
        String key = null;
        String baseId;
        String speakerId;
        String headsetId;
        String bluetoothId;

        public DetailIds(String baseId, String speakerId, String headsetId, String bluetoothId) {
            this.baseId = baseId;
            this.speakerId = speakerId;
            this.headsetId = headsetId;
            this.bluetoothId = bluetoothId;
        }
    }

    /**
     * Reads the three JSON maps from default shared preferences and sets configVersion and the
     * global flags. It returns true only when the maps its layout needs are all present; any
     * exception, such as malformed JSON or a flag that is not a boolean, gives false.
     */
    private boolean loadConfig() {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            
            String json;
            Gson gson = new Gson();
    
            // Gson returns null for the empty default, so a map that was never saved stays null
            // and the checks below fail.
            json = sharedPreferences.getString("configSettings", "");
            settingsConfig = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
            }.getType());
    
            json = sharedPreferences.getString("configApp", "");
            appConfig = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
            }.getType());
    
            json = sharedPreferences.getString("configAppDetails", "");
            appDetailsConfig = gson.fromJson(json, new TypeToken<HashMap<String, HashMap<String, Object>>>() {
            }.getType());
    
            needsNotificationPolicy = needsNotificationPolicyAccess(this);

            // When settingsConfig is null, configVersion keeps its earlier value, 0 on the first
            // load.
            if ( settingsConfig != null ) {
                if (settingsConfig.get("ConfigVersion") != null) {
                    // Stored as a JSON number and decoded as Double: 2.0 gives version 2 and picks
                    // the newer layout.
                    Double setting = (Double) settingsConfig.get("ConfigVersion");
                    configVersion = setting.intValue();
                } else {
                    configVersion = 0;
                }
            }

            // Below 2, the older layout keeps the version and global flags in appConfig and does
            // without settingsConfig.
            if (configVersion < 2) {
    
                if ( appConfig != null && appDetailsConfig != null )
                {
        
                    if (appConfig.get("ConfigVersion") != null)
                    {
                        Double setting = (Double) appConfig.get("ConfigVersion");
                        configVersion = setting.intValue();
                    } else {
                        configVersion = 0;
                    }
        
                    // Each missing flag defaults to false.
                    if (appConfig.get("ConfigNotification") != null) {
                        notificationEnabled = (boolean) appConfig.get("ConfigNotification");
                    } else {
                        notificationEnabled = false;
                    }
                    if (appConfig.get("ConfigVibration") != null) {
                        vibrationEnabled = (boolean) appConfig.get("ConfigVibration");
                    } else {
                        vibrationEnabled = false;
                    }
                    if (appConfig.get("ConfigPlaybackPriority") != null) {
                        playbackPriority = (boolean) appConfig.get("ConfigPlaybackPriority");
                    } else {
                        playbackPriority = false;
                    }
        
                    return true;
        
                }
        
            } else {
    
                // The newer layout needs all three maps and reads the flags from settingsConfig.
                if ( settingsConfig != null && appConfig != null && appDetailsConfig != null )
                {
        
                    if (settingsConfig.get("ConfigVersion") != null)
                    {
                        Double setting = (Double) settingsConfig.get("ConfigVersion");
                        configVersion = setting.intValue();
                    } else {
                        configVersion = 0;
                    }
        
                    if (settingsConfig.get("ConfigNotification") != null) {
                        notificationEnabled = (boolean) settingsConfig.get("ConfigNotification");
                    } else {
                        notificationEnabled = false;
                    }
                    if (settingsConfig.get("ConfigVibration") != null) {
                        vibrationEnabled = (boolean) settingsConfig.get("ConfigVibration");
                    } else {
                        vibrationEnabled = false;
                    }
                    if (settingsConfig.get("ConfigPlaybackPriority") != null) {
                        playbackPriority = (boolean) settingsConfig.get("ConfigPlaybackPriority");
                    } else {
                        playbackPriority = false;
                    }
        
                    return true;
        
                }
        
            }

        } catch (Throwable e) {
            //nothing, config didn't load properly
        }

        // Reached when a needed map is missing or parsing failed; the maps decoded so far stay
        // assigned.
        return false;

    }

}
