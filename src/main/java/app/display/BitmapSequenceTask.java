/*
 * Renders a numbered sequence of PNG frames for a partition, post-processes them, and then records
 * the regeneration in the database. run hands off to runPipeline, which refills the Bitmap folder
 * by running each effect id listed in the comma-separated cool content. Every renderer writes
 * frames through savePngFile, advancing the shared bitmapIndex, while frameCount2 counts the
 * frames of the current effect only. Session flag bits and model settings then select offset,
 * color, blend, mirror, orientation and background passes, followed by one database transaction.
 * The stopped flag is checked between steps, and any run that does not commit deletes the output
 * folders of its enabled flags.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.File;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.effect.ArcBounceEffect;
import app.effect.BounceEffect;
import app.effect.CharFlipEffect;
import app.effect.CircleWaveEffect;
import app.effect.FlipXEffect;
import app.effect.FlipYEffect;
import app.effect.JumpEffect;
import app.effect.PulseScaleEffect;
import app.effect.RotateEffect;
import app.effect.RotatingTextEffect;
import app.effect.WaveArcEffect;
import app.util.FileUtils;

public class BitmapSequenceTask extends TextEffectBase {

   /**
    * Holds the same view that is passed to the superclass, keeping its CoolPartitionView type for
    * the session-specific getters used below.
    */
   private CoolPartitionView session;

   public BitmapSequenceTask(CoolPartitionView session) {
      super(session);
      this.session = session;
   }

   /**
    * Has no frame cap: it keeps calling render until the effect sets finished. A null frame is
    * skipped without advancing frameCount2, so the same frame number is requested again.
    */
   private void renderBatch() {
      frameCount2 = 0;
      BounceEffect bounce = new BounceEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight, 20);

      while (!bounce.finished) {
         if (stopped)
            return;

         Bitmap frame = bounce.render(frameCount2);
         if (frame != null) {
            savePngFile("Bitmap", frame, bitmapIndex);
            frameCount2++;
            bitmapIndex++;
         }
      }
   }

   /**
    * Writes at most 100 frames and stops at the first null frame, leaving frameCount2 at the
    * number actually saved.
    */
   private void renderLoop() {
      frameCount2 = 0;
      JumpEffect jump = new JumpEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);

      while (!jump.finished && frameCount2 < 100) {
         if (stopped)
            return;

         Bitmap frame = jump.render(frameCount2);
         if (frame == null) {
            return;
         }

         savePngFile("Bitmap", frame, bitmapIndex);
         frameCount2++;
         bitmapIndex++;
      }
   }

   /**
    * Runs the listed effects in order into one continuous frame numbering, recording each effect's
    * frame count and the overall total on the model.
    */
   private void renderCoolEffects() {
      // The old Bitmap folder is removed first so frames from an earlier, longer run cannot linger
      // past the new last index.
      FileUtils.deleteRecursively(new File(session.getPartitionDir() + File.separator + "Bitmap"));
      // Empty content falls back to effect 1, the 36-frame circle wave.
      if (session.getCoolModel().getCoolContent().isEmpty()) {
         session.getCoolModel().setCoolContent("1");
      }

      String[] effectIds = session.getCoolModel().getCoolContent().split(",");
      String frameRanges = "";
      for (String idStr : effectIds) {
         if (stopped)
            return;

         // A non-numeric or space-padded id makes parseInt throw, which runPipeline catches, so no
         // commit happens. Ids outside 1 to 11 render nothing.
         switch (Integer.parseInt(idStr)) {
            case 1:
               renderFrames36();
               break;
            case 2:
               renderSerial();
               break;
            case 3:
               renderBatch();
               break;
            case 4:
               renderSwing();
               break;
            case 5:
               renderRotationStep();
               break;
            case 6:
               renderRotation360();
               break;
            case 7:
               renderSpin();
               break;
            case 8:
               renderFrames21();
               break;
            case 9:
               renderSerialB();
               break;
            case 10:
               renderHalfLoop();
               break;
            case 11:
               renderLoop();
               break;
         }

         // The comma goes only between entries. For example, content "1,4" yields "36,38": 36
         // circle-wave frames, then 19 rising plus 19 falling swing frames.
         if (!frameRanges.isEmpty()) {
            frameRanges += ",";
         }
         frameRanges += frameCount2;
      }

      // The per-effect counts and the running bitmapIndex total, 74 in the "1,4" example when
      // starting from 0, are stored for later consumers.
      session.getCoolModel().setCoolImageNumber(frameRanges);
      session.getCoolModel().setImageNum(bitmapIndex);
   }

   private void renderRotation360() {
      frameCount2 = 0;
      CharFlipEffect spin = new CharFlipEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);
      // Both 0 and 360 are included, so this loop produces 37 frames.
      for (float rot = 0; rot <= 360; rot += 10) {
         if (stopped)
            return;

         Bitmap frame = spin.render(rot);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }
   }

   private void renderRotationStep() {
      frameCount2 = 0;
      FlipYEffect rotStep = new FlipYEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);
      // Produces 37 frames over 0 to 360 inclusive in steps of 10.
      for (float rot = 0; rot <= 360; rot += 10) {
         if (stopped)
            return;

         Bitmap frame = rotStep.render(rot);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }
   }

   private void renderSwing() {
      frameCount2 = 0;
      FlipXEffect rotBg = new FlipXEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);

      // Climbs from 0 to 90 in steps of 5 (19 frames), then the second loop descends from 90 back
      // to 0 (19 more). The 90 position is therefore rendered twice, for 38 frames in total.
      for (float rot = 0; rot <= 90; rot += 5) {
         if (stopped)
            return;

         Bitmap frame = rotBg.render(rot);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }

      for (float rot = 90; rot >= 0; rot -= 5) {
         if (stopped)
            return;

         Bitmap frame = rotBg.render(rot);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }
   }

   private void renderSpin() {
      frameCount2 = 0;
      RotateEffect spin = new RotateEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);
      // Uses a strict bound, so 360 is excluded and exactly 36 frames are written.
      for (float rot = 0; rot < 360; rot += 10) {
         if (stopped)
            return;

         Bitmap frame = spin.render(rot);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }
   }

   private void renderHalfLoop() {
      frameCount2 = 0;
      ArcBounceEffect arcBounce = new ArcBounceEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);

      // Capped at 100 frames and ended early by finished or by a null frame, like renderLoop.
      while (!arcBounce.finished && frameCount2 < 100) {
         if (stopped)
            return;

         Bitmap frame = arcBounce.render(frameCount2);
         if (frame == null) {
            return;
         }

         savePngFile("Bitmap", frame, bitmapIndex);
         frameCount2++;
         bitmapIndex++;
      }
   }

   private void renderSerial() {
      frameCount2 = 0;
      RotatingTextEffect spin = new RotatingTextEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);

      // Same 100-frame cap and null-frame exit as the other counter-driven effects.
      while (!spin.finished && frameCount2 < 100) {
         if (stopped)
            return;

         Bitmap frame = spin.render(frameCount2);
         if (frame == null) {
            return;
         }

         savePngFile("Bitmap", frame, bitmapIndex);
         frameCount2++;
         bitmapIndex++;
      }
   }

   private void renderSerialB() {
      frameCount2 = 0;
      WaveArcEffect spin = new WaveArcEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight);

      // Same 100-frame cap and null-frame exit as the other counter-driven effects.
      while (!spin.finished && frameCount2 < 100) {
         if (stopped)
            return;

         Bitmap frame = spin.render(frameCount2);
         if (frame == null) {
            return;
         }

         savePngFile("Bitmap", frame, bitmapIndex);
         frameCount2++;
         bitmapIndex++;
      }
   }

   private void renderFrames36() {
      frameCount2 = 0;
      // The 36 passed to the effect matches the loop bound, so the effect sees frame numbers 0
      // through 35.
      CircleWaveEffect circleWave = new CircleWaveEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight, 36);

      while (frameCount2 < 36) {
         if (stopped)
            return;

         Bitmap frame = circleWave.render(frameCount2);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }
   }

   private void renderFrames21() {
      frameCount2 = 0;
      // The 21 given to the effect matches the loop bound, giving frames 0 through 20.
      PulseScaleEffect pulse = new PulseScaleEffect(session.getContext(), paint, session.getCoolModel(), fontInterval, cellWidth, cellHeight, 21);

      while (frameCount2 < 21) {
         if (stopped)
            return;

         Bitmap frame = pulse.render(frameCount2);
         savePngFile("Bitmap", frame, bitmapIndex);
         bitmapIndex++;
         frameCount2++;
      }

   }

   /**
    * The steps run in a fixed order because each later pass works on the frames the earlier ones
    * wrote, and the database is touched only after all file work is done.
    */
   private void runPipeline() {
      DatabaseManager dbManager = null;
      boolean committed = false;
      try {
         initPaint();

         // Without flag bit 2 no frames are rendered here, and the later steps use whatever
         // bitmapIndex already holds.
         if ((session.getFlags() & 2) == 2) {
            renderCoolEffects();
         }

         if (stopped)
            return;

         if (fontScaleY > 0) {
            applyVerticalOffset(session.getCoolModel().getImageNum());
         }

         if (stopped)
            return;

         // The partition color is applied only when there is no color effect and the color is not
         // black.
         if (session.getCoolModel().getColorEffectContent().isEmpty() && session.getCoolModel().getPartitionColorRGB() != Color.BLACK) {
            applyPartitionColor(bitmapIndex);
         }

         if (stopped)
            return;

         // Lays the frames out as a single row of bitmapIndex columns. The later passes read that
         // count back through getEndCol.
         session.setEndRow(1);
         session.setEndCol(bitmapIndex);

         if (stopped)
            return;

         if ((session.getFlags() & 0x20) == 0x20) {
            prepareColorEffects();
         }

         if (stopped)
            return;

         // Blending happens only for a non-empty color effect that is marked static.
         if (!session.getCoolModel().getColorEffectContent().isEmpty() && session.getCoolModel().getColorEffectStatic()) {
            blendBitmaps(session.getEndCol());
         }

         if (session.getCoolModel().getMirrorFlag()) {
            applyColorFilter(session.getEndCol(), 0);
         }
         // Orientation values other than 1, 2 or 3 leave the frames unchanged.
         switch (session.getCoolModel().getOrientationT()) {
            case 3:
               applyOrientation(3, session.getEndCol());
               break;
            case 1:
               applyOrientation(1, session.getEndCol());
               break;
            case 2:
               applyOrientation(2, session.getEndCol());
               break;
         }

         if (stopped)
            return;

         if ((session.getFlags() & 0x200) == 0x200) {
            prepareBackground();
         }

         if (stopped)
            return;

         dbManager = DatabaseManager.getInstance();
         dbManager.init(session.getContext());
         dbManager.beginTransaction();

         DisplayDao displayDao = new DisplayDao(dbManager.getDatabase());
         // The array order must match the placeholders expected by executeReCreateUpdate: flag
         // value "1", company id, display id.
         displayDao.executeReCreateUpdate(new String[]{"1", session.getCoolModel().getCompanyID(), session.getCoolModel().getDisplayID()});

         if (stopped)
            return;

         PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
         // The program id appears three times and the literal "0" once, in the order
         // updateReCreateFlag consumes them.
         partitionDao.updateReCreateFlag(new String[]{"1", session.getCoolModel().getCompanyID(), session.getCoolModel().getDisplayID(),
                 session.getCoolModel().getProgramID(), session.getCoolModel().getProgramID(), "0", session.getCoolModel().getProgramID()});

         if (stopped)
            return;

         session.getCoolModel().setReCreate(true);
         session.updateInDatabase(dbManager.getDatabase());

         if (stopped)
            return;

         // committed becomes true only here, after the transaction is marked successful, so a stop
         // request or exception before this point leaves it false.
         dbManager.setTransactionSuccessful();
         committed = true;
      } catch (Exception localErr) {
         // failures are logged here and handled by the cleanup below
         Log.e("BitmapSequenceTask", "Bitmap sequence generation failed", localErr);
      } finally {
         // endTransaction and release run whenever the manager was obtained, including after a
         // stop request once the transaction has begun. In that case setTransactionSuccessful was
         // never called.
         if (dbManager != null) {
            dbManager.endTransaction();
            dbManager.release();
         }
         // generated files are kept only when the whole pipeline was committed
         if (!committed) {
            // Each folder is deleted only if its flag was enabled, so folders this run did not
            // produce are left alone.
            if ((session.getFlags() & 2) == 2) {
               FileUtils.deleteRecursively(new File(session.getPartitionDir() + File.separator + "Bitmap"));
            }
            if ((session.getFlags() & 0x20) == 0x20) {
               FileUtils.deleteRecursively(new File(session.getPartitionDir() + File.separator + "ColorEffect"));
            }
            if ((session.getFlags() & 0x200) == 0x200) {
               FileUtils.deleteRecursively(new File(session.getPartitionDir() + File.separator + "CoolBackground"));
            }
         }

         // Both flags are set on every exit path, so the task always reports itself finished and
         // stopped afterwards.
         stopped = true;
         finished = true;
         // complete is called only after a successful commit. Failed or stopped runs end silently
         // apart from the log entry.
         if (committed && listener != null) {
            listener.complete();
         }
      }
   }


   /**
    * Executes the whole pipeline synchronously on the calling thread.
    */
   @Override
   public void run() {
      runPipeline();
   }
}
