/*
 * Renders the temperature element's bitmaps on a worker thread and, when asked, marks the owning
 * display, program and partition for regeneration in the database. prepareBitmap runs a fixed
 * pipeline: paints, digit and unit strips, optional text, width update, align or merge, positions,
 * optional background, then the database marks. Each stage is gated by a bit in the owner's flags
 * and followed by a check of the inherited stopped flag, so a stop request from the owner ends the
 * work at the next boundary. The finally block releases any database it opened, marks the task
 * stopped and finished, and notifies the listener only after a full run.
 */
package app.display;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.FileUtils;

import java.io.File;

public class TemperatureBitmapTask extends AbstractTextRenderer {
    /**
     * The same object passed to super, kept with its concrete type so temperature-specific calls
     * such as getModel and updateSpaceWidth can be made.
     */
    private TemperatureText owner2;

    public TemperatureBitmapTask(TemperatureText control) {
        super(control);
        this.owner2 = control;
    }

    private void prepareBitmap() {
        boolean hasUnit = false;
        boolean hasText = false;
        boolean completed = false;
        DatabaseManager dbManager = null;
        try {
            initPaints();
            if (stopped) return;

            // Either bit 0x40 or 0x80 rebuilds slot 0 with the digit and sign characters and slot
            // 1 with the unit symbol; unit type 0 picks Celsius and any other value picks
            // Fahrenheit.
            if ((owner2.getFlags() & 0x40) == 0x40
                    || (owner2.getFlags() & 0x80) == 0x80) {
                deleteImage("Bitmap", 0);
                renderCharStrip("0123456789.+-%*");
                if (stopped) return;

                deleteImage("Bitmap", 1);
                if (owner2.getModel().getUnitType() == 0) {
                    renderUnitBitmap("℃");
                } else {
                    renderUnitBitmap("℉");
                }
                if (stopped) return;
                // Tells alignBitmaps or mergeBitmaps that the strip and unit images were produced
                // on this run.
                hasUnit = true;
            }

            if (stopped) return;
            if ((owner2.getFlags() & 2) == 2
                    && owner2.getModel().getTextSelect()) {
                deleteImage("Bitmap", 2);
                // Slot 2 is cleared whenever bit 2 and text selection are both set, but it is only
                // re-rendered for non-blank text, so blank text leaves hasText false and no text
                // image.
                if (!owner2.getModel().getTextValue().trim().isEmpty()) {
                    renderTextBitmap();
                    hasText = true;
                }
            }

            if (stopped) return;
            owner2.updateSpaceWidth();

            if (stopped) return;
            if (owner2.getModel().getSingleSelect()) {
                alignBitmaps(hasUnit, hasText);
            } else {
                mergeBitmaps(hasUnit, hasText);
            }

            if (stopped) return;
            layoutPositions();

            if (stopped) return;
            if ((owner2.getFlags() & 0x200) == 0x200) {
                prepareBackground();
            }

            if (stopped) return;
            // Bit 1 requests the regeneration marks, and all three updates run inside the one
            // transaction opened here.
            if ((owner2.getFlags() & 1) == 1) {
                // 获得数据库管理器的实例
                dbManager = DatabaseManager.getInstance();
                dbManager.init(owner2.getContext());
                dbManager.beginTransaction();

                // 1、标记屏重新生成
                DisplayDao displayDao = new DisplayDao(dbManager.getDatabase());
                displayDao.executeReCreateUpdate(new String[]{"1", owner2.getModel().getCompanyID(), owner2.getModel().getDisplayID()});
                if (stopped) return;

                // 1.1、标记节目重新生成
                PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
                partitionDao.updateReCreateFlag(new String[]{"1", owner2.getModel().getCompanyID(), owner2.getModel().getDisplayID(), owner2.getModel().getProgramID(), owner2.getModel().getProgramID(), "0", owner2.getModel().getProgramID()});
                if (stopped) return;

                // 1.2、标记分区重新生成
                owner2.getModel().setReCreate(true);
                owner2.updateInDatabase(dbManager.getDatabase());

                if (stopped) return;
            }

            // This is reached only when no stage returned early or threw, so only a full run marks
            // the transaction successful; an early return reaches endTransaction in finally
            // without that mark.
            if (null != dbManager) {
                dbManager.setTransactionSuccessful();
            }
            completed = true;
        } catch (Exception e) {
            // An error is logged and handled like an early stop
            e.printStackTrace();
        } finally {
            if (null != dbManager) {
                dbManager.endTransaction();
                dbManager.release();
            }

            // Drop the generated background when the work did not complete
            if (!completed && (owner2.getFlags() & 0x200) == 0x200) {
                FileUtils.deleteRecursively(new File(owner2.getPartitionDir() + File.separator + "CoolBackground"));
            }
            // These are set on every exit path; the owner's needsRedraw and isEditable read them,
            // so after any exit it reports that it needs a redraw and is editable.
            stopped = true;
            finished = true;
            // A stopped or failed run never calls complete, so the listener only hears about
            // finished renders.
            if (completed && listener != null)
                listener.complete();
        }
    }

    @Override
    public void run() {
        prepareBitmap();
    }
}
