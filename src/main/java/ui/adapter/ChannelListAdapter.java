/*
 * Backs an expandable list whose groups are the displays in a DisplayListManager and whose
 * children are each display's programs. Row views carry delete, rename and move buttons, shown
 * only when the display or partition allows them, plus checkboxes that make one display the
 * selected one and toggle its programs. Selection changes are written to the database inside a
 * transaction and mirrored in a saved "displayID,programID" string read and written through
 * FileUtils. Deletes and renames first change the in-memory objects behind a confirm or input
 * dialog, then an ApplyChangeTask persists them in the background and posts to refreshHandler,
 * which redraws the list. The mode setters switch the auto, secondary and tertiary flags together
 * on every display and partition.
 */
package ui.adapter;

import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.ProgramManager;
import app.db.DatabaseManager;
import app.util.ActivityUtils;
import app.util.FileUtils;
import app.util.StringUtils;
import dialog.ConfirmDialog;
import dialog.InputDialog;
import dialog.WaitDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import com.fk189.fkshow.R;

public class ChannelListAdapter extends BaseExpandableListAdapter {

	/**
	 * Every group and child lookup indexes store.getDisplays() directly, so list positions follow
	 * that list's current order.
	 */
	private DisplayListManager store = null;
	private Context context;
	LayoutInflater inflater;
	/**
	 * Non-null while a delete confirmation is open; both confirm methods return early while it is
	 * set, and every button and cancel path resets it to null, so at most one confirmation is open
	 * at a time.
	 */
	private ConfirmDialog confirmDialog = null; 
	/**
	 * Same one-at-a-time guard for the rename dialogs, shared by display and program renames.
	 */
	private InputDialog renameDialog = null; 
	private boolean keepSelection= false;
	

	/**
	 * Calls store.ensureSelection() before the first refresh, so the first binding sees the
	 * selection state the store leaves.
	 */
	public ChannelListAdapter(Context ctx, DisplayListManager set,Boolean _keepSelection) {
		context=ctx;
		store = set;
		keepSelection=_keepSelection;
		inflater = LayoutInflater.from(ctx);
		store.ensureSelection();
		notifyDataSetChanged();
	}

	/**
	 * Builds "cardName   colour   width X height", for example "... 64 X 32" for a 64 by 32 panel.
	 */
	private void showSummary(TextView tv, ProgramManager group) {
		byte clr = group.getDisplayConfig().getSettings().getColorType();
		String clrTxt = "";
		// Only the codes 1, 2 and 4 have their own text; any other value, for example 3, is shown
		// with the mono text.
		switch (clr) {
			case 1:
				clrTxt = context.getString(R.string.color_mono);
				break;
			case 2:
				clrTxt = context.getString(R.string.color_red_green);
				break;
			case 4:
				clrTxt = context.getString(R.string.color_multi);
				break;
			default:
				clrTxt = context.getString(R.string.color_mono);
				break;
		}
		tv.setText(group.getCardInfo().getCardName() + "   " + clrTxt + "   "
				+  group.getDisplayConfig().getSettings().getWidth()
				+ " X " + group.getDisplayConfig().getSettings().getHeight());
	}

