package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * A network name (filled with the one given) and its password.
 */
public class TextInputDialog2 extends BaseDialog implements View.OnClickListener {

	private EditText nameField;
	private EditText passwordField;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private CancelListener cancelListener;

	public TextInputDialog2(Context context, String title, String name) {
		super(context);
		setContentView(R.layout.dialog_input_pair);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		nameField = (EditText) findViewById(R.id.dlg_input);
		nameField.setText(name);
		passwordField = (EditText) findViewById(R.id.dlg_input2);
		findViewById(R.id.dlg_positive).setOnClickListener(this);
		findViewById(R.id.dlg_negative).setOnClickListener(this);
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
		return getInputName().trim().length() > 0;
	}

	public String getInputName() {
		return nameField.getText().toString();
	}

	public String getPassword() {
		return passwordField.getText().toString();
	}

	public void setPositiveListener(DialogInterface.OnClickListener listener) {
		this.positiveListener = listener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener listener) {
		this.negativeListener = listener;
	}

	public void setCancelListener(CancelListener listener) {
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

	public interface CancelListener {
		void onCancel();
	}
}
