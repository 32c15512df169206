/*
 * Builds only the background for a program renderer on a worker thread, then marks the display and
 * the program for re-creation in one transaction. It follows a stop-checked, commit-last pattern.
 * An early return or an exception leaves lbResult false. The transaction then ends without a
 * commit and the background folder is deleted.
 */
package app.display;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.util.FileUtils;

import java.io.File;

public class CoolBackgroundTask extends CoolBackgroundThread {


    private ProgramRenderer renderer;

    public CoolBackgroundTask(ProgramRenderer aRenderer ) {
        super( aRenderer );

        renderer    = aRenderer;
    }

    private void renderBackground() {
        boolean lbResult    = false;
        boolean lbReCreateSet   = false;
        // The original re-create value is captured before anything runs, so a rollback can put the
        // model back as it was.
        boolean lbReCreateOld   = renderer.getProgram().getReCreate();
        DatabaseManager  lManager  = null;
        try {

            cellHeight = renderer.getInnerHeightUnits( renderer.getProgram().getOrientationT(), 1 );
            cellWidth  = renderer.getInnerWidthUnits( renderer.getProgram().getOrientationT(), 1 );

            if ( stopped ) return;
            if ( (renderer.getFlags() & 0x200) == 0x200 ) {
                prepareBackground();
            }

            // 7. 在最后启动数据库事务，宣告成功。
            if ( stopped ) return;
            lManager    = DatabaseManager.getInstance();
            lManager.init( renderer.getContext() );

            lManager.beginTransaction();

            DisplayDao lDisplayDao  = new DisplayDao( lManager.getDatabase() );
            lDisplayDao.executeReCreateUpdate( new String[]{ "1", renderer.getProgram().getCompanyID(), renderer.getProgram().getDisplayID()});

            if ( stopped ) return;
            renderer.getProgram().setReCreate( true );
            // Recorded right after the in-memory change, so the finally block restores the value
            // only if it was actually changed.
            lbReCreateSet   = true;
            renderer.updateInDatabase( lManager.getDatabase() );

            if ( stopped ) return;

            lManager.setTransactionSuccessful();
            lbResult    = true;
        } catch ( Exception e ) {
            // 失败或中止时，在 finally 中结束事务并删除生成的文件。
            e.printStackTrace();
        } finally {
            if ( lManager != null ) {
                lManager.endTransaction();
                lManager.release();
            }

            // Example: the flag was false and is set to true, then a stop is seen at the next
            // check; lbResult stays false, so the model goes back to false to match the
            // rolled-back row.
            if ( ! lbResult && lbReCreateSet ) {
                renderer.getProgram().setReCreate( lbReCreateOld );
            }

            if ( (renderer.getFlags() & 0x200) == 0x200 ) {
                if ( ! lbResult ) {
                    FileUtils.deleteRecursively(new File(renderer.getPartitionDir() + File.separator + "CoolBackground"));
                }
            }

            // ProgramRenderer reads both flags: isFinished decides isEditable and isStopped
            // decides needsRedraw.
            stopped = true;
            finished    = true;
        }
    }

    @Override
    public void run() {

        renderBackground();
    }
}
