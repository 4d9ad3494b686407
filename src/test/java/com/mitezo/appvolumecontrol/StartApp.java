package com.mitezo.appvolumecontrol;

import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by the README's start command: a device with three apps,
 * both permissions and a rule saved for Radio starts TabsMainApp and prints the installed tab, then
 * the accessibility service sees Radio come to the front and the stream volumes are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Device.reset();
        Device.installHome();
        Device.installApp("org.example.radio", "Radio", false);
        Device.installApp("org.example.chess", "Chess", false);
        Device.installApp("com.android.clock", "Clock", true);
        Device.grantPermissions();
        // a rule for Radio saved on an earlier run: media to 9 and ring to 3 when it comes to the front
        Device.store("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"2.17\",\"LaunchNumber\":4.0}");
        Device.store("configApp", "{\"org.example.radio\":true}");
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOnSpeaker\":true,"
                + "\"seekBarDetailMediaOnSpeaker\":9.0,\"switchDetailRingOnSpeaker\":true,\"seekBarDetailRingOnSpeaker\":3.0}}");
        AudioManager audio = (AudioManager) Device.context().getSystemService(android.content.Context.AUDIO_SERVICE);
        for (int stream : STREAMS) audio.setStreamVolume(stream, 5, 0);
        Device.startMain();

        System.out.println("Installed apps:");
        ListView list = Device.installedList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.nomApp)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.packageApp)).getText() + "  "
                    + (((SwitchCompat) row.findViewById(R.id.etatApp)).isChecked() ? "on" : "off"));
        }

        WindowChangeDetectingService service = Device.connectService();
        printVolumes("Volumes before:", audio);
        Device.bringToFront(service, "org.example.radio");
        printVolumes("Volumes after Radio came to the front:", audio);
    }

    private static final int[] STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING,
            AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};

    private static void printVolumes(String title, AudioManager audio) {
        System.out.println(title);
        System.out.println("  media " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + ", ring " + audio.getStreamVolume(AudioManager.STREAM_RING)
                + ", alarm " + audio.getStreamVolume(AudioManager.STREAM_ALARM)
                + ", notification " + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                + ", system " + audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }
}
