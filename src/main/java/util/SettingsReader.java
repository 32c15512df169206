package util;

import android.content.Context;

import app.config.FeatureChecker;

/**
 * Reads what the program list shows about the edition: in a limited edition the count of
 * programs used against the most the edition allows ("3/5"); nothing otherwise.
 */
public class SettingsReader {

    public static String getCountText(Context context) {
        FeatureChecker checker = FeatureChecker.getInstance();
        if (!checker.isLimitedVersion(context))
            return "";
        return checker.getUsedCount() + "/" + checker.getMaxCount();
    }
}
