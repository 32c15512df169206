/*
 * Turns one display partition into a fixed-layout header record and builds the effect layout that
 * goes with it. loadFromModel reads geometry from the renderer's model and insets it for a border.
 * It then calls buildLayout, which fills an EffectBlock through the overridable applyLayout and
 * derives the flag bits and padded byte sizes that become bodySize and stride. readFrom and
 * toBytes read and write the header fields in one shared order, with the layout's own bytes in the
 * middle. bindUnits relinks the layout's pages and frames to the shared lists of a
 * PartitionManager. Long loops call notifyListener so that the listener's checkCancelled can abort
 * them.
 */
package animation.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import rtf.convert.RtfConverter;

import com.fk189.fkshow.model.PartitionModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

public class PartitionData 
{
	public PartitionManager source = null;
	
	/**
	 * Holds the code from toPartitionCode after loadFromModel, or the raw byte after readFrom;
	 * buildLayout reads it, so it must be set before buildLayout runs.
	 */
	public int partitionType = 0;
	public int flags         = 0;
	/**
	 * Stored as an unsigned 16-bit value in the record; toBytes keeps only its low 16 bits.
	 */
	public int startIndex	 = 0;
	public int originX		 = 0;
	public int originY   	 = 0;
	public int width     	 = 0;
	public int height    	 = 0;
	/**
	 * After loadFromModel this is the length of imageData, which is always 8.
	 */
	public int dataLength 	 = 0;
	public int extraSize 	 = 0;
	public int extraA        = 0;
	public int extraB    	 = 0;
	/**
	 * buildLayout replaces this; layout.offsetX and layout.offsetY later give bindUnits the start
	 * index and page count.
	 */
	public EffectBlock layout    	 = new EffectBlock();
	
	/* 存储分区使用的长度 */
	public int bodySize = 0;
	/* 分区编码：每行像素需填充至4对齐 */
	public int stride = 0;
	/**
	 * fitWidth, fitHeight and fitBoth are copies of the layout's isLooped, isHidden and
	 * enabledFlag, taken in loadFromModel.
	 */
	public boolean fitWidth = false;
	public boolean fitHeight = false;
	public boolean fitBoth = false;
	/** 分区标签 */
	public String label = "";
	/** 分区数据 */
	public byte[] imageData = null;
	
	/**
	 * When null, notifyListener does nothing and no loop can be cancelled.
	 */
	public ProgramSender listener;
	
	/* 保存对应的代码，索引进行对应 */
	public static int[] codesPrimary = new int[] {
		0x110000, 0x010000, 0x020005, 0x020002, 0x020003, 0x020004,	
		0x040002, 0x040001, 0x040004, 0x040003, 0x040005, 0x040006, 
		0x030002, 0x030001, 0x030006, 0x030005, 0x050002, 0x050001,
		0x050003, 0x030003, 0x030004, 0x030007, 0x030008, 0x030009,
		0x03000a, 0x130001, 0x130002, 0x130003, 0x130004, 0x060002, 
		0x060001, 0x060004, 0x060003, 0x070001, 0x140001, 0x140002,
		0x150001, 0x150002, 0x150003, 0x150004
	};
	
	/** 保存对应的次要代码，索引进行对应 */
	public static int[] codesSecondary = new int[] {
		0x110000, 0x010000, 0x040002, 0x040001, 0x040004, 0x040003, 
		0x030002, 0x030001, 0x030006, 0x030005, 0x030003, 0x030004,
		0x030007, 0x030008
	};
		
	/**
	 * 根据颜色类型，获取颜色所占用的位数
	 * 
	 * @param cs 分区对象
	 * @return 颜色所占用的位数
	 */
	public static int colorBits(PartitionRenderer cs) {
		// Color types 1, 2 and 4 map to the same number of bits; any other value, such as 3, falls
		// back to 1.
		byte colorType = cs.getPartitionModel().getColorType();
		
		int result = 1;
		switch (colorType) {
		case 1:
			result = 1;
			break;
		case 2:
			result = 2;
			break;
		case 4:
			result = 4;
			break;
		}
		 
		return(result);
	}

