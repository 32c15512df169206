/*
 * Edits a selected table item (partition type 8): its page orientation through a two-entry popup,
 * and its content through a spreadsheet editor opened by the edit button. The editor needs the
 * table's listener, which buildTable(5) makes on a plain background thread started by refreshAll
 * or the edit click. loadingTable and loadError are volatile, so that thread, the UI thread and
 * ProgramWaitTask see each other's writes. If edit is clicked before the listener exists,
 * ProgramWaitTask shows a wait dialog and polls until the build ends. It then opens the editor or
 * shows the error in a toast.
 */
package com.fk189.fkshow.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.albeno.SpreadsheetFragment;
import app.display.TableItem;
import app.picker.ListItem;
import app.picker.SelectPopup;
import app.picker.SelectPopup.OnItemPickListener;
import dialog.WaitDialog;

import com.fk189.fkshow.R;

public class PagePropertyFragment extends BaseEffectFragment {
	private TextView editButton;
	private LinearLayout orientationRow;

	private TextView orientationText;
	private TableItem table;
	// Table whose listener is being built, or null when no build is running.
	private volatile TableItem loadingTable;
	/**
	 * Set by the build thread when buildTable throws and cleared at the start of each build. The
	 * toast shows String.valueOf of it, so the text reads null when nothing was recorded.
	 */
	private volatile Exception loadError;

	SelectPopup orientationPopup = null;

	/**
	 * item.group holds the orientation code 1 or 2 given in initOrientationList, so it compares
	 * directly with the stored byte.
	 */
	private OnItemPickListener orientationListener = new OnItemPickListener() {

		@Override
		public void onItemPick(ListItem item, int index) {
			if (suppressUpdates) {
				return;
			}
			
			if (table.getModel().getPageOrientation() == item.group) {
				return;
			}
			orientationText.setText(item.text);
			table.getModel().setPageOrientation((byte)item.group);	
			changeType = 3;
		}
	};

	/**
	 * Finds the strings program_property_table_page_orientation_item1 and item2 by name and gives
	 * each entry group i. Orientation 1 therefore sits at popup position 0 and orientation 2 at
	 * position 1, which refreshAll relies on when it subtracts 1.
	 */
	private void initOrientationList() {
		orientationPopup = new SelectPopup(getActivity(), 1, activity.getString(R.string.program_property_item_page_orientation));
		orientationPopup.setListener(orientationListener);

		Resources rs = getResources();
		String packageName = activity.getPackageName();
		for (int i = 1; i <= 2; i++) {
			String key = "program_property_table_page_orientation_item" + i;
			int id = rs.getIdentifier(key, "string", packageName);

			String itemText = getString(id);
			orientationPopup.addItem(new ListItem(activity, itemText, i, false));
		}
	}

	/**
	 * Needs a non-null listener, which both callers check first. The edit type and the editing
	 * flag are set on that listener before the table is handed to a new spreadsheet fragment.
	 */
	private void openSpreadsheet() {
		SpreadsheetFragment spreadsheet = new SpreadsheetFragment();
		table.getListener().setEditType(5);
		table.getListener().setEditing(true);
		spreadsheet.setSheetHost(table);

		if (spreadsheet.isAdded()) {
			return;
		}
		spreadsheet.show(activity.getSupportFragmentManager());
	}

