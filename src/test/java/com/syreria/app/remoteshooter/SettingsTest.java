/*
 * Drives the Settings screen through Robolectric: the phone-name field, the two-digit wait-time
 * dialog, the auto-transfer and startup-service switches, the reset confirmation and the rows that
 * open other screens. Each result is checked through PhotoGateUtil's stored values, the connection
 * history, or the activities and services the screen starts, not through the screen's own fields.
 * The startup-service row depends on a paired BLE camera, which pairBleCamera writes straight into
 * preferences before the screen opens. Dialogs appear through the main looper, so each tap that
 * opens one is followed by idling it.
 */
package com.syreria.app.remoteshooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = FreshApp.get();

    /**
     * setup() runs create, start and resume, so the views exist and their listeners are set.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    /** A camera paired over Bluetooth LE, as the pairing screens store it. */
    private void pairBleCamera() {
        // commit() writes synchronously, so a screen opened afterwards reads this pairing.
        app.getSharedPreferences("PairingData", Context.MODE_PRIVATE).edit()
                .putString("PairingCamera", "[{\"serialNo\":\"12345\",\"productName\":\"Camera A1\","
                        + "\"address\":\"00:11:22:33:44:55\",\"bleProtocolVersion\":2}]").commit();
    }

    @Test
    public void nameWaitTimeAndAutoTransferAreStored() {
        SettingsActivity settings = open();

        EditTextEx name = settings.findViewById(R.id.editTextName);
        name.performClick();
        name.setText("");
        // Typed in pieces as a keyboard would; the space and '#' do not survive, leaving
        // "Deskphone_2" rather than a dash-replaced form.
        for (String key : new String[]{"Desk", " ", "phone", "#", "_2"}) {
            name.getText().append(key);
        }
        // Pressing Done on the keyboard is what stores the name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Deskphone_2", PhotoGateUtil.getName());

        settings.findViewById(R.id.settingsItemWaitTime).performClick();
        // Runs the posted work that shows the dialog, so getLatestAlertDialog finds it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CustomTimePicker tens = dialog.findViewById(R.id.customTimePicker1);
        // The first picker is the tens digit; from 60, two steps down give 40.
        tens.findViewById(R.id.decrement).performClick();
        tens.findViewById(R.id.decrement).performClick();
        assertEquals(settings.getString(R.string.SETTINGS_GPS_TIME_MESSAGE, "40"),
                ((TextView) dialog.findViewById(R.id.txtSetValue)).getText().toString());
        Taps.tapButton(dialog.getWindow().getDecorView(), settings.getString(R.string.COMMON_OK));
        assertEquals(40, PhotoGateUtil.getWaitTime());

        Switch autoTransfer = settings.findViewById(R.id.switchAutoTransferSetting);
        // Auto transfer starts on, so one click turns it off.
        assertTrue(autoTransfer.isChecked());
        autoTransfer.performClick();
        assertFalse(PhotoGateUtil.isAutoRecieve());
    }

    @Test
    public void waitTimeDialogRefusesZeroZero() {
        // Starts at 10, which is tens 1 and ones 0.
        PhotoGateUtil.setWaitTime(10);
        SettingsActivity settings = open();
        settings.findViewById(R.id.settingsItemWaitTime).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View tensDown = dialog.findViewById(R.id.customTimePicker1).findViewById(R.id.decrement);
        View onesUp = dialog.findViewById(R.id.customTimePicker2).findViewById(R.id.increment);
        View onesDown = dialog.findViewById(R.id.customTimePicker2).findViewById(R.id.decrement);
        TextView shown = dialog.findViewById(R.id.txtSetValue);

        // Tens down would give 00, which is refused, so 10 stays.
        tensDown.performClick();
        assertEquals(settings.getString(R.string.SETTINGS_GPS_TIME_MESSAGE, "10"), shown.getText().toString());
        // Trace: ones up gives 11, tens down gives 01, and ones down would give 00 again, so 1
        // stays and OK saves it.
        onesUp.performClick();
        tensDown.performClick();
        onesDown.performClick();
        assertEquals(settings.getString(R.string.SETTINGS_GPS_TIME_MESSAGE, "1"), shown.getText().toString());
        Taps.tapButton(dialog.getWindow().getDecorView(), settings.getString(R.string.COMMON_OK));
        assertEquals(1, PhotoGateUtil.getWaitTime());
    }

    @Test
    public void anEmptiedNameIsPutBackOnLeaving() {
        PhotoGateUtil.setName(app, "Deskphone");
        SettingsActivity settings = open();
        EditTextEx name = settings.findViewById(R.id.editTextName);
        // The clear button empties the field without storing anything.
        settings.findViewById(R.id.removeEditTextName).performClick();
        assertEquals("", name.getText().toString());
        // Leaving with an empty field keeps the name that was stored before.
        settings.onBackPressed();
        assertEquals("Deskphone", PhotoGateUtil.getName());
    }

    @Test
    public void startupServiceSwitchTellsTheServiceOnlyWithABleCamera() {
        // With nothing paired, the whole row is gone.
        assertEquals(View.GONE, open().findViewById(R.id.settingsStartupService).getVisibility());

        pairBleCamera();
        SettingsActivity settings = open();
        Switch startup = settings.findViewById(R.id.switchStartupService);
        // isShown also needs every parent to be visible, so this checks the row and not just the
        // switch.
        assertTrue(startup.isShown() && startup.isChecked());
        startup.performClick();
        assertFalse(PhotoGateUtil.isStartUpService());
        // Switching it off also starts BTManagerService with actionSetupService.
        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(BTManagerService.class.getName(), told.getComponent().getClassName());
        assertEquals("actionSetupService", told.getAction());
    }

    @Test
    public void resetClearsSettingsAndHistoryAndUnpairsEveryCamera() {
        // Reset names the phone after the model again, so "Desk Phone" becomes "Desk-Phone-"
        // followed by four digits.
        ShadowBuild.setModel("Desk Phone");
        pairBleCamera();
        PhotoGateUtil.setName(app, "Deskphone");
        PhotoGateUtil.setWaitTime(40);
        PhotoGateUtil.setAutoRecieve(false);
        // One history row, so an empty history afterwards shows that reset cleared it.
        BTConnectHistoryDB.getInstance(app).insert(1000, 2000, BTConnectHistoryDB.FUNC_RESERVED, 3);
        SettingsActivity settings = open();

        settings.findViewById(R.id.settingsItemReset).performClick();
        ShadowLooper.idleMainLooper();
        Taps.tapButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.SETTING_INITIALIZED_BTN));
        // Advances the main looper's clock by a second, so delayed steps of the reset run too.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The name is the assertion message, so a failure shows the name that was made.
        assertTrue(PhotoGateUtil.getName(), PhotoGateUtil.getName().matches("Desk-Phone-\\d{4}"));
        // 60 and auto transfer on are the values reset restores, whatever was set before.
        assertEquals(60, PhotoGateUtil.getWaitTime());
        assertTrue(PhotoGateUtil.isAutoRecieve());
        assertTrue(BTConnectHistoryDB.getInstance(app).getHistoryInfo(app).isEmpty());
        Intent told = shadowOf(app).getNextStartedService();
        // The service is told to remove every pairing.
        assertEquals("removePairingAll", told.getAction());
    }

    @Test
    public void eachRowOpensItsScreen() {
        SettingsActivity settings = open();
        Object[][] rows = {
                {R.id.settingsItemResidence, ResidenceActivity.class},
                {R.id.settingsOwnersManual, LoadWebPageActivity.class},
                {R.id.settingsItemNews, com.syreria.app.remoteshooter.news.NewsActivity.class},
                {R.id.settingsItemHelp, com.syreria.app.remoteshooter.setting.HelpActivity.class},
                {R.id.settingsItemRule, com.syreria.app.remoteshooter.setting.RuleActivity.class},
                {R.id.settingsItemPrivatePolicy, com.syreria.app.remoteshooter.setting.PrivacyPolicyActivity.class},
                {R.id.settingsItemFirmwareUp, FirmwareUpSelectActivity.class},
                {R.id.settingsItemHistory, ConnectionHistoryActivity.class},
                {R.id.settingsItemStorage, SelectStorageActivity.class},
        };
        // Each click queues one activity start; getNextStartedActivity takes it off the queue, so
        // each row reads its own start.
        for (Object[] row : rows) {
            settings.findViewById((Integer) row[0]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
    }
}
