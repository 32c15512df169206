/*
 * Turns a date/time partition's settings into an effect block of bitmap frames plus one packed
 * text-resource frame, and also writes and reads the same settings as an ID byte packet.
 * applyLayout reuses the `.cah` cache files when every expected file exists and no re-create is
 * requested. Otherwise it deletes the caches and rebuilds the frames from PNG files, saving new
 * `.cah` files as it goes. buildIdBytes writes layout words, a flag word, the text, font records
 * and four colors after the base packet. getDataFlag reads them back into the layoutData,
 * textValue, fonts and color fields, which applyToModel copies onto the DateModel, so applyToModel
 * depends on getDataFlag having filled layoutData first.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.DatePartition;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;

import com.fk189.fkshow.model.DateModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Date/time clock item whose frame order is fixed: one frame per selected slot (0, 1, 2, optional
 * 3, 4, 5, optional 6), then the text resource, cached as 7.cah.
 */
public class ClockItem extends PartitionData {
	
	/**
	 * Packs up to six integer segments into one byte packet: a 4-byte space width, six 2-byte
	 * segment lengths, six reserved 4-byte zero words, then every segment's values as 2-byte
	 * shorts in slot order. For example, slot 0 with three values and slot 2 with two values gives
	 * 4 + 12 + 24 + 10 = 50 bytes.
	 */
	private class PacketBuilder {
		
		/**
		 * Unset slots keep length 0, so build still writes a 2-byte length for each of the six
		 * slots.
		 */
		private int[] segmentLengths = new int[6];
		private ArrayList segments = new ArrayList();
		private int spaceWidth;
		
		/**
		 * The six null placeholders are needed because ArrayList.set only accepts an index below
		 * the current size.
		 */
		public PacketBuilder() {
			spaceWidth = 0;
			for (int i = 0; i < 6; i++) {
				segments.add(i, null);
			}
		}
		
		/**
		 * Indexes outside 0..5 are ignored silently. A null array throws when its length is read.
		 */
		public void setSegment(int index, int[] values) {
			if ((index < 0) || (index >= 6)) {
				return;
			}
			segmentLengths[index] = values.length;
			segments.set(index, values);
		}
		
		public void setSpaceWidth(int value) {
			this.spaceWidth = value;
		}
		
		public byte[] build() {
			byte[] result = null;
			ByteArrayOutputStream bos = null;
			
			int valueCount = 0;
			for (int i = 0; i < segments.size(); i++) {
				int[] values = (int[])segments.get(i);
				if ((values != null) && (values.length > 0)) {
					valueCount += (2 * values.length);
				}
			}
			// Only the initial capacity; the stream grows if more bytes are written.
			int packetLength = 4 + (2 * 6) + (4 * 6) + valueCount;
			try {
				bos = new ByteArrayOutputStream(packetLength);
				bos.write(ByteUtil.intToBytes(this.spaceWidth));
				for (int i = 0; i < segmentLengths.length; i++) {
					// The cast keeps only the low 16 bits, so a length above 32767 is written as a
					// negative short.
					bos.write(ByteUtil.shortToBytes((short)segmentLengths[i]));
				}
				for (int i = 0; i < 6; i++) {
					bos.write(ByteUtil.intToBytes(0));
				}
				for (int i = 0; i < segments.size(); i++) {
					int[] values = (int[])segments.get(i);
					if ((values != null) && (values.length > 0)) {
						for (int j = 0; j < values.length; j++) {
							bos.write(ByteUtil.shortToBytes((short)values[j]));
						}
					}
				}
			} catch (Exception ex) {
				
			}
			if (bos != null) {
				try {
					result = bos.toByteArray();
					bos.close();
				} catch (Exception ex) {
					
				}
			}
			
			return result;
		}
	}
	
	/**
	 * One 44-byte font record: index byte, zero byte, 4-byte color, 32-byte name, size byte, style
	 * byte and four reserved zero bytes (1 + 1 + 4 + 32 + 1 + 1 + 4 = 44).
	 */
	private class FontInfo {
		public int index;
		public String fontName = "";
		public int fontSize = 0;
		public int fontStyle = 0;
		public int color;
		
		public FontInfo() {
		}
		
		public FontInfo(int i, int c) {
			this.index = i;
			this.color = c;
		}
		
		/**
		 * Only index and color come from this record. The name, size and style always come from
		 * the partition's DateModel, so every record serialized for one partition shares the same
		 * font. Style bits are bold 1, italic 2 and underline 4, so bold plus underline gives 5.
		 */
		public byte[] toBytes(DatePartition partition) {
			byte[] result = null;
			ByteArrayOutputStream bos = null;
			
			byte[] nameBytes = null;
			int fontSize = 0;
			int fontStyle = 0;
			try {
				// The UnicodeLittleUnmarked charset encodes two bytes per character with no
				// byte-order mark. A 6-character ID takes 12 bytes, and 20 zero bytes then pad it
				// to 32. A name longer than 16 characters makes fillLength negative, so no padding
				// is written and the record grows past 44 bytes.
				nameBytes = partition.getDateModel().getFontID().getBytes("UnicodeLittleUnmarked");
				fontSize = partition.getDateModel().getFontSize();
				fontStyle = partition.getDateModel().getFontBold()?1:0;
				fontStyle |= partition.getDateModel().getFontItalic()?2:0;
				fontStyle |= partition.getDateModel().getFontUnderline()?4:0;
				
				int dataSize = 1 + 1 + 4 + 32 + 1 + 1 + 1 + 1 + 1 + 1;
				bos = new ByteArrayOutputStream(dataSize);
				// OutputStream.write(int) keeps only the low 8 bits, so index, fontSize and
				// fontStyle wrap above 255.
				bos.write(this.index);
				bos.write(0);
				bos.write(ByteUtil.intToBytes(this.color));
				int fillLength = 32 - nameBytes.length;
				for (int i = 0; i < nameBytes.length; i++) {
					bos.write(nameBytes[i]);
				}
				for (int i = 0; i < fillLength; i++) {
					bos.write(0);
				}
				bos.write(fontSize);
				bos.write(fontStyle);
				bos.write(0);
				bos.write(0);
				bos.write(0);
				bos.write(0);
			} catch (Exception ex) {
				
			}
			if (bos != null) {
				try {
					result = bos.toByteArray();
					bos.close();
				} catch (Exception ex) {
					
				}
			}
			
			return result;
		}