	/**
	 * Runs on the ApplyChangeTask background thread. Each action code persists a change that was
	 * already made in memory: 1 deletes a display, 2 deletes a program, 3 saves a display rename
	 * and 4 saves a program rename. Each case then sends a what=1 message, so the redraw happens
	 * on the handler's thread and not on the background thread.
	 */
	private void runAction(int action, ProgramManager group, PartitionManager item) {
		switch (action) {
			case 1:
				// The dialog removed the display from the list. If the saved selection
				// names this display, the whole selection string is cleared.
				group.deleteDisplay();
				String selectedCard= FileUtils.readSimple(context);
				if(!StringUtils.isEmpty(selectedCard)){
					// The saved string has the form "displayID,programID", and only the display
					// part is compared here; for example "123,456" is cleared to "" when display
					// 123 is deleted.
					String distCard=selectedCard.split(",")[0];
					boolean removeNeeded=group.getDisplayConfig().getSettings().getDisplayID().equals(distCard);
					if(removeNeeded){
						FileUtils.saveSimple(context,"");
					}
				}
			{
				// The braces only give this message its own scope so the name m can be reused in
				// case 3.
				Message m = new Message();
				m.what = 1;
				refreshHandler.sendMessage(m);
			}
			break;
			case 2:
				item.deleteProgram();
				String selected= FileUtils.readSimple(context);
				if(!StringUtils.isEmpty(selected)){
					// Strings written by this class are either empty, which is skipped above, or
					// contain a comma, so index 1 exists for them.
					String[] arr=selected.split(",");
					String selectedDisplay=arr[0];
					String selectedProgram=arr[1];
					boolean removeNeeded=group.getDisplayConfig().getSettings().getDisplayID().equals(selectedDisplay)
							&&item.getScreen().getProgram().getProgramID().equals(selectedProgram);
					if(removeNeeded){
						// Keeps the display and marks "no program" with -1; for example "123,456"
						// becomes "123,-1" when program 456 is deleted.
						FileUtils.saveSimple(context,selectedDisplay+ "," + "-1"   );
					}
				}
				{
					Message m = new Message();
					m.what = 1;
					refreshHandler.sendMessage(m);
				}

			break;
			case 3: // rename group
				// renameGroupDialog has already put the new name into the settings, so saving the
				// config stores it.
				group.saveDisplayConfig();
				Message m = new Message();
				m.what = 1;
				refreshHandler.sendMessage(m);
			break;
			case 4: // rename item
				// renameItemDialog has already set the new partition name, so persisting the
				// screen stores it.
				item.persistScreen();
				Message m1 = new Message();
				m1.what = 1;
				refreshHandler.sendMessage(m1);
			break;
			default:
		}
	}

	/**
	 * The caller's group stays selected, and each of its items takes its checked state back from
	 * its program's stored selected flag. Every other display is deselected and all of its items
	 * are unchecked. Groups are compared by reference, not by equals.
	 */
	private void selectGroupExclusively(ProgramManager group) {
		group.getDisplayConfig().getSettings().setSelected(true);
		for (PartitionManager itm : group.getPrograms()) {
			itm.getScreen().setChecked(itm.getScreen().getProgram().getSelected());
		}
		for (ProgramManager gr1 : store.getDisplays()) {
			if (group != gr1) {
				gr1.getDisplayConfig().getSettings().setSelected(false);
				for (PartitionManager itm1 : gr1.getPrograms()) {
					itm1.getScreen().setChecked(false);
				}
			}
		}
	}
	
