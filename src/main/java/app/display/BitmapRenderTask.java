/*
 * Renders a partition's user picture off the UI thread, then marks the display, its partitions and
 * the picture for re-creation in one database transaction. renderPage runs its steps in sequence
 * and checks the shared stopped flag between them, so another thread can cancel it part way. Any
 * early return or exception skips the commit. The finally block then ends the transaction without
 * committing and deletes the folders this run may have written. In every outcome the task ends
 * with both stopped and finished set to true.
 */
package app.display;

import android.graphics.Bitmap;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;

import java.io.File;

public class BitmapRenderTask extends CoolBackgroundThread {

    /**
     * The picture item that supplies sizes, flags, the bitmap source and the model; the same
     * object is handed to the base class.
     */
    private AnimatedPictureItem  context;

    public BitmapRenderTask( AnimatedPictureItem aContext ) {
        super( aContext );

        context   = aContext;
    }

    /**
     * Success is recorded only after setTransactionSuccessful, so an early return leaves lbResult
     * false and the finally block treats a cancelled run exactly like a failed one.
     */
    private void renderPage() {
        boolean lbResult   = false;
        DatabaseManager lManager  = null;

        try { // 1. 准备图片或背景。
            // cellHeight and cellWidth are inherited fields, filled from the picture's orientation
            // before any drawing step runs.
            cellHeight = context.getInnerHeightUnits( context.getPicture().getOrientationT(), 1 );
            cellWidth  = context.getInnerWidthUnits( context.getPicture().getOrientationT(), 1 );

            // Bit 2 of the flags enables the picture pipeline; when it is clear, only the
            // background step below can run.
            if ( (context.getFlags() & 2) == 2 ) {
                Bitmap lBitmap  = context.loadUserBackground( "Org", "org.png" );
                if ( stopped ) return;

                // With scale type 1 the bitmap is first resized to exactly the inner width and
                // height, and fitInto then applies rotate type and scale type to that size.
                if ( context.getPicture().getScaleType() == 1 ) {
                    lBitmap = BitmapUtils.scaleTo( lBitmap, context.getInnerWidthUnits( context.getPicture().getOrientationT(), 1 ), context.getInnerHeightUnits( context.getPicture().getOrientationT(), 1 ));
                }
                if ( stopped ) return;

                lBitmap = BitmapUtils.fitInto( lBitmap, context.getInnerWidthUnits( context.getPicture().getOrientationT(), 1 ), context.getInnerHeightUnits( context.getPicture().getOrientationT(), 1 ) , context.getPicture().getRotateType(), context.getPicture().getScaleType() );

                // 2. 处理翻转。
                if ( stopped ) return;
                lBitmap = BitmapUtils.flip( lBitmap, context.getPicture().getFlipType() );

                // 3. 处理滤镜。
                if ( stopped ) return;
                lBitmap = applyColorFilter(context.getPicture().getColorType() , context.getPicture().getGrayLevel(), lBitmap, context.getPicture().getRedColorFilterValue(), context.getPicture().getGreenColorFilterValue(), context.getPicture().getBlueColorFilterValue());

                // 4. 根据方位，应用。
                if ( stopped ) return;
                // Rotation to the orientation comes after flip and colour filter, so the saved PNG
                // is the already-oriented image.
                lBitmap = context.rotateBitmap( context.getPicture().getOrientationT(), lBitmap );

                // 5. 保存到磁盘。
                if ( stopped ) return;
                savePngFile( "Bitmap", lBitmap, 0 );
            }

            // 6. 准备背景。
            if ( stopped ) return;
            // Bit 0x200 enables the inherited background step and is independent of bit 2, so
            // either, both or neither may run.
            if ( (context.getFlags() & 0x200) == 0x200 ) {
                prepareBackground();
            }

            // 7. 在最后启动数据库事务，宣告成功。
            if ( stopped ) return;
            lManager = DatabaseManager.getInstance();
            lManager.init( context.getContext() );

            // Everything from here to setTransactionSuccessful commits together; if the run stops
            // or throws first, endTransaction in finally rolls back the DAO updates and the model
            // save.
            lManager.beginTransaction();

            DisplayDao lDisplayDao  = new DisplayDao( lManager.getDatabase() );
            lDisplayDao.executeReCreateUpdate( new String[]{ "1", context.getPicture().getCompanyID(), context.getPicture().getDisplayID()});

            if ( stopped ) return;
            PartitionDao lPartitionDao  = new PartitionDao( lManager.getDatabase() );
            lPartitionDao.updateReCreateFlag( new String[]{ "1", context.getPicture().getCompanyID(), context.getPicture().getDisplayID(), context.getPicture().getProgramID(), context.getPicture().getProgramID(), "0", context.getPicture().getProgramID() });
            if ( stopped ) return;
            // The model is flagged before updateInDatabase so the stored row carries the new
            // value.
            context.getPicture().setReCreate( true );
            context.updateInDatabase( lManager.getDatabase());

            if ( stopped ) return;
            if ( stopped ) return;

            lManager.setTransactionSuccessful();
            lbResult = true;
            // The listener is told only about a committed run; cancelled or failed runs end
            // without a callback.
            if (listener != null)
                listener.complete();
        } catch ( Exception e ) {
            // 失败或中止时，在 finally 中结束事务并删除生成的文件。
            e.printStackTrace();
        } finally {
            // lManager is still null when the run stopped before the database step, so there is no
            // transaction to end.
            if ( lManager != null ) {
                lManager.endTransaction();
                lManager.release();
            }

            // Output folders are removed only for failed or cancelled runs, and only for the steps
            // the flags enabled.
            if ( (context.getFlags() & 2) == 2 ) {
                if ( ! lbResult ) {
                    FileUtils.deleteRecursively( new File( context.getPartitionDir() + File.separator + "Bitmap" ));
                }
            }

            if ( (context.getFlags() & 0x200) == 0x200 ) {
                if ( ! lbResult ) {
                    FileUtils.deleteRecursively(new File(context.getPartitionDir() + File.separator + "CoolBackground"));
                }
            }

            // Set in every outcome, so a finished task also reads as stopped.
            stopped = true;
            finished = true;
        }

    }

    @Override
    public void run() {

        renderPage();
    }
}
