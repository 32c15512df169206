// Stand-in for the options-picker library's builder (com.bigkoo.pickerview, not served by Maven
// Central): collects the title, button colours, text size and outside-cancel flag, then builds
// the picker.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
	private final Context context;
	private final OnOptionsSelectListener listener;
	private String title = "";
	/**
	 * Both button colours start black in this stub, whereas the library starts them in its own
	 * default button colour, not black.
	 */
	private int submitColor = 0xFF000000;
	private int cancelColor = 0xFF000000;
	private int textSize = 18;
	private boolean cancelable = true;

	public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public OptionsPickerBuilder setTitleText(String title) {
		this.title = title;
		return this;
	}

	public OptionsPickerBuilder setSubmitColor(int color) {
		this.submitColor = color;
		return this;
	}

	public OptionsPickerBuilder setCancelColor(int color) {
		this.cancelColor = color;
		return this;
	}

	public OptionsPickerBuilder setContentTextSize(int size) {
		this.textSize = size;
		return this;
	}

	public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public OptionsPickerView build() {
		return new OptionsPickerView(context, listener, title, submitColor, cancelColor, textSize, cancelable);
	}
}
