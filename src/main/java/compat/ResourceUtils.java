package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Colours and drawables of the app's resources, in the theme of the context given.
 */
public class ResourceUtils {

	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}

	public static Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
