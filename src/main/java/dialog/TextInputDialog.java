/*
 * The field starts with the given text, and getText reads back what is there, untrimmed. Confirm
 * and cancel taps are handed to the base class's positive and negative listeners. A cancel, such
 * as the back key, goes instead to the separate TextInputCancelListener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Edits a text under a title, starting from the text given.
 */
public class TextInputDialog extends BaseDialog {

	private EditText inputField;
	private TextInputCancelListener cancelCallback;

	public TextInputDialog(Context context, String title, String text) {
		super(context);
		setContentView(R.layout.dialog_input);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		// The layout's message line is not used here, so it is hidden.
		findViewById(R.id.dlg_message).setVisibility(View.GONE);
		inputField = (EditText) findViewById(R.id.dlg_input);
		inputField.setText(text);
		bindButtons();
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelCallback != null) cancelCallback.onCancel();
			}
		});
	}

	public String getText() {
		return inputField.getText().toString();
	}

	public void setConfirmListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setCancelListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	public void setCancelCallback(TextInputCancelListener listener) {
		this.cancelCallback = listener;
	}

	public interface TextInputCancelListener {
		void onCancel();
	}
}
