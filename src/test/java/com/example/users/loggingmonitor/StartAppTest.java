package com.example.users.loggingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * These files sit at fixed device paths rather than in a per-test directory, so
     * removeDeviceFiles deletes them after each test.
     */
    private static final File SETTINGS_PREFS = new File("/data/data/" + BootStart.SETTINGS_PACKAGE, "shared_prefs");
    private static final File SYSTEM_DEFAULTS = new File("/system/etc/wifi/default_roam_params.xml");

    @Before
    public void setUp() {
        BootStart.installSettingsApp();
        // Deleting the log first means every line read later came from this test's StartApp.
        BootStart.DEVICE_LOG.delete();
    }

    @After
    public void removeDeviceFiles() {
        File[] prefs = SETTINGS_PREFS.listFiles();
        // listFiles returns null when the directory doesn't exist, for example when a test wrote
        // no preferences, so null is treated as an empty array.
        for (File file : prefs == null ? new File[0] : prefs) {
            file.delete();
        }
        SYSTEM_DEFAULTS.delete();
    }

    /** The settings app's preferences, written through its own package context. */
    private SharedPreferences.Editor settings(String name) throws Exception {
        // CONTEXT_IGNORE_SECURITY lets the test open the other package's context and write the
        // preferences that StartApp reads from there.
        return RuntimeEnvironment.getApplication()
                .createPackageContext(BootStart.SETTINGS_PACKAGE, Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    /** Creates StartApp and returns the device log, waiting up to five seconds for `expected`. */
    private List<String> startApp(String... expected) throws Exception {
        Robolectric.buildService(StartApp.class).create();
        List<String> log = Files.readAllLines(BootStart.DEVICE_LOG.toPath());
        // This polls at most 50 times, 100 ms apart, which is the five seconds. With no expected
        // lines, containsAll of an empty list is true, so the log is read once right after create.
        for (int i = 0; i < 50 && !log.containsAll(List.of(expected)); i++) {
            Thread.sleep(100);
            log = Files.readAllLines(BootStart.DEVICE_LOG.toPath());
        }
        return log;
    }

    @Test
    public void loggingSendsLevelFlagsAndZoneMaskThenStartsBothProxies() throws Exception {
        settings("loggingFacts").putBoolean("Enable", true).putBoolean("driverChecked", true)
                .putBoolean("fwChecked", true).putBoolean("SupplicantZones0", true)
                .putBoolean("SupplicantZones2", true).putBoolean("SupplicantZones5", true)
                .putInt("logLevelSelectedIndex", 1).commit();

        List<String> log = startApp("wl_fwlogproxy", "wl_logproxy");

        // The level and flags line must be the first log line, before either proxy starts. Zones
        // 0, 2 and 5 were set, and the expected mask is 133.
        assertEquals("logging_Opted(\"DEBUG\", true, false, true, false, false, false, false, false,"
                + " false, true, false, false, false, 133)", log.get(0));
        assertTrue(log.toString(), log.containsAll(List.of("wl_fwlogproxy", "wl_logproxy")));
    }

    @Test
    public void loggingWithNeitherDriverNorFirmwareCallsNothing() throws Exception {
        settings("loggingFacts").putBoolean("Enable", true).putBoolean("supplicantChecked", true).commit();

        List<String> log = startApp();

        // Only the roaming line is expected, because logging is enabled but neither driver nor
        // firmware is checked.
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("roaming_Params_update("));
    }

    @Test
    public void withoutSettingsAppLoggingStaysOffAndRoamingSendsDefaults() throws Exception {
        settings("loggingFacts").putBoolean("Enable", true).putBoolean("driverChecked", true).commit();
        settings("roamingFacts").putString("RSSI", "-70").commit();
        // The package is removed after its preferences were written. StartApp then uses neither
        // the Enable flag nor the RSSI of -70, and logs only the built-in roaming defaults.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(BootStart.SETTINGS_PACKAGE);

        assertEquals(List.of("roaming_Params_update(-65, \"\", 5, 0, 5, 12, 5, 0, true, false)"), startApp());
    }

    @Test
    public void roamingWithoutSettingsOrSystemFileSendsBuiltInDefaults() throws Exception {
        assertEquals(List.of("roaming_Params_update(-65, \"\", 5, 0, 5, 12, 5, 0, true, false)"), startApp());
    }

    @Test
    public void roamingTakesSettingsValuesOverDefaultsAndConvertsThem() throws Exception {
        settings("roamingFacts").putString("RSSI", "-70").putString("Channel", "1,6,11")
                .putString("Datarate", "6.5").putString("keyCacheMethod", "OKC")
                .putBoolean("enableTKIP", true).commit();

        // Compared with the defaults, RSSI and channels are taken as written. The data rate "6.5"
        // is expected as 4, OKC as 1, and TKIP as true in the last field.
        assertEquals(List.of("roaming_Params_update(-70, \"1,6,11\", 5, 4, 5, 12, 5, 1, true, true)"), startApp());
    }

    @Test
    public void roamingSystemFileOverridesDefaultsButEmptyEntriesKeepThem() throws Exception {
        SYSTEM_DEFAULTS.getParentFile().mkdirs();
        Files.writeString(SYSTEM_DEFAULTS.toPath(), "<resources>\n"
                + "  <string name=\"RssiDefault\">-75</string>\n"
                + "  <string name=\"RssiDiffDefault\"></string>\n"
                + "  <string name=\"DataRateDefault\">9</string>\n"
                + "  <string name=\"MaxRetriesDefault\">8</string>\n"
                + "  <string name=\"EnableCcxDefault\">false</string>\n"
                + "  <string name=\"EnableTkipDefault\">true</string>\n"
                + "</resources>\n");

        // RSSI -75, retries 8, CCX false and TKIP true replace the defaults. The empty
        // RssiDiffDefault leaves 5, and the data rate 9 is expected as 3.
        assertEquals(List.of("roaming_Params_update(-75, \"\", 5, 3, 5, 8, 5, 0, false, true)"), startApp());
    }
}
