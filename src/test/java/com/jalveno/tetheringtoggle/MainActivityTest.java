/*
 * Launches MainActivity under Robolectric and checks what each launch leaves behind: the dialog or
 * toast, the "state" value in the activity's preferences, and whether the activity finishes.
 * Toggle tests first call StandInPhone.install to set the API level and register its connectivity
 * and wifi services, then launch. The phone field is shared by a test's launches, so its hotspot
 * flag carries from one toggle into the next.
 */
package com.jalveno.tetheringtoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.IConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test object for each test, so this phone and its flags start fresh every
     * test.
     */
    private final StandInPhone phone = new StandInPhone();

    /**
     * Registers a null proxy over the one that install put in, so later tests in the same run do
     * not reach this test's phone.
     */
    @After
    public void giveBackRobolectricsPhone() {
        // The stand-in's service stays registered after a test
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class,
                ReflectionHelpers.createNullProxy(IConnectivityManager.class));
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs posted work, such as ResultReceiver sends and dialog dismissal, before any
        // assertion reads the results.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutPermissionTheDialogOpensTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED on OP_WRITE_SETTINGS withdraws the permission, which is what makes the
        // dialog appear.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        // The click dismisses the dialog, and the fragment's onDismiss finishes the activity, so
        // isFinishing turns true only after this.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:com.jalveno.tetheringtoggle", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onAndroid15TheToggleIsNotSupported() {
        // No install call here, so the hidden tethering calls are absent and the not-supported
        // toast is expected.
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.message_not_supported_version_of_android), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private void assertToggle(int sdk, int toast, Boolean storedState) {
        phone.install(RuntimeEnvironment.getApplication(), sdk);
        MainActivity activity = launch();

        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(storedState, activity.getPreferences(Context.MODE_PRIVATE).getAll().get("state"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void togglesTheHotspotOnAndOff() {
        // Trace: hotspot starts false, the start sends 0 and sets it true, and "enabled" is shown
        // with false stored; the next launch reads true, stops it and stores true.
        assertToggle(29, R.string.message_tethering_enabled, false);
        assertToggle(27, R.string.message_tethering_disabled, true);
        assertFalse(phone.hotspot);
    }

    @Test
    public void togglesOnAndroid8AndBefore() {
        assertToggle(26, R.string.message_tethering_enabled, false);
        assertToggle(25, R.string.message_tethering_disabled, true);
        assertFalse(phone.hotspot);
    }

    @Test
    public void failuresShowErrors() {
        // The proxy sends code 3, so the hotspot stays false and the enable-error toast is
        // expected.
        phone.startResult = 3;
        assertToggle(29, R.string.message_error_enabling_tethering, true);
        phone.hotspot = true;
        phone.failStop = true;
        assertToggle(29, R.string.message_error_disabling_tethering, true);
        assertTrue(phone.hotspot);
    }

    @Test
    public void anUnreadableHotspotFallsBackOnTheStoredState() {
        // Null makes isWifiApEnabled throw; it is reset because the successful start set the flag
        // to true.
        phone.hotspot = null;
        assertToggle(29, R.string.message_tethering_enabled, false);
        phone.hotspot = null;
        assertToggle(29, R.string.message_tethering_disabled, true);
    }
}
