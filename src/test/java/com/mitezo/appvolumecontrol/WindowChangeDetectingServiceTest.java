/*
 * Robolectric tests that drive WindowChangeDetectingService from stored config to stream volumes.
 * Each test writes the JSON configs through Device, connects a service, and feeds it window
 * changes, notification events or headset broadcasts, then reads the volumes back from
 * Robolectric's AudioManager. setUp fixes baseline levels of music 4, ring 6, alarm 2 and
 * notification 1, and the assertions treat these as the untouched or restored values. Configs are
 * stored before connectService is called, because a connected service keeps the config it read
 * until the app's own window is left. Delayed changes are checked by sleeping in real time and
 * then idling, and by looking for executor threads still alive.
 */
package com.mitezo.appvolumecontrol;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.widget.SwitchCompat;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {
    /**
     * Package names that the tests pass to Device.bringToFront and put into the stored JSON keys.
     */
    private static final String RADIO = "org.example.radio";
    private static final String CHESS = "org.example.chess";
    /**
     * The closing brace is left off on purpose, so that storeRadioRule can append extra settings
     * keys before it adds the final "}".
     */
    private static final String SETTINGS = "{\"ConfigVersion\":3.0,\"VersionName\":\"2.17\",\"LaunchNumber\":2.0";

    private AudioManager audio;

    @Before
    public void setUp() {
        Device.reset();
        Device.installHome();
        Device.installApp(RADIO, "Radio", false);
        Device.installApp(CHESS, "Chess", false);
        Device.grantPermissions();
        audio = (AudioManager) Device.context().getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets each level without UI or sound, so every test starts from the same four
        // known volumes.
        audio.setStreamVolume(STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(STREAM_RING, 6, 0);
        audio.setStreamVolume(STREAM_ALARM, 2, 0);
        audio.setStreamVolume(STREAM_NOTIFICATION, 1, 0);
    }

    /** Stores the three configs: settingsTail completes the settings object, radioRule is Radio's rule. */
    private static void storeRadioRule(String settingsTail, String radioRule) {
        Device.store("configSettings", SETTINGS + settingsTail + "}");
        Device.store("configApp", "{\"org.example.radio\":true}");
        Device.store("configAppDetails", "{\"org.example.radio\":{" + radioRule + "}}");
    }

    /** Radio's and Chess's rules, both apps enabled. */
    private static void storeRadioAndChessRules(String radioRule, String chessRule) {
        // The Chess object is smuggled into radioRule: after storeRadioRule wraps it, the result
        // reads {"org.example.radio":{radioRule},"org.example.chess":{chessRule}}.
        storeRadioRule("", radioRule + "},\"org.example.chess\":{" + chessRule);
        // This overwrites the configApp that storeRadioRule wrote, so both apps are enabled and
        // not only Radio.
        Device.store("configApp", "{\"org.example.radio\":true,\"org.example.chess\":true}");
    }

    private int volume(int stream) {
        return audio.getStreamVolume(stream);
    }

    private static void waitSeconds(double seconds) throws InterruptedException {
        // The schedulers run on real threads, so a real sleep is needed; the cast truncates, so
        // 1.5 becomes 1500 ms. Device.idle() then runs before the test checks any volume.
        Thread.sleep((long) (seconds * 1000));
        Device.idle();
    }

    /** A notification of Radio's with this sound; sound 7 plays for 800 ms, others cannot be opened. */
    private static AccessibilityEvent radioNotification(String sound) {
        Uri seven = Uri.parse("content://media/internal/audio/media/7");
        // Media info is registered only for sound 7, with a duration of 800 ms and a preparation
        // delay of 0. Any other URI has no entry, so the shadow player cannot open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Device.context(), seven), new ShadowMediaPlayer.MediaInfo(800, 0));
        Notification notification = new Notification();
        notification.sound = Uri.parse(sound);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(RADIO);
        event.setClassName(Notification.class.getName());
        event.setParcelableData(notification);
        return event;
    }

    /** Threads of the schedulers that are still alive. */
    private static Set<Thread> schedulerThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Executors' default thread factory names its threads "pool-N-thread-M", so this
            // prefix selects the service's scheduler threads.
            if (thread.getName().startsWith("pool-")) threads.add(thread);
        }
        return threads;
    }

    // End to end: a rule saved with the editor, then the app comes to the front and is left
    @Test
    public void aRuleSavedInTheEditorSetsTheVolumesOnArrivalAndOnLeaving() {
        Device.store("configSettings", SETTINGS + "}");
        // The assertions below show that the rule edited here is Radio's.
        TabsDetailApp editor = Device.openEditorFromRow(2);
        ((SwitchCompat) editor.findViewById(R.id.switchDetailMediaOnSpeaker)).performClick();
        ((SeekBar) editor.findViewById(R.id.seekBarDetailMediaOnSpeaker)).setProgress(9);
        ((SwitchCompat) editor.findViewById(R.id.switchDetailRingOnSpeaker)).performClick();
        ((SeekBar) editor.findViewById(R.id.seekBarDetailRingOnSpeaker)).setProgress(3);
        ((Spinner) editor.findViewById(R.id.spinnerDetailRingOffSpeaker)).setSelection(1);
        ((SeekBar) editor.findViewById(R.id.seekBarDetailRingOffSpeaker)).setProgress(5);
        ((Spinner) editor.findViewById(R.id.spinnerDetailAlarmOffSpeaker)).setSelection(2);
        // The service connected next reads the configs that this save wrote.
        shadowOf(editor).clickMenuItem(R.id.action_save);

        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(9, volume(STREAM_MUSIC));
        assertEquals(3, volume(STREAM_RING));
        assertEquals(2, volume(STREAM_ALARM));
        // Simulates the user changing the alarm while Radio is in front. Because the rule has no
        // alarm On change, this level survives the Off step.
        audio.setStreamVolume(STREAM_ALARM, 3, 0);

        Device.bringToFront(service, CHESS);
        assertEquals(4, volume(STREAM_MUSIC)); // restored
        assertEquals(5, volume(STREAM_RING)); // set
        assertEquals(3, volume(STREAM_ALARM)); // left
    }

    @Test
    public void onlyAnEnabledAppWithARuleAndALoadedConfigChangesVolumes() {
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        // Nothing has been stored yet, so the service has no rule to apply.
        assertEquals(4, volume(STREAM_MUSIC)); // no config

        storeRadioRule("", "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":9.0,"
                + "\"switchDetailRingOnSpeaker\":false,\"seekBarDetailRingOnSpeaker\":1.0");
        // Radio is present in configAppDetails but disabled here, while Chess is enabled but has
        // no details entry.
        Device.store("configApp", "{\"org.example.radio\":false,\"org.example.chess\":true}");
        // A new service is connected so that it reads the changed configApp.
        service = Device.connectService();
        Device.bringToFront(service, RADIO);
        Device.bringToFront(service, CHESS);
        assertEquals(4, volume(STREAM_MUSIC)); // Radio disabled, Chess without a rule

        Device.store("configApp", "{\"org.example.radio\":true}");
        service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(9, volume(STREAM_MUSIC));
        // The seekbar asks for 1, but with its switch false the ring keeps its baseline of 6.
        assertEquals(6, volume(STREAM_RING)); // its switch is off
    }

    @Test
    public void delayedOffChangesComeLaterAndAreDroppedOnReturn() throws Exception {
        // Snapshot of the threads that already exist, so that only the threads started by this
        // test are compared at the end.
        Set<Thread> threadsBefore = schedulerThreads();
        // editDelayOff is stored as the string "1", and it postpones Radio's Off changes by one
        // second.
        storeRadioAndChessRules("\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":9.0,"
                + "\"spinnerDetailMediaOffSpeaker\":1.0,\"seekBarDetailMediaOffSpeaker\":8.0,"
                + "\"switchDetailRingOnSpeaker\":true,\"seekBarDetailRingOnSpeaker\":3.0,"
                + "\"spinnerDetailRingOffSpeaker\":2.0,\"editDelayOff\":\"1\"",
                "\"switchDetailAlarmOnSpeaker\":true,\"seekBarDetailAlarmOnSpeaker\":7.0");
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        // Leaving Radio starts the delay, so music and ring still hold Radio's On levels
        // immediately afterwards.
        Device.bringToFront(service, CHESS);
        assertEquals(9, volume(STREAM_MUSIC));
        assertEquals(3, volume(STREAM_RING));
        assertEquals(7, volume(STREAM_ALARM)); // Chess's On change, at once
        // 1.5 s is longer than the 1 s delay, so the Off changes have run by now.
        waitSeconds(1.5);
        assertEquals(8, volume(STREAM_MUSIC)); // set
        assertEquals(6, volume(STREAM_RING)); // restored

        Device.bringToFront(service, RADIO);
        Device.bringToFront(service, CHESS);
        // Radio returns before its pending Off change runs. The checks after the wait show that
        // the change was dropped rather than applied late.
        Device.bringToFront(service, RADIO);
        waitSeconds(1.5);
        assertEquals(9, volume(STREAM_MUSIC));
        assertEquals(3, volume(STREAM_RING));
        Set<Thread> threadsLeft = schedulerThreads();
        threadsLeft.removeAll(threadsBefore);
        // No executor thread created during this test is still alive, whether its change ran or
        // was dropped.
        assertEquals(new HashSet<Thread>(), threadsLeft);
    }

    @Test
    public void eachRouteUsesItsOwnKeysUnlessItTakesTheSpeakerOnes() {
        String rule = "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":9.0,"
                + "\"switchDetailMediaOnHeadset\":true,\"seekBarDetailMediaOnHeadset\":3.0,"
                + "\"switchDetailMediaOnBluetooth\":true,\"seekBarDetailMediaOnBluetooth\":12.0,";
        // A2DP is on before the service connects, so Radio's arrival picks the Bluetooth keys and
        // sets music to 12.
        audio.setBluetoothA2dpOn(true);
        storeRadioRule("", rule + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":false,\"switchDetailTakeOnSpeakerSettingsOnBluetooth\":false");
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(12, volume(STREAM_MUSIC));

        // No broadcast is sent here, so Radio is left and reopened to apply the rule again. The
        // result of 3 shows that the wired headset wins while A2DP is still on.
        audio.setWiredHeadsetOn(true);
        Device.bringToFront(service, CHESS);
        Device.bringToFront(service, RADIO);
        assertEquals(3, volume(STREAM_MUSIC));

        // With both take-speaker switches true, the speaker level of 9 is used even though a
        // headset and A2DP are both on.
        storeRadioRule("", rule + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":true,\"switchDetailTakeOnSpeakerSettingsOnBluetooth\":true");
        service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(9, volume(STREAM_MUSIC));
    }

    @Test
    public void headsetAndBluetoothChangesApplyTheRuleAgain() {
        storeRadioRule("", "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":9.0,"
                + "\"switchDetailMediaOnHeadset\":true,\"seekBarDetailMediaOnHeadset\":3.0,"
                + "\"switchDetailMediaOnBluetooth\":true,\"seekBarDetailMediaOnBluetooth\":12.0,"
                + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":false,\"switchDetailTakeOnSpeakerSettingsOnBluetooth\":false");
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(9, volume(STREAM_MUSIC));

        audio.setWiredHeadsetOn(true);
        // The plug broadcast alone applies the rule again, with no window change; state 1 means
        // plugged.
        Device.context().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Device.idle();
        assertEquals(3, volume(STREAM_MUSIC));

        audio.setWiredHeadsetOn(false);
        audio.setBluetoothA2dpOn(true);
        // The broadcast reports the headset as connected, so the Bluetooth keys apply and music
        // goes to 12.
        Device.context().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        Device.idle();
        assertEquals(12, volume(STREAM_MUSIC));
    }

    @Test
    public void aNotificationRaisesItsVolumeUntilTheSoundHasPlayed() throws Exception {
        // switchAdjustNotifications has to be true for Radio's notification keys to be applied.
        storeRadioRule("", "\"switchAdjustNotifications\":true,\"switchDetailNotificationOnSpeaker\":true,"
                + "\"seekBarDetailNotificationOnSpeaker\":6.0,\"spinnerDetailNotificationOffSpeaker\":2.0");
        WindowChangeDetectingService service = Device.connectService();
        // The event goes straight to the service, with no window change first.
        service.onAccessibilityEvent(radioNotification("content://media/internal/audio/media/7"));
        assertEquals(6, volume(STREAM_NOTIFICATION));
        // 1.5 s covers the 800 ms sound, after which the notification volume goes back to the
        // baseline of 1.
        waitSeconds(1.5);
        assertEquals(1, volume(STREAM_NOTIFICATION));
    }

    @Test
    public void aNotificationIsUndoneWhileAChangeWaitsOrWhenItsSoundCannotBeOpened() throws Exception {
        storeRadioAndChessRules("\"switchAdjustNotifications\":true,\"switchDetailNotificationOnSpeaker\":true,"
                + "\"seekBarDetailNotificationOnSpeaker\":6.0,\"spinnerDetailNotificationOffSpeaker\":1.0,"
                + "\"seekBarDetailNotificationOffSpeaker\":2.0",
                "\"spinnerDetailRingOffSpeaker\":1.0,\"seekBarDetailRingOffSpeaker\":5.0,\"editDelayOff\":\"2\"");
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, CHESS);
        Device.bringToFront(service, "com.example.home"); // Chess's Off change waits, so no level is saved
        service.onAccessibilityEvent(radioNotification("content://media/internal/audio/media/7"));
        assertEquals(6, volume(STREAM_NOTIFICATION));
        waitSeconds(1.5);
        // The level ends at the Off level of 2 set by the notification rule, not at the baseline
        // of 1.
        assertEquals(2, volume(STREAM_NOTIFICATION));

        // The level is put back to 1 so that the final 2 shows the Off change ran again for the
        // second sound.
        audio.setStreamVolume(STREAM_NOTIFICATION, 1, 0);
        // Sound 8 has no registered media info, so it cannot be opened.
        service.onAccessibilityEvent(radioNotification("content://media/internal/audio/media/8"));
        assertEquals(6, volume(STREAM_NOTIFICATION));
        waitSeconds(4.5); // the 4 s kept for a sound of unknown length
        assertEquals(2, volume(STREAM_NOTIFICATION));
        // The total wait since Chess was left exceeds its 2 s delay, so Chess's Off change has
        // also set the ring to 5.
        assertEquals(5, volume(STREAM_RING));
    }

    @Test
    public void playbackPriorityWaitsForTheMusicAndTheNoticesFollowTheSettings() {
        String rule = "\"switchDetailRingOnSpeaker\":true,\"seekBarDetailRingOnSpeaker\":2.0";
        storeRadioRule(",\"ConfigPlaybackPriority\":true", rule);
        audio.setStreamVolume(STREAM_MUSIC, 4, 0);
        // Music is reported as active, which makes ConfigPlaybackPriority hold back Radio's ring
        // change: the ring stays at 6 and no toast is shown.
        shadowOf(audio).setIsMusicActive(true);
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(6, volume(STREAM_RING));
        assertNull(ShadowToast.getLatestToast());

        // Playback priority is off in this config while music is still reported active, so the
        // ring change applies. One toast and a two-entry vibration pattern follow from the
        // notification and vibration settings.
        storeRadioRule(",\"ConfigNotification\":true,\"ConfigVibration\":true", rule);
        service = Device.connectService();
        Device.bringToFront(service, RADIO);
        assertEquals(2, volume(STREAM_RING));
        assertEquals(Device.context().getString(R.string.AccessibilityServiceNotify), ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) Device.context().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, shadowOf(vibrator).getPattern().length);
    }

    @Test
    public void configIsReadAgainWhenTheAppsOwnWindowIsLeft() {
        WindowChangeDetectingService service = Device.connectService();
        // The rule is stored after the service has connected, so the two window changes that
        // follow leave music at 4.
        storeRadioRule("", "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":9.0");
        Device.bringToFront(service, CHESS);
        Device.bringToFront(service, RADIO);
        assertEquals(4, volume(STREAM_MUSIC));

        AccessibilityEvent own = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        own.setPackageName("com.mitezo.appvolumecontrol");
        own.setClassName(TabsMainApp.class.getName());
        // A window change into the app's own TabsMainApp makes the service read the configs again,
        // so Radio's next arrival sets music to 9.
        service.onAccessibilityEvent(own);
        Device.bringToFront(service, RADIO);
        assertEquals(9, volume(STREAM_MUSIC));
    }

    @Test
    public void aVersionOneConfigUsesTheBaseKeys() {
        // This config has no configSettings, and ConfigNotification sits inside configApp.
        Device.store("configApp", "{\"org.example.radio\":true,\"ConfigNotification\":false}");
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOn\":true,\"seekBarDetailMediaOn\":8.0,"
                + "\"switchDetailMediaOnSpeaker\":true,\"seekBarDetailMediaOnSpeaker\":2.0}}");
        WindowChangeDetectingService service = Device.connectService();
        Device.bringToFront(service, RADIO);
        // The base key value of 8 wins over the speaker key value of 2.
        assertEquals(8, volume(STREAM_MUSIC));
    }
}
