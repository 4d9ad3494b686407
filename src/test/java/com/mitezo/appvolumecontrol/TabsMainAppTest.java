/*
 * Tests the main screen TabsMainApp and the small screens it opens. setUp clears the static state,
 * installs two user apps and one system app, and grants both permissions with nothing stored, so
 * each test chooses which JSON configs exist before Device.startMain builds the activity and
 * drains the looper. Tests then read the stored JSON, the laid-out list rows, the latest dialog or
 * toast, and the queue of started intents. The groups cover launch counting and config migration,
 * start dialogs, the permission screens, both app tabs, the limit of eight enabled apps, the menu,
 * and the settings and about screens.
 */
package com.mitezo.appvolumecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabsMainAppTest {

    @Before
    public void setUp() {
        Device.reset();
        Device.installApp("org.example.radio", "Radio", false);
        Device.installApp("org.example.chess", "Chess", false);
        Device.installApp("com.android.clock", "Clock", true);
        Device.grantPermissions();
    }

    private static Intent nextStarted() {
        // Each call removes one started intent from the application's queue and returns null once
        // the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String packageAt(ListView list, int row) {
        // Rows are child views only after Device.installedList has laid the list out.
        return ((TextView) list.getChildAt(row).findViewById(R.id.packageApp)).getText().toString();
    }

    private static SwitchCompat switchAt(ListView list, int row) {
        return (SwitchCompat) list.getChildAt(row).findViewById(R.id.etatApp);
    }

    private static void storeLaunch(int launchNumber, String versionName, boolean hasRated) {
        // The count is written as a JSON number such as 9.0, and HasRated as a bare true or false.
        Device.store("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"" + versionName + "\",\"LaunchNumber\":"
                + launchNumber + ".0,\"HasRated\":" + hasRated + "}");
    }

    /** Apps "App 1" to "App 9" (rows 0 to 8); App 1 to App 7 and the eighth given app enabled with a saved rule. */
    private static void installNineAppsEightEnabled(String eighth) {
        // The eighth enabled key comes first, so App 8 is enabled only when it is the argument.
        // App 1 to App 7 follow, and Radio is stored as false, a rule that is off.
        StringBuilder config = new StringBuilder("{\"" + eighth + "\":true,");
        for (int i = 1; i <= 9; i++) {
            Device.installApp("org.example.app" + i, "App " + i, false);
            if (i <= 7) config.append("\"org.example.app").append(i).append("\":true,");
        }
        Device.store("configApp", config.append("\"org.example.radio\":false}").toString());
    }

    private static void assertProVersionPrompt() {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The title is read through appcompat's alertTitle id, which the dialog layout uses for
        // it.
        assertEquals(Device.context().getString(R.string.MainProposeProVersionTitle),
                ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertEditorStarted(String packageName, String label, boolean enabled, int position) {
        Intent editor = nextStarted();
        assertStarted(TabsDetailApp.class, editor);
        assertEquals(packageName, editor.getStringExtra("packageApp"));
        assertEquals(label, editor.getStringExtra("nomApp"));
        // The default is the opposite of the expected value, so a missing extra fails the check;
        // -1 does the same for the position.
        assertEquals(enabled, editor.getBooleanExtra("etatApp", !enabled));
        assertEquals(position, editor.getIntExtra("position", -1));
    }

    /** Turning on App 9 (row 8) with 8 apps enabled: the prompt, the switch back off, nothing else. */
    private static void assertNinthAppRefused(ListView list) {
        switchAt(list, 8).performClick();
        assertProVersionPrompt();
        // The click turns the switch on, and the refusal turns it back off.
        assertFalse(switchAt(list, 8).isChecked());
        assertEquals(8, TabsMainApp.enabledCount);
        assertNull(nextStarted());
    }

    // Start
    @Test
    public void firstLaunchWritesTheSettings() {
        Device.startMain();
        // With nothing stored, the first start writes a full settings record: count 1, the current
        // version, notifications on and not rated.
        HashMap<String, Object> settings = Device.stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals("2.17", settings.get("VersionName"));
        assertEquals(1.0, settings.get("LaunchNumber"));
        assertEquals(true, settings.get("ConfigNotification"));
        assertEquals(false, settings.get("HasRated"));
    }

    @Test
    public void eachLaunchRaisesTheCountFromAStoredOrAnInMemoryNumber() {
        storeLaunch(4, "2.17", true);
        Device.store("configApp", "{}");
        Device.startMain();
        // The stored 4 is read from storage and saved back as 5.
        assertEquals(5.0, Device.stored("configSettings").get("LaunchNumber"));
        // the same process again: appConfig is kept, so the count is the Integer saved above
        Device.startMain();
        assertEquals(6.0, Device.stored("configSettings").get("LaunchNumber"));
    }

    @Test
    public void versionOneConfigIsMigratedToVersionThree() {
        // In the version-1 layout the settings flags sit inside configApp next to the app
        // switches; migration moves them into configSettings and drops them from configApp.
        Device.store("configApp", "{\"ConfigNotification\":true,\"ConfigVibration\":false,"
                + "\"ConfigPlaybackPriority\":true,\"org.example.radio\":true}");
        Device.store("configAppDetails", "{\"org.example.radio\":{\"switchDetailMediaOn\":true,"
                + "\"seekBarDetailMediaOn\":7.0,\"spinnerDetailMediaOff\":2.0}}");
        Device.startMain();

        HashMap<String, Object> settings = Device.stored("configSettings");
        assertEquals(3.0, settings.get("ConfigVersion"));
        assertEquals(true, settings.get("ConfigNotification"));
        assertEquals(false, settings.get("ConfigVibration"));
        assertEquals(true, settings.get("ConfigPlaybackPriority"));
        HashMap<String, Object> apps = Device.stored("configApp");
        assertFalse(apps.containsKey("ConfigNotification"));
        assertEquals(true, apps.get("org.example.radio"));
        Map<?, ?> rule = (Map<?, ?>) Device.stored("configAppDetails").get("org.example.radio");
        // The one-page keys gain the Speaker suffix and keep their values, and take-over switches
        // are added as true.
        assertEquals(true, rule.get("switchDetailMediaOnSpeaker"));
        assertEquals(7.0, rule.get("seekBarDetailMediaOnSpeaker"));
        assertEquals(2.0, rule.get("spinnerDetailMediaOffSpeaker"));
        assertEquals(true, rule.get("switchDetailTakeOnSpeakerSettingsOnHeadset"));
        assertEquals(true, rule.get("switchDetailTakeOnSpeakerSettingsOffBluetooth"));
        // values the old rule lacks: a number becomes 0, a switch is left out
        assertEquals(0.0, rule.get("seekBarDetailRingOnSpeaker"));
        assertFalse(rule.containsKey("switchDetailRingOnSpeaker"));
    }

    // Start dialogs
    @Test
    public void welcomeDialogOnFirstLaunchClosesOnlyWithOk() {
        Device.startMain();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // Not cancelable means back and outside taps leave the dialog open; only ok closes it.
        assertFalse(shadowOf(welcome).isCancelable());
        welcome.findViewById(R.id.ok).performClick();
        assertFalse(welcome.isShowing());
    }

    @Test
    public void ratePromptOnTheTenthLaunchSavesRatedAndOpensTheMarket() {
        // A stored 9 makes this start the tenth launch, which shows the rate prompt.
        storeLaunch(9, "2.17", false);
        Device.startMain();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate).performClick();
        assertFalse(rate.isShowing());
        // Rate saves HasRated as true and opens the app's store page.
        assertEquals(true, Device.stored("configSettings").get("HasRated"));
        assertEquals("market://details?id=com.mitezo.appvolumecontrol", nextStarted().getDataString());
    }

    @Test
    public void ratePromptCancelOnlyCloses() {
        // A stored 19 makes this the twentieth launch, which prompts too.
        storeLaunch(19, "2.17", false);
        Device.startMain();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.cancel).performClick();
        assertFalse(rate.isShowing());
        // Cancel leaves HasRated false and starts nothing.
        assertEquals(false, Device.stored("configSettings").get("HasRated"));
        assertNull(nextStarted());
    }

    @Test
    public void noRatePromptOnTheEleventhLaunchNorOnceRated() {
        // A stored 10 makes this the eleventh launch, which shows no prompt.
        storeLaunch(10, "2.17", false);
        Device.startMain();
        storeLaunch(19, "2.17", true);
        // Clearing appConfig makes the next start read the stored count again, so 19 becomes 20.
        // That is a prompting launch, but HasRated true holds the prompt back.
        TabsMainApp.appConfig = null;
        Device.startMain();
        // Neither start opened a dialog, so the latest is still null.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changelogWhenTheStoredVersionIsOlder() {
        // A stored 2.16 is older than the app's 2.17, so the changelog opens.
        storeLaunch(3, "2.16", true);
        Device.startMain();
        Dialog changelog = ShadowDialog.getLatestDialog();
        // The changelog shows the same name-and-version label that the about screen shows.
        assertEquals("App Volume Control 2.17", ((TextView) changelog.findViewById(R.id.textAboutVersion)).getText().toString());
        changelog.findViewById(R.id.ok).performClick();
        assertFalse(changelog.isShowing());
        // Closing it leaves the current version stored.
        assertEquals("2.17", Device.stored("configSettings").get("VersionName"));
    }

    // Permission screens
    @Test
    public void missingPermissionsOpenTheirScreensWhichOpenTheSettings() {
        Device.enableAccessibilityService(false);
        Device.grantDoNotDisturb(false);
        // With both permissions off, both screens are started by one start, with do-not-disturb
        // last.
        Device.startMain();
        // the latest start comes first
        assertStarted(DoNotDisturbPermissionOff.class, nextStarted());
        assertStarted(AccessibilityServiceOff.class, nextStarted());

        Activity accessibility = Robolectric.buildActivity(AccessibilityServiceOff.class).setup().get();
        // Each screen's button opens the matching system settings page through its action.
        accessibility.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        Activity dnd = Robolectric.buildActivity(DoNotDisturbPermissionOff.class).setup().get();
        dnd.findViewById(R.id.openSettings).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void restartOpensOnePermissionScreenAtATimeElseRecounts() {
        ActivityController<TabsMainApp> main = Device.startMain();
        Device.enableAccessibilityService(false);
        Device.grantDoNotDisturb(false);
        // Each return to the screen starts at most one permission screen, checking do-not-disturb
        // before accessibility.
        main.pause().stop().restart().resume();
        assertStarted(DoNotDisturbPermissionOff.class, nextStarted());
        assertNull(nextStarted());

        Device.grantDoNotDisturb(true);
        main.pause().stop().restart().resume();
        assertStarted(AccessibilityServiceOff.class, nextStarted());
        assertNull(nextStarted());

        Device.enableAccessibilityService(true);
        // With both permissions granted, the return recounts enabled apps from checkedApps, so
        // marking row 1 gives a count of 1.
        TabsMainApp.checkedApps.set(1, true);
        main.pause().stop().restart().resume();
        assertNull(nextStarted());
        assertEquals(1, TabsMainApp.enabledCount);
    }

    // Installed apps tab
    @Test
    public void installedTabListsUserAppsByLabelWithTheirSwitches() {
        Device.store("configApp", "{\"org.example.radio\":true}");
        TabsMainApp main = Device.startMain().get();
        ListView list = Device.installedList();
        // Only the two non-system apps and this app are listed; Clock, a system app, is not.
        assertEquals(3, list.getAdapter().getCount());
        // Rows sort by label, and this app's label sorts before Chess and Radio.
        assertEquals("com.mitezo.appvolumecontrol", packageAt(list, 0));
        assertEquals("org.example.chess", packageAt(list, 1));
        assertEquals("org.example.radio", packageAt(list, 2));
        assertEquals("Radio", ((TextView) list.getChildAt(2).findViewById(R.id.nomApp)).getText().toString());
        assertFalse(switchAt(list, 1).isChecked());
        assertTrue(switchAt(list, 2).isChecked());
        // The enabled count comes from the stored true for Radio.
        assertEquals(1, TabsMainApp.enabledCount);
        // The loading panel is hidden once the list is filled.
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
    }

    // System apps tab
    @Test
    public void systemTabLoadsItsAppsOnlyWhenSelected() {
        TabsMainApp main = Device.startMain().get();
        // The system tab's adapter stays null until its tab is selected; selecting the tab runs
        // the load.
        assertNull(SystemAppsFragment.systemList.getAdapter());
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.idle();
        ListView list = SystemAppsFragment.systemList;
        // Clock is the only system app installed in this setup.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.android.clock", ((Map<?, ?>) list.getAdapter().getItem(0)).get("packageApp"));
        // After the load, appList points at the system list, the tab now shown.
        assertTrue(TabsMainApp.appList == list);
    }

    // Switch in a list row
    @Test
    public void switchOfAnAppWithARuleSavesIt() {
        Device.store("configApp", "{\"org.example.radio\":false}");
        Device.startMain();
        // A stored false still counts as a rule, so the switch saves true directly and opens no
        // editor.
        switchAt(Device.installedList(), 2).performClick();
        assertEquals(true, Device.stored("configApp").get("org.example.radio"));
        assertEquals(1, TabsMainApp.enabledCount);
        assertNull(nextStarted());
    }

    @Test
    public void switchOfAnAppWithoutARuleOpensTheRuleEditor() {
        Device.startMain();
        switchAt(Device.installedList(), 1).performClick();
        // Chess has no entry in configApp, so the switch shows a toast and opens the editor marked
        // on, with row 1 as its position.
        assertEquals(Device.context().getString(R.string.MainRuleNotCreated), ShadowToast.getTextOfLatestToast());
        assertEditorStarted("org.example.chess", "Chess", true, 1);
    }

    @Test
    public void aNinthAppIsRefusedAndAnEighthAllowed() {
        installNineAppsEightEnabled("org.example.app8");
        Device.startMain();
        assertEquals(8, TabsMainApp.enabledCount);
        ListView list = Device.installedList();
        assertNinthAppRefused(list);
        assertFalse(Device.stored("configApp").containsKey("org.example.app9"));

        // Turning App 1 off frees a slot, dropping the count to 7 and storing false.
        switchAt(list, 0).performClick();
        assertEquals(7, TabsMainApp.enabledCount);
        assertEquals(false, Device.stored("configApp").get("org.example.app1"));
        // The list is laid out again after the change, before row 8 is clicked.
        Device.installedList();
        switchAt(list, 8).performClick();
        assertTrue(switchAt(list, 8).isChecked());
        assertEquals(8, TabsMainApp.enabledCount);
        // App 9 has no rule yet, so turning it on starts the editor for it.
        assertEquals("org.example.app9", nextStarted().getStringExtra("packageApp"));
    }

    @Test
    public void afterARestartTheLimitStillCountsTheSystemTabNotYetShown() {
        // Here the eighth enabled app is Clock, whose tab has not been opened. After a restart the
        // count still includes it, so App 9 is refused.
        installNineAppsEightEnabled("com.android.clock");
        Device.startMain().pause().stop().restart().resume();
        assertNinthAppRefused(Device.installedList());
    }

    // Tapping a row
    @Test
    public void tappingARowOpensTheRuleEditor() {
        Device.startMain();
        Device.installedList().getChildAt(2).performClick();
        // Radio is not stored as enabled, so the editor gets etatApp false.
        assertEditorStarted("org.example.radio", "Radio", false, 2);
    }

    @Test
    public void atEightAppsOnlyEnabledRowsOpenTheEditor() {
        installNineAppsEightEnabled("org.example.app8");
        Device.startMain();
        ListView list = Device.installedList();
        // At the limit, a tap on a disabled row gets the upgrade prompt and starts nothing, while
        // a tap on an enabled row still opens its editor.
        list.getChildAt(8).performClick();
        assertProVersionPrompt();
        assertNull(nextStarted());
        list.getChildAt(0).performClick();
        assertEquals("org.example.app1", nextStarted().getStringExtra("packageApp"));
    }

    // Main menu
    @Test
    public void menuOpensSettingsAboutAndTheMarket() {
        TabsMainApp main = Device.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertStarted(ConfigApp.class, nextStarted());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertStarted(AboutApp.class, nextStarted());
        shadowOf(main).clickMenuItem(R.id.action_evaluate);
        // The rate item opens the app's store page, and the pro item opens the pro app's page with
        // a referrer.
        assertEquals("market://details?id=com.mitezo.appvolumecontrol", nextStarted().getDataString());
        shadowOf(main).clickMenuItem(R.id.action_proversion);
        assertEquals("market://details?id=com.mitezo.appvolumecontrolpro&referrer=utm_source%3Dfreemium%26utm_campaign%3Dfreemium",
                nextStarted().getDataString());
    }

    @Test
    public void withoutAMarketAppAToastSaysSo() {
        TabsMainApp main = Device.startMain().get();
        // checkActivities makes startActivity throw when no activity resolves the intent, and the
        // app answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_proversion);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    // Settings screen
    @Test
    public void settingsScreenShowsAndSavesTheFlags() {
        // Notification and vibration are stored true and priority is absent, so priority starts
        // off.
        Device.store("configSettings", "{\"ConfigVersion\":3.0,\"VersionName\":\"2.17\",\"LaunchNumber\":2.0,"
                + "\"ConfigNotification\":true,\"ConfigVibration\":true}");
        Device.startMain();
        Activity config = Robolectric.buildActivity(ConfigApp.class).setup().get();
        SwitchCompat vibration = (SwitchCompat) config.findViewById(R.id.ConfigVibration);
        SwitchCompat priority = (SwitchCompat) config.findViewById(R.id.ConfigPlaybackPriority);
        assertTrue(((SwitchCompat) config.findViewById(R.id.ConfigNotification)).isChecked());
        assertTrue(vibration.isChecked());
        assertFalse(priority.isChecked());
        vibration.performClick();
        priority.performClick();
        // Each click saves at once; the untouched notification flag keeps its true.
        HashMap<String, Object> settings = Device.stored("configSettings");
        assertEquals(false, settings.get("ConfigVibration"));
        assertEquals(true, settings.get("ConfigPlaybackPriority"));
        assertEquals(true, settings.get("ConfigNotification"));
    }

    // About screen
    @Test
    public void aboutShowsTheNameAndVersion() {
        // About reads only resources, so it needs no start of the main screen first.
        Activity about = Robolectric.buildActivity(AboutApp.class).setup().get();
        assertEquals("App Volume Control 2.17", ((TextView) about.findViewById(R.id.textAboutVersion)).getText().toString());
    }

    // The older loader and its adapter
    @Test
    public void olderLoaderListsLaunchableAppsAndKeepsItsFiveRuleLimit() {
        Device.installApp("com.google.android.youtube", "YouTube", true);
        installNineAppsEightEnabled("org.example.app8");
        TabsMainApp main = Device.startMain().get();
        // execute runs inline because reset replaced the AsyncTask executor, so the idle only
        // drains what the task posts.
        new BackgroundLoadListView(main).execute();
        Device.idle();
        ListView list = Device.installedList();
        assertTrue(list.getAdapter() instanceof AppListAdapterNew);
        // The older loader fills an AppListAdapterNew, and the test expects 13 rows with the extra
        // system app last. The enabled count and the refusal of a ninth app match the newer
        // loader.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("com.google.android.youtube", packageAt(list, 12));
        assertEquals(8, TabsMainApp.enabledCount);
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
        assertNinthAppRefused(list);
    }
}