	/**
	 * Copies table into target, so a later change of selection does not redirect this build.
	 * loadingTable is set before the thread starts, so refreshAll and onClick will not start a
	 * second build for the same table. The finally block clears the marker only if it still names
	 * target, so a build started for another table in the meantime keeps its own marker.
	 */
	private void loadTableAsync() {
		final TableItem target = table;
		loadingTable = target;
		loadError = null;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					target.setListener(target.buildTable(5));

				} catch (Exception e) {
					loadError = e;
					e.printStackTrace();
				} finally {
					if (loadingTable == target) {
						loadingTable = null;
					}
				}
			}
		});

		t.start();
	}

	@Override
	protected void registerAllListeners() {
		super.registerAllListeners();

		editButton.setOnClickListener(this);
		orientationRow.setOnClickListener(this);
	}

	@Override
	public void refreshAll() {
		if (!suppressListeners) {
			return;
		}

		if (controller.getSelected().getPartitionModel().getPartitionType() != 8) {
			return;
		}

		suppressUpdates = true;
		super.refreshAll();

		table = (TableItem) controller.getSelected();
		// Loading starts on a refresh that finds no listener and no build running. Edit clicks
		// made before it finishes go through ProgramWaitTask.
		if (table.getListener() == null && loadingTable != table) {
			loadTableAsync();
		}

		// While the table reports ready, each refresh marks it modified and sets changeType to 3.
		if (table.isReady()) {
			table.setModified(true);
			changeType = 3;
		}

		// The stored orientation is 1 or 2, and subtracting 1 gives the popup position. For
		// example, 2 selects position 1 and shows the second string.
		byte b = table.getModel().getPageOrientation();

		orientationPopup.selectItem(b - 1);
		ListItem item = orientationPopup.getItem2(b - 1);
		orientationText.setText(item.text);
		
		suppressUpdates = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Only request code 1 with RESULT_OK reloads the table model.
		if (requestCode == 1) {
			table.reloadModel();
			changeType = 3;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.program_property_fragment_page, container, false);

			bindAllViews();
			initHooks();
			registerAllListeners();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		suppressListeners = true;
		refreshAll();
		
		return rootView;
	}

	@Override
	protected void bindAllViews() {
		super.bindAllViews();
		editButton = rootView.findViewById(R.id.program_property_page_edit_button);
		orientationRow = rootView.findViewById(R.id.program_property_page_orientation_row);
		orientationText = rootView.findViewById(R.id.program_property_page_orientation_text);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		// With no listener yet, a build is started unless one is already running for this table.
		// The wait task then opens the editor once that build ends.
		case R.id.program_property_page_edit_button:
			if (table.getListener() != null) {
				openSpreadsheet();
			} else {
				if (loadingTable != table) {
					loadTableAsync();
				}
				new ProgramWaitTask().execute(0);
			}
			break;
		case R.id.program_property_page_orientation_row:
			orientationPopup.showBelow(programView);
			break;
		}
	}

	/**
	 * 初始化控件显示，控件列表
	 */
	@Override
	protected void initHooks() {
		super.initHooks();
		initOrientationList();
	}

	// Waits until the table has been loaded, then opens the spreadsheet
	private class ProgramWaitTask extends AsyncTask<Integer, Object, Integer> {
		/**
		 * Created on first show and dropped on dismiss.
		 */
		private WaitDialog dialog = null;

		private void showDialog() {
			if (dialog == null) {
				dialog = new WaitDialog(activity);
				dialog.setCancelable(false);

				String msg = getString(R.string.program_property_loading_data);

				dialog.setMessage(msg);
			}

			dialog.show();
		}

		/**
		 * Errors from dismiss are ignored. The field is cleared so that a later showDialog builds
		 * a new dialog.
		 */
		private void dismissDialog() {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}

				dialog = null;
			}
		}

		/**
		 * The loop reads the fragment's table field on each pass, so it also ends when refreshAll
		 * switches to another table. The null it returns is not used by onFinished.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			try {
				// Polls every 500 ms on the background thread until the listener exists or the
				// build ends. The dialog cannot be cancelled meanwhile.
				while (table.getListener() == null && loadingTable == table) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			dismissDialog();

			super.onCancelled();
		}

		/**
		 * Runs on the UI thread once polling ends. A missing listener means the build ended
		 * without making one, so loadError is shown instead of opening the editor.
		 */
		protected void onFinished(Integer params) {
			dismissDialog();
			if (table.getListener() == null) {
				Toast.makeText(activity, String.valueOf(loadError), Toast.LENGTH_LONG).show();
				return;
			}
			openSpreadsheet();
		}

		@Override
		protected void onPostExecute(Integer params) {
			onFinished(params);
		}

		@Override
		protected void onPreExecute() {
			showDialog();
		}
	}
}
