/*
 * Renders the bitmaps of a humidity text item, lays them out, optionally prepares a background
 * directory, and optionally flags the display and partition rows for re-creation in one database
 * transaction. Bits in the item's flags gate each stage, and a check of the inherited stopped
 * field follows each one. Any early return or exception leaves succeeded false, so the finally
 * block ends the transaction, deletes the partial background directory and skips the listener.
 */
package app.display;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.FileUtils;
import java.io.File;

public class BackgroundBuilder extends AbstractTextRenderer {

    /**
     * Holds the concrete item type so the builder can reach its model, flags and helpers; the same
     * object is also passed to the superclass.
     */
    private HumidityTextItem item;

    public BackgroundBuilder(HumidityTextItem item) {
        super(item);
        this.item = item;
    }

    private void buildBackground() {

        boolean hasImage = false;
        boolean hasText = false;
        // Set once every step has run; a failed or stopped build removes its partial output
        boolean succeeded = false;

        DatabaseManager dm = null;

        try {

            initPaints();
            
            if (stopped)
                return;

            // Either bit 0x40 or 0x80 draws the character strip into slot 0 and the unit bitmap
            // into slot 1, deleting each slot's old image first.
            if ((item.getFlags() & 0x40) == 0x40 || (item.getFlags() & 0x80) == 0x80) {
                deleteImage("Bitmap", 0);
                renderCharStrip("0123456789.+-%*");

                if (stopped)
                    return;

                deleteImage("Bitmap", 1);
                renderUnitBitmap("%RH");

                if (stopped)
                    return;

                hasImage = true;
            }

            if (stopped)
                return;

            if ((item.getFlags() & 0x02) == 0x02 && item.getModel().getTextSelect()) {
                deleteImage("Bitmap", 2);

                // Whitespace-only text still clears slot 2 but leaves hasText false, so the later
                // layout treats the item as having no text.
                if (!item.getModel().getTextValue().trim().isEmpty()) {
                    renderTextBitmap();
                    hasText = true;
                }
            }

            if (stopped)
                return;

            item.updateSpaceWidth();

            if (stopped)
                return;

            // The two booleans tell align or merge which of the image and text bitmaps exist.
            if (item.getModel().getSingleSelect())
                alignBitmaps(hasImage, hasText);
            else
                mergeBitmaps(hasImage, hasText);

            if (stopped)
                return;

            layoutPositions();

            if (stopped)
                return;

            if ((item.getFlags() & 0x200) == 0x200)
                prepareBackground();

            if (stopped)
                return;

            if ((item.getFlags() & 0x01) == 0x01) {
                dm = DatabaseManager.getInstance();
                dm.init(item.getContext());
                dm.beginTransaction();

                DisplayDao dDao = new DisplayDao(dm.getDatabase());

                // Update display item
                String[] displayUpdateArgs = new String[]{"1", item.getModel().getCompanyID(), item.getModel().getDisplayID()};
                dDao.executeReCreateUpdate(displayUpdateArgs);

                if (stopped)
                    return;

                PartitionDao dpDao = new PartitionDao(dm.getDatabase());

                // Update partition
                String[] partitionUpdateArgs = new String[]{"1", item.getModel().getCompanyID(), item.getModel().getDisplayID(), item.getModel().getProgramID(), item.getModel().getProgramID(), "0", item.getModel().getProgramID()};
                dpDao.updateReCreateFlag(partitionUpdateArgs);

                if (stopped)
                    return;

                item.getModel().setReCreate(true);

                item.updateInDatabase(dm.getDatabase());

                if (stopped)
                    return;
            }

            // dm is only set inside the 0x01 branch, so without that bit no transaction is opened
            // or ended.
            if (dm != null)
                dm.setTransactionSuccessful();

            succeeded = true;

        } catch (Exception ex) {
            // Failure is logged here and handled by the cleanup below
            ex.printStackTrace();
        } finally {

            if (dm != null) {
                dm.endTransaction();
                dm.release();
            }

            if (!succeeded && (item.getFlags() & 0x200) == 0x200)
                FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "CoolBackground"));

            // Both fields are set on every exit, failures included, so anything watching finished
            // sees the task end; only a successful build notifies the listener.
            stopped = true;
            finished = true;
            if (succeeded && listener != null)
                listener.complete();
        }
    }

    @Override
    public void run() {
        buildBackground();
    }
}
