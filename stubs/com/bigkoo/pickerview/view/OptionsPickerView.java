// Stand-in for the options-picker library's picker (com.bigkoo.pickerview): a platform dialog
// listing the options under the title; a tap on one tells the listener its index, Cancel closes it.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class OptionsPickerView {
	private final Context context;
	private final OnOptionsSelectListener listener;
	private final String title;
	private final int submitColor;
	private final int cancelColor;
	private final int textSize;
	private final boolean cancelable;
	private final List<String> options = new ArrayList<>();

	public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int submitColor, int cancelColor, int textSize,
			boolean cancelable) {
		this.context = context;
		this.listener = listener;
		this.title = title;
		this.submitColor = submitColor;
		this.cancelColor = cancelColor;
		this.textSize = textSize;
		this.cancelable = cancelable;
	}

	/** the options, shown by their text */
	public void setPicker(List items) {
		options.clear();
		for (Object item : items) {
			// Items are shown by String.valueOf here; the library shows an IPickerViewData item by
			// its getPickerViewText.
			options.add(String.valueOf(item));
		}
	}

	public void show() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				view.setTextColor(submitColor);
				return view;
			}
		};
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// A tap reports at once, while the library reports the wheel's choice only
						// when its submit button is pressed.
						listener.onOptionsSelect(which, 0, 0, null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
	}
}
