/*
 * Renders the image tiles of a count partition to PNG files, fits them into the cell, works out
 * where they sit, and can then flag the partition for re-creation in the database. The thread's
 * run() calls drawAll, which runs these steps in order: initPaints, the per-tile renderDigits or
 * renderText calls, one of the two layout passes, layoutPositions, the optional background step,
 * and the database update. Tiles pass between steps as files saved and reloaded by index: 0 is the
 * digit strip, 1 the unit, 2 the text, 3 the minimum and 4 the maximum. The paints and pads set in
 * initPaints, and the inherited cellHeight and cellWidth, are only valid once initPaints has run.
 * The inherited stopped flag is polled between steps, and finished is set on every exit.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.text.TextPaint;

import app.config.BitmapConfigs;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders the bitmap tiles for a count-based partition.
 *
 * <p>This thread produces the digit strip, the minimum/maximum value tiles, the unit tile and the
 * text tile of a {@link CountPartition}, pads and rotates them to fit the cell, and computes the
 * final x/y offsets of the content and text tiles.
 *
 * <p>Each rendering step checks the {@code stopped} flag so long-running work can be cancelled.
 */
public class WidgetRenderer extends CoolBackgroundThread {

	/**
	 * Each paint is built by initPaints and read by the render calls in drawAll. The min and max
	 * paints are only built for value types 1 and 2, and the unit and text paints only when that
	 * block is selected and has text, so otherwise they stay null.
	 */
	private TextPaint		contentPaint			= null;
	/**
	 * Each pad is extra bitmap width for italic glyphs, set to the font descent plus 2 when that
	 * block is italic. It stays 0 for upright text.
	 */
	private int				contentPad				= 0;
	private TextPaint		minPaint				= null;
	private int				minPad					= 0;
	private TextPaint		maxPaint				= null;
	private int				maxPad					= 0;
	private TextPaint		unitPaint				= null;
	private int				unitPad					= 0;
	private TextPaint		textPaint				= null;
	private int				textPad					= 0;

	/**
	 * The same object handed to the superclass, kept with its concrete type so the count-specific
	 * accessors and size fields can be reached.
	 */
	private CountPartition	settings				= null;

	public WidgetRenderer(CountPartition p) {
		super(p);
		this.settings = p;
	}

