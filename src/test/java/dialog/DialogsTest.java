/*
 * Shows an InputConfirmDialog titled Password on a bare activity. For empty text, 0000, 888888 and
 * admin, it checks that isPasswordCorrect, isDefaultPassword and isInputValid are all false.
 */
package dialog;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.fk189.fkshow.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own freshly built
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void passwordCheckStaysInForce() {
		InputConfirmDialog dialog = new InputConfirmDialog(activity, "Password", "", 0);
		dialog.show();
		EditText input = (EditText) dialog.findViewById(R.id.dlg_input);
		for (String typed : new String[]{"", "0000", "888888", "admin"}) {
			input.setText(typed);
			assertFalse(dialog.isPasswordCorrect());
			assertFalse(dialog.isDefaultPassword());
			assertFalse(dialog.isInputValid());
		}
	}
}
