/*
 * Callers register the stop, mode, add and select listeners, then push item text, status text and
 * progress as the scan moves on. Taps on all four buttons reach one onClick, which dispatches on
 * the view id. The paused flag lives only here. Each mode tap flips it, relabels the button and
 * reports the new state, and isPaused lets the scanning code poll it. A listener left null makes
 * its tap do nothing, except that a mode tap still toggles the pause.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Progress of a scan that steps through items: the current item, a status line, a bar, and
 * buttons to stop, pause or go on (the mode listener hears 1 for paused, 0 for going on), add the
 * current item, and pick another item. In single mode only stop and add show.
 */
public class ScanProgressDialog extends BaseDialog implements View.OnClickListener {

	private TextView itemView;
	private TextView statusView;
	private ProgressBar progressBar;
	private TextView stopButton;
	private TextView modeButton;
	private TextView addButton;
	private TextView selectButton;
	private DialogInterface.OnClickListener stopListener;
	private DialogInterface.OnClickListener modeListener;
	private DialogInterface.OnClickListener addListener;
	private DialogInterface.OnClickListener selectListener;
	/**
	 * Starts false, so the first mode tap pauses, shows the resume label and reports 1.
	 */
	private boolean paused = false;

	public ScanProgressDialog(Context context) {
		super(context);
		// The views are looked up only after setContentView, because before it findViewById finds
		// nothing in this dialog.
		setContentView(R.layout.dialog_progress3);
		itemView = (TextView) findViewById(R.id.dlg_title);
		statusView = (TextView) findViewById(R.id.dlg_message);
		progressBar = (ProgressBar) findViewById(R.id.dlg_progress);
		stopButton = (TextView) findViewById(R.id.dlg_stop);
		modeButton = (TextView) findViewById(R.id.dlg_mode);
		addButton = (TextView) findViewById(R.id.dlg_add);
		selectButton = (TextView) findViewById(R.id.dlg_select);
		// The dialog is the one click handler for all four buttons, so a new button needs both a
		// listener here and an id branch in onClick.
		stopButton.setOnClickListener(this);
		modeButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
	}

	public void setStopListener(DialogInterface.OnClickListener listener) {
		this.stopListener = listener;
	}

	public void setModeListener(DialogInterface.OnClickListener listener) {
		this.modeListener = listener;
	}

	public void setAddListener(DialogInterface.OnClickListener listener) {
		this.addListener = listener;
	}

	public void setSelectListener(DialogInterface.OnClickListener listener) {
		this.selectListener = listener;
	}

	public void setStatusText(String text) {
		statusView.setText(text);
	}

	public void setItemText(String text) {
		itemView.setText(text);
	}

	/**
	 * GONE hides the buttons and also frees their layout space; their listeners and the paused
	 * flag stay as they were.
	 */
	public void setSingleMode() {
		modeButton.setVisibility(View.GONE);
		selectButton.setVisibility(View.GONE);
	}

	/**
	 * The value goes straight to the bar, and ProgressBar clamps it to its own 0..max range.
	 */
	public void updateProgress(int progress) {
		progressBar.setProgress(progress);
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.dlg_stop) {
			// The 0 carries nothing for stop, add and select; only the mode listener gets a value
			// that changes.
			if (stopListener != null) stopListener.onClick(this, 0);
		} else if (id == R.id.dlg_mode) {
			// The flag is flipped before the label and the report, so both show the new state:
			// from running, a tap sets the resume label and sends 1.
			paused = !paused;
			modeButton.setText(paused ? R.string.dlg_resume : R.string.dlg_pause);
			if (modeListener != null) modeListener.onClick(this, paused ? 1 : 0);
		} else if (id == R.id.dlg_add) {
			if (addListener != null) addListener.onClick(this, 0);
		} else if (id == R.id.dlg_select) {
			if (selectListener != null) selectListener.onClick(this, 0);
		}
	}
}
