/*
 * The app's start on this host, where Robolectric stands in for the device. On a device, Android
 * delivers BOOT_COMPLETED and creates the service that BootUp starts; this does that host part and
 * no more, then prints the device log. Plain `mvn -B test` skips it; run it with
 * `mvn -B test -Dtest=BootStart`. It reads whatever preference files lie at the device paths.
 */
package com.example.users.loggingmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootStart {

    static final String SETTINGS_PACKAGE = "com.example.users.wi_fisettings";
    static final File DEVICE_LOG = new File(System.getenv("DEVICE_LOG"));

    /**
     * Installs the stand-in for the settings app: its package alone, with its data at the device
     * path that StartApp checks and a target that still allows MODE_WORLD_READABLE.
     */
    static void installSettingsApp() {
        PackageInfo settings = new PackageInfo();
        settings.packageName = SETTINGS_PACKAGE;
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = SETTINGS_PACKAGE;
        settings.applicationInfo.dataDir = "/data/data/" + SETTINGS_PACKAGE;
        settings.applicationInfo.targetSdkVersion = 23;
        new File(settings.applicationInfo.dataDir).mkdirs();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(settings);
    }

    @Test
    public void boot() throws Exception {
        DEVICE_LOG.delete();
        Application application = RuntimeEnvironment.getApplication();
        application.getSystemService(WifiManager.class).setWifiEnabled(true);
        installSettingsApp();

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // BootUp has started StartApp and stopped it again: create and destroy it as Android would.
        Intent started = shadowOf(application).getNextStartedService();
        Robolectric.buildService(StartApp.class, started).create().destroy();

        Thread.sleep(500); // the log proxies run on their own
        System.out.print(new String(Files.readAllBytes(DEVICE_LOG.toPath())));
    }
}
