package com.fk189.fkshow.view.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * An on/off switch. A tap toggles it; every change of state, by a tap or by setChecked, tells the
 * listener, which callers know under two names.
 */
public class SwitchView extends Switch {

	private CheckedChangeListener listener;

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (listener != null) listener.onCheckedChanged(isChecked);
			}
		});
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		this.listener = listener;
	}

	public interface CheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	public interface OnCheckedChangeListener extends CheckedChangeListener {
	}
}