	/**
	 * 获取分区编号
	 * 
	 * @param type 分区类型
	 * @return 分区编号
	 */
	public static int toPartitionCode(int type) {
		// Any type not listed maps to 0. Type 7 gives 20 and type 9 gives 18, the two codes that
		// buildLayout keeps out of its looped stride formula.
		int result = 0;
		
		switch (type) {
		case 2: result = 1;  break;
		case 3: result = 2;  break;
		case 6: result = 3;  break;
		case 1: result = 9;  break;
		case 14: result = 8; break;
		case 7: result = 20; break;
		case 8: result = 15; break;
		case 10: result = 10;break;
		case 11: result = 11;break;
		case 12: result = 12;break;
		case 5: result = 16; break;
		case 9: result = 18; break;
		case 4: result = 14; break;
		case 13:result = 21; break;
		}
		
		return(result);
	}

	/**
	 * 在指定目录中检测是否具有指定数量的图片文件
	 * 
	 * @param dir		目录
	 * @param unitCount	数量
	 * @return 是否具有指定数量的图片文件
	 */
	protected boolean hasAllBitmaps(String dir, int unitCount) {
		// Looks for dir/Bitmap/0.cah up to (unitCount-1).cah and returns false at the first
		// missing file; a unitCount of 0 gives true and any exception gives false.
		boolean result = false;
		
		try {
			for (int i = 0; i < unitCount; i++) {
				String path = dir + File.separator + "Bitmap" 
						+ File.separator + i + ".cah";
				
				File file = new File(path);
				if (!file.exists()) {
					return(result);
				}
			}
			result = true;
		} catch (Exception e) {		
		}

		return(result);
	}
	
	/**
	 * 检测绘制单元是否超区
	 *
	 * @param partition
	 *            分区对象
	 * @return 0:没有超界, 1:超区
	 */
	public int exceedsBounds(PartitionRenderer partition) {
		// Returns 1 if any frame on any page is wider or taller than the partition's inner area. A
		// null layout or an empty page array gives 0, and an exception keeps whatever result
		// already held.
		int result = 0;
		
		try {
			if(layout == null) {
				return(result);
			}
			
			if(layout.pages != null && layout.pages.length > 0) {
			} else {
				return(result);
			}
			
			int width = partition.getInnerWidthUnits((byte)0, 1);
			int height = partition.getInnerHeightUnits((byte)0, 1);			
			for(int i = 0; i < layout.pages.length; i++) {
				for(int j = 0; j < layout.pages[i].bitmaps.size(); j++) {
					EffectFrame frame = layout.pages[i].bitmaps.get(j);
					if(frame.width > width || frame.height > height) {
						result = 1;
						// This break leaves only the inner loop; the outer loop goes on, but
						// result stays 1.
						break;
					}
				}
			}
		} catch(Exception ex) {
		}
		
		return(result);
	}
	
	/**
	 * 检测是否超过指定区域
	 *
	 * @param partition
	 *            分区对象
	 * @return 0:没有超界, 1:超区
	 */
	public int resolveState(PartitionRenderer partition) {
		// The position check runs first, and the frames are checked only when the partition itself
		// fits.
		int result = checkPosition(partition);
		if(result > 0) {
			return(result);
		}
		
		result = exceedsBounds(partition);
		
		return(result);
	}
	
	/**
	 * 检测分区是否超界
	 * 
	 * @param partition 分区对象
	 * @return 0:没有超界, 1:超区
	 */
	public int checkPosition(PartitionRenderer partition) {
		// The allowed area runs from the renderer's unit position plus its border, so a
		// 64-unit-wide inner area starting at minX ends at maxX = minX + 63.
		int result = 0;
		
		try {
			int width = partition.getInnerWidthUnits((byte)0, 1);
			int height = partition.getInnerHeightUnits((byte)0, 1);
			int minX = partition.getXUnits(1) + partition.getBorderHeight();
			int maxX = minX + width - 1;
			int minY = partition.getYUnits(1) + partition.getBorderHeight();
            int maxY = minY + height - 1;
			
			// Set to 1 before the checks, so every early return, and any exception after this
			// point, reports the partition as out of range.
			result = 1;
			
			// 检测分区本身是否超范围
			if(this.width > width || this.height > height) {
				return(result);
			}
			
			// 检测起点坐标是否超范围
			if(this.originX < minX || this.originX > maxX
					|| this.originY < minY || this.originY > maxY) {
				return(result);
			}
			
			// The last covered column and row; originX = minX with width 64 gives actualMaxX =
			// minX + 63, which still fits.
			int actualMaxX = this.originX + this.width - 1;
			int actualMaxY = this.originY + this.height - 1;
			
			if(actualMaxX < minX || actualMaxX > maxX
					|| actualMaxY < minY || actualMaxY > maxY) {
				return(result);
			}
			
			result = 0;
		} catch(Exception e) {
		}
		
		return(result);
	}
	
