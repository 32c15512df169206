package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Asks for the settings password before a protected screen opens. The password and the card's
 * default password are the string resources settings_password and settings_default_password; an
 * empty one is never matched, so nothing passes the check until a password is set there.
 */
public class InputConfirmDialog extends BaseDialog {

	private EditText inputField;
	private DialogCancelListener cancelListener;
	private OnCloseListener closeListener;

	/**
	 * @param kind the input type of the field; the password prompts pass 0 and get a hidden
	 *             password field
	 */
	public InputConfirmDialog(Context context, String title, String text, int kind) {
		super(context);
		setContentView(R.layout.dialog_input);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		TextView messageView = (TextView) findViewById(R.id.dlg_message);
		if (text == null || text.length() == 0) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setText(text);
		}
		inputField = (EditText) findViewById(R.id.dlg_input);
		inputField.setInputType(kind == InputType.TYPE_NULL || kind == 1
				? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : kind);
		bindButtons();
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel();
				if (closeListener != null) closeListener.onClose();
			}
		});
	}

	private boolean matches(int passwordRes) {
		String password = context.getString(passwordRes);
		return password.length() > 0 && password.equals(inputField.getText().toString());
	}

	public boolean isPasswordCorrect() {
		return matches(R.string.settings_password);
	}

	public boolean isDefaultPassword() {
		return matches(R.string.settings_default_password);
	}

	public boolean isInputValid() {
		return isPasswordCorrect() || isDefaultPassword();
	}

	public void setOnOkListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOnCancelListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	public void setCancelListener(DialogCancelListener listener) {
		this.cancelListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public interface DialogCancelListener {
		void onCancel();
	}

	public interface OnCloseListener {
		void onClose();
	}
}
