/*
 * Background job for an AnimationPartition that regenerates its frame images and/or background and
 * then flags the display, program and partition for re-creation in the database. runPipeline reads
 * the owner's flag bits: bit 2 rebuilds the Bitmap directory through processImages and bit 0x200
 * calls prepareBackground. The frame count, cell size, stopped, finished and listener are fields
 * inherited from CoolBackgroundThread. stopped is checked between steps, and any run that does not
 * reach the commit deletes the output it was asked to build.
 */
package app.display;

import android.graphics.Bitmap;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;

import java.io.File;

public class ImageTask extends CoolBackgroundThread {

    /**
     * Kept with its concrete type so the AnimationPartition getters used below are reachable.
     */
    private AnimationPartition owner;

    public ImageTask(AnimationPartition owner) {
        super(owner);
        this.owner = owner;
    }

    /**
     * For frame i in 0..imageNum-1, loads BitmapTmp/i.png, optionally scales it, fits it into the
     * inner area, flips, colour-filters and rotates it for the orientation, and saves it as frame
     * i under Bitmap.
     */
    private void processImages() {
        frameCount = owner.getModel().getImageNum();

        for (int i = 0; i < frameCount; i++) {
            if (stopped) {
                return;
            }
            Bitmap bitmap = owner.loadUserBackground("BitmapTmp", i + ".png");
            // Only a single-frame partition falls back to the original image Org/org.png when its
            // temp frame is missing.
            if (bitmap == null && frameCount == 1) {
                bitmap = owner.loadUserBackground("Org", "org.png");
            }

            if (owner.getModel().getScaleType() == 1) {
                bitmap = BitmapUtils.scaleTo(
                        bitmap,
                        owner.getInnerWidthUnits(owner.getModel().getOrientationT(), 1),
                        owner.getInnerHeightUnits(owner.getModel().getOrientationT(), 1));
            }

            if (stopped) {
                return;
            }

            bitmap = BitmapUtils.fitInto(
                    bitmap,
                    owner.getInnerWidthUnits(owner.getModel().getOrientationT(), 1),
                    owner.getInnerHeightUnits(owner.getModel().getOrientationT(), 1),
                    owner.getModel().getRotateType(),
                    owner.getModel().getScaleType());

            if (stopped) {
                return;
            }

            bitmap = BitmapUtils.flip(bitmap, owner.getModel().getFlipType());

            if (stopped) {
                return;
            }

            bitmap = applyColorFilter(
                    owner.getModel().getColorType(),
                    owner.getModel().getGrayLevel(),
                    bitmap,
                    owner.getModel().getRedColorFilterValue(),
                    owner.getModel().getGreenColorFilterValue(),
                    owner.getModel().getBlueColorFilterValue());

            if (stopped) {
                return;
            }

            bitmap = owner.rotateBitmap(
                    owner.getModel().getOrientationT(),
                    bitmap);

            if (stopped) {
                return;
            }

            savePngFile("Bitmap", bitmap, i);
        }

        // Frames are laid out as one row of frameCount columns: five frames give endRow 1 and
        // endCol 5.
        owner.setEndRow(1);
        owner.setEndCol(frameCount);
        owner.getModel().setImageNum(frameCount);
    }

    private void runPipeline() {
        DatabaseManager dbMgr = null;
        boolean completed = false;
        try {
            // The inner size in units for the current orientation is stored in inherited fields
            // before any image step runs.
            cellHeight = owner.getInnerHeightUnits(owner.getModel().getOrientationT(), 1);
            cellWidth = owner.getInnerWidthUnits(owner.getModel().getOrientationT(), 1);

            if ((owner.getFlags() & 2) == 2) {
                // The old directory is removed before regenerating, so frames left over from a
                // larger previous count do not remain.
                FileUtils.deleteRecursively(new File(owner.getPartitionDir() + File.separator + "Bitmap"));
                if (stopped) {
                    return;
                }
                processImages();
            }

            if (stopped) {
                return;
            }

            if ((owner.getFlags() & 0x200) == 512) {
                prepareBackground();
            }

            if (stopped) {
                return;
            }

            // The database writes are grouped in one transaction; a return on stopped after this
            // skips setTransactionSuccessful, so the transaction ends in finally without being
            // marked successful.
            dbMgr = DatabaseManager.getInstance();
            dbMgr.init(owner.getContext());
            dbMgr.beginTransaction();

            DisplayDao displayDao = new DisplayDao(dbMgr.getDatabase());
            displayDao.executeReCreateUpdate(new String[]{"1", owner.getModel().getCompanyID(), owner.getModel().getDisplayID()});
            if (stopped) {
                return;
            }

            PartitionDao partitionDao = new PartitionDao(dbMgr.getDatabase());
            partitionDao.updateReCreateFlag(new String[]{
                    "1", owner.getModel().getCompanyID(), owner.getModel().getDisplayID(),
                    owner.getModel().getProgramID(), owner.getModel().getProgramID(), "0", owner.getModel().getProgramID()});
            if (stopped) {
                return;
            }

            // The re-create flag is also set on the in-memory model before the partition row is
            // written.
            owner.getModel().setReCreate(true);
            owner.updateInDatabase(dbMgr.getDatabase());

            if (stopped) {
                return;
            }

            if (stopped) {
                return;
            }
            dbMgr.setTransactionSuccessful();
            // Set only after the transaction is marked successful, so finally can tell a committed
            // run from a failed or cancelled one.
            completed = true;

        } catch (Exception e) {
            // failures are logged here and cleaned up below
            e.printStackTrace();
        } finally {
            if (dbMgr != null) {
                dbMgr.endTransaction();
                dbMgr.release();
            }
            // on failure or cancellation the partly generated output is removed
            if (!completed) {
                if ((owner.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(owner.getPartitionDir() + File.separator + "Bitmap"));
                }
                if ((owner.getFlags() & 0x200) == 512) {
                    FileUtils.deleteRecursively(new File(owner.getPartitionDir() + File.separator + "CoolBackground"));
                }
            }
            // Set on every exit path, so the task reports finished whatever the outcome.
            stopped = true;
            finished = true;
            // The listener is notified only for a run that reached the commit.
            if (completed && listener != null) {
                listener.complete();
            }
        }
    }

    @Override
    public void run() {
        runPipeline();
    }
}
