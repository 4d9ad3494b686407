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
 * The app's start under Robolectric, run by the README's start command: a device with three apps
 * and both permissions starts TabsMainApp and prints the installed tab, then the accessibility
 * service sees one app come to the front and the stream volumes are printed.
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
        Device.bringToFront(service, "org.example.radio");
        AudioManager audio = (AudioManager) Device.context().getSystemService(android.content.Context.AUDIO_SERVICE);
        System.out.println("Volumes after Radio came to the front (no rule saved yet):");
        System.out.println("  media " + audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                + ", ring " + audio.getStreamVolume(AudioManager.STREAM_RING)
                + ", alarm " + audio.getStreamVolume(AudioManager.STREAM_ALARM)
                + ", notification " + audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
                + ", system " + audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }
}
