/*
 * Lists the holidays for one partition, with a checkbox for selection and delete and edit actions
 * for user-defined holidays. On construction and in setHolidays, each user holiday is marked
 * editable only if isNameFree finds no other nongli partition listing its name; isNameFree scans
 * every stored partition and loads the display data once. The checkbox keeps the selection within
 * three rules: at most 20 selected, at least one left selected, and no two selected with the same
 * type, month and day. Deletes and edits go through a NongliPartitionView built on an empty
 * NongliModel, and refusals are shown in a message dialog, one at a time.
 */
package ui.adapter;

import app.display.DisplayListManager;
import app.display.NongliPartitionView;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.ProgramManager;

import app.config.FeatureChecker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.model.NongliModel;

import dialog.ConfirmDialog;
import dialog.HolidayEditDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HolidayListAdapter extends BaseAdapter {
    private class HolidayViewHolder {
        TextView nameText;
        TextView dateText;
        CheckBox selectBox;
        ImageView deleteIcon;
        ImageView editIcon;
    }

    private Context context;
    /**
     * Raw list of HolidayModel items shared with the caller: getHolidays returns this same
     * reference, and deletions remove from it directly.
     */
    private List holidays;
    private LayoutInflater inflater;

    private String partitionId;
    private DisplayListManager dataStore = null;

    /**
     * Set after the first isNameFree call, so the display data is reloaded once per adapter. Later
     * calls, including those from setHolidays, scan that first snapshot.
     */
    private boolean loaded = false;

    private ConfirmDialog deleteDialog = null;
    private HolidayEditDialog editDialog = null;
    private ConfirmDialog messageDialog = null;

    public HolidayListAdapter(Context context, List holidays, String partitionId) {
        this.context = context;
        this.holidays = holidays;
        this.partitionId = partitionId;

        initInflater();

        dataStore = new DisplayListManager(context);
        checkEditable();
    }

    // false when a nongli partition other than this one shows the holiday name
    private boolean isNameFree(String name) {
        if (loaded == false) {
            dataStore.reload(true);
            loaded = true;
        }

        List<ProgramManager> displays = dataStore.getDisplays();
        for (ProgramManager program : displays) {
            Iterator iterator = program.getPrograms().iterator();
            while (iterator.hasNext()) {
                PartitionManager partitionManager = (PartitionManager) iterator.next();

                List<PartitionRenderer> plist = partitionManager.getPartitions();
                for (PartitionRenderer partition : plist) {
                    // Only partitions of type 9 are cast to NongliPartitionView and searched;
                    // other types are skipped.
                    if (partition.getPartitionModel().getPartitionType() == 9) {
                        NongliPartitionView view = (NongliPartitionView)partition;
                        NongliModel model = view.getNongliModel();

                        // Names are stored joined by ";". For example, with content "A;B" in
                        // partition "p2", the name "B" returns false when this adapter's
                        // partitionId is "p1", but a match in partition "p1" itself does not
                        // count.
                        String[] names = model.getHolidaysContent().split(";");
                        for (String holidayName : names) {
                            if (holidayName.equals(name)
                                    && !partition.getPartitionModel().getPartitionID().equals(partitionId)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Returns the first selected holiday with the same type, month and day as the given one, or
     * null. The checkbox handler calls it for an unselected holiday and then compares IDs, so an
     * entry that matches only itself is not a conflict.
     */
    private HolidayModel findSelected(HolidayModel holiday) {
        for (int i = 0; i < holidays.size(); i ++) {
            HolidayModel h = (HolidayModel)holidays.get(i);
            if (h.getSelected() && holiday.getType() == h.getType() &&
                    holiday.getMonth() == h.getMonth() && holiday.getDay() == h.getDay()) {
                return h;
            }
        }

        return null;
    }

    /**
     * Linear count of the selected entries, recomputed on every checkbox click.
     */
    private int countSelected() {
        int n = 0;

        for (int i = 0; i < holidays.size(); i ++) {
            if (((HolidayModel)holidays.get(i)).getSelected()) {
                n ++;
            }
        }

        return n;
    }

    /**
     * Sets the editable flag only for user-defined holidays; other holidays keep the flag they
     * already carry. The first user holiday triggers the one-time display reload.
     */
    private void checkEditable() {
        for (Object o : holidays) {
            HolidayModel holiday = (HolidayModel)o;

            if (holiday.getIsUser()) {
                holiday.setEditable(isNameFree(holiday.getName()));
            }
        }
    }

    /**
     * On OK, the holiday is deleted from storage through a NongliPartitionView, then removed from
     * this list, and the rows are redrawn.
     */
    private void showDeleteDialog(final HolidayModel holiday) {
        if (deleteDialog != null)
            return;

        deleteDialog = new ConfirmDialog(context, context.getString(R.string.delete_user_holiday),
                ConfirmDialog.MODE_CONFIRM);

        deleteDialog.show();

        deleteDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NongliPartitionView view = new NongliPartitionView(context, new NongliModel());

                view.deleteHoliday(holiday);
                holidays.remove(holiday);
                notifyDataSetChanged();

                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });

        deleteDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });

        deleteDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                deleteDialog.dismiss();
                deleteDialog = null;
            }
        });
    }

    /**
     * Opens the edit form prefilled from the holiday; the same open-flag guard as the other
     * dialogs prevents a second form.
     */
    private void showEditDialog(final HolidayModel holiday) {
        if (editDialog != null) {
            return;
        }

        editDialog = new HolidayEditDialog(context, 1, holiday);
        editDialog.show();

        editDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HolidayModel model = editDialog.buildHoliday();
                // In a limited version, a blocked name shows a message and returns before dismiss,
                // so the form stays open for another try.
                if (FeatureChecker.getInstance().isLimitedVersion(context)) {
                    if (FeatureChecker.getInstance().isBlockedName(model.getName())) {
                        FeatureChecker.getInstance().showMessage(context, context.getString(R.string.limited_name));
                        return;
                    }
                }

                // saveHoliday may refuse a duplicate name and show a message, but the form still
                // closes afterwards.
                saveHoliday(model);
                editDialog.dismiss();
                editDialog = null;
            }
        });

        editDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Checks for null, so a cancel that arrives after the dialog was already cleared
                // does nothing.
                if (editDialog != null) {
                    editDialog.dismiss();
                    editDialog = null;
                }
            }
        });

        editDialog.setCallback(new HolidayEditDialog.BackListener() {
            @Override
            public void onBack() {
                editDialog.dismiss();
                editDialog = null;
            }
        });
    }

    /**
     * Shows one message at a time; while a message dialog is open, further messages are dropped,
     * not queued. OK and back both clear the field.
     */
    private void showMessage(String message) {
        if (messageDialog != null)
            return;
        
        messageDialog = new ConfirmDialog(context, message, ConfirmDialog.MODE_MESSAGE);
        messageDialog.show();
        messageDialog.setOkListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        });

        messageDialog.setBackListener(new ConfirmDialog.DialogCancelListener() {
            @Override
            public void onCancel() {
                messageDialog.dismiss();
                messageDialog = null;
            }
        });
    }
    
    /**
     * The save is refused with a message when hasOtherHolidayNamed reports another holiday with
     * this name under a different ID; otherwise the update is stored and the rows are redrawn.
     */
    private void saveHoliday(HolidayModel holidayItem) {
        NongliPartitionView view = new NongliPartitionView(context, new NongliModel());
        if (view.hasOtherHolidayNamed(holidayItem.getName(), holidayItem.getID())) {
            showMessage(context.getString(R.string.message_holiday_name_exists));
            return;
        }

        view.updateHoliday(holidayItem);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return holidays.size();
    }

    @Override
    public Object getItem(int position) {
        return holidays.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolidayViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_user_def_holiday, null);
            holder = new HolidayViewHolder();
            holder.nameText = (TextView)convertView.findViewById(R.id.txtHolidayName);
            holder.dateText = (TextView)convertView.findViewById(R.id.txtDate);
            holder.selectBox = (CheckBox)convertView.findViewById(R.id.cboSelect);
            holder.deleteIcon = (ImageView)convertView.findViewById(R.id.imgDeleteHoliday);
            holder.editIcon = (ImageView)convertView.findViewById(R.id.imgEditHoliday);
            convertView.setTag(holder);
        } else {
            holder = (HolidayViewHolder) convertView.getTag();
        }

        final HolidayModel holiday = (HolidayModel) holidays.get(position);
        holder.nameText.setText(holiday.getName());

        String date = "";
        // Type 0 is labelled solar, and every other type nongli (as NongliPartitionView counts
        // them). Month 8, day 15 gives the type label, then "8", the month label, "15" and the day label.
        if (holiday.getType() == 0) {
            date += context.getString(R.string.solar);
        } else {
            date += context.getString(R.string.nongli);
        }
        date += (int)holiday.getMonth();
        date += context.getString(R.string.month);
        date += (int)holiday.getDay();
        date += context.getString(R.string.day);

        holder.dateText.setText(date);

        // The checkbox is set from the model on each bind, since a recycled row keeps the previous
        // row's check state.
        if (holiday.getSelected()) {
            holder.selectBox.setChecked(true);
        } else {
            holder.selectBox.setChecked(false);
        }
        
        final HolidayViewHolder holderRef = holder;
        // The click has already toggled the box, so each refused change sets the box back by hand,
        // and only accepted changes reach the model. Checking is refused when another selected
        // holiday has the same date and type (the message names it) or when 20 are already
        // selected. Unchecking is refused for the only selected holiday. For example, with 20
        // selected, checking a 21st shows the limit message and clears the box again.
        holder.selectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!holiday.getSelected()) {
                    HolidayModel holiday1 = findSelected(holiday);
                    if (holiday1 != null && !holiday1.getID().equals(holiday.getID())) {
                        String s = context.getString(R.string.message_duplicate_select);
                        s += "   ";
                        s += holiday1.getName();
                        showMessage(s);
                        holderRef.selectBox.setChecked(false);
                    } else if (countSelected() >= 20) {
                        showMessage(context.getString(R.string.message_holiday_max_selected_hit));
                        holderRef.selectBox.setChecked(false);
                    } else {
                        holiday.setSelected(true);
                    }
                } else {
                    if (countSelected() <= 1) {
                        showMessage(context.getString(R.string.message_holiday_at_least_one));
                        holderRef.selectBox.setChecked(true);
                    } else {
                        holiday.setSelected(false);
                    }
                }
            }
        });

        // Delete and edit icons appear only for user-defined holidays. A holiday whose editable
        // flag is false gets a message in place of the dialog.
        if (holiday.getIsUser()) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!holiday.getEditable()) {
                        showMessage(context.getString(R.string.message_holiday_used));
                    } else {
                        showDeleteDialog(holiday);
                    }
                }
            });
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }

        if (holiday.getIsUser()) {
            holder.editIcon.setVisibility(View.VISIBLE);
            holder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!holiday.getEditable()) {
                        showMessage(context.getString(R.string.message_edit_a_used_holiday));
                    } else {
                        showEditDialog(holiday);
                    }
                }
            });
        } else {
            holder.editIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public List getHolidays() {
        return holidays;
    }

    void initInflater(){
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list becomes an empty ArrayList, so getCount and getView can always size it. Editable
     * flags are recomputed against the cached display snapshot before the rows are redrawn.
     */
    public void setHolidays(List holidays) {
        this.holidays = holidays;
        if (holidays == null) {
            this.holidays = new ArrayList();
        }
        checkEditable();
        notifyDataSetChanged();
    }
}
