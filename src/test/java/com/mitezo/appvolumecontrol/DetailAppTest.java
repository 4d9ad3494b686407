/*
 * Tests the one-page editor DetailApp. setUp seeds one installed app, both permissions and three
 * stored configs, then starts TabsMainApp so that the static config maps the editor reads are
 * loaded. Each test opens the editor for Radio and checks one of two things: that a stored rule
 * reaches the controls and a save writes it back, or that delete drops it.
 */
package com.mitezo.appvolumecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The older one-page rule editor, started with its extras after TabsMainApp has loaded the config. */
@RunWith(RobolectricTestRunner.class)
public class DetailAppTest {
    private static final String RADIO = "org.example.radio";

    @Before
    public void setUp() {
        // Clears the static maps so that a rule loaded by an earlier test cannot leak into this
        // one.
        Device.reset();
        Device.installApp(RADIO, "Radio", false);
        Device.grantPermissions();
        Device.store("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"2.17\",\"LaunchNumber\":2.0}");
        Device.store("configApp", "{\"org.example.radio\":false,\"org.example.chess\":true}");
        // Radio's stored rule uses the one-page keys, which carry no Speaker or Headset suffix,
        // and configApp stores Radio as off.
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOn\":true,"
                + "\"seekBarDetailMediaOn\":5.0,\"switchDetailRingOffOld\":true,\"editDelayOff\":\"2\"},\"org.example.chess\":{}}");
        Device.startMain();
    }

    private static DetailApp open() {
        // etatApp true disagrees with the stored false on purpose: the checks show that the extra
        // drives the status switch and what a save writes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailApp.class)
                .putExtra("packageApp", RADIO).putExtra("etatApp", true);
        return Robolectric.buildActivity(DetailApp.class, intent).setup().get();
    }

    @Test
    public void restoresAndSavesTheOnePageRule() {
        DetailApp detail = open();
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailStatus)).isChecked());
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailMediaOn)).isChecked());
        assertEquals(5, ((SeekBar) detail.findViewById(R.id.seekBarDetailMediaOn)).getProgress());
        assertTrue(((Switch) detail.findViewById(R.id.switchDetailRingOffOld)).isChecked());
        assertEquals("2", ((EditText) detail.findViewById(R.id.editDelayOff)).getText().toString());

        ((SeekBar) detail.findViewById(R.id.seekBarDetailAlarmOff)).setProgress(3);
        ((EditText) detail.findViewById(R.id.editDelayOn)).setText("1");
        shadowOf(detail).clickMenuItem(R.id.action_save);

        // Gson reads JSON numbers as Double, so progress 3 is checked as 3.0 and the untouched 5.0
        // survives the save.
        Map<?, ?> rule = (Map<?, ?>) Device.stored("configAppDetails").get(RADIO);
        assertEquals(true, rule.get("switchDetailMediaOn"));
        assertEquals(5.0, rule.get("seekBarDetailMediaOn"));
        assertEquals(3.0, rule.get("seekBarDetailAlarmOff"));
        assertEquals("1", rule.get("editDelayOn"));
        assertEquals(true, Device.stored("configApp").get(RADIO));
        // Saving one app's rule leaves the other apps' entries in configApp unchanged.
        assertEquals(true, Device.stored("configApp").get("org.example.chess"));
    }

    @Test
    public void deleteRemovesTheRuleAndReturnsToTheList() {
        DetailApp detail = open();
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        assertFalse(Device.stored("configAppDetails").containsKey(RADIO));
        assertTrue(Device.stored("configAppDetails").containsKey("org.example.chess"));
        assertFalse(Device.stored("configApp").containsKey(RADIO));
        // Delete ends by starting TabsMainApp, which is read here as the next started intent.
        assertEquals(TabsMainApp.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