	/* 创建代码 */
	protected EffectBlock buildLayout(PartitionRenderer partition,
			int unitWidth, int offsetX, int offsetY)
			throws RecordException, RenderAbortException, AbortException {
		// Builds a fresh layout, fills it through applyLayout, derives the flags from the in and
		// out effects, then computes two sizes rounded down to multiples of 4. Exceptions other
		// than the three rethrown types are printed, and the layout built so far is returned.
		EffectBlock result = null;
		
		try {
			result = new EffectBlock();
			result.isLooped = false;
			result.isHidden = false;
			result.enabledFlag = false;
		
			applyLayout(partition, result, unitWidth, offsetX, offsetY);
			
			if(result.inSettings.effectType == 0x02) {
				result.isLooped = true;
			}
			
			if(result.inSettings.effectIndex == 0x02 || result.inSettings.effectIndex == 0x05) {
				result.enabledFlag = true;
			}
			
			if(result.inSettings.effectIndex == 0x03 || result.inSettings.effectIndex == 0x04) {
				result.isHidden = true;
			}
			
			if(result.inSettings.effectType == 0x11) {
				result.enabledFlag = true;
			}
			
			int flags = 0;
			
			if(result.hasOutEffect) {
				if(result.outSettings.effectType == 0x02) {
					result.isLooped = true;
				}
				
				if(result.outSettings.effectIndex == 0x02 || result.outSettings.effectIndex == 0x05) {
					result.enabledFlag = true;
				}
				
				if(result.outSettings.effectIndex == 0x03 || result.outSettings.effectIndex == 0x04) {
					result.isHidden = true;
				}
				
				if(result.outSettings.effectType == 0x11) {
					result.enabledFlag = true;
					result.isHidden = true;
				}
				
				// Bit 0 is set only when there is an out effect; bit 0x10 is always set.
				flags |= 1;
			}
			
			flags |= 0x10;
			
			result.flags = flags;
			result.blendMode = 0x00;

			// 图像镜像的标志
			result.mask = 0x00;
			if(partition.getPartitionModel().getMirrorFlag()) {
				result.mask |= 1;
			}
			
            int dataLength = 0;
            
            int unitSize = 0;
            for(BitmapPage unit : result.pages) {
                // Checked once per page, so a cancel stops the build with AbortException.
                notifyListener();
                
                int bitmapSize = 0;
                for(int j = 0; j < unit.bitmaps.size(); j++) {
                    EffectFrame bitmap = unit.bitmaps.get(j);
                    // For frames made by loadBitmapFile or loadScaledBitmap, delay holds the
                    // encoded pixel byte count, so this sums data sizes.
                    bitmapSize += bitmap.delay;
                    
                    dataLength += bitmap.delay;
                }
                // Each frame adds 40 bytes. Two frames of 1000 and 1200 bytes give 2200 + 80 =
                // 2280, and unitSize keeps the largest page.
                int currentSize = bitmapSize + unit.bitmaps.size() * 40;
                
                dataLength += unit.bitmaps.size() * 40;
                
                unitSize = Math.max(unitSize, currentSize);
            }
            
            // 分区没有页面时报错
            if(partitionType != 3 && partitionType != 8) {
                if(result.pages.length == 0) {
                    throw new RecordException(partition.getDisplayName());
                }
            }
            
            if(toPartitionCode(partition.getPartitionModel().getPartitionType()) != 20 
                    && toPartitionCode(partition.getPartitionModel().getPartitionType()) != 18) {
                if((result).isLooped ) {
                    // w is the width only when the layout is hidden and the width is positive,
                    // otherwise 0. It is raised to the height when enabledFlag is set and the
                    // height is larger.
                    int w = this.width;
                    if (w > 0 && ((result).isHidden ) ) {
                        w = this.width;
                    } else {
                        w = 0;
                    }

                    if (w < this.height && ((result).enabledFlag ) ) {
                        w = this.height;
                    }

                    int byteLength = ImageCodec.getInstance().rowBytes(this.width);
                    byteLength = this.height * byteLength; 
                            
                    // With w = 64, unitWidth 1, and rowBytes giving 8 for a height of 32
                    // (byteLength 256), 147 + 128 + 256 = 531 becomes 528 after the shift pair.
                    int stride = (147 + w * 2 * unitWidth + byteLength) >> 2;
                    stride <<= 2;
                    (result).reserved2 = stride;
                } else {
                    // 分区存放长度
                    unitSize += 11;
                    // Continuing the example, 2280 + 11 = 2291 becomes 2288, which is rounded down
                    // to a multiple of 4, not up.
                    int stride = unitSize >> 2;
                    stride <<= 2;
                    (result).reserved2 = stride;
                }
            } else {
                // 分区存放长度
                unitSize += 11;
                int stride = unitSize >> 2;
                stride <<= 2;
                (result).reserved2 = stride;
            }
            
            // 存放Bitmap信息长度
            int maxBitmapSize = dataLength + result.pages.length * 8 + 3;
            int stride = maxBitmapSize >> 2;
            stride <<= 2;
            result.reserved1 = stride;
            
            result.offsetX = offsetX;
            // The page count is stored in offsetY; bindUnits reads it as the number of pages to
            // take.
            result.offsetY = result.pages.length;
            result.pages = result.pages;
		} catch (RecordException e) {
			throw e;
		} catch (RenderAbortException e) {
			throw e;
		} catch (AbortException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return(result);
	}
	
	/**
	 * This class adds no pages and returns false, so buildLayout's page checks depend on an
	 * override filling layout.pages.
	 */
	protected boolean applyLayout(PartitionRenderer partition,
			EffectBlock layout, int unitWidth, int offsetX, int offsetY)
			throws RenderAbortException, AbortException {
		
		return(false);
	}
	
	/**
	 * 从分区模型导入分区设置
	 * 
	 * @param partition
	 *            分区对象
	 */
	public void loadFromModel(PartitionRenderer partition, int unitWidth, int offsetX, int offsetY, int dataUnitCount)
			throws RecordException, RenderAbortException, AbortException {
		// With a border of 2, a model at 0,0 sized 64x32 becomes origin 2,2 and size 60x28.
		PartitionModel source = partition.getPartitionModel();
		
		partitionType = toPartitionCode(source.getPartitionType());
		originX = source.getX();
		originY = source.getY();
		width = source.getWidth();
		height = source.getHeight();
		
		// 如果具备边框，起点要向下顺移
		if(partition.getPartitionModel().getBorderFlag()) {
			int borderHeight = BorderEffect.borderHeight(partition);
			originX += borderHeight;
			originY += borderHeight;
			width -= borderHeight * 2;
			height -= borderHeight * 2;
		}
		
		// buildLayout stores its third argument as layout.offsetX, which bindUnits later uses as
		// the start index into the manager's page list.
		layout = buildLayout(partition, unitWidth, offsetY, dataUnitCount);
		
		this.bodySize = layout.reserved1;
		this.stride = layout.reserved2;
		
		this.fitWidth = layout.isLooped;
		this.fitHeight = layout.isHidden;
		this.fitBoth = layout.enabledFlag;
		
		// Replaces imageData with the 8-byte id, which makes getDataFlag report custom data.
		byte[] bytes = buildIdBytes(partition);
		if(bytes != null) {
			this.imageData = bytes;
			this.dataLength = imageData.length;
		}
	}
	
	/**
	 * Decodes the file and encodes it through ImageCodec. green is fixed at 1, and offsetX and
	 * offsetY both take the row byte count. Any failure, including a null decode result, becomes
	 * RenderAbortException.
	 */
	protected EffectFrame loadBitmapFile(String path, int blue, int red) throws RenderAbortException {
		EffectFrame result = new EffectFrame();
		FileInputStream stream = null;
		
		try {
			stream = new FileInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(stream); 
			
			result.red = red;
			result.green = 1;
			result.blue = blue;
			result.x = 0;
			result.y = 0;
			result.width = bmp.getWidth();
			result.height = bmp.getHeight();
			result.alpha = 0;
			
			result.offsetX = result.offsetY = ImageCodec.getInstance().rowBytes(bmp.getWidth());
			byte[] bytes = ImageCodec.getInstance().encodeBitmap(bmp);
			
			result.pixels = bytes;
			result.delay = result.pixels.length;
			
			// The finally block closes the stream again, which covers the exception path.
			stream.close();
		} catch(Exception e) {
			throw new RenderAbortException();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(Exception e) {
				}
			}
		}
		
		return(result);
	}
	
