package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Takes the address (a file path or URI) of an animation to upload. Closing it any way tells the
 * dismiss callback.
 */
public class SourceDialog extends BaseDialog {

	private EditText inputField;
	private DismissCallback dismissCallback;

	public SourceDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_input);
		((TextView) findViewById(R.id.dlg_title)).setText(R.string.dlg_source_title);
		findViewById(R.id.dlg_message).setVisibility(View.GONE);
		inputField = (EditText) findViewById(R.id.dlg_input);
		bindButtons();
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dismissCallback != null) dismissCallback.onDismiss();
			}
		});
	}

	/**
	 * What was typed; a plain path is given as a file URI.
	 */
	public String getUri() {
		String text = inputField.getText().toString().trim();
		return text.startsWith("/") ? "file://" + text : text;
	}

	public void setDismissCallback(DismissCallback callback) {
		this.dismissCallback = callback;
	}

	public interface DismissCallback {
		void onDismiss();
	}
}
