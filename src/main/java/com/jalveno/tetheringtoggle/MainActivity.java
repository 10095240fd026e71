package com.jalveno.tetheringtoggle;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This is the main activity of the app that toggles the tethering
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Check WRITE_SETTINGS permission
        boolean hasPermission = checkSystemWritePermission();
        if(hasPermission){
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            boolean isEnabled = false;
            boolean error = false;
            // Read the current hotspot state; fall back to the stored state on failure
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");

                isEnabled = (boolean) method.invoke(wifiManager);
            }catch (Exception ignore){
                error = true;
            }

            boolean desiredState = true;
            // The stored "state" holds the state to request next, not the current one, so it is
            // used directly as the target; true (enable) is the default when nothing is stored
            // yet.
            if(error){ // Look at SharedPreferences if check fails
                desiredState = pref.getBoolean("state", true);
            }else{
                if(isEnabled){ // If already enabled, we should disable
                    desiredState = false;
                }
            }
            boolean enabled;

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){ // API 27+
                setWifiTetheringEnabledO(desiredState, false);
            }
            else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){ // Oreo API 26
                setWifiTetheringEnabledO(desiredState, true);
            }else{  // Other versions
                enabled = setWifiTetheringEnabled(desiredState);
                // Only this path stores state here; the API 26+ paths store it from the receiver
                // or after stopping.
                if(enabled) toggleState(desiredState);
            }

            // The activity has no lasting UI, so it closes right after the request is sent.
            finish();
        }
    }

    private void setWifiTetheringEnabledO(boolean enable, boolean oreo_8) {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData){
                // This callback may arrive after finish() has already run, so it only shows a
                // toast and writes preferences.
                if(resultCode == 0){	//TETHER_ERROR_NO_ERROR
                    showtetheringToggledMessage(true);
                    // A successful start stores false, so if the hotspot state can't be read next
                    // time, the fallback requests disabling.
                    setState(false);
                }
                else{
                    Toast.makeText(MainActivity.this, getString(R.string.message_error_enabling_tethering), Toast.LENGTH_LONG).show();
                    // A failed start stores true, so the next fallback run tries enabling again
                    // instead of disabling.
                    setState(true);
                }
            }
        };

        if(cm==null)
            return;
        // The service object is found by field name; if no field is called "mService", nothing is
        // done and no message is shown.
        Field[] fields = cm.getClass().getDeclaredFields();

        for(Field field:fields){
            if(field.getName().equals("mService")){
                try{
                    field.setAccessible(true);
                    Object mService = field.get(cm);

                    // From API 27 the service calls take the calling package name as an extra last
                    // argument, so the API 26 signatures would not be found there.
                    if(!oreo_8){ // API 27+
                        if(enable){
                            Method method = mService.getClass().getDeclaredMethod("startTethering", int.class, ResultReceiver.class, boolean.class, String.class);
                            method.invoke(mService, 0, receiver, false, this.getPackageName());
                        }else{
                            try{	//disable tethering
                                Method method = mService.getClass().getDeclaredMethod("stopTethering", int.class, String.class);
                                method.invoke(mService, 0, this.getPackageName());
                                // Stopping reports no result code, so state and message are
                                // updated as soon as the call returns without throwing.
                                setState(true);
                                showtetheringToggledMessage(false);
                            }catch (Exception e){	//error disabling tethering
                                showErrorDisablingTethering();
                            }
                        }
                    }
                    else{ // API 26
                        if(enable){
                            Method method = mService.getClass().getDeclaredMethod("startTethering", int.class, ResultReceiver.class, boolean.class);
                            method.invoke(mService, 0, receiver, false);
                        }else{
                            try{	//disable tethering
                                Method method = mService.getClass().getDeclaredMethod("stopTethering", int.class);
                                method.invoke(mService, 0);
                                setState(true);
                                showtetheringToggledMessage(false);
                            }catch (Exception e){	//error disabling tethering
                                showErrorDisablingTethering();
                            }
                        }
                    }

                }catch (Exception e){
                    showNotSupportedMessage();
                }
                // Only the first "mService" field is used, whether or not the call succeeded.
                break;
            }
        }
    }

    /**
     * Enables or disables tethering
     * @param enable tethering enabled or disabled
     * @return true if the method ran without errors
     */
    private boolean setWifiTetheringEnabled(boolean enable) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
        boolean methodFound = false;
        for(Method method: wmMethods){
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    // The null argument is the hotspot configuration; methodFound stays false if
                    // the call throws, so no state is stored for a failed toggle.
                    method.invoke(wifiManager, null, enable);
                    showtetheringToggledMessage(enable);
                    methodFound = true;
                }catch (Exception e){
                    showNotSupportedMessage();
                }
                // Only the first method named "setWifiApEnabled" is tried, even if it has
                // overloads.
                break;
            }
        }
        return methodFound;
    }

    /**
     * This method checks if the WRITE_SETTINGS permission is granted, and if not, it shows a dialog
     * with instructions for granting the permission.
     * @return true if permission granted
     */
    private boolean checkSystemWritePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Since the permission is only required in Marshmallow+, no need to request it in lower versions
            if (Settings.System.canWrite(this)) { // We are granted the permission, good to go
                return true;
            }else{ // We don't have the permission, showing the message
                // The dialog is posted rather than shown inline; since the caller skips finish()
                // on false, the activity stays open while the dialog is displayed.
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                PermissionRequiredDialogFragment frag = new PermissionRequiredDialogFragment();
                                frag.show(getSupportFragmentManager(), null);
                            }
                        }
                );
                return false;
            }
        }
        return true;
    }

    private void showNotSupportedMessage(){
        Toast.makeText(MainActivity.this, getString(R.string.message_not_supported_version_of_android), Toast.LENGTH_LONG).show();
    }

    private void showErrorDisablingTethering(){
        Toast.makeText(MainActivity.this, getString(R.string.message_error_disabling_tethering), Toast.LENGTH_LONG).show();
    }

    private void showtetheringToggledMessage(boolean state){
        if(state){
            Toast.makeText(MainActivity.this, getString(R.string.message_tethering_enabled), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(MainActivity.this, getString(R.string.message_tethering_disabled), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method stores the inverse of the given state in shared preferences.
     * e.g. if it was false, becomes true and vice versa
     * @param currentState the state to be inverted and stored
     */
    private void toggleState(boolean currentState) {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Storing the inverse makes the next fallback run request the opposite, e.g. after
        // enabling (true) the stored value is false, so the next run disables.
        editor.putBoolean("state", !currentState);
        editor.commit();
    }

    private void setState(boolean desiredState) {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("state", desiredState);
        editor.commit();
    }
}
