/*
 * Collects a network name and its password in the two fields of dialog_input_pair. The name field
 * starts with the name passed in. The buttons go through BaseDialog's listeners, where callers
 * check isInputValid and read both fields. A cancel reaches the cancel listener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * A network name (filled with the one given) and its password.
 */
public class NetworkPasswordDialog extends BaseDialog {

	private EditText nameField;
	private EditText passwordField;
	private CancelListener cancelListener;

	public NetworkPasswordDialog(Context context, String title, String name) {
		super(context);
		setContentView(R.layout.dialog_input_pair);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		nameField = (EditText) findViewById(R.id.dlg_input);
		nameField.setText(name);
		passwordField = (EditText) findViewById(R.id.dlg_input2);
		bindButtons();
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel();
			}
		});
	}

	/**
	 * A name is needed; the password may be empty (an open network).
	 */
	public boolean isInputValid() {
		// Trims only for the check. A name of spaces alone is refused, but " net " passes, and
		// getInputName returns it with its spaces.
		return getInputName().trim().length() > 0;
	}

	public String getInputName() {
		return nameField.getText().toString();
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public void setCancelListener(CancelListener listener) {
		this.cancelListener = listener;
	}

	public interface CancelListener {
		void onCancel();
	}
}
