/*
 * Combines values into one hash with Arrays.hashCode over the argument array, on every API level.
 */
package util;

import android.os.Build;

import java.util.Arrays;

public abstract class HashUtils {
    
    public static int hash(Object... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Arrays.hashCode(values);
        } else {
            return Arrays.hashCode(values);
        }
    }
}
