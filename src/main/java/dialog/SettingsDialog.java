package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Tells how the phone is set up to reach the card over WiFi, with a close button.
 */
public class SettingsDialog extends BaseDialog implements View.OnClickListener {

	private DialogInterface.OnClickListener closeListener;
	private CancelListener backListener;

	public SettingsDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		((TextView) findViewById(R.id.dlg_title)).setText(R.string.dlg_settings_title);
		((TextView) findViewById(R.id.dlg_message)).setText(R.string.dlg_settings_message);
		((TextView) findViewById(R.id.dlg_positive)).setText(R.string.dlg_close);
		findViewById(R.id.dlg_negative).setVisibility(View.GONE);
		findViewById(R.id.dlg_positive).setOnClickListener(this);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (backListener != null) backListener.onCancel();
			}
		});
	}

	public void setCloseListener(DialogInterface.OnClickListener listener) {
		this.closeListener = listener;
	}

	public void setBackListener(CancelListener listener) {
		this.backListener = listener;
	}

	@Override
	public void onClick(View view) {
		if (closeListener != null) closeListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		else dismiss();
	}

	public interface CancelListener {
		void onCancel();
	}
}
