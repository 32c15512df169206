/*
 * Shows the choices in a ListView and forwards taps to a click listener. The adapter lays out each
 * dialog_list_item row, then sets its text, icon and activated state from the ListItem. The tap
 * handler maps the position back to the same list. A cancel goes to the close listener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.picker.ListItem;
import com.fk189.fkshow.R;

/**
 * Choices (ListItems: icon and text) in a list. A tap tells the item listener the chosen item's
 * group, the value the item stands for; closing tells the close listener.
 */
public class ItemListDialog extends BaseDialog {

	private DialogInterface.OnClickListener itemListener;
	private OnCloseListener closeListener;

	/**
	 * The adapter and the tap handler share the same choices list. Positions the list reports
	 * index into it directly.
	 */
	public ItemListDialog(Context context, final ArrayList<ListItem> choices) {
		super(context);
		setContentView(R.layout.dialog_list);
		findViewById(R.id.dlg_title).setVisibility(View.GONE);
		// Unless a negative listener is set through BaseDialog, the remaining negative button
		// cancels the dialog, which reaches the close listener.
		findViewById(R.id.dlg_positive).setVisibility(View.GONE);
		bindButtons();
		ListView list = (ListView) findViewById(R.id.dlg_list);
		list.setAdapter(new ArrayAdapter<ListItem>(context, R.layout.dialog_list_item, R.id.dlg_item_text, choices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ListItem item = getItem(position);
				((TextView) view.findViewById(R.id.dlg_item_text)).setText(item.text);
				((ImageView) view.findViewById(R.id.dlg_item_icon)).setImageDrawable(item.icon);
				// Set on every bind because rows are recycled; a reused row would otherwise keep
				// the previous item's checked look.
				view.setActivated(item.checked);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The second argument is the item's group, not its position. A tap does not close
				// the dialog.
				if (itemListener != null) itemListener.onClick(ItemListDialog.this, choices.get(position).group);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (closeListener != null) closeListener.onClose();
			}
		});
	}

	public void setOnItemClickListener(DialogInterface.OnClickListener listener) {
		this.itemListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public interface OnCloseListener {
		void onClose();
	}
}
