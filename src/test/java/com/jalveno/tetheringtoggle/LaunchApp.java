package com.jalveno.tetheringtoggle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.StandInPhone;

/**
 * The start: Robolectric plays the phone, and this launches MainActivity as the launcher does and
 * prints what the user sees. Run it with: mvn -q test -Dtest=LaunchApp
 * -Dpermission=off withdraws the "Modify system settings" permission first. -Dapi=N puts in the
 * stand-in phone of that API level, with -Dhotspot=on|off|unreadable (off), -DstartResult=N (0)
 * and -DfailStop; -Dtaps=N launches the app N times on the same phone (1).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        if("off".equals(System.getProperty("permission"))){
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        }
        if(System.getProperty("api") != null){
            StandInPhone phone = new StandInPhone();
            String hotspot = System.getProperty("hotspot", "off");
            phone.hotspot = hotspot.equals("unreadable") ? null : hotspot.equals("on");
            phone.startResult = Integer.getInteger("startResult", 0);
            phone.failStop = Boolean.getBoolean("failStop");
            phone.install(app, Integer.getInteger("api"));
        }
        for(int tap = 1; tap <= Integer.getInteger("taps", 1); tap++){
            ShadowToast.reset();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Tap " + tap + ": toast: " + ShadowToast.getTextOfLatestToast()
                    + "; stored state: " + activity.getPreferences(Context.MODE_PRIVATE).getAll().get("state"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if(dialog != null && dialog.isShowing()){
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
                System.out.println("        " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            System.out.println("Finished: " + activity.isFinishing());
        }
    }
}
