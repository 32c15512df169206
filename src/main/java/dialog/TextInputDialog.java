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
public class TextInputDialog extends BaseDialog implements View.OnClickListener {

	private EditText inputField;
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener cancelListener;
	private TextInputCancelListener cancelCallback;

	public TextInputDialog(Context context, String title, String text) {
		super(context);
		setContentView(R.layout.dialog_input);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		findViewById(R.id.dlg_message).setVisibility(View.GONE);
		inputField = (EditText) findViewById(R.id.dlg_input);
		inputField.setText(text);
		findViewById(R.id.dlg_positive).setOnClickListener(this);
		findViewById(R.id.dlg_negative).setOnClickListener(this);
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
		this.confirmListener = listener;
	}

	public void setCancelListener(DialogInterface.OnClickListener listener) {
		this.cancelListener = listener;
	}

	public void setCancelCallback(TextInputCancelListener listener) {
		this.cancelCallback = listener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dlg_positive) {
			if (confirmListener != null) confirmListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		} else if (cancelListener != null) {
			cancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		} else {
			cancel();
		}
	}

	public interface TextInputCancelListener {
		void onCancel();
	}
}
