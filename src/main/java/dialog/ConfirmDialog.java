/*
 * Builds a message dialog on the dialog_confirm layout. initViews sets the content, looks up the
 * views, wires both buttons through bindButtons and installs one cancel handler that fans out to
 * three optional listeners. The constructors then set the text and hide the title or the negative
 * button. The many setter names store into a few slots: button clicks go to BaseDialog's positive
 * and negative listeners, cancels to the fields here.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * A message with a positive and, for the kinds that ask, a negative button. The kind given to the
 * constructor decides the buttons, and getType()/getResult() hand it back, so a listener shared by
 * several dialogs can tell them apart. Back or a tap outside cancels: the cancel and close
 * listeners are told.
 */
public class ConfirmDialog extends BaseDialog {

	/**
	 * Only isMessageOnly reads these codes, to hide the negative button; any other value keeps
	 * both buttons. The values are distinct, so each kind stays recognizable through getType.
	 */
	public static final int TYPE_CONFIRM = 0;
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_WARNING = 2;
	public static final int TYPE_MESSAGE = 3;
	public static final int TYPE_INFO = 4;
	public static final int TYPE_OK = 5;
	public static final int TYPE_OK_CANCEL = 6;
	public static final int TYPE_WIFI = 7;
	public static final int MODE_CONFIRM = 8;
	public static final int MODE_MESSAGE = 9;
	public static final int MODE_EXIT = 10;
	public static final int MODE_SWITCH_PARTITION = 11;
	public static final int STYLE_WARNING = 12;
	public static final int STYLE_ALERT = 13;
	public static final int DEFAULT_STYLE = 14;
	public static final int BUTTONS_OK = 15;
	public static final int BUTTONS_OK_CANCEL = 16;

	/**
	 * Fixed at construction, so getResult reports the kind the dialog was built with, not which
	 * button was pressed.
	 */
	private final int type;
	private TextView titleView;
	private TextView messageView;
	private TextView positiveButton;
	private TextView negativeButton;
	private DialogCancelListener cancelListener;
	private OnCloseListener closeListener;
	private ConfirmDialogListener confirmDialogListener;

	public ConfirmDialog(Context context, String message) {
		this(context, message, TYPE_CONFIRM);
	}

	public ConfirmDialog(Context context, String message, int type) {
		super(context);
		this.type = type;
		// Must run before the lines below, because they use the views it looks up after setting
		// the content.
		initViews();
		// Only this constructor hides the title; the four-argument one leaves whatever the layout
		// holds.
		titleView.setVisibility(View.GONE);
		messageView.setText(message);
		// For example, TYPE_OK (5) is message-only and shows only the positive button, while
		// TYPE_OK_CANCEL (6) keeps both.
		if (isMessageOnly(type)) {
			negativeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A question between two choices, each button with its own label; cancelling chooses neither.
	 */
	public ConfirmDialog(Context context, String message, String negativeLabel, String positiveLabel) {
		super(context);
		// TYPE_CONFIRM is not message-only, so both labelled buttons stay visible.
		this.type = TYPE_CONFIRM;
		initViews();
		messageView.setText(message);
		positiveButton.setText(positiveLabel);
		negativeButton.setText(negativeLabel);
	}

	private static boolean isMessageOnly(int type) {
		return type == TYPE_MESSAGE || type == TYPE_INFO || type == TYPE_OK || type == MODE_MESSAGE
				|| type == STYLE_ALERT || type == BUTTONS_OK;
	}

	private void initViews() {
		setContentView(R.layout.dialog_confirm);
		titleView = (TextView) findViewById(R.id.dlg_title);
		messageView = (TextView) findViewById(R.id.dlg_message);
		positiveButton = (TextView) findViewById(R.id.dlg_positive);
		negativeButton = (TextView) findViewById(R.id.dlg_negative);
		// A button with no listener falls back: positive dismisses and negative cancels, so the
		// negative button reaches the cancel handler below.
		bindButtons();
		// This resolves to Dialog's OnCancelListener overload and is installed once. A dismiss
		// from the positive button does not run it.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) {
					cancelListener.onCancel();
					// Both names are called in turn, so an implementation of either is told. One
					// that overrides both hears the cancel twice.
					cancelListener.onDialogCancel();
				}
				// The close listeners hear only of a cancel, not of a dismiss or of a button that
				// has its own listener.
				if (closeListener != null) closeListener.onClose();
				if (confirmDialogListener != null) confirmDialogListener.onClose();
			}
		});
	}

	public int getType() {
		return type;
	}

	public int getResult() {
		return type;
	}

	public void setOkListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setConfirmListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOnOkListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
		setPositiveListener(listener);
	}

	public void setOnNegativeListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	/**
	 * Takes a click listener, so this sets the negative button, not the cancel handler. Dialog's
	 * own setOnCancelListener takes a different parameter type.
	 */
	public void setOnCancelListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	public void setCancelListener(DialogInterface.OnClickListener listener) {
		setNegativeListener(listener);
	}

	/**
	 * Sets the cancel callback. The four alias setters below all end here, so the last one called
	 * replaces the others.
	 */
	public void setCancelListener(DialogCancelListener listener) {
		this.cancelListener = listener;
	}

	public void setBackListener(DialogCancelListener listener) {
		setCancelListener(listener);
	}

	public void setCancelCallback(DialogCancelListener listener) {
		setCancelListener(listener);
	}

	public void setDialogCancelListener(DialogCancelListener listener) {
		setCancelListener(listener);
	}

	public void setOnDialogCancelListener(DialogCancelListener listener) {
		setCancelListener(listener);
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public void setCloseListener(ConfirmDialogListener listener) {
		this.confirmDialogListener = listener;
	}

	/**
	 * Told when the dialog is cancelled; callers implement one of the two names.
	 */
	public interface DialogCancelListener {
		default void onCancel() {
		}

		default void onDialogCancel() {
		}
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface ConfirmDialogListener {
		void onClose();
	}
}
