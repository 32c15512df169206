package app.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies the phone in the info block sent with a program.
 */
public class SystemInfo {

    /**
     * The device's Android ID, or null when it cannot be read.
     */
    public static String getInfo(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            return null;
        }
    }
}
