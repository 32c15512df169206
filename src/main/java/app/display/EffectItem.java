/*
 * Base for effect renderers built on PartitionRenderer: it keeps the EffectModel it was built
 * with, plus a font and a typeface that subclasses and callers can read or replace. Two table
 * methods turn an orientation code into another code for a rotation step of 1, 2 or 3, and for
 * every listed code rotateOrientationRight undoes rotateOrientationLeft with the same step.
 * drawBitmap2 uses the effect's orientation to rotate a stored bitmap frame and its screen
 * position. It then shifts the frame past the border when the effect has one, and either draws it
 * as it is or first combines it with a colour-effect frame.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.util.BitmapUtils;

import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.FontModel;

/**
 * The EffectModel is handed to the PartitionRenderer constructor and also kept in this class's own
 * field. drawBitmap2 reads the orientation, border and colour-effect settings from it.
 */
public abstract class EffectItem extends PartitionRenderer {

	/**
	 * Private, so subclasses reach it only through getEffect().
	 */
	private EffectModel effect;
	/**
	 * Protected so subclasses can assign it directly; it stays null until something sets it, so
	 * readers must allow for null.
	 */
	protected FontModel font;
	/**
	 * Starts as Typeface.DEFAULT, so getTypeface() is non-null unless setTypeface is given null.
	 */
	private Typeface typeface;

	public EffectItem(Context pContext, EffectModel pEffect) {
		super(pContext, pEffect);
		this.effect = null;
		this.font = null;
		this.typeface = Typeface.DEFAULT;
		this.effect = pEffect;
	}

