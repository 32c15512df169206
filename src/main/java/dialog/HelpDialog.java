/*
 * Reuses the confirm layout: fills its title, message and positive button from string resources
 * and hides the negative button. bindButtons then leaves the positive button with no listener, so
 * it just dismisses.
 */
package dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fk189.fkshow.R;

/**
 * Help on the card parameters, closed by its button.
 */
public class HelpDialog extends BaseDialog {

	public HelpDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		((TextView) findViewById(R.id.dlg_title)).setText(R.string.dlg_help_title);
		((TextView) findViewById(R.id.dlg_message)).setText(R.string.dlg_help_message);
		((TextView) findViewById(R.id.dlg_positive)).setText(R.string.dlg_close);
		findViewById(R.id.dlg_negative).setVisibility(View.GONE);
		bindButtons();
	}
}
