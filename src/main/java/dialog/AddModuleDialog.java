/*
 * A dialog fragment with two text fields whose buttons report to an AddModuleListener.
 * onCreateView inflates the layout, keeps the fields and wires both buttons to onClick. On confirm
 * it passes the raw field text, untrimmed and possibly empty, to onConfirm and leaves the dialog
 * open. Any other button calls onCancel and then dismisses.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fk189.fkshow.R;

/**
 * Names a module found by a scan: a name and a description, handed to the listener on confirm.
 * The listener closes the dialog (dismiss).
 */
public class AddModuleDialog extends BaseFragment implements View.OnClickListener {

	private AddModuleListener listener;
	private EditText nameField;
	private EditText textField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super runs first, so the style set below takes the place of the one
		// BaseFragment.onCreate set.
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	public void setListener(AddModuleListener listener) {
		this.listener = listener;
	}

	public void setAddModuleListener(AddModuleListener listener) {
		setListener(listener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_add_module, container, false);
		nameField = (EditText) root.findViewById(R.id.dlg_input);
		textField = (EditText) root.findViewById(R.id.dlg_input2);
		root.findViewById(R.id.dlg_positive).setOnClickListener(this);
		root.findViewById(R.id.dlg_negative).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dlg_positive) {
			if (listener != null) listener.onConfirm(nameField.getText().toString(), textField.getText().toString());
		} else {
			if (listener != null) listener.onCancel();
			dismiss();
		}
	}

	public interface AddModuleListener {
		void onConfirm(String name, String text);

		/**
		 * Has a default body, so a listener needs only onConfirm.
		 */
		default void onCancel() {
		}
	}
}
