package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.fk189.fkshow.R;

/**
 * The app's dialogs stand on this: a plain dialog without the platform's title bar. It is also
 * made on its own as the DialogInterface some dialogs hand to their listeners.
 */
public class BaseDialog extends Dialog {

	protected Context context;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	public BaseDialog(Context context) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Wires the layout's dlg_positive and dlg_negative buttons, where it has them, to the positive
	 * and negative listeners, which get this dialog. Without a listener the positive button closes
	 * the dialog and the negative one cancels it, so the cancel callbacks hear of it.
	 */
	protected void bindButtons() {
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean positive = view.getId() == R.id.dlg_positive;
				DialogInterface.OnClickListener listener = positive ? positiveListener : negativeListener;
				if (listener != null) {
					listener.onClick(BaseDialog.this, positive ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
				} else if (positive) {
					dismiss();
				} else {
					cancel();
				}
			}
		};
		for (int id : new int[]{R.id.dlg_positive, R.id.dlg_negative}) {
			View button = findViewById(id);
			if (button != null) button.setOnClickListener(click);
		}
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener listener) {
		this.negativeListener = listener;
	}
}
