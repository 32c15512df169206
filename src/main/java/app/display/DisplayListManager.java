/*
 * Keeps an in-memory list of ProgramManager entries, one per display, and keeps each entry's
 * selected flag and order number in step with the display table through DisplayDao. addItem and
 * addDisplay clear the stored selection, insert the new row and append it inside one transaction.
 * reload rebuilds the list from every stored display, moveItem swaps order numbers with a
 * neighbour and reorders the list, and ensureSelection falls back to the first entry when none is
 * selected. Each database method gets the DatabaseManager instance, calls init with the context
 * and releases it in finally; add, move and ensure catch and drop every exception.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseManager;
import app.db.DisplayDao;

import com.fk189.fkshow.model.DisplayModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @fileoverview 显示列表管理器 负责管理多个显示配置的列表 处理显示项的添加 选择 移动和重新加载操作
 */
public class DisplayListManager {

    /**
     * Raw list of ProgramManager entries in display order; moveItem treats a 1-based order number
     * n as list index n-1.
     */
    private List displays = null;
    private Context context;

    public DisplayListManager(Context context) {
        this.context = context;
        this.displays = new ArrayList();
    }

    /**
     * Returns true at the first entry whose model is selected; a null or empty list gives false.
     */
    public boolean hasSelection() {
        if (displays == null || displays.size() == 0) {
            return false;
        }
        for (ProgramManager pm : (List<ProgramManager>) displays) {
            if (pm.getDisplayConfig().getModel().getSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a display and makes it the selected one. The clearing in clearSelected runs before the
     * insert, so it cannot touch the new row. The list grows only after both writes succeeded. Any
     * exception is swallowed and leaves the list unchanged.
     */
    public void addItem(ProgramManager programManager) {
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(context);
            dbMgr.beginTransaction();

            // With no display config the model is null, setSelected throws, and the catch drops it
            // before anything is written or appended.
            DisplayModel displayModel = programManager.getDisplayConfig() != null
                    ? programManager.getDisplayConfig().getModel() : null;

            displayModel.setSelected(true);

            clearSelected(dbMgr.getDatabase());
            programManager.getDisplayConfig().insertRecord(dbMgr.getDatabase());
            displays.add(programManager);
            dbMgr.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (dbMgr != null) {
                dbMgr.endTransaction();
                dbMgr.release();
            }
        }
    }

    public void addDisplay(String displayID, String displayName) {
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(context);
            dbMgr.beginTransaction();

            DisplayDao dao = new DisplayDao(dbMgr.getDatabase());
            // When a stored row is selected, its model is reused and only id, name, selection and
            // order are overwritten, so its other fields carry over into the inserted record;
            // otherwise a fresh model is used.
            DisplayModel model = dao.loadSelected();
            if (model == null) {
                model = new DisplayModel();
            }
            // Company id "1" is the same key clearSelected clears, so the new row belongs to the
            // group whose selection is reset.
            model.setCompanyID("1");
            model.setDisplayID(displayID);
            model.setDisplayName(displayName);
            model.setSelected(true);
            // Order numbers are 1-based and append at the end: an empty list gives 1, a list of
            // three gives 4.
            if (displays == null || displays.size() == 0) {
                model.setOrderNo(1);
            } else {
                model.setOrderNo(displays.size() + 1);
            }

            ProgramManager pm = new ProgramManager(context, model);
            // Clearing before the insert leaves the new row as the only selected one in the table.
            clearSelected(dbMgr.getDatabase());
            pm.getDisplayConfig().insertRecord(dbMgr.getDatabase());
            displays.add(pm);
            dbMgr.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            if (dbMgr != null) {
                dbMgr.endTransaction();
                dbMgr.release();
            }
        }
    }

    public List<ProgramManager> getDisplays() {
        return displays;
    }

    public ProgramManager getSelected2() {
        if (displays == null || displays.size() == 0) {
            return null;
        }
        for (ProgramManager pm : (List<ProgramManager>) displays) {
            if (pm.getDisplayConfig().getModel().getSelected()) {
                return pm;
            }
        }
        return null;
    }

    /**
     * The list is emptied first, so a null result from loadAll or a thrown exception leaves it
     * empty; exceptions are not caught here. Every ProgramManager loads its programs through the
     * same open database before it is released, without a transaction.
     */
    public void reload(boolean loadImage) {
        displays.clear();
        DatabaseManager dbMgr = DatabaseManager.getInstance();
        try {
            dbMgr.init(context);
            DisplayDao dao = new DisplayDao(dbMgr.getDatabase());
            List displayModels = dao.loadAll();
            if (displayModels == null) {
                return;
            }
            for (DisplayModel dm : (List<DisplayModel>) displayModels) {
                ProgramManager pm = new ProgramManager(context, dm);
                pm.loadPrograms(loadImage, dbMgr.getDatabase(), false);
                displays.add(pm);
            }
        } finally {
            dbMgr.release();
        }
    }

    /**
     * position is the entry's 1-based order number. Moving up from 3: the entry at index 1 gets
     * order 3, this one gets order 2, and it is reinserted at index 1. Moving down from 2: the
     * entry at index 2 gets order 2, this one gets 3, and after removal it is reinserted at index
     * 2, just after that neighbour. Each updateRecord writes on its own, with no transaction; any
     * other direction does nothing.
     */
    public void moveItem(ProgramManager programManager, int direction, int position) {
        if (displays == null || displays.size() == 0) {
            return;
        }
        DatabaseManager dbMgr = null;
        try {
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(context);

            // 1: move one place up, 2: move one place down
            switch (direction) {
                case 1:
                    // The first row cannot move up.
                    if (position == 1) {
                        return;
                    }
                    ((ProgramManager) displays.get(position - 2)).getDisplayConfig().getModel().setOrderNo(position);
                    ((ProgramManager) displays.get(position - 2)).getDisplayConfig().updateRecord(dbMgr.getDatabase());
                    programManager.getDisplayConfig().getModel().setOrderNo(position - 1);
                    programManager.getDisplayConfig().updateRecord(dbMgr.getDatabase());
                    displays.remove(programManager);
                    displays.add(position - 2, programManager);
                    break;

                case 2:
                    // The last row cannot move down.
                    if (position == displays.size()) {
                        return;
                    }
                    ((ProgramManager) displays.get(position)).getDisplayConfig().getModel().setOrderNo(position);
                    ((ProgramManager) displays.get(position)).getDisplayConfig().updateRecord(dbMgr.getDatabase());
                    programManager.getDisplayConfig().getModel().setOrderNo(position + 1);
                    programManager.getDisplayConfig().updateRecord(dbMgr.getDatabase());
                    displays.remove(programManager);
                    displays.add(position, programManager);
                    break;
            }
        } catch (Exception e) {
        } finally {
            if (dbMgr != null) {
                dbMgr.release();
            }
        }
    }

    /**
     * Returns the first selected entry; otherwise selects the first entry in memory and in storage
     * and returns it, or returns null for an empty list.
     */
    public ProgramManager ensureSelection() {
        for (ProgramManager m : getDisplays()) {
            if (m.getDisplayConfig().getModel().getSelected()) {
                return m;
            }
        }
        ProgramManager defaultPM = null;
        if (getDisplays().size() > 0) {
            defaultPM = getDisplays().get(0);
            DatabaseManager dbMgr = null;
            try {
                dbMgr = DatabaseManager.getInstance();
                dbMgr.init(context);
                dbMgr.beginTransaction();

                if (!defaultPM.getDisplayConfig().getModel().getSelected()) {
                    // Memory flags for all entries are set first; then, inside one transaction,
                    // every stored selection is cleared and only this row is marked.
                    selectExclusive(defaultPM);
                    clearSelected(dbMgr.getDatabase());
                    defaultPM.getDisplayConfig().markSelected(dbMgr.getDatabase());
                } else {
                    defaultPM.getDisplayConfig().getModel().setSelected(true);
                }
                dbMgr.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                if (dbMgr != null) {
                    dbMgr.endTransaction();
                    dbMgr.release();
                }
            }
        }
        return defaultPM;
    }

    /**
     * Changes only in-memory flags and screen check marks; nothing is written to the database.
     */
    public void clearSelection() {
        for (ProgramManager m : getDisplays()) {
            m.getDisplayConfig().getModel().setSelected(false);
            for (PartitionManager s : m.getPrograms()) {
                s.getScreen().setChecked(false);
            }
        }
    }

    /**
     * The chosen entry's screens are checked exactly where their program is selected; every other
     * entry and all of its screens are unselected. Memory only.
     */
    private void selectExclusive(ProgramManager programManager) {
        programManager.getDisplayConfig().getModel().setSelected(true);
        for (PartitionManager s : programManager.getPrograms()) {
            s.getScreen().setChecked(s.getScreen().getProgram().getSelected());
        }
        for (ProgramManager m : getDisplays()) {
            if (programManager == m) {
                continue;
            }
            m.getDisplayConfig().getModel().setSelected(false);
            for (PartitionManager s : m.getPrograms()) {
                s.getScreen().setChecked(false);
            }
        }
    }

    /**
     * Uses the caller's database handle, so when called inside addItem, addDisplay or
     * ensureSelection it runs inside that transaction.
     */
    public void clearSelected(SQLiteDatabase db) {
        new DisplayDao(db).clearSelected("1");
    }
}
