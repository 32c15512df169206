/*
 * Builds the cool-background partition, an animation made of numbered frame images in the
 * partition's CoolBackground folder. applyLayout either converts the N.png images into N.cah cache
 * files or loads existing caches, and the result becomes the block's pages. buildLayout sizes the
 * block from those pages, and loadFromModel places the partition inside any border and stores the
 * sizes. buildIdBytes packs an 8-byte timestamp and a 7-word colour and geometry header into
 * imageData, which getDataFlag reads back into frameOffsets. If a rebuild aborts or fails, the
 * cache files are deleted so no half-written set remains.
 */
package animation.cache;

import com.fk189.fkshow.model.PartitionModel;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Partition type 14; frames are read from or written to the partition directory returned by the
 * renderer.
 */
public class CoolBackgroundAnimation extends PartitionData {
    /**
     * Filled by getDataFlag from the word list stored after the parent's part of imageData.
     */
    int[] frameOffsets = null;

    /**
     * Counts consecutive frames numbered from 0, stopping at the first gap or at maxCount. For
     * example, with 0.cah, 1.cah and 2.cah present and maxCount 5, the result is 3. When reCreate
     * is set or no cache exists, the .png files are counted the same way instead.
     */
    private int countFrames(String baseDir, int maxCount, boolean reCreate) {
        int count = 0;
        if (!reCreate) {
            int index;
            for (index = 0; index < maxCount; index++) {
                String path = baseDir + File.separator + "CoolBackground" + File.separator + index + ".cah";
                if (!(new File(path)).exists())
                    break;
            }
            count = index;
        }

        // Fall back to the source images when there is no cached frame
        if (reCreate || (!reCreate && count == 0)) {
            int index;
            for (index = 0; index < maxCount; index++) {
                String path = baseDir + File.separator + "CoolBackground" + File.separator + index + ".png";
                if (!(new File(path)).exists())
                    break;
            }
            count = index;
        }
        return count;
    }

    /**
     * Used by applyLayout: a missing 0.cah forces a rebuild from the images even when reCreate is
     * off.
     */
    private boolean isFirstFrameMissing(String baseDir) {
        String path = baseDir + File.separator + "CoolBackground" + File.separator + "0.cah";
        return !(new File(path)).exists();
    }

    /**
     * Seven words. Word 0 packs green into bits 8 to 15 and red into bits 0 to 7: colour type 1
     * gives 0xFFFF, colour type 2 gives 0x00FF, and any other type gives 0. Word 3 and word 5 pack
     * width into the high half and height into the low half; for example 64 by 32 gives
     * 0x00400020.
     */
    private int[] buildHeader(PartitionRenderer slice) {
        int[] header = new int[7];

        int colorType = slice.getPartitionModel().getColorType();
        int redValue = 0;
        int greenValue = 0;

        switch (colorType) {
            case 1:
                redValue = 255;
                greenValue = 255;
                break;
            case 2:
                redValue = 255;
                greenValue = 0;
                break;
        }

        header[0] = greenValue << 8 | redValue;
        header[1] = 0;
        header[2] = 0;
        header[3] = slice.getInnerWidthUnits((byte)0, 1) << 16 | slice.getInnerHeightUnits((byte)0, 1) & 0xFFFF;
        header[4] = 0;
        header[5] = header[3];
        // Evaluates to 0x1901.
        header[6] = 0x1900 | 1;
        return header;
    }

    /**
     * Loads each N.png scaled to the partition's inner size, writes it out as N.cah for later
     * runs, and gives page i the index startIndex + i. The caller stores the returned array in
     * block.pages.
     */
    private BitmapPage[] createFramesFromImages(String baseDir, PartitionRenderer slice, EffectBlock block, int frameCount, int colorBytes, int startIndex) {
        BitmapPage[] pages = new BitmapPage[frameCount];
        int width = slice.getInnerWidthUnits((byte)0, 1);
        int height = slice.getInnerHeightUnits((byte)0, 1);

        for (int index = 0; index < frameCount; index++) {
            // Called once per frame, presumably so progress can be reported and cancellation can
            // stop long conversions.
            notifyListener();

            BitmapPage page = new BitmapPage();
            pages[index] = page;
            page.index = startIndex + index;
            page.count = 1;

            String filePath = baseDir + File.separator + "CoolBackground" + File.separator + index + ".png";
            EffectFrame bitmap = loadScaledBitmap(filePath, width, height, colorBytes, page.index);
            page.bitmaps.add(bitmap);

            String savePath = baseDir + File.separator + "CoolBackground" + File.separator + index + ".cah";
            bitmap.save(savePath);
        }
        return pages;
    }

