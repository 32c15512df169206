/*
 * Turns a time-display partition's settings into stored bytes and rendered bitmaps, and rebuilds
 * them from stored bytes. buildIdBytes packs the TimeModel's settings, colours, free text and nine
 * text-run records after the base data, and getDataFlag parses the same layout back into the
 * fields below. writeBitmaps then pushes those fields into the model and writes the first layout
 * page's frames as PNG and .cah files. applyLayout fills an effect block either from existing .cah
 * caches or by rebuilding them from the PNGs. getBitmapIndices decides which numbered files take
 * part, and the same ordered list drives building, loading, checking and writing. getDataFlag must
 * run before writeBitmaps, because applySettings reads timeValues[0] to [3].
 */
package animation.cache;

import app.codec.ByteUtil;
import app.display.TablePartition;
import app.display.PartitionRenderer;
import app.error.AbortException;
import app.util.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.fk189.fkshow.model.TimeModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import lombok.SneakyThrows;

public class DateTimeElement extends PartitionData {
   /**
    * Filled by getDataFlag from a count-prefixed int list in the same layout encodeSettings
    * produces: seconds, packed flags, packed text position and packed content position. It must
    * hold at least four values before writeBitmaps runs.
    */
   int[] timeValues = null;
   String sourceText = "";
   /**
    * Decoded from UTF-16 little-endian bytes by getDataFlag. It reaches the model only when bit
    * 0x10 of the packed flags is set.
    */
   String textValue = "";
   /**
    * The three colours start as red, and getDataFlag also turns any stored value of 0 back into
    * red, so a zero colour never survives a parse.
    */
   int unitColor = Color.RED;
   int dateColor = Color.RED;
   int textColor = Color.RED;
   /**
    * TextRun records parsed by getDataFlag. writeBitmaps applies only the first one's font size
    * and style flags to the model.
    */
   LinkedList runs = new LinkedList<>();

   /**
    * Builds a single page with one EffectFrame per entry of getBitmapIndices, in list order. Each
    * frame is decoded from its PNG and written back as a .cah cache. An empty index list still
    * yields one page, with count 0. Each frame gets page index pageIndex + i, so consecutive files
    * take consecutive page numbers.
    */
   private BitmapPage[] buildFullBitmaps(String partitionDir, TablePartition partition, EffectBlock effectBlock, int index, int pageIndex) {
      LinkedList indices = this.getBitmapIndices(partition);
      BitmapPage[] pages;
      if (indices.size() > 0) {
         BitmapPage page = new BitmapPage();
         pages = new BitmapPage[]{page};
         page.index = pageIndex;
         page.count = indices.size();

         for (int i = 0; i < indices.size(); ++i) {
            this.notifyListener();
            Integer bitmapIndex = (Integer) indices.get(i);
            String separator = File.separator;
            EffectFrame frame = this.loadBitmapFile(partitionDir + separator + "Bitmap" + separator + bitmapIndex + ".png", index, pageIndex + i);
            page.bitmaps.add(frame);
            // Index 4 is the free text bitmap, the others belong to the time content
            if (bitmapIndex.intValue() == 4) {
               frame.x = partition.getTimeModel().getTextX();
               frame.y = partition.getTimeModel().getTextY();
            } else {
               frame.x = partition.getTimeModel().getContentX();
               frame.y = partition.getTimeModel().getContentY();
            }
            // The cache is saved only after x and y are set. buildCachedBitmaps later reads these
            // files instead of the PNGs and does not set positions itself.
            frame.save(partitionDir + separator + "Bitmap" + separator + bitmapIndex + ".cah");
         }
      } else {
         BitmapPage page = new BitmapPage();
         pages = new BitmapPage[]{page};
         page.index = pageIndex;
         page.count = 0;
      }
      return pages;
   }

   /**
    * Same page shape as buildFullBitmaps, but each frame is filled by load from its .cah file.
    * applyLayout calls this only when reCreate is off and bitmapsExist has found every cache file.
    */
   private BitmapPage[] buildCachedBitmaps(String partitionDir, TablePartition partition, EffectBlock effectBlock, int index, int pageIndex) {
      LinkedList indices = this.getBitmapIndices(partition);
      BitmapPage[] pages;
      if (indices.size() > 0) {
         BitmapPage page = new BitmapPage();
         pages = new BitmapPage[]{page};
         page.index = pageIndex;
         page.count = indices.size();

         for (int i = 0; i < indices.size(); ++i) {
            this.notifyListener();
            int bitmapIndex = (Integer) indices.get(i);
            String separator = File.separator;
            String cachePath = partitionDir + separator + "Bitmap" + separator + bitmapIndex + ".cah";
            EffectFrame frame = new EffectFrame();
            frame.load(cachePath);
            page.bitmaps.add(frame);
         }
      } else {
         BitmapPage page = new BitmapPage();
         pages = new BitmapPage[]{page};
         page.index = pageIndex;
         page.count = 0;
      }
      return pages;
   }

