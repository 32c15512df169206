/*
 * Reuses the confirm layout, relabels its positive button as close and hides the negative one. A
 * close tap goes to whatever listener setCloseListener hands to the base class. A cancel, such as
 * the back key, goes to the separate CancelListener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Tells how the phone is set up to reach the card over WiFi, with a close button.
 */
public class SettingsDialog extends BaseDialog {

	private CancelListener backListener;

	public SettingsDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		((TextView) findViewById(R.id.dlg_title)).setText(R.string.dlg_settings_title);
		((TextView) findViewById(R.id.dlg_message)).setText(R.string.dlg_settings_message);
		((TextView) findViewById(R.id.dlg_positive)).setText(R.string.dlg_close);
		findViewById(R.id.dlg_negative).setVisibility(View.GONE);
		bindButtons();
		// backListener is read only when the cancel fires, so it may be set after construction or
		// not at all.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (backListener != null) backListener.onCancel();
			}
		});
	}

	public void setCloseListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setBackListener(CancelListener listener) {
		this.backListener = listener;
	}

	public interface CancelListener {
		void onCancel();
	}
}
