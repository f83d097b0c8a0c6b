/*
 * Checks how BootUp answers a boot broadcast, using Robolectric's record of started and stopped
 * services and the static LogActivity.Boot_Monitor flag. With Wi-Fi on, the first boot sets the
 * flag and starts then stops StartApp, and a later boot starts nothing. With Wi-Fi off, neither
 * happens.
 */
package com.example.users.loggingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BootUpTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Without this reset, a flag set by the Wi-Fi-on test would make the Wi-Fi-off test pass or
     * fail by test order.
     */
    @Before
    public void resetFlag() {
        // The sandbox keeps the app's statics from one test to the next.
        LogActivity.Boot_Monitor = false;
    }

    private void boot(boolean wifiEnabled) {
        application.getSystemService(WifiManager.class).setWifiEnabled(wifiEnabled);
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is queued on the main looper, so idling it is what makes BootUp run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootWithWifiOnStartsAndStopsStartAppOnce() {
        boot(true);

        assertTrue(LogActivity.Boot_Monitor);
        ShadowApplication shadowApplication = shadowOf(application);
        // The getNext calls consume Robolectric's queues, so the check after the second boot sees
        // only services started by that boot.
        assertEquals(StartApp.class.getName(), shadowApplication.getNextStartedService().getComponent().getClassName());
        assertEquals(StartApp.class.getName(), shadowApplication.getNextStoppedService().getComponent().getClassName());

        // The flag stays true from the first boot, so this broadcast must start nothing.
        boot(true);
        assertNull(shadowApplication.getNextStartedService());
    }

    @Test
    public void bootWithWifiOffStartsNothing() {
        boot(false);

        assertFalse(LogActivity.Boot_Monitor);
        assertNull(shadowOf(application).getNextStartedService());
    }
}