	/**
	 * The image is rescaled only when its size differs from the requested one. A null decode or a
	 * null copy ends in RenderAbortException, just as any exception does.
	 */
	protected EffectFrame loadScaledBitmap(String path, int width, int height, int blue, int red) throws RenderAbortException {
		EffectFrame result = null;
		
		try {
			Bitmap bitmap = BitmapUtils.decodeFile(path);
			
			if(bitmap != null) {
				EffectFrame frame = new EffectFrame();
				
				Bitmap scaledBitmap = null;
				
				if(width != bitmap.getWidth() || height != bitmap.getHeight()) {
					scaledBitmap = BitmapUtils.copyBitmap(bitmap, width, height);
				} else {
					scaledBitmap = bitmap;
				}

				if(scaledBitmap != null) {
					frame.red = red;
					frame.green = 1;
					frame.blue = blue;
					frame.x = 0;
					frame.y = 0;
					frame.width = scaledBitmap.getWidth();
					frame.height = scaledBitmap.getHeight();
					frame.alpha = 0;

					frame.offsetX = frame.offsetY = ImageCodec.getInstance().rowBytes(scaledBitmap.getWidth());
					byte[] bytes = ImageCodec.getInstance().encodeBitmap(scaledBitmap);

					frame.pixels = bytes;
					frame.delay = frame.pixels.length;
					
					result = frame;
				}
			}
		} catch (Exception e) {
			throw new RenderAbortException();
		}
		
		if(result == null) {
			throw new RenderAbortException();
		}
		
		return(result);
	}
	
