// Stand-in for the support library's ContextCompat (androidx.core, not served by Maven Central):
// hands on to the platform.
package androidx.core.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class ContextCompat {
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static ColorStateList getColorStateList(Context context, int id) {
		return context.getColorStateList(id);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
