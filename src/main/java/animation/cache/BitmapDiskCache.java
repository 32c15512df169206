/*
 * Stores an animation partition's frames on disk as PNG images and as .cah cache files, and
 * rebuilds or reloads them into an EffectBlock. applyLayout chooses between decoding the PNGs,
 * which also writes fresh .cah files, and loading the existing .cah files, after configuring the
 * block with fixed effect settings. buildIdBytes appends an int header built from the partition
 * model, getDataFlag parses that header back into headerData, and applyHeader writes it onto the
 * model. applyHeader calls saveBitmaps first and then needs headerData to hold at least seven
 * entries.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.AnimationPartition;
import app.display.PartitionRenderer;
import app.error.AbortException;
import app.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapDiskCache extends PartitionData
{
	/**
	 * Header ints parsed by getDataFlag and read by applyHeader; null until a header that fits the
	 * data has been parsed.
	 */
	protected int[] headerData;
	
	public BitmapDiskCache()
	{
		headerData = null;		
	}

	/**
	 * Frame time is 1,000,000 divided by the frame value and then by the time unit. For example,
	 * frame value 10 and unit 1000 give 100. A result that truncates to 0 or less, such as 0.5,
	 * becomes 1.
	 */
	private int frameDuration(AnimationPartition part)
	{
		int duration = (int)(1000000.0 / (double)part.getModel().getFrameValue() / (double)AppConfig.getTimeUnit());
		return duration > 0 ? duration : 1;
	}

	// Counts the consecutive cached frames; when none are usable, counts the consecutive source PNG frames instead.
	private int countExistingFrames(String partDir, int frameCount, boolean reCreate)
	{
		// The returned count stops at the first gap: with 0.png, 1.png and 3.png present it is 2.
		// It never exceeds frameCount. When reCreate is set, the cache is ignored and the PNG
		// count is always used.
		int count = 0;
		int existing;
		if (!reCreate)
		{
			existing = 0;
			while (existing < frameCount)
			{
				if (!new File(partDir + File.separator + "Bitmap" + File.separator + existing + ".cah").exists())
					break;
				existing++;
			}
		}
		else
		{
			existing = 0;
		}

		boolean prealloc = !reCreate ? (existing == 0) : true;
		if (prealloc)
		{
			while (count < frameCount)
			{
				if (!new File(partDir + File.separator + "Bitmap" + File.separator + count + ".png").exists())
					break;
				count++;
			}
		}
		else
		{
			count = existing;
		}
		return count;
	}

	private boolean isCacheMissing(String partDir)
	{
		// Only frame 0 is checked, so a cache with a later gap still counts as present; the frame
		// count then comes from countExistingFrames.
		return !new File(partDir + File.separator + "Bitmap" + File.separator + "0.cah").exists();
	}

	/**
	 * Each page holds exactly one frame loaded from i.cah. Page indexes start at blockIndex so
	 * numbering continues across blocks, and notifyListener fires once per frame.
	 */
	private BitmapPage[] createCahFrames(String partDir, AnimationPartition part, EffectBlock block, int count, int partIndex, int blockIndex)
	{
		int i = 0;
		BitmapPage[] pages = new BitmapPage[count];
		block.pages = pages;
		while (i < count)
		{
			notifyListener();
			BitmapPage page = new BitmapPage();
			pages[i] = page;
			page.index = blockIndex + i;
			page.count = 1;
			String path = partDir + File.separator + "Bitmap" + File.separator + i + ".cah";
			EffectFrame frame = new EffectFrame();
			frame.load(path);
			page.bitmaps.add(frame);
			i++;
		}
		return pages;
	}

	/**
	 * Each PNG is loaded through loadScaledBitmap at the partition's inner width and height and
	 * then saved as i.cah, so the next run can take the cache path.
	 */
	private BitmapPage[] createPngFrames(String partDir, AnimationPartition part, EffectBlock block, int count, int partIndex, int blockIndex)
	{
		int i = 0;
		BitmapPage[] pages = new BitmapPage[count];
		int w = part.getInnerWidthUnits((byte)0, 1);
		int h = part.getInnerHeightUnits((byte)0, 1);
		while (i < count)
		{
			notifyListener();
			BitmapPage page = new BitmapPage();
			pages[i] = page;
			int pageIndex = blockIndex + i;
			page.index = pageIndex;
			page.count = 1;
			String path = partDir + File.separator + "Bitmap" + File.separator + i + ".png";
			EffectFrame frame = loadScaledBitmap(path, w, h, partIndex, pageIndex);
			page.bitmaps.add(frame);
			frame.save(partDir + File.separator + "Bitmap" + File.separator + i + ".cah");
			i++;
		}
		return pages;
	}

	/**
	 * Fills the block with fixed settings: effect type 12, single column and row repeats, step 1,
	 * no out effect, and speed and stop both set to frameDuration. Returns false only if an
	 * assignment throws.
	 */
	private boolean applyConfig(AnimationPartition part, EffectBlock block)
	{
		boolean ok = false;
		try
		{
			block.inSettings.effectType = 12;
			block.inSettings.effectIndex = 0;
			block.inSettings.reserved = 1;
			block.inSettings.speedValue = frameDuration(part);
			block.inSettings.stopValue = frameDuration(part);
			block.inSettings.colRepeat = 1;
			block.inSettings.rowRepeat = 1;
			block.inSettings.stepX = 1;
			block.inSettings.stepY = 1;
			block.hasOutEffect = false;
			ok = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ok;
	}

	// Header layout: [0] color filter, [3] and [5] packed width/height, [6] scale/rotate/flip/frame flags.
	private int[] buildHeader(PartitionRenderer partition)
	{
		AnimationPartition part = (AnimationPartition)partition;
		int[] header = new int[7];
		// Packs blue into bits 0–7, green into bits 8–15 and red into bits 16–23, which is the
		// layout applyHeader unpacks.
		int bgColor = part.getModel().getBlueColorFilterValue() | part.getModel().getGreenColorFilterValue() << 8 | part.getModel().getRedColorFilterValue() << 16;
		header[0] = bgColor;
		header[1] = 0;
		header[2] = 0;
		// Width goes in the high 16 bits and height in the low 16, so 64×32 becomes 0x00400020.
		int imgSize = part.getInnerWidthUnits((byte)0, 1) << 16 | part.getInnerHeightUnits((byte)0, 1) & 0xFFFF;
		header[3] = imgSize;
		header[4] = 0;
		header[5] = imgSize;
		byte rotate = 0;
		switch (part.getModel().getRotateType())
		{
			case 0:
			default:
				rotate = 0;
				break;
			case 1:
				rotate = 1;
				break;
			case 2:
				rotate = 2;
				break;
			case 3:
				rotate = 3;
				break;
		}

		// Model flip 0 encodes as 1 and 1 as 2; any other value stays 0, which applyHeader decodes
		// back to 2.
		byte flip = 0;
		switch (part.getModel().getFlipType())
		{
			case 0:
				flip = 1;
				break;
			case 1:
				flip = 2;
				break;
		}

		// Bits 28–31 hold the scale type, 24–27 the rotation, 16–23 the flip code and 8–15 the
		// frame value; bit 0 is always set.
		int infoFlag = rotate << 24 | flip << 16 | part.getModel().getScaleType() << 28;
		infoFlag |= (part.getModel().getFrameValue() & 0xFF) << 8;
		infoFlag |= 1;
		header[6] = infoFlag;
		return header;
	}

	public int applyHeader(AnimationPartition part)
	{
		// Frames are written to disk before the model is changed. The image count becomes the
		// layout's page count, not the header's.
		saveBitmaps(part);
		int bgColor = headerData[0];
		part.getModel().setImageNum(layout.getPageList().size());
		part.getModel().setBlueColorFilterValue(bgColor & 0xFF);
		part.getModel().setGreenColorFilterValue(bgColor >> 8 & 0xFF);
		part.getModel().setRedColorFilterValue(bgColor >> 16 & 0xFF);
		int imgSize = headerData[3];
		int sizeInfo = headerData[6];

		int rotate = 3;
		int flipCode = sizeInfo >> 16 & 0xFF;
		int scaleType = sizeInfo >> 28 & 0x0F;
		int frameVal = sizeInfo >> 8 & 0xFF;

		switch (sizeInfo >> 24 & 0x0F)
		{
			case 0:
			default:
				rotate = 0;
				break;
			case 1:
				rotate = 1;
				break;
			case 2:
				rotate = 2;
				break;
			case 3:
				rotate = 3;
				break;
		}

		part.getModel().setRotateType((byte)rotate);

		int flip = 1;
		switch (flipCode)
		{
			case 1:
				flip = 0;
				break;
			case 2:
				flip = 1;
				break;
			default:
				flip = 2;
				break;
		}

		part.getModel().setFlipType((byte)flip);
		// A stored frame value of 0 is replaced by 10.
		if (frameVal == 0)
			frameVal = 10;
		part.getModel().setFrameValue((byte)frameVal);
		part.getModel().setScaleType((byte)scaleType);
		notifyListener();
		return 0;
	}

	@Override
	public int saveBitmaps(PartitionRenderer partition)
	{
		String partDir = partition.getPartitionDir();
		File outDir = new File(partDir + File.separator + "Bitmap");
		if (!outDir.exists())
		{
			outDir.mkdirs();
		}

		File tmpDir = new File(partDir + File.separator + "BitmapTmp");
		if (!tmpDir.exists())
		{
			tmpDir.mkdirs();
		}
		
        // File names use the page position i, so a page without frames leaves no file for its
        // index. A null frame or a failed write aborts with RenderAbortException. When toBitmap
        // returns null, the PNGs are skipped but the .cah file is still written.
        for (int i = 0; i < layout.getPageList().size(); i++)
        {
        	notifyListener();
        	BitmapPage page = layout.getPageList().get(i);
            String path = partDir + File.separator + "Bitmap" + File.separator + i + ".png";
            String tmpPath = partDir + File.separator + "BitmapTmp" + File.separator + i + ".png";
            String cachePath = partDir + File.separator + "Bitmap" + File.separator + i + ".cah";
            if (page.bitmaps.size() > 0)
            {
            	EffectFrame frame = page.bitmaps.get(0);
            	if (frame == null)
            		throw new RenderAbortException();
            	Bitmap bmp = frame.toBitmap();
            	if (bmp != null && !BitmapUtils.saveAsPng(bmp, path))
            		throw new RenderAbortException();
            	if (bmp != null && !BitmapUtils.saveAsPng(bmp, tmpPath))
            		throw new RenderAbortException();
            	if (!frame.save(cachePath))
            		throw new RenderAbortException();
            }
        }

        // The mirror flag follows bit 0 of layout.mask.
        partition.getPartitionModel().setMirrorFlag(false);
        if ((layout.mask & 1) == 1)
        {
        	partition.getPartitionModel().setMirrorFlag(true);
        }

        notifyListener();
        return 0;
	}

	@Override
	public int getDataFlag()
	{
		// Always returns 0; parsing only fills headerData as a side effect.
		if (imageData == null || dataLength == 0)
			return 0;
		int offset = 0;
		DataReader stream = null;
		ByteArrayInputStream bais = null;
		try
		{
			offset = super.getDataFlag();
			bais = new ByteArrayInputStream(imageData, offset, dataLength - offset);
			stream = null;
			stream = new DataReader(bais);
			int count = stream.readInt();
			// The count plus its ints must fit in the data. For example, offset 10 and count 7
			// need dataLength of at least 10 + 4 + 28 = 42; otherwise headerData keeps its
			// previous value.
			if (count > 0 && offset + 4 + count * 4 <= dataLength)
			{
				headerData = new int[count];
				for (int i = 0; i < count; i++)
				{
					headerData[i] = stream.readInt();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (stream != null)
				try
				{
					stream.close();
				}
				catch (Exception ignore)
				{
				}
			if (bais != null)
				try
				{
					bais.close();
				}
				catch (Exception ignore)
				{
				}
		}
		return 0;
	}
	
	@Override
	protected boolean applyLayout(PartitionRenderer partition, EffectBlock block, int partIndex, int rotate, int blockIndex)
	{
		boolean ok = false;
		boolean markFailed = false;
		boolean prealloc = false;
		String partDir = partition.getPartitionDir();
		try
		{
			AnimationPartition part = (AnimationPartition)partition;
			int frameCount = part.getModel().getImageNum();
			boolean reCreate = partition.getPartitionModel().getReCreate();
			frameCount = countExistingFrames(partDir, frameCount, reCreate);
			// Rebuild the .cah cache from the PNG frames unless a usable cache already exists
			if (reCreate || (!reCreate && isCacheMissing(partDir)))
			{
				prealloc = true;
				markFailed = true;
				FileUtils.deleteFilesWithSuffix(new File(partDir + File.separator + "Bitmap"), ".cah");
				applyConfig(part, block);
				block.pages = createPngFrames(partDir, part, block, frameCount, partIndex, blockIndex);
			}
			else
			{
				applyConfig(part, block);
				block.pages = createCahFrames(partDir, part, block, frameCount, partIndex, blockIndex);
			}
			ok = true;
		}
		catch (RenderAbortException abort)
		{
			// A failure during a rebuild deletes the partial .cah files, so isCacheMissing forces
			// a fresh rebuild next time. Both abort types are rethrown, while other exceptions
			// only make the method return false.
			if (markFailed)
				FileUtils.deleteFilesWithSuffix(new File(partDir + File.separator + "Bitmap"), ".cah");
			throw abort;
		}
		catch (AbortException abort)
		{
			if (prealloc)
				FileUtils.deleteFilesWithSuffix(new File(partDir + File.separator + "Bitmap"), ".cah");
			throw abort;
		}
		catch (Exception ignore)
		{
			if (markFailed)
				FileUtils.deleteFilesWithSuffix(new File(partDir + File.separator + "Bitmap"), ".cah");
		}
		return ok;
	}
	
	@Override
	protected byte[] buildIdBytes(PartitionRenderer partition)
	{
		// Writes the int count and then each header int after the base id bytes; this is the
		// layout getDataFlag reads back.
		byte[] idBytes = super.buildIdBytes(partition);
		int[] header = buildHeader(partition);
		byte[] extra = null;
		ByteArrayOutputStream outStream = null;
		try
		{
			int size = idBytes.length;
			size += 4;
			size += header.length * 4;
			outStream = new ByteArrayOutputStream(size);
			outStream.write(idBytes);
			outStream.write(ByteUtil.intToBytes(header.length));
			for (int i = 0; i < header.length; i++)
			{
				outStream.write(ByteUtil.intToBytes(header[i]));
			}
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			if (outStream != null)
				try
				{
					extra = outStream.toByteArray();
					outStream.close();
				}
				catch (Exception ignore)
				{
				}
		}
		return extra;
	}
}