	/**
	 * The partition ID is parsed as a decimal long, so a non-numeric ID throws
	 * NumberFormatException, which is not caught here; at most 8 converted bytes are copied.
	 */
	protected byte[] buildIdBytes(PartitionRenderer source) {
		byte[] result = new byte[8];
		
		byte[] bytes = ByteUtil.longToBytes(
				Long.parseLong(source.getPartitionModel().getPartitionID()));
		int count = 8 > bytes.length ? bytes.length : 8;
		System.arraycopy(bytes, 0, result, 0, count);

		return(result);
	}
	
	/**
	 * 从数据源中引用分区的页面及其图片
	 *
	 * @param source
	 *            源数据
	 */
	public int bindUnits(PartitionManager source) {
		// Takes layout.offsetY pages from source.dataRecords starting at layout.offsetX, then
		// refills each page's bitmaps from dataEntries[index, index + count). Both paths do the
		// same work, and the result is always 0.
		int result = 0;
		
		int offsetX = layout.offsetX;
		
		if(layout.inSettings.effectType == 0x02 
				&& (layout.inSettings.effectIndex == 0x05
				|| layout.inSettings.effectIndex == 0x02)) {
			int dataLength = layout.offsetY;
			
			if(dataLength > 1) {
				// subList throws IndexOutOfBoundsException if offsetX + dataLength goes past the
				// list's end.
				List<BitmapPage> units = source.dataRecords.subList(offsetX, offsetX + dataLength);
				BitmapPage[] layoutUnits = new BitmapPage[units.size()];
				
				int i = 0;
				for(BitmapPage unit : units) {
					layoutUnits[i++] = unit;
				}
				
				layout.pages = layoutUnits;
				
				for(BitmapPage unit : layoutUnits) {
					// The pages are the manager's own objects, so clearing them changes its
					// records as well; addAll then copies the frame references out of the subList
					// view.
					unit.bitmaps.clear();
					
					List<EffectFrame> bitmaps = source.dataEntries.subList(unit.index, unit.index + unit.count);
					unit.bitmaps.addAll(bitmaps);
				}
				
				return(result);
			}
		}
		
		List<BitmapPage> units = source.dataRecords.subList(offsetX, offsetX + layout.offsetY);
		BitmapPage[] layoutUnits = new BitmapPage[units.size()];
		
		int i = 0;
		for(BitmapPage unit : units) {
			layoutUnits[i++] = unit;
		}
		
		layout.pages = layoutUnits;
		
		for(BitmapPage unit : layoutUnits) {
			unit.bitmaps.clear();
			
			List<EffectFrame> bitmaps = source.dataEntries.subList(unit.index, unit.index + unit.count);
			unit.bitmaps.addAll(bitmaps);
		}
		
		return(result);
	}
	