   /**
    * Writes fixed effect parameters, then stores the four encodeSettings values in colRepeat,
    * rowRepeat, stepX and stepY. Any exception makes it return false, and applyLayout passes that
    * on as failure.
    */
   private boolean configureEffect(TablePartition partition, EffectBlock effectBlock, int index) {
      boolean done = false;

      try {
         effectBlock.inSettings.effectType = 16;
         effectBlock.inSettings.effectIndex = 0;
         effectBlock.inSettings.reserved = 1;
         effectBlock.inSettings.speedValue = 2;
         effectBlock.inSettings.stopValue = 1000;
         // encodeSettings always returns four ints, so all four length guards below pass and every
         // field is assigned.
         int[] settings = this.encodeSettings(partition, PartitionData.colorBits(partition));
         if (settings.length > 0) {
            effectBlock.inSettings.colRepeat = settings[0];
         }

         if (settings.length > 1) {
            effectBlock.inSettings.rowRepeat = settings[1];
         }

         if (settings.length > 2) {
            effectBlock.inSettings.stepX = settings[2];
         }

         if (settings.length > 3) {
            effectBlock.inSettings.stepY = settings[3];
         }

         effectBlock.hasOutEffect = false;
         done = true;
      } catch (Exception e) {
      }

      return done;
   }

   /**
    * Concatenates the 44-byte record of every run from buildRuns. Nine runs give 9 * 44 = 396
    * bytes. If a write throws, the bytes already written are still returned.
    */
   private byte[] runsToBytes(TablePartition partition) {
      LinkedList list = this.buildRuns(partition);
      int size = list.size() * 44;
      byte[] result = null;
      ByteArrayOutputStream stream = null;

      try {
         stream = new ByteArrayOutputStream(size);

         for (int i = 0; i < list.size(); ++i) {
            stream.write(((TextRun) list.get(i)).toBytes());
         }
      } catch (Exception e) {
      }

      if (stream != null) {
         try {
            result = stream.toByteArray();
            stream.close();
         } catch (Exception e) {
         }
      }

      return result;
   }

   /**
    * Reverses encodeSettings. values[0] becomes a date string, the low bits of values[1] are
    * selection flags, its upper 16 bits are the format, and values[2] and values[3] are y << 16 |
    * x pairs. For example, flags 0x1000F turn second, minute, hour and day on, text and type off,
    * single on, and set format 1.
    */
   private void applySettings(int[] values, TablePartition partition) {
      TimeModel model = partition.getTimeModel();
      model.setTargetDate(this.secondsToDate(values[0]));
      int flags = values[1];
      if ((flags & 1) == 1) {
         model.setSecondSelect(true);
      } else {
         model.setSecondSelect(false);
      }

      if ((flags & 2) == 2) {
         model.setMinuteSelect(true);
      } else {
         model.setMinuteSelect(false);
      }

      if ((flags & 4) == 4) {
         model.setHourSelect(true);
      } else {
         model.setHourSelect(false);
      }

      if ((flags & 8) == 8) {
         model.setDaySelect(true);
      } else {
         model.setDaySelect(false);
      }

      if ((flags & 16) == 16) {
         model.setTextSelect(true);
         // The text itself comes from textValue parsed by getDataFlag, not from the settings ints.
         model.setTextValue(this.textValue);
      } else {
         model.setTextSelect(false);
      }

      // Bit 0x20 is inverted relative to the model: when the bit is set, single-select is off,
      // matching how encodeSettings sets it.
      if ((flags & 32) == 32) {
         model.setSingleSelect(false);
      } else {
         model.setSingleSelect(true);
      }

      if ((flags & 64) == 64) {
         model.setTypeSelect(true);
      } else {
         model.setTypeSelect(false);
      }

      // Format values other than 0, 1 and 2 fall back to format index 0.
      int format = values[1] >> 16;
      if (format != 0) {
         if (format != 1) {
            if (format != 2) {
               model.setFormatIndex((byte) 0);
            } else {
               model.setFormatIndex((byte) 2);
            }
         } else {
            model.setFormatIndex((byte) 1);
         }
      } else {
         model.setFormatIndex((byte) 0);
      }

      // Example: 0x00200010 gives textX 16 and textY 32.
      int textPosition = values[2];
      model.setTextX(textPosition & 0xffff);
      model.setTextY(textPosition >> 16 & 0xffff);
      int contentPosition = values[3];
      model.setContentX(contentPosition & 0xffff);
      model.setContentY(contentPosition >> 16 & 0xffff);
   }

