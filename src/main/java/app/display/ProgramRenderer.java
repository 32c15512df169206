/*
 * Partition renderer for a program: it holds the ProgramModel, draws the program's decorations,
 * and keeps its background files and database rows in step. refresh starts a fresh
 * CoolBackgroundTask and onLayoutChanged asks the current one to stop. isEditable and needsRedraw
 * read that worker's finished and stopped flags and treat a missing worker as ready. Each database
 * method runs the base class version first and then applies the same action to the program row
 * through ProgramDao. The partition folder sits under the app files directory by display and
 * program ID, and release deletes it.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fk189.fkshow.model.ProgramModel;

import app.db.ProgramDao;
import app.util.FileUtils;

import java.io.File;

public class ProgramRenderer extends PartitionRenderer {

    private ProgramModel program;

    private boolean paused = false;
    private boolean stopped   = false;
    /**
     * The most recent background worker; null until refresh is first called.
     */
    private CoolBackgroundTask  worker  = null;
    private boolean  cancelled = false;
    private boolean reloadPending = false;

    public ProgramRenderer(Context context, ProgramModel aProgram) {
        super(context, aProgram);

        program = aProgram;
        displayName = aProgram.getPartitionName();
    }

    @Override
    public void drawDecorations( Canvas aCanvas, Paint aPaint, Rect aDestinationRect, Rect aSourceRect, float aScale, boolean aOffline, boolean aPreview ) {
        // Offline drawing gets no decorations; otherwise border, cool background and background
        // are drawn in that order, each over the previous one.
        if ( aOffline ) {
            return;
        }

        drawBorder( aCanvas, aPaint, aDestinationRect, aSourceRect, aScale, aOffline );

        drawCoolBackground( aCanvas, aPaint, aDestinationRect, aSourceRect, aScale, aOffline );

        drawBackground( aCanvas, aPaint, aDestinationRect, aSourceRect, aScale, aOffline);
    }

    @Override
    public void refresh() {
        // A new task is made each time because a Java thread can be started only once.
        worker = new CoolBackgroundTask(this);
        worker.setListener( host );
        // Cleared explicitly before start, since renderBackground returns at its first stopped
        // check if the flag is set.
        worker.setStopped( false );
        worker.start();
    }

    @Override
    public void onLayoutChanged(boolean synchronuesly ) {
        // Stopping is cooperative and takes effect only at the task's next check; with
        // synchronuesly true, join blocks until the task's finally block has settled its
        // transaction and files.
        if ( worker != null ) {
            try {
                worker.setStopped( true );
                if ( synchronuesly ) {
                    worker.join();
                }
            } catch ( Exception e ) {

            }
        }
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db ) {

        // The base partition data is written before the program row.
        super.saveToDatabase( db );

        ProgramDao dao = new ProgramDao( db );

        dao.insert( program );
    }

    @Override
    public boolean isEditable() {
        if ( worker != null ) {
            // Editing waits until the worker's finally block has set finished.
            return worker.isFinished();
        } else {
            return true;
        }
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {

        super.updateInDatabase(db);

        ProgramDao dao = new ProgramDao( db );

        dao.update( program );
    }

    public ProgramModel getProgram() {
        return program;
    }

    // PartitionManager and the program editors read the program under this name.
    public ProgramModel getProgramModel() {
        return getProgram();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isReloadPending() {
        return reloadPending;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void release() {
        // 删除磁盘上的分区文件夹。
        FileUtils.deleteRecursively( new File( getPartitionDir() ) );
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);

        ProgramDao dao  = new ProgramDao( db );
        dao.delete( program );
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean needsRedraw() {
        if ( worker != null ) {
            // The worker sets stopped in its finally block, and onLayoutChanged sets it to cancel,
            // so a redraw is allowed once the worker is no longer building.
            return worker.isStopped();
        } else {
            return true;
        }
    }

    @Override
    public String getPartitionDir() {
        Context lContext  = this.context;

        String aDir = lContext.getFilesDir().getAbsolutePath();
        // Example: files dir F, display D1 and program P2 give F/D1/P2.
        aDir    += File.separator + program.getDisplayID() + File.separator + program.getProgramID();

        return aDir;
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

    /**
     * Delete, rename and move each follow one mode flag with no cross-checks, so several can be
     * enabled at once.
     */
    public boolean canDelete() {
        return autoMode;
    }

    public boolean canRename() {
        return secondaryMode;
    }

    public boolean canMove() {
        return tertiaryMode;
    }

    // The row's check box in the display list.
    private boolean checked = false;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