	// Maps an orientation to its counterpart for the given rotation (1-3);
	// any other rotation leaves the orientation unchanged.
	public byte rotateOrientationLeft(byte pRotation, byte pOrientation) {
		// Starts as the input, so every path that assigns nothing returns the orientation
		// unchanged.
		byte orientation = pOrientation;

		// Rotation 0 returns at once; any other value outside 1-3 also ends unchanged, through the
		// fall-through described at the switch.
		if (pRotation == 0)
			return pOrientation;
		// The inner switches have no default and most outer cases have no trailing break. A
		// rotation outside 1-3 therefore falls from one case into the next without assigning,
		// until it reaches a case that breaks (10, 16 or the pair cases) or the switch ends. Keep
		// this in mind before reordering cases or adding a default.
		mapping: switch (pOrientation) {
		// Code 18 and every code not listed come back unchanged for all rotations.
		case 18:
		default:
			break;
		// Codes 2-5 form a cycle under rotation 1: 2 to 5, 5 to 3, 3 to 4, 4 to 2. Rotation 2
		// applies that step twice and rotation 3 three times. For example, 2 with rotation 1 gives
		// 5, and 5 with rotation 1 gives 3, the same as 2 with rotation 2.
		case 2:
			switch (pRotation) {
			case 1:
				orientation = 5;
				break mapping;
			case 2:
				orientation = 3;
				break mapping;
			case 3:
				orientation = 4;
				break mapping;
			}
		case 3:
			switch (pRotation) {
			case 1:
				orientation = 4;
				break mapping;
			case 2:
				orientation = 2;
				break mapping;
			case 3:
				orientation = 5;
				break mapping;
			}
		case 4:
			switch (pRotation) {
			case 1:
				orientation = 2;
				break mapping;
			case 2:
				orientation = 5;
				break mapping;
			case 3:
				orientation = 3;
				break mapping;
			}
		case 5:
			switch (pRotation) {
			case 1:
				orientation = 3;
				break mapping;
			case 2:
				orientation = 4;
				break mapping;
			case 3:
				orientation = 2;
				break mapping;
			}
		// Codes 6-9 follow the same pattern with the rotation-1 cycle 6, 9, 7, 8; rotation 2 swaps
		// 6 with 7 and 8 with 9.
		case 6:
			switch (pRotation) {
			case 1:
				orientation = 9;
				break mapping;
			case 2:
				orientation = 7;
				break mapping;
			case 3:
				orientation = 8;
				break mapping;
			}
		case 7:
			switch (pRotation) {
			case 1:
				orientation = 8;
				break mapping;
			case 2:
				orientation = 6;
				break mapping;
			case 3:
				orientation = 9;
				break mapping;
			}
		case 8:
			switch (pRotation) {
			case 1:
				orientation = 6;
				break mapping;
			case 2:
				orientation = 9;
				break mapping;
			case 3:
				orientation = 7;
				break mapping;
			}
		case 9:
			switch (pRotation) {
			case 1:
				orientation = 7;
				break mapping;
			case 2:
				orientation = 8;
				break mapping;
			case 3:
				orientation = 6;
				break mapping;
			}
		// Pairs such as 10 and 11 swap for rotation 1 or 3 and are left unchanged for rotation 2.
		case 10:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 11;
			break;
		case 11:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 10;
			break;
		// Codes 12-15 cycle as 12, 15, 13, 14 under rotation 1, and rotation 2 swaps 12 with 13
		// and 14 with 15.
		case 12:
			switch (pRotation) {
			case 1:
				orientation = 15;
				break mapping;
			case 2:
				orientation = 13;
				break mapping;
			case 3:
				orientation = 14;
				break mapping;
			}
		case 13:
			switch (pRotation) {
			case 1:
				orientation = 14;
				break mapping;
			case 2:
				orientation = 12;
				break mapping;
			case 3:
				orientation = 15;
				break mapping;
			}
		case 14:
			switch (pRotation) {
			case 1:
				orientation = 12;
				break mapping;
			case 2:
				orientation = 15;
				break mapping;
			case 3:
				orientation = 13;
				break mapping;
			}
		case 15:
			switch (pRotation) {
			case 1:
				orientation = 13;
				break mapping;
			case 2:
				orientation = 14;
				break mapping;
			case 3:
				orientation = 12;
				break mapping;
			}
		case 16:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 17;
			break;
		case 17:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 16;
			break;
		// Both branches give the same result, so rotation 1 and rotation 3 each turn 19 into 21
		// and 21 into 19, and likewise 20 with 22 and 23 with 24; rotation 2 changes nothing.
		case 19:
			if (pRotation == 1)
				orientation = 21;
			else if (pRotation == 3)
				orientation = 21;
			break;
		case 21:
			if (pRotation == 1)
				orientation = 19;
			else if (pRotation == 3)
				orientation = 19;
			break;
		case 23:
			if (pRotation == 1)
				orientation = 24;
			else if (pRotation == 3)
				orientation = 24;
			break;
		case 24:
			if (pRotation == 1)
				orientation = 23;
			else if (pRotation == 3)
				orientation = 23;
			break;
		case 20:
			if (pRotation == 1)
				orientation = 22;
			else if (pRotation == 3)
				orientation = 22;
			break;
		case 22:
			if (pRotation == 1)
				orientation = 20;
			else if (pRotation == 3)
				orientation = 20;
			break;
		// This group is listed in the order 25, 28, 27, 26, while its rotation-1 cycle is 25, 28,
		// 26, 27; rotation 2 swaps 25 with 26 and 27 with 28.
		case 25:
			switch (pRotation) {
			case 1:
				orientation = 28;
				break mapping;
			case 2:
				orientation = 26;
				break mapping;
			case 3:
				orientation = 27;
				break mapping;
			}
		case 28:
			switch (pRotation) {
			case 1:
				orientation = 26;
				break mapping;
			case 2:
				orientation = 27;
				break mapping;
			case 3:
				orientation = 25;
				break mapping;
			}
		case 27:
			switch (pRotation) {
			case 1:
				orientation = 25;
				break mapping;
			case 2:
				orientation = 28;
				break mapping;
			case 3:
				orientation = 26;
				break mapping;
			}
		case 26:
			switch (pRotation) {
			case 1:
				orientation = 27;
				break mapping;
			case 2:
				orientation = 25;
				break mapping;
			case 3:
				orientation = 28;
				break mapping;
			}
		// Codes 29-32 repeat the 25-28 pattern shifted by four: rotation 1 takes 29 to 32, 32 to
		// 30, 30 to 31 and 31 to 29.
		case 29:
			switch (pRotation) {
			case 1:
				orientation = 32;
				break mapping;
			case 2:
				orientation = 30;
				break mapping;
			case 3:
				orientation = 31;
				break mapping;
			}
		case 32:
			switch (pRotation) {
			case 1:
				orientation = 30;
				break mapping;
			case 2:
				orientation = 31;
				break mapping;
			case 3:
				orientation = 29;
				break mapping;
			}
		case 31:
			switch (pRotation) {
			case 1:
				orientation = 29;
				break mapping;
			case 2:
				orientation = 32;
				break mapping;
			case 3:
				orientation = 30;
				break mapping;
			}
		case 30:
			switch (pRotation) {
			case 1:
				orientation = 31;
				break mapping;
			case 2:
				orientation = 29;
				break mapping;
			case 3:
				orientation = 32;
				break mapping;
			}
		}

		return orientation;
	}

