/*
 * Tests the tabbed rule editor TabsDetailApp as a user reaches it. setUp clears the static state,
 * installs Chess and Radio, grants both permissions and stores a settings record. Each test then
 * stores any rule it needs before openRadio starts the main screen and taps Radio's row. Helpers
 * reach the On and Off pages as the first and second fragments and read back the JSON that a save
 * or delete writes. The tests cover restoring a stored rule, defaults for missing keys,
 * collapsible sections, how switches, take-over switches and spinners enable other controls, the
 * offer and warning dialogs, delete, and leaving with unsaved changes.
 */
package com.mitezo.appvolumecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabsDetailAppTest {
    private static final String RADIO = "org.example.radio";

    private TabsDetailApp editor;

    @Before
    public void setUp() {
        Device.reset();
        Device.installApp(RADIO, "Radio", false);
        Device.installApp("org.example.chess", "Chess", false);
        Device.grantPermissions();
        // The current version and a stored count of 2 make each start the third launch of 2.17.
        Device.store("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"2.17\",\"LaunchNumber\":2.0}");
    }

    /** Opens the rule editor from the Radio row. */
    private void openRadio() {
        // Row 2 is Radio because the list sorts by label: this app's own entry comes first, then
        // Chess, then Radio.
        editor = Device.openEditorFromRow(2);
    }

    private View onPage() {
        // The On page is taken as the first fragment the manager holds and the Off page as the
        // second, so both helpers depend on the order in which the pager adds them.
        return editor.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private View offPage() {
        return editor.getSupportFragmentManager().getFragments().get(1).getView();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Searches the whole activity, which finds ids on either page because both pages are
        // attached. The unchecked cast only fails where the result is used as the wrong type.
        return (T) editor.findViewById(id);
    }

    private static Map<?, ?> storedRadioRule() {
        // Null when Radio has no entry in the stored rules.
        return (Map<?, ?>) Device.stored("configAppDetails").get(RADIO);
    }

    private void layOut() {
        View root = editor.getWindow().getDecorView();
        // A fixed 1000 by 20000 window gives views that a section tap has just made visible real
        // sizes, and the idle runs what that layout posts before the next checks.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 20000);
        Device.idle();
    }

    private static int iconOf(View page, int id) {
        // Compares arrow icons by the drawable resource they were created from.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // The rule editor, opened from the list
    @Test
    public void editorOpensWithSubtitleUpButtonAndTwoTabs() {
        openRadio();
        ActionBar bar = editor.getSupportActionBar();
        // The subtitle comes from the nomApp extra that the list row put in the intent.
        assertEquals("Radio", bar.getSubtitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        TabLayout tabs = view(R.id.tabs);
        assertEquals("On", tabs.getTabAt(0).getText().toString());
        assertEquals("Off", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void changedControlsAreSavedAndTheListRowMarkedOn() {
        openRadio();
        ((SwitchCompat) view(R.id.switchDetailMediaOnSpeaker)).performClick();
        ((SeekBar) view(R.id.seekBarDetailMediaOnSpeaker)).setProgress(9);
        ((Spinner) view(R.id.spinnerDetailMediaOffSpeaker)).setSelection(1);
        ((Spinner) view(R.id.spinnerDetailRingOffSpeaker)).setSelection(2);
        ((EditText) view(R.id.editDelayOff)).setText("3");
        shadowOf(editor).clickMenuItem(R.id.action_save);

        Map<?, ?> rule = storedRadioRule();
        // The rule stores untouched controls too, such as the empty editDelayOn and the default
        // take-over switch, so its size is 67 here.
        assertEquals(67, rule.size());
        assertEquals(true, rule.get("switchDetailMediaOnSpeaker"));
        assertEquals(9.0, rule.get("seekBarDetailMediaOnSpeaker"));
        assertEquals(1.0, rule.get("spinnerDetailMediaOffSpeaker"));
        // Spinners store 2 minus their position: selection 1 stores 1.0, selection 2 stores 0.0,
        // and the untouched alarm spinner at position 0 stores 2.0.
        assertEquals(0.0, rule.get("spinnerDetailRingOffSpeaker"));
        assertEquals(2.0, rule.get("spinnerDetailAlarmOffSpeaker"));
        assertEquals("3", rule.get("editDelayOff"));
        assertEquals("", rule.get("editDelayOn"));
        // A new rule starts with the speaker settings taken over for the headset, and the save
        // keeps that.
        assertEquals(true, rule.get("switchDetailTakeOnSpeakerSettingsOnHeadset"));
        assertEquals(true, Device.stored("configApp").get(RADIO));
        // Saving also sets Radio's row state to on in installedAppStates, alongside its true in
        // configApp.
        assertTrue(TabsMainApp.installedAppStates.get(2));
        assertEquals(editor.getString(R.string.DetailRuleSaved), ShadowToast.getTextOfLatestToast());
        // A successful save shows a toast and closes the editor.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aSavedRuleIsRestoredIntoBothTabs() {
        Device.store("configApp", "{\"org.example.radio\":true}");
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOnSpeaker\":true,"
                + "\"seekBarDetailMediaOnSpeaker\":12.0,\"seekBarDetailAlarmOnBluetooth\":3.0,"
                + "\"switchDetailTakeOnSpeakerSettingsOnHeadset\":false,\"switchDetailRingOnHeadset\":true,"
                + "\"switchAdjustNotifications\":true,\"editDelayOn\":\"4\",\"spinnerDetailMediaOffSpeaker\":1.0,"
                + "\"spinnerDetailRingOffHeadset\":0.0,\"seekBarDetailMediaOffSpeaker\":6.0,\"editDelayOff\":\"2\","
                + "\"switchDetailTakeOnSpeakerSettingsOffBluetooth\":false}}");
        openRadio();

        assertTrue(((SwitchCompat) view(R.id.switchDetailMediaOnSpeaker)).isChecked());
        assertEquals(12, ((SeekBar) view(R.id.seekBarDetailMediaOnSpeaker)).getProgress());
        // The percent label is filled from the restored progress, not only when the bar moves.
        assertEquals("80%", ((TextView) view(R.id.TxtDetailMediaOnSpeaker)).getText().toString());
        assertEquals(3, ((SeekBar) view(R.id.seekBarDetailAlarmOnBluetooth)).getProgress());
        assertEquals("42%", ((TextView) view(R.id.TxtDetailAlarmOnBluetooth)).getText().toString());
        assertFalse(((SwitchCompat) view(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked());
        assertTrue(((SwitchCompat) view(R.id.switchDetailRingOnHeadset)).isChecked());
        // A stored true switch also enables its seek bar while the rule is restored.
        assertTrue(((SeekBar) view(R.id.seekBarDetailRingOnHeadset)).isEnabled());
        assertTrue(((SwitchCompat) view(R.id.switchAdjustNotifications)).isChecked());
        assertEquals("4", ((EditText) view(R.id.editDelayOn)).getText().toString());
        // a stored spinner value v shows at position 2 - v
        assertEquals(1, ((Spinner) view(R.id.spinnerDetailMediaOffSpeaker)).getSelectedItemPosition());
        // Stored 0.0 shows at position 2.
        assertEquals(2, ((Spinner) view(R.id.spinnerDetailRingOffHeadset)).getSelectedItemPosition());
        assertEquals(6, ((SeekBar) view(R.id.seekBarDetailMediaOffSpeaker)).getProgress());
        // Position 1 on an Off spinner is the choice that enables its bar, so restoring that
        // position enables the bar too.
        assertTrue(((SeekBar) view(R.id.seekBarDetailMediaOffSpeaker)).isEnabled());
        assertEquals("2", ((EditText) view(R.id.editDelayOff)).getText().toString());
        assertFalse(((SwitchCompat) view(R.id.switchDetailTakeOnSpeakerSettingsOffBluetooth)).isChecked());
        // Filling the controls on open must not count as an edit, or leaving an untouched editor
        // would ask to save.
        assertFalse(TabsDetailApp.hasUnsavedChanges);
    }

    @Test
    public void aRuleMissingKeysKeepsTheDefaultsForThem() {
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailRingOnSpeaker\":true}}");
        openRadio();
        // Only the stored key is applied; each control the rule lacks keeps its layout default.
        assertTrue(((SwitchCompat) view(R.id.switchDetailRingOnSpeaker)).isChecked());
        assertTrue(((SeekBar) view(R.id.seekBarDetailRingOnSpeaker)).isEnabled());
        assertFalse(((SwitchCompat) view(R.id.switchDetailMediaOnSpeaker)).isChecked());
        assertFalse(((SeekBar) view(R.id.seekBarDetailMediaOnSpeaker)).isEnabled());
        assertEquals(0, ((Spinner) view(R.id.spinnerDetailMediaOffSpeaker)).getSelectedItemPosition());
        // a saved rule is not a new one: the take-over switches keep what it stores (nothing)
        assertFalse(((SwitchCompat) view(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset)).isChecked());
        // With take-over off, the headset switches stay usable.
        assertTrue(((SwitchCompat) view(R.id.switchDetailMediaOnHeadset)).isEnabled());
    }

    @Test
    public void sectionsOpenAndCloseWithTheirArrows() {
        openRadio();
        View page = onPage();
        View section = page.findViewById(R.id.SectionHeadset);
        // The headset section on the On page starts collapsed; each header tap toggles it and
        // swaps the arrow between up and down.
        assertEquals(View.GONE, section.getVisibility());
        page.findViewById(R.id.HeaderHeadset).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_up_circle_white_18dp, iconOf(page, R.id.HeaderHeadsetStatusIcon));
        page.findViewById(R.id.HeaderHeadset).performClick();
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down_circle_white_18dp, iconOf(page, R.id.HeaderHeadsetStatusIcon));

        View off = offPage();
        // The speaker section on the Off page starts open, so one tap closes it.
        off.findViewById(R.id.HeaderSpeaker).performClick();
        assertEquals(View.GONE, off.findViewById(R.id.SectionSpeaker).getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down_circle_white_18dp, iconOf(off, R.id.HeaderSpeakerStatusIcon));
    }

    @Test
    public void switchesEnableSeekBarsAndTakeOverSwitchesDisableTheirSection() {
        openRadio();
        SeekBar ring = view(R.id.seekBarDetailRingOnSpeaker);
        assertFalse(ring.isEnabled());
        ((SwitchCompat) view(R.id.switchDetailRingOnSpeaker)).performClick();
        assertTrue(ring.isEnabled());
        // Every control change sets this static flag, which decides whether leaving asks first.
        assertTrue(TabsDetailApp.hasUnsavedChanges);

        // a new rule takes the speaker settings over for the headset
        SwitchCompat takeOver = view(R.id.switchDetailTakeOnSpeakerSettingsOnHeadset);
        SwitchCompat media = view(R.id.switchDetailMediaOnHeadset);
        // A new rule starts with take-over on for headset and bluetooth, which disables the own
        // switches of those sections.
        assertTrue(takeOver.isChecked());
        assertFalse(media.isEnabled());
        assertTrue(((SwitchCompat) view(R.id.switchDetailTakeOnSpeakerSettingsOnBluetooth)).isChecked());
        assertFalse(((SwitchCompat) view(R.id.switchDetailMediaOnBluetooth)).isEnabled());
        takeOver.performClick();
        assertTrue(media.isEnabled());
        // Freeing the headset media switch leaves its bar off until the switch itself is turned
        // on.
        assertFalse(((SeekBar) view(R.id.seekBarDetailMediaOnHeadset)).isEnabled());
        media.performClick();
        assertTrue(((SeekBar) view(R.id.seekBarDetailMediaOnHeadset)).isEnabled());
        takeOver.performClick();
        // Taking over again disables both the switch and its bar, even though the switch stays
        // checked.
        assertFalse(media.isEnabled());
        assertFalse(((SeekBar) view(R.id.seekBarDetailMediaOnHeadset)).isEnabled());
    }

    @Test
    public void offSpinnersEnableTheirSeekBarOnlyAtSetThisVolume() {
        openRadio();
        Spinner speaker = view(R.id.spinnerDetailMediaOffSpeaker);
        SeekBar speakerBar = view(R.id.seekBarDetailMediaOffSpeaker);
        assertFalse(speakerBar.isEnabled());
        speaker.setSelection(1);
        // The selection callback runs only after the idle, so the bar is checked after it.
        Device.idle();
        assertTrue(speakerBar.isEnabled());
        assertTrue(TabsDetailApp.hasUnsavedChanges);
        speaker.setSelection(2);
        Device.idle();
        // Position 2 disables the bar again; only position 1 enables it.
        assertFalse(speakerBar.isEnabled());

        // the headset section's spinners follow its take-over switch once the section is shown
        offPage().findViewById(R.id.HeaderHeadset).performClick();
        layOut();
        Spinner headset = view(R.id.spinnerDetailMediaOffHeadset);
        // Take-over is on for the Off headset section of a new rule, so its spinner starts
        // disabled until the click turns take-over off.
        assertFalse(headset.isEnabled());
        ((SwitchCompat) view(R.id.switchDetailTakeOnSpeakerSettingsOffHeadset)).performClick();
        assertTrue(headset.isEnabled());
        headset.setSelection(1);
        Device.idle();
        assertTrue(((SeekBar) view(R.id.seekBarDetailMediaOffHeadset)).isEnabled());
    }

    @Test
    public void notificationSwitchOffersToAdjustNotifications() {
        openRadio();
        ((SwitchCompat) view(R.id.switchDetailNotificationOnSpeaker)).performClick();
        // Turning a notification switch on while adjusting is off shows the offer; its yes button
        // closes the offer and turns adjusting on.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.yes).performClick();
        assertFalse(offer.isShowing());
        assertTrue(((SwitchCompat) view(R.id.switchAdjustNotifications)).isChecked());
        // with adjusting on, no offer
        ((SwitchCompat) view(R.id.switchDetailNotificationOnHeadset)).setEnabled(true);
        ((SwitchCompat) view(R.id.switchDetailNotificationOnHeadset)).performClick();
        // The latest dialog is still the first offer, so turning on a second switch made no new
        // offer.
        assertTrue(ShadowDialog.getLatestDialog() == offer);
    }

    @Test
    public void releasingASeekBarAtZeroWarns() {
        openRadio();
        SeekBar bar = view(R.id.seekBarDetailAlarmOffSpeaker);
        bar.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener itself, as
        // a finger release would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Releasing at 2 shows nothing; only a release at 0 opens the warning.
        assertNull(ShadowDialog.getLatestDialog());
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.ok).performClick();
        assertFalse(warning.isShowing());
    }

    @Test
    public void deleteAsksThenRemovesTheRule() {
        Device.store("configApp", "{\"org.example.radio\":true,\"org.example.chess\":true}");
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOnSpeaker\":true},"
                + "\"org.example.chess\":{}}");
        openRadio();
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        // Delete asks first: until the positive button is pressed, nothing is removed and the
        // editor stays open.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(editor.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertNull(storedRadioRule());
        assertFalse(Device.stored("configApp").containsKey(RADIO));
        // Chess keeps its entry; only the deleted app's key is removed.
        assertEquals(true, Device.stored("configApp").get("org.example.chess"));
        // Radio's row state in installedAppStates is turned off along with the rule.
        assertFalse(TabsMainApp.installedAppStates.get(2));
        assertEquals(editor.getString(R.string.DetailRuleDeleted), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void leavingAsksOnlyWhenSomethingChanged() {
        openRadio();
        // Back with no edits finishes at once and shows no dialog.
        editor.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(editor.isFinishing());

        openRadio();
        ((EditText) view(R.id.editDelayOn)).setText("5");
        // android.R.id.home is the action bar's up button, which leaves the same way back does.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(editor.isFinishing());
        // The positive button leaves without saving: configAppDetails was never written in this
        // test and stays absent, so stored returns null.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(editor.isFinishing());
        assertNull(Device.stored("configAppDetails"));
    }
}