   /**
    * Produces the four ints that configureEffect copies into the effect block and that
    * buildIdBytes serialises: seconds since the base time, packed flags with the format in bits 16
    * and up, and packed text and content positions. The positions are border-corrected, and either
    * placed after the text or centred, depending on single-select.
    */
   private int[] encodeSettings(TablePartition partition, int colorBits) {
      TimeModel model = partition.getTimeModel();
      // The seconds are taken as an absolute value and cast to int.
      int seconds = (int) Math.abs(this.dateToSeconds(model.getTargetDate()));
      int flags = model.getSecondSelect() ? 1 : 0;
      if (model.getMinuteSelect()) {
         flags |= 2;
      }

      if (model.getHourSelect()) {
         flags |= 4;
      }

      if (model.getDaySelect()) {
         flags |= 8;
      }

      // The text bit needs a non-empty text as well as textSelect. getTextValue must be non-null
      // whenever textSelect is true, because isEmpty is called on it.
      if (model.getTextSelect() && !model.getTextValue().isEmpty()) {
         flags |= 0x10;
      }

      if (!model.getSingleSelect()) {
         flags |= 0x20;
      }

      if (model.getTypeSelect()) {
         flags |= 0x40;
      }

      byte formatIndex = model.getFormatIndex();
      int format;
      if (formatIndex != 0) {
         if (formatIndex == 1) {
            format = 1;
         } else if (formatIndex == 2) {
            format = 2;
         } else {
            format = 0;
         }
      } else {
         format = 0;
      }

      // Example: flags 0x0B with format 2 pack to 0x2000B.
      int packedFlags = flags | format << 16;
      int textY = model.getTextY() & 0xffff;
      int textX = model.getTextX() & 0xffff;
      model.getContentY();
      model.getContentX();
      // Orientation values 1 and 3 switch every placement below to heights and Y; any other value
      // uses widths and X.
      byte orientation = partition.getPartitionModel().getOrientationT();
      int contentX;
      int contentY;
      // Single layout: model positions minus the border, with the time content moved to sit after
      // the text bitmap.
      if (model.getSingleSelect()) {
         contentX = model.getContentX();
         contentY = model.getContentY();
         int border;
         if (partition.getPartitionModel().getBorderFlag()) {
            border = BorderEffect.borderHeight(partition);
         } else {
            border = 0;
         }

         // Each coordinate loses the border only when it is at least the border, so none goes
         // negative here. With border 2, textX 1 stays 1 and textX 5 becomes 3.
         if (textY >= border) {
            textY -= border;
         }

         if (textX >= border) {
            textX -= border;
         }

         if (contentX >= border) {
            contentX -= border;
         }

         if (contentY >= border) {
            contentY -= border;
         }

         if (model.getTextSelect() && !model.getTextValue().isEmpty()) {
            String partitionDir = partition.getPartitionDir();
            String separator = File.separator;
            Bitmap bitmap = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "4.png");
            if (bitmap != null) {
               // Time content follows right after (or below) the text
               if (orientation != 1 && orientation != 3) {
                  // Example: a text bitmap 40 wide with spaceWidth 4 sets contentX to 44. The
                  // value replaces the border-corrected contentX rather than being added to it.
                  contentX = bitmap.getWidth() + model.getSpaceWidth();
               } else {
                  contentY = bitmap.getHeight() + model.getSpaceWidth();
               }
            }
         }
      } else {
         // Multi layout: text and content are centred in the inner area, which is the partition
         // size minus one border on each side.
         contentX = model.getContentX();
         contentY = model.getContentY();
         int border;
         if (partition.getPartitionModel().getBorderFlag()) {
            border = BorderEffect.borderHeight(partition);
         } else {
            border = 0;
         }

         if (textY >= border) {
            textY -= border;
         }

         if (textX >= border) {
            textX -= border;
         }

         if (contentX >= border) {
            contentX -= border;
         }

         if (contentY >= border) {
            contentY -= border;
         }

         if (model.getTextSelect() && !model.getTextValue().isEmpty()) {
            String partitionDir = partition.getPartitionDir();
            String separator = File.separator;
            Bitmap bitmap = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "4.png");
            if (bitmap != null) {
               // Center the text inside the inner area
               if (orientation != 1 && orientation != 3) {
                  int available = partition.getPartitionModel().getWidth() - border * 2;
                  if (bitmap.getWidth() < available) {
                     // Example: width 100 and border 2 give available 96, and a text bitmap 40
                     // wide gives textX (96 - 40) >> 1 = 28. If the bitmap is not narrower than
                     // available, textX keeps its border-corrected value.
                     textX = available - bitmap.getWidth() >> 1;
                  }
               } else {
                  int available = partition.getPartitionModel().getHeight() - border * 2;
                  if (bitmap.getHeight() < available) {
                     textY = available - bitmap.getHeight() >> 1;
                  }
               }
            }
         }

