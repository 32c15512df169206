/*
 * Loads ColorStateList resources, adding a per-Context cache on API levels below 23 and leaving
 * the work to the framework from 23 on. On older levels loadColorStateList checks getFromCache,
 * then inflates XML through inflateColorStateList and stores the result with the Configuration in
 * effect at the time. A cached entry is returned only while the context's configuration still
 * equals that stored one. Plain color values are spotted by isColorResource and passed to
 * ContextCompat. cacheLock guards every cache access, and isColorResource reuses a per-thread
 * TypedValue.
 */
package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

public abstract class AppCompatResources {
    /**
     * Maps Context to a SparseArray from resource id to ColorStateEntry. Weak keys let a context's
     * entries disappear once the Context itself is garbage-collected.
     */
    private static final WeakHashMap colorStateListCache = new WeakHashMap(0);
    private static final Object cacheLock = new Object();
    /**
     * Holds one scratch TypedValue per thread, so concurrent isColorResource calls never overwrite
     * each other's results.
     */
    private static final ThreadLocal typedValueCache = new ThreadLocal();

    /**
     * Ties an inflated list to the configuration it was built under, so later lookups can reject
     * it once that configuration changes.
     */
    private static class ColorStateEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }

    /**
     * SparseArray.append replaces any existing entry for the same id, so a re-inflated list
     * overwrites the stale one.
     */
    private static void addToCache(Context context, int i, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray sparseArray = (SparseArray) colorStateListCache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray();
                colorStateListCache.put(context, sparseArray);
            }
            sparseArray.append(i, new ColorStateEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    /**
     * An entry whose configuration differs from the context's current one, for example after a
     * change in orientation or night mode, is removed and null is returned, which makes the caller
     * inflate again.
     */
    private static ColorStateList getFromCache(Context context, int i) {
        synchronized (cacheLock) {
            SparseArray sparseArray = (SparseArray) colorStateListCache.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                ColorStateEntry colorStateEntry = (ColorStateEntry) sparseArray.get(i);
                if (colorStateEntry != null) {
                    if (colorStateEntry.configuration.equals(context.getResources().getConfiguration())) {
                        return colorStateEntry.colorStateList;
                    }
                    sparseArray.remove(i);
                }
            }
            return null;
        }
    }

    /**
     * On API 23 and above, the static cache is never touched.
     */
    public static ColorStateList loadColorStateList(Context context, int i) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        ColorStateList colorStateList = getFromCache(context, i);
        if (colorStateList != null) {
            return colorStateList;
        }
        colorStateList = inflateColorStateList(context, i);
        // Null means a plain color resource or a failed inflation. Those fall through to
        // ContextCompat.getColorStateList and are not cached.
        if (colorStateList != null) {
            addToCache(context, i, colorStateList);
            return colorStateList;
        }
        return ContextCompat.getColorStateList(context, i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return AppCompatDrawableManager.get().getDrawable(context, i);
    }

    /**
     * Creates the TypedValue lazily, once per thread, and reuses it on later calls from that
     * thread.
     */
    private static TypedValue getTypedValue() {
        TypedValue typedValue = (TypedValue) typedValueCache.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        typedValueCache.set(typedValue);
        return typedValue;
    }

    /**
     * Returns null both for plain color values and for XML that fails to parse, and logs the parse
     * error. The parser is closed in finally on every path.
     */
    private static ColorStateList inflateColorStateList(Context context, int i) {
        if (isColorResource(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xml.close();
        }
    }

    /**
     * resolveRefs is true, so resource references are followed to their final value before the
     * type check; getValue throws Resources.NotFoundException for an unknown id.
     */
    private static boolean isColorResource(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        resources.getValue(i, typedValue, true);
        // 28..31 is the range of TypedValue color int types
        if (typedValue.type < 28 || typedValue.type > 31) {
            return false;
        }
        return true;
    }
}