	// Inverse mapping of rotateOrientationLeft for the given rotation (1-3).
	public byte rotateOrientationRight(byte pRotation, byte pOrientation) {
		byte orientation = pOrientation;

		if (pRotation == 0)
			return pOrientation;
		// Same case layout and fall-through as rotateOrientationLeft, so rotations outside 1-3
		// again leave the code unchanged.
		mapping: switch (pOrientation) {
		case 18:
		default:
			break;
		// Each entry reverses the left table: left rotation 1 takes 2 to 5, so here rotation 1
		// takes 5 back to 2. Rotation 2 gives the same swaps in both tables, and right rotation 1
		// matches left rotation 3 for every listed code.
		case 2:
			switch (pRotation) {
			case 1:
				orientation = 4;
				break mapping;
			case 2:
				orientation = 3;
				break mapping;
			case 3:
				orientation = 5;
				break mapping;
			}
		case 3:
			switch (pRotation) {
			case 1:
				orientation = 5;
				break mapping;
			case 2:
				orientation = 2;
				break mapping;
			case 3:
				orientation = 4;
				break mapping;
			}
		case 4:
			switch (pRotation) {
			case 1:
				orientation = 3;
				break mapping;
			case 2:
				orientation = 5;
				break mapping;
			case 3:
				orientation = 2;
				break mapping;
			}
		case 5:
			switch (pRotation) {
			case 1:
				orientation = 2;
				break mapping;
			case 2:
				orientation = 4;
				break mapping;
			case 3:
				orientation = 3;
				break mapping;
			}
		case 6:
			switch (pRotation) {
			case 1:
				orientation = 8;
				break mapping;
			case 2:
				orientation = 7;
				break mapping;
			case 3:
				orientation = 9;
				break mapping;
			}
		case 7:
			switch (pRotation) {
			case 1:
				orientation = 9;
				break mapping;
			case 2:
				orientation = 6;
				break mapping;
			case 3:
				orientation = 8;
				break mapping;
			}
		case 8:
			switch (pRotation) {
			case 1:
				orientation = 7;
				break mapping;
			case 2:
				orientation = 9;
				break mapping;
			case 3:
				orientation = 6;
				break mapping;
			}
		case 9:
			switch (pRotation) {
			case 1:
				orientation = 6;
				break mapping;
			case 2:
				orientation = 8;
				break mapping;
			case 3:
				orientation = 7;
				break mapping;
			}
		// The two-member pairs swap exactly as in rotateOrientationLeft, because swapping a pair
		// twice returns the original code.
		case 10:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 11;
			break;
		case 11:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 10;
			break;
		case 12:
			switch (pRotation) {
			case 1:
				orientation = 14;
				break mapping;
			case 2:
				orientation = 13;
				break mapping;
			case 3:
				orientation = 15;
				break mapping;
			}
		case 13:
			switch (pRotation) {
			case 1:
				orientation = 15;
				break mapping;
			case 2:
				orientation = 12;
				break mapping;
			case 3:
				orientation = 14;
				break mapping;
			}
		case 14:
			switch (pRotation) {
			case 1:
				orientation = 13;
				break mapping;
			case 2:
				orientation = 15;
				break mapping;
			case 3:
				orientation = 12;
				break mapping;
			}
		case 15:
			switch (pRotation) {
			case 1:
				orientation = 12;
				break mapping;
			case 2:
				orientation = 14;
				break mapping;
			case 3:
				orientation = 13;
				break mapping;
			}
		case 16:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 17;
			break;
		case 17:
			if ((pRotation != 1) && (pRotation != 3))
				break mapping;
			orientation = 16;
			break;
		case 19:
			if (pRotation == 1)
				orientation = 21;
			else if (pRotation == 3)
				orientation = 21;
			break;
		case 21:
			if (pRotation == 1)
				orientation = 19;
			else if (pRotation == 3)
				orientation = 19;
			break;
		case 23:
			if (pRotation == 1)
				orientation = 24;
			else if (pRotation == 3)
				orientation = 24;
			break;
		case 24:
			if (pRotation == 1)
				orientation = 23;
			else if (pRotation == 3)
				orientation = 23;
			break;
		case 20:
			if (pRotation == 1)
				orientation = 22;
			else if (pRotation == 3)
				orientation = 22;
			break;
		case 22:
			if (pRotation == 1)
				orientation = 20;
			else if (pRotation == 3)
				orientation = 20;
			break;
		// Worked check: left rotation 1 takes 25 to 28, and right rotation 1 here takes 28 back to
		// 25.
		case 25:
			switch (pRotation) {
			case 1:
				orientation = 27;
				break mapping;
			case 2:
				orientation = 26;
				break mapping;
			case 3:
				orientation = 28;
				break mapping;
			}
		case 28:
			switch (pRotation) {
			case 1:
				orientation = 25;
				break mapping;
			case 2:
				orientation = 27;
				break mapping;
			case 3:
				orientation = 26;
				break mapping;
			}
		case 27:
			switch (pRotation) {
			case 1:
				orientation = 26;
				break mapping;
			case 2:
				orientation = 28;
				break mapping;
			case 3:
				orientation = 25;
				break mapping;
			}
		case 26:
			switch (pRotation) {
			case 1:
				orientation = 28;
				break mapping;
			case 2:
				orientation = 25;
				break mapping;
			case 3:
				orientation = 27;
				break mapping;
			}
		case 29:
			switch (pRotation) {
			case 1:
				orientation = 31;
				break mapping;
			case 2:
				orientation = 30;
				break mapping;
			case 3:
				orientation = 32;
				break mapping;
			}
		case 32:
			switch (pRotation) {
			case 1:
				orientation = 29;
				break mapping;
			case 2:
				orientation = 31;
				break mapping;
			case 3:
				orientation = 30;
				break mapping;
			}
		case 31:
			switch (pRotation) {
			case 1:
				orientation = 30;
				break mapping;
			case 2:
				orientation = 32;
				break mapping;
			case 3:
				orientation = 29;
				break mapping;
			}
		case 30:
			switch (pRotation) {
			case 1:
				orientation = 32;
				break mapping;
			case 2:
				orientation = 29;
				break mapping;
			case 3:
				orientation = 31;
				break mapping;
			}
		}

		return orientation;
	}

