/*
 * Reads Wi-Fi logging and roaming settings kept by the com.example.users.wi_fisettings package and
 * hands them to the native logParams library. onCreate runs two passes. sendLoggingParams builds a
 * level string, flags and a supplicant zone bitmask, calls logging_Opted and launches proxy
 * processes. getRoamingParams overlays a system XML file onto default_values, takes each roaming
 * value from the settings preferences when their file exists, and sendRoamingParams converts them
 * for roaming_Params_update. Roaming_params ordinals index both value arrays, so their order must
 * match the array literal.
 */
package com.example.users.loggingmonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StartApp extends Service {

    /**
     * Roaming values read from the settings preferences, allocated and filled by getRoamingParams
     * only when roamingFacts.xml exists, and indexed by Roaming_params ordinals.
     */
    public String[] roam_values;
    /**
     * Built-in fallbacks in Roaming_params order: empty channel list, RSSI -65, RSSI difference 5,
     * scan interval 5, data rate "1", max retries 12, minimum connection time 5, and key caching
     * PMK. parseRoamParamsFile overwrites entries from the system defaults file, and
     * getRoamingParams uses them for missing preferences.
     */
    public String[] default_values = {"","-65","5","5","1","12","5","PMK"};
    /**
     * Effective CCX and TKIP flags passed to native code, set by getRoamingParams from the
     * preferences or from the *Default fields.
     */
    boolean isEnable_ccx;
    boolean isEnable_tkip;
    /**
     * Fallbacks for the CCX and TKIP flags: CCX on and TKIP off unless the system defaults file
     * overrides them.
     */
    boolean isEnable_ccxDefault = true;
    boolean isEnable_tkipDefault = false;

    static {
        // Loads the native library when the class is initialised, before logging_Opted or
        // roaming_Params_update can be called.
        System.loadLibrary("logParams");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started, and BootUp stops it again shortly
        // after.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both steps run synchronously during creation and share no state, so their order only
        // decides which native call happens first.
        sendLoggingParams(); // Send logging params from the settings app's preferences.
        getRoamingParams();   // Send Roaming Params from File after parsing.

    }

    public void sendLoggingParams() {
        Context myContext = null;
        try {
            // Context of the settings app, used to read its shared preferences; if that package is
            // missing, the exception is only printed, myContext stays null and logging stays off.
            myContext = getApplicationContext().createPackageContext("com.example.users.wi_fisettings", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (myContext == null) {
            return;
        }
        SharedPreferences Prefs = myContext.getSharedPreferences("loggingFacts", Context.MODE_WORLD_READABLE);
        // Every flag defaults to false, so a missing preferences file leaves logging off and the
        // native call below is skipped.
        boolean Logging_checked = Prefs.getBoolean("Enable", false);
        boolean Supplicant_checked = Prefs.getBoolean("supplicantChecked", false);
        boolean supp_init_state = Prefs.getBoolean("SupplicantZones0", false);
        boolean supp_scan_state = Prefs.getBoolean("SupplicantZones1", false);
        boolean supp_roam_state = Prefs.getBoolean("SupplicantZones2", false);
        boolean supp_connect_state = Prefs.getBoolean("SupplicantZones3", false);
        boolean supp_sec_state = Prefs.getBoolean("SupplicantZones4", false);
        boolean supp_ccx_state = Prefs.getBoolean("SupplicantZones5", false);
        boolean supp_gen_state = Prefs.getBoolean("SupplicantZones6", false);

        boolean Driver_checked = Prefs.getBoolean("driverChecked", false);
        boolean driver_scan_state = Prefs.getBoolean("DriverZones0", false);
        boolean driver_roam_state = Prefs.getBoolean("DriverZones1", false);
        boolean driver_ccx_state = Prefs.getBoolean("DriverZones2", false);
        boolean driver_powerSave_state = Prefs.getBoolean("DriverZones3", false);
        boolean driver_deInit_state = Prefs.getBoolean("DriverZones4", false);
        boolean firmware_checked = Prefs.getBoolean("fwChecked", false);
        boolean fw_scan_state = Prefs.getBoolean("FirmwareZones0", false);
        boolean fw_roam_state = Prefs.getBoolean("FirmwareZones1", false);
        boolean fw_powerSave_state = Prefs.getBoolean("FirmwareZones2", false);
        // Index 0 maps to ERROR; any other index maps to DEBUG.
        int logLevelSelectedIndex = Prefs.getInt("logLevelSelectedIndex", 0);
        String Log_level = "";
        if (logLevelSelectedIndex == 0) {
            Log_level = "ERROR";
        } else {
            Log_level = "DEBUG";
        }

        // Combine the selected supplicant zones into a bit mask
        int supp_zone_level = 0;
        // Each enabled zone ORs in its own bit, so the order of these tests does not matter. For
        // example, init, roam and CCX on gives 1|4|128 = 133, and no zones gives 0.
        if (supp_init_state) {
            supp_zone_level |= Log_zone_level.SUPP_INIT.getZoneValue();
        }
        if (supp_scan_state) {
            supp_zone_level |= Log_zone_level.SUPP_SCAN.getZoneValue();
        }
        if (supp_roam_state) {
            supp_zone_level |= Log_zone_level.SUPP_ROAM.getZoneValue();
        }
        if (supp_connect_state) {
            supp_zone_level |= Log_zone_level.SUPP_CONNECT.getZoneValue();
        }
        if (supp_sec_state) {
            supp_zone_level |= Log_zone_level.SUPP_SEC.getZoneValue();
        }
        if (supp_gen_state) {
            supp_zone_level |= Log_zone_level.SUPP_GENR.getZoneValue();
        }
        if (supp_ccx_state) {
            supp_zone_level |= Log_zone_level.SUPP_CCX.getZoneValue();
        }

        // Native logging is configured only when logging is on and driver or firmware is selected;
        // supplicant alone changes nothing. The native call comes before the proxy processes are
        // spawned, and the fifth argument is always false.
        if (Logging_checked && (Driver_checked || firmware_checked)) {
            logging_Opted(Log_level, Logging_checked, Supplicant_checked, Driver_checked, false, driver_scan_state, driver_roam_state, driver_powerSave_state, driver_deInit_state, driver_ccx_state, firmware_checked, fw_roam_state, fw_scan_state, fw_powerSave_state, supp_zone_level);
            createLogProcesses(firmware_checked, Driver_checked);
        }

    }

    /**
     * Supplicant log zones and their bits in the mask passed to logging_Opted; bit 64 is not
     * assigned to any zone.
     */
    protected enum Log_zone_level {

        SUPP_INIT,
        SUPP_SCAN,
        SUPP_ROAM,
        SUPP_CONNECT,
        SUPP_SEC,
        SUPP_GENR,
        SUPP_CCX;

        /**
         * Returns the zone's single bit: 1, 2, 4, 8, 16, 32 or 128. The default branch is never
         * reached for the declared constants.
         */
        public int getZoneValue() {
            switch (this) {
                case SUPP_INIT:
                    return 1;
                case SUPP_SCAN:
                    return 2;
                case SUPP_ROAM:
                    return 4;
                case SUPP_CONNECT:
                    return 8;
                case SUPP_SEC:
                    return 16;
                case SUPP_GENR:
                    return 32;
                case SUPP_CCX:
                    return 128;
                default:
                    return 0;
            }
        }
    }

    /**
     * Starts each selected command as a separate process through Runtime.exec without waiting for
     * it. An IOException is printed, and the other command is still attempted.
     */
    public void createLogProcesses(boolean firmware_checked, boolean driver_checked) {
        if (firmware_checked) {
            try {
                Runtime.getRuntime().exec("wl_fwlogproxy");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (driver_checked) {
            try {
                Runtime.getRuntime().exec("wl_logproxy");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented in the logParams library; the argument order must match the native declaration.
     */
    public native void logging_Opted(String logLevel, boolean loggingEnabled, boolean supplicantEnabled, boolean driverEnabled, boolean reserved, boolean driverScan, boolean driverRoam, boolean driverPowerSave, boolean driverDeInit, boolean driverCcx, boolean firmwareEnabled, boolean fwRoam, boolean fwScan, boolean fwPowerSave, int suppZoneLevel);


    /**
     * Opens src and parses it with a pull parser that does not process namespaces, updating the
     * default fields. It returns true when no XmlPullParserException escapes. Because
     * parseRoamParamsFile catches its own errors, true does not mean every entry was read.
     */
    public boolean roamParamsFileParser(File src) {
        InputStream inputstream = null;
        boolean res = false;
        try {
            // A missing file is only printed, and inputstream stays null when handed to setInput.
            inputstream = new FileInputStream(src);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            XmlPullParser myparser;
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            myparser = xmlFactoryObject.newPullParser();

            myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            myparser.setInput(inputstream, null);
            parseRoamParamsFile(myparser);
            res = true;

        } catch (XmlPullParserException e) {
            e.printStackTrace();

        } finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;

    }

    /**
     * Walks the document event by event. For each string element, it stores the element's text
     * into the default_values slot or default flag named by its name attribute. Unknown names and
     * empty text are ignored, so the earlier default stays.
     */
    public void parseRoamParamsFile(XmlPullParser myParser) {
        int event;

        final String TAG_ITEM = "string";
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {

                    case XmlPullParser.START_TAG:
                        String tagName = myParser.getName();
                        if (tagName.equals(TAG_ITEM)) {
                            String roamAttributeValue = myParser.getAttributeValue(null, "name");
                            // nextText consumes the text and leaves the parser on the element's
                            // end tag, so the next() call below continues after the element.
                            String roamDefaultValue = myParser.nextText();
                            if(roamDefaultValue != null && (!roamDefaultValue.equals("")))  {
                                // A string element without a name attribute makes this switch
                                // throw; the catch below then ends parsing, and entries already
                                // stored are kept.
                                switch (roamAttributeValue) {
                                    case "ChannelDefault":
                                        default_values[Roaming_params.CHANNEL_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "RssiDefault":
                                        default_values[Roaming_params.RSSI_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "RssiDiffDefault":
                                        default_values[Roaming_params.RSSI_DIFF_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "RoamScanIntervalDefault":
                                        default_values[Roaming_params.ROAM_SCAN_INTERVAL_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "DataRateDefault":
                                        default_values[Roaming_params.DATA_RATE_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "MaxRetriesDefault":
                                        default_values[Roaming_params.MAX_RETRIES_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "MinimumConnectionTimeDefault":
                                        default_values[Roaming_params.MIN_CONN_TIME_TAB.ordinal()] = roamDefaultValue;
                                        break;
                                    case "KeyCacheMethodDefault":
                                        default_values[Roaming_params.KEY_CACHING_METHOD.ordinal()] = roamDefaultValue;
                                        break;
                                    case "EnableCcxDefault":
                                        // Boolean.parseBoolean gives true only for "true",
                                        // ignoring case; any other text sets the flag to false.
                                        isEnable_ccxDefault = Boolean.parseBoolean(roamDefaultValue);
                                        break;
                                    case "EnableTkipDefault":
                                        isEnable_tkipDefault = Boolean.parseBoolean(roamDefaultValue);
                                        break;
                                }

                            }

                        }
                        break;

                }
                event = myParser.next();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Builds the effective roaming values and sends them: system defaults first, with the settings
     * preferences layered on top.
     */
    public void getRoamingParams() {
        Context myContext = null;
        try {
            myContext = getApplicationContext().createPackageContext("com.example.users.wi_fisettings", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the existence of this file is checked here; the preferences themselves are read
        // through myContext, so without the settings package the defaults are sent.
        File roamParamsFile = new File("/data/data/com.example.users.wi_fisettings/shared_prefs/", "roamingFacts.xml");
        File defaultParamFile = new File("/system/etc/wifi/", "default_roam_params.xml");
        // Parsed before the preferences are read so that its values become the fallbacks for
        // missing keys. Its return value is not checked.
        if(defaultParamFile.exists())
            roamParamsFileParser(defaultParamFile);

        if (myContext != null && roamParamsFile.exists()) {
            // Eight slots, one per Roaming_params constant.
            final int roam_input_size = 8;
            roam_values = new String[roam_input_size];

            SharedPreferences preference = myContext.getSharedPreferences("roamingFacts", Context.MODE_WORLD_READABLE);
            // Each key falls back to the matching default_values entry. For example, with no
            // "RSSI" key and no system file, the RSSI slot holds "-65".
            roam_values[Roaming_params.CHANNEL_TAB.ordinal()] = preference.getString("Channel", default_values[Roaming_params.CHANNEL_TAB.ordinal()]);
            roam_values[Roaming_params.RSSI_TAB.ordinal()] = preference.getString("RSSI", default_values[Roaming_params.RSSI_TAB.ordinal()]);
            roam_values[Roaming_params.RSSI_DIFF_TAB.ordinal()] = preference.getString("RSSIdiff", default_values[Roaming_params.RSSI_DIFF_TAB.ordinal()]);
            roam_values[Roaming_params.ROAM_SCAN_INTERVAL_TAB.ordinal()] = preference.getString("ScanInterval", default_values[Roaming_params.ROAM_SCAN_INTERVAL_TAB.ordinal()]);
            roam_values[Roaming_params.DATA_RATE_TAB.ordinal()] = preference.getString("Datarate", default_values[Roaming_params.DATA_RATE_TAB.ordinal()]);
            roam_values[Roaming_params.MAX_RETRIES_TAB.ordinal()] = preference.getString("MaxRetry", default_values[Roaming_params.MAX_RETRIES_TAB.ordinal()]);
            roam_values[Roaming_params.MIN_CONN_TIME_TAB.ordinal()] = preference.getString("connectionTime", default_values[Roaming_params.MIN_CONN_TIME_TAB.ordinal()]);
            roam_values[Roaming_params.KEY_CACHING_METHOD.ordinal()] = preference.getString("keyCacheMethod", default_values[Roaming_params.KEY_CACHING_METHOD.ordinal()]);
            isEnable_ccx = preference.getBoolean("enableCCX", isEnable_ccxDefault);
            isEnable_tkip = preference.getBoolean("enableTKIP", isEnable_tkipDefault);
            sendRoamingParams(roam_values);
        } else {   //If roamParamsFile doesnot exists or cannot be read use default_values
            // Without the preferences file, the flags are the defaults, possibly overridden by the
            // system file.
            isEnable_ccx = isEnable_ccxDefault;
            isEnable_tkip = isEnable_tkipDefault;
            sendRoamingParams(default_values);

        }
    }

    /**
     * Converts the string values to native arguments. RSSI, minimum connection time, scan
     * interval, max retries and RSSI difference must be integer strings, otherwise
     * Integer.parseInt throws NumberFormatException out of onCreate. The channel list is passed
     * through unchanged.
     */
    void sendRoamingParams(String roamParams[]) {
        String channelList = roamParams[Roaming_params.CHANNEL_TAB.ordinal()];
        int rssi = Integer.parseInt(roamParams[Roaming_params.RSSI_TAB.ordinal()]);
        int minConnectionTime = Integer.parseInt(roamParams[Roaming_params.MIN_CONN_TIME_TAB.ordinal()]);
        int scanInterval = Integer.parseInt(roamParams[Roaming_params.ROAM_SCAN_INTERVAL_TAB.ordinal()]);
        int maxRetries = Integer.parseInt(roamParams[Roaming_params.MAX_RETRIES_TAB.ordinal()]);
        int rssi_diff = Integer.parseInt(roamParams[Roaming_params.RSSI_DIFF_TAB.ordinal()]);
        String keyCachingMethod = roamParams[Roaming_params.KEY_CACHING_METHOD.ordinal()];
        // Map the data rate text to the index the native layer expects
        int dataRate = 0;
        // Text other than "1", "2", "6", "9" or "6.5" leaves dataRate at 0, the same as "1"; for
        // example, "9" gives 3.
        switch (roamParams[Roaming_params.DATA_RATE_TAB.ordinal()]) {
            case "1":
                dataRate = 0;
                break;
            case "2":
                dataRate = 1;
                break;
            case "6":
                dataRate = 2;
                break;
            case "9":
                dataRate = 3;
                break;
            case "6.5":
                dataRate = 4;
                break;
        }
        int keyCaching = 0;
        // PMK gives 0, OKC gives 1, and any other method also gives 0.
        switch (keyCachingMethod) {
            case "PMK":
                keyCaching = 0;
                break;
            case "OKC":
                keyCaching = 1;
                break;
        }
        roaming_Params_update(rssi, channelList, minConnectionTime, dataRate, scanInterval, maxRetries, rssi_diff, keyCaching, isEnable_ccx, isEnable_tkip);
    }

    /**
     * Implemented in the logParams library. With the built-in defaults it receives rssi -65, an
     * empty channel list, minimum connection time 5, dataRate 0, scan interval 5, max retries 12,
     * RSSI difference 5 and keyCaching 0.
     */
    public native void roaming_Params_update(int rssi, String channelList, int minConnectionTime, int dataRate, int scanInterval, int maxRetries, int rssiDiff, int keyCaching, boolean enableCcx, boolean enableTkip);

    /**
     * Ordinals index default_values and roam_values, so adding or reordering constants needs the
     * same change in the default_values literal and in roam_input_size.
     */
    public enum Roaming_params {
        CHANNEL_TAB, RSSI_TAB, RSSI_DIFF_TAB, ROAM_SCAN_INTERVAL_TAB, DATA_RATE_TAB, MAX_RETRIES_TAB, MIN_CONN_TIME_TAB, KEY_CACHING_METHOD
    }


}
