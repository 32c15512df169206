package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.fk189.fkshow.R;

/**
 * Asks the user to accept the user rules and the privacy policy on first start: accept, decline,
 * and two buttons that open the rules and the policy. Back or a tap outside tells the cancel
 * listener. The listeners get this dialog.
 */
public class PrivacyDialog extends BaseDialog implements View.OnClickListener {

	private DialogInterface.OnClickListener thirdListener;
	private DialogInterface.OnClickListener fourthListener;
	private OnDialogCancelListener cancelListener;

	public PrivacyDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_privacy);
		bindButtons();
		findViewById(R.id.dlg_third).setOnClickListener(this);
		findViewById(R.id.dlg_fourth).setOnClickListener(this);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel(dialog);
			}
		});
	}

	public void setThirdListener(DialogInterface.OnClickListener listener) {
		this.thirdListener = listener;
	}

	public void setFourthListener(DialogInterface.OnClickListener listener) {
		this.fourthListener = listener;
	}

	public void setCancelListener(OnDialogCancelListener listener) {
		this.cancelListener = listener;
	}

	@Override
	public void onClick(View view) {
		DialogInterface.OnClickListener listener = view.getId() == R.id.dlg_third ? thirdListener : fourthListener;
		if (listener != null) listener.onClick(this, view.getId());
	}

	public interface OnDialogCancelListener {
		void onCancel(DialogInterface dialog);
	}
}
