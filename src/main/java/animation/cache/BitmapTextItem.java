/*
 * Caches a bitmap text overlay as one frame per page and moves its settings between a subtitle
 * element and a serialized metadata block. applyLayout turns the subtitle's effect indices into an
 * EffectBlock. It then either restores pages from existing Bitmap/<n>.cah files or rebuilds them
 * from Bitmap/<n>.png, with a special last page when the in-effect is type 2 with index 5 or 2.
 * applyTo goes the other way, writing effects from the layout field, frames as PNG and .cah, and
 * the parsed text and styling fields into the subtitle. buildIdBytes serializes the subtitle's
 * text settings, and getDataFlag parses such a block into this object's fields. Those fields keep
 * their defaults in applyTo unless getDataFlag has parsed a block first.
 */
package animation.cache;

import app.display.PartitionRenderer;
import app.display.SubtitleElement;
import app.codec.ByteUtil;
import app.display2.ImageCodec;
import app.error.AbortException;
import app.util.FileUtils;
import app.util.StringUtils;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedList;

import lombok.SneakyThrows;

/**
 * Cached compact form of a bitmap text overlay item together with the
 * metadata block needed to reconstruct the render layout.
 */
public class BitmapTextItem extends PartitionData {
	/** Font size read from the metadata block. */
	int fontSize = 0;
	/** Flag controlling text loop playback. */
	boolean loopFlag = true;
	/** Text content read from the metadata block. */
	String text = "";
	/** Trimmed ASCII text from the block header; converted when longer than 10 characters. */
	String encodedText = "";
	/** Width stored as the subtitle's last bitmap length. */
	int frameWidth = 0;
	/** Detected bitmap-text metadata revision from the embedded block. */
	int formatVersion = 0;
	/** Text color in ARGB packed form. */
	int fontColor = 0xffff0000;
	/** Partition fill color in ARGB packed form. */
	int partitionColor = 0xff000000;
	/** Font style bits and position bytes loaded from the metadata flags field. */
	int fontStyle = 0;
	/** Optional font identifier. */
	String fontId = "";
	/** Font interval value from the block. */
	int fontInterval = 0;
	/** Vertical font scale preserved from the block. */
	int fontScaleY = 0;
	/** Stroke enable flag field. */
	int strokeFlag = 0;
	/** Stroke width or style value. */
	int strokeValue = 0;
	/** Stroke color in ARGB packed form. */
	int strokeColor = 0xff000000;
	/** Color-effect enable field. */
	int colorEffectFlag = 0;
	/** Optional color-effect payload string. */
	String colorEffectContent = "";
	/** Word direction flag used by version 5+ metadata. */
	int wordDirectionFlag = 1;
	/** Horizontal text flag used by version 6+ metadata. */
	int horizontalFlag = 1;

	/**
	 * Loads the bitmap-text animation block.
	 *
	 * Existing .cah files are reused unless the partition has to be recreated
	 * or bitmaps are missing. Otherwise the frames are rebuilt from the PNG
	 * files, and the .cah files are removed again when the rebuild is aborted.
	 */
	@Override
	@SneakyThrows
	protected boolean applyLayout(PartitionRenderer runtimeRenderer,
			EffectBlock plan, int fullBitmapWidth, int fullBitmapHeight,
			int descriptorFlags)
	{
		// Read before the try so every catch block can clear .cah files in the same Bitmap folder.
		String partitionDir = runtimeRenderer.getPartitionDir();
		// Set only once old .cah files have been deleted, so a failure on the reuse path leaves
		// the existing cache untouched.
		boolean rebuilding = false;
		try {
			// A renderer that is not a SubtitleElement throws ClassCastException here, which the
			// generic handler turns into a false result.
			SubtitleElement layoutRenderer = (SubtitleElement) runtimeRenderer;
			int pageCount = layoutRenderer.getSubtitle().getImageNum();

			// Cached frames are reused only when the partition model does not request recreation
			// and hasAllBitmaps accepts pageCount files.
			if (!runtimeRenderer.getPartitionModel().getReCreate()
					&& hasAllBitmaps(partitionDir, pageCount)) {
				// Effects are applied on both paths so the plan carries its in/out settings
				// whether frames come from cache or PNG; the boolean result is not checked.
				applyEffects(layoutRenderer, plan);
				plan.pages = loadPlaceholderFrames(partitionDir, layoutRenderer, plan,
						pageCount, fullBitmapWidth, descriptorFlags);
				return true;
			}

			rebuilding = true;
			File oldFiles = new File(partitionDir + File.separator + "Bitmap");
			// Stale .cah files are removed before regeneration so the frames saved below replace
			// them.
			FileUtils.deleteFilesWithSuffix(oldFiles, ".cah");

			applyEffects(layoutRenderer, plan);
			plan.pages = loadFrames(partitionDir, layoutRenderer, plan,
					pageCount, fullBitmapWidth, descriptorFlags);
			return true;
		} catch (RenderAbortException e) {
			if (rebuilding) {
				File oldFiles = new File(partitionDir + File.separator + "Bitmap");
				FileUtils.deleteFilesWithSuffix(oldFiles, ".cah");
			}
			throw e;
		} catch (AbortException e) {
			if (rebuilding) {
				File oldFiles = new File(partitionDir + File.separator + "Bitmap");
				FileUtils.deleteFilesWithSuffix(oldFiles, ".cah");
			}
			throw e;
		} catch (Exception e) {
			if (rebuilding) {
				File oldFiles = new File(partitionDir + File.separator + "Bitmap");
				FileUtils.deleteFilesWithSuffix(oldFiles, ".cah");
			}
			return false;
		}
	}