	/**
	 * Runs the complete rendering pipeline for the associated {@link CountPartition}.
	 *
	 * <p>Initializes the paints, renders all tiles, lays them out and, when requested, marks the
	 * owning program for re-creation inside a database transaction. If the work is stopped or fails,
	 * the {@code CoolBackground} directory is removed when background mode is enabled.
	 */
	private void drawAll() {
		// dbManager stays null unless flag bit 1 opens a transaction. The finally block uses that
		// null to decide whether to end and release it.
		DatabaseManager dbManager = null;
		// Becomes true only after every step has passed. It decides both whether the listener is
		// told and whether the background directory is kept.
		boolean completed = false;
		try {
			initPaints();
			if (stopped) {
				return;
			}
			boolean hasUnit = false;
			boolean hasText = false;
			// Flag bit 2 gates all tile rendering. When it is clear, hasUnit and hasText stay
			// false, so both layout passes skip their padding and rotation.
			if ((settings.getFlags() & 2) == 2) {
				// The content strip is always drawn with the full character set, so it has one
				// slot per symbol. renderDigits stores its slot size as the cached width and
				// height, which case 3 below reads.
				deleteImage("Bitmap", 0);
				renderDigits("0123456789.+-", contentPaint, Color.BLACK, contentPad, (byte) 0);
				if (stopped) {
					return;
				}
				// Min value type 1 uses digits in the min paint, and 2 uses text, with the min
				// text preferred over the min value. Type 3 uses a user image, and 4 uses digits
				// in a black copy of the content paint on red. Type 0 uses digits in the content
				// paint on black. Any other value leaves tile 3 as it was.
				switch (settings.getPartitionInfo().getMinValueType()) {
					case 1:
						deleteImage("Bitmap", 3);
						renderDigits(settings.getPartitionInfo().getMinValue().trim(), minPaint, Color.BLACK, minPad,
								(byte) 3);
						break;
					case 2:
						deleteImage("Bitmap", 3);
						if (StringUtils.isEmpty(settings.getPartitionInfo().getMinValueText().trim()))
							renderText(settings.getPartitionInfo().getMinValue().trim(), minPaint, minPad, (byte) 3);
						else
							renderText(settings.getPartitionInfo().getMinValueText().trim(), minPaint, minPad, (byte) 3);
						break;
					case 3:
						deleteImage("Bitmap", 3);
						// The user image is fitted to a strip as wide as the init value has digit
						// slots, at the cached slot height. For example, slot width 12 with init
						// value "000" gives 36 by the cached height.
						savePngFile(
								"Bitmap",
								BitmapUtils.fitInto(settings.loadUserBackground("Org", "3.png"), settings.getCachedWidth()
										* settings.getPartitionInfo().getInitValue().length(), settings.getCachedHeight(),
										0, 0), 3);
						break;
					case 4:
						deleteImage("Bitmap", 3);
						// The paint is copied so that setting it to black does not change
						// contentPaint, which tile 0 and case 0 still use.
						TextPaint digitPaint = new TextPaint(contentPaint);
						digitPaint.setColor(Color.BLACK);
						renderDigits(settings.getPartitionInfo().getMinValue().trim(), digitPaint, Color.RED, contentPad,
								(byte) 3);
						break;
					case 0:
						deleteImage("Bitmap", 3);
						renderDigits(settings.getPartitionInfo().getMinValue().trim(), contentPaint, Color.BLACK, contentPad,
								(byte) 3);
						break;
				}
				switch (settings.getPartitionInfo().getMaxValueType()) {
					case 1:
						deleteImage("Bitmap", 4);
						renderDigits(settings.getPartitionInfo().getMaxValue().trim(), maxPaint, Color.BLACK, maxPad,
								(byte) 4);
						break;
					case 2:
						deleteImage("Bitmap", 4);
						if (StringUtils.isEmpty(settings.getPartitionInfo().getMaxValueText().trim()))
							renderText(settings.getPartitionInfo().getMaxValue().trim(), maxPaint, maxPad, (byte) 4);
						else
							renderText(settings.getPartitionInfo().getMaxValueText().trim(), maxPaint, maxPad, (byte) 4);
						break;
					case 3:
						deleteImage("Bitmap", 4);
						// Unlike the min image, the max image is saved exactly as loaded, with no
						// fitting step.
						savePngFile("Bitmap", settings.loadUserBackground("Org", "4.PNG"), 4);
						break;
					case 4:
						deleteImage("Bitmap", 4);
						TextPaint digitPaint = new TextPaint(contentPaint);
						digitPaint.setColor(Color.BLACK);
						renderDigits(settings.getPartitionInfo().getMaxValue().trim(), digitPaint, Color.RED, contentPad,
								(byte) 4);
						break;
					case 0:
						deleteImage("Bitmap", 4);
						renderDigits(settings.getPartitionInfo().getMaxValue().trim(), contentPaint, Color.BLACK, contentPad,
								(byte) 4);
						break;
				}
				// A unit text that is whitespace only still deletes the old tile 1 but draws no
				// new one.
				if (settings.getPartitionInfo().getUnitSelect()) {
					if (!settings.getPartitionInfo().getUnitText().isEmpty()) {
						deleteImage("Bitmap", 1);
						if (!settings.getPartitionInfo().getUnitText().trim().isEmpty()) {
							renderText(settings.getPartitionInfo().getUnitText().trim(), unitPaint, unitPad, (byte) 1);
						}
						if (stopped) {
							return;
						}
					}
				}
				if (settings.getPartitionInfo().getTextSelect()) {
					if (!settings.getPartitionInfo().getTextValue().isEmpty()) {
						deleteImage("Bitmap", 2);
						if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
							renderText(settings.getPartitionInfo().getTextValue().trim(), textPaint, textPad, (byte) 2);
							// hasText is set only when a text tile was really drawn, so the
							// layouts never try to reload a missing tile 2.
							hasText = true;
						}
					}
				}
				// hasUnit is set whenever tiles were rendered, whether or not a unit was selected.
				// In the layouts it means the content tiles exist.
				hasUnit = true;
			}
			if (stopped) {
				return;
			}
			settings.updateSpaceWidth();
			if (stopped) {
				return;
			}
			// Single-row partitions pad every tile to settings.maxHeight. Multi-row ones pad to
			// the taller of content and unit and keep text on its own row.
			if (settings.getPartitionInfo().getSingleSelect()) {
				drawSingleLayout(hasUnit, hasText);
			} else {
				drawMultiLayout(hasUnit, hasText);
			}
			if (stopped) {
				return;
			}
			layoutPositions();
			if (stopped) {
				return;
			}
			// Flag 0x200 requests background preparation. The same bit in the finally block
			// decides whether CoolBackground is deleted after an incomplete run.
			if ((settings.getFlags() & 0x200) == 512) {
				prepareBackground();
			}
			if (stopped) {
				return;
			} else {
				// Flag bit 1 runs both re-create updates and the partition save inside one
				// transaction on the shared database.
				if ((settings.getFlags() & 1) == 1) {
					dbManager = DatabaseManager.getInstance();

					dbManager.init(settings.getContext());
					dbManager.beginTransaction();

					new DisplayDao(dbManager.getDatabase()).executeReCreateUpdate(new String[] {
							"1", settings.getPartitionInfo().getCompanyID(), settings.getPartitionInfo().getDisplayID() });
					// A stop here skips both setTransactionSuccessful and completed, so the
					// finally block ends the transaction without marking it successful.
					if (stopped) {
						return;
					}

					new PartitionDao(dbManager.getDatabase()).updateReCreateFlag(new String[] {
							"1", settings.getPartitionInfo().getCompanyID(), settings.getPartitionInfo().getDisplayID(),
							settings.getPartitionInfo().getProgramID(), settings.getPartitionInfo().getProgramID(), "0",
							settings.getPartitionInfo().getProgramID() });
					if (stopped) {
						return;
					}

					// The in-memory flag is set first so that updateInDatabase writes it through
					// the same transaction.
					settings.getPartitionInfo().setReCreate(true);
					settings.updateInDatabase(dbManager.getDatabase());
					if (stopped) {
						return;
					}
				}
				if (dbManager != null) {
					dbManager.setTransactionSuccessful();
				}
				completed = true;
			}
		} catch (Exception e) {
			// Failures are dropped; the cleanup below removes the background directory.
		} finally {
			// Runs on normal completion, on an early return and after an exception, so the
			// transaction is always closed once it has begun.
			if (dbManager != null) {
				dbManager.endTransaction();
				dbManager.release();
			}
			// An incomplete run, whether stopped or failed, removes the partly built background
			// directory.
			if (!completed && (settings.getFlags() & 0x200) == 512) {
				FileUtils.deleteRecursively(new File(settings.getPartitionDir() + File.separator
						+ "CoolBackground"));
			}
			if (completed && listener != null)
				listener.complete();
			// Every exit leaves the thread both stopped and finished, which also makes later stop
			// checks in shared code return at once.
			stopped = finished = true;
		}
	}

	/**
	 * Pads and rotates the rendered tiles for a partition that shows text and content on separate
	 * rows.
	 *
	 * <p>When a unit is shown, either the unit tile or the content, min and max tiles are padded to
	 * the common row height. All tiles are then rotated when an orientation is set, and changed tiles
	 * are saved again.
	 *
	 * @param hasUnit whether the content tiles were rendered
	 * @param hasText whether the text tile was rendered
	 */
	protected void drawMultiLayout(boolean hasUnit, boolean hasText) {
		Bitmap bitmap = null;
		Bitmap bitmapMin = null;
		Bitmap bitmapMax = null;
		Bitmap bitmapUnit = null;
		boolean updated = false;
		boolean updatedMin = false;
		boolean updatedMax = false;
		boolean updatedUnit = false;
		// In this pass the unit is handled whenever it is selected, even if its text was empty and
		// tile 1 was never drawn. The null checks on loaded files cover that case.
		boolean unitSelect = settings.getPartitionInfo().getUnitSelect();
		if (hasUnit) {
			// The common row height is the taller of content and unit. For example, content 20 and
			// unit 28 give 28.
			int unitLift = Math.max(settings.contentHeight, settings.unitHeight);
			if (unitSelect) {
				// When the unit is at least as tall, the content, min and max tiles are padded at
				// the top, so their bottoms sit on the row bottom at y = unitLift - height.
				// Content 20 in a 28 row is drawn at y = 8. Otherwise only the unit is padded, at
				// the bottom, because it is drawn at y = 0.
				if (settings.contentHeight <= settings.unitHeight) {
					bitmap = settings.loadFrameFile("Bitmap", 0);
					// A missing tile ends the whole pass. That skips rotation, the remaining saves
					// and the text tile.
					if (bitmap == null) {
						return;
					}
					Bitmap m = Bitmap.createBitmap(bitmap.getWidth(), unitLift, BitmapConfigs.DEFAULT_CONFIG);
					Canvas z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmap, 0, unitLift - bitmap.getHeight(), null);
					bitmap = m;
					updated = true;
					if (stopped) {
						return;
					}
					bitmapMin = settings.loadFrameFile("Bitmap", 3);
					if (bitmapMin == null) {
						return;
					}
					m = Bitmap.createBitmap(bitmapMin.getWidth(), unitLift, BitmapConfigs.DEFAULT_CONFIG);
					z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmapMin, 0, unitLift - bitmapMin.getHeight(), null);
					bitmapMin = m;
					updatedMin = true;
					if (stopped) {
						return;
					}
					bitmapMax = settings.loadFrameFile("Bitmap", 4);
					if (bitmapMax == null) {
						return;
					}
					m = Bitmap.createBitmap(bitmapMax.getWidth(), unitLift, BitmapConfigs.DEFAULT_CONFIG);
					z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmapMax, 0, unitLift - bitmapMax.getHeight(), null);
					bitmapMax = m;
					updatedMax = true;
					if (stopped) {
						return;
					}
				} else {
					bitmapUnit = settings.loadFrameFile("Bitmap", 1);
					if (bitmapUnit == null) {
						return;
					}
					Bitmap m = Bitmap.createBitmap(bitmapUnit.getWidth(), unitLift, BitmapConfigs.DEFAULT_CONFIG);
					Canvas z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmapUnit, 0, 0, null);
					bitmapUnit = m;
					updatedUnit = true;
					if (stopped) {
						return;
					}
				}
			}
			// Any tile not already padded is loaded here so that every tile gets the same
			// rotation. The digit strip goes through applyStripMode with its character set,
			// keeping the per-symbol slots apart, while the other tiles are rotated whole.
			if (settings.getPartitionInfo().getOrientationT() != 0) {
				if (bitmap == null) {
					bitmap = settings.loadFrameFile("Bitmap", 0);
				}
				if (bitmapMin == null) {
					bitmapMin = settings.loadFrameFile("Bitmap", 3);
				}
				if (bitmapMax == null) {
					bitmapMax = settings.loadFrameFile("Bitmap", 4);
				}
				if (bitmapUnit == null && unitSelect) {
					bitmapUnit = settings.loadFrameFile("Bitmap", 1);
				}
				bitmap = super.applyStripMode(settings.getPartitionInfo().getOrientationT(), bitmap, "0123456789.+-");
				bitmapMin = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmapMin);
				bitmapMax = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmapMax);
				bitmapUnit = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmapUnit);
				// After a rotation every in-memory tile differs from its file, so all are marked
				// for saving.
				updated = updatedMin = updatedMax = updatedUnit = true;
			}
			if (updated) {
				savePngFile("Bitmap", bitmap, 0);
			}
			if (updatedMin) {
				savePngFile("Bitmap", bitmapMin, 3);
			}
			if (updatedMax) {
				savePngFile("Bitmap", bitmapMax, 4);
			}
			if (updatedUnit && unitSelect) {
				savePngFile("Bitmap", bitmapUnit, 1);
			}
		}
		// The text tile is rotated and saved again whenever it exists, with the orientation value
		// passed through as it stands, including 0.
		if (hasText) {
			bitmap = settings.loadFrameFile("Bitmap", 2);
			if (bitmap != null) {
				bitmap = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmap);
				savePngFile("Bitmap", bitmap, 2);
			}
		}
	}

	/**
	 * Pads and rotates the rendered tiles for a partition that shows everything on a single row.
	 *
	 * <p>Tiles lower than the row height are padded at the top, all tiles are rotated when an
	 * orientation is set, and changed tiles are saved again.
	 *
	 * @param hasUnit whether the content tiles were rendered
	 * @param hasText whether the text tile was rendered
	 */
	protected void drawSingleLayout(boolean hasUnit, boolean hasText) {
		Bitmap bitmap = null;
		boolean updated = false;
		// Every tile in a single-row layout is padded at the top to this height, so bottoms line
		// up along the row.
		int maxLift = settings.maxHeight;
		if (hasUnit) {
			bitmap = settings.loadFrameFile("Bitmap", 0);
			if (bitmap != null) {
				// Only shorter tiles are redrawn. A tile already at full height is saved again
				// only if a rotation follows.
				if (bitmap.getHeight() < maxLift) {
					Bitmap m = Bitmap.createBitmap(bitmap.getWidth(), maxLift, BitmapConfigs.DEFAULT_CONFIG);
					Canvas z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmap, 0, maxLift - bitmap.getHeight(), null);
					bitmap = m;
					updated = true;
				}
			}
			if (settings.getPartitionInfo().getOrientationT() != 0) {
				bitmap = super.applyStripMode(settings.getPartitionInfo().getOrientationT(), bitmap, "0123456789.+-");
				updated = true;
			}
			if (updated) {
				savePngFile("Bitmap", bitmap, 0);
			}
			if (stopped) {
				return;
			}
			// Min and max take the same top padding and rotation as the strip, through the shared
			// helper.
			drawScaledBitmap((byte) 3);
			drawScaledBitmap((byte) 4);
			bitmap = settings.loadFrameFile("Bitmap", 1);
			updated = false;
			if (bitmap != null) {
				if (bitmap.getHeight() < maxLift) {
					// a unit no taller than the content is aligned to the content's top
					int top;
					// For example, with maxLift 30, content 24 and unit 10, top is 6, so the unit
					// fills rows 6 to 16 while the content fills 6 to 30. A unit of 28 is
					// bottom-aligned instead, at top 2.
					if (bitmap.getHeight() <= settings.contentHeight) {
						top = maxLift - settings.contentHeight;
					} else {
						top = maxLift - bitmap.getHeight();
					}
					Bitmap m = Bitmap.createBitmap(bitmap.getWidth(), maxLift, BitmapConfigs.DEFAULT_CONFIG);
					Canvas z = new Canvas(m);
					z.drawColor(Color.BLACK);
					z.drawBitmap(bitmap, 0, top, null);
					bitmap = m;
					updated = true;
				}
			}
			if (settings.getPartitionInfo().getOrientationT() != 0) {
				bitmap = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmap);
				updated = true;
			}
			if (updated) {
				savePngFile("Bitmap", bitmap, 1);
			}
		}
		if (stopped) {
			return;
		}
		if (hasText) {
			// Text is padded to the same row height as the other tiles, so a single-row layout
			// shares one baseline band.
			drawScaledBitmap((byte) 2);
		}
	}

	/**
	 * Computes the x/y offsets of the content and text tiles inside the cell and stores them in the
	 * partition info, taking the orientation into account.
	 */
	protected void layoutPositions() {
		// The starting point comes from the partition's X and Y. Every offset below is built on
		// top of it.
		Point p = settings.getCenteredPoint(settings.getPartitionInfo().getX(), settings.getPartitionInfo().getY(), 1);
		int nX = p.x;
		int nY = p.y;
		// All four offsets are cleared first, so a hidden text block never keeps an offset from an
		// earlier layout.
		settings.getPartitionInfo().setTextX(0);
		settings.getPartitionInfo().setTextY(0);
		settings.getPartitionInfo().setContentX(0);
		settings.getPartitionInfo().setContentY(0);
		if (settings.getPartitionInfo().getSingleSelect()) {
			// Spare height is split so the row sits near the middle. For example, a cell of 40
			// with a row of 30 moves the row down by about 5.
			if (cellHeight > settings.maxHeight) {
				nY += (int) Math.ceil((cellHeight - settings.maxHeight) / 2);
			}
			settings.getPartitionInfo().setTextX(nX);
			settings.getPartitionInfo().setTextY(nY);
			settings.getPartitionInfo().setContentX(nX);
			settings.getPartitionInfo().setContentY(nY);
		} else {
			// Here unitLift holds the text row's height when text is shown. components counts the
			// rows: 1 for content only, 2 with text above it.
			int unitLift = 0;
			int components = 1;
			if (settings.getPartitionInfo().getTextSelect()) {
				if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
					unitLift = settings.textHeight;
					components++;
				}
			}
			int unitLift_Temp = unitLift + Math.max(settings.contentHeight, settings.unitHeight);
			if (cellHeight > unitLift_Temp) {
				int componentSpacing = 0;
				if (components == 2) {
					// With two rows all spare height becomes the gap, so the extra centering term
					// is 0: text touches the top and content the bottom. For example, cell 60,
					// text 12 and row 28 leave 20 spare, giving text at nY and content at nY + 32.
					componentSpacing = (int) Math.floor((cellHeight - unitLift_Temp) / (components - 1));
					nY += (int) Math.floor((cellHeight - unitLift_Temp - (components - 1)
							* componentSpacing) / 2);
				} else {
					// A single row is centered in the spare height instead.
					nY += (int) Math.ceil((cellHeight - unitLift_Temp) / 2);
				}
				if (settings.getPartitionInfo().getTextSelect()) {
					if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
						settings.getPartitionInfo().setTextY(nY);
						nY += settings.textHeight + componentSpacing;
					}
				}
				settings.getPartitionInfo().setContentY(nY);
			} else {
				if (settings.getPartitionInfo().getTextSelect()) {
					if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
						settings.getPartitionInfo().setTextY(nY);
						nY += settings.textHeight;
					}
				}
				settings.getPartitionInfo().setContentY(nY);
			}
		}
		// In single-row layouts, orientations 1 and 3 swap the axes: the vertical offset becomes x
		// and nX becomes y. Other orientations keep the offsets as computed.
		if (settings.getPartitionInfo().getSingleSelect()) {
			switch (settings.getPartitionInfo().getOrientationT()) {
				case 1:
				case 3:
					settings.getPartitionInfo().setContentX(settings.getPartitionInfo().getContentY());
					settings.getPartitionInfo().setContentY(nX);
					if (settings.getPartitionInfo().getTextSelect()) {
						if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
							settings.getPartitionInfo().setTextX(settings.getPartitionInfo().getTextY());
							settings.getPartitionInfo().setTextY(nX);
						}
					}
					break;
			}
		} else {
			switch (settings.getPartitionInfo().getOrientationT()) {
				// The rows are laid along x in reverse order. Content takes the text row's offset,
				// and text takes the content offset plus the row-height difference. With text Y 0,
				// content Y 32, row 28 and text 12, content X is 0 and text X is 48.
				case 1:
					if (settings.getPartitionInfo().getTextSelect()) {
						if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
							int temp = Math.max(settings.contentHeight, settings.unitHeight)
									- settings.textHeight;
							settings.getPartitionInfo().setContentX(settings.getPartitionInfo().getTextY());
							settings.getPartitionInfo().setTextX(settings.getPartitionInfo().getContentY() + temp);
						} else {
							settings.getPartitionInfo().setContentX(settings.getPartitionInfo().getContentY());
							settings.getPartitionInfo().setTextX(0);
						}
					} else {
						settings.getPartitionInfo().setContentX(settings.getPartitionInfo().getContentY());
						settings.getPartitionInfo().setTextX(0);
					}
					settings.getPartitionInfo().setTextY(0);
					settings.getPartitionInfo().setContentY(0);
					break;
				// Here the rows stay vertical but swap places, using the same height difference,
				// and both x offsets are zeroed.
				case 2:
					if (settings.getPartitionInfo().getTextSelect()) {
						if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
							int temp = Math.max(settings.contentHeight, settings.unitHeight)
									- settings.textHeight;
							int oldY = settings.getPartitionInfo().getTextY();
							settings.getPartitionInfo().setTextY(settings.getPartitionInfo().getContentY() + temp);
							settings.getPartitionInfo().setContentY(oldY);
						}
					}
					settings.getPartitionInfo().setTextX(0);
					settings.getPartitionInfo().setContentX(0);
					break;
				// Rows keep their order and move from y to x unchanged, and both y offsets are
				// cleared.
				case 3:
					settings.getPartitionInfo().setContentX(settings.getPartitionInfo().getContentY());
					if (settings.getPartitionInfo().getTextSelect()) {
						if (!settings.getPartitionInfo().getTextValue().trim().isEmpty()) {
							settings.getPartitionInfo().setTextX(settings.getPartitionInfo().getTextY());
						}
					}
					settings.getPartitionInfo().setTextY(0);
					settings.getPartitionInfo().setContentY(0);
					break;
			}
		}
	}

	/**
	 * Renders {@code digits} into a single strip with one fixed-width slot per character and saves it.
	 *
	 * <p>Every glyph of "0123456789.+-" is rasterized and cropped first; the widest and tallest glyph
	 * define the slot size, which is stored as the cached width and height of the partition.
	 * Characters outside that set leave their slot empty.
	 *
	 * @param digits     the characters to render
	 * @param paint      the paint used for the glyphs
	 * @param paintColor background color of the glyphs and the strip
	 * @param extraWidth extra width added to each glyph bitmap
	 * @param fileSuffix index under which the strip is saved
	 */
	protected void renderDigits(String digits, TextPaint paint, int paintColor, int extraWidth,
			byte fileSuffix) {
		ArrayList<Bitmap> glyphs = new ArrayList<>();
		int glyphWidth = 0;
		int glyphHeight = 0;
		// The 13 symbols are each drawn on the background colour at measured width plus
		// extraWidth, with the baseline at |ascent|, and then cropped. The largest cropped width
		// and height become the slot size shared by every character.
		for (int a = 0; a < 13; a++) {
			if (stopped)
				return;
			String character = "0123456789.+-".substring(a, a + 1);
			int height = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
			Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(character)) + extraWidth,
					height, BitmapConfigs.DEFAULT_CONFIG);
			Canvas z = new Canvas(bitmap);
			z.drawColor(paintColor);
			z.drawText(character, 0,
					Math.abs(paint.getFontMetrics().ascent), paint);
			bitmap = BitmapUtils.cropBorders(bitmap);
			glyphWidth = Math.max(bitmap.getWidth(), glyphWidth);
			glyphHeight = Math.max(bitmap.getHeight(), glyphHeight);
			glyphs.add(bitmap);
		}
		if (stopped)
			return;
		// The strip has one slot per input character. For example, "12.5" with slot width 14 gives
		// a 56-pixel strip. An empty string asks for zero width, which Bitmap.createBitmap rejects
		// with an exception that drawAll catches.
		Bitmap stripBitmap = Bitmap.createBitmap(digits.length() * glyphWidth, glyphHeight,
				BitmapConfigs.DEFAULT_CONFIG);
		Canvas canvas = new Canvas(stripBitmap);
		canvas.drawColor(paintColor);
		for (int a = 0; a < digits.length(); a++) {
			if (stopped)
				return;
			String symbol = digits.substring(a, a + 1);
			// Characters outside the set give index -1 and leave their slot filled with the
			// background colour.
			int src = "0123456789.+-".indexOf(symbol);
			if (src >= 0) {
				Bitmap glyphBitmap = glyphs.get(src);
				// Index 10 is the decimal point. It is placed 3 pixels above the slot bottom
				// instead of being centered vertically.
				if (src != 10) {
					canvas.drawBitmap(glyphBitmap,
							(a * glyphWidth) + ((glyphWidth - glyphBitmap.getWidth()) / 2),
							(glyphHeight - glyphBitmap.getHeight()) / 2, null);
				} else {
					// the decimal point sits near the baseline
					canvas.drawBitmap(glyphBitmap,
							(a * glyphWidth) + ((glyphWidth - glyphBitmap.getWidth()) / 2), glyphHeight
									- (3 + glyphBitmap.getHeight()), null);
				}
			}
		}
		if (stopped)
			return;
		savePngFile("Bitmap", stripBitmap, fileSuffix);
		// Each call replaces the cached slot size. After drawAll, the last strip rendered, whether
		// content, min or max, defines it for later steps.
		settings.setCachedWidth(glyphWidth);
		settings.setCachedHeight(glyphHeight);
	}

	/**
	 * Renders a single text tile on a black background, crops it and saves it.
	 *
	 * @param text       string to render
	 * @param paint      paint used to render the text
	 * @param extraWidth extra width added to the measured text width
	 * @param fileSuffix index under which the tile is saved
	 */
	protected void renderText(String text, TextPaint paint, int extraWidth, byte fileSuffix) {
		int height = (int) Math.ceil(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + extraWidth, height,
				BitmapConfigs.DEFAULT_CONFIG);
		Canvas canvas = new Canvas(bitmap);
		// The background is always black, whatever the paint. extraWidth leaves room on the right
		// for italic overhang before cropping.
		canvas.drawColor(Color.BLACK);
		canvas.drawText(text, 0, Math.abs(paint.getFontMetrics().ascent),
				paint);
		// A stop before cropping or saving leaves any existing tile file untouched.
		if (stopped)
			return;
		bitmap = BitmapUtils.cropBorders(bitmap);
		if (stopped)
			return;
		savePngFile("Bitmap", bitmap, fileSuffix);
	}

	/**
	 * Initializes the text paints for the content, min, max, unit and text blocks from the partition
	 * info and computes the cell height and width.
	 *
	 * <p>Italic text is skewed and gets extra width derived from the font descent.
	 */
	protected void initPaints() {
		if (stopped)
			return;
		contentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		contentPaint.setAntiAlias(false);
		contentPaint.setDither(true);
		contentPaint.setStyle(Style.FILL);
		contentPaint.setColor(settings.getPartitionInfo().getContentFontColorRGB());
		contentPaint.setTypeface(settings.getContentTypeface());
		// Content, min and max sizes have a floor of 9. Unit and text sizes are applied as stored.
		if (settings.getPartitionInfo().getContentFontSize() < 9) {
			contentPaint.setTextSize(9);
		} else {
			contentPaint.setTextSize(settings.getPartitionInfo().getContentFontSize());
		}
		contentPaint.setFakeBoldText(settings.getPartitionInfo().getContentFontBold());
		contentPaint.setUnderlineText(settings.getPartitionInfo().getContentFontUnderline());
		// A skew of -0.5 leans glyphs to the right, past the measured width, so the pad adds the
		// descent plus 2. A descent of 5 gives 7 extra pixels.
		if (settings.getPartitionInfo().getContentFontItalic()) {
			contentPaint.setTextSkewX(-0.5f);
			contentPad = (int) Math.abs(contentPaint.getFontMetrics().descent) + 2;
		} else {
			contentPaint.setTextSkewX(0.0f);
		}
		// Only types 1 and 2 draw with a min-specific paint. Types 0 and 4 reuse contentPaint, and
		// type 3 draws no text.
		if ((settings.getPartitionInfo().getMinValueType() == 1) || (settings.getPartitionInfo().getMinValueType() == 2)) {
			minPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			minPaint.setAntiAlias(false);
			minPaint.setDither(true);
			minPaint.setStyle(Style.FILL);
			minPaint.setColor(settings.getPartitionInfo().getMinValueFontColorRGB());
			minPaint.setTypeface(settings.getMinTypeface());
			if (settings.getPartitionInfo().getMinValueFontSize() < 9) {
				minPaint.setTextSize(9);
			} else {
				minPaint.setTextSize(settings.getPartitionInfo().getMinValueFontSize());
			}
			minPaint.setFakeBoldText(settings.getPartitionInfo().getMinValueFontBold());
			minPaint.setUnderlineText(settings.getPartitionInfo().getMinValueFontUnderline());
			if (settings.getPartitionInfo().getMinValueFontItalic()) {
				minPaint.setTextSkewX(-0.5f);
				minPad = (int) Math.abs(minPaint.getFontMetrics().descent) + 2;
			} else {
				minPaint.setTextSkewX(0.0f);
			}
		}
		if ((settings.getPartitionInfo().getMaxValueType() == 1) || (settings.getPartitionInfo().getMaxValueType() == 2)) {
			maxPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			maxPaint.setAntiAlias(false);
			maxPaint.setDither(true);
			maxPaint.setStyle(Style.FILL);
			maxPaint.setColor(settings.getPartitionInfo().getMaxValueFontColorRGB());
			maxPaint.setTypeface(settings.getMaxTypeface());
			if (settings.getPartitionInfo().getMaxValueFontSize() < 9) {
				maxPaint.setTextSize(9);
			} else {
				maxPaint.setTextSize(settings.getPartitionInfo().getMaxValueFontSize());
			}
			maxPaint.setFakeBoldText(settings.getPartitionInfo().getMaxValueFontBold());
			maxPaint.setUnderlineText(settings.getPartitionInfo().getMaxValueFontUnderline());
			if (settings.getPartitionInfo().getMaxValueFontItalic()) {
				maxPaint.setTextSkewX(-0.5f);
				maxPad = (int) Math.abs(maxPaint.getFontMetrics().descent) + 2;
			} else {
				maxPaint.setTextSkewX(0.0f);
			}
		}
		if ((settings.getPartitionInfo().getUnitSelect())) {
			if (!StringUtils.isEmpty(settings.getPartitionInfo().getUnitText())) {
				unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				unitPaint.setAntiAlias(false);
				unitPaint.setDither(true);
				unitPaint.setStyle(Style.FILL);
				unitPaint.setColor(settings.getPartitionInfo().getUnitFontColorRGB());
				unitPaint.setTypeface(settings.getUnitTypeface());
				unitPaint.setTextSize(settings.getPartitionInfo().getUnitFontSize());
				unitPaint.setFakeBoldText(settings.getPartitionInfo().getUnitFontBold());
				unitPaint.setUnderlineText(settings.getPartitionInfo().getUnitFontUnderline());
				if (settings.getPartitionInfo().getUnitFontItalic()) {
					unitPaint.setTextSkewX(-0.5f);
					unitPad = (int) Math.abs(unitPaint.getFontMetrics().descent) + 2;
				} else {
					unitPaint.setTextSkewX(0.0f);
				}
			}
		}
		if ((settings.getPartitionInfo().getTextSelect())) {
			if (!StringUtils.isEmpty(settings.getPartitionInfo().getTextValue())) {
				textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				textPaint.setAntiAlias(false);
				textPaint.setDither(true);
				textPaint.setStyle(Style.FILL);
				textPaint.setColor(settings.getPartitionInfo().getTextFontColorRGB());
				textPaint.setTypeface(settings.getTextTypeface());
				textPaint.setTextSize(settings.getPartitionInfo().getTextFontSize());
				textPaint.setFakeBoldText(settings.getPartitionInfo().getTextFontBold());
				textPaint.setUnderlineText(settings.getPartitionInfo().getTextFontUnderline());
				if (settings.getPartitionInfo().getTextFontItalic()) {
					textPaint.setTextSkewX(-0.5f);
					textPad = (int) Math.abs(textPaint.getFontMetrics().descent) + 2;
				} else {
					textPaint.setTextSkewX(0.0f);
				}
			}
		}
		// The cell size depends on the orientation and is stored in inherited fields that
		// layoutPositions later reads.
		cellHeight = settings.getInnerHeightUnits(settings.getPartitionInfo().getOrientationT(), 1);
		cellWidth = settings.getInnerWidthUnits(settings.getPartitionInfo().getOrientationT(), 1);
	}

	/**
	 * Pads the tile with the given index to the row height, rotates it when an orientation is set
	 * and saves it if it changed.
	 */
	private void drawScaledBitmap(byte type) {
		if (stopped)
			return;
		boolean updated = false;
		int maxLift = settings.maxHeight;
		// A missing tile file is skipped and nothing is saved, so that tile simply keeps no image.
		Bitmap bitmap = settings.loadFrameFile("Bitmap", type);
		if (bitmap != null) {
			// Like the strip, shorter tiles are drawn at maxLift - height on black, aligning their
			// bottoms with the row.
			if (bitmap.getHeight() < maxLift) {
				Bitmap m = Bitmap.createBitmap(bitmap.getWidth(), maxLift, BitmapConfigs.DEFAULT_CONFIG);
				Canvas z = new Canvas(m);
				z.drawColor(Color.BLACK);
				z.drawBitmap(bitmap, 0, maxLift - bitmap.getHeight(), null);
				bitmap = m;
				updated = true;
			}
		}
		if (bitmap != null) {
			if (settings.getPartitionInfo().getOrientationT() != 0) {
				bitmap = settings.rotateBitmap(settings.getPartitionInfo().getOrientationT(), bitmap);
				updated = true;
			}
		}
		// The file is rewritten only after padding or rotation, which avoids needless writes for
		// full-height, unrotated tiles.
		if (updated) {
			savePngFile("Bitmap", bitmap, type);
		}
	}

	@Override
	public void run() {
		drawAll();
	}
}
