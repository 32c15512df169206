// Stand-in for an obfuscated options-picker library's builder (F.a_2): collects the title, button
// colours, text size and outside-cancel flag, then builds the picker (J.b_2).
package F;

import android.content.Context;

import H.c_2;
import J.b_2;

public class a_2 {
	private final Context context;
	private final c_2 listener;
	private String title = "";
	private int submitColor = 0xFF000000;
	private int cancelColor = 0xFF000000;
	private int textSize = 18;
	private boolean cancelable = true;

	public a_2(Context context, c_2 listener) {
		this.context = context;
		this.listener = listener;
	}

	/** title */
	public a_2 f(String title) {
		this.title = title;
		return this;
	}

	/** submit button colour */
	public a_2 d(int color) {
		this.submitColor = color;
		return this;
	}

	/** cancel button colour */
	public a_2 e(int color) {
		this.cancelColor = color;
		return this;
	}

	/** option text size, sp */
	public a_2 c(int size) {
		this.textSize = size;
		return this;
	}

	/** cancel by a touch outside */
	public a_2 b(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	/** build */
	public b_2 a() {
		return new b_2(context, listener, title, submitColor, cancelColor, textSize, cancelable);
	}
}
