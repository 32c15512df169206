/*
 * Builds the frame data for a colour-effect partition from a ColorEffect folder of numbered images
 * in the partition directory. loadFromModel sets the partition box and then calls buildLayout.
 * buildLayout calls applyLayout, which either rescales the numbered PNGs and saves each frame as a
 * matching .cah file or loads existing .cah files, and then sizes the frame data into reserved1
 * and reserved2. loadFromModel copies those sizes into bodySize and stride and stores an
 * id-plus-colour header as imageData, which getDataFlag later parses back into effectIndexes.
 * notifyListener reports progress once per frame while loading and once per page while sizing.
 */
package animation.cache;

import app.codec.ByteUtil;
import app.display.EffectItem;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;
import com.fk189.fkshow.model.PartitionModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class EffectAnimation extends PartitionData
{
	/**
	 * Colour-header values read back by getDataFlag; stays null until that method finds a positive
	 * count.
	 */
	int[] effectIndexes = null;
	
	/**
	 * Counts numbered frames from 0 upward, stopping at the first gap and at most at count. Unless
	 * autoScale is set, .cah files take precedence when at least one exists; otherwise PNGs are
	 * counted. Example: with count 5 and files 0.cah to 2.cah present the result is 3, while
	 * autoScale true ignores those files and counts PNGs instead.
	 */
	private int countEffectFiles(String pathName, int count, boolean autoScale)
	{
		int cahCount = 0;
		
		// cah文件
		if (!autoScale)
		{
			for (int i = 0; i < count; i++)
			{
				String fileName = pathName + File.separator + "ColorEffect" + File.separator + i + ".cah";
				File file = new File(fileName);
				if (!file.exists())
				{
					break;
				}
				
				cahCount = i + 1;
			}
		}
		
		if (!autoScale && cahCount > 0)
		{
			return cahCount;
		}
		
		// png文件
		int pngCount = 0;
		for (int i = 0; i < count; i++)
		{
			String fileName = pathName + File.separator + "ColorEffect" + File.separator + i + ".png";
			File file = new File(fileName);
			if (!file.exists())
			{
				break;
			}
			
			pngCount = i + 1;
		}
		return pngCount;
	}

	private boolean noCahFile(String pathName)
	{
		String fileName = pathName + File.separator + "ColorEffect" + File.separator + "0.cah";
		File file = new File(fileName);
		return !file.exists();
	}
	
	/**
	 * Returns seven ints: a colour value chosen by colour type (types 1 and 2 give different
	 * masks, any other type gives 0), two zeros, the packed size, a zero, the packed size again,
	 * and a final 6401 (100 * 64 with the low bit set).
	 */
	private int[] buildColorHeader(PartitionRenderer item)
	{
		// 颜色信息
		int[] ints = new int[7];
		
		// 双色屏
		int colorValue = 0;
		byte type = item.getPartitionModel().getColorType();
		switch(type)
		{
		case 1:
			colorValue = 0x00ffff;
			break;
		case 2:
			colorValue = 0x00ff;
			break;
		}
		
		int offset = 0;
		ints[offset++] = colorValue;
		
		colorValue = 0;
		ints[offset++] = colorValue;
		ints[offset++] = 0;
		
		int width = item.getInnerWidthUnits((byte)0, 1);
		int height = item.getInnerHeightUnits((byte)0, 1);
		
		// Width goes in the high 16 bits and height in the low 16, so a 64 by 32 area packs to
		// 0x00400020.
		int value = width & 0xffff;
		value <<= 16;
		value |= height & 0xffff;

		ints[offset++] = value;
		ints[offset++] = 0;
		ints[offset++] = value;
		
		// 硬件
		int sn = 100 * 64;
		ints[offset] = sn;
		ints[offset++] = sn | 1;
		
		return ints;
	}
	
	/**
	 * Used when rebuilding: each numbered PNG is scaled to the partition's inner size and then
	 * written to the same-numbered .cah file, so the next run can load it directly. Each page
	 * holds one frame and gets index pageOffsetX + i; unlike createCahFrames this method does not
	 * set block.pages, so the caller assigns the result.
	 */
	private BitmapPage[] createPngFrames(String pathName, EffectItem item, EffectBlock block, int count
			, int count1, int pageOffsetX) throws RenderAbortException, AbortException
	{
		int width = item.getInnerWidthUnits((byte)0, 1);
		int height = item.getInnerHeightUnits((byte)0, 1);
		
		BitmapPage[] pages = new BitmapPage[count];
		for (int i = 0; i < count; i++)
		{
			// 更新进度
			notifyListener();
						
			// 页文件
			BitmapPage page = new BitmapPage();
			pages[i] = page;
			// 唯一序号
			page.index = pageOffsetX + i;
			page.count = 1;
			
			String fileName = pathName + File.separator + "ColorEffect" + File.separator + i + ".png";
			EffectFrame bitmapMap = loadScaledBitmap(fileName, width, height, count1, page.index);
			page.bitmaps.add(bitmapMap);
			
			// 保存文件
			String cahFileName = pathName + File.separator + "ColorEffect" + File.separator + i + ".cah";
			bitmapMap.save(cahFileName);
		}
		
		return pages;
	}
	
	private BitmapPage[] createCahFrames(String pathName, EffectItem item, EffectBlock block, int count
			, int count1, int pageOffsetX) throws RenderAbortException, AbortException
	{
		BitmapPage[] pages = new BitmapPage[count];
		block.pages = pages;
		for (int i = 0; i < count; i++)
		{
			// 更新进度
			notifyListener();
			
			// 页文件
			BitmapPage page = new BitmapPage();
			pages[i] = page;
			// 唯一序号
			page.index = pageOffsetX + i;
			page.count = 1;
			
			String cahFileName = pathName + File.separator + "ColorEffect" + File.separator + i + ".cah";
			EffectFrame bitmapMap = new EffectFrame();
			// load throws RenderAbortException for a missing or short file; applyLayout rethrows
			// it without deleting files because it is not rebuilding.
			bitmapMap.load(cahFileName);
			page.bitmaps.add(bitmapMap);
		}
		
		return pages;
	}
	
	/**
	 * Sets the effect settings shared by every frame; the method returns false only if reading the
	 * effect from the model throws.
	 */
	private boolean fillAnimationParams(EffectItem item, EffectBlock block)
	{
		boolean result = false;
		try
		{
			// 动画类型
			block.inSettings.effectType = 12;
			block.inSettings.effectIndex = 0;
			block.inSettings.reserved = 1;
			block.inSettings.speedValue = item.getEffect().getColorEffectSpeed();		
			block.inSettings.stopValue = item.getEffect().getColorEffectSpeed();
			block.inSettings.colRepeat = 1;
			block.inSettings.rowRepeat = 1;
			block.inSettings.stepX = 1;
			block.inSettings.stepY = 1;
			block.hasOutEffect = false;
			result = true;
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Order matters here: applyLayout must fill block.pages before the sizing loop below reads it.
	 * A false result from applyLayout becomes a RecordException that names the partition.
	 */
	@Override
	protected EffectBlock buildLayout(PartitionRenderer partition, int count1, int x, int y)
			throws RecordException, RenderAbortException, AbortException
	{
		EffectBlock block = null;
		
		try
		{
			block = new EffectBlock();
			// 固定设置
			block.isLooped = false;
			block.isHidden = false;
			block.enabledFlag = false;
			
			// 基础参数
			if (!applyLayout(partition, block, count1, x, y))
			{
				throw new RecordException("EffectAnimationData:" + partition.getDisplayName());
			}
			
			// 动画属性
			block.flags = 16;
			block.blendMode = 0;
			block.mask = 0;
			// 数据大小
			int dataLen = 0;
			int maxPageLen = 0;
			
			BitmapPage[] pages = block.pages;
			int pageCount = pages.length;
			for (int i = 0; i < pageCount; i++)
			{
				// 更新进度
				notifyListener();
				
				BitmapPage bitmapPage = pages[i];
				int pageLen = 0;
				for (int j = 0; j < bitmapPage.bitmaps.size(); j++)
				{
					EffectFrame bitmapMap = bitmapPage.bitmaps.get(j);
					pageLen += bitmapMap.delay;
					
					dataLen += pageLen;
				}
				// 参数对应的字节数
				pageLen += bitmapPage.bitmaps.size() * 40;
				dataLen += bitmapPage.bitmaps.size() * 40;
				
				if (pageLen > maxPageLen)
				{
					maxPageLen = pageLen;
				}
			}
			
			// When this runs through loadFromModel, partitionType is 14, so an empty ColorEffect
			// folder always ends in a RecordException.
			if (partitionType != 3 && partitionType != 8)
			{
				if (pageCount == 0)
				{
					// 记录异常
					throw new RecordException("EffectAnimationData:" + partition.getDisplayName());
				}
			}
			
			// 保存动画缓存(等于最大帧缓存)
			if (block.isLooped)
			{
				int size = 0;
				if (block.isHidden && width > 0)
				{
					size = width;
				}
				if (block.enabledFlag)
				{
					if (size < height)
					{
						size = height;
					}
				}
				
				ImageCodec codec = ImageCodec.getInstance();
				int rowBytes = codec.rowBytes(width);
				block.reserved2 = rowBytes * height + size * 2 * count1 + 12 + 135;
				block.reserved2 = (block.reserved2 >> 2) << 2;
			}
			else
			{
				// This rounds the largest page plus 8 up to a multiple of 4. For example, a
				// 45-byte page gives 45 + 11 = 56, which is already aligned.
				block.reserved2 = maxPageLen + 11;
				block.reserved2 = (block.reserved2 >> 2) << 2;
			}
			
			// Adding 3 before clearing the low two bits rounds dataLen plus 8 bytes per page up to
			// a multiple of 4. For example, dataLen 90 with 2 pages gives 109, which is stored as
			// 108.
			block.reserved1 = dataLen + pageCount * 8 + 3;
			// 4字节对齐
			block.reserved1 = (block.reserved1 >> 2) << 2;

			// 区域偏移(只用x)
			block.offsetX = x;
			// offsetY holds the page count rather than a coordinate.
			block.offsetY = pages.length;
			// 分页内容
			block.pages = pages;
		}
		catch (RecordException err)
		{
			// Known failures pass through unchanged; only unexpected exceptions in the last catch
			// are logged and wrapped.
			throw err;
		}
		catch (RenderAbortException err)
		{
			throw err;
		}
		catch (AbortException err)
		{
			throw err;
		}		
		catch (Exception err)
		{
			err.printStackTrace();
			throw new RecordException("EffectAnimationData:" + partition.getDisplayName());
		}
		
		return block;
	}

	/**
	 * Rebuilds the cache from PNGs when the model asks for recreation or 0.cah is missing;
	 * otherwise loads .cah files. An abort during a rebuild deletes all .cah files, so a partial
	 * cache is not loaded next time. Other exceptions do the same and the method returns false.
	 */
	@Override
	protected boolean applyLayout(PartitionRenderer partition, EffectBlock block, int count1, int x, int y)
			throws RenderAbortException, AbortException
	{
		boolean result = false;
		// 是否正在重新生成缓存
		boolean rebuilding = false;
		
		String pathName = partition.getPartitionDir();
		try
		{
			EffectItem item = (EffectItem)partition;
			int colorEffectNumber = item.getEffect().getColorEffectNumber();
			// The model's recreate flag forces a rebuild from PNGs even when .cah files already
			// exist.
			boolean autoScale = partition.getPartitionModel().getReCreate();
			int count2 = countEffectFiles(pathName, colorEffectNumber, autoScale);
			// This test reduces to autoScale or a missing 0.cah. In both cases count2 is already
			// the PNG count, because without 0.cah the .cah count is 0.
			if (autoScale || (!autoScale && noCahFile(pathName)))
			{
				rebuilding = true;
				// 清除缓存
				FileUtils.deleteFilesWithSuffix(new File(pathName + File.separator + "ColorEffect"), ".cah");
				// 生成动画
				fillAnimationParams(item, block);
				// 缩放
				block.pages = createPngFrames(pathName, item, block, count2, count1, y);
			}
			else
			{
				// 生成动画
				fillAnimationParams(item, block);
				// y is passed as the page-index base, so pages are numbered y, y + 1 and so on.
				block.pages = createCahFrames(pathName, item, block, count2, count1, y);
			}
			
			result = true;
		}
		catch (RenderAbortException err)
		{
			if (rebuilding)
			{
				// 清除缓存
				FileUtils.deleteFilesWithSuffix(new File(pathName + File.separator + "ColorEffect"), ".cah");
			}
			throw err;
		}
		catch (AbortException err)
		{
			if (rebuilding)
			{
				// 清除缓存
				FileUtils.deleteFilesWithSuffix(new File(pathName + File.separator + "ColorEffect"), ".cah");
			}
			throw err;
		}
		catch (Exception err)
		{
			if (rebuilding)
			{
				// 清除缓存
				FileUtils.deleteFilesWithSuffix(new File(pathName + File.separator + "ColorEffect"), ".cah");
			}
		}
		
		return result;
	}
	
	@Override
	public void loadFromModel(PartitionRenderer partition, int dataFlag, int reserved, int x, int y)
			throws RecordException, RenderAbortException, AbortException
	{
		PartitionModel model = partition.getPartitionModel();
		
		// Fixed partition type 14; the empty-page check in buildLayout depends on it.
		partitionType = 14;
		originX = model.getX();
		originY = model.getY();
		width = model.getWidth();
		height = model.getHeight();

		// With a border, the box shrinks by the border size on every side: a 100-wide area with
		// border 2 starts 2 units further in and becomes 96 wide.
		if (partition.getPartitionModel().getBorderFlag())
		{
			int borderSize = BorderEffect.borderHeight(partition);
			originX += borderSize;
			originY += borderSize;
			
			width -= borderSize * 2;
			height -= borderSize * 2;
		}
		
		// 动画数据
		layout = buildLayout(partition, dataFlag, x, y);
		// 动画数据大小
		bodySize = layout.reserved1;
		stride = layout.reserved2;

		// buildLayout leaves isLooped, isHidden and enabledFlag false, so all three fit flags end
		// up false.
		fitWidth = layout.isLooped;
		fitHeight = layout.isHidden;
		fitBoth = layout.enabledFlag;
		
		// id
		byte[] bytes = buildIdBytes(partition);
		// If buildIdBytes returns null, imageData and dataLength keep their previous values.
		if (bytes != null)
		{
			imageData = bytes;
			dataLength = bytes.length;
		}
	}
	
	/**
	 * Layout is 8 bytes from the current time in milliseconds, then the colour-header length (7),
	 * then its seven ints; the buffer is sized for 8 + 4 + 7 * 4 = 40 bytes. Two calls in the same
	 * millisecond produce the same id.
	 */
	@Override
	protected byte[] buildIdBytes(PartitionRenderer partition)
	{
		byte[] data = null;
		
		// id
		byte[] idBytes = new byte[8];
		byte[] bytes12 = ByteUtil.longToBytes(Long.parseLong(""+System.currentTimeMillis()));
		int count = 8;
		// Copies at most 8 bytes, fewer if longToBytes returns a shorter array.
		if (count > bytes12.length)
		{
			count = bytes12.length;
		}
		System.arraycopy(bytes12, 0, idBytes, 0, count);
		
		// 颜色
		int[] colorHeader = buildColorHeader(partition);
		ByteArrayOutputStream baos = null;
		
		try
		{
			int len = 8 + 4 + colorHeader.length * 4;
			
			baos = new ByteArrayOutputStream (len);
			
			baos.write(idBytes);
			
			baos.write(ByteUtil.intToBytes(colorHeader.length));
			for (int i = 0; i < colorHeader.length; i++)
			{
				baos.write(ByteUtil.intToBytes(colorHeader[i]));
			}
		}
		catch (Exception e)
		{
		}
		
		if (baos != null)
		{
			try
			{
				data = baos.toByteArray();
				baos.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return data;
	}
	
	/**
	 * Parses the colour header that buildIdBytes appended, starting at the offset returned by the
	 * superclass's getDataFlag, and fills effectIndexes; the method returns 0 on every path. Read
	 * failures are swallowed, which can leave effectIndexes partly filled with zeros.
	 */
	@Override
	public int getDataFlag()
	{
		if (imageData == null || dataLength == 0)
		{
			return 0;
		}
		
		ByteArrayInputStream bais = null;
		DataReader reader = null;
		try
		{
			int result = super.getDataFlag();
			bais = new ByteArrayInputStream(imageData, result, dataLength - result);
			reader = new DataReader(bais);
			
			int colorLen = reader.readInt();
			// A count of zero or less leaves effectIndexes unchanged.
			if (colorLen > 0)
			{
				effectIndexes = new int[colorLen];
				for (int i = 0; i < colorLen; i++)
				{
					effectIndexes[i] = reader.readInt();
				}
			}
		}
		catch (Exception e)
		{	
		}
		
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		
		if (bais != null)
		{
			try
			{
				bais.close();
			}
			catch (Exception e)
			{
			}
		}
		
		return 0;
	}
}
