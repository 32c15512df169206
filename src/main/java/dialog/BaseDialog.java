package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * The app's dialogs stand on this: a plain dialog without the platform's title bar. It is also
 * made on its own as the DialogInterface some dialogs hand to their listeners.
 */
public class BaseDialog extends Dialog {

	protected Context context;

	public BaseDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
