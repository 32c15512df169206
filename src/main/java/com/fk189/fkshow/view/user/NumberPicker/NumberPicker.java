/*
 * Lays out a minus button, a number field that takes the leftover width, a hidden percent suffix
 * and a plus button in one row. The buttons hand this picker and a direction to StepClickListener,
 * and the field's done action hands the picker to EditorActionListener. increment and decrement
 * both go through setValue, which clamps the value, shows it and notifies the listener.
 */
package com.fk189.fkshow.view.user.NumberPicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import view.picker.EditorActionListener;
import view.picker.StepClickListener;
import view.picker.StepDirection;
import view.picker.StepListener;

/**
 * A whole number with - and + buttons and a field to type it (done on the keyboard takes it).
 * Each change of value tells the listener the new value and its direction.
 */
public class NumberPicker extends LinearLayout {

	private int min = 0;
	/**
	 * The range runs from 0 up to Integer.MAX_VALUE by default.
	 */
	private int max = Integer.MAX_VALUE;
	private int value = 0;
	private final EditText valueText;
	private final TextView suffixText;
	private StepListener listener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(new StepClickListener(this, StepDirection.DECREMENT));
		valueText = new EditText(context);
		valueText.setSingleLine(true);
		valueText.setGravity(Gravity.CENTER);
		valueText.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		valueText.setOnEditorActionListener(new EditorActionListener(this));
		suffixText = new TextView(context);
		suffixText.setText("%");
		suffixText.setVisibility(GONE);
		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(new StepClickListener(this, StepDirection.INCREMENT));
		addView(minus);
		addView(valueText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(suffixText);
		addView(plus);
		// The starting value is shown directly rather than through setValue; no listener is set at
		// this point in any case.
		valueText.setText(String.valueOf(value));
	}

	public int getMin() {
		return min;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Takes the value within min and max; a change tells the listener.
	 */
	public void setValue(int newValue) {
		// The value is clamped first, e.g. with the default range -5 becomes 0; the text is
		// rewritten even when the value does not change, replacing anything typed.
		newValue = Math.max(min, Math.min(max, newValue));
		int old = value;
		value = newValue;
		valueText.setText(String.valueOf(value));
		if (old != value && listener != null) {
			// The direction comes from comparing the new value with the old one, so a jump of
			// several steps is reported once.
			listener.onStep(value, value > old ? StepDirection.INCREMENT : StepDirection.DECREMENT);
		}
	}

	public void increment() {
		// The guard keeps value + 1 from overflowing when value is Integer.MAX_VALUE, and the
		// guard in decrement does the same at the low end.
		if (value < max) setValue(value + 1);
	}

	public void decrement() {
		if (value > min) setValue(value - 1);
	}

	public void setValueChangedListener(StepListener listener) {
		this.listener = listener;
	}

	public void setDisplayPercent(boolean percent) {
		suffixText.setVisibility(percent ? VISIBLE : GONE);
	}
}
