/*
 * A single-field input dialog on dialog_input, with title and message hidden. The buttons go
 * through BaseDialog's listeners, where callers read getText. A cancel by back, a tap outside, or
 * the negative button without its own listener reaches the cancel listener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.fk189.fkshow.R;

/**
 * One line of text to enter, with the hint given. The listeners close the dialog themselves.
 */
public class InputDialog extends BaseDialog {

	private EditText inputField;
	private InputDismissListener cancelListener;

	public InputDialog(Context context, String hint) {
		super(context);
		setContentView(R.layout.dialog_input);
		findViewById(R.id.dlg_title).setVisibility(View.GONE);
		findViewById(R.id.dlg_message).setVisibility(View.GONE);
		inputField = (EditText) findViewById(R.id.dlg_input);
		inputField.setHint(hint);
		bindButtons();
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel();
			}
		});
	}

	/**
	 * Returns the field's raw text, not trimmed, and empty when nothing was typed.
	 */
	public String getText() {
		return inputField.getText().toString();
	}

	public void setCancelListener(InputDismissListener listener) {
		this.cancelListener = listener;
	}

	public interface InputDismissListener {
		void onCancel();
	}
}