	public void resetModes()
	{
		// A null or empty list returns early without a redraw.
		if(store.getDisplays()==null||store.getDisplays().size()==0){
			return ;
		}
		for (ProgramManager group : store.getDisplays()) {
			// Clears all three mode flags on each display config and on each of its partitions.
			group.getDisplayConfig().setAutoMode(false);
			group.getDisplayConfig().setSecondaryMode(false);
			group.getDisplayConfig().setTertiaryMode(false);
			for (PartitionManager item : group.getPrograms()) {
				item.getScreen().setAutoMode(false);
				item.getScreen().setSecondaryMode(false);
				item.getScreen().setTertiaryMode(false);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setSecondaryMode()
	{
		// Each mode setter clears the other two flags before setting its own, so afterwards
		// exactly one of the three is true on every display and partition.
		if(store.getDisplays()==null||store.getDisplays().size()==0){
			return ;
		}
		for (ProgramManager group : store.getDisplays()) {
			group.getDisplayConfig().setAutoMode(false);
			group.getDisplayConfig().setTertiaryMode(false);
			group.getDisplayConfig().setSecondaryMode(true);
			for (PartitionManager item : group.getPrograms()) {
				item.getScreen().setAutoMode(false);
				item.getScreen().setTertiaryMode(false);
				item.getScreen().setSecondaryMode(true);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setTertiaryMode()
	{
		if(store.getDisplays()==null||store.getDisplays().size()==0){
			return ;
		}
		for (ProgramManager group : store.getDisplays()) {
			group.getDisplayConfig().setAutoMode(false);
			group.getDisplayConfig().setSecondaryMode(false);
			group.getDisplayConfig().setTertiaryMode(true);
			for (PartitionManager item : group.getPrograms()) {
				item.getScreen().setAutoMode(false);
				item.getScreen().setSecondaryMode(false);
				item.getScreen().setTertiaryMode(true);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setAutoMode()
	{
		if(store.getDisplays()==null||store.getDisplays().size()==0){
			return ;
		}
		for (ProgramManager group : store.getDisplays()) {
			group.getDisplayConfig().setSecondaryMode(false);
			group.getDisplayConfig().setTertiaryMode(false);
			group.getDisplayConfig().setAutoMode(true);
			for (PartitionManager item : group.getPrograms()) {
				item.getScreen().setSecondaryMode(false);
				item.getScreen().setTertiaryMode(false);
				item.getScreen().setAutoMode(true);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Clears the selection of all displays and their partitions.
	 */
	public void deselectAll() {
		// Changes flags only and does not redraw; addGroup calls notifyDataSetChanged itself
		// afterwards.
		for (ProgramManager grp : store.getDisplays()) {
			grp.getDisplayConfig().getSettings().setSelected(false);
			for (PartitionManager item : grp.getPrograms()) {
				item.getScreen().setChecked(false);
			}
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Passes direction code 2 here and 1 in moveGroupUp, along with the position plus one; for
	 * example, the group at index 0 is passed as 1. How these two values are read is up to
	 * moveItem and moveProgram.
	 */
	public void moveGroupDown(ProgramManager gr, int gIndex) {
		store.moveItem(gr, 2, gIndex + 1);
		notifyDataSetChanged();
	}

	public void moveItemDown(ProgramManager gr, PartitionManager itm, int iIndex) {
		gr.moveProgram(itm, 2, iIndex + 1);
		notifyDataSetChanged();
	}

	public void moveGroupUp(ProgramManager gr, int gIndex) {
		store.moveItem(gr, 1, gIndex + 1);
		notifyDataSetChanged();
	}

	public void moveItemUp(ProgramManager gr, PartitionManager itm, int iIndex) {
		gr.moveProgram(itm, 1, iIndex + 1);
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		ProgramManager grp = store.getDisplays().get(groupPosition);
		return grp.getPrograms().get(childPosition);
	}

	/**
	 * Ids are plain positions; hasStableIds returns false, so the list view does not rely on them
	 * staying the same across changes.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout is inflated with no parent.
			convertView = inflater.inflate(R.layout.card_item_layout, null);
		}
		final PartitionManager item = (PartitionManager) getChild(groupPosition, childPosition);
		final ProgramManager group = store.getDisplays().get(groupPosition);
		TextView tvItemTxt = (TextView) convertView.findViewById(R.id.tvItemText);
		CheckBox cbItemChecked = (CheckBox) convertView.findViewById(R.id.cbChecked);
		ImageView btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);
		ImageView btnRename = (ImageView) convertView.findViewById(R.id.btnRename);
		ImageView btnUp = (ImageView) convertView.findViewById(R.id.btnItemUp);
		ImageView btnDown = (ImageView) convertView.findViewById(R.id.btnItemDown);

		// The group position is tagged under the tvItemText key and the child position under the
		// btnDelete key; group rows tag -1 there, so a tag reader can tell group rows from child
		// rows.
		convertView.setTag(R.id.tvItemText, groupPosition);
		convertView.setTag(R.id.btnDelete, childPosition);
		// Recycled views may come from a row whose buttons were visible, so all four are hidden
		// first and shown again only when the partition allows the action.
		btnDelete.setVisibility(View.GONE);
		btnRename.setVisibility(View.GONE);
		btnUp.setVisibility(View.GONE);
		btnDown.setVisibility(View.GONE);

		if (item.getScreen().canDelete()) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteItem(group, item);
				}
			});
		}
		if (item.getScreen().canRename()) {
			btnRename.setVisibility(View.VISIBLE);
			btnRename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					renameItemDialog(group, item);
				}
			});
		}
		if (item.getScreen().canMove()) {
			btnUp.setVisibility(View.VISIBLE);
			btnDown.setVisibility(View.VISIBLE);
			btnUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// childPosition is captured when the row is bound; each move ends in
					// notifyDataSetChanged, which rebinds the rows so the listeners get current
					// positions.
					moveItemUp(group, item, childPosition);
				}
			});
			btnDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveItemDown(group, item, childPosition);
				}
			});
		}

		tvItemTxt.setText(item.getScreen().getProgram().getPartitionName());
		// An item's checkbox shows its own state only while its display is the selected one; under
		// any other display it always shows unchecked.
		if (group.getDisplayConfig().getSettings().getSelected()) {
			cbItemChecked.setChecked(item.getScreen().isChecked());
		} else {
			cbItemChecked.setChecked(false);
		}
		cbItemChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are passed as ClickSource.Checkbox, which makes toggleItemSelect flip the
				// item when its display is already selected.
				toggleItemSelect(item, group, ClickSource.Checkbox);
			}
		});

		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		ProgramManager grp = store.getDisplays().get(groupPosition);
		return grp.getPrograms().size();

	}

	public Object getGroup(int groupPosition) {
		return store.getDisplays().get(groupPosition);
	}

	public int getGroupCount() {
		return store.getDisplays().size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		View view = null;
		final ProgramManager group = (ProgramManager) getGroup(groupPosition);

		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.card_title_layout, null);
		}

		TextView txtTitle = (TextView) view.findViewById(R.id.tvItemText);
		TextView programSize = (TextView) view.findViewById(R.id.tvProgramInfo);
		CheckBox cbItemChecked = (CheckBox) view.findViewById(R.id.cbGroupChecked);
		ImageView btnDelete = (ImageView) view.findViewById(R.id.btnDelete);
		ImageView btnRename = (ImageView) view.findViewById(R.id.btnRename);
		ImageView btnUp = (ImageView) view.findViewById(R.id.btnItemUp);
		ImageView btnDown = (ImageView) view.findViewById(R.id.btnItemDown);

		view.setTag(R.id.tvItemText, groupPosition);
		// -1 under the btnDelete key marks this as a group row, unlike child rows, which store
		// their child position there.
		view.setTag(R.id.btnDelete, -1);
		// Hidden first for the same reason as in getChildView: a recycled header could still carry
		// buttons from another display.
		btnDelete.setVisibility(View.GONE);
		btnRename.setVisibility(View.GONE);
		btnUp.setVisibility(View.GONE);
		btnDown.setVisibility(View.GONE);

		if (group.getDisplayConfig().canDelete()) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteGroup(group);
				}
			});
		}
		if (group.getDisplayConfig().canRename()) {
			btnRename.setVisibility(View.VISIBLE);
			btnRename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					renameGroupDialog(group);
				}
			});
		}
		if (group.getDisplayConfig().canMove()) {
			btnUp.setVisibility(View.VISIBLE);
			btnDown.setVisibility(View.VISIBLE);
			btnUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveGroupUp(group, groupPosition);
				}
			});
			btnDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveGroupDown(group, groupPosition);
				}
			});
		}
		String displayName=group.getDisplayConfig().getSettings()
				.getDisplayName();
		// A false WiFi select mode shows "name - <auto text>"; true shows "name - <fixed
		// text>:<card IP>".
		if(!group.getDisplayConfig().getSettings().getWiFiSelectMode()){
			txtTitle.setText(displayName + " - "+ context.getString(R.string.wiFiSelectAuto));
		}else{
			txtTitle.setText(displayName +" - "+
					context.getString(R.string.wiFiSelectFix)  + 
				":"+ group.getDisplayConfig().getSettings().getWiFiFixedCardIP() 	);
		}
		
		
		showSummary(programSize, group);
		cbItemChecked.setChecked(group.getDisplayConfig().getSettings().getSelected());
		cbItemChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox's own toggle is replaced by the state rebuilt in toggleGroupSelect,
				// which never deselects a display that is already selected.
				toggleGroupSelect(group);
			}
		});
		return view;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// /////////////// Custom Functions ///////////////////////////////////////////
	public void addGroup(ExpandableListView lv) {
		// The id is the current time in milliseconds, and the default name gets its last three
		// digits; an id ending in ...4567 gives the default text plus "567".
		String id = "" + System.currentTimeMillis();
		String txt = context.getString(R.string.groupDefaultText) + id.substring(id.length() - 3);
		// Clears every selection first, so the new display starts with nothing selected in memory.
		deselectAll();
		store.addDisplay(id, txt);
		notifyDataSetChanged();
		lv.expandGroup(getGroupCount() - 1); // Now its last element
		// Scrolls to the last flat row after expanding the new group.
		lv.smoothScrollToPosition(lv.getCount() - 1);
	}

	public void addItem(ExpandableListView lv) {
		// A program can only be added to the selected display; with none selected the user sees a
		// toast and nothing changes.
		ProgramManager grToAdd = findSelectedGroup();
		if (grToAdd == null) {
			ActivityUtils.showLongToast(context, context.getString(R.string.plsSelectColor));
			return;
		}
		// A display holding 255 programs refuses another; 254 still accepts one more.
		if (grToAdd.getPrograms().size() >= 255) {
			ActivityUtils.showLongToast(context, context.getString(R.string.maxProgramExceed));
			return;
		}
		String id = "" + System.currentTimeMillis();
		PartitionManager prg=grToAdd.addProgram(id, context.getString(R.string.programDefaultText)
				+ id.substring(id.length() - 3));
		// The new program starts in subtitle mode with one partition created from type 1, whose
		// start row is set before the renderer is refreshed.
		prg.subtitleMode=true;
		PartitionRenderer sc=prg.createPartition((byte) 1);
		sc.setStartRow(65535);
		sc.refresh();
		notifyDataSetChanged();
		scrollToLastSelected(lv);
	}

	/**
	 * Counts one row for each display and one for each of its programs, whether or not a group is
	 * expanded, and stops after the first selected display. For example, with displays of 2 and 3
	 * programs where the second is selected, the count is 1+2+1+3 = 7.
	 */
	public int countVisibleRows() {
		int res = 0;
		for (ProgramManager grp : store.getDisplays()) {
			res++;
			res += grp.getPrograms().size();
			if (grp.getDisplayConfig().getSettings().getSelected()) {
				break;
			}
		}
		return res;
	}

	public boolean isItemEnabled(PartitionManager itm) {
		// Opens the shared database only long enough to load this program's partitions into it,
		// then releases it. The answer comes from isBasicLayout on the freshly loaded data, and
		// the reload stays on the item as a side effect.
		DatabaseManager db = DatabaseManager.getInstance();
		db.init(context);
		itm.loadPartitions(db.getDatabase());
		db.release();
		return itm.isBasicLayout();
	}

	public void confirmDeleteGroup(final ProgramManager gr) {
		if (confirmDialog != null) {
			return;
		}
		// The dialog is shown before its listeners are set.
		confirmDialog = new ConfirmDialog(context, context.getString(R.string.delete_group_q));
		confirmDialog.show();
		confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The display is removed from the list and the list redrawn before the task runs,
				// so the row disappears at once; action 1 then deletes it from storage and redraws
				// again.
				ApplyChangeTask t = new ApplyChangeTask();
				t.message = context.getString(R.string.msg_wait_a_moment);
				t.setGroup(gr);
				store.getDisplays().remove(gr);
				notifyDataSetChanged();
				t.execute(new Integer[]{1});
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
		confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
		confirmDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
			@Override
			public void onCancel() {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
	}

	public void confirmDeleteItem(final ProgramManager gr, final PartitionManager itm) {
		if (confirmDialog != null) {
			return;
		}
		confirmDialog = new ConfirmDialog(context, context.getString(R.string.delete_item_q));
		confirmDialog.show();
		confirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// As for displays: the program leaves its display's list first, and action 2
				// deletes it from storage and fixes the saved selection.
				ApplyChangeTask t = new ApplyChangeTask();
				t.message = context.getString(R.string.msg_wait_a_moment);
				t.setGroup(gr);
				t.setItem(itm);
				gr.getPrograms().remove(itm);
				notifyDataSetChanged();
				t.execute(new Integer[]{2});
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
		confirmDialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
		confirmDialog.setCancelListener(new ConfirmDialog.DialogCancelListener() {
			@Override
			public void onCancel() {
				confirmDialog.dismiss();
				confirmDialog = null;
			}
		});
	}

	/**
	 * The name is checked before anything changes. An empty name or one over 100 characters shows
	 * a toast and returns without dismissing, so the user can correct it; 100 characters are
	 * accepted and 101 are not. A valid name is set in memory, and action 3 saves it.
	 */
	public void renameGroupDialog(final ProgramManager gr) {
		if (renameDialog != null) {
			return;
		}
		renameDialog = new InputDialog(context, context.getString(R.string.inputLedNameHint));
		renameDialog.show();
		renameDialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String txt = renameDialog.getText();
				if (txt.isEmpty()) {
					ActivityUtils.showLongToast(context, context.getString(R.string.emptyRenameGroupWarning));
					return;
				}
				if (txt.length() > 100) {
					ActivityUtils.showLongToast(context, context.getString(R.string.groupNameTooLongWarning));
					return;
				}
				ApplyChangeTask t = new ApplyChangeTask();
				t.message = context.getString(R.string.msg_saving_changes);
				gr.getDisplayConfig().getSettings().setDisplayName(txt);
				t.setGroup(gr);
				t.execute(new Integer[]{3});
				renameDialog.dismiss();
				renameDialog = null;
			}
		});
		renameDialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				renameDialog.dismiss();
				renameDialog = null;
			}
		});
		renameDialog.setCancelListener(new InputDialog.InputDismissListener() {
			@Override
			public void onCancel() {
				renameDialog.dismiss();
				renameDialog = null;

			}
		});
	}

	/**
	 * Same checks and flow as the display rename, but for the partition name, saved through action
	 * 4.
	 */
	public void renameItemDialog(final ProgramManager gr, final PartitionManager itm) {
		if (renameDialog != null) {
			return;
		}
		renameDialog = new InputDialog(context, context.getString(R.string.programNameHint));
		renameDialog.show();
		renameDialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String txt = renameDialog.getText();
				if (txt.isEmpty()) {
					ActivityUtils.showLongToast(context, context.getString(R.string.programNameNeeded));
					return;
				}
				if (txt.length() > 100) {
					ActivityUtils.showLongToast(context, context.getString(R.string.programNameTooBigWarning));
					return;
				}
				ApplyChangeTask t = new ApplyChangeTask();
				t.message = context.getString(R.string.msg_saving_changes);
				t.setGroup(gr);
				itm.getScreen().getProgram().setPartitionName(txt);
				t.setItem(itm);
				t.execute(new Integer[]{4});
				renameDialog.dismiss();
				renameDialog = null;
			}
		});
		renameDialog.setNegativeListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				renameDialog.dismiss();
				renameDialog = null;
			}
		});
		renameDialog.setCancelListener(new InputDialog.InputDismissListener() {
			@Override
			public void onCancel() {
				renameDialog.dismiss();
				renameDialog = null;
			}
		});
	}

	/**
	 * Returns the first display whose settings are selected, or null when none is.
	 */
	public ProgramManager findSelectedGroup() {
		ProgramManager res = null;
		for (ProgramManager g : store.getDisplays()) {
			if (g.getDisplayConfig().getSettings().getSelected()) {
				res = g;
				break;
			}
		}
		return res;
	}

	public void disableSelection() {
		// Reloads the store with false and then redraws the list.
		store.reload(false);
		notifyDataSetChanged();
	}

	public void scrollToLastSelected(ExpandableListView lv) {
		int cnt = countVisibleRows();
		if (cnt > 0) {
			// countVisibleRows gives a count, so one is taken off to get the zero-based index;
			// with the count of 7 from the example above the list scrolls to row 6.
			lv.smoothScrollToPosition(cnt - 1); // need index here
		}
	}

	/**
	 * Tells toggleItemSelect whether the click came from the checkbox, which flips the item, or
	 * from the row content, which only checks it.
	 */
	public enum ClickSource {
		Checkbox(0), Content(1), ;

		final int value;

		ClickSource(int newValue) {
			value = newValue;
		}
	}

	/**
	 * Works inside a database transaction. Clicking a display that is already selected leaves it
	 * selected. Otherwise it becomes the only selected display in memory, all stored selections
	 * are cleared and this one is marked. The saved string is then rewritten only when it is empty
	 * or names another display. It gets the first program that passes isItemEnabled, or -1 when no
	 * program passes. For example, saved "A,5", a click on display B, and programs p1 (not basic)
	 * then p2 (basic) give "B,<p2 id>".
	 */
	public void toggleGroupSelect(ProgramManager group) {

		DatabaseManager db=null;
		try {
			db=DatabaseManager.getInstance();
			db.init(context);
			db.beginTransaction();
			if (group.getDisplayConfig().getSettings().getSelected()) {
				group.getDisplayConfig().getSettings().setSelected(true);
			} else {
				selectGroupExclusively(group);
				store.clearSelected(db.getDatabase());
				group.getDisplayConfig().markSelected(db.getDatabase());
			}
			// Marked successful before the saved string is touched, so the flag is already set
			// even if that later part throws.
			db.setTransactionSuccessful();
			// 提取被选择的显示端
			PartitionManager selected=null;
			String selectedCard= FileUtils.readSimple(context);
			if(StringUtils.isEmpty(selectedCard)||!group.getDisplayConfig().getSettings().getDisplayID().equals(selectedCard.split(",")[0])
					){
				for(int i=0;i<group.getPrograms().size();i++){
					if(isItemEnabled(group.getPrograms().get(i))){
						selected=group.getPrograms().get(i);
						break;
					}
				}
				if(selected==null){
					// 切换到了没有节目的显示器的上
					FileUtils.saveSimple(context,group.getDisplayConfig().getSettings().getDisplayID() + ","
		        		+ "-1"     );
				}else{
					// 切换到了不同的有节目的显示器的上
					FileUtils.saveSimple(context,group.getDisplayConfig().getSettings().getDisplayID() + ","
			        		+ selected.getScreen().getProgram().getProgramID()    );
				}
			}
			notifyDataSetChanged();
		}catch(Exception e){
			// errors are ignored; the transaction is closed in finally
		}finally{
			// The transaction is ended and the database released only if getInstance returned, so
			// db is null when that call itself fails.
			if(db!=null){
				db.endTransaction();
				db.release();
			}
		}
		
		
	}

	/**
	 * When the display is not selected yet, it becomes the only selected display and the item is
	 * checked, whatever the click source. When it is selected, a checkbox click flips the item and
	 * a content click only checks it. The checked state is then copied into the program's selected
	 * flag and written, together with the display's re-create flag, in one transaction.
	 */
	public void toggleItemSelect(final PartitionManager item, final ProgramManager group, ClickSource clickSource) {
		DatabaseManager db=null;
		try{
			db=DatabaseManager.getInstance();
			db.init(context);
			db.beginTransaction();
			if (!group.getDisplayConfig().getSettings().getSelected()) {
				selectGroupExclusively(group);
				store.clearSelected(db.getDatabase());
				group.getDisplayConfig().markSelected(db.getDatabase());
				item.getScreen().setChecked(true);

			} else if (clickSource == ClickSource.Checkbox) {
				item.getScreen().setChecked(!item.getScreen().isChecked());
			}else{
				item.getScreen().setChecked(true);
			}

			group.getDisplayConfig().getSettings().setReCreate(true);
			group.getDisplayConfig().updateReCreate(db.getDatabase());
			item.getScreen().getProgram().setSelected(item.getScreen().isChecked());
			item.getScreen().updateInDatabase(db.getDatabase());
			db.setTransactionSuccessful();
			
			// A selected program is saved as "display,programID" if isItemEnabled accepts it, and
			// as "display,-1" if not. A deselected program clears only the program part, and only
			// when the saved string names both this display and this program.
			if(item.getScreen().getProgram().getSelected()){
				if(isItemEnabled(item)){
					FileUtils.saveSimple(context,group.getDisplayConfig().getSettings().getDisplayID() + ","
			        		+ item.getScreen().getProgram().getProgramID()    );
				}else{
					FileUtils.saveSimple(context,group.getDisplayConfig().getSettings().getDisplayID() + ","
			        		+ "-1"    );
				}
				
			}else{
				String selectedCard= FileUtils.readSimple(context);
				if(!StringUtils.isEmpty(selectedCard)){
					String[] arr=selectedCard.split(",");
					String curCardID=arr[0];
					String curProgramID=arr[1];
					if(group.getDisplayConfig().getSettings().getDisplayID().equals(curCardID))
					{
						if(item.getScreen().getProgram().getProgramID().equals(curProgramID)){
							FileUtils.saveSimple(context,group.getDisplayConfig().getSettings().getDisplayID() + ","
					        		+ "-1" );
						}
					}
				}
			}
			
			notifyDataSetChanged();
		}catch(Exception e){
			// errors are ignored; the transaction is closed in finally
		}finally{
			if(db!=null){
				db.endTransaction();
				db.release();
			}
		}
		


	}

	/**
	 * The pre-execute step shows a non-cancelable wait dialog with message, the background step
	 * runs runAction for the action code given to execute, and the post-execute step dismisses the
	 * dialog.
	 */
	private class ApplyChangeTask extends AsyncTask {
		/**
		 * Read in onPreExecute when the dialog is built, so it has to be set before execute is
		 * called, as all callers do.
		 */
		public String message = "";
		ProgramManager group = null;
		PartitionManager item = null;
		private WaitDialog progress = null;

		private void showProgress() {
			// The dialog is built once per task; a later call only shows it again.
			if (progress == null) {
				progress = new WaitDialog(context);
				progress.setCancelable(false);
				context.getString(R.string.msg_wait_a_moment);
				progress.setMessage(message);
			}
			progress.show();
		}

		private void hideProgress() {
			if (progress != null) {
                // Any exception from dismiss is swallowed, and the field is cleared either way.
                try {
                    progress.dismiss();
                } catch (Exception ignored) {

                }
                progress = null;
			}
		}

		/**
		 * Exceptions from runAction are caught and printed, so the post-execute step still runs
		 * and takes the wait dialog down. The return value is always null, which onFinished
		 * receives.
		 */
		protected Integer runChange(Integer... params) {
			try {
				int action = params[0];
				ChannelListAdapter.this.runAction(action, group, item);
			} catch (Exception ff) {
				ff.printStackTrace();
			}
			return null;
		}

		protected void onFinished(Integer result) {
			hideProgress();
		}

		public void setGroup(ProgramManager group) {
			this.group = group;
		}

		public void setItem(PartitionManager item) {
			this.item = item;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Callers pass new Integer[]{code} to execute, so this array really is an Integer[]
			// and the cast holds.
			return runChange((Integer[]) objects);
		}

		@Override
		protected void onCancelled() {
			hideProgress();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onFinished((Integer) result);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, because
	 * this field is set during construction. Messages sent from the background runAction are
	 * handled there, and each one redraws whatever its what value.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refresh();
		}
	};
	
}
