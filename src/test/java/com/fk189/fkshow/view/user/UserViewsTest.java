package com.fk189.fkshow.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.fk189.fkshow.view.user.ColorPicker.ColorPicker;
import com.fk189.fkshow.view.user.ColorPicker.ColorPickerDialog;
import com.fk189.fkshow.view.user.NumberPicker.NumberPicker;
import listener.ColorPickListener;
import view.picker.StepDirection;
import view.picker.StepListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserViewsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void switchViewTogglesAndTellsEitherListener() {
		final List<Boolean> heard = new ArrayList<>();
		SwitchView view = new SwitchView(activity);
		view.setOnCheckedChangeListener(new SwitchView.CheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				heard.add(isChecked);
			}
		});
		view.performClick();
		assertTrue(view.isChecked());
		view.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(boolean isChecked) {
				heard.add(!isChecked);
			}
		});
		view.setChecked(false);
		assertEquals(List.of(true, true), heard);
	}

	@Test
	public void pickersReturnWhatWasTyped() {
		TimePickerWithSecond time = new TimePickerWithSecond(activity);
		time.setText("13:45:02");
		assertEquals(13, time.getHour());
		assertEquals(45, time.getMinute());
		assertEquals(2, time.getSecond());
		assertEquals("134502", time.formatTime("HHmmss"));
		time.setText("13:xx:02");
		assertEquals(0, time.getMinute());

		DatePicker date = new DatePicker(activity);
		date.setDate(2021, 4, 1);
		date.setDateFormat(new SimpleDateFormat("MM-dd"));
		date.setShowYear(false);
		date.setText("12-24");
		assertEquals(11, date.getMonth());
		assertEquals(24, date.getDay());
		assertEquals("20211224", date.getFormattedDate("yyyyMMdd"));
	}

	@Test
	public void numberPickerStepsAndTakesTypedValues() {
		final List<Integer> heard = new ArrayList<>();
		NumberPicker picker = new NumberPicker(activity);
		picker.setValue(5);
		picker.setValueChangedListener(new StepListener() {
			@Override
			public void onStep(int value, StepDirection direction) {
				heard.add(direction == StepDirection.INCREMENT ? value : -value);
			}
		});
		((LinearLayout) picker).getChildAt(3).performClick();
		((LinearLayout) picker).getChildAt(0).performClick();
		((LinearLayout) picker).getChildAt(0).performClick();
		EditText field = (EditText) picker.getChildAt(1);
		field.setText("42");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(42, picker.getValue());
		assertEquals(List.of(6, -5, -4, 42), heard);
	}

	@Test
	public void colorPickerHandsThePickedSwatchOrTheCancelToItsListener() {
		final List<String> heard = new ArrayList<>();
		ColorPickListener listener = new ColorPickListener() {
			@Override
			public void onColorChanged(int id, int color) {
				heard.add(id + ":" + Integer.toHexString(color));
			}

			@Override
			public void onColorPickCancelled(int id) {
				heard.add(id + ":cancelled");
			}
		};
		ColorPickerDialog picker = ColorPickerDialog.newBuilder().setPaletteColors(new int[]{Color.RED, Color.GREEN})
				.setDialogType(7).build();
		picker.setColorPickListener(listener);
		picker.show(activity.getFragmentManager(), "7");
		activity.getFragmentManager().executePendingTransactions();
		ArrayList<View> found = new ArrayList<>();
		picker.getDialog().getWindow().getDecorView().findViewsWithText(found, "#00FF00", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(1, found.size());
		found.get(0).performClick();
		activity.getFragmentManager().executePendingTransactions();

		ColorPicker other = ColorPicker.newBuilder().setRequestType(3).build();
		other.setColorPickListener(listener);
		other.show(activity.getFragmentManager(), "3");
		activity.getFragmentManager().executePendingTransactions();
		other.getDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("7:ff00ff00", "3:cancelled"), heard);
	}
}
