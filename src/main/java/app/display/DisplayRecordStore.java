package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DisplayDao;

import com.fk189.fkshow.model.DisplayModel;

/**
 * Holds a display model with saved/updated/deleted flags. The flags change only through their
 * setters, and none of the database methods set them.
 */
public class DisplayRecordStore {
    private Context context;
    private DisplayModel displayModel;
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
        // Each operation opens a new DisplayDao on the database handle passed in, and no handle is
        // kept between calls.
        DisplayDao displayDao = new DisplayDao(db);

        displayDao.insert(displayModel);
    }

    public void updateRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.updateReCreateFlag(displayModel);
    }

    public void deleteRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.markSelected(displayModel);
    }

    public void replaceRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.delete(displayModel);
    }

    public DisplayModel getDisplayModel() {
        return this.displayModel;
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

    public void reloadRecord(SQLiteDatabase db)
    {
        DisplayDao displayDao = new DisplayDao(db);
        displayDao.update(displayModel);
    }

}
