/*
 * Shows an animation partition by stepping through numbered background frames at the model's frame
 * rate and drawing the current one into the partition's inner area. onPositionChanged sets the
 * frame count and the memory budget that computeDataSize divides up. refresh starts an ImageTask
 * worker, and isEditable and needsRedraw report on that worker's state. onLayoutChanged stops the
 * worker and may wait for it. Each database call runs the superclass step first, then writes the
 * animation model through AnimationDao.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import app.db.AnimationDao;
import app.util.FileUtils;

import com.fk189.fkshow.model.AnimationModel;

import java.io.File;

public class AnimationPartition extends PartitionRenderer {
   private AnimationModel model = null;
   public Uri uri = null;
   private long byteBudget = 0L;   // 80% of the memory passed to onPositionChanged

   /**
    * Time of the last frame advance, compared against the frame interval on every draw.
    */
   private long lastFrameTime = System.currentTimeMillis();

   /**
    * Background worker started by refresh; stays null until then, which isEditable and needsRedraw
    * treat as idle.
    */
   private ImageTask worker = null;

   public AnimationPartition(Context context, AnimationModel model) {
      super(context, model);
      this.model = model;
   }


   /**
    * Draws the current animation frame and advances to the next one once enough time has passed.
    * endRow serves as a 1-based frame counter that runs up to endCol.
    */
   private void drawFrame(Canvas canvas, Paint paint, Rect uintRect, Rect pixelRect, float scale, boolean blackRegion) {
      if (blackRegion) {
         return;
      }

      long now = System.currentTimeMillis();

      // With a frame value of 10 the interval is 100 ms, so frames advance at most ten times a
      // second however often this method runs.
      int frameInterval = 1000 / this.model.getFrameValue();

      if (now - this.lastFrameTime > frameInterval) {
         this.lastFrameTime = now;
         this.endRow++;
         // The counter wraps from endCol back to 1, so with 5 images the frames cycle 1..5 and
         // load as indexes 0..4.
         if (this.endRow > this.endCol) {
            this.endRow = 1;
         }

         // Tells the host a frame changed so it can schedule the next repaint.
         if (this.host != null) {
            this.host.complete();
         }
      }


      // Paired with restore at the end, so the clip below affects only this frame.
      canvas.save();


      int w;
      int h;


      h = getInnerHeight(model.getOrientationT(), scale);
      w = getInnerWidth(model.getOrientationT(), scale);

      Point originPoint = this.getScreenPoint(uintRect.left, uintRect.top, scale);

      Point dst = this.getRotatedPoint(this.model.getOrientationT(), originPoint, pixelRect, scale);

      // With a border, the frame origin moves inward by the scaled border height on both axes.
      if (this.model.getBorderFlag()) {
         dst = new Point(
                 (int) (dst.x + this.getBorderHeight() * scale),
                 (int) (dst.y + this.getBorderHeight() * scale)
         );
      }


      canvas.clipRect(dst.x, dst.y, dst.x + w, dst.y + h);



      // Black fill first, so a missing or failed frame shows as black rather than stale pixels.
      canvas.drawColor(Color.BLACK);

      Bitmap bitmap = this.loadCoolBackgroundFrame("Bitmap", endRow - 1, (byte) 1);

      if (bitmap != null) {
         // The frame is stored unrotated and is turned to the partition's orientation before
         // drawing.
         bitmap = super.rotateBackground(this.model.getOrientationT(), bitmap);

         if (bitmap != null) {
            this.drawBitmapScaled(canvas, paint, bitmap, dst.x, dst.y, scale);
         }
      }

      canvas.restore();
   }


   @Override
   public void drawDecorations(Canvas canvas, Paint paint, Rect uintRect, Rect pixelRect, float scale, boolean blackRegion, boolean needConvert) {
      if (blackRegion) {
         return;
      }

      // Partitions outside the visible range skip both the frame and the decorations.
      if (!this.isInRange(uintRect, scale)) {
         return;
      }

      this.drawFrame(canvas, paint, uintRect, pixelRect, scale, blackRegion);

      super.drawDecorations(canvas, paint, uintRect, pixelRect, scale, blackRegion, needConvert);

   }

   @Override
   public void refresh() {
      // A fresh worker is created on every refresh; the previous one is only stopped through
      // onLayoutChanged.
      this.worker = new ImageTask(this);
      this.worker.setListener(this.host);
      this.worker.setStopped(false);
      this.worker.start();
   }

   @Override
   public void onLayoutChanged(boolean waitForWorker) {
      if (this.worker != null) {
         try {
            // Stopping is only requested; when waitForWorker is true, join blocks until the thread
            // ends. Any exception from join is ignored.
            this.worker.setStopped(true);
            if (waitForWorker) {
               this.worker.join();
            }
         } catch (Exception ignored) {
         }
      }

   }

   @Override
   public void resizeToFit(int maxWidth, int maxHeight, int minWidth, int owner, Rect bounds, int refDim, byte orientation) {
      super.resizeToFit(maxWidth, maxHeight, minWidth, owner, bounds, refDim, orientation);
      // After the superclass sizes the partition, width and height are raised to at least 8.
      if (this.model.getWidth() < 8) {
         this.model.setWidth(8);
      }

      if (this.model.getHeight() < 8) {
         this.model.setHeight(8);
      }
   }


   @Override
   public void saveToDatabase(SQLiteDatabase db) {
      super.saveToDatabase(db);
      AnimationDao dao = new AnimationDao(db);
      dao.insert(this.model);
   }

   @Override
   public boolean isEditable() {
      // Editable while no worker exists, otherwise only after the worker has finished.
      return this.worker != null ? this.worker.isFinished() : true;
   }

   @Override
   public void updateInDatabase(SQLiteDatabase db) {
      super.updateInDatabase(db);
      AnimationDao dao = new AnimationDao(db);
      dao.update(this.model);
   }

   public AnimationModel getModel() {
      return this.model;
   }

   /**
    * Splits byteBudget by the inner height in units. For example, a budget of 8000 and a height of
    * 16 give 500; color type 2 then returns 2000. A nonzero gray level divides by the color byte
    * count instead.
    */
   public long computeDataSize() {
      long remaining = this.byteBudget / this.getInnerHeightUnits((byte) 0, 1);
      if (this.model.getGrayLevel() == 0) {
         switch (this.model.getColorType()) {
            case 1:
               return remaining * 8L;
            case 2:
               return remaining * 4L;
            case 4:
               return remaining * 2L;
            default:
               return remaining * 8L;
         }
      } else {
         return remaining / (long) this.model.getColorBytes();
      }

   }

   @Override
   public void release() {
      // Deletes the partition's whole directory recursively, including its frame files.
      String dir = this.getPartitionDir();
      File target = new File(dir);
      FileUtils.deleteRecursively(target);
   }

   @Override
   public void deleteFromDatabase(SQLiteDatabase db) {
      super.deleteFromDatabase(db);
      AnimationDao dao = new AnimationDao(db);
      dao.delete(this.model);
   }

   @Override
   public boolean needsRedraw() {
      // Reports a redraw when no worker exists or the worker has been stopped.
      return this.worker != null ? this.worker.isStopped() : true;
   }

   @Override
   public void onPositionChanged(SQLiteDatabase db, long availableMemory, Point position, int maxWidthMm, int maxHeightMm) {
      super.onPositionChanged(db, availableMemory, position, maxWidthMm, maxHeightMm);
      this.displayName = this.model.getPartitionName();

      // The number of images becomes the upper bound of the frame counter used in drawFrame.
      this.setEndCol(this.model.getImageNum());

      // keep 80% of the given budget
      this.byteBudget = (long) ((double) availableMemory * 0.8);
      // When ready, the size is capped at 64 and the partition is placed against the right edge.
      // For maxWidthMm 100 the width becomes 64 and x becomes 36 plus position.x.
      if (this.ready) {
         this.model.setWidth(Math.min(maxWidthMm, 64));
         this.model.setHeight(Math.min(maxHeightMm, 64));
         this.model.setX(maxWidthMm - this.model.getWidth() + position.x);
         this.model.setY(position.y);
      }

   }
}
