/*
 * Holds the flag that BootUp sets once it has started StartApp. The flag is static, so every
 * instance sees it and a later boot broadcast starts nothing.
 */
package com.example.users.loggingmonitor;

import android.app.Activity;

public class LogActivity extends Activity {

    public static boolean Boot_Monitor = false;

}