	/**
	 * 查找code对应的索引
	 * 
	 * @param code code代码
	 * @return  code对应的索引,不包含时为-1
	 */
	public int findCodeIndex(int code) {
		// Linear search that returns the first match; 0x020005 gives 2, and a code not in the
		// table gives -1.
		int result = -1;
		
		for(int i = 0; i < codesPrimary.length; i++) {
			if(code == codesPrimary[i]) {
				result = i;
				break;
			}
		}

		return(result);
	}
	
	/**
	 * 查找code对应的索引
	 * 
	 * @param code code代码
	 * @return  code对应的索引， 不包含时为-1
	 */
	public int findAltCodeIndex(int code) {
		// Same search over the shorter table, so indices differ: 0x040002 is 2 here but 6 in
		// codesPrimary.
		int result = -1;
		
		for(int i = 0; i < codesSecondary.length; i++) {
			if(code == codesSecondary[i]) {
				result = i;
				break;
			}
		}
		
		return(result);
	}
	
	/**
	 * 通知监听器
	 */
	protected void notifyListener() throws AbortException {
		// listener.checkCancelled can end the calling loop by throwing.
		if(listener != null) {
			listener.checkCancelled();
		}
	}
	
	/**
	 * 存储Bitmap，并生成PNG文件
	 * 
	 * @param partition 对象
	 * @return 0
	 */
	public int saveBitmaps(PartitionRenderer partition) throws RenderAbortException, AbortException {
		// Writes page i's first frame to Bitmap/i.png and Bitmap/i.cah, skipping pages without
		// frames, so hasAllBitmaps can later find gaps.
		int result = 0;
		
		String path = partition.getPartitionDir();
		
		String bitmapPath = path + File.separator + "Bitmap";
		
		File bitmapDir = new File(bitmapPath);
		
		if(!bitmapDir.exists()) {
			bitmapDir.mkdirs();
		}
		
		// Cleared first, so a layout without mask bit 0 also clears the model's mirror flag.
		partition.getPartitionModel().setMirrorFlag(false);
		if((layout.mask & 1) == 1) {
			partition.getPartitionModel().setMirrorFlag(true);
		}
		
		for(int i = 0; i < layout.getPageList().size(); i++) {
			notifyListener();
			
			BitmapPage unit = layout.getPageList().get(i);
			
			String pngPath = path + File.separator + "Bitmap" + File.separator + i + ".png";
			String cahPath = path + File.separator + "Bitmap" + File.separator + i + ".cah";

			if(unit.bitmaps.size() > 0) {
				EffectFrame bitmap = unit.bitmaps.get(0);
				if(bitmap == null) {
					throw new RenderAbortException();
				}
				
				Bitmap image = bitmap.toBitmap();
    			
				// A null image skips the PNG, but the .cah file is still written.
				if(image != null) {
					if(!BitmapUtils.saveAsPng(image, pngPath)) {
						throw new RenderAbortException();
					}
				}
				
    			if(!bitmap.save(cahPath)) {
    				throw new RenderAbortException();
    			}
			}
		}
		
		notifyListener();
		
		return(result);
	}
	
	/**
	 * 取得分区标志
	 * 
	 * @return 分区标志
	 */
	public int getDataFlag() {
		// Returns 0x08 only when imageData is present and dataLength is positive, otherwise 0.
		int result = 0x00;
		
		if(imageData != null && dataLength > 0) {
			result = 0x08;  // 存在自定义数据
		}
		
		return(result);
	}
	
	/**
	 * 从文件中读取分区
	 * 
	 * @param randomFile
	 *            分区文件
	 * @return 读取字节数
	 */
	public int readFrom(RandomFile randomFile) {
		// Reads in the same order toBytes writes: two bytes, five unsigned shorts, an int, the
		// layout, an int and two shorts. A layout result of 0 or less is returned as it is; a full
		// read returns 112.
		int result = -1;
		
		try {
			partitionType = randomFile.readUnsignedByte();
			
			flags = randomFile.readUnsignedByte();
			
			startIndex = randomFile.readUnsignedShort();
			
			originX = randomFile.readUnsignedShort();
			
			originY = randomFile.readUnsignedShort();
			
			width = randomFile.readUnsignedShort();
			
			height = randomFile.readUnsignedShort();
			
			dataLength = randomFile.readInt();
			
			result = layout.readFrom(randomFile);
			
			if(result <= 0) {
				return(result);
			}
			
			extraSize = randomFile.readInt();
			
			extraA = randomFile.readUnsignedShort();
			
			extraB = randomFile.readUnsignedShort();
			
			// An exception after the layout read leaves result at the layout's own positive count
			// rather than -1.
			result = 112;
		} catch(Exception ex) {
		}
		
		return(result);
	}
	
