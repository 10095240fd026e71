package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.IConnectivityManager;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IInterface;
import android.os.Looper;
import android.os.ResultReceiver;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * A plain stand-in for a phone of Android 7.1 to 10, whose hidden tethering calls Robolectric's
 * Android 15 lacks: ConnectivityManager's mService.startTethering and stopTethering, and
 * WifiManager's isWifiApEnabled and setWifiApEnabled. Compiled with the tests and the start only.
 */
public class StandInPhone {
    /** Whether the hotspot is on; null makes isWifiApEnabled fail. */
    public Boolean hotspot = false;
    /** The result code that a start answers: 0 for success, any other for failure. */
    public int startResult;
    /** Makes a stop fail. */
    public boolean failStop;

    /** The hidden tethering calls of the connectivity service. */
    public interface TetheringService {
        void startTethering(int type, ResultReceiver receiver, boolean showProvisioningUi, String callingPackage);
        void stopTethering(int type, String callingPackage);
        void startTethering(int type, ResultReceiver receiver, boolean showProvisioningUi);
        void stopTethering(int type);
    }

    /** The WifiManager of those versions. */
    public class Wifi extends WifiManager {
        Wifi(Context context) {
            super(context, ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper());
        }

        public boolean isWifiApEnabled() {
            if(hotspot == null) throw new IllegalStateException("the hotspot's state can't be read");
            return hotspot;
        }

        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            hotspot = enabled;
            return true;
        }
    }

    /** Makes Robolectric's phone this one, at the given API level. */
    public void install(Application app, int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IConnectivityManager.class, TetheringService.class}, (proxy, method, args) -> {
                    if(method.getName().equals("startTethering")){
                        if(startResult == 0) hotspot = true;
                        ((ResultReceiver) args[1]).send(startResult, null);
                    }else if(method.getName().equals("stopTethering")){
                        if(failStop) throw new IllegalStateException("stopping the hotspot failed");
                        hotspot = false;
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.CONNECTIVITY_SERVICE, IConnectivityManager.class, (IInterface) service);
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, new Wifi(app));
    }
}
