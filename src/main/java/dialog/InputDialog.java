package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * One line of text to enter, with the hint given. The listeners close the dialog themselves.
 */
public class InputDialog extends BaseDialog implements View.OnClickListener {

	private EditText inputField;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private InputDismissListener cancelListener;

	public InputDialog(Context context, String hint) {
		super(context);
		setContentView(R.layout.dialog_input);
		findViewById(R.id.dlg_title).setVisibility(View.GONE);
		findViewById(R.id.dlg_message).setVisibility(View.GONE);
		inputField = (EditText) findViewById(R.id.dlg_input);
		inputField.setHint(hint);
		findViewById(R.id.dlg_positive).setOnClickListener(this);
		findViewById(R.id.dlg_negative).setOnClickListener(this);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel();
			}
		});
	}

	public String getText() {
		return inputField.getText().toString();
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener listener) {
		this.negativeListener = listener;
	}

	public void setCancelListener(InputDismissListener listener) {
		this.cancelListener = listener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dlg_positive) {
			if (positiveListener != null) positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
		} else if (negativeListener != null) {
			negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
		} else {
			cancel();
		}
	}

	public interface InputDismissListener {
		void onCancel();
	}
}
