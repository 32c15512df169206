// Stand-in for appcompat's AppCompatDrawableManager (androidx.appcompat, not served by Maven
// Central): hands on to the platform.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class AppCompatDrawableManager {
	private static final AppCompatDrawableManager INSTANCE = new AppCompatDrawableManager();

	public static AppCompatDrawableManager get() {
		return INSTANCE;
	}

	public Drawable getDrawable(Context context, int id) {
		return context.getDrawable(id);
	}
}
