/*
 * Stand-in for the device's Wi-Fi driver library liblogParams, which StartApp loads. It does no
 * driver work: each call appends one line to the device log named by the DEVICE_LOG environment
 * variable, holding the call's name and every argument in declaration order.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *open_device_log(void) {
    const char *path = getenv("DEVICE_LOG");
    return path == NULL ? NULL : fopen(path, "a");
}

static const char *text(jboolean value) {
    return value ? "true" : "false";
}

JNIEXPORT void JNICALL Java_com_example_users_loggingmonitor_StartApp_logging_1Opted(
        JNIEnv *env, jobject self, jstring logLevel, jboolean loggingEnabled,
        jboolean supplicantEnabled, jboolean driverEnabled, jboolean reserved, jboolean driverScan,
        jboolean driverRoam, jboolean driverPowerSave, jboolean driverDeInit, jboolean driverCcx,
        jboolean firmwareEnabled, jboolean fwRoam, jboolean fwScan, jboolean fwPowerSave,
        jint suppZoneLevel) {
    FILE *log = open_device_log();
    if (log == NULL) {
        return;
    }
    const char *level = (*env)->GetStringUTFChars(env, logLevel, NULL);
    fprintf(log, "logging_Opted(\"%s\", %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %d)\n",
            level, text(loggingEnabled), text(supplicantEnabled), text(driverEnabled),
            text(reserved), text(driverScan), text(driverRoam), text(driverPowerSave),
            text(driverDeInit), text(driverCcx), text(firmwareEnabled), text(fwRoam), text(fwScan),
            text(fwPowerSave), (int) suppZoneLevel);
    (*env)->ReleaseStringUTFChars(env, logLevel, level);
    fclose(log);
}

JNIEXPORT void JNICALL Java_com_example_users_loggingmonitor_StartApp_roaming_1Params_1update(
        JNIEnv *env, jobject self, jint rssi, jstring channelList, jint minConnectionTime,
        jint dataRate, jint scanInterval, jint maxRetries, jint rssiDiff, jint keyCaching,
        jboolean enableCcx, jboolean enableTkip) {
    FILE *log = open_device_log();
    if (log == NULL) {
        return;
    }
    const char *channels = (*env)->GetStringUTFChars(env, channelList, NULL);
    fprintf(log, "roaming_Params_update(%d, \"%s\", %d, %d, %d, %d, %d, %d, %s, %s)\n",
            (int) rssi, channels, (int) minConnectionTime, (int) dataRate, (int) scanInterval,
            (int) maxRetries, (int) rssiDiff, (int) keyCaching, text(enableCcx), text(enableTkip));
    (*env)->ReleaseStringUTFChars(env, channelList, channels);
    fclose(log);
}
