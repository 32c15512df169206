package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.picker.ListItem;
import com.fk189.fkshow.R;
import com.fk189.fkshow.model.SelectorItemModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void confirmDialogButtonsRunTheirListenersAndBackTellsTheCancelListener() {
		final int[] heard = new int[3];
		ConfirmDialog dialog = new ConfirmDialog(activity, "Delete?", ConfirmDialog.MODE_CONFIRM);
		dialog.show();
		dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				heard[0]++;
				assertEquals(ConfirmDialog.MODE_CONFIRM, ((ConfirmDialog) d).getResult());
			}
		});
		dialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				heard[1]++;
			}
		});
		dialog.setOnDialogCancelListener(new ConfirmDialog.DialogCancelListener() {
			@Override
			public void onDialogCancel() {
				heard[2]++;
			}
		});
		assertTrue(dialog.findViewById(R.id.dlg_positive).performClick());
		assertTrue(dialog.findViewById(R.id.dlg_negative).performClick());
		dialog.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(1, heard[0]);
		assertEquals(1, heard[1]);
		assertEquals(1, heard[2]);
		assertFalse(dialog.isShowing());

		ConfirmDialog message = new ConfirmDialog(activity, "Done", ConfirmDialog.TYPE_MESSAGE);
		assertEquals(View.GONE, message.findViewById(R.id.dlg_negative).getVisibility());
	}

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

	@Test
	public void listDialogsHandOnTheChoice() {
		final int[] which = {-1, -1};
		ArrayList<ListItem> choices = new ArrayList<>();
		choices.add(new ListItem(activity, "", 10, android.R.drawable.star_on, true));
		choices.add(new ListItem(activity, "", 9, android.R.drawable.star_off, false));
		ItemListDialog items = new ItemListDialog(activity, choices);
		items.show();
		items.setOnItemClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				which[0] = w;
			}
		});
		ListView list = (ListView) items.findViewById(R.id.dlg_list);
		list.performItemClick(null, 1, 1);
		assertEquals(9, which[0]);

		ArrayList<SelectorItemModel> sheets = new ArrayList<>();
		for (String name : new String[]{"Sheet1", "Sheet2"}) {
			SelectorItemModel item = new SelectorItemModel();
			item.setName(name);
			sheets.add(item);
		}
		SheetSelectDialog select = new SheetSelectDialog(activity, "Sheets", sheets);
		select.show();
		select.setItemListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				which[1] = w;
			}
		});
		((ListView) select.findViewById(R.id.dlg_list)).performItemClick(null, 1, 1);
		assertEquals(1, which[1]);
		assertFalse(sheets.get(0).getSelected());
		assertTrue(sheets.get(1).getSelected());
	}

	@Test
	public void scanDialogsPauseAndHandOnTheModuleName() {
		final List<String> heard = new ArrayList<>();
		ProgressDialog3 progress = new ProgressDialog3(activity);
		progress.setModeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				heard.add("mode " + which);
			}
		});
		progress.show();
		progress.findViewById(R.id.dlg_mode).performClick();
		assertTrue(progress.isPaused());
		progress.findViewById(R.id.dlg_mode).performClick();
		assertFalse(progress.isPaused());

		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		final AddModuleDialog add = new AddModuleDialog();
		add.setAddModuleListener(new AddModuleDialog.AddModuleListener() {
			@Override
			public void onConfirm(String name, String text) {
				heard.add(name + "/" + text);
				add.q1();
			}
		});
		add.y1(host.y(), "dialog");
		host.getFragmentManager().executePendingTransactions();
		assertTrue(add.T() && add.isShowing());
		((EditText) add.getDialog().findViewById(R.id.dlg_input)).setText("P10");
		((EditText) add.getDialog().findViewById(R.id.dlg_input2)).setText("outdoor");
		add.getDialog().findViewById(R.id.dlg_positive).performClick();
		host.getFragmentManager().executePendingTransactions();
		assertFalse(add.T());
		assertEquals(List.of("mode 1", "mode 0", "P10/outdoor"), heard);
	}

	public static class HostActivity extends app.base.HostActivity {
	}
}
