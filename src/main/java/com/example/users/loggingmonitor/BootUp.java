/*
 * Boot-time broadcast receiver. When Wi-Fi is enabled and the LogActivity flag Boot_Monitor is
 * unset, it sets the flag and starts StartApp, whose onCreate pushes the saved settings to native
 * code. It then stops the service two seconds later.
 */
package com.example.users.loggingmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class BootUp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!LogActivity.Boot_Monitor) {
            Intent i = new Intent(context, StartApp.class);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && (!LogActivity.Boot_Monitor)) {
                LogActivity.Boot_Monitor = true;
                context.startService(i);
                try {
                    // Blocks the main thread for two seconds; StartApp's onCreate is queued on this
                    // same thread, so it runs after stopService is called, followed by onDestroy.
                    Thread.sleep(2000,0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.stopService(i);
            }

        }
    }

}