	/**
	 * Applies the in-effect and optional out-effect numeric codes stored in
	 * the current effect block.
	 */
	private boolean applyEffects(SubtitleElement layoutRenderer, EffectBlock plan) {
		// Stays false if a lookup throws, for example on an index outside codesPrimary or
		// codesSecondary; settings assigned before the failure remain in the plan.
		boolean result = false;
		try {
			// The looked-up code packs the effect type above bit 16 and the effect index in the
			// low byte; for example 0x00020005 gives type 2 and index 5, which later selects
			// loadEdgeBlendFrames.
			int inIndex = codesPrimary[layoutRenderer.getSubtitle().getInEffectsIndex()];
			plan.inSettings.effectType = inIndex >> 16;
			plan.inSettings.effectIndex = inIndex & 0xff;
			plan.inSettings.reserved = 0x01;
			plan.inSettings.speedValue = layoutRenderer.getSubtitle().getInSpeedValue();
			plan.inSettings.stopValue = layoutRenderer.getSubtitle().getInStopValue();
			plan.inSettings.colRepeat = 1;
			plan.inSettings.rowRepeat = 1;
			plan.inSettings.stepX = 1;
			plan.inSettings.stepY = 1;
			// Type 5 uses an 8 by 8 repeat grid instead of the 1 by 1 default set just above.
			if (plan.inSettings.effectType == 5) {
				plan.inSettings.colRepeat = 8;
				plan.inSettings.rowRepeat = 8;
			}

			// Without the out flag, hasOutEffect and outSettings are left as the plan already had
			// them.
			if (layoutRenderer.getSubtitle().getOutFlag()) {
				plan.hasOutEffect = true;
				int outIndex = codesSecondary[layoutRenderer.getSubtitle().getOutEffectsIndex()];
				plan.outSettings.effectType = outIndex >> 16;
				plan.outSettings.effectIndex = outIndex & 0xff;
				plan.outSettings.reserved = 0x01;
				plan.outSettings.speedValue = layoutRenderer.getSubtitle().getOutSpeedValue();
				// The out effect takes the in stop value, so it must be assigned after
				// inSettings.stopValue.
				plan.outSettings.stopValue = plan.inSettings.stopValue;
				plan.outSettings.colRepeat = 1;
				plan.outSettings.rowRepeat = 1;
				plan.outSettings.stepX = 1;
				plan.outSettings.stepY = 1;
				if (plan.outSettings.effectType == 5) {
					plan.outSettings.colRepeat = 8;
					plan.outSettings.rowRepeat = 8;
				}
			}

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Writes the active effect plan back into subtitle runtime fields. */
	private void saveEffects(SubtitleElement layoutRenderer) {
		// Reverses applyEffects by repacking type and index into a code and finding its table
		// position; a result of -1 keeps the subtitle's current index. Values come from the layout
		// field.
		int codeindex = findCodeIndex((layout.inSettings.effectType << 16) | layout.inSettings.effectIndex);
		if (codeindex != -1) {
			layoutRenderer.getSubtitle().setInEffectsIndex((byte) codeindex);
		}
		layoutRenderer.getSubtitle().setInSpeedValue((byte) layout.inSettings.speedValue);
		layoutRenderer.getSubtitle().setInStopValue(layout.inSettings.stopValue);

		// The out flag is always written, while the out index and speed below are written whether
		// or not the flag is set.
		layoutRenderer.getSubtitle().setOutFlag(layout.hasOutEffect);
		codeindex = findAltCodeIndex((layout.outSettings.effectType << 16) | layout.outSettings.effectIndex);
		if (codeindex != -1) {
			layoutRenderer.getSubtitle().setOutEffectsIndex((byte) codeindex);
		}
		layoutRenderer.getSubtitle().setOutSpeedValue((byte) layout.outSettings.speedValue);

		// Mirror is cleared first and set again only when bit 0 of the layout mask is set.
		layoutRenderer.getSubtitle().setMirrorFlag(false);
		if ((layout.mask & 0x01) == 0x01) {
			layoutRenderer.getSubtitle().setMirrorFlag(true);
		}
	}

	/**
	 * Loads all but the last frame from their PNG files and builds the last
	 * frame by merging the first and the last bitmap.
	 */
	private BitmapPage[] loadFramesBlended(String partitionDir,
			SubtitleElement layoutRenderer, EffectBlock plan, int pageCount,
			int fullBitmapWidth, int descriptorFlags) {
		// The last slot is filled only if the merge below succeeds.
		BitmapPage[] pages = new BitmapPage[pageCount];
		int frameWidth = layoutRenderer.getInnerWidthUnits((byte)0, (byte)1);
		int frameHeight = layoutRenderer.getInnerHeightUnits((byte)0, (byte)1);
		// mergeWidth is the width of the partial last page as stored on the subtitle.
		int mergeWidth = layoutRenderer.getSubtitle().getLastBmpLength();
		BitmapPage page;
		EffectFrame frame;
		int i = 0;
		// Example: with pageCount 4 and descriptorFlags 10, pages 0..2 get indexes 10..12 from
		// 0.png..2.png, and the merged last page gets index 13.
		while (i < pageCount-1) {
			notifyListener();
			page = new BitmapPage();
			pages[i] = page;
			page.index = descriptorFlags + i;
			page.count = 1;

			page.bitmaps.add(frame = loadScaledBitmap(partitionDir + File.separator + "Bitmap" + File.separator + i + ".png", frameWidth , frameHeight, fullBitmapWidth, descriptorFlags + i));
			// Each .cah is saved as soon as its frame is built, so an abort leaves a partial set
			// that applyLayout then deletes.
			frame.save(partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah");
			i++;
		}

		String leftFrom = partitionDir + File.separator
				+ "Bitmap" + File.separator + "0.png";
		String rightFrom = partitionDir + File.separator
				+ "Bitmap" + File.separator + (pageCount-1) + ".png";
		Bitmap leftBitmap = BitmapUtils.decodeFile(leftFrom);
		Bitmap rightBitmap = BitmapUtils.decodeFile(rightFrom);
		// If either PNG fails to decode or the merge returns null, pages[pageCount-1] stays null
		// and no .cah is written for the last page.
		if (rightBitmap != null && leftBitmap != null) {
			// The first page is passed as the left bitmap and the last page as the right one.
			Bitmap bitmap = BitmapUtils.mergeBitmapsRight(leftBitmap, rightBitmap, frameWidth, frameHeight ,mergeWidth);
			if(bitmap != null){
				page = new BitmapPage();
				pages[pageCount-1] = page;
				page.index = descriptorFlags + pageCount - 1;
				page.count = 1;

				page.bitmaps.add(frame = new EffectFrame());
				frame.red = page.index;
				frame.green = 1;
				frame.blue = fullBitmapWidth;
				frame.x = 0;
				frame.y = 0;
				// The frame keeps the partial mergeWidth, while the row byte count is taken from
				// the merged bitmap's actual width.
				frame.width = mergeWidth;
				frame.height = frameHeight;
				frame.alpha = 0;
				frame.offsetX = ImageCodec.getInstance().rowBytes(bitmap.getWidth());
				frame.offsetY = frame.offsetX;
				frame.pixels = ImageCodec.getInstance().encodeBitmap(bitmap);
				// delay is set to the encoded byte count.
				frame.delay = frame.pixels.length;
				frame.save(partitionDir + File.separator
						+ "Bitmap" + File.separator + (pageCount-1) + ".cah");
			}
		}
		return pages;
	}

	/**
	 * Loads all but the last frame from their PNG files and builds the last
	 * frame by merging the last and the first bitmap.
	 */
	private BitmapPage[] loadEdgeBlendFrames(String partitionDir,
			SubtitleElement layoutRenderer, EffectBlock plan, int pageCount,
			int fullBitmapWidth, int descriptorFlags) {
		// Same steps as loadFramesBlended; only the merge call for the last page differs.
		BitmapPage[] pages = new BitmapPage[pageCount];
		int frameWidth = layoutRenderer.getInnerWidthUnits((byte) 0, (byte) 1);
		int frameHeight = layoutRenderer.getInnerHeightUnits((byte) 0, (byte) 1);
		int wrapWidth = layoutRenderer.getSubtitle().getLastBmpLength();
		BitmapPage page;
		EffectFrame frame;
		int i = 0;
		while (i < pageCount - 1) {
			notifyListener();
			page = new BitmapPage();
			pages[i] = page;
			page.index = descriptorFlags + i;
			page.count = 1;
			page.bitmaps.add(frame = loadScaledBitmap(
					partitionDir + File.separator + "Bitmap" + File.separator + i + ".png",
					frameWidth, frameHeight, fullBitmapWidth, descriptorFlags + i));
			frame.save(partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah");
			i++;
		}

		String firstFrame = partitionDir + File.separator + "Bitmap" + File.separator + "0.png";
		String lastFrame = partitionDir + File.separator + "Bitmap" + File.separator + (pageCount - 1) + ".png";
		Bitmap firstBitmap = BitmapUtils.decodeFile(firstFrame);
		Bitmap lastBitmap = BitmapUtils.decodeFile(lastFrame);
		if (lastBitmap != null && firstBitmap != null) {
			// The argument order is reversed here: the last page comes first and the two are
			// combined with mergeBitmapsLeft.
			Bitmap bitmap = BitmapUtils.mergeBitmapsLeft(lastBitmap, firstBitmap, frameWidth, frameHeight, wrapWidth);
			if (bitmap != null) {
				page = new BitmapPage();
				pages[pageCount - 1] = page;
				page.index = descriptorFlags + pageCount - 1;
				page.count = 1;

				page.bitmaps.add(frame = new EffectFrame());
				frame.red = page.index;
				frame.green = 1;
				frame.blue = fullBitmapWidth;
				frame.x = 0;
				frame.y = 0;
				frame.width = wrapWidth;
				frame.height = frameHeight;
				frame.alpha = 0;
				frame.offsetX = ImageCodec.getInstance().rowBytes(bitmap.getWidth());
				frame.offsetY = frame.offsetX;
				frame.pixels = ImageCodec.getInstance().encodeBitmap(bitmap);
				frame.delay = frame.pixels.length;
				frame.save(partitionDir + File.separator + "Bitmap" + File.separator + (pageCount - 1) + ".cah");
			}
		}
		return pages;
	}

	/**
	 * Restores pages from the .cah files that already exist.
	 */
	private BitmapPage[] loadPlaceholderFrames(String partitionDir, SubtitleElement layoutRenderer,
			EffectBlock plan, int pageCount, int fullBitmapWidth, int descriptorFlags) {
		// The array is attached to the plan before loading, so pages built before a failure are
		// already visible on the plan; applyLayout assigns the same array again.
		BitmapPage[] pages = new BitmapPage[pageCount];
		plan.pages = pages;
		BitmapPage page;
		EffectFrame frame;
		int i = 0;
		// Every page, the last included, is read from its .cah file, so no PNG is decoded and no
		// merge is done on this path.
		while (i < pageCount) {
			notifyListener();
			page = new BitmapPage();
			pages[i] = page;
			page.index = descriptorFlags + i;
			page.count = 1;

			String fromFile = partitionDir + File.separator
					+ "Bitmap" + File.separator + i + ".cah";
			frame = new EffectFrame();
			frame.load(fromFile);
			page.bitmaps.add(frame);
			i++;
		}
		return pages;
	}

	/**
	 * Loads and scales each source PNG and precomputes the
	 * {@link EffectFrame} representation stored in the cache.
	 */
	private BitmapPage[] loadFrames(String partitionDir, SubtitleElement layoutRenderer,
			EffectBlock plan, int pageCount, int fullBitmapWidth, int descriptorFlags) {
		BitmapPage[] pages;
		int frameWidth = layoutRenderer.getInnerWidthUnits((byte)0, (byte)1);
		int frameHeight = layoutRenderer.getInnerHeightUnits((byte)0, (byte)1);
		int mergeWidth = layoutRenderer.getSubtitle().getLastBmpLength();
		// Example: frameWidth 128, lastBmpLength 40, type 2 index 5 and 3 pages take the
		// edge-blend path; a lastBmpLength of 0 or 128, or a single page, falls through to the
		// plain loop.
		if (plan.inSettings.effectType == 2
			&& plan.inSettings.effectIndex == 5
			&& pageCount > 1
			&& mergeWidth > 0
			&& mergeWidth < frameWidth) {
			pages = loadEdgeBlendFrames(partitionDir, layoutRenderer, plan, pageCount, fullBitmapWidth, descriptorFlags);
		} else if (plan.inSettings.effectType == 2
			&& plan.inSettings.effectIndex == 2
			&& pageCount > 1
			&& mergeWidth > 0
			&& mergeWidth < frameWidth) {
			pages = loadFramesBlended(partitionDir, layoutRenderer, plan, pageCount, fullBitmapWidth, descriptorFlags);
		} else {
			// Plain path: every page, the last included, is scaled from its own PNG.
			BitmapPage page;
			EffectFrame frame;
			pages = new BitmapPage[pageCount];
			int i = 0;
			while (i < pageCount) {
				notifyListener();
				page = new BitmapPage();
				pages[i] = page;
				page.index = descriptorFlags + i;
				page.count = 1;
				page.bitmaps.add(frame = loadScaledBitmap(partitionDir + File.separator + "Bitmap" + File.separator + i + ".png", frameWidth , frameHeight, fullBitmapWidth, descriptorFlags + i));
				frame.save(partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah");
				i++;
			}
		}
		return pages;
	}

	/**
	 * Exports the frames as PNG and .cah files. The last frame is saved with
	 * its stored width as the last bitmap length and its PNG is cropped with
	 * edge mode 0.
	 */
	@SneakyThrows
	private void writeFramesPlain(SubtitleElement layoutRenderer) {
		// Output goes to the partition's Bitmap folder, which is created if it does not exist.
		String partitionDir = layoutRenderer.getPartitionDir();
		String outputDir = partitionDir + File.separator + "Bitmap";
		File dirObj = new File(outputDir);
		if (!dirObj.exists()) {
			dirObj.mkdirs();
		}
		// Holds the width of the most recent full page, used below to render the last page at full
		// size.
		int frameWidth = 0;
		BitmapPage page;
		EffectFrame frame;
		int i = 0;
		// All pages except the last are written here; applyTo calls this only when there is more
		// than one page.
		while (i < layout.getPageList().size() - 1) {
			notifyListener();
			page = layout.getPageList().get(i);
			String pngPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".png";
			String cahPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah";
			// A page with no frames is skipped, and nothing is written for its index.
			if (page.bitmaps.size() > 0) {
				frame = page.bitmaps.get(0);
				if (frame == null) {
					throw new RenderAbortException();
				}

				frameWidth = frame.width;
				Bitmap bmp = frame.toBitmap();
				// A null bitmap skips the PNG but the .cah is still saved; a failed PNG or .cah
				// write aborts the export.
				if (bmp != null && !BitmapUtils.saveAsPng(bmp, pngPath)) {
					throw new RenderAbortException();
				}

				if (!frame.save(cahPath)) {
					throw new RenderAbortException();
				}
			}
			i++;
		}

		// The last page is handled separately because it may be narrower than the others.
		int lastIndex = layout.getPageList().size()-1;
		page = layout.getPageList().get(lastIndex);
		String pngPath = partitionDir + File.separator + "Bitmap" + File.separator + lastIndex + ".png";
		String cahPath = partitionDir + File.separator + "Bitmap" + File.separator + lastIndex + ".cah";
		if (page.bitmaps.size() > 0) {
			frame = page.bitmaps.get(0);
			if (frame == null) {
				throw new RenderAbortException();
			}

			// Example: full pages 128 wide and a last frame 40 wide store lastBmpLength 40, render
			// the frame at 128, crop it to 40 with edge mode 0, then save the .cah at width 40.
			int lastWidth = frame.width;
			layoutRenderer.getSubtitle().setLastBmpLength(lastWidth);
			// The width change is temporary and is undone before the .cah is saved, so the cache
			// keeps the partial width.
			frame.width = frameWidth;
			Bitmap bmp = frame.toBitmap();
			if (bmp == null) {
				throw new RenderAbortException();
			}
			Bitmap rebmp = BitmapUtils.cropEdge(bmp, 0, lastWidth);
			if (rebmp != null && !BitmapUtils.saveAsPng(rebmp, pngPath)) {
				throw new RenderAbortException();
			}

			frame.width = lastWidth;
			if (!frame.save(cahPath)) {
				throw new RenderAbortException();
			}
		}

		// A final notification follows the last page.
		notifyListener();
	}

	/**
	 * Exports the frames as PNG and .cah files. The last frame is saved with
	 * its stored width as the last bitmap length and its PNG is cropped with
	 * edge mode 1.
	 */
	@SneakyThrows
	private void writeFramesFlipped(SubtitleElement layoutRenderer) {
		// Identical to writeFramesPlain except for the crop edge mode used on the last page.
		String partitionDir = layoutRenderer.getPartitionDir();
		String outputDir = partitionDir + File.separator + "Bitmap";
		File dirObj = new File(outputDir);
		if (!dirObj.exists()) {
			dirObj.mkdirs();
		}
		int frameWidth = 0;
		BitmapPage page;
		EffectFrame frame;
		int i = 0;
		while (i < layout.getPageList().size() - 1) {
			notifyListener();
			page = layout.getPageList().get(i);
			String pngPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".png";
			String cahPath = partitionDir + File.separator + "Bitmap" + File.separator + i + ".cah";
			if (page.bitmaps.size() > 0) {
				frame = page.bitmaps.get(0);
				if (frame == null) {
					throw new RenderAbortException();
				}

				frameWidth = frame.width;
				Bitmap bmp = frame.toBitmap();
				if (bmp != null && !BitmapUtils.saveAsPng(bmp, pngPath)) {
					throw new RenderAbortException();
				}

				if (!frame.save(cahPath)) {
					throw new RenderAbortException();
				}
			}
			i++;
		}

		int lastIndex = layout.getPageList().size()-1;
		page = layout.getPageList().get(lastIndex);
		String pngPath = partitionDir + File.separator + "Bitmap" + File.separator + lastIndex + ".png";
		String cahPath = partitionDir + File.separator + "Bitmap" + File.separator + lastIndex + ".cah";
		if (page.bitmaps.size() > 0) {
			frame = page.bitmaps.get(0);
			if (frame == null) {
				throw new RenderAbortException();
			}

			int lastWidth = frame.width;
			layoutRenderer.getSubtitle().setLastBmpLength(lastWidth);
			frame.width = frameWidth;
			Bitmap bmp = frame.toBitmap();
			if (bmp == null) {
				throw new RenderAbortException();
			}
			// Edge mode 1 is used here, in the variant that applyTo picks for type 2 index 2, the
			// same case in which loadFrames uses loadFramesBlended.
			Bitmap rebmp = BitmapUtils.cropEdge(bmp, 1, lastWidth);
			if (rebmp != null && !BitmapUtils.saveAsPng(rebmp, pngPath)) {
				throw new RenderAbortException();
			}

			frame.width = lastWidth;
			if (!frame.save(cahPath)) {
				throw new RenderAbortException();
			}
		}

		notifyListener();
	}

	/**
	 * Writes the current layout's effects and frames back to the subtitle
	 * and its PNG and .cah files, together with the text settings.
	 */
	@SneakyThrows
	public int applyTo(SubtitleElement layoutRenderer){
		try {
			// Effects are written first so the subtitle's effect indices match the layout even if
			// a frame write aborts.
			saveEffects(layoutRenderer);
			// These tests match the ones in loadFrames, so each variant writes the last page in
			// the form that its loader merges back.
			if (layout.inSettings.effectType == 2 && layout.inSettings.effectIndex == 5
					&& layout.getPageList().size() > 1) {
				writeFramesPlain(layoutRenderer);
			} else if (layout.inSettings.effectType == 2 && layout.inSettings.effectIndex == 2
					&& layout.getPageList().size() > 1) {
				writeFramesFlipped(layoutRenderer);
			} else {
				// Generic path: lastBmpLength becomes the first page's frame width when there are
				// several pages, otherwise the subtitle width.
				super.saveBitmaps(layoutRenderer);
				frameWidth = layoutRenderer.getSubtitle().getWidth();
				if (layout.getPageList().size() > 1) {
					BitmapPage page = layout.getPageList().get(0);
					LinkedList<EffectFrame> frames = page.bitmaps;
					if (frames.size() > 0) {
						frameWidth = frames.get(0).width;
					}
				}
				layoutRenderer.getSubtitle().setLastBmpLength(frameWidth);
			}
			// A header text longer than 10 characters is converted with convertToRtf; a null or
			// empty result leaves the subtitle text unchanged, and a shorter header text falls
			// back to the parsed UTF-16 text.
			if (encodedText != null && encodedText.length() > 10) {
				String newText = convertToRtf(encodedText);
				if (newText != null && newText.length() > 0) {
					text = newText;
					layoutRenderer.getSubtitle().setText(text);
				}
			} else {
				layoutRenderer.getSubtitle().setText(text);
			}

			// 0 means no size was parsed, so 16 is used.
			if (fontSize == 0) {
				fontSize = 16;
			}
			layoutRenderer.getSubtitle().setLoopFlag(loopFlag);
			layoutRenderer.getSubtitle().setFontSize(fontSize);

			// The image count follows the layout's pages, so the next applyLayout works with the
			// same pageCount.
			layoutRenderer.getSubtitle().setImageNum(layout.getPageList().size());

			// formatVersion stays 0 when the block ended before the version field, and then the
			// subtitle keeps its own colors and font settings.
			if (formatVersion > 0) {
				layoutRenderer.getSubtitle().setPartitionColorRGB(partitionColor);
				layoutRenderer.getSubtitle().setFontColorRGB(fontColor);
				// Bold, italic and underline are only ever set to true here, never cleared; for
				// example fontStyle 0x00030105 sets bold and underline, position X 1 and FontT 3.
				if ((fontStyle & 0x01) == 0x01) {
					layoutRenderer.getSubtitle().setFontBold(true);
				}
				if ((fontStyle & 0x02) == 0x02) {
					layoutRenderer.getSubtitle().setFontItalic(true);
				}
				if ((fontStyle & 0x04) == 0x04) {
					layoutRenderer.getSubtitle().setFontUnderline(true);
				}
				layoutRenderer.getSubtitle().setFontPositionX((byte)((fontStyle >> 8) & 0xff));
				layoutRenderer.getSubtitle().setFontT((byte)((fontStyle >> 16) & 0xff));
				if (fontId != null && fontId.length() > 0) {
					layoutRenderer.getSubtitle().setFontID(fontId);
				}
				layoutRenderer.getSubtitle().setFontInterval(fontInterval);
				layoutRenderer.getSubtitle().setFontScaleY(fontScaleY);
			}

			// Stroke fields exist only from version 3; strokeFlag values other than 1 turn stroke
			// off.
			if (formatVersion >= 3) {
				layoutRenderer.getSubtitle().setStrokeFlag(false);
				if (strokeFlag == 1) {
					layoutRenderer.getSubtitle().setStrokeFlag(true);
				}
				layoutRenderer.getSubtitle().setStrokeValue((byte)(strokeValue & 0xff));
				layoutRenderer.getSubtitle().setStrokeColorRGB(strokeColor);
			}

			// The static color effect is cleared before the version check, so blocks older than
			// version 4 or with a flag other than 1 turn it off.
			layoutRenderer.getSubtitle().setColorEffectStatic(false);
			if (formatVersion >= 4) {
				if (colorEffectFlag == 1) {
					layoutRenderer.getSubtitle().setColorEffectStatic(true);
					layoutRenderer.getSubtitle().setColorEffectContent(colorEffectContent);
				}
			}

			// Word direction and horizontal text default to true and are cleared only when the
			// block is new enough and carries a 0 flag.
			layoutRenderer.getSubtitle().setWordDirection(true);
			if (formatVersion >= 5 && wordDirectionFlag == 0) {
				layoutRenderer.getSubtitle().setWordDirection(false);
			}

			layoutRenderer.getSubtitle().setIsHorizontalText(true);
			if (formatVersion >= 6 && horizontalFlag == 0) {
				layoutRenderer.getSubtitle().setIsHorizontalText(false);
			}
			notifyListener();
		} catch (RenderAbortException e) {
			throw e;
		} catch (AbortException e) {
			throw e;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Rebuilds the serialized bitmap-text metadata block.
	 *
	 * The block contains the base text and styling fields, followed by the
	 * version 6 extension fields.
	 */
	@Override
	protected byte[] buildIdBytes(PartitionRenderer layoutRenderer) {
		SubtitleElement subtitleLayoutRenderer = (SubtitleElement) layoutRenderer;
		byte[] result = null;
		ByteArrayOutputStream bout = null;
		try {
			// A single space is written as the header text; getDataFlag trims it to an empty
			// string, so applyTo takes the plain text path instead of convertToRtf.
			byte[] p1 = " ".getBytes("US-ASCII");
			// UTF-16 little-endian without a byte order mark; if getText throws here, the stream
			// has not been created yet and the method returns null.
			byte[] p2 = subtitleLayoutRenderer.getSubtitle().getText().getBytes("UnicodeLittleUnmarked");
			int p3  = subtitleLayoutRenderer.getSubtitle().getFontSize();
			byte[] p4 = subtitleLayoutRenderer.getSubtitle().getFontID().getBytes("UnicodeLittleUnmarked");

			// Only an initial capacity for the stream, which grows as needed.
			int total = 41+p1.length + p2.length + (20+p4.length) + 24;
			bout = new ByteArrayOutputStream(total);
			bout.write(super.buildIdBytes(layoutRenderer));
			bout.write(ByteUtil.intToBytes(p1.length));
			bout.write(p1);
			// Five ints follow: three zeros, fontScaleY and a zero, matching the five ints
			// getDataFlag reads, of which it keeps only the fourth.
			bout.write(ByteUtil.intToBytes(0));
			bout.write(ByteUtil.intToBytes(0));
			bout.write(ByteUtil.intToBytes(0));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getFontScaleY()));
			bout.write(ByteUtil.intToBytes(0));
			// getDataFlag reads the high nibble: 0x11 gives 1 and loop true, 0x21 gives 2 and loop
			// false.
			bout.write(subtitleLayoutRenderer.getSubtitle().getLoopFlag() ? 0x11 : 0x21);
			// Text byte length, then font size, then the text bytes, in the order getDataFlag
			// reads them.
			bout.write(ByteUtil.intToBytes(p2.length));
			bout.write(ByteUtil.intToBytes(p3));
			bout.write(p2);

			int flags = subtitleLayoutRenderer.getSubtitle().getFontBold() ? 0x01 : 0;
			flags |= subtitleLayoutRenderer.getSubtitle().getFontItalic() ? 0x02 : 0;
			flags |= subtitleLayoutRenderer.getSubtitle().getFontUnderline() ? 0x04 : 0;
			// Style bits 0 to 2, position X masked into bits 8 to 15, and FontT shifted to bit 16,
			// the layout applyTo decodes from fontStyle.
			flags |= (subtitleLayoutRenderer.getSubtitle().getFontPositionX() & 0xFF) << 8;
			flags |= subtitleLayoutRenderer.getSubtitle().getFontT() << 16;
			// Version 6 is always written, so a parser reads every optional field that follows.
			bout.write(ByteUtil.intToBytes(6));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getFontColorRGB()));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getPartitionColorRGB()));
			bout.write(ByteUtil.intToBytes(flags));
			bout.write(ByteUtil.intToBytes(p4.length));
			bout.write(p4);

			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getFontInterval()));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getStrokeFlag() ? 1 : 0));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getStrokeValue()));
			bout.write(ByteUtil.intToBytes(subtitleLayoutRenderer.getSubtitle().getStrokeColorRGB()));

			// Color effect: 1, the content's byte length and its bytes when static, otherwise two
			// zero ints; an empty content writes length 0 with no bytes.
			if (subtitleLayoutRenderer.getSubtitle().getColorEffectStatic()) {
				bout.write(ByteUtil.intToBytes(1));
				byte[] ceBytes = null;
				int ceLength = 0;
				if (!StringUtils.isEmpty(subtitleLayoutRenderer.getSubtitle().getColorEffectContent())) {
					ceBytes = subtitleLayoutRenderer.getSubtitle().getColorEffectContent().getBytes("UnicodeLittleUnmarked");
					if (ceBytes != null && ceBytes.length > 0) {
						ceLength = ceBytes.length;
					}
				}
				bout.write(ByteUtil.intToBytes(ceLength));
				if (ceLength > 0) {
					bout.write(ceBytes);
				}
			} else {
				bout.write(ByteUtil.intToBytes(0));
				bout.write(ByteUtil.intToBytes(0));
			}
			// Word direction and horizontal text follow as 1 or 0 ints, the fields gated by
			// versions 5 and 6 in getDataFlag.
			if (subtitleLayoutRenderer.getSubtitle().getWordDirection()) {
				bout.write(ByteUtil.intToBytes(1));
			} else {
				bout.write(ByteUtil.intToBytes(0));
			}
			if (subtitleLayoutRenderer.getSubtitle().getIsHorizontalText()) {
				bout.write(ByteUtil.intToBytes(1));
			} else {
				bout.write(ByteUtil.intToBytes(0));
			}
		} catch (Exception e) {
		}

		// After an exception during writing, the bytes written up to that point are still
		// returned.
		if (bout != null) {
			try {
				result = bout.toByteArray();
				bout.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Parses the bitmap-text metadata block and returns the number of bytes
	 * read up to the last completed field.
	 */
	@Override
	public int getDataFlag() {
		// Counts the bytes consumed, which becomes the return value.
		int offset = 0;
		// With no image data or a zero length, nothing is parsed and 0 is returned.
		if (this.imageData == null || this.dataLength == 0) {
			return offset;
		}
		ByteArrayInputStream baIn = null;
		DataReader dis = null;
		try {
			baIn = new ByteArrayInputStream(this.imageData, 0,
					this.dataLength);
			dis = new DataReader(baIn);

			// The first 8 bytes are skipped without being inspected.
			dis.read(new byte[8], 0, 8);
			offset += 8;
			int subtitleLen = dis.readInt();
			offset += 4;
			String dataStr = "";
			// The header text is read only when its length is positive and fits in the remaining
			// data; otherwise encodedText becomes empty.
			if (subtitleLen > 0 && subtitleLen <= this.dataLength - offset) {
				byte[] data = new byte[subtitleLen];
				dis.read(data, 0, data.length);
				offset += data.length;
				dataStr = new String(data, "US-ASCII");
			}
			encodedText = dataStr.trim();

			dis.readInt();
			dis.readInt();
			dis.readInt();
			this.fontScaleY = dis.readInt();
			dis.readInt();
			// Example: flag byte 0x21 shifts to 2, so bit 0 is clear, bit 1 is set and loopFlag
			// becomes false; a high nibble with neither bit keeps the current loopFlag.
			int content_config_1 = dis.readUnsignedByte();
			int direction = content_config_1 >> 4;

			if ((direction & 0x01) == 0x01) {
				this.loopFlag = true;
			} else if ((direction & 0x02) == 0x02) {
				this.loopFlag = false;
			}
			// five ints and one flag byte
			offset += 21;

			// fontlen here is the text's byte length; the font size follows it.
			int fontlen = dis.readInt();
			this.fontSize = dis.readInt();
			offset += 8;

			if (fontlen > 0 && fontlen <= this.dataLength - offset) {
				byte[] data = new byte[fontlen];
				dis.read(data, 0, data.length);
				offset += data.length;
				this.text = new String(data, "UnicodeLittleUnmarked");
			}

			// Each later field is read only while bytes remain, so a short block leaves the
			// remaining fields at their defaults.
			if ((offset < this.dataLength)) {
				this.formatVersion = dis.readInt();
				offset += 4;
			}

			if ((offset < this.dataLength)) {
				this.fontColor = dis.readInt();
				offset += 4;
			}

			if ((offset < this.dataLength)) {
				this.partitionColor = dis.readInt();
				offset += 4;
			}

			if ((offset < this.dataLength)) {
				this.fontStyle = dis.readInt();
				offset += 4;
			}

			if ((offset < this.dataLength)) {
				fontlen = dis.readInt();
				offset += 4;
				if (fontlen > 0 && (offset + fontlen <= this.dataLength)) {
					byte[] nameByte = new byte[fontlen];
					dis.read(nameByte, 0, nameByte.length);
					this.fontId = new String(nameByte, "UnicodeLittleUnmarked");
					offset += nameByte.length;
				}
			}

			// Fields added by later revisions are read only when formatVersion is high enough.
			if (this.formatVersion >= 2) {
				if (offset < this.dataLength) {
					this.fontInterval = dis.readInt();
					offset += 4;
				}
			}

			if (this.formatVersion >= 3) {
				if (offset < this.dataLength) {
					if (offset < this.dataLength) {
						this.strokeFlag = dis.readInt();
						offset += 4;
					}
					if (offset < this.dataLength) {
						this.strokeValue = dis.readInt();
						offset += 4;
					}
					if (offset < this.dataLength) {
						this.strokeColor = dis.readInt();
						offset += 4;
					}
				}
			}
			// Color effect fields are reset before parsing so a repeated parse never keeps earlier
			// content.
			this.colorEffectFlag = 0;
			this.colorEffectContent = "";
			if (this.formatVersion >= 4) {
				if (4 + offset <= this.dataLength) {
					this.colorEffectFlag = dis.readInt();
					offset += 4;
					// Flag 1 reads a length and UTF-16 content; an empty content or a length that
					// does not fit resets the flag to 0, while any other flag consumes the length
					// int and is normalized to 0.
					if (this.colorEffectFlag == 1) {
						if (4 + offset <= this.dataLength) {
							// len
							fontlen = dis.readInt();
							offset += 4;
							if (offset + fontlen <= this.dataLength && fontlen > 0) {
								byte[] nameByte = new byte[fontlen];
								dis.read(nameByte, 0, nameByte.length);
								this.colorEffectContent = new String(nameByte, "UnicodeLittleUnmarked");
								if (StringUtils.isEmpty(this.colorEffectContent)) {
									this.colorEffectFlag = 0;
								}

								offset += nameByte.length;
							} else {
								this.colorEffectFlag = 0;
							}
						}
					} else {
						if (4 + offset <= this.dataLength) {
							dis.readInt(); // len
							offset += 4;
							this.colorEffectFlag = 0;
						}
					}
				}
			}
			// Versions 5 and 6 each add one int flag, read only if four bytes remain.
			if (this.formatVersion >= 5) {
				if (4 + offset <= this.dataLength) {
					this.wordDirectionFlag = dis.readInt();
					offset += 4;
				} 
			}
			if (this.formatVersion >= 6) {
				if (4 + offset <= this.dataLength) {
					this.horizontalFlag = dis.readInt();
					offset += 4;
				} 
			}
		} catch (Exception e1) {
		}
		// Both streams are closed separately so a failure closing one still lets the other close.
		try {
			if (dis != null) {
				dis.close();
				dis = null;
			}
		} catch (Exception e2) {
		}
		try {
			if (baIn != null) {
				baIn.close();
				baIn = null;
			}
		} catch (Exception e2) {
		}
		return offset;
	}
}