    /**
     * Loads the cached frames without touching the .png sources. Unlike createFramesFromImages, it
     * also assigns the array to block.pages before filling it.
     */
    private BitmapPage[] createFramesFromCah(String baseDir, PartitionRenderer slice, EffectBlock block, int frameCount, int colorBytes, int startIndex) {
        BitmapPage[] pages = new BitmapPage[frameCount];
        block.pages = pages;

        for (int index = 0; index < frameCount; index++) {
            notifyListener();

            BitmapPage page = new BitmapPage();
            pages[index] = page;
            page.index = startIndex + index;
            page.count = 1;

            String filePath = baseDir + File.separator + "CoolBackground" + File.separator + index + ".cah";
            EffectFrame bitmap = new EffectFrame();
            bitmap.load(filePath);
            page.bitmaps.add(bitmap);
        }
        return pages;
    }

    /**
     * Fixed effect settings for the cool background; speed and stay values come from the partition
     * model. Always returns true unless the model access throws.
     */
    private boolean applyAnimationSettings(PartitionRenderer slice, EffectBlock block) {
        boolean success = false;
        try {
            block.inSettings.effectType = 12;
            block.inSettings.effectIndex = 0;
            block.inSettings.reserved = 1;
            block.inSettings.speedValue = slice.getPartitionModel().getCoolBackgroundSpeed();
            block.inSettings.stopValue = slice.getPartitionModel().getCoolBackgroundStayValue();
            block.inSettings.colRepeat = 1;
            block.inSettings.rowRepeat = 1;
            block.inSettings.stepX = 1;
            block.inSettings.stepY = 1;

            block.hasOutEffect = false;
            success = true;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return success;
    }

    @Override
    protected EffectBlock buildLayout(PartitionRenderer slice, int colorBytes, int rowStride, int defaultLength) {
        EffectBlock block = null;
        try {
            block = new EffectBlock();
            // These three flags start false here and nothing in this class sets them to true, so
            // the non-looped size branch below is the one taken.
            block.isLooped = false;
            block.isHidden = false;
            block.enabledFlag = false;
            if (!applyLayout(slice, block, colorBytes, rowStride, defaultLength)) {
                throw new RecordException("CoolAnimationData:" + slice.getDisplayName());
            }

            block.flags = 0x10;
            block.blendMode = 0;
            block.mask = 0;

            BitmapPage[] pages = block.pages;
            int pageCount = pages.length;
            int dataSize = 0;
            int maxPageSize = 0;

            for (int idx = 0; idx < pageCount; idx++) {
                notifyListener();
                BitmapPage page = pages[idx];

                int pageDataSize = 0;
                for (int frameIdx = 0; frameIdx < page.bitmaps.size(); frameIdx++) {
                    pageDataSize += page.bitmaps.get(frameIdx).delay;
                    dataSize += pageDataSize;
                }

                int pageTotalSize = pageDataSize + page.bitmaps.size() * 40;
                dataSize += page.bitmaps.size() * 40;
                if (pageTotalSize > maxPageSize) {
                    maxPageSize = pageTotalSize;
                }
            }

            if (!(this.partitionType == 3 || this.partitionType == 8 || pageCount != 0)) {
                throw new RecordException("CoolAnimationData:" + slice.getDisplayName());
            }

            if (block.isLooped) {
                int extraSize = 0;
                if (block.isHidden) {
                    if (this.width > 0) {
                        extraSize = this.width;
                    }
                }
                if (block.enabledFlag && extraSize < this.height) {
                    extraSize = this.height;
                }
                // Rounds up to a multiple of 4. Because + binds tighter than >>, this is (total +
                // 147) >> 2 << 2.
                block.reserved2 = this.height * ImageCodec.getInstance().rowBytes(this.width) + extraSize * 2 * colorBytes + 147 >> 2 << 2;
            } else {
                // (maxPageSize + 11) >> 2 << 2 adds 8 bytes and rounds up to a multiple of 4; for
                // example 45 gives 56.
                block.reserved2 = maxPageSize + 11 >> 2 << 2;
            }

            // Sizes are rounded up to a multiple of 4
            block.reserved1 = dataSize + pageCount * 8 + 3 >> 2 << 2;
            block.offsetX = rowStride;
            block.offsetY = pages.length;
            block.pages = pages;
        } catch (RecordException error) {
            throw error;
        } catch (RenderAbortException error) {
            throw error;
        } catch (AbortException error) {
            throw error;
        } catch (Exception error) {
            error.printStackTrace();
            throw new RecordException("CoolAnimationData:" + slice.getDisplayName());
        }
        return block;
    }

    @Override
    protected boolean applyLayout(PartitionRenderer slice, EffectBlock block, int colorBytes, int rowStride, int defaultLength) {
        boolean success = false;
        boolean rollbackNeeded = false;
        String baseDir = slice.getPartitionDir();
        try {
            int maxFrames = slice.getPartitionModel().getCoolBackgroundNumber();
            boolean reCreate = slice.getPartitionModel().getReCreate();
            // Computed before the branch; when the rebuild path is taken, countFrames has already
            // fallen back to counting .png files.
            int frameCount = countFrames(baseDir, maxFrames, reCreate);
            if (reCreate || (!reCreate && isFirstFrameMissing(baseDir))) {
                // Rebuild the frame cache; a half-written cache is removed on abort
                rollbackNeeded = true;
                FileUtils.deleteFilesWithSuffix(new File(baseDir + File.separator + "CoolBackground"), ".cah");
                applyAnimationSettings(slice, block);
                block.pages = createFramesFromImages(baseDir, slice, block, frameCount, colorBytes, defaultLength);
            } else {
                applyAnimationSettings(slice, block);
                block.pages = createFramesFromCah(baseDir, slice, block, frameCount, colorBytes, defaultLength);
            }
            success = true;
        } catch (RenderAbortException error) {
            if (rollbackNeeded) {
                FileUtils.deleteFilesWithSuffix(new File(baseDir + File.separator + "CoolBackground"), ".cah");
            }
            throw error;
        } catch (AbortException error) {
            if (rollbackNeeded) {
                FileUtils.deleteFilesWithSuffix(new File(baseDir + File.separator + "CoolBackground"), ".cah");
            }
            throw error;
        } catch (Exception error) {
            error.printStackTrace();
            if (rollbackNeeded) {
                FileUtils.deleteFilesWithSuffix(new File(baseDir + File.separator + "CoolBackground"), ".cah");
            }
        }
        return success;
    }

    @Override
    public void loadFromModel(PartitionRenderer slice, int colorBytes, int rowStride, int defaultLength, int count) {
        PartitionModel model = slice.getPartitionModel();
        this.partitionType = 14;
        this.originX = model.getX();
        this.originY = model.getY();
        this.width = model.getWidth();
        this.height = model.getHeight();

        // The border is removed from both sides, so a border of 2 on a 64 by 32 partition leaves
        // 60 by 28 starting 2 units in.
        if (slice.getPartitionModel().getBorderFlag()) {
            int border = BorderEffect.borderHeight(slice);
            this.originX += border;
            this.originY += border;
            this.width -= border * 2;
            this.height -= border * 2;
        }

        // The sizes and fit flags stored on this object are copied from the layout block, so
        // buildLayout must succeed first; it throws rather than returning null.
        this.layout = buildLayout(slice, colorBytes, defaultLength, count);
        this.bodySize = this.layout.reserved1;
        this.stride = this.layout.reserved2;
        this.fitWidth = this.layout.isLooped;
        this.fitHeight = this.layout.isHidden;
        this.fitBoth = this.layout.enabledFlag;

        byte[] payload = buildIdBytes(slice);
        if (payload != null) {
            this.imageData = payload;
            this.dataLength = payload.length;
        }
    }

    @Override
    protected byte[] buildIdBytes(PartitionRenderer slice) {
        byte[] result = new byte[8];
        byte[] seed = ByteUtil.longToBytes(Long.parseLong("" + System.currentTimeMillis()));

        // The long always converts to 8 bytes, so all 8 are copied.
        int copyLen = 8 > seed.length ? seed.length : 8;
        System.arraycopy(seed, 0, result, 0, copyLen);

        int[] header = buildHeader(slice);

        byte[] payload = null;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream(8 + 4 + header.length * 4);
            stream.write(result);
            stream.write(ByteUtil.intToBytes(header.length));
            for (int index = 0; index < header.length; index++) {
                stream.write(ByteUtil.intToBytes(header[index]));
            }
        } catch (Exception error) {
        }
        if (stream != null) {
            try {
                payload = stream.toByteArray();
                stream.close();
            } catch (Exception error) {
            }
        }
        return payload;
    }

    @Override
    public int getDataFlag() {
        boolean ready = false;
        if (this.imageData != null && this.dataLength != 0) {
            ready = true;
        }

        if (ready) {
            ByteArrayInputStream stream = null;
            DataReader reader = null;
            try {
                int start = super.getDataFlag();
                stream = new ByteArrayInputStream(this.imageData, start, this.dataLength - start);
                reader = new DataReader(stream);
                int count = reader.readInt();
                // For example, a start of 8 with a count of 7 needs at least 36 bytes of data.
                if (count > 0 && start + count * 4 <= this.dataLength) {
                    this.frameOffsets = new int[count];
                    for (int index = 0; index < count; index++) {
                        this.frameOffsets[index] = reader.readInt();
                    }
                }
            } catch (Exception error) {
            }
            // Both streams are closed separately, so a failing close on the reader still lets the
            // byte stream close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception error) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception error) {
                }
            }
        }

        int result = 0;
        return result;
    }
}
