// Stand-in for the obfuscated support-library ContextCompat (m.e_2): hands on to the platform.
package m;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public class e_2 {
	/** getColor */
	public static int b(Context context, int id) {
		return context.getColor(id);
	}

	/** getColorStateList */
	public static ColorStateList c(Context context, int id) {
		return context.getColorStateList(id);
	}

	/** getDrawable */
	public static Drawable d(Context context, int id) {
		return context.getDrawable(id);
	}
}