	/**
	 * Draws one frame of the effect's stored bitmap for the given sequence number, rotated by the
	 * effect's orientation and placed at the given zoom. Nothing is drawn when isBreak is set,
	 * when no frame loads, or when the colour-effect frame or the combined bitmap is null.
	 */
	protected void drawBitmap2(int sequence, Canvas canvas, Paint paint,
			Rect srcRect, Rect dstRect, float zoom, boolean withSrcRect,
			boolean isBreak) {
		if (isBreak)
			return;

		// The frame index is sequence - 1, so sequence 1 asks for frame 0; a null result falls
		// back to frame 0, so any sequence without a frame of its own draws the first one.
		Bitmap bm = loadCoolBackgroundFrame("Bitmap", sequence - 1, 1);
		if (bm == null) {
			bm = loadCoolBackgroundFrame("Bitmap", 0, 1);
		}
		if (bm != null) {
			// Rotation uses getOrientationT(), the same value used to rotate the screen point
			// below, so the bitmap and its position use one orientation.
			bm = super.rotateBackground(effect.getOrientationT(), bm);

			Point screenPoint = null;
			// With withSrcRect, the source rectangle's top-left corner is mapped to the screen and
			// then rotated. Otherwise the origin is mapped and rotated, then moved back by that
			// corner: a rotated origin of (40, 10) and a srcRect top-left of (8, 2) give (32, 8).
			if (withSrcRect) {
				screenPoint = getScreenPoint(srcRect.left, srcRect.top, zoom);
				screenPoint = getRotatedPoint(effect.getOrientationT(),
						screenPoint, dstRect, zoom);
			} else {
				screenPoint = getScreenPoint(0, 0, zoom);
				screenPoint = getRotatedPoint(effect.getOrientationT(),
						screenPoint, dstRect, zoom);

				screenPoint = new Point(screenPoint.x - srcRect.left,
						screenPoint.y - srcRect.top);
			}

			// With a border, the point moves right and down by the border height times zoom, and
			// each sum is cast to int: border height 2 at zoom 1.5 adds 3 pixels on each axis.
			if (effect.getBorderFlag()) {
				screenPoint = new Point(
						(int) (screenPoint.x + getBorderHeight() * zoom),
						(int) (screenPoint.y + getBorderHeight() * zoom));
			}

			// The frame is drawn directly when the effect has no colour-effect content or the
			// colour effect is static; otherwise it is combined with colour-effect frame 0 first.
			if ((effect.getColorEffectContent().isEmpty())
					|| (effect.getColorEffectStatic())) {
				drawBitmapScaled(canvas, paint, bm, screenPoint.x,
						screenPoint.y, zoom);
			} else {
				// Only frame 0 of the colour effect is loaded, whatever the sequence, and it gets
				// the same rotation as the main frame before the two are combined.
				Bitmap bitmapCoolBg = loadCoolBackgroundFrame("ColorEffect",
						0, 1);
				if (bitmapCoolBg != null) {
					bitmapCoolBg = super.rotateBackground(effect.getOrientationT(),
							bitmapCoolBg);

					// A null result from BitmapUtils.andBitmaps means nothing is drawn for this
					// frame.
					Bitmap bitmap = BitmapUtils.andBitmaps(bm, bitmapCoolBg);
					if (bitmap != null) {
						drawBitmapScaled(canvas, paint, bitmap, screenPoint.x,
								screenPoint.y, zoom);
					}
				}
			}
		}
	}

	public EffectModel getEffect() {
		return effect;
	}

	public FontModel getFont() {
		return font;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setFont(FontModel pFont) {
		font = pFont;
	}

	public void setTypeface(Typeface pValue) {
		typeface = pValue;
	}
}
