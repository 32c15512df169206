package com.fk189.fkshow.view.user.ImagePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The check box on a picture of the image grid.
 */
public class SuperCheckBox extends CheckBox {

	public SuperCheckBox(Context context) {
		super(context);
	}

	public SuperCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