         if (orientation != 1 && orientation != 3) {
            int width = this.measureWidth(partition);
            // Example: width 100, border 2 and a measured width of 60 give (100 - 4 - 60) / 2 =
            // 18. A negative result is clamped to 0 below.
            int centered = (partition.getPartitionModel().getWidth() - border * 2 - width) / 2;
            contentX = centered < 0 ? 0 : centered;
         } else {
            int height = this.measureHeight(partition);
            contentY = (partition.getPartitionModel().getHeight() - border * 2 - height) / 2;
            if (contentY < 0) {
               contentY = 0;
            }
         }
      }

      // X goes in the low 16 bits and Y in the high 16 bits, each masked to 16 bits, which is the
      // split applySettings reverses.
      return new int[]{seconds, packedFlags, (textY & 0xffff) << 16 | textX & 0xffff, 0xffff & contentX | (contentY & 0xffff) << 16};
   }

   // Seconds elapsed since 2001-01-01 00:00:00; falls back to the current time
   private long dateToSeconds(String date) {
      DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      long target = 0L;
      long base = 0L;

      try {
         base = format.parse("20010101000000").getTime();
         // A null, empty or unparsable date uses the current time. The format-then-parse round
         // trip drops milliseconds, so the result is whole seconds.
         target = date != null && !date.isEmpty() ? format.parse(date).getTime()
               : format.parse(format.format(new Date())).getTime();
      } catch (ParseException e) {
         try {
            target = format.parse(format.format(new Date())).getTime();
         } catch (Exception e1) {
         }
      }

      return (target - base) / 1000L;
   }

   /**
    * Inverse of dateToSeconds: adds the seconds to the base time and formats the result as a
    * 14-digit yyyyMMddHHmmss string in the default time zone.
    */
   private String secondsToDate(long seconds) {
      DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
      long base = 0L;

      try {
         base = format.parse("20010101000000").getTime();
      } catch (ParseException e) {
      }

      return format.format(new Date(base + seconds * 1000L));
   }

   /**
    * Builds nine runs of types 0 to 8 that share the model's font id, size and style. The value
    * runs 0, 2, 4 and 6 use the date colour, the unit runs 1, 3, 5 and 7 use the unit colour, and
    * run 8 uses the text colour. The text field receives the font id.
    */
   private LinkedList buildRuns(TablePartition partition) {
      LinkedList list = new LinkedList<>();
      TimeModel model = partition.getTimeModel();
      byte formatIndex = partition.getTimeModel().getFormatIndex();
      String dayUnit = "\u5929";
      String minuteUnit = "\u5206";
      String secondUnit = "\u79d2";
      String hourUnit;
      // Format 2 replaces all four unit strings with ":", format 1 changes only the hour unit
      // string, and any other format uses the default hour unit string.
      if (formatIndex != 1) {
         if (formatIndex != 2) {
            hourUnit = "\u5c0f\u65f6";
         } else {
            dayUnit = ":";
            hourUnit = ":";
            minuteUnit = ":";
            secondUnit = ":";
         }
      } else {
         hourUnit = "\u5c0f\u6642";
      }

      TextRun days = new TextRun(0);
      days.text = model.getFontID();
      days.fontSize = model.getFontSize();
      days.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      days.color = model.getDateColorRGB();
      list.add(days);
      TextRun dayLabel = new TextRun(1, dayUnit);
      dayLabel.text = model.getFontID();
      dayLabel.fontSize = model.getFontSize();
      dayLabel.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      dayLabel.color = model.getUnitColorRGB();
      list.add(dayLabel);
      TextRun hours = new TextRun(2);
      hours.text = model.getFontID();
      hours.fontSize = model.getFontSize();
      hours.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      hours.color = model.getDateColorRGB();
      list.add(hours);
      TextRun hourLabel = new TextRun(3, hourUnit);
      hourLabel.text = model.getFontID();
      hourLabel.fontSize = model.getFontSize();
      hourLabel.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      hourLabel.color = model.getUnitColorRGB();
      list.add(hourLabel);
      TextRun minutes = new TextRun(4);
      minutes.text = model.getFontID();
      minutes.fontSize = model.getFontSize();
      minutes.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      minutes.color = model.getDateColorRGB();
      list.add(minutes);
      TextRun minuteLabel = new TextRun(5, minuteUnit);
      minuteLabel.text = model.getFontID();
      minuteLabel.fontSize = model.getFontSize();
      minuteLabel.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      minuteLabel.color = model.getUnitColorRGB();
      list.add(minuteLabel);
      TextRun secs = new TextRun(6);
      secs.text = model.getFontID();
      secs.fontSize = model.getFontSize();
      secs.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      secs.color = model.getDateColorRGB();
      list.add(secs);
      TextRun secondLabel = new TextRun(7, secondUnit);
      secondLabel.text = model.getFontID();
      secondLabel.fontSize = model.getFontSize();
      secondLabel.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      secondLabel.color = model.getUnitColorRGB();
      list.add(secondLabel);
      TextRun freeText = new TextRun(8);
      freeText.text = model.getFontID();
      freeText.fontSize = model.getFontSize();
      freeText.setStyle(model.getFontBold(), model.getFontItalic(), model.getFontUnderline());
      freeText.color = model.getTextColorRGB();
      list.add(freeText);
      return list;
   }

   /**
    * Counts the selected day, hour, minute and second fields and adds up full bitmap heights.
    * Under format 2, each field takes two digits and a separator goes between fields: 3 fields,
    * digit 20 and separator 10 give 140. Otherwise each field takes two digits and one unit, plus
    * one extra unit when day is selected: 2 fields, digit 20 and unit 15 give 110. loadBitmap's
    * result is dereferenced directly, so 3.png and the format's unit file must exist.
    */
   private int measureHeight(TablePartition partition) {
      TimeModel model = partition.getTimeModel();
      String partitionDir = partition.getPartitionDir();
      int fieldCount = model.getDaySelect() ? 1 : 0;
      if (model.getHourSelect()) {
         ++fieldCount;
      }

      if (model.getMinuteSelect()) {
         ++fieldCount;
      }

      if (model.getSecondSelect()) {
         ++fieldCount;
      }

      String separator = File.separator;
      float digitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "3.png").getHeight();
      byte formatIndex = model.getFormatIndex();
      float unitSize;
      float total;
      if (formatIndex != 1) {
         if (formatIndex == 2) {
            total = fieldCount * 2 * digitSize
                  + (float) (fieldCount - 1) * this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "2.png").getHeight();
         } else {
            unitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "0.png").getHeight();
            if (!model.getDaySelect()) {
               total = fieldCount * (digitSize * 2.0F + unitSize);
            } else {
               total = fieldCount * (digitSize * 2.0F + unitSize) + unitSize;
            }
         }
      } else {
         unitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "1.png").getHeight();
         if (!model.getDaySelect()) {
            total = fieldCount * (digitSize * 2.0F + unitSize);
         } else {
            total = fieldCount * (digitSize * 2.0F + unitSize) + unitSize;
         }
      }

      return (int) total;
   }

   /**
    * Uses the same formulas as measureHeight, but with per-glyph widths. Integer division happens
    * before the float conversion, so a 125-wide digit strip gives 12. Example, format 0: 3 fields,
    * digit strip 120 (12 each) and unit strip 100 (20 each) give 3 * (24 + 20) = 132.
    */
   private int measureWidth(TablePartition partition) {
      TimeModel model = partition.getTimeModel();
      String partitionDir = partition.getPartitionDir();
      int fieldCount = model.getDaySelect() ? 1 : 0;
      if (model.getHourSelect()) {
         ++fieldCount;
      }

      if (model.getMinuteSelect()) {
         ++fieldCount;
      }

      if (model.getSecondSelect()) {
         ++fieldCount;
      }

      String separator = File.separator;
      // Digit strip holds 10 glyphs, unit strips hold 5
      float digitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "3.png").getWidth() / 10;
      byte formatIndex = model.getFormatIndex();
      float unitSize;
      float total;
      if (formatIndex != 1) {
         if (formatIndex == 2) {
            total = fieldCount * 2 * digitSize
                  + (float) (fieldCount - 1) * (this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "2.png").getWidth() / 5);
         } else {
            unitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "0.png").getWidth() / 5;
            if (!model.getDaySelect()) {
               total = fieldCount * (digitSize * 2.0F + unitSize);
            } else {
               total = fieldCount * (digitSize * 2.0F + unitSize) + unitSize;
            }
         }
      } else {
         unitSize = this.loadBitmap(partitionDir + separator + "Bitmap" + separator + "1.png").getWidth() / 5;
         if (!model.getDaySelect()) {
            total = fieldCount * (digitSize * 2.0F + unitSize);
         } else {
            total = fieldCount * (digitSize * 2.0F + unitSize) + unitSize;
         }
      }

      return (int) total;
   }

   /**
    * Returns false at the first missing .cah file and true only when all exist. getBitmapIndices
    * always returns at least two entries, so the check is never vacuous.
    */
   private boolean bitmapsExist(TablePartition partition) {
      LinkedList indices = this.getBitmapIndices(partition);
      String partitionDir = partition.getPartitionDir();
      String separator = File.separator;
      String bitmapDir = partitionDir + separator + "Bitmap" + separator;
      boolean exist = false;

      for (int i = 0; i < indices.size(); ++i) {
         String cachePath = bitmapDir + indices.get(i) + ".cah";
         if (!new File(cachePath).exists()) {
            return exist;
         }
      }

      exist = true;
      return exist;
   }

   /**
    * Format 1 gives [1, 3], format 2 gives [2, 3], and 0 or any other value gives [0, 3]. Entry 4
    * is appended when the text is selected and non-empty. The order fixes each file's position in
    * a page's bitmaps list.
    */
   LinkedList getBitmapIndices(TablePartition partition) {
      LinkedList list = new LinkedList<>();
      byte formatIndex = partition.getTimeModel().getFormatIndex();
      if (formatIndex != 0) {
         if (formatIndex != 1) {
            if (formatIndex != 2) {
               list.add(new Integer(0));
               list.add(new Integer(3));
            } else {
               list.add(new Integer(2));
               list.add(new Integer(3));
            }
         } else {
            list.add(new Integer(1));
            list.add(new Integer(3));
         }
      } else {
         list.add(new Integer(0));
         list.add(new Integer(3));
      }

      if (partition.getTimeModel().getTextSelect() && partition.getTimeModel().getTextValue() != null && !partition.getTimeModel().getTextValue().isEmpty()) {
         list.add(new Integer(4));
      }

      return list;
   }

   /**
    * Applies the parsed fields to the model, then writes each frame of the layout's first page to
    * the PNG and .cah named by the matching index. Always returns 0.
    */
   @SneakyThrows
   public int writeBitmaps(TablePartition partition) {
      TimeModel model = partition.getTimeModel();
      this.applySettings(this.timeValues, partition);
      model.setUnitColorRGB(this.unitColor);
      model.setDateColorRGB(this.dateColor);
      model.setTextColorRGB(this.textColor);
      // Only the first run's size and style flags are copied; the colours come from the separate
      // colour fields set above.
      if (this.runs.size() > 0) {
         TextRun run = (TextRun) this.runs.get(0);
         model.setFontSize(run.fontSize);
         model.setFontBold(run.isBold());
         model.setFontItalic(run.isItalic());
         model.setFontUnderline(run.isUnderline());
      }

      String partitionDir = partition.getPartitionDir();
      File bitmapDir = new File(partitionDir + File.separator + "Bitmap");
      if (!bitmapDir.exists()) {
         bitmapDir.mkdirs();
      }

      // The index list is computed after applySettings, so it reflects the parsed format and text
      // flag.
      LinkedList indices = this.getBitmapIndices(partition);
      if (layout.getPageList().size() > 0 && indices.size() > 0) {
         this.notifyListener();
         BitmapPage page = layout.getPageList().get(0);
         // When the frame count differs from the index count, no file is written.
         if (indices.size() == page.bitmaps.size()) {
            Iterator iterator = indices.iterator();
            int i = 0;
            while (iterator.hasNext()) {
               Integer bitmapIndex = (Integer) iterator.next();
               String separator = File.separator;
               String pngPath = partitionDir + separator + "Bitmap" + separator + bitmapIndex + ".png";
               String cachePath = partitionDir + separator + "Bitmap" + separator + bitmapIndex + ".cah";
               EffectFrame frame = page.bitmaps.get(i);
               i++;
               // A null frame, a failed PNG save or a failed cache save stops everything with
               // RenderAbortException. A null bitmap from toBitmap skips the PNG but still writes
               // the cache.
               if (frame == null) {
                  throw new RenderAbortException();
               }

               Bitmap bitmap = frame.toBitmap();
               if (bitmap != null && !BitmapUtils.saveAsPng(bitmap, pngPath)) {
                  throw new RenderAbortException();
               }

               if (!frame.save(cachePath)) {
                  throw new RenderAbortException();
               }
            }
         }
      }

      // The flag is cleared first so that a cleared bit 0 in layout.mask also clears it.
      partition.getTimeModel().setMirrorFlag(false);
      if ((layout.mask & 1) == 1) {
         partition.getTimeModel().setMirrorFlag(true);
      }

      this.notifyListener();
      return 0;
   }

   /**
    * Returns null when the file is missing or decoding fails; exceptions are swallowed. The input
    * stream is closed by try-with-resources.
    */
   protected Bitmap loadBitmap(String path) {
      Bitmap bitmap = null;

      try {
         if (new File(path).exists()) {
            try (FileInputStream in = new FileInputStream(path)) {
               bitmap = BitmapFactory.decodeStream(in);
            }
         }
      } catch (Exception e) {
      }

      return bitmap;
   }

   @Override
   public int exceedsBounds(PartitionRenderer renderer) {
      return 0;
   }

   @Override
   @SneakyThrows
   protected boolean applyLayout(PartitionRenderer renderer, EffectBlock effectBlock, int index, int reserved, int pageIndex) {
      String partitionDir = renderer.getPartitionDir();
      TablePartition partition;

      try {
         partition = (TablePartition) renderer;
         boolean reCreate = renderer.getPartitionModel().getReCreate();
         if (!reCreate && this.bitmapsExist(partition)) {
            if (!this.configureEffect(partition, effectBlock, index)) {
               return false;
            }
            effectBlock.pages = this.buildCachedBitmaps(partitionDir, partition, effectBlock, index, pageIndex);
            return true;
         }
      } catch (Exception e) {
         if (e instanceof RenderAbortException || e instanceof AbortException) {
            throw e;
         }

         e.printStackTrace();
         return false;
      }

      try {
         // Every .cah file in the directory is removed before the rebuild, so a rebuild that stops
         // partway makes bitmapsExist return false on the next call instead of mixing old and new
         // caches.
         FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
         if (!this.configureEffect(partition, effectBlock, index)) {
            return false;
         }
         effectBlock.pages = this.buildFullBitmaps(partitionDir, partition, effectBlock, index, pageIndex);
         return true;
      } catch (Exception e) {
         // Drop half-written caches so that the next run rebuilds them
         FileUtils.deleteFilesWithSuffix(new File(partitionDir + File.separator + "Bitmap"), ".cah");
         if (e instanceof RenderAbortException || e instanceof AbortException) {
            throw e;
         }

         e.printStackTrace();
         return false;
      }
   }

   @Override
   protected byte[] buildIdBytes(PartitionRenderer renderer) {
      byte[] result = null;
      ByteArrayOutputStream stream = null;

      try {
         TablePartition partition = (TablePartition) renderer;
         byte[] baseBytes = super.buildIdBytes(renderer);
         int[] settings = this.encodeSettings(partition, PartitionData.colorBits(renderer));
         byte[] runBytes = this.runsToBytes(partition);
         int settingsSize = settings.length * 4 + 4;
         boolean textSelect = partition.getTimeModel().getTextSelect();
         String text;
         byte[] textBytes;
         int textLength;
         int textSize;
         if (textSelect && !(text = partition.getTimeModel().getTextValue()).isEmpty()) {
            textBytes = text.getBytes("UnicodeLittleUnmarked");
            textLength = textBytes.length;
            textSize = textLength + 4;
         } else {
            textBytes = null;
            textLength = 0;
            textSize = 4;
         }

         int runsSize = runBytes.length + 4;
         // Example: text "AB" is 4 bytes, so the total is base + 20 + 8 + 400 + 12 = base + 440,
         // where 12 covers the three colours.
         int totalSize = baseBytes.length + settingsSize + textSize + runsSize + 12;
         stream = new ByteArrayOutputStream(totalSize);
         stream.write(baseBytes);
         stream.write(ByteUtil.intToBytes(settings.length));

         for (int i = 0; i < settings.length; ++i) {
            stream.write(ByteUtil.intToBytes(settings[i]));
         }

         stream.write(ByteUtil.intToBytes(partition.getTimeModel().getUnitColorRGB()));
         stream.write(ByteUtil.intToBytes(partition.getTimeModel().getDateColorRGB()));
         stream.write(ByteUtil.intToBytes(partition.getTimeModel().getTextColorRGB()));
         stream.write(ByteUtil.intToBytes(textLength));
         if (textLength > 0) {
            stream.write(textBytes);
         }

         // The fixed 9 matches the nine runs buildRuns always creates.
         stream.write(ByteUtil.intToBytes(9));
         stream.write(runBytes);
      } catch (Exception e) {
      }

      if (stream != null) {
         try {
            result = stream.toByteArray();
            stream.close();
         } catch (Exception e) {
         }
      }

      return result;
   }

   @Override
   public int getDataFlag() {
      int offset = 0;
      if (this.imageData != null && this.dataLength != 0) {
         ByteArrayInputStream stream = null;
         DataReader reader = null;

         try {
            offset = super.getDataFlag();
            stream = new ByteArrayInputStream(this.imageData, offset, this.dataLength - offset);
            reader = new DataReader(stream);
            int count = reader.readInt();
            offset += 4;
            // The settings array is replaced only when the count is positive and all its ints fit
            // within dataLength.
            if (count > 0 && count * 4 + offset <= this.dataLength) {
               this.timeValues = new int[count];

               for (int i = 0; i < count; ++i) {
                  this.timeValues[i] = reader.readInt();
                  offset += 4;
               }
            }

            if (offset < this.dataLength) {
               this.unitColor = reader.readInt();
               offset += 4;
            }

            if (offset < this.dataLength) {
               this.dateColor = reader.readInt();
               offset += 4;
            }

            if (offset < this.dataLength) {
               this.textColor = reader.readInt();
               offset += 4;
            }

            if (offset < this.dataLength) {
               int length = reader.readInt();
               offset += 4;
               if (length > 0) {
                  int end = offset + length;
                  // The strict < holds for well-formed data, because the run count always follows
                  // the text.
                  if (end < this.dataLength) {
                     byte[] bytes = new byte[length];
                     reader.read(bytes, 0, length);
                     this.textValue = new String(bytes, "UnicodeLittleUnmarked");
                     offset = end;
                  }
               }
            }

            // Clearing first keeps a repeated parse from adding to the runs of an earlier one.
            this.runs.clear();
            int runCount;
            if (offset < this.dataLength) {
               runCount = reader.readInt();
               offset += 4;
            } else {
               runCount = 0;
            }

            // Each text run is stored as a fixed 44-byte record
            for (int i = 0; i < runCount; ++i) {
               // A record is read only when all 44 bytes fit, so a short tail is ignored.
               int next = offset + 44;
               if (next <= this.dataLength) {
                  byte[] bytes = new byte[44];
                  reader.read(bytes, 0, 44);
                  TextRun run = new TextRun();
                  this.runs.add(run);
                  run.readFrom(bytes);
                  offset = next;
               }
            }

            if (this.unitColor == 0) {
               this.unitColor = Color.RED;
            }

            if (this.dateColor == 0) {
               this.dateColor = Color.RED;
            }

            if (this.textColor == 0) {
               this.textColor = Color.RED;
            }
         } catch (Exception e) {
         }

         if (reader != null) {
            try {
               reader.close();
            } catch (Exception e) {
            }
         }

         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

         return offset;
      }

      return 0;
   }

   /**
    * One 44-byte run record. In this code, text holds the font id and type is the run's position
    * from 0 to 8.
    */
   private class TextRun {
      public int left = 0;
      public int top = 0;
      public int color = Color.RED;
      public String text = "";
      public int fontSize = 0;
      public int styleFlags = 0;
      public String unit;
      public boolean visible;
      public int type;

      public TextRun() {
         this.unit = "";
         this.visible = true;
      }

      public TextRun(int type) {
         this.unit = "";
         this.visible = true;
         this.type = type;
      }

      public TextRun(int type, String unit) {
         this.visible = true;
         this.type = type;
         this.unit = unit;
      }

      // Record layout: type, pad, color, 32-byte font id, size, style, 4 reserved bytes
      public byte[] toBytes() {
         // Fields add up to 1 + 1 + 4 + 32 + 1 + 1 + 4 = 44 bytes. Type, size and style are single
         // bytes: write(int) keeps only the low 8 bits.
         byte[] result = null;
         ByteArrayOutputStream stream = null;

         try {
            // UTF-16LE uses two bytes per character, so up to 16 characters fit. "Arial" takes 10
            // bytes and 22 bytes of zero padding. A longer id gives negative padding: no zeros are
            // written, and the record grows past 44 bytes.
            byte[] textBytes = this.text.getBytes("UnicodeLittleUnmarked");
            int size = this.fontSize;
            int style = this.styleFlags;
            stream = new ByteArrayOutputStream(44);
            stream.write(this.type);
            stream.write(0);
            stream.write(ByteUtil.intToBytes(this.color));
            int padding = 32 - textBytes.length;

            for (int i = 0; i < textBytes.length; ++i) {
               stream.write(textBytes[i]);
            }

            for (int i = 0; i < padding; ++i) {
               stream.write(0);
            }

            stream.write(size);
            stream.write(style);
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(0);
         } catch (Exception e) {
         }

         if (stream != null) {
            try {
               result = stream.toByteArray();
               stream.close();
            } catch (Exception e) {
            }
         }

         return result;
      }

      public boolean isBold() {
         return (this.styleFlags & 1) == 1;
      }

      public boolean isItalic() {
         return (this.styleFlags & 2) == 2;
      }

      public boolean isUnderline() {
         return (this.styleFlags & 4) == 4;
      }

      /**
       * Reverses toBytes. All 32 font-id bytes are decoded, so the zero padding shows up as
       * trailing NUL characters in text. Always returns 0.
       */
      public int readFrom(byte[] bytes) {
         ByteArrayInputStream stream = null;
         DataReader reader = null;

         try {
            stream = new ByteArrayInputStream(bytes);
            reader = new DataReader(stream);
            this.type = reader.readUnsignedByte();
            reader.readUnsignedByte();
            this.color = reader.readInt();
            byte[] textBytes = new byte[32];
            reader.read(textBytes, 0, 32);
            this.text = new String(textBytes, "UnicodeLittleUnmarked");
            this.fontSize = reader.readUnsignedByte();
            this.styleFlags = reader.readUnsignedByte();
            reader.readInt();
         } catch (Exception e) {
         }

         if (reader != null) {
            try {
               reader.close();
            } catch (Exception e) {
            }
         }

         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

         return 0;
      }

      /**
       * Bits 1, 2 and 4 are the ones isBold, isItalic and isUnderline test; for example, bold with
       * underline gives 5.
       */
      public void setStyle(boolean bold, boolean italic, boolean underline) {
         int flags = bold ? 1 : 0;
         if (italic) {
            flags |= 2;
         }

         this.styleFlags = underline ? flags | 4 : flags;
      }
   }
}
