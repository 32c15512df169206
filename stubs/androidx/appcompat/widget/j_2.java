// Stand-in for the obfuscated appcompat drawable manager (androidx.appcompat.widget.j_2): hands
// on to the platform.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class j_2 {
	private static final j_2 INSTANCE = new j_2();

	/** get */
	public static j_2 n() {
		return INSTANCE;
	}

	/** getDrawable */
	public Drawable p(Context context, int id) {
		return context.getDrawable(id);
	}
}
