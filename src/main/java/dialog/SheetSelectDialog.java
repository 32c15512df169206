/*
 * Builds a single-choice list from the items' names and pre-checks the first item already flagged
 * selected. The list of items is the caller's own, held by reference and rewritten on each tap, so
 * the caller's models end up holding the choice. Confirm passes the list's checked position to the
 * confirm listener, or to the item listener when no confirm listener is set. The negative button
 * cancels, which reaches the cancel listener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;

/**
 * Picks one of the named items (SelectorItemModel). A tap marks that item selected and the others
 * not, then tells the item listener; the confirm button tells the confirm listener. The caller
 * reads the choice from the items' selected flags.
 */
public class SheetSelectDialog extends BaseDialog implements View.OnClickListener {

	private final List<SelectorItemModel> items;
	private final ListView list;
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener itemListener;
	private SheetSelectCancelListener cancelListener;

	public SheetSelectDialog(Context context, String title, List<SelectorItemModel> items) {
		super(context);
		this.items = items;
		setContentView(R.layout.dialog_list);
		((TextView) findViewById(R.id.dlg_title)).setText(title);
		findViewById(R.id.dlg_positive).setOnClickListener(this);
		findViewById(R.id.dlg_negative).setOnClickListener(this);
		List<String> names = new ArrayList<String>();
		// -1 means no flagged item. The checked < 0 test keeps the first one: flags false, true,
		// true check index 1.
		int checked = -1;
		for (int i = 0; i < items.size(); i++) {
			names.add(items.get(i).getName());
			if (checked < 0 && items.get(i).getSelected()) checked = i;
		}
		list = (ListView) findViewById(R.id.dlg_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names));
		if (checked >= 0) list.setItemChecked(checked, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < SheetSelectDialog.this.items.size(); i++) {
					// Every item is written, so only the tapped one stays selected even if the
					// caller had flagged several.
					SheetSelectDialog.this.items.get(i).setSelected(i == position);
				}
				if (itemListener != null) itemListener.onClick(SheetSelectDialog.this, position);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null) cancelListener.onCancel();
			}
		});
	}

	public void setConfirmListener(DialogInterface.OnClickListener listener) {
		this.confirmListener = listener;
	}

	public void setItemListener(DialogInterface.OnClickListener listener) {
		this.itemListener = listener;
	}

	public void setCancelListener(SheetSelectCancelListener listener) {
		this.cancelListener = listener;
	}

	public void setCancelCallback(SheetSelectCancelListener listener) {
		setCancelListener(listener);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dlg_positive) {
			DialogInterface.OnClickListener listener = confirmListener != null ? confirmListener : itemListener;
			// getCheckedItemPosition gives -1 when nothing is checked, and that -1 is passed on
			// unchanged.
			if (listener != null) listener.onClick(this, list.getCheckedItemPosition());
		} else {
			// Any other click, which here is the negative button, cancels, so the OnCancelListener
			// set in the constructor fires.
			cancel();
		}
	}

	public interface SheetSelectCancelListener {
		void onCancel();
	}
}
