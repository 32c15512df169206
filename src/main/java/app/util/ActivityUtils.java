/*
 * Static helpers for starting and finishing activities with fixed transition animations, for
 * showing toasts, and for keeping a shared list of activities that can all be finished at once.
 * The start helpers build an explicit Intent and attach an optional map under the extra key "map".
 * The aliases at the end delegate to the animated variants.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ActivityUtils {
    /**
     * A shared registry filled by addActivity and drained only by removeActivity. It is a raw
     * list, and finishAll casts it to a list of activities.
     */
    public static List activities = new ArrayList();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishWithAnim(Activity activity) {
        activity.finish();
        // The two ids are the enter and exit animation resources. overridePendingTransition is
        // called right after finish() so that it applies to this transition.
        activity.overridePendingTransition(2130771991, 2130771992);
    }

    public static void finishAll() {
        // Activities that are already finishing are skipped. Entries stay in the list after
        // finish() until removeActivity is called for them.
        for(Activity activity : (List<Activity>)activities) {
            if(!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void finishWithSlideAnim(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(2130771987, 2130771988);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
        // Zero for both animations turns the transition animation off.
        activity.overridePendingTransition(0, 0);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void startActivityWithAnim(Activity activity, Class activityToRun, Map map) {
        Intent intent = new Intent();
        intent.setClass(activity, activityToRun);
        if(map != null) {
            // The map is cast to Serializable when it is attached, so a Map implementation that is
            // not Serializable throws ClassCastException here. The receiving activity reads it
            // back under the key "map".
            intent.putExtra("map", (Serializable)map);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(2130771989, 2130771990);
    }

    public static void startActivityForResultWithAnim(Activity activity, Class activityToRun, Map map, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, activityToRun);
        if(map != null) {
            intent.putExtra("map", (Serializable)map);
        }
        // The requestCode comes back to this activity's onActivityResult when the started activity
        // finishes.
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(2130771989, 2130771990);

    }

    public static void startActivityNoAnim(Activity activity, Class activityToRun, Map map) {
        Intent intent = new Intent();
        intent.setClass(activity, activityToRun);
        if(map != null) {
            intent.putExtra("map", (Serializable)map);
        }
        activity.startActivity(intent);
    }

    public static void startActivityForResultNoAnim(Activity activity, Class activityToRun, Map map, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, activityToRun);
        if(map != null) {
            intent.putExtra("map", (Serializable)map);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Aliases from here to the end: going back is the animated finish, the plain start calls are
     * the animated starts, and showMessage is a long toast.
     */
    public static void goBack(Activity activity) {
        finishWithAnim(activity);
    }

    public static void startActivity(Activity activity, Class activityToRun, Map map) {
        startActivityWithAnim(activity, activityToRun, map);
    }

    public static void startActivityForResult(Activity activity, Class activityToRun, Map map, int requestCode) {
        startActivityForResultWithAnim(activity, activityToRun, map, requestCode);
    }

    public static void startForResult(Activity activity, Class activityToRun, Map map, int requestCode) {
        startActivityForResultWithAnim(activity, activityToRun, map, requestCode);
    }

    public static void showMessage(Context context, String message) {
        showLongToast(context, message);
    }
}
