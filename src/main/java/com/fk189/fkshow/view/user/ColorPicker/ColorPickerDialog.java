package com.fk189.fkshow.view.user.ColorPicker;

/**
 * The colour picker under the name the program editors use; ColorPicker does the work.
 */
public class ColorPickerDialog extends ColorPicker {
}
