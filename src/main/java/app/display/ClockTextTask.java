/*
 * Background thread that renders a clock partition's unit labels, digits and optional text into
 * PNG layer files, then works out where the text and content sit in the time model. run calls
 * doRender, which sets up the paint and renders the label and digit strips or the text bitmap
 * depending on the host's flag bits. It then pads and rotates the layers, lays them out,
 * optionally prepares the background, and optionally marks the display and partition records for
 * re-creation inside a transaction. The stopped flag is checked between steps and ends the run
 * early. The finally block always marks the task stopped and finished, and notifies the listener
 * only when every step completed.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;
import android.util.Log;

import app.config.ImageConstants;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ClockTextTask extends CoolBackgroundThread {
   /**
    * Shared text paint created by setupPaint and recolored before each string is rendered.
    */
   private TextPaint paint = null;
   /**
    * Extra pixels added to the right of each text bitmap when italic is on, so the slant has room.
    */
   private int italicPadding = 0;
   private String labelFormat0 = "天小时分秒";       // Chinese simplified: 天小时分秒
   private String labelFormat1 = "天小時分秒";       // Chinese traditional: 天小時分秒
   /**
    * Label string drawn for format index 2. It is cropped with cropLeading instead of cropBorders.
    */
   private String labelFormat2 = ":::::";
   private String digitLabels = "0123456789"; // digit labels

   /**
    * Partition that owns the time model, glyph heights and frame files this task reads and
    * updates.
    */
   private TablePartition host;

   public ClockTextTask(TablePartition file) {
      super(file);
      this.host = file;
   }


   /**
    * Computes text and content coordinates in the time model, starting from the centered origin of
    * the model's position. All four coordinates are first reset to 0, so values not set below stay
    * 0.
    */
   private void layoutText() {
      Point originalPoint = this.host.getCenteredPoint(
         this.host.getTimeModel().getX(),
         this.host.getTimeModel().getY(),
         1
      );

      int x = originalPoint.x;
      int y = originalPoint.y;

      this.host.getTimeModel().setTextX(0);
      this.host.getTimeModel().setTextY(0);
      this.host.getTimeModel().setContentX(0);
      this.host.getTimeModel().setContentY(0);


      int formatHeight = 0;

      // In single-select mode one line of height maxCharHeight is centered vertically in the cell,
      // and text and content share the same point.
      if (this.host.getTimeModel().getSingleSelect()) {
         int h = this.cellHeight;
         if (h > this.host.maxCharHeight) {
            y += (int) Math.ceil((h - this.host.maxCharHeight) / 2);
         }

         this.host.getTimeModel().setTextX(x);
         this.host.getTimeModel().setTextY(y);
         this.host.getTimeModel().setContentX(x);
         this.host.getTimeModel().setContentY(y);
      } else {
         int gap = 0;

         int totalTextHeight = 0;

         int units = 1;

         // A nonempty text line adds secondHeight and makes two stacked units: text above, format
         // line below.
         if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
            totalTextHeight = this.host.secondHeight;
            units = 2;
         }

         int format = this.host.getTimeModel().getFormatIndex();
         // Format line height is the taller of the minute height and the height tied to the
         // format: day for 0, hour for 1, separator for 2.
         switch (format) {
            case 0 -> formatHeight = Math.max(this.host.dayHeight, this.host.minuteHeight);
            case 1 -> formatHeight = Math.max(this.host.hourHeight, this.host.minuteHeight);
            case 2 -> formatHeight = Math.max(this.host.separatorHeight, this.host.minuteHeight);
            default -> formatHeight = 0;
         }
         totalTextHeight += formatHeight;

         int cellInnerHeight = this.cellHeight;
         if (cellInnerHeight > totalTextHeight) {
            // With two units the spare space becomes the gap between them. For cellHeight 40,
            // secondHeight 10 and formatHeight 16 the total is 26 and the gap is 14. y stays put,
            // so the text goes at y and the content at y + 24.
            if (units == 2) {
               gap = (int) Math.floor((cellInnerHeight - totalTextHeight) / (units - 1));
               y += (int) Math.floor((this.cellHeight - totalTextHeight - gap * (units - 1)) / 2);
            } else {
               // With one unit the spare height is split above and below. For cellHeight 40 and
               // formatHeight 16, y moves down by 12.
               y += (int) Math.ceil((cellInnerHeight - totalTextHeight) / 2);
            }

            if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
               this.host.getTimeModel().setTextY(y);
               y += this.host.secondHeight + gap;
            }

            this.host.getTimeModel().setContentY(y);
         } else {
            // When the lines do not fit, no gap is used and the content follows directly after the
            // text.
            if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
               this.host.getTimeModel().setTextY(y);
               y += this.host.secondHeight;
            }

            this.host.getTimeModel().setContentY(y);
         }
      }

      // Orientations 1 and 3 draw sideways, so the vertical layout position moves onto the x axis.
      if (this.host.getTimeModel().getSingleSelect()) {
         switch (this.host.getTimeModel().getOrientationT()) {
            case 1:
            case 3:
               this.host.getTimeModel().setContentX(y);
               this.host.getTimeModel().setContentY(x);
               if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
                  this.host.getTimeModel().setTextX(y);
                  this.host.getTimeModel().setTextY(x);
               }
            default:
         }
      } else {
         switch (this.host.getTimeModel().getOrientationT()) {
            case 1:
               if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
                  // offset is formatHeight minus secondHeight; with 16 and 10 the text moves 6
                  // further along, lining up with the larger format line.
                  int offset = formatHeight - this.host.secondHeight;
                  this.host.getTimeModel().setContentX(this.host.getTimeModel().getTextY());
                  this.host.getTimeModel().setTextX(this.host.getTimeModel().getContentY() + offset);
               } else {
                  this.host.getTimeModel().setContentX(this.host.getTimeModel().getContentY());
                  this.host.getTimeModel().setTextX(0);
               }

               this.host.getTimeModel().setTextY(0);
               this.host.getTimeModel().setContentY(0);
               break;
            case 2:
               // Orientation 2 swaps the text and content positions, shifting the text by the same
               // offset.
               if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
                  int offset = formatHeight - this.host.secondHeight;
                  int temp = this.host.getTimeModel().getTextY();
                  this.host.getTimeModel().setTextY(this.host.getTimeModel().getContentY() + offset);
                  this.host.getTimeModel().setContentY(temp);
               }

               this.host.getTimeModel().setTextX(0);
               this.host.getTimeModel().setContentX(0);
               break;
            // Orientation 3 moves the positions onto x without the offset used for orientation 1.
            case 3:
               this.host.getTimeModel().setContentX(this.host.getTimeModel().getContentY());
               if (this.host.getTimeModel().getTextSelect() && !this.host.getTimeModel().getTextValue().trim().isEmpty()) {
                  this.host.getTimeModel().setTextX(this.host.getTimeModel().getTextY());
               }

               this.host.getTimeModel().setTextY(0);
               this.host.getTimeModel().setContentY(0);
               break;
            default:

               break;
         }
      }

   }


   /**
    * Clears layers 0 to 3 so no stale label or digit strip from an earlier render remains.
    */
   private void prepareBitmaps() {
      this.deleteImage("Bitmap", 0);
      this.deleteImage("Bitmap", 1);
      this.deleteImage("Bitmap", 2);
      this.deleteImage("Bitmap", 3);
   }


   /**
    * Renders each character of text into its own bitmap, then packs them into one strip of
    * equal-width cells. The strip is saved as layer type. Returns without saving if the task is
    * stopped part way.
    */
   private void renderString(String text, byte type) {
      ArrayList<Bitmap> bitmaps = new ArrayList<>();
      int maxWidth = 0;
      int maxHeight = 0;

      for (int idx = 0; idx < text.length(); idx++) {
         if (this.stopped) {
            return;
         }

         String ch = text.substring(idx, idx + 1);

         // estimate bitmap size
         int textHeight = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);

         int textWidth = (int) Math.ceil(paint.measureText(ch));
         // Each glyph bitmap is sized from the font's ascent-to-descent height and the measured
         // width plus italicPadding.
         Bitmap charBitmap = Bitmap.createBitmap(textWidth + this.italicPadding, textHeight, ImageConstants.BitmapConfigs.CONFIG);
         Canvas canvas = new Canvas(charBitmap);
         // Opaque black is the background the crop helpers work against.
         canvas.drawColor(Color.BLACK);
         // The baseline sits at the absolute ascent, so the tallest glyphs start at the top row.
         canvas.drawText(ch, 0, Math.abs(paint.getFontMetrics().ascent), this.paint);

         // Type 2 trims only the blank rows above and below; other types trim every border.
         if (type == 2) {
            charBitmap = BitmapUtils.cropLeading(
                charBitmap,
                BitmapUtils.countTopBlankRows(charBitmap),
                BitmapUtils.countBottomBlankRows(charBitmap)
            );
         } else {
            charBitmap = BitmapUtils.cropBorders(charBitmap);
         }

         maxWidth = Math.max(charBitmap.getWidth(), maxWidth);
         maxHeight = Math.max(charBitmap.getHeight(), maxHeight);
         bitmaps.add(charBitmap);
      }

      if (this.stopped) {
         return;
      }

      // Every cell is maxWidth wide. Ten digits with a widest glyph of 12 give a 120-pixel strip,
      // and an 8-pixel glyph in cell r is drawn at r * 12 + 2.
      Bitmap strip = Bitmap.createBitmap(maxWidth * text.length(), maxHeight, ImageConstants.BitmapConfigs.CONFIG);
      Canvas canvas = new Canvas(strip);
      canvas.drawColor(Color.BLACK);

      for (int r = 0; r < bitmaps.size(); r++) {
         if (this.stopped) {
            return;
         }

         Bitmap e = bitmaps.get(r);
         canvas.drawBitmap(e, (float) (r * maxWidth + (maxWidth - e.getWidth()) / 2),
            (float) ((maxHeight - e.getHeight()) / 2), null);
      }


      this.savePngFile("Bitmap", strip, type);
   }


   /**
    * Loads one saved layer, pads it to the needed height and turns it to the model's orientation.
    * The file is rewritten only when one of these steps changed it. A missing layer file is
    * skipped.
    */
   private void renderLayer(byte layer) {
      int neededHeight;
      if (this.host.getTimeModel().getSingleSelect()) {
         neededHeight = this.host.maxCharHeight;
      } else {
         int modifyImage;
         switch (this.host.getTimeModel().getFormatIndex()) {
            case 0 -> modifyImage = Math.max(this.host.dayHeight, this.host.minuteHeight);
            case 1 -> modifyImage = Math.max(this.host.hourHeight, this.host.minuteHeight);
            case 2 -> modifyImage = Math.max(this.host.separatorHeight, this.host.minuteHeight);
            default -> modifyImage = Math.max(this.host.dayHeight, this.host.minuteHeight);
         }

         neededHeight = modifyImage;
      }


      Bitmap bitmap = this.host.loadFrameFile("Bitmap", layer);

      if (bitmap == null) {
         return;
      }

      boolean changed = false;
      if (bitmap.getHeight() < neededHeight) {
         // Shorter bitmaps are centered vertically on a black canvas of the needed height.
         Bitmap padded = Bitmap.createBitmap(bitmap.getWidth(), neededHeight, ImageConstants.BitmapConfigs.CONFIG);
         Canvas canvas = new Canvas(padded);
         canvas.drawColor(Color.BLACK);
         canvas.drawBitmap(bitmap, 0.0F, (float) ((neededHeight - bitmap.getHeight()) / 2), null);
         bitmap = padded;
         changed = true;
      }

      // Layer 4 holds the text value and is rotated as one image; label and digit strips go
      // through applyStripMode with their label string.
      if (layer == 4) {
         if (this.host.getTimeModel().getOrientationT() != 0) {
            bitmap = this.host.rotateBitmap(this.host.getTimeModel().getOrientationT(), bitmap);
            changed = true;
         }
      } else if (this.host.getTimeModel().getOrientationT() != 0) {
         bitmap = this.applyStripMode(this.host.getTimeModel().getOrientationT(), bitmap, getLabel(layer));
         changed = true;
      }

      if (changed) {
         this.savePngFile("Bitmap", bitmap, layer);
      }

   }


   /**
    * Renders the trimmed text value as a single bitmap, crops its borders and saves it as layer 4.
    */
   private void renderTextValue() {
      String text = this.host.getTimeModel().getTextValue().trim();

      // estimate bitmap size
      int textHeight = (int) Math.ceil(this.paint.getFontMetrics().descent - this.paint.getFontMetrics().ascent);

      int textWidth = (int) Math.ceil(this.paint.measureText(text));
      Bitmap textBitmap = Bitmap.createBitmap(textWidth + this.italicPadding, textHeight, ImageConstants.BitmapConfigs.CONFIG);
      Canvas textCanvas = new Canvas(textBitmap);
      textCanvas.drawColor(Color.BLACK);
      textCanvas.drawText(text, 0, Math.abs(this.paint.getFontMetrics().ascent), this.paint);

      textBitmap = BitmapUtils.cropBorders(textBitmap);
      this.savePngFile("Bitmap", textBitmap, (byte) 4);
   }


   /**
    * Maps a layer index to the string rendered into it; other layers get an empty string.
    */
   private String getLabel(int layer) {
      switch (layer) {
         case 0:
            return this.labelFormat0;
         case 1:
            return this.labelFormat1;
         case 2:
            return this.labelFormat2;
         case 3:
            return this.digitLabels;
         default:
            return "";
      }
   }


   /**
    * Builds the text paint from the time model's font settings and records the cell size in units
    * for the current orientation. Does nothing if the task is already stopped.
    */
   private void setupPaint() {
      if (this.stopped) {
         return;
      }

      // create paint for drawing text onto bitmap
      this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      this.paint.setAntiAlias(false);
      this.paint.setDither(true);
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setTypeface(this.host.getTypeface());
      this.paint.setTextSize(this.host.getTimeModel().getFontSize());
      this.paint.setFakeBoldText(this.host.getTimeModel().getFontBold());
      this.paint.setUnderlineText(this.host.getTimeModel().getFontUnderline());
      if (this.host.getTimeModel().getFontItalic()) {
         this.paint.setTextSkewX(-0.5F);
         // Padding follows the font's descent plus 2 pixels, because the -0.5 skew pushes glyphs
         // past their measured width.
         this.italicPadding = (int) Math.abs(this.paint.getFontMetrics().descent) + 2;
      } else {
         this.paint.setTextSkewX(0.0F);
      }

      this.cellHeight = this.host.getInnerHeightUnits(this.host.getTimeModel().getOrientationT(), 1);
      this.cellWidth = this.host.getInnerWidthUnits(this.host.getTimeModel().getOrientationT(), 1);
   }

   /**
    * Runs the render steps in order, checking stopped after each one. An early return still runs
    * the finally block.
    */
   private void doRender() {
      DatabaseManager manager = null;
      // set only when every step has run to the end
      boolean completed = false;

      try {
         this.setupPaint();


         boolean hasTime = false;
         boolean hasText = false;

         // Bit 256 of the host flags selects rendering the unit labels for the current format and
         // the digit strip.
         if ((this.host.getFlags() & 256) == 256) {
            this.prepareBitmaps();
            if (this.stopped) {
               return;
            }


            this.paint.setColor(this.host.getTimeModel().getUnitColorRGB());
            int format = this.host.getTimeModel().getFormatIndex();
            switch (format) {
               case 0 -> this.renderString(this.labelFormat0, (byte) 0);
               case 1 -> this.renderString(this.labelFormat1, (byte) 1);
               case 2 -> this.renderString(this.labelFormat2, (byte) 2);
               default -> this.renderString(this.labelFormat0, (byte) 0);
            }


            if (this.stopped)
               return;

            this.paint.setColor(this.host.getTimeModel().getDateColorRGB());
            this.renderString(this.digitLabels, (byte) 3);
            hasTime = true;
         }


         if (this.stopped)
            return;

         // Bit 2 together with the text option clears layer 4. A new text image is rendered only
         // if the trimmed text is nonempty.
         if ((this.host.getFlags() & 2) == 2 && this.host.getTimeModel().getTextSelect()) {
            this.deleteImage("Bitmap", (byte) 4);
            this.paint.setColor(this.host.getTimeModel().getTextColorRGB());
            if (!this.host.getTimeModel().getTextValue().trim().isEmpty()) {
               this.renderTextValue();
               hasText = true;
            }
         }


         if (this.stopped)
            return;

         // Glyph heights are measured after the images are written and before padding and layout
         // use them.
         this.host.measureGlyphs();


         if (this.stopped)
            return;

         this.renderLayers(hasTime, hasText);

         if (this.stopped)
            return;

         this.layoutText();

         if (this.stopped)
            return;

         // Bit 512 requests the background, which the finally block removes again if the run does
         // not complete.
         if ((this.host.getFlags() & 512) == 512) {
            this.prepareBackground();
         }

         if (this.stopped)
            return;

         // Bit 1 marks the display and partition records for re-creation and saves the model, all
         // in one transaction.
         if ((this.host.getFlags() & 1) == 1) {
            manager = DatabaseManager.getInstance();
            manager.init(this.host.getContext());
            manager.beginTransaction();
            DisplayDao displayDao = new DisplayDao(manager.getDatabase());
            displayDao.executeReCreateUpdate(new String[]{"1", this.host.getTimeModel().getCompanyID(), this.host.getTimeModel().getDisplayID()
            });
            if (this.stopped) {
               return;
            }

            PartitionDao partitionDao = new PartitionDao(manager.getDatabase());
            partitionDao.updateReCreateFlag(new String[]{"1", this.host.getTimeModel().getCompanyID(),
                this.host.getTimeModel().getDisplayID(), this.host.getTimeModel().getProgramID()
                , this.host.getTimeModel().getProgramID(), "0", this.host.getTimeModel().getProgramID()
            });
            if (this.stopped) {
               return;
            }

            this.host.getTimeModel().setReCreate(true);
            this.host.updateInDatabase(manager.getDatabase());

            if (this.stopped) {
               return;
            }
         }

         // Reached only when no step returned early or threw, so the transaction is marked
         // successful only in that case.
         if (manager != null) {
            manager.setTransactionSuccessful();
         }
         completed = true;
      } catch (Exception e) {
         // a failed render is cleaned up in the finally block
         Log.e("ClockTextTask", "Clock text render failed", e);
      } finally {
         if (manager != null) {
            manager.endTransaction();
            manager.release();
         }
         // an interrupted or failed render leaves no background behind
         if (!completed && (this.host.getFlags() & 512) == 512) {
            FileUtils.deleteRecursively(new File(this.host.getPartitionDir() + File.separator + "CoolBackground"));
         }

         this.stopped = true;
         this.finished = true;
         if (completed && listener != null)
            listener.complete();
      }
   }

   /**
    * Pads and rotates the layers rendered in this run. When no new text was rendered, any existing
    * layer 4 file is still used to update maxCharHeight and secondHeight.
    */
   private void renderLayers(boolean hasTime, boolean hasText) {
      if (hasTime) {
         this.renderLayer((byte) 0);
         this.renderLayer((byte) 1);
         this.renderLayer((byte) 2);
         this.renderLayer((byte) 3);
      }

      if (hasText) {
         this.renderLayer((byte) 4);
      } else {
         Bitmap bitmap = this.host.loadFrameFile("Bitmap", 4);
         if (bitmap != null) {
            // For orientations other than 0 and 2 the saved text image is rotated, so its width
            // holds the text height.
            if (this.host.getTimeModel().getOrientationT() != 0 && this.host.getTimeModel().getOrientationT() != 2) {
               this.host.maxCharHeight = Math.max(this.host.maxCharHeight, bitmap.getWidth());
               this.host.secondHeight = bitmap.getWidth();
            } else {
               this.host.maxCharHeight = Math.max(this.host.maxCharHeight, bitmap.getHeight());
               this.host.secondHeight = bitmap.getHeight();
            }
         }
      }

   }

   @Override
   public void run() {
      this.doRender();
   }
}