		/**
		 * Reads the same layout toBytes writes. The name is decoded from all 32 bytes, so it keeps
		 * the trailing NUL padding that applyToModel removes with trim().
		 */
		public int fromBytes(byte[] buffer) {
			int result = 0;
			ByteArrayInputStream bis = null;
			DataReader dis = null;
			try {
				bis = new ByteArrayInputStream(buffer);
				dis = new DataReader(bis);
				
				//索引(1) 0(1) 颜色(4) 字体名称(32) 字号(1) 风格(1) 保留(4)
				this.index = dis.readUnsignedByte();
				dis.readUnsignedByte();
				this.color = dis.readInt();
				byte[] nameBytes = new byte[32];
				dis.read(nameBytes, 0, 32);
				this.fontName = new String(nameBytes, "UnicodeLittleUnmarked");
				this.fontSize = dis.readUnsignedByte();
				this.fontStyle = dis.readUnsignedByte();
				dis.readInt();
			} catch (Exception ex) {
				
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
					
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
					
				}
			}
			
			return result;
		}
	}

	/**
	 * Five words produced by getDataFlag and decoded by applyToModel: three coordinate words, a
	 * selection/format word and a flag word.
	 */
	int[] layoutData = null;		//布局参数
	String textValue = "";			//文本内容
	LinkedList fonts = new LinkedList();		//字体
	/**
	 * Opaque red in ARGB. getDataFlag also puts this value back whenever a color it read is 0.
	 */
	int dateColor = 0xffff0000;		//日期颜色
	int timeColor = 0xffff0000;		//时间颜色
	int weekColor = 0xffff0000;		//星期颜色
	int fontColor = 0xffff0000;		//字体颜色
	
	/**
	 * Fills the in-effect settings with fixed values and puts the first four encodeLayout words
	 * into colRepeat, rowRepeat, stepX and stepY. The out effect is turned off. It returns false
	 * if anything throws, though both callers here ignore the result.
	 */
	private boolean prepareEffectSettings(DatePartition dateTimePartition, EffectBlock effectBlock, int playIndex) {
		boolean result = false;
		
		try {
			EffectBlock.EffectSettings inSettings = effectBlock.inSettings;
			inSettings.effectType = 23;
			inSettings.effectIndex = 0;
			inSettings.reserved = 1;
			inSettings.speedValue = 3;
			inSettings.stopValue = 5000;
			// This local array shadows the field of the same name, so the layoutData field is left
			// unchanged. Word 4 from encodeLayout is always 0 and is not used here.
			int[] layoutData = this.encodeLayout(dateTimePartition, playIndex);
			inSettings.colRepeat = layoutData[0];
			inSettings.rowRepeat = layoutData[1];
			inSettings.stepX = layoutData[2];
			inSettings.stepY = layoutData[3];
			
			effectBlock.hasOutEffect = false;
			
			result = true;
		} catch (Exception ex) {
			
		}
		
		return result;
	}
	
	/**
	 * Writes an 8x8 ARGB_8888 PNG, whose pixels start fully transparent, as Bitmap/Empty<n>.png in
	 * the partition directory. Any older file with that name is deleted first. The path is
	 * returned even when writing failed.
	 */
	private String createEmptyBitmap(DatePartition dateTimePartition, int fileIndex) {
		String filePath = "";
		FileOutputStream fos = null;
		try {
			filePath = dateTimePartition.getPartitionDir() + File.separator + "Bitmap" + File.separator + "Empty" + fileIndex + ".png";
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			
			Bitmap emptyBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			fos = new FileOutputStream(file);
			emptyBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception ex) {
			
		}
		// The stream is flushed and closed after the catch, so this also runs when compress or the
		// open threw.
		if (fos != null) {
			try {
				fos.flush();
				fos.close();
			} catch (Exception ex) {
				
			}
		}
		
		return filePath;
	}
	
	/**
	 * For each base slot, reads that slot's content file as comma-separated integers and packs
	 * them with the space width. The packet is then carried in an EffectFrame whose pixels are the
	 * raw bytes. Its width, both offsets and delay all hold the packet length, and height is 1.
	 * Content "12,5,7" becomes segment values {12, 5, 7} with length 3.
	 */
	private EffectFrame buildTextResource(DatePartition dateTimePartition, int playIndex) {
		byte[] buffer = null;
		
		PacketBuilder packetBuilder = new PacketBuilder();
		LinkedList baseIndexes = getBaseIndexes(dateTimePartition);
		for (int i = 0; i < baseIndexes.size(); i++) {
			// The byteValue cast is exact here because base slots are always 0..5.
			String content = dateTimePartition.readContentFile(((Integer)baseIndexes.get(i)).byteValue());
			if (!content.isEmpty()) {
				String[] arr = content.split(",");
				int len = arr.length;
				int[] segmentValues = new int[len];
				for (int j = 0; j < len; j++) {
					// A non-integer entry throws NumberFormatException, which no code in this
					// method catches. applyLayout's general catch turns it into a false return
					// after deleting the caches.
					segmentValues[j] = Integer.parseInt(arr[j]);
				}
				// Base slots 0..5 always fall inside setSegment's accepted range.
				packetBuilder.setSegment((int)baseIndexes.get(i), segmentValues);
			}
		}
		packetBuilder.setSpaceWidth(dateTimePartition.getDateModel().getSpaceWidth());
		buffer = packetBuilder.build();
		
		EffectFrame effectFrame = new EffectFrame();
		effectFrame.red = 0;
		effectFrame.green = 1;
		effectFrame.blue = playIndex;
		effectFrame.x = 0;
		effectFrame.y = 0;
		effectFrame.width = buffer.length;
		effectFrame.height = 1;
		effectFrame.alpha = 0;
		effectFrame.offsetY = effectFrame.offsetX = buffer.length;
		effectFrame.pixels = buffer;
		effectFrame.delay = buffer.length;
		
		return effectFrame;
	}
	
	/**
	 * Maps a slot number to a placeholder PNG path. Slot 0 gets one when the partition does not
	 * use the default format, slot 1 when the date is not selected and slot 2 when the time is not
	 * selected. Callers prefer these paths over <n>.png and delete them afterwards.
	 */
	private HashMap buildBitmapPaths(DatePartition dateTimePartition) {
		HashMap bitmapPaths = new HashMap();
		//未使用的元素用8x8的空图片代替
		DateModel dateModel = dateTimePartition.getDateModel();
		if (!dateTimePartition.usesDefaultFormat()) {
			String emptyFilePath = createEmptyBitmap(dateTimePartition, 0);
			bitmapPaths.put(new Integer(0), emptyFilePath);
		}
		if (!dateModel.getDateSelect()) {
			String emptyFilePath = createEmptyBitmap(dateTimePartition, 1);
			bitmapPaths.put(new Integer(1), emptyFilePath);
		}
		if (!dateModel.getTimeSelect()) {
			String emptyFilePath = createEmptyBitmap(dateTimePartition, 2);
			bitmapPaths.put(new Integer(2), emptyFilePath);
		}
		
		return bitmapPaths;
	}
	
	/**
	 * The low 16 bits hold the color types in bits 0-7 (two bits each for week, time, date and
	 * font), the second..year flags in bits 8-13 and double flicker in bit 14. The high 16 bits
	 * hold the minute in bits 0-5, the hour from bit 6, bit 11 set when no equation is selected,
	 * and each color type's third bit in bits 12-15. For example, hour 8, minute 30 and no
	 * equation give a high half of 2048 + 512 + 30 = 0x0A1E.
	 */
	private int encodeFlags(DatePartition dateTimePartition, int playIndex) {
		int temp = 0;
		//低16位：颜色类型低两位和闪烁标志；高16位：时差设置和颜色类型第3位
		DateModel dateModel = dateTimePartition.getDateModel();
		// The color type is the first byte returned by ImageCodec.encodePixel. A type of 5 (binary
		// 101) puts 01 in its two-bit field and 1 in its colorHigh bit.
		byte weekType = ImageCodec.getInstance().encodePixel(dateModel.getWeekRGB())[0];
		byte timeType = ImageCodec.getInstance().encodePixel(dateModel.getTimeRGB())[0];
		byte dateType = ImageCodec.getInstance().encodePixel(dateModel.getDateRGB())[0];
		byte fontType = ImageCodec.getInstance().encodePixel(dateModel.getFontColorRGB())[0];
		temp |= ((weekType & 3));
		temp |= ((timeType & 3)) << 2;
		temp |= ((dateType & 3)) << 4;
		temp |= ((fontType & 3)) << 6;
		int colorHigh = ((weekType & 4)) >> 2;
		colorHigh |= (((timeType & 4)) >> 2) << 1;
		colorHigh |= (((dateType & 4)) >> 2) << 2;
		colorHigh |= (((fontType & 4)) >> 2) << 3;
		
		if (dateModel.getSecondFlag()) {
			temp |= (1 << 8);
		}
		if (dateModel.getMinuteFlag()) {
			temp |= (1 << 9);
		}
		if (dateModel.getHourFlag()) {
			temp |= (1 << 10);
		}
		if (dateModel.getDayFlag()) {
			temp |= (1 << 11);
		}
		if (dateModel.getMonthFlag()) {
			temp |= (1 << 12);
		}
		if (dateModel.getYearFlag()) {
			temp |= (1 << 13);
		}
		
		if (dateModel.getDoubleFlickerFlag()) {
			temp |= (1 << 14);
		}
		
		int equation = 0;
		if (dateModel.getEquationSelect()) {
			// Shifting 0 changes nothing, so a selected equation leaves bit 11 clear.
			equation |= (0 << 11);
		} else {
			equation |= (1 << 11);
		}
		// Neither value is masked. applyToModel keeps 5 hour bits and 6 minute bits, so the hour
		// must stay below 32 and the minute below 64 to decode the same.
		equation |= ((dateModel.getEquationHour() << 6));
		equation |= dateModel.getEquationMinute();
		equation |= (colorHigh << 12);
		
		return (equation << 16) | temp;
	}
	
	/**
	 * Returns five words. Words 0-2 hold Y in bits 20-31 and X in bits 8-19 for text, date and
	 * time, keeping 12 bits each (0..4095). Week X and Y are split across the low bytes: word 0
	 * gets weekY bits 4-11, word 1 gets weekX bits 4-11, and word 2 gets the low nibbles (weekY in
	 * bits 4-7, weekX in bits 0-3). Word 3 holds selection and formats, and word 4 is left 0 for
	 * buildIdBytes to overwrite.
	 */
	private int[] encodeLayout(DatePartition dateTimePartition, int playIndex) {
		int[] result = new int[5];
		
		int textY, textX, dateY, dateX, timeY, timeX, weekY, weekX;
		DateModel dateModel = dateTimePartition.getDateModel();
		textY = dateModel.getTextY();
		textX = dateModel.getTextX();
		timeY = dateModel.getTimeY();
		timeX = dateModel.getTimeX();
		weekY = dateModel.getWeekY();
		weekX = dateModel.getWeekX();
		dateY = dateModel.getDateY();
		dateX = dateModel.getDateX();
		
		// With a border, each active element moves up and left by the border height and is clamped
		// at 0. For border 2, dateX 1 becomes -1 and then 0. Both singleSelect branches apply the
		// same shift. Text moves only when it is selected and non-empty.
		if (dateTimePartition.getPartitionModel().getBorderFlag()) {
			int border = BorderEffect.borderHeight(dateTimePartition);
			
			if (!dateModel.getSingleSelect()) {
				if (dateModel.getTextSelect() && (dateModel.getTextValue() != null) && !dateModel.getTextValue().isEmpty()) {
					textY -= border;
					if (textY < 0) {
						textY = 0;
					}
					textX -= border;
					if (textX < 0) {
						textX = 0;
					}
				}
				if (dateModel.getDateSelect()) {
					dateY -= border;
					if (dateY < 0) {
						dateY = 0;
					}
					dateX -= border;
					if (dateX < 0) {
						dateX = 0;
					}
				}
				if (dateModel.getTimeSelect()) {
					timeY -= border;
					if (timeY < 0) {
						timeY = 0;
					}
					timeX -= border;
					if (timeX < 0) {
						timeX = 0;
					}
				}
				if (dateModel.getWeekSelect()) {
					weekY -= border;
					if (weekY < 0) {
						weekY = 0;
					}
					weekX -= border;
					if (weekX < 0) {
						weekX = 0;
					}
				}
			} else {
				if (dateModel.getTextSelect() && (dateModel.getTextValue() != null) && !dateModel.getTextValue().isEmpty()) {
					textY -= border;
					if (textY < 0) {
						textY = 0;
					}
					textX -= border;
					if (textX < 0) {
						textX = 0;
					}
				}
				if (dateModel.getDateSelect()) {
					dateY -= border;
					if (dateY < 0) {
						dateY = 0;
					}
					dateX -= border;
					if (dateX < 0) {
						dateX = 0;
					}
				}
				if (dateModel.getTimeSelect()) {
					timeY -= border;
					if (timeY < 0) {
						timeY = 0;
					}
					timeX -= border;
					if (timeX < 0) {
						timeX = 0;
					}
				}
				if (dateModel.getWeekSelect()) {
					weekY -= border;
					if (weekY < 0) {
						weekY = 0;
					}
					weekX -= border;
					if (weekX < 0) {
						weekX = 0;
					}
				}
			}
		}
		
		// A Y of 2048 or more sets the int's sign bit. applyToModel masks with 0xfff after
		// shifting, so the arithmetic shift does not corrupt it.
		result[0] = ((textY & 4095) << 20) | ((textX & 4095) << 8);
		result[1] = ((dateY & 4095) << 20) | ((dateX & 4095) << 8);
		result[2] = ((timeY & 4095) << 20) | ((timeX & 4095) << 8);
		result[0] |= ((weekY & 4080) >> 4);
		result[1] |= ((weekX & 4080) >> 4);
		// Example: weekX 300 (0x12C) puts 0x12 in word 1's low byte and 0xC in word 2's low
		// nibble. applyToModel rebuilds (0x12 << 4) | 0xC = 300.
		result[2] |= ((weekY & 15) << 4) | (weekX & 15);
		
		//第11位起：元素选择；7~10位：日期格式；3~6位：时间格式；0~2位：星期格式
		int tempValue = 0;
		if (dateModel.getTextSelect() && (dateModel.getTextValue() != null) && !dateModel.getTextValue().isEmpty()) {
			tempValue |= (1 << 4);
		}
		if (dateModel.getDateSelect()) {
			tempValue |= (1 << 3);
		}
		if (dateModel.getTimeSelect()) {
			tempValue |= (1 << 2);
		}
		if (dateModel.getWeekSelect()) {
			tempValue |= (1 << 1);
		}
		if (!dateModel.getSingleSelect()) {
			tempValue |= (1 << 0);
		}
		tempValue <<= 11;
		tempValue |= (dateModel.getDateFormatIndex() << 7);
		tempValue |= (dateModel.getTimeFormatIndex() << 3);
		tempValue |= (dateModel.getWeekFormatIndex() << 0);
		result[3] = tempValue;
		// Bits 29-31 carry the same three partition options that decide whether slots 3, 4 and 5
		// exist.
		if (dateTimePartition.usesMonthNameDate()) {
			result[3] |= 0x80000000;
		}
		if (dateTimePartition.isUsTimeFormat()) {
			result[3] |= 0x40000000;
		}
		if (dateTimePartition.isWeekLocalized()) {
			result[3] |= 0x20000000;
		}
		
		result[4] = 0;
		
		return result;
	}
	
	/**
	 * Fourteen font entries in a fixed order: indexes 0-5 use the date color, 6 the week color,
	 * 7-12 the time color and 15 the font color, with 13 and 14 absent. buildIdBytes writes the
	 * count 14 to match, so adding or removing an entry must change that count too.
	 */
	private LinkedList buildColorList(DatePartition dateTimePartition) {
		LinkedList fontColors = new LinkedList();
		fontColors.add(new FontInfo(0, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(1, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(2, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(3, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(4, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(5, dateTimePartition.getDateModel().getDateRGB()));
		fontColors.add(new FontInfo(6, dateTimePartition.getDateModel().getWeekRGB()));
		fontColors.add(new FontInfo(7, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(8, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(9, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(10, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(11, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(12, dateTimePartition.getDateModel().getTimeRGB()));
		fontColors.add(new FontInfo(15, dateTimePartition.getDateModel().getFontColorRGB()));
		
		return fontColors;
	}
	
	/**
	 * Deletes every path stored as a map value. Paths whose files no longer exist are skipped.
	 */
	private void deleteFiles(HashMap bitmapPaths) {
		for (Map.Entry entry : (Set<Map.Entry>) bitmapPaths.entrySet()) {
			String filePath = (String) entry.getValue();
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Slots 0, 1 and 2 always come first, then 3, 4 and 5 in that order when the month-name, US
	 * time and localized-week options are on. These slots feed the text-resource segments.
	 */
	private LinkedList getBaseIndexes(DatePartition dateTimePartition) {
		LinkedList result = new LinkedList();
		
		dateTimePartition.getDateModel();
		result.add(new Integer(0));
		result.add(new Integer(1));
		result.add(new Integer(2));

		if (dateTimePartition.usesMonthNameDate()) {
			result.add(Integer.valueOf(3));
		}
		
		if (dateTimePartition.isUsTimeFormat()) {
			result.add(Integer.valueOf(4));
		}
			
		if (dateTimePartition.isWeekLocalized()) {
			result.add(Integer.valueOf(5));
		}
		
		return result;
	}
	
	/**
	 * Base slots plus slot 6 when text is selected and non-empty. These decide which PNG frames
	 * are loaded and which <n>.cah files are written.
	 */
	private LinkedList getSelectedIndexes(DatePartition dateTimePartition) {
		LinkedList result = new LinkedList();
		
		DateModel dateModel = dateTimePartition.getDateModel();
		result.add(new Integer(0));
		result.add(new Integer(1));
		result.add(new Integer(2));

		if (dateTimePartition.usesMonthNameDate()) {
			result.add(Integer.valueOf(3));
		}
		
		if (dateTimePartition.isUsTimeFormat()) {
			result.add(Integer.valueOf(4));
		}
			
		if (dateTimePartition.isWeekLocalized()) {
			result.add(Integer.valueOf(5));
		}
		
		if (dateModel.getTextSelect() && (dateModel.getTextValue() != null) && !dateModel.getTextValue().isEmpty()) {
			result.add(new Integer(6));
		}
		
		return result;
	}
	
	/**
	 * Selected slots plus 7 for the text resource. Both the cache check and the cache load use
	 * this list, and its order matches buildFullResources, which saves the selected frames first
	 * and the text frame last as 7.cah.
	 */
	private LinkedList getAllIndexes(DatePartition dateTimePartition) {
		LinkedList result = new LinkedList();
		
		DateModel dateModel = dateTimePartition.getDateModel();
		result.add(new Integer(0));
		result.add(new Integer(1));
		result.add(new Integer(2));

		if (dateTimePartition.usesMonthNameDate()) {
			result.add(Integer.valueOf(3));
		}
		
		if (dateTimePartition.isUsTimeFormat()) {
			result.add(Integer.valueOf(4));
		}
			
		if (dateTimePartition.isWeekLocalized()) {
			result.add(Integer.valueOf(5));
		}
		
		if (dateModel.getTextSelect() && (dateModel.getTextValue() != null) && !dateModel.getTextValue().isEmpty()) {
			result.add(new Integer(6));
		}
		
		
		//文字资源
		result.add(new Integer(7));
		
		return result;
	}

	/**
	 * Concatenates the 44-byte record of every entry in buildColorList, giving 14 × 44 = 616
	 * bytes.
	 */
	private byte[] serializeFonts(DatePartition dateTimePartition) {
		byte[] result = null;
		ByteArrayOutputStream bos = null;
		
		LinkedList colors = buildColorList(dateTimePartition);
		int dataSize = colors.size() * 44;
		try {
			bos = new ByteArrayOutputStream(dataSize);
			for (int i = 0; i < colors.size(); i++) {
				bos.write(((FontInfo)colors.get(i)).toBytes(dateTimePartition));
			}
		} catch (Exception ex) {
			
		}
		if (bos != null) {
			try {
				result = bos.toByteArray();
				bos.close();
			} catch (Exception ex) {
				
			}
		}
		
		return result;
	}

	/**
	 * Stamps fixed x values and the flag halves into the page's frames. Frame 0 gets the low 16
	 * bits of encodeFlags, and frames 1 and 2 both get the high 16 bits. Because optional slots
	 * 3-5 sit right after frame 2 when present, itemIndex only advances for the options that are
	 * on. With only the US time option on, its frame is index 3. Any exception stops the stamping
	 * without a report.
	 */
	private void applyItemTypes(BitmapPage bitmapPage, DatePartition dateTimePartition, int playIndex) {
		DateModel dateModel = dateTimePartition.getDateModel();
		try {
			//0-15：b标志1    16-31：b标志2
			int itemTypes = encodeFlags(dateTimePartition, playIndex);

			EffectFrame bitmap = bitmapPage.bitmaps.get(0);
			bitmap.x = 18;
			bitmap.y = itemTypes & 0x0000FFFF;
			bitmap = bitmapPage.bitmaps.get(1);
			bitmap.x = 15;
			bitmap.y = (itemTypes >> 16) & 0xFFFF;
			bitmap = bitmapPage.bitmaps.get(2);
			bitmap.x = 14;
			bitmap.y = (itemTypes >> 16) & 0xFFFF;

			int itemIndex = 3;
			if (dateTimePartition.usesMonthNameDate()) {
				if (itemIndex < bitmapPage.bitmaps.size()) {
					bitmap = bitmapPage.bitmaps.get(itemIndex);
					bitmap.x = 52;
				}
				++itemIndex;
			}
			
			if (dateTimePartition.isUsTimeFormat()) {
				if (itemIndex < bitmapPage.bitmaps.size()) {
					bitmap = bitmapPage.bitmaps.get(itemIndex);
					bitmap.x = 6;
				}
				++itemIndex;
			}
			
			if (dateTimePartition.isWeekLocalized()) {
				if (itemIndex < bitmapPage.bitmaps.size()) {
					bitmap = bitmapPage.bitmaps.get(itemIndex);
					bitmap.x = 53;
				}
				++itemIndex;
			}
			
			if (dateModel.getTextSelect() && (dateModel.getTextValue() != null)) {
				if (!dateModel.getTextValue().isEmpty()) {
					
				}
			}
			
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * True only if every <n>.cah from getAllIndexes exists. One missing file forces a full
	 * rebuild.
	 */
	private boolean hasAllBitmaps(DatePartition dateTimePartition) {
		LinkedList bitmapIndexes = getAllIndexes(dateTimePartition);
		String dirPath = dateTimePartition.getPartitionDir() + File.separator + "Bitmap" + File.separator;
		for (int i = 0; i < bitmapIndexes.size(); i++) {
			String filePath = dirPath + ((int)bitmapIndexes.get(i)) + ".cah";
			File file = new File(filePath);
			if (!file.exists()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Loads one frame per selected slot from its placeholder or <n>.png, appends the text-resource
	 * frame, and stamps the item types. It then saves frame i as <slot i>.cah and the last frame
	 * as 7.cah, and removes the placeholders. Abort exceptions also remove the placeholders before
	 * they are rethrown.
	 */
	private BitmapPage[] buildFullResources(String contentPath, DatePartition dateTimePartition, EffectBlock effectBlock, int playIndex, int rootIndex) {
		BitmapPage[] result = null;
		
		LinkedList bitmapIndexes = getSelectedIndexes(dateTimePartition);
		HashMap pngPaths = buildBitmapPaths(dateTimePartition);
		try {
			// Always true, since getSelectedIndexes always adds slots 0, 1 and 2.
			if (bitmapIndexes.size() > 0) {
				BitmapPage bitmapPage = new BitmapPage();
				result = new BitmapPage[1];
				result[0] = bitmapPage;
				bitmapPage.index = rootIndex;
				// The extra one counts the text-resource frame appended after the loop.
				bitmapPage.count = bitmapIndexes.size()+1;
				for (int i = 0; i < bitmapIndexes.size(); i++) {
					notifyListener();
					int resIndex = (int)bitmapIndexes.get(i);

					String filePath;
					if (pngPaths.containsKey(new Integer(resIndex))) {
						filePath = (String)pngPaths.get(new Integer(resIndex));
					} else {
						filePath = contentPath + File.separator + "Bitmap" + File.separator + resIndex + ".png";
					}
					// Frame ids run from rootIndex upward, one per selected slot, in list order.
					EffectFrame effectFrame = loadBitmapFile(filePath, playIndex, rootIndex + i);
					bitmapPage.bitmaps.add(effectFrame);
				}

				//建立文字资源
				EffectFrame effectFrame = buildTextResource(dateTimePartition, playIndex);
				bitmapPage.bitmaps.add(effectFrame);
				// Must run after the text frame is added and before saving, so the stamped x and y
				// values end up in the .cah files.
				applyItemTypes(bitmapPage, dateTimePartition, playIndex);

				for (int i = 0; i < bitmapIndexes.size(); i++) {
					notifyListener();
					int resIndex = (int)bitmapIndexes.get(i);
					String filePath = contentPath + File.separator + "Bitmap" + File.separator + resIndex + ".cah";
					// Frame i pairs with bitmapIndexes i. The text frame sits at index size and is
					// saved separately below.
					bitmapPage.bitmaps.get(i).save(filePath);
				}
				int lastBitmakIndex = bitmapPage.bitmaps.size() - 1;
				bitmapPage.bitmaps.get(lastBitmakIndex).save(contentPath + File.separator + "Bitmap" + File.separator + "7.cah");

				//删除用来代替的空文件
				deleteFiles(pngPaths);
			}
		} catch (RenderAbortException ex) {
			deleteFiles(pngPaths);
			throw ex;
		} catch (AbortException ex) {
			deleteFiles(pngPaths);
			throw ex;
		}
		
		return result;
	}
	
	/**
	 * Reloads each cached frame in getAllIndexes order. The count equals the list size because the
	 * text resource is already included as slot 7.
	 */
	private BitmapPage[] buildCahResources(String contentPath, DatePartition dateTimePartition, EffectBlock effectBlock, int playIndex, int rootIndex) {
		BitmapPage[] result = null;
		
		LinkedList bitmapIndexes = getAllIndexes(dateTimePartition);
		if (bitmapIndexes.size() > 0) {
			BitmapPage bitmapPage = new BitmapPage();
			result = new BitmapPage[1];
			result[0] = bitmapPage;
			bitmapPage.index = rootIndex;
			bitmapPage.count = bitmapIndexes.size();
			for (int i = 0; i < bitmapIndexes.size(); i++) {
				notifyListener();
				int resIndex = (int)bitmapIndexes.get(i);

				String filePath = contentPath + File.separator + "Bitmap" + File.separator + resIndex + ".cah";
				EffectFrame effectFrame = new EffectFrame();
				effectFrame.load(filePath);
				bitmapPage.bitmaps.add(effectFrame);
			}
		}
		
		return result;
	}
	
	/**
	 * The cache path runs unless re-create is requested or any cache file is missing. The rebuild
	 * path deletes every .cah first and deletes them again on any failure, so the next call's
	 * hasAllBitmaps sees a missing file and rebuilds instead of mixing old and new caches. Abort
	 * exceptions are rethrown; other errors print a trace and return false.
	 */
	@Override
	protected boolean applyLayout(PartitionRenderer partitionRenderer, EffectBlock effectBlock, int playIndex, int totalPlay, int rootIndex) {
		String contentPath = partitionRenderer.getPartitionDir();
		DatePartition dateTimePartition = (DatePartition)partitionRenderer;
		
		//缓存文件齐全时直接使用缓存
		try {
			if (!partitionRenderer.getPartitionModel().getReCreate() && hasAllBitmaps(dateTimePartition)) {
				prepareEffectSettings(dateTimePartition, effectBlock, playIndex);
				effectBlock.pages = buildCahResources(contentPath, dateTimePartition, effectBlock, playIndex, rootIndex);
				return true;
			}
		} catch (RenderAbortException ex) {
			throw ex;
		} catch (AbortException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		try {
			FileUtils.deleteFilesWithSuffix(new File(contentPath + File.separator + "Bitmap"), ".cah");

			prepareEffectSettings(dateTimePartition, effectBlock, playIndex);
			effectBlock.pages = buildFullResources(contentPath, dateTimePartition, effectBlock, playIndex, rootIndex);
			return true;
		} catch (RenderAbortException ex) {
			FileUtils.deleteFilesWithSuffix(new File(contentPath + File.separator + "Bitmap"), ".cah");
			throw ex;
		} catch (AbortException ex) {
			FileUtils.deleteFilesWithSuffix(new File(contentPath + File.separator + "Bitmap"), ".cah");
			throw ex;
		} catch (Exception ex) {
			FileUtils.deleteFilesWithSuffix(new File(contentPath + File.separator + "Bitmap"), ".cah");
			ex.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Decodes layoutData into the DateModel, then writes the first layout page's frames as PNG and
	 * .cah files. Selection flags and text are set on the model before getSelectedIndexes and
	 * buildBitmapPaths run, because both read the model to pick slots and placeholders. A failed
	 * save or a null frame throws RenderAbortException. Always returns 0.
	 */
	public int applyToModel(DatePartition dateTimePartition) {
		int result = 0;
		
		dateTimePartition.getDateModel().setTextX((this.layoutData[0] >> 8) & 0xfff);
		dateTimePartition.getDateModel().setTextY((this.layoutData[0] >> 20) & 0xfff);
		dateTimePartition.getDateModel().setDateX((this.layoutData[1] >> 8) & 0xfff);
		dateTimePartition.getDateModel().setDateY((this.layoutData[1] >> 20) & 0xfff);
		dateTimePartition.getDateModel().setTimeX((this.layoutData[2] >> 8) & 0xfff);
		dateTimePartition.getDateModel().setTimeY((this.layoutData[2] >> 20) & 0xfff);
		int weekX, weekY;
		// Rebuilds the week coordinates from the split nibbles encodeLayout wrote, for example
		// 0x12 and 0xC giving 300.
		weekX = (((this.layoutData[1] & 0xff) << 4) | (this.layoutData[2] & 0xf));
		dateTimePartition.getDateModel().setWeekX(weekX);
		weekY = (((this.layoutData[0] & 0xff) << 4) | ((this.layoutData[2] >> 4) & 0xf));
		dateTimePartition.getDateModel().setWeekY(weekY);
		
		// Example: word 3 = 0x7109 gives tempValue 0xE, so date, time and week are on, text is off
		// and single stays true. Date format is (0x109 >> 7) & 0xF = 2, time format is (0x109 >>
		// 3) & 0xF = 1 and week format is 1.
		int formatValue = this.layoutData[3] & 0x7ff;
		int tempValue = this.layoutData[3] >> 11;
		dateTimePartition.getDateModel().setTextSelect(false);
		dateTimePartition.getDateModel().setDateSelect(false);
		dateTimePartition.getDateModel().setTimeSelect(false);
		dateTimePartition.getDateModel().setWeekSelect(false);
		dateTimePartition.getDateModel().setSingleSelect(false);
		if ((tempValue & 0x10) == 0x10) {
			dateTimePartition.getDateModel().setTextSelect(true);
		}
		if ((tempValue & 0x08) == 0x08) {
			dateTimePartition.getDateModel().setDateSelect(true);
		}
		if ((tempValue & 0x04) == 0x04) {
			dateTimePartition.getDateModel().setTimeSelect(true);
		}
		if ((tempValue & 0x02) == 0x02) {
			dateTimePartition.getDateModel().setWeekSelect(true);
		}
		// Bit 0 is set when the item is not single, so single starts true and is cleared only when
		// that bit is present.
		dateTimePartition.getDateModel().setSingleSelect(true);
		if ((tempValue & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setSingleSelect(false);
		}
		dateTimePartition.getDateModel().setWeekFormatIndex((byte)(layoutData[3] & 0x07));
		dateTimePartition.getDateModel().setTimeFormatIndex((byte)((formatValue >> 3) & 0x0f));
		dateTimePartition.getDateModel().setDateFormatIndex((byte)((formatValue >> 7) & 0x0f));

		dateTimePartition.getDateModel().setSecondFlag(false);
		dateTimePartition.getDateModel().setMinuteFlag(false);
		dateTimePartition.getDateModel().setHourFlag(false);
		dateTimePartition.getDateModel().setDayFlag(false);
		dateTimePartition.getDateModel().setMonthFlag(false);
		dateTimePartition.getDateModel().setYearFlag(false);
		dateTimePartition.getDateModel().setDoubleFlickerFlag(false);
		// Bits 8-14 of word 4 mirror the flicker flags encodeFlags sets.
		if (((this.layoutData[4] >> 8) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setSecondFlag(true);
		}
		if (((this.layoutData[4] >> 9) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setMinuteFlag(true);
		}
		if (((this.layoutData[4] >> 10) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setHourFlag(true);
		}
		if (((this.layoutData[4] >> 11) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setDayFlag(true);
		}
		if (((this.layoutData[4] >> 12) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setMonthFlag(true);
		}
		if (((this.layoutData[4] >> 13) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setYearFlag(true);
		}
		if (((this.layoutData[4] >> 14) & 0x01) == 0x01) {
			//双闪
			dateTimePartition.getDateModel().setDoubleFlickerFlag(true);
		}
		
		// Bits 16-27 of word 4. For a high half of 0x0A1E, bit 11 is set, so the equation is
		// deselected, the hour is (0xA1E >> 6) & 0x1F = 8 and the minute is 0xA1E & 0x3F = 30.
		int equationType = (this.layoutData[4] >> 16) & 0xFFF;
		equationType &= 0xFFF;
		dateTimePartition.getDateModel().setEquationSelect(true);
		dateTimePartition.getDateModel().setEquationHour((byte)0);
		dateTimePartition.getDateModel().setEquationMinute((byte)0);
		if (((equationType >> 11) & 0x01) == 0x01) {
			dateTimePartition.getDateModel().setEquationSelect(false);
			dateTimePartition.getDateModel().setEquationHour((byte)((equationType >> 6) & 0x1F));
			dateTimePartition.getDateModel().setEquationMinute((byte)((equationType >> 0) & 0x3F));
		} else {
			dateTimePartition.getDateModel().setEquationSelect(true);
			dateTimePartition.getDateModel().setEquationHour((byte)((equationType >> 6) & 0x1F));
			dateTimePartition.getDateModel().setEquationMinute((byte)((equationType >> 0) & 0x3F));
		}
		
		dateTimePartition.getDateModel().setDateRGB(this.dateColor);
		dateTimePartition.getDateModel().setTimeRGB(this.timeColor);
		dateTimePartition.getDateModel().setWeekRGB(this.weekColor);
		dateTimePartition.getDateModel().setFontColorRGB(this.fontColor);
		// The fixed ID stays unless fonts were read and the listener's mode is 1. Size and style
		// still come from the first font record.
		dateTimePartition.getDateModel().setFontID("100001");
		if (fonts.size() > 0) {
			if ((listener != null) && (listener.mode == 1)) {
				dateTimePartition.getDateModel().setFontID(((FontInfo)fonts.get(0)).fontName.trim());
			}
			dateTimePartition.getDateModel().setFontSize(((FontInfo)fonts.get(0)).fontSize);
			int fontStyle = ((FontInfo)fonts.get(0)).fontStyle;
			// The style bits only ever turn bold, italic and underline on; flags already set on
			// the model are not cleared here.
			if ((fontStyle & 0x01) == 0x01) {
				dateTimePartition.getDateModel().setFontBold(true);
			}
			if ((fontStyle & 0x02) == 0x02) {
				dateTimePartition.getDateModel().setFontItalic(true);
			}
			if ((fontStyle & 0x04) == 0x04) {
				dateTimePartition.getDateModel().setFontUnderline(true);
			}
		}
		if ((this.textValue != null) && (this.textValue.length() > 0)) {
			dateTimePartition.getDateModel().setTextSelect(true);
			dateTimePartition.getDateModel().setTextValue(this.textValue);
		}
		
		String contentPath = dateTimePartition.getPartitionDir();
		String bitmapFolderPath = contentPath + File.separator + "Bitmap";
		File bitmapFolder = new File(bitmapFolderPath);
		if (!bitmapFolder.exists()) {
			bitmapFolder.mkdirs();
		}
		LinkedList bitmapIndexes = getSelectedIndexes(dateTimePartition);
		HashMap pngPaths = buildBitmapPaths(dateTimePartition);
		
		// Page frame i is taken to match selected slot i, and the last frame in the page is the
		// text resource.
		if ((bitmapIndexes.size() > 0) && (layout.getPageList().size() > 0)) {
			BitmapPage bitmapPage = layout.getPageList().get(0);
			for (int i = 0; i < bitmapIndexes.size(); i++) {
				notifyListener();
				int resIndex = (int)bitmapIndexes.get(i);

				String filePath;
				if (pngPaths.containsKey(new Integer(resIndex))) {
					filePath = (String)pngPaths.get(new Integer(resIndex));
				} else {
					filePath = contentPath + File.separator + "Bitmap" + File.separator + resIndex + ".png";
				}
				String cahPath = contentPath + File.separator + "Bitmap" + File.separator + resIndex + ".cah";
				EffectFrame effectFrame = bitmapPage.bitmaps.get(i);
				
				if (effectFrame != null) {
					Bitmap bitmap = effectFrame.toBitmap();
					if (bitmap != null) {
						// The PNG is written only when the frame converts to a bitmap, but the
						// .cah save is required either way.
						if (!BitmapUtils.saveAsPng(bitmap, filePath)) {
							throw new RenderAbortException();
						}
					}
					
					//保存缓存文件
					if (!effectFrame.save(cahPath)) {
						throw new RenderAbortException();
					}
				} else {
					throw new RenderAbortException();
				}
			}
			int lastBitmakIndex = bitmapPage.bitmaps.size() - 1;
			EffectFrame effectFrame = bitmapPage.bitmaps.get(lastBitmakIndex);
			String cahPath = contentPath + File.separator + "Bitmap" + File.separator + "7.cah";
			if (effectFrame != null) {
				//保存文字资源缓存文件
				if (!effectFrame.save(cahPath)) {
					throw new RenderAbortException();
				}
			} else {
				throw new RenderAbortException();
			}
		}
		
		//删除用来代替的空文件
		deleteFiles(pngPaths);
		
		//更新镜像标志
		dateTimePartition.getDateModel().setMirrorFlag(false);
		// The mirror flag follows bit 0 of the layout mask.
		if ((layout.mask & 1) == 1) {
			dateTimePartition.getDateModel().setMirrorFlag(true);
		}
		
		result = 0;
		notifyListener();
		
		return result;
	}
	
	/**
	 * This item always reports 0.
	 */
	@Override
	public int exceedsBounds(PartitionRenderer partitionRenderer) {
		return 0;
	}
	
	/**
	 * After the base packet, writes the layout word count (5) and the five words, with word 4
	 * replaced by encodeFlags. Then comes the text byte count and its UTF-16LE bytes, the font
	 * count 14 and the 14 font records, and finally the date, time, week and font colors as ints.
	 * Text "AB" adds a length of 4 and 4 bytes. Text is written only when it is selected and
	 * non-empty.
	 */
	@Override
	protected byte[] buildIdBytes(PartitionRenderer partitionRenderer) {
		byte[] result = null;
		ByteArrayOutputStream bos = null;
		
		try {
			DatePartition dateTimePartition = (DatePartition)partitionRenderer;
			byte[] basePacket = super.buildIdBytes(partitionRenderer);
			int[] layoutParams = this.encodeLayout(dateTimePartition, colorBits(partitionRenderer));
			int flags = this.encodeFlags(dateTimePartition, colorBits(partitionRenderer));
			layoutParams[4] = flags;

			byte[] fontsPacket = serializeFonts(dateTimePartition);
			byte[] textPacket = null;

			int layoutParamsLength = 4 + (4 * layoutParams.length);
			int textPacketLength;
			if (dateTimePartition.getDateModel().getTextSelect()) {
				String textValue = dateTimePartition.getDateModel().getTextValue();
				if ((textValue != null) && !textValue.isEmpty()) {
					textPacket = textValue.getBytes("UnicodeLittleUnmarked");
					textPacketLength = 4 + textPacket.length;
				} else {
					textPacketLength = 4;
				}
			} else {
				textPacketLength = 4;
			}
			int fontsPacketLength = 4 + fontsPacket.length;

			// Only the initial capacity; the final 16 covers the four color ints.
			int dataSize = basePacket.length + layoutParamsLength + textPacketLength + fontsPacketLength + 16;
			bos = new ByteArrayOutputStream(dataSize);
			bos.write(basePacket);
			
			//布局参数
			bos.write(ByteUtil.intToBytes(layoutParams.length));
			for (int i = 0; i < layoutParams.length; i++) {
				bos.write(ByteUtil.intToBytes(layoutParams[i]));
			}
			
			//文本
			int textLength = (textPacket != null) ? textPacket.length : 0;
			bos.write(ByteUtil.intToBytes(textLength));
			if (textLength > 0) {
				bos.write(textPacket);
			}
			
			//字库：字体个数及字体信息
			bos.write(ByteUtil.intToBytes(7+7));
			bos.write(fontsPacket);
			
			//日期、时间、星期、字体颜色
			bos.write(ByteUtil.intToBytes(dateTimePartition.getDateModel().getDateRGB()));
			bos.write(ByteUtil.intToBytes(dateTimePartition.getDateModel().getTimeRGB()));
			bos.write(ByteUtil.intToBytes(dateTimePartition.getDateModel().getWeekRGB()));
			bos.write(ByteUtil.intToBytes(dateTimePartition.getDateModel().getFontColorRGB()));
			
		} catch (Exception ex) {
			
		}
		if (bos != null) {
			try {
				result = bos.toByteArray();
				bos.close();
			} catch (Exception ex) {
				
			}
		}
		
		return result;
	}

	/**
	 * Parses the fields buildIdBytes appends, starting at the offset super.getDataFlag returns.
	 * result tracks the offset consumed and is returned, including after a swallowed exception.
	 * Each block is read only when its declared size fits within dataLength. Colors are read only
	 * if bytes remain, and any color read as 0 falls back to default red.
	 */
	@Override
	public int getDataFlag() {
		int result = 0;
		
		ByteArrayInputStream bis = null;
		DataReader dis = null;
		if ((this.imageData != null) && (this.dataLength != 0)) {
			try {
				result = super.getDataFlag();
				// The stream begins where the base packet ends and covers the remaining dataLength
				// - result bytes.
				bis = new ByteArrayInputStream(this.imageData, result, this.dataLength - result);
				dis = new DataReader(bis);

				//[id][data]
				
				//布局参数
				int layoutDataLength = dis.readInt();
				result += 4;
				if ((layoutDataLength > 0) && ((result + (layoutDataLength * 4)) < this.dataLength)) {
					layoutData = new int[layoutDataLength];
					for (int i = 0; i < layoutDataLength; i++) {
						layoutData[i] = dis.readInt();
						result += 4;
					}
				}
				
				//文本
				int textDataLength = dis.readInt();
				result += 4;
				if ((textDataLength > 0) && ((result + textDataLength) <= this.dataLength)) {
					byte[] textValueBytes = new byte[textDataLength];
					dis.read(textValueBytes, 0, textDataLength);
					textValue = new String(textValueBytes, "UnicodeLittleUnmarked");
					result += textValueBytes.length;
				}
				
				//字库
				fonts.clear();
				int fontsDataLength = dis.readInt();
				result += 4;
				if ((fontsDataLength > 0) && ((result + (fontsDataLength * 44)) <= this.dataLength)) {
					for (int i = 0; i < fontsDataLength; i++) {
						byte[] fontInfoBytes = new byte[44];
						dis.read(fontInfoBytes, 0, 44);
						FontInfo fontInfo = new FontInfo();
						fonts.add(fontInfo);
						// The record is added before it is parsed, so a record that fails mid-read
						// stays in the list with the fields read so far.
						fontInfo.fromBytes(fontInfoBytes);
						result += 44;
					}
				}
				
				//字体色彩
				if (result < this.dataLength) {
					dateColor = dis.readInt();
					timeColor = dis.readInt();
					weekColor = dis.readInt();
					fontColor = dis.readInt();
				}
				if (dateColor == 0) {
					dateColor = 0xffff0000;
				}
				if (timeColor == 0) {
					timeColor = 0xffff0000;
				}
				if (weekColor == 0) {
					weekColor = 0xffff0000;
				}
				if (fontColor == 0) {
					fontColor = 0xffff0000;
				}
				
			} catch (Exception ex) {
				
			}
		}
		if (dis != null) {
			try {
				dis.close();
			} catch (Exception ex) {
				
			}
		}
		if (bis != null) {
			try {
				bis.close();
			} catch (Exception ex) {
				
			}
		}
		
		return result;
	}
	
}
