/*
 * Shows a message and a determinate progress bar on dialog_progress. The cancel button starts
 * hidden. setCancelListener both routes the button and shows it only while a listener is set, so
 * there is no cancel button unless a caller asks for one.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * A message with a progress bar (0 to 100) and a cancel button for the listener given.
 */
public class ProgressDialog extends BaseDialog {

	private TextView messageView;
	private ProgressBar progressBar;
	private TextView cancelButton;

	public ProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_progress);
		messageView = (TextView) findViewById(R.id.dlg_message);
		progressBar = (ProgressBar) findViewById(R.id.dlg_progress);
		progressBar.setIndeterminate(false);
		cancelButton = (TextView) findViewById(R.id.dlg_negative);
		cancelButton.setVisibility(View.GONE);
		bindButtons();
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setProgress(int progress) {
		// The value passes straight to the bar, which clamps it to its range.
		progressBar.setProgress(progress);
	}

	public void setCancelListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
		// Passing null clears the listener and hides the button again, so through this setter the
		// button is never shown without a listener behind it.
		cancelButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
	}
}
