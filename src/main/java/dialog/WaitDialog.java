/*
 * Shows the progress layout with its negative button hidden, leaving the message, which setMessage
 * or its alias setMessageText replace while the dialog is up.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * A spinning wait with a message.
 */
public class WaitDialog extends BaseDialog {

	private TextView messageView;

	public WaitDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_progress);
		messageView = (TextView) findViewById(R.id.dlg_message);
		findViewById(R.id.dlg_negative).setVisibility(View.GONE);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setMessageText(String message) {
		setMessage(message);
	}
}
