/*
 * Converts a lunar-calendar partition between the view's NongliModel and a binary settings block,
 * and builds or reloads the bitmap cache for each part. buildIdBytes writes the block after the
 * base block: packed position words, custom text, five font records, holiday records and five
 * colors. getDataFlag reads the same sections in the same order into the instance fields.
 * applyToModel then copies those fields into the model and writes the page's frames to disk, so
 * getDataFlag has to run first. applyLayout either regenerates the eight .cah files under Bitmap
 * or loads them, and in both paths a frame's index in the page equals its place in the id order 0,
 * 1, 2, 3, 8, 4, 5, 6.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.NongliPartitionView;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;

import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.model.NongliModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// 农历元素：各部分的位图缓存写在分区目录 Bitmap/{0..6, 8}.png 和 .cah 中。
public class CounterElement extends PartitionData {
    /**
     * Packed layout words filled by getDataFlag and read by applyToModel: [0] text, [1] year and
     * [2] date positions (with the solar-term coordinates split over their low bytes), [3] the
     * part-selection flags, [4] the color codes and the traditional-characters bit.
     */
    int[] positions = null;
    /**
     * FontEntry records parsed by getDataFlag; applyToModel only reads the first one.
     */
    LinkedList fonts = new LinkedList();
    String text = "";
    /**
     * Holds the holiday records parsed by getDataFlag; it also builds the holiday sections for
     * buildIdBytes and the holiday data frame.
     */
    HolidayStore holidays = new HolidayStore();

    /**
     * Defaults are 0xFFFF0000, opaque red as an Android ARGB int; getDataFlag also falls back to
     * it for any color stored as 0.
     */
    int dateColor = 0xFFFF0000;
    int yearColor = 0xFFFF0000;
    int jieQiColor = 0xFFFF0000;
    int holidayColor = 0xFFFF0000;
    int textColor = 0xFFFF0000;

    /**
     * Always reports 0 for this element, whatever the view.
     */
    @Override
    public int exceedsBounds(PartitionRenderer view) {
        return 0;
    }

    /**
     * Parses this element's part of imageData, starting at the offset the superclass parse
     * returns. Each section is a 4-byte count followed by its payload, and a payload is read only
     * when the count is positive and fits before dataLength. The result is the offset just past
     * the holiday section; the 20 color bytes read after it are not added. Any exception ends
     * parsing silently and keeps whatever fields were already filled.
     */
    @Override
    public int getDataFlag() {
        // With no data nothing is parsed, the fields keep their current values and 0 is returned.
        if (imageData == null || dataLength == 0) {
            return 0;
        }
		ByteArrayInputStream stream = null;
		DataReader reader = null;

        int pos = 0;
        try {
            pos = super.getDataFlag();
            stream = new ByteArrayInputStream(imageData, pos, dataLength - pos);
			reader = new DataReader(stream);
            int count = reader.readInt();
            pos += 4;
            // Each position word takes 4 bytes: with pos at 40 and a count of 5 the words occupy
            // bytes 40 to 59, so dataLength must be at least 60.
            if ((count > 0) && (pos + count * 4 <= dataLength)) {
                positions = new int[count];
                for (int i = 0; i < count; i++) {
                    positions[i] = reader.readInt();
                    pos += 4;
                }
            }

            count = reader.readInt();
            pos += 4;
            // This count is the text's length in bytes, not in characters.
            if ((count > 0) && (pos + count <= dataLength)) {
                byte bytes[] = new byte[count];
                reader.read(bytes, 0, count);
				// UnicodeLittleUnmarked is Java's name for UTF-16 little-endian without a
				// byte-order mark, so each character takes two bytes, as buildIdBytes writes them.
				text = new String(bytes, "UnicodeLittleUnmarked");
                pos += count;
            }

            // Cleared first so a repeated parse does not append to older records; each record is
            // the fixed 44 bytes that FontEntry.toBytes writes.
            fonts.clear();
            count = reader.readInt();
            pos += 4;
            if ((count > 0) && ((pos + count * 44) <= dataLength)) {
                for (int i = 0; i < count; i++) {
                    byte[] bytes = new byte[44];
                    reader.read(bytes, 0, 44);

                    FontEntry fe = new FontEntry();
                    fonts.add(fe);
                    fe.fromBytes(bytes);
                    pos += 44;
                }
            }

            // This count is the byte size of the variable-length holiday records, which
            // parseHolidays splits into HolidayEntry objects.
            count = reader.readInt();
            pos += 4;
            if ((count > 0) && (pos + count <= dataLength)) {
                byte bytes[] = new byte[count];
                reader.read(bytes, 0, count);
                holidays.parseHolidays(bytes);
                pos += count;
            }

            // The colors are read only when bytes remain after the holiday section, in the order
            // text, year, date, solar term, holiday, which is the order buildIdBytes writes.
            if (pos < dataLength) {
                textColor = reader.readInt();
                yearColor = reader.readInt();
                dateColor = reader.readInt();
                jieQiColor = reader.readInt();
                holidayColor = reader.readInt();
            }

            // A color of 0 is always replaced by opaque red, so a fully transparent color never
            // reaches the model.
            if (textColor == 0) {
                textColor = 0xFFFF0000;
            }
            if (yearColor == 0) {
                yearColor = 0xFFFF0000;
            }
            if (dateColor == 0) {
                dateColor = 0xFFFF0000;
            }
            if (jieQiColor == 0) {
                jieQiColor = 0xFFFF0000;
            }
            if (holidayColor == 0) {
                holidayColor = 0xFFFF0000;
            }

        } catch (Exception e) {
        }

		// The reader is closed before the stream it wraps, and close failures are ignored.
		try{
			if (reader != null) {
				reader.close();
			}
		}catch(Exception ex){}
		
		try{
			if (stream != null) {
				stream.close();
			}
		}catch(Exception ex){}
        return pos;
    }


    /**
     * Copies the parsed fields into the view's NongliModel, merges the parsed holidays into the
     * view, and writes every frame of the first layout page into the partition's Bitmap folder. It
     * needs getDataFlag to have filled positions with at least four words; the fifth is optional.
     * It returns 0, and a missing frame or a failed write throws RenderAbortException.
     */
    public int applyToModel(NongliPartitionView view) {
		NongliModel model = view.getNongliModel();

        // Each word holds Y in bits 31 to 20 and X in bits 19 to 8. For 0x00A01400, Y is 0x00A =
        // 10 and X is 0x014 = 20; the 0xFFF mask also removes the sign bits that >> copies in when
        // Y is 2048 or more.
        model.setTextY((positions[0] >> 20) & 0xFFF);
        model.setTextX((positions[0] >> 8) & 0xFFF);

        model.setYearY((positions[1] >> 20) & 0xFFF);
        model.setYearX((positions[1] >> 8) & 0xFFF);

        model.setDateY((positions[2] >> 20) & 0xFFF);
        model.setDateX((positions[2] >> 8) & 0xFFF);
        // The solar-term coordinates are rebuilt from three low bytes. With word 1 ending 0x12,
        // word 0 ending 0x04 and word 2 ending 0x53, X = (0x12 << 4) | 0x3 = 0x123 and Y = (0x04
        // << 4) | 0x5 = 0x45, the inverse of the split in computeLayout.
        model.setJieQiX(((positions[1] & 0xFF) << 4) | positions[2] & 0x0F);
        model.setJieQiY(((positions[0] & 0xFF) << 4) | (positions[2] >> 4) & 0x0F);

        int almString = positions[3];

        // Text, date, year and solar-term selection are cleared and single mode is set before the
        // flag word is applied. Holiday selection and the bold, italic and underline flags are
        // only switched on here, never cleared.
        model.setTextSelect(false);
        model.setDateSelect(false);
        model.setYearSelect(false);
        model.setJieQiSelect(false);
        model.setSingleSelect(true);

        // Flag bits as written by computeLayout: 0x20 year, 0x10 date, 0x08 solar term, 0x04
        // holiday, 0x02 text; bit 0x01 set turns single mode off.
        if ((almString & 0x20) == 0x20) {
            model.setYearSelect(true);
        }

        if ((almString & 0x10) == 0x10) {
            model.setDateSelect(true);
        }

        if ((almString & 8) == 8) {
            model.setJieQiSelect(true);
        }

        if ((almString & 4) == 4) {
            model.setHolidaySelect(true);
        }

        if ((almString & 2) == 2) {
            model.setTextSelect(true);
        }

        if ((almString & 1) == 1) {
            model.setSingleSelect(false);
        }

		model.setIsSimpleChinese(true);
		// Bit 0x8000 of the fifth word, set by computeFlags, selects traditional characters; a
		// block with only four words keeps simplified characters.
		if((positions.length >= 5) && ((positions[4] & 0x8000) != 0))
			model.setIsSimpleChinese(false);

        model.setDateRGB(dateColor);
        model.setYearRGB(yearColor);
        model.setJieQiRGB(jieQiColor);
        model.setHolidayRGB(holidayColor);
        model.setTextFontColorRGB(textColor);

        // The stored font name is used only when the import mode is 1. trim also strips the
        // zero padding of the 32-byte name field.
        model.setFontID("100001");
        if (fonts.size() > 0) {
			if((listener != null) && (listener.mode == 1))
				model.setFontID(((FontEntry) fonts.get(0)).fontName.trim());
			
            // Size and style come from the first record only; toBytes writes the same model font
            // into all five records, so they agree.
            model.setFontSize(((FontEntry) fonts.get(0)).fontSize);
            int fontStyle = ((FontEntry) fonts.get(0)).fontStyle;

            if ((fontStyle & 1) == 1) {
                model.setFontBold(true);
            }
            if ((fontStyle & 2) == 2) {
                model.setFontItalic(true);
            }
            if ((fontStyle & 4) == 4) {
                model.setFontUnderline(true);
            }
        }

        // Non-empty stored text turns text selection on even when flag bit 0x02 was clear.
        if ((text != null) && (text.length() > 0)) {
            model.setTextSelect(true);
            model.setTextValue(text);
        }

		// Adds or updates the view's holidays from the parsed records and sets the model's holiday
		// list text.
		saveHolidays(view);

		String dir = view.getPartitionDir();
		LinkedList itemList = null;
		BitmapPage pageInfo = null;
		HashMap bmpMap = null;

		// The folder must exist before buildBitmapPaths writes its blank PNGs into it and before
		// the frames below are saved.
		File file = new File(dir + File.separator + "Bitmap");
		if (!file.exists()) {
			file.mkdirs();
		}

		// The ids come in the page's frame order; bmpMap maps the id of each deselected part to
		// its blank placeholder PNG.
		itemList = itemIdsForSave(view);
		bmpMap = buildBitmapPaths(view);
		if ((itemList.size() > 0) && (layout.getPageList().size() > 0)) {
			pageInfo = layout.getPageList().get(0);
			// The loop stops at the shorter of the id list and the page's frames, so ids without a
			// frame are not written.
			for (int i = 0; (i < itemList.size()) && (i < pageInfo.bitmaps.size()); ++i) {
				notifyListener();

				int sid = (Integer) itemList.get(i);
				// A deselected part is written to its Empty placeholder path, which deleteBitmaps
				// removes below, so only selected parts keep a {sid}.png.
				String bmpName = (bmpMap.containsKey(sid)) ? (String) bmpMap.get(sid)
							: dir + File.separator + "Bitmap" + File.separator + sid + ".png";
				String btmName = dir + File.separator + "Bitmap" + File.separator + sid + ".cah";
				EffectFrame item = pageInfo.bitmaps.get(i);
				if (item == null) {
					throw new RenderAbortException();
				}
				// Id 8 is the holiday data frame, which is stored only as a .cah file and never as
				// a PNG.
				if (sid == 8) {
					if (!item.save(btmName)) {
						throw new RenderAbortException();
					}
				}
				else {
					// When the frame yields no Bitmap, the PNG step is skipped but the .cah file
					// is still written.
					Bitmap bitmap = item.toBitmap();
					if (bitmap != null) {
						if (!BitmapUtils.saveAsPng(bitmap, bmpName)) {
							throw new RenderAbortException();
						}
					}
					if (!item.save(btmName)) {
						throw new RenderAbortException();
					}
				}
			}
		}

		// Removes the blank placeholder PNGs made by buildBitmapPaths.
		deleteBitmaps(bmpMap);

		view.getNongliModel().setMirrorFlag(false);
		// Bit 0 of the layout mask sets the model's mirror flag; otherwise the flag stays false.
		if ((layout.mask & 1) == 1) {
			view.getNongliModel().setMirrorFlag(true);
		}

        notifyListener();
        return 0;
    }

    /**
     * Builds the settings block from the model: the base block, the position count and words, the
     * text byte length and UTF-16LE text, the font count 5 with five 44-byte records, the holiday
     * byte count and records, and five colors. getDataFlag reads these sections back in the same
     * order. Exceptions are swallowed: a failure before the stream exists returns null, and a
     * later failure returns the bytes written so far.
     */
    @Override
    protected byte[] buildIdBytes(PartitionRenderer view) {
        byte[] buf = null;
        ByteArrayOutputStream stream = null;

        try {
            int[] numbers = null;
            byte[] fontsBuf = null;
            // This local byte array shadows the holidays field; buildHolidayBytes still works
            // through the field's HolidayStore.
            byte[] holidays = null;
            int textLen = 0;
            String text = "";
            byte[] textBuf = null;

            NongliPartitionView v = (NongliPartitionView) view;
            byte[] baseBuf = super.buildIdBytes(view);

            // computeLayout leaves word 4 at 0, and it is replaced here by the packed color codes
            // and the traditional-characters bit.
            numbers = computeLayout(v, colorBits(view));
            numbers[4] = computeFlags(v, colorBits(view));

            fontsBuf = buildFontBytes(v);
            holidays = buildHolidayBytes(v);

            // length is only the stream's starting capacity, and ByteArrayOutputStream grows if it
            // is short. Five words start it at 4 + 20 = 24 bytes.
            int length = (4 + numbers.length * 4);

            // Text is stored only when it is selected and non-empty; otherwise textLen stays 0 and
            // only a zero count is written.
            if ((v.getNongliModel().getTextSelect())
                    && (!((text = v.getNongliModel().getTextValue()).isEmpty()))) {
				textBuf = text.getBytes("UnicodeLittleUnmarked");
                textLen = textBuf.length;
                length += 4 + textLen;
            } else {
                length += 4;
            }
            if ((holidays != null) && (holidays.length > 0)) {
                length += holidays.length + 4;
            } else {
                length += 4;
            }
            length += 4 + fontsBuf.length;

            length += baseBuf.length + 4 * 5;

            stream = new ByteArrayOutputStream(length);
            stream.write(baseBuf);

            stream.write(ByteUtil.intToBytes(numbers.length));
			for (int n : numbers) {
               stream.write(ByteUtil.intToBytes(n));
            }

            stream.write(ByteUtil.intToBytes(textLen));
            if (textLen > 0) {
                stream.write(textBuf);
            }

            // The count 5 matches the five records from buildFontList: 5 × 44 = 220 bytes.
            stream.write(ByteUtil.intToBytes(5));
            stream.write(fontsBuf);

			// With no holidays only a zero count is written, which getDataFlag skips.
			if ((holidays != null) && (holidays.length > 0)) {
                stream.write(ByteUtil.intToBytes(holidays.length));
                stream.write(holidays);
            } else {
                stream.write(ByteUtil.intToBytes(0));
            }

            // Colors go in the order text, year, date, solar term, holiday, the order getDataFlag
            // reads them.
            stream.write(ByteUtil.intToBytes(v.getNongliModel().getTextFontColorRGB()));
            stream.write(ByteUtil.intToBytes(v.getNongliModel().getYearRGB()));
            stream.write(ByteUtil.intToBytes(v.getNongliModel().getDateRGB()));
            stream.write(ByteUtil.intToBytes(v.getNongliModel().getJieQiRGB()));
            stream.write(ByteUtil.intToBytes(v.getNongliModel().getHolidayRGB()));

        } catch (Exception e) {
        }

        if (stream != null) {
            try {
                buf = stream.toByteArray();
                stream.close();
            } catch (Exception e) {
            }
        }

        return buf;
    }

	/**
	 * Sets the fixed effect settings and the packed layout on item, then builds the page either
	 * from fresh bitmaps or from the cached .cah files. It returns true on success. Abort
	 * exceptions are rethrown after any cleanup; any other exception is printed and the result is
	 * false.
	 */
	@Override
	protected boolean applyLayout(PartitionRenderer view, EffectBlock item, int partitionType, int screenColor, int elementId) {
		String folderName = view.getPartitionDir();
		NongliPartitionView v = (NongliPartitionView) view;
		boolean createError = false;

		try {
			boolean reCreate = view.getPartitionModel().getReCreate();
			// Regenerates when the partition asks for it or when any of the eight .cah files is
			// missing. createError marks only this path, so that a failure deletes the partial
			// .cah set and the next call regenerates instead of loading an incomplete cache.
			if (reCreate || (!bitmapCacheExists(v))) {
				createError = true;

				File folder = new File(folderName + File.separator + "Bitmap");

				// Existing .cah files are removed before regeneration so files from the previous
				// layout are not mixed with the new ones.
				FileUtils.deleteFilesWithSuffix(folder, ".cah");
				applyLayout(v, item, partitionType);
				item.pages = generateItems(folderName, v, item, partitionType, elementId);
				return true;
			} else {
				applyLayout(v, item, partitionType);
				item.pages = loadCachedItems(folderName, v, item, partitionType, elementId);
				return true;
			}

		} catch (RenderAbortException e) {
			if (createError) {
				File folder = new File(folderName + File.separator + "Bitmap");

				FileUtils.deleteFilesWithSuffix(folder, ".cah");
			}
			throw e;
		} catch (AbortException e) {
			if (createError) {
				File folder = new File(folderName + File.separator + "Bitmap");

				FileUtils.deleteFilesWithSuffix(folder, ".cah");
			}
			throw e;
		} catch (Exception e) {
			if (createError) {
				File folder = new File(folderName + File.separator + "Bitmap");

				FileUtils.deleteFilesWithSuffix(folder, ".cah");
			}
			e.printStackTrace();
		}

		return false;
	}

    /**
     * One holiday record in two wire forms: serialize writes the fixed 12-byte entry of the
     * holiday data block with glyph indices taken from data, and serializeWithName writes type,
     * month, day, name byte length and UTF-16LE name, the form readFrom parses.
     */
    private class HolidayEntry {
        public boolean selected = false;
        public boolean isUser = false;
        public int type = 0;
        public int month = 1;
        public int day = 1;
        public String name = "";

        public byte[] data = null;

        public HolidayEntry() {
        }

        /**
         * Returns the bytes consumed, 4 + nameLen, or -1 if any read fails; a two-character name
         * has nameLen 4, so 8 is returned. Every parsed entry is marked selected.
         */
        public int readFrom(DataReader reader) {
            try {
                type = reader.readUnsignedByte();
                month = reader.readUnsignedByte();
                day = reader.readUnsignedByte();
                selected = true;

                int nameLen = reader.readUnsignedByte();
                if (nameLen > 0) {
                    byte[] nameBuf = new byte[nameLen];
                    reader.read(nameBuf, 0, nameLen);

					name = new String(nameBuf, "UnicodeLittleUnmarked");
                    name = name.trim();
                }

                return 4 + nameLen;

            } catch (Exception e) {
            }
            return -1;
        }

        /**
         * Always writes 12 bytes: type, month, day, index count, and 8 index bytes zero-padded.
         */
        public byte[] serialize() {
            byte[] buf = null;
            ByteArrayOutputStream stream = null;

            try {
                stream = new ByteArrayOutputStream(12);
                // OutputStream.write(int) keeps only the low 8 bits, so type, month and day must
                // stay within 0 to 255.
                stream.write(type);
                stream.write(month);
                stream.write(day);

                byte[] indexData = new byte[8];
                int indexLen = 0;

                if ((data != null) && (data.length > 0)) {
                    // At most 8 glyph indices are kept. With 3 indices the count byte is 3 and
                    // index bytes 3 to 7 stay 0.
                    indexLen = (8 <= data.length) ? 8 : data.length;
                    System.arraycopy(data, 0, indexData, 0, indexLen);
                }

                stream.write(indexLen);

                stream.write(indexData);

            } catch (Exception e) {
            }

            if (stream != null) {
                try {
                    buf = stream.toByteArray();
                    stream.close();
                } catch (Exception e) {
                }
            }
            return buf;
        }

        /**
         * The name's byte length is written as one byte, so the name must stay within 255 bytes,
         * 127 UTF-16 characters, for readFrom to read it back whole.
         */
        public byte[] serializeWithName(NongliPartitionView view) {
            byte[] buf = null;
            ByteArrayOutputStream stream = null;

            try {
				byte[] buffer = name.getBytes("UnicodeLittleUnmarked");
                int length = 4 + buffer.length;

                stream = new ByteArrayOutputStream(length);
                stream.write(type);
                stream.write(month);
                stream.write(day);

                stream.write(buffer.length);
                stream.write(buffer);
            } catch (Exception e) {
            }

            if (stream != null) {
                try {
                    buf = stream.toByteArray();
                    stream.close();
                } catch (Exception e) {
                }
            }
            return buf;
        }
    }

    /**
     * One 44-byte font record: index byte, zero byte, 4-byte color, 32-byte UTF-16LE font name
     * padded with zeros, size byte, style byte and 4 zero bytes. Only index and color differ per
     * record; toBytes takes the name, size and style from the model.
     */
    private class FontEntry {
        public int index;
        public String fontName = "";
        public int fontSize = 0;
        public int fontStyle = 0;
        public int color;
        public int reserved = 0;
        public int padding = 0;

        public String label = "";
        public boolean enabled = true;

        public FontEntry() {
        }

        public FontEntry(int idx, int col) {
            index = idx;
            color = col;
        }

        public byte[] toBytes(NongliPartitionView view) {
            byte[] buf = null;
            ByteArrayOutputStream stream = null;

            try {
				byte[] buffer = view.getNongliModel().getFontID().getBytes("UnicodeLittleUnmarked");
                int size = view.getNongliModel().getFontSize();

                // Style bits 0x01 bold, 0x02 italic and 0x04 underline, which applyToModel decodes
                // with the same masks.
                int attr = 0;
                if (view.getNongliModel().getFontBold()) {
                    attr |= 0x01;
                }
                if (view.getNongliModel().getFontItalic()) {
                    attr |= 0x02;
                }
                if (view.getNongliModel().getFontUnderline()) {
                    attr |= 0x04;
                }

                stream = new ByteArrayOutputStream(44);
                stream.write(index);
                stream.write(0);
                stream.write(ByteUtil.intToBytes(color));

                // The name fits the 32-byte field only up to 16 characters. A longer name gets no
                // padding, and the record grows past 44 bytes.
                int bytesLen = 32 - buffer.length;
				for (int n = 0; n < buffer.length; ++n) {
                    byte b = buffer[n];
                    stream.write(b);
                }
                for (int n = 0; n < bytesLen; ++n) {
                    stream.write((byte) 0);
                }

                stream.write(size);
                stream.write(attr);
                stream.write(0);
                stream.write(0);
                stream.write(0);
                stream.write(0);
            } catch (Exception e) {
            }

            if (stream != null) {
                try {
                    buf = stream.toByteArray();
                    stream.close();
                } catch (Exception e) {
                }
            }
            return buf;
        }

        /**
         * Reads the layout toBytes writes, skipping the zero byte and the trailing 4 bytes, and
         * always returns 0. fontName keeps its zero padding, which applyToModel trims off.
         */
        public int fromBytes(byte[] buf) {
			ByteArrayInputStream stream = null;
			DataReader reader = null;

            try {
                stream = new ByteArrayInputStream(buf);
				reader = new DataReader(stream);
                this.index = reader.readUnsignedByte();
                reader.readUnsignedByte();

                this.color = reader.readInt();

                byte[] nameBuf = new byte[32];
                reader.read(nameBuf, 0, 32);
				this.fontName = new String(nameBuf, "UnicodeLittleUnmarked");

                this.fontSize = reader.readUnsignedByte();
                this.fontStyle = reader.readUnsignedByte();
                reader.readInt();
            } catch (Exception e) {
            }

			try{
				if (reader != null) {
					reader.close();
				}
			}catch(Exception ex){}
			
			try{
				if(stream != null){
					stream.close();
				}
			}catch(Exception ex){}
			
            return 0;
        }
    }

    /**
     * Holds the holiday records parsed from the settings block, and builds both holiday forms from
     * the view's current holiday list.
     */
    private class HolidayStore {
        String longestName = "";
		List list = new ArrayList<HolidayEntry>();

        /**
         * Maps each character of s2 to its position in s1, keeping only the low byte. A character
         * not found repeats the previous index, or gives 0 at the start. With s1 "abcd" and s2
         * "cxa" the result is {2, 2, 0}.
         */
        private byte[] mapIndices(String s1, String s2) {
            byte[] result = new byte[s2.length()];

			for (int n = 0; n < s2.length(); ++n) {
                int index = s1.indexOf(s2.charAt(n));
                if (index >= 0) {
                    result[n] = (byte) (index & 0xFF);
                }
                else {
                    if (n - 1 >= 0) {
                        result[n] = result[n - 1];
                    } else {
                        result[n] = 0;
                    }
                }
            }
            return result;
        }

        /**
         * Merges the parsed records into the view by name, and records the names used in the
         * model's holiday content as a list separated by semicolons, such as "A;B_10105;". An
         * empty list returns without touching the content.
         */
        public void applyHolidays(NongliPartitionView view) {
            if ((list == null) || (list.size() == 0)) {
                return;
            }

			// New holidays get the time in milliseconds plus the loop index as their ID, so IDs
			// differ within one call, and they get n + 1 as their order.
			long baseID = System.currentTimeMillis();
            String usedHolidays = "";

			for (int n = 0; n < list.size(); ++n) {
                HolidayEntry e = (HolidayEntry) list.get(n);
                HolidayModel hm = view.findHolidayByName(e.name);

                if (hm == null) {
                    hm = new HolidayModel();
                    hm.setID((baseID + n) + "");
                    hm.setSelected(e.selected);
                    hm.setIsUser(true);
                    hm.setOrderBy(n + 1);

                    hm.setType((byte) (e.type & 0xFF));
                    hm.setMonth((byte) (e.month & 0xFF));
                    hm.setDay((byte) (e.day & 0xFF));
                    hm.setName(e.name);

                    view.addHoliday(hm);
                    usedHolidays += e.name + ";";
                } else {
                    if ((hm.getMonth() != e.month) || (hm.getDay() != e.day)
                            || (hm.getType() != e.type)) {
                        // 同名但日期不同：以“名称_类型月日”另存
                        String datedName;

                        // A name already used with another date is stored under the name, the type
                        // and a two-digit month and day. Type 1, month 1 and day 5 give "B_10105".
                        datedName = String.format("%s_%d%02d%02d", e.name, e.type, e.month, e.day);
                        hm = view.findHolidayByName(datedName);
                        if (hm == null) {
                            hm = new HolidayModel();
                            hm.setID((baseID + n) + "");
                            hm.setSelected(e.selected);
                            hm.setIsUser(true);
                            hm.setOrderBy(n + 1);

                            hm.setType((byte) (e.type & 0xFF));
                            hm.setMonth((byte) (e.month & 0xFF));
                            hm.setDay((byte) (e.day & 0xFF));
                            hm.setName(datedName);

                            view.addHoliday(hm);
                        }
                        else {
                            if((hm.getMonth() == e.month) && (hm.getDay() == e.day)){
                                hm.getType();
                            }

                            // When only the selection differs, the flag is updated on the existing
                            // model before it is passed to view.deleteHoliday.
                            if (hm.getSelected() != e.selected) {
                                hm.setSelected(e.selected);
                                view.deleteHoliday(hm);
                            }
                        }
                        usedHolidays += datedName + ";";
                        continue;
                    }

                    if (hm.getSelected() != e.selected) {
                        hm.setSelected(e.selected);
                        view.deleteHoliday(hm);
                    }

                    usedHolidays += e.name + ";";
                }
            }

            view.getNongliModel().setHolidaysContent(usedHolidays);
        }

        /**
         * Replaces the list with records read from buf, until the bytes consumed reach buf.length
         * or a record fails to read. Always returns 0.
         */
        public int parseHolidays(byte[] buf) {
            list.clear();

			ByteArrayInputStream stream = null;
			DataReader reader = null;

            try {
                stream = new ByteArrayInputStream(buf);
                reader = new DataReader(stream);

                for (int m = 0; m < buf.length;) {
                    HolidayEntry e = new HolidayEntry();

                    int k = e.readFrom(reader);
                    if (k < 0) {
                        break;
                    }

                    m += k;
                    list.add(e);
                }

            } catch (Exception e) {
            }

			try{
				if (reader != null) {
					reader.close();
				}
			}catch(Exception ex){}
			
			try{
				if(stream != null){
					stream.close();
				}
			}catch(Exception ex){}
			
            return 0;
        }

        public String getHolidayText(NongliPartitionView view) {
            String text = view.buildGlyphChars();
            return text;
        }

        /**
         * Converts the view's named holidays into entries, fills each entry's glyph indices and
         * tracks the longest name. Returns null when the view gives no list, and skips holidays
         * without a name.
         */
        public List collectHolidays(NongliPartitionView view) {
            longestName = "";
			List holidays = view.buildHolidayList();

            if (holidays == null) {
                return null;
            }

            String values = getHolidayText(view);
			List out = new ArrayList<HolidayEntry>();
			for (int n = 0; n < holidays.size(); ++n) {
                HolidayModel hm = (HolidayModel) holidays.get(n);
                if ((hm.getName() == null) || (hm.getName().length() == 0)) {
                    continue;
                }

                HolidayEntry e = new HolidayEntry();
                e.type = hm.getType();
                e.month = hm.getMonth();
                e.day = hm.getDay();
                e.selected = hm.getSelected();
                e.isUser = hm.getIsUser();
                e.name = hm.getName();
                // The glyph string without its first four characters is the lookup table, so each
                // index counts from the fifth character.
                e.data = mapIndices(values.substring(4), hm.getName());

                if (longestName.length() < e.name.length()) {
                    longestName = e.name;
                }
                out.add(e);
            }
            return out;
        }

        /**
         * Builds the 248-byte holiday data block: X and Y as shorts, the holiday count, the
         * longest name length in characters and two zero bytes, then twenty 12-byte entries.
         * Returns null when there are no holidays.
         */
        public byte[] buildHolidayBlock(NongliPartitionView view) {
			List list = collectHolidays(view);
            if ((list == null) || (list.size() == 0)) {
                return null;
            }

			byte[] buf = null;
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream(248);

                int x = view.getNongliModel().getHolidayX();
                int y = view.getNongliModel().getHolidayY();

                // With a border, the position moves up and left by the border height only when
                // holidays are selected, and it is not clamped at zero.
                if (view.getPartitionModel().getBorderFlag()) {
                    NongliModel tm = view.getNongliModel();
					int f = BorderEffect.borderHeight(view);
                    if (tm.getHolidaySelect()) {
                        x -= f;
                        y -= f;
                    }
                }

				stream.write(ByteUtil.shortToBytes((short) (x & 0xFFFF)));
                stream.write(ByteUtil.shortToBytes((short) (y & 0xFFFF)));

				stream.write(list.size());
                stream.write(longestName.length());
                stream.write(0);
                stream.write(0);

                // 最多 20 条，不足部分用空条目补齐
                for (int n = 0; (n < 20) && (n < list.size()); ++n) {
                    HolidayEntry e = (HolidayEntry) list.get(n);
                    stream.write(e.serialize());
                }

                // Entries past the holiday count are filled with default records (type 0, month 1,
                // day 1, no indices), so the block is always 20 entries long.
                for (int n = list.size(); n < 20; ++n) {
                    HolidayEntry e = new HolidayEntry();
                    stream.write(e.serialize());
                }

            } catch (Exception e) {
            }

            if (stream != null) {
                try {
                    buf = stream.toByteArray();
                    stream.close();
                } catch (Exception e) {
                }
            }
            return buf;
        }
    }

    /**
     * Five records, index 0 to 4, that differ only in color: text, date, date, solar term and
     * holiday.
     */
    private LinkedList buildFontList(NongliPartitionView view) {
		LinkedList ll = new LinkedList<FontEntry>();

		ll.add(new FontEntry(0, view.getNongliModel().getTextFontColorRGB()));

		ll.add(new FontEntry(1, view.getNongliModel().getDateRGB()));

		ll.add(new FontEntry(2, view.getNongliModel().getDateRGB()));

		ll.add(new FontEntry(3, view.getNongliModel().getJieQiRGB()));

		ll.add(new FontEntry(4, view.getNongliModel().getHolidayRGB()));

        return ll;
    }

    /**
     * Concatenates the five 44-byte records, 220 bytes in all. Returns null if the stream could
     * not be created.
     */
    private byte[] buildFontBytes(NongliPartitionView view) {
        byte[] buf = null;
        ByteArrayOutputStream stream = null;
        LinkedList list = buildFontList(view);

        try {
			int length = 44 * list.size();
            stream = new ByteArrayOutputStream(length);

			for (int n = 0; n < list.size(); ++n) {
                FontEntry e = (FontEntry) list.get(n);
                stream.write(e.toBytes(view));
            }
        } catch (Exception e) {
        }

        if (stream != null) {
            try {
                buf = stream.toByteArray();
                stream.close();
            } catch (Exception e) {
            }
        }
        return buf;
    }

    /**
     * Concatenates the named form of each holiday record. The 512 bytes per entry is only a
     * starting capacity. Returns null when there are no holidays.
     */
    private byte[] buildHolidayBytes(NongliPartitionView view) {
        byte[] buf = null;
        ByteArrayOutputStream stream = null;
		List list = null;

        try {
            list = holidays.collectHolidays(view);

            if ((list == null) || (list.size() == 0)) {
                return null;
            }

			int length = 512 * list.size();
            stream = new ByteArrayOutputStream(length);

			for (int n = 0; n < list.size(); ++n) {
                HolidayEntry e = (HolidayEntry) list.get(n);
                byte[] buffer = e.serializeWithName(view);
                stream.write(buffer);
            }

        } catch (Exception e) {
        }

        if (stream != null) {
            try {
                buf = stream.toByteArray();
                stream.close();
            } catch (Exception e) {
            }
        }
        return buf;
    }

    private void saveHolidays(NongliPartitionView view) {
        holidays.applyHolidays(view);
    }

    /**
     * Fixes the effect settings for this element and stores packed layout words 0 to 3 in the
     * repeat and step fields. Returns false if computing the layout throws.
     */
    private boolean applyLayout(NongliPartitionView view, EffectBlock item, int partitionType) {
        try {
            item.inSettings.effectType = 0x16;
            item.inSettings.effectIndex = 0;
            item.inSettings.reserved = 1;
            item.inSettings.speedValue = 0x03;
            item.inSettings.stopValue = 5000;

            int[] numbers = computeLayout(view, partitionType);
            item.inSettings.colRepeat = numbers[0];
            item.inSettings.rowRepeat = numbers[1];
            item.inSettings.stepX = numbers[2];
            item.inSettings.stepY = numbers[3];

            item.hasOutEffect = false;
            return true;

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets x and y on the frames at indices 0, 1, 2, 3, 5 and 6, which hold ids 0, 1, 2, 3, 4 and
     * 5. The holiday data frame (index 4, id 8) and the text frame (index 7, id 6) are left
     * unchanged. A page with fewer frames stops the assignments silently.
     */
    private void applyItemSizes(BitmapPage pageInfo, NongliPartitionView view, int partitionType) {
        NongliModel model = view.getNongliModel();

        try {
            EffectFrame item = pageInfo.bitmaps.get(0);
            item.x = 35;
            item.y = 0;

            item = pageInfo.bitmaps.get(1);
            item.x = 16;
            item.y = 0;

            item = pageInfo.bitmaps.get(2);
            item.x = 31;
            item.y = 0;

            item = pageInfo.bitmaps.get(3);
            item.x = 16 - 6;
            item.y = 0;

            item = pageInfo.bitmaps.get(5);
            // The frame for id 4 takes the length of the view's glyph string as its x.
            item.x = holidays.getHolidayText(view).length();
            item.y = 0;

            item = pageInfo.bitmaps.get(6);
            item.x = 10;
            item.y = 0;
        } catch (Exception e) {
        }
    }

    /**
     * The frame order shared by saving and generation; a frame's index in the page maps to its id
     * through this list.
     */
    private LinkedList itemIdsForSave(NongliPartitionView view) {
		LinkedList list = new LinkedList();

        NongliModel model = view.getNongliModel();

		list.add(new Integer(0));
        list.add(new Integer(1));
        list.add(new Integer(2));
        list.add(new Integer(3));
        list.add(new Integer(8));
        list.add(new Integer(4));
        list.add(new Integer(5));
        list.add(new Integer(6));
        return list;
    }

    /**
     * The same ids in the same order as itemIdsForSave, so the cache check and the load match the
     * files written.
     */
    private LinkedList itemIdsForCheck(NongliPartitionView view) {
		LinkedList list = new LinkedList();

        NongliModel model = view.getNongliModel();

		list.add(new Integer(0));
        list.add(new Integer(1));
        list.add(new Integer(2));
        list.add(new Integer(3));
        list.add(new Integer(8));
        list.add(new Integer(4));
        list.add(new Integer(5));
        list.add(new Integer(6));

        return list;
    }

    /**
     * Wraps the 248-byte holiday block as a frame: pixels holds the bytes, and width, offsetX,
     * offsetY and delay all carry its length, with height 1.
     */
    private EffectFrame createHolidayItem(NongliPartitionView view, int partitionType) {
		byte[] buffer = holidays.buildHolidayBlock(view);
		EffectFrame item = new EffectFrame();

        item.red = 0;
        item.green = 1;
        item.blue = partitionType;
        item.x = 0;
        item.y = 0;
        item.width = buffer.length;
        item.height = 1;
        item.alpha = 0;
        item.offsetX = item.offsetY = buffer.length;
        item.pixels = buffer;
        item.delay = buffer.length;

        return item;
    }

    /**
     * Deletes every path in the map, which holds the blank placeholder PNGs; files already gone
     * are skipped.
     */
    private void deleteBitmaps(HashMap bmpMap) {
		for (Iterator it = bmpMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String fileName = (String) entry.getValue();
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Writes a blank 8x8 PNG for each deselected part and maps its id to that path. Year maps id 0
     * and date id 1; solar term covers ids 2 and 3; holiday covers ids 4, 5 and 8; text that is
     * deselected or empty maps id 6.
     */
    private HashMap buildBitmapPaths(NongliPartitionView view) {
    	HashMap bmpMap = new HashMap();

        NongliModel nm = view.getNongliModel();

        if (!nm.getYearSelect()) {
            String name = writeBlankPng(view, 0);
            bmpMap.put(new Integer(0), name);
        }

        if (!nm.getDateSelect()) {
            String name = writeBlankPng(view, 1);
            bmpMap.put(new Integer(1), name);
        }

        if (!nm.getJieQiSelect()) {
            String name = writeBlankPng(view, 2);
            bmpMap.put(new Integer(2), name);
            name = writeBlankPng(view, 3);
            bmpMap.put(new Integer(3), name);
        }

        if (!nm.getHolidaySelect()) {
            String name = writeBlankPng(view, 4);
            bmpMap.put(new Integer(4), name);
            name = writeBlankPng(view, 5);
            bmpMap.put(new Integer(5), name);
            name = writeBlankPng(view, 8);
            bmpMap.put(new Integer(8), name);
        }

        if ((!nm.getTextSelect()) || (nm.getTextValue() == null) || (nm.getTextValue().isEmpty())) {
            String name = writeBlankPng(view, 6);
            bmpMap.put(new Integer(6), name);
        }

        return bmpMap;
    }

    /**
     * Writes Bitmap/Empty{num}.png, replacing any existing file. The path is returned even when
     * the write fails.
     */
    private String writeBlankPng(NongliPartitionView view, int num) {
        FileOutputStream stream = null;
        String name = "";

        try {
            String path = view.getPartitionDir();
            name = path + File.separator + "Bitmap" + File.separator + "Empty" + num + ".png";

            File file = new File(name);
            if (file.exists()) {
                file.delete();
            }

            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
        }

        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (Exception e) {
            }
        }
        return name;
    }

    /**
     * Packs the low 3 bits of each color's first encoded byte: year in bits 0 to 2, date in 3 to
     * 5, solar term in 6 to 8, holiday in 9 to 11 and text in 12 to 14. Bit 15 marks traditional
     * characters. A year code of 5 and a date code of 3 give 5 | (3 << 3) = 0x1D.
     */
    private int computeFlags(NongliPartitionView view, int partitionType) {
		NongliModel nm = view.getNongliModel();

		int flags = (ImageCodec.getInstance().encodePixel(nm.getYearRGB())[0] & 7);

        flags |= (ImageCodec.getInstance().encodePixel(nm.getDateRGB())[0] & 7) << 3;

        flags |= (ImageCodec.getInstance().encodePixel(nm.getJieQiRGB())[0] & 7) << 6;

        flags |= (ImageCodec.getInstance().encodePixel(nm.getHolidayRGB())[0] & 7) << 9;

        flags |= (ImageCodec.getInstance().encodePixel(nm.getTextFontColorRGB())[0] & 7) << 12;

        if (!nm.getIsSimpleChinese()) {
            flags |= 0x8000;
        }

        return flags;
    }

	/**
	 * Returns five words: words 0 to 2 hold the packed positions of text, year and date with the
	 * solar-term coordinates split over their low bytes, word 3 holds the selection flags and word
	 * 4 is left 0.
	 */
	private int[] computeLayout(NongliPartitionView view, int partitionType) {
		int[] numbers = new int[5];

        NongliModel nm = view.getNongliModel();
        int x;
        int y;
        int jieQiX;
        int jieQiY;
        int dateX;
        int dateY;
        int yearX;
        int yearY;

        y = nm.getTextY();
        x = nm.getTextX();

        yearY = nm.getYearY();
        yearX = nm.getYearX();

        dateY = nm.getDateY();
        dateX = nm.getDateX();

        jieQiY = nm.getJieQiY();
        jieQiX = nm.getJieQiX();

        // With a border, each selected part moves up and left by the border height, clamped at 0.
        // With a border height of 2, a date X of 1 becomes -1 and then 0; text moves only when it
        // is also non-empty.
        if (view.getPartitionModel().getBorderFlag()) {
            int w = BorderEffect.borderHeight(view);

            if (nm.getSingleSelect()) {
                if (nm.getTextSelect()) {
                    if ((nm.getTextValue() != null) && (!nm.getTextValue().isEmpty())) {
                        y -= w;
                        if (y < 0) {
                            y = 0;
                        }

                        x -= w;
                        if (x < 0) {
                            x = 0;
                        }
                    }
                }

                if (nm.getDateSelect()) {
                    dateY -= w;
                    if (dateY < 0) {
                        dateY = 0;
                    }

                    dateX -= w;
                    if (dateX < 0) {
                        dateX = 0;
                    }
                }

                if (nm.getYearSelect()) {
                    yearY -= w;
                    if (yearY < 0) {
                        yearY = 0;
                    }

                    yearX -= w;
                    if (yearX < 0) {
                        yearX = 0;
                    }
                }

                if (nm.getJieQiSelect()) {
                    jieQiY -= w;
                    if (jieQiY < 0) {
                        jieQiY = 0;
                    }

                    jieQiX -= w;
                    if (jieQiX < 0) {
                        jieQiX = 0;
                    }
                }

            } else {

                if (nm.getTextSelect()) {
                    if ((nm.getTextValue() != null) && (!nm.getTextValue().isEmpty())) {
                        y -= w;
                        if (y < 0) {
                            y = 0;
                        }

                        x -= w;
                        if (x < 0) {
                            x = 0;
                        }
                    }
                }

                if (nm.getDateSelect()) {
                    dateY -= w;
                    if (dateY < 0) {
                        dateY = 0;
                    }

                    dateX -= w;
                    if (dateX < 0) {
                        dateX = 0;
                    }
                }

                if (nm.getYearSelect()) {
                    yearY -= w;
                    if (yearY < 0) {
                        yearY = 0;
                    }

                    yearX -= w;
                    if (yearX < 0) {
                        yearX = 0;
                    }
                }

                if (nm.getJieQiSelect()) {
                    jieQiY -= w;
                    if (jieQiY < 0) {
                        jieQiY = 0;
                    }

                    jieQiX -= w;
                    if (jieQiX < 0) {
                        jieQiX = 0;
                    }
                }
            }
        }

        // 每项：高 12 位为 Y，其后 12 位为 X；低 8 位拆放节气坐标
        numbers[0] = (y & 0xFFF) << 20;
        // With Y 10 and X 20, the word is (10 << 20) | (20 << 8) = 0x00A01400; coordinates above
        // 4095 lose their high bits.
        numbers[0] |= (x & 0xFFF) << 8;

        numbers[1] = (yearY & 0xFFF) << 20;
        numbers[1] |= (yearX & 0xFFF) << 8;

        numbers[2] = (dateY & 0xFFF) << 20;
        numbers[2] |= (dateX & 0xFFF) << 8;

        // The solar-term coordinates keep 12 bits each. With X 0x123 and Y 0x045, word 0 ends in
        // 0x04, word 1 ends in 0x12 and word 2 ends in 0x53.
        numbers[0] |= ((jieQiY & 0xFF0) >> 4) & 0xFF;
        numbers[1] |= (jieQiX & 0xFF0) >> 4;
        numbers[2] |= ((jieQiY & 0x0F) << 4) | (jieQiX & 0x0F);

        // The text bit is set only for non-empty text, the same rule buildIdBytes uses to decide
        // whether to store the text.
        int flags = 0;
        if (nm.getYearSelect()) {
            flags |= 0x20;
        }

        if (nm.getDateSelect()) {
            flags |= 0x10;
        }

        if (nm.getJieQiSelect()) {
            flags |= 0x08;
        }

        if (nm.getHolidaySelect()) {
            flags |= 0x04;
        }

        if ((nm.getTextSelect())
                && ((nm.getTextValue() != null) && (!nm.getTextValue().isEmpty()))) {
            flags |= 0x02;
        }

        if (!nm.getSingleSelect()) {
            flags |= 0x01;
        }

        numbers[3] = flags;
        numbers[4] = 0;

        return numbers;
    }

    /**
     * True only when all eight .cah files exist.
     */
    private boolean bitmapCacheExists(NongliPartitionView view) {
		LinkedList ll = itemIdsForCheck(view);
		String dir = view.getPartitionDir() + File.separator + "Bitmap" + File.separator;

		for (int i = 0; i < ll.size(); ++i) {
			String name = dir + ll.get(i) + ".cah";
			if (!(new File(name)).exists()) {
				return false;
			}
		}
		return true;
    }

	/**
	 * Builds one page from the PNG files, or from the built holiday block for id 8, then saves
	 * each frame as {sid}.cah and deletes the placeholder PNGs. Abort exceptions delete the
	 * placeholders and are rethrown; other exceptions reach applyLayout, which removes the .cah
	 * files.
	 */
	private BitmapPage[] generateItems(String dir, NongliPartitionView view, EffectBlock item, int partitionType, int elementId) {
		LinkedList itemList = itemIdsForSave(view);
		String name;
		EffectFrame bitmap;
		HashMap bmpMap;

		bmpMap = buildBitmapPaths(view);

		try {
			BitmapPage pageInfo = null;
			BitmapPage[] pages = null;

			if (itemList.size() > 0) {
				pageInfo = new BitmapPage();
				pages = new BitmapPage[1];
				pages[0] = pageInfo;

				pageInfo.index = elementId;
				pageInfo.count = itemList.size();

				for (int i = 0; i < itemList.size(); ++i) {
					notifyListener();

					int sid = (Integer) itemList.get(i);
					name = (bmpMap.containsKey(sid)) ? (String) bmpMap.get(sid)
							: dir + File.separator + "Bitmap" + File.separator + sid + ".png";
					// Id 8 uses the built holiday block only when holidays are selected; otherwise
					// it is loaded from its blank placeholder like the other deselected parts.
					if (sid == 8) {
						if (bmpMap.containsKey(sid)) {
							bitmap = loadBitmapFile(name, partitionType, elementId + i);
						} else {
							bitmap = createHolidayItem(view, partitionType);
						}
					} else {
						bitmap = loadBitmapFile(name, partitionType, elementId + i);
					}

					pageInfo.bitmaps.add(bitmap);
				}

				// Positions are set before saving, so the .cah files store them.
				applyItemSizes(pageInfo, view, partitionType);

				for (int i = 0; i < itemList.size(); ++i) {
					notifyListener();

					int sid = (Integer) itemList.get(i);
					String filePath = dir + File.separator + "Bitmap" + File.separator + sid + ".cah";
					bitmap = pageInfo.bitmaps.get(i);
					bitmap.save(filePath);
				}

				deleteBitmaps(bmpMap);
			}

			return pages;
		} catch (RenderAbortException e) {
			deleteBitmaps(bmpMap);
			throw e;
		} catch (AbortException e) {
			deleteBitmaps(bmpMap);
			throw e;
		}
    }

	/**
	 * Rebuilds the page only from the .cah files, one frame per id in cache order. It does not
	 * check the result of load; bitmapCacheExists has already confirmed that each file exists.
	 */
	private BitmapPage[] loadCachedItems(String dir, NongliPartitionView view, EffectBlock item, int partitionType, int elementId) {
		LinkedList itemList = itemIdsForCheck(view);
		String name;
		EffectFrame bitmap;

		BitmapPage pageInfo = null;
		BitmapPage[] pages = null;
		if (itemList.size() > 0) {
			pageInfo = new BitmapPage();
			pages = new BitmapPage[1];
			pages[0] = pageInfo;

			pageInfo.index = elementId;
			pageInfo.count = itemList.size();

			for (int i = 0; i < itemList.size(); ++i) {
				notifyListener();

				int sid = (Integer) itemList.get(i);
				name = dir + File.separator + "Bitmap" + File.separator + sid + ".cah";
				bitmap = new EffectFrame();
				bitmap.load(name);
				pageInfo.bitmaps.add(bitmap);
			}
		}

		return pages;
    }

}
