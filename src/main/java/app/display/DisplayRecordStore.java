/*
 * Keeps one display's DisplayModel and writes it to the database through a fresh DisplayDao built
 * on the database passed to each call: insert, update, re-create flag, selection mark and delete.
 * The saved, updated and deleted flags and the three edit modes are plain values that callers set
 * and read. The DAO calls never change these values.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DisplayDao;

import com.fk189.fkshow.model.DisplayModel;

public class DisplayRecordStore {
    private Context context;
    private DisplayModel displayModel;
    /**
     * Changed only through their setters; no database call here sets or clears them.
     */
    private boolean saved = false;
    private boolean updated = false;
    private boolean deleted = false;

    public DisplayRecordStore(Context context, DisplayModel displayModel)
    {
        this.context = context;
        this.displayModel = displayModel;
    }

    public void insertRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);

        displayDao.insert(displayModel);
    }

    /**
     * Writes only the model's re-create flag through the DAO, not the full record.
     */
    public void updateReCreate(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.updateReCreateFlag(displayModel);
    }

    public void markSelected(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.markSelected(displayModel);
    }

    public void deleteRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.delete(displayModel);
    }

    public DisplayModel getDisplayModel() {
        return this.displayModel;
    }

    // DisplayController, DisplayListManager and ProgramSender read the model under this name.
    public DisplayModel getModel() {
        return getDisplayModel();
    }

    /**
     * Another alias of getDisplayModel; it returns the same model object.
     */
    public DisplayModel getSettings() {
        return getDisplayModel();
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void updateRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.update(displayModel);
    }

    // Edit modes of this entry's row in the display list (ChannelListAdapter): the auto mode shows
    // its delete button, the secondary mode its rename button, the tertiary mode its move buttons.
    private boolean autoMode = false;
    private boolean secondaryMode = false;
    private boolean tertiaryMode = false;

    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    public void setSecondaryMode(boolean secondaryMode) {
        this.secondaryMode = secondaryMode;
    }

    public void setTertiaryMode(boolean tertiaryMode) {
        this.tertiaryMode = tertiaryMode;
    }

    public boolean canDelete() {
        return autoMode;
    }

    public boolean canRename() {
        return secondaryMode;
    }

    public boolean canMove() {
        return tertiaryMode;
    }
}