	/**
	 * 将RTF文本转换为TXT文本
	 * 
	 * @param content RTF文本
	 * @return 纯文本
	 */
	public String convertToRtf(String content) {
		// Feeds content to RtfConverter as application/rtf and collects its text output as UTF-8.
		// Any failure returns null, and the streams are then closed in reverse order.
		String result = null;
		
		RtfConverter converter = new RtfConverter();
		
		ByteArrayInputStream totalBaIS = null;
		try {
			// getBytes uses the platform default charset.
			totalBaIS = new ByteArrayInputStream(content.getBytes());
		} catch (Exception e1) {			
		}
		
		ByteArrayOutputStream totalBaOS = null;
		try {
			totalBaOS = new ByteArrayOutputStream();
		} catch (Exception e1) {			
		}
		
		OutputStreamWriter OOS = null;
		
		if(totalBaIS != null && totalBaOS != null) {
			try {
				OOS = new OutputStreamWriter(totalBaOS, "utf-8");
				
				converter.convert(totalBaIS, "application/rtf", OOS);
				
				OOS.flush();
				
				result = new String(totalBaOS.toByteArray(), "utf-8");
			} catch (Exception ex) {
			}
		}
		
		try {
			if(OOS != null) {
				OOS.close();
				OOS = null;
			}
		} catch (Exception e) {			
		}
		
		try {
			if(totalBaOS != null) {
				totalBaOS.close();
				totalBaOS = null;
			}
		} catch (Exception e) {			
		}
		
		
		try {
			if(totalBaIS != null) {
				totalBaIS.close();
				totalBaIS = null;
			}
		} catch (Exception e) {			
		}
		
		return(result);
	}
	
	/**
	 * 将分区转换为字节序列
	 * 
	 * @return 字节序列
	 */
	public byte[] toBytes() {
		byte[] result = null;
		
		ByteArrayOutputStream byteStream = null;
		
		try {
			// 112 matches the byte count that readFrom reports.
			byteStream = new ByteArrayOutputStream(112);
			byteStream.write(partitionType);
			byteStream.write(flags);
			byteStream.write(ByteUtil.shortToBytes((short)startIndex));
			// Casting to short keeps only the low 16 bits, so values above 65535 do not
			// round-trip.
			byteStream.write(ByteUtil.shortToBytes((short)originX));
			byteStream.write(ByteUtil.shortToBytes((short)originY));
			byteStream.write(ByteUtil.shortToBytes((short)width));
			byteStream.write(ByteUtil.shortToBytes((short)height));
			byteStream.write(ByteUtil.intToBytes(dataLength));
			
			byte[] dataBytes = layout.toBytes();
			byteStream.write(dataBytes);
			
			byteStream.write(ByteUtil.intToBytes(extraSize));
			byteStream.write(ByteUtil.shortToBytes((short)extraA));
			byteStream.write(ByteUtil.shortToBytes((short)extraB));
		} catch(Exception e) {
		}
		
		try {
			if(byteStream != null) {
				// Taken outside the first try, so a failure partway still returns the bytes
				// written up to that point.
				result = byteStream.toByteArray();
				
				byteStream.close();
				byteStream = null;
			}
		} catch (Exception e) {			
		}
		
		return(result);
	}
	
	/**
	 * 取得分区的页面列表
	 * 
	 * @return 页面列表
	 */
	public LinkedList getUnits() {
		// Returns null when there is no layout.
		LinkedList result = null;
		
		if(layout != null) {
			result = layout.getPageList();
		}
		
		return(result);
	}
	
	/**
	 * Returns the layout's bitmap list, or null when there is no layout.
	 */
	public LinkedList getSecondaryUnits() {
		LinkedList result = null;
		
		if(layout != null) {
			result = layout.getBitmapList();
		}
		
		return(result);
	}
}
