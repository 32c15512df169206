/*
 * Shows a titled dialog with one text field and confirm and cancel buttons, and the caller reads
 * what was typed with getInputText. Confirm calls the positive listener and then closes the
 * dialog, while cancel only calls the negative listener and leaves closing to it. The back key
 * does not close the dialog: onBackPressed is empty, and onKeyDown reports the key to the back
 * listener.
 */
package dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fk189.fkshow.R;

public class PasswordInputDialog extends BaseDialog implements View.OnClickListener {
	
	private String title;
	
	private TextView titleView;
	private EditText inputField;
	private TextView confirmButton;
	private TextView cancelButton;
	/**
	 * These listeners are static, so setting one on any instance replaces it for every
	 * PasswordInputDialog, and it stays set after the dialog is gone.
	 */
	private static android.content.DialogInterface.OnClickListener positiveListener;
	private static android.content.DialogInterface.OnClickListener negativeListener;
	private OnBackListener backListener;
	/**
	 * A separate BaseDialog, created anew by each constructor call, which is passed as the dialog
	 * argument to both listeners in place of this dialog.
	 */
	private static BaseDialog dialogHandle;
	
	public PasswordInputDialog(Context context, String title) {
		super(context);
		this.title = title;
		dialogHandle = new BaseDialog(context);
		initViews();
	}
	
	private void initViews() {
		
		setContentView(R.layout.dialog_input2);
		titleView = (TextView) findViewById(R.id.dialogTitle);
		titleView.setText(this.title);
		inputField = (EditText) findViewById(R.id.inputContent);
		confirmButton = (TextView) findViewById(R.id.confirmButton);
		cancelButton = (TextView) findViewById(R.id.cancelButton);
		
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	public String getInputText() {
		return inputField.getText().toString();
	}
	
	@Override
	public void dismiss() {
		// Dismissing a dialog that is already hidden is ignored.
		if(isShowing()) super.dismiss();
	}
	
	public void setBackListener(OnBackListener lis) {
		this.backListener = lis;
	}
	
	public void setPositiveListener(android.content.DialogInterface.OnClickListener lis) {
		this.positiveListener = lis;
	}
	
	public void setNegativeListener(android.content.DialogInterface.OnClickListener lis) {
		this.negativeListener = lis;
	}
	
	public static abstract interface OnBackListener {
		void onBack();
	}

	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.confirmButton:
			if(isShowing()) {
				// The positive listener runs while the dialog is still showing, and only then does
				// the dialog close. Both buttons pass 1 as the which argument.
				if(positiveListener != null) positiveListener.onClick(dialogHandle, 1);
				super.dismiss();
			}
			break;
		case R.id.cancelButton:
			if(negativeListener != null) negativeListener.onClick(dialogHandle, 1);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is reported to the back listener, and that key is still passed on to
		// the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(backListener != null) backListener.onBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
