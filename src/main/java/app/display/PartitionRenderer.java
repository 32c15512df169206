/*
 * Draws one partition of a display layout on an editor canvas and lets the user move and resize
 * it; subclasses supply content drawing and the release, refresh, layout and redraw hooks.
 * Geometry comes from the shared PartitionModel through getters that scale by an integer or float
 * factor, then passes through getRotatedPoint for orientation values 0 to 3. drawDecorations then
 * layers the border, a stroked background pattern, a cool-background frame and selection marks.
 * Touch handling takes two calls: computeHitAt records every overlapped handle and picks one, and
 * computeHitState refines that pick from a hint until the next hit test. Persistence goes through
 * PartitionDao, and frame images live in a per-display, per-program, per-partition folder under
 * the app's files directory.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import app.background.CoolItem;
import app.background.ScrollAnimation;
import app.background.SnowEffect;
import app.background.StripeEffect;
import app.background.WebCoolRenderer;
import app.config.ImageConstants;
import app.core.ProgramSettings;
import app.db.PartitionDao;
import app.util.BitmapUtils;

import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.UICoolModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every setter here writes straight into the held PartitionModel rather than into a copy, so any
 * other holder of that model sees moves, resizes and border changes at once.
 */
public abstract class PartitionRenderer {
	protected Context context = null;
	private PartitionModel partition = null;
	protected boolean ready = false;
	/**
	 * List of UICoolModel entries that findCoolModel searches by name; it stays null until
	 * setCoolModels is called, and lookups then return null.
	 */
	private List coolModels = null;
	/**
	 * startRow is also what getFlags returns, and fitToParent stores its row argument here when it
	 * defers the refresh.
	 */
	protected int startRow = 0;
	/**
	 * startCol doubles as a bit set: setStartCol overwrites whatever bits refresh(int) has
	 * accumulated.
	 */
	protected int startCol = 0;
	protected int endRow = 1;
	protected int endCol = 1;
	private boolean locked = false;
	/**
	 * Loaded lazily by loadBorderBitmap from the first method that needs the border thickness. The
	 * bitmap's height is that thickness in unscaled pixels, and while it is null no border is
	 * subtracted from sizes.
	 */
	private Bitmap borderBitmap = null;
	/**
	 * The single handle chosen by the last hit test: 1 top-left, 2 top, 4 top-right, 8 right, 16
	 * bottom-right, 32 bottom, 64 bottom-left, 128 left, 256 the body, 0 nothing.
	 */
	private int hitResult = 0;
	/**
	 * Every handle bit that the touch square overlapped, so computeHitState can move the choice to
	 * another overlapped handle.
	 */
	private int hitMask = 0;
	/**
	 * computeHitAt clears this flag and the first computeHitState call sets it, so overlap
	 * resolution runs once per touch.
	 */
	private boolean dirty = false;
	protected BuildListener host = null;
	/**
	 * Starts at -1 so that the first drawCoolBackground call advances it to frame 0.
	 */
	private int coolIndex = -1;
	/**
	 * Maps each cool-background title to its parsed ProgramSettings; initCoolBackground rebuilds
	 * it.
	 */
	private Map coolCache = new HashMap();
	/**
	 * CoolItem entries for cool backgrounds whose names lack "gif"; reloadFrames turns each one
	 * into a WebCoolRenderer.
	 */
	public List frameList = new ArrayList();
	/**
	 * Start offset of each GIF or user background within the combined frame sequence, keyed by
	 * file name.
	 */
	public Map<String, Integer> frameIndexMap = new HashMap<>();
	/**
	 * WebCoolRenderer instances created by reloadFrames; the stop and status checks below iterate
	 * them.
	 */
	private List frameRunners = new ArrayList();
	protected String displayName;
	
	/**
	 * Each database helper wraps the given connection in a new PartitionDao and passes the shared
	 * model; the renderer keeps no connection of its own.
	 */
	public void markSelectedInDatabase(SQLiteDatabase db) {
		PartitionDao dao = new PartitionDao(db);
		dao.markSelected(this.partition);
	}
	
	public boolean isLocked() {
		return this.locked;
	}
	
	public Map getCoolBackgroundMap() {
		return this.coolCache;
	}
	
	//sql语句扔到另一个类里面去执行了
	public void updateInDatabase(SQLiteDatabase db) {
		PartitionDao dao = new PartitionDao(db);
		dao.update(this.partition);
	}
	
	protected void saveToDatabase(SQLiteDatabase db) {
		PartitionDao dao = new PartitionDao(db);
		dao.insert(this.partition);
	}
	
	/**
	 * Uses the DAO's re-create update, which is a different call from the plain update in
	 * updateInDatabase.
	 */
	protected void syncToDatabase(SQLiteDatabase db) {
		PartitionDao dao = new PartitionDao(db);
		dao.updateReCreate(this.partition);
	}
	
	/**
	 * Linear scan by exact, case-sensitive name that returns the first match. initCoolBackground
	 * uses the result without a null check, so every built-in entry except the three computed ones
	 * needs a matching model here.
	 */
	public UICoolModel findCoolModel(String fileName) {
		if (this.coolModels == null) {
			return null;
		}
		for (Object obj : this.coolModels) {
			UICoolModel model = (UICoolModel)obj;
			if (model.Name.equals(fileName)) {
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Only stores references; the border bitmap and cool-background data are loaded later on first
	 * use.
	 */
	public PartitionRenderer(Context ctx, PartitionModel partitionModel) {
		this.context = ctx;
		this.partition = partitionModel;
	}
	
	/**
	 * Returns the partition's top-left in scaled units, relative to an origin (x, y). For example,
	 * X 10, Y 4, scale 3 and origin (6, 0) give (24, 12).
	 */
	public Point getScaledPoint(int x, int y, int scale) {
		Point leftTop = new Point(getXUnits(scale) - x, getYUnits(scale) - y);
		return leftTop;
	}
	
	//获取扩大 X 轴的坐标
	public int getXUnits(int scale) {
		return this.partition.getX() * scale;
	}
	//获取扩大 Y 轴的坐标
	public int getYUnits(int scale) {
		return this.partition.getY() * scale;
	}
	//获取宽  横向  纵向
	public int getInnerWidthUnits(byte orientation, int scale) {
		// Subtracts the border from both sides. For example, width 64, a border bitmap 4 pixels
		// high and scale 2 give 128 - 16 = 112. The bitmap's height is the thickness because the
		// edges are made by tiling it along its width. When the flag is set but no bitmap loads,
		// the full width is returned.
		int innerWidth = getOrientedWidthUnits(orientation, scale);
		if (this.partition.getBorderFlag()) {
			if (this.borderBitmap == null) {
				loadBorderBitmap();
				if (this.borderBitmap == null) {
					return innerWidth;
				}
			}
			innerWidth -= this.borderBitmap.getHeight() * scale * 2;
		}
		return innerWidth;
	}
	//获取高  横向  纵向
	public int getInnerHeightUnits(byte orientation, int scale) {
		// Vertical counterpart of getInnerWidthUnits, with the same border rule and the same
		// fallback.
		int innerHeight = getOrientedHeightUnits(orientation, scale);
		if (this.partition.getBorderFlag()) {
			if (this.borderBitmap == null) {
				loadBorderBitmap();
				if (this.borderBitmap == null) {
					return innerHeight;
				}
			}
			innerHeight -= this.borderBitmap.getHeight() * scale * 2;
		}
		return innerHeight;
	}
	
	/**
	 * Float-factor counterpart of getYUnits; the cast truncates toward zero, so Y 5 at factor 1.5
	 * gives 7.
	 */
	public int getScreenY(float screenYUnits) {
		int result = (int)(this.partition.getY() * screenYUnits);
		return result;
	}
	
	public int getScreenX(float screenXUnits) {
		int result = (int)(this.partition.getX() * screenXUnits);
		return result;
	}
	
	/**
	 * Same as getScaledPoint but with a float factor, and each axis is truncated before the origin
	 * is subtracted.
	 */
	public Point getScreenPoint(int x, int y, float scale) {
		int screenX = getScreenX(scale) - x;
		int screenY = getScreenY(scale) - y;
		return new Point(screenX, screenY);
	}
	
	// Origin of the area inside the border
	public Point getCenteredPoint(int x, int y, int scale) {
		// Shifts both axes by one scaled border thickness so that callers land inside the border.
		// If the border flag is set but no bitmap loads, it returns (0, 0) rather than the
		// unshifted origin.
		int border = 0;
		if (this.partition.getBorderFlag()) {
			if (this.borderBitmap == null) {
				loadBorderBitmap();
				if (this.borderBitmap == null) {
					return new Point(0, 0);
				}
			}
			border = this.borderBitmap.getHeight();
		}
		int borderOffset = border * scale;
		int screenX = getXUnits(scale) - x + borderOffset;
		int screenY = getYUnits(scale) - y + borderOffset;
		return new Point(screenX, screenY);
	}
	
	/**
	 * Maps a top-left point into the rotated container by reflecting it about the container rect.
	 * For example, orientation 1 with point (20, 10), rect width 100, factor 1 and partition width
	 * 30 gives (10, 100 - 20 - 30) = (10, 50). Orientation 2 mirrors both axes, and orientation 3
	 * reflects y into the new x. Orientation 0 and any unknown value return the point unchanged.
	 */
	public Point getRotatedPoint(byte orientation, Point point, Rect rect, float factor) {
		switch(orientation) {
		case 0:
			return point;
		case 1:
			point = new Point(point.y, (int)(rect.width() * factor - point.x - this.partition.getWidth() * factor));
			return point;
		case 2:
			point = new Point((int)(rect.width() * factor - point.x - this.partition.getWidth() * factor), (int)(rect.height() * factor - point.y - this.partition.getHeight() * factor));
			return point;
		case 3:
			point = new Point((int)(rect.height() * factor - point.y - this.partition.getHeight() * factor), point.x);
			return point;
		default:
			return point;
		}
	}
	
	public void setLocked(boolean flag) {
		this.locked = flag;
	}
	
	/**
	 * For orientations 1 and 3, the model height is the width on screen; the float product is
	 * truncated.
	 */
	public int getScaledOrientedWidth(byte orientation, float factor) {
		return (int) ((orientation == 0 || orientation == 2 ? this.partition.getWidth() : this.partition.getHeight()) * factor);
	}
	
	public int getOrientedWidthUnits(byte orientation, int scale) {
		return (orientation == 0 || orientation == 2 ? this.partition.getWidth() : this.partition.getHeight()) * scale;
	}
	
	/**
	 * Applies a drag of a resize handle. dx and dy move the top-left edges, and dw and dh move the
	 * bottom-right edges. All four are divided by pixelsPerUnit with truncation, so drags shorter
	 * than one unit change nothing. The result is clamped to the border rect and kept at least 8
	 * units per side.
	 */
	public void resizeToFit(int dx, int dy, int dw, int dh, Rect border, int pixelsPerUnit, byte orientation) {
		int offsetX = dx / pixelsPerUnit;
		int offsetY2 = dy / pixelsPerUnit;
		int dWidth = dw / pixelsPerUnit;
		int dHeight2 = dh / pixelsPerUnit;
		int offsetY;
		int dHeight;
		// Map the screen deltas onto the partition's own axes
		switch (orientation) {
			case 1:
				offsetY = offsetX;
				offsetX = 0 - dHeight2;
				dHeight = dWidth;
				dWidth = 0 - offsetY2;
				break;
			case 2: {
				offsetY = 0 - dHeight2;
				dHeight = 0 - offsetY2;
				int swapped = 0 - dWidth;
				dWidth = 0 - offsetX;
				offsetX = swapped;
				break;
			}
			case 3:
				offsetY = 0 - dWidth;
				dHeight = 0 - offsetX;
				offsetX = offsetY2;
				dWidth = dHeight2;
				break;
			default:
				offsetY = offsetY2;
				dHeight = dHeight2;
				break;
		}
		// From here on everything is in model units at scale 1 and orientation 0. rightEdge and
		// bottomEdge are the current far edges, which a pure left or top drag leaves fixed.
		int x = getXUnits(1);
		int y = getYUnits(1);
		int rightEdge = getOrientedWidthUnits((byte) 0, 1) + x;
		int bottomEdge = getOrientedHeightUnits((byte) 0, 1) + y;
		int pW = x + offsetX;
		int pH = y + offsetY;
		int pWidth = (rightEdge - pW + dWidth);
		int pHeight = (bottomEdge - pH + dHeight);
		int right = pW + pWidth;
		int bottom = pH + pHeight;
		if (right > border.right) {
			right = border.right;
		}
		if (bottom > border.bottom) {
			bottom = border.bottom;
		}
		// 8 units is the minimum side. When the new left edge would reach the clamped right edge,
		// a right-edge drag (offsetX 0) sets the width to 8. A left-edge drag (dWidth 0) keeps the
		// right edge and puts the left edge 8 units before it: rightEdge 50 gives pW 42 and width
		// 8.
		if (pW + 8 >= right) {
			if (offsetX == 0) {
				pWidth = 8;
			} else if (dWidth == 0) {
				pW = rightEdge - 8;
				pWidth = 8;
			}
		}
		if (pH + 8 >= bottom) {
			if (offsetY == 0) {
				pHeight = 8;
			} else if (dHeight == 0) {
				pH = bottomEdge - 8;
				pHeight = 8;
			}
		}
		// The checks against the pixel rect compare unit values multiplied by pixelsPerUnit. A
		// left edge beyond border.left is clamped first. On right overflow, a right-edge drag
		// shrinks the width, but not below 8, while a left-edge drag shifts the box left and keeps
		// its width.
		if (pW * pixelsPerUnit < border.left) {
			pW = border.left / pixelsPerUnit;
		}
		if ((pW + pWidth) * pixelsPerUnit > border.right) {
			if (offsetX == 0) {
				pWidth = border.right / pixelsPerUnit - pW;
				if (pWidth < 8) {
					pWidth = 8;
				}
			} else if (dWidth == 0) {
				pW = border.right / pixelsPerUnit - pWidth;
			}
		}
		// A second pass catches a box that the shift above pushed past the left bound. It then
		// trims the width to the right bound outright, which can take it below 8 when the bounds
		// are narrower.
		if (pW * pixelsPerUnit < border.left) {
			pW = border.left / pixelsPerUnit;
		}
		if ((pW + pWidth) * pixelsPerUnit > border.right) {
			pWidth = border.right / pixelsPerUnit - pW;
		}
		// The vertical checks follow the same order and rules as the horizontal ones, with
		// top-edge and bottom-edge drags in place of left and right.
		if (pH * pixelsPerUnit < border.top) {
			pH = border.top / pixelsPerUnit;
		}
		if ((pH + pHeight) * pixelsPerUnit > border.bottom) {
			if (offsetY == 0) {
				if (border.bottom / pixelsPerUnit - pH >= 8) {
					pHeight = border.bottom / pixelsPerUnit - pH;
				} else {
					pHeight = 8;
				}
			} else if (dHeight == 0) {
				pH = border.bottom / pixelsPerUnit - pHeight;
			}
		}
		if (pH * pixelsPerUnit < border.top) {
			pH = border.top / pixelsPerUnit;
		}
		if ((pH + pHeight) * pixelsPerUnit > border.bottom) {
			pHeight = border.bottom / pixelsPerUnit - pH;
		}
		// Writes back at scale 1 and orientation 0, so pWidth lands in the model width and pHeight
		// in the model height.
		setPartitionX(pW, 1);
		setPartitionY(pH, 1);
		setPartitionHeightOrWidth(pWidth, (byte) 0, 1);
		setPartitionWidthOrHeight(pHeight, (byte) 0, 1);
	}

	/**
	 * Moves the box without resizing it. The delta is converted to units and rotated onto the
	 * model axes; for example, orientation 1 turns a screen move of (+2, +5) units into a model
	 * move of (-5, +2).
	 */
	public void moveBy(int dx, int dy, Rect border, int pixelsPerUnit, byte orientation) {
		int offsetX = dx / pixelsPerUnit;
		int offsetY = dy / pixelsPerUnit;
		int dWidth;
		int dHeight;
		switch (orientation) {
			case 1:
				dWidth = 0 - offsetY;
				dHeight = offsetX;
				break;
			case 2:
				dWidth = 0 - offsetX;
				dHeight = 0 - offsetY;
				break;
			case 3:
				dWidth = offsetY;
				dHeight = 0 - offsetX;
				break;
			default:
				dWidth = offsetX;
				dHeight = offsetY;
				break;
		}
		int x = getXUnits(1);
		int y = getYUnits(1);
		int pX = x + dWidth;
		int pY = y + dHeight;
		// Right and bottom overflow are clamped before left and top, so a partition larger than
		// the bounds ends up aligned to border.left and border.top.
		if ((getOrientedWidthUnits((byte) 0, 1) + pX) * pixelsPerUnit > border.right) {
			pX = border.right / pixelsPerUnit - getOrientedWidthUnits((byte) 0, 1);
		}
		if (pX * pixelsPerUnit < border.left) {
			pX = border.left / pixelsPerUnit;
		}
		if ((getOrientedHeightUnits((byte) 0, 1) + pY) * pixelsPerUnit > border.bottom) {
			pY = border.bottom / pixelsPerUnit - getOrientedHeightUnits((byte) 0, 1);
		}
		if (pY * pixelsPerUnit < border.top) {
			pY = border.top / pixelsPerUnit;
		}
		setPartitionX(pX, 1);
		setPartitionY(pY, 1);
	}
	
	public void setHost(BuildListener host) {
		this.host = host;
	}
	
	// Records which resize handles (or the body) lie under the touch point
	public void computeHitAt(int screenX, int screenY, Rect bounds, Rect containerRect, int scale) {
		
		// Clearing the flag lets the next computeHitState call resolve overlaps again for this new
		// hit.
		this.dirty = false;
		// The touch is a square reaching 8 dp from the point on each side, so a handle counts as
		// hit on any overlap, not only on containment.
		int touchRadius = BitmapUtils.dpToPx(this.context, 8.0f);
		Rect touchRect = new Rect(screenX - touchRadius, screenY - touchRadius, screenX + touchRadius, screenY + touchRadius);

		// Handle rectangles are built in screen pixels around the rotated top-left and use the
		// oriented size, so they follow the rotation.
		int orientedWidth = getOrientedWidthUnits(this.partition.getOrientationT(), scale);
		int orientedHeight = getOrientedHeightUnits(this.partition.getOrientationT(), scale);
		Point scaledOrigin = getScaledPoint(bounds.left, bounds.top, scale);
		scaledOrigin = getRotatedPoint(this.partition.getOrientationT(), scaledOrigin, containerRect, scale);

		// Each corner handle straddles the outline, running from 14 dp outside it (margin plus
		// offset) to 8 dp inside (corner size minus margin). Side handles are 16 dp long and
		// centred on their edge.
		int handleRadiusEdge = BitmapUtils.dpToPx(this.context, 8.0f);
		int handleRadiusCorner = BitmapUtils.dpToPx(this.context, 12.0f);
		int handleMargin = BitmapUtils.dpToPx(this.context, 4.0f);
		int handleOffset = BitmapUtils.dpToPx(this.context, 10.0f);

		int bitmask = 0;
		int resultId = 0;

		Rect topLeftHandle = new Rect(scaledOrigin.x - handleMargin - handleOffset, scaledOrigin.y - handleMargin - handleOffset,
				scaledOrigin.x - handleMargin + handleRadiusCorner, scaledOrigin.y - handleMargin + handleRadiusCorner);

		Rect topHandle = new Rect(scaledOrigin.x + orientedWidth / 2 - handleRadiusEdge, scaledOrigin.y - handleMargin - handleOffset,
				scaledOrigin.x + orientedWidth / 2 + handleRadiusEdge, scaledOrigin.y - handleMargin + handleRadiusCorner);

		Rect topRightHandle = new Rect(scaledOrigin.x + orientedWidth + handleMargin - handleRadiusCorner, scaledOrigin.y - handleMargin - handleOffset,
				scaledOrigin.x + orientedWidth + handleMargin + handleOffset, scaledOrigin.y - handleMargin + handleRadiusCorner);

		Rect rightHandle = new Rect(scaledOrigin.x + orientedWidth + handleMargin - handleRadiusCorner, scaledOrigin.y + orientedHeight / 2 - handleRadiusEdge,
				scaledOrigin.x + orientedWidth + handleMargin + handleOffset, scaledOrigin.y + orientedHeight / 2 + handleRadiusEdge);

		Rect bottomRightHandle = new Rect(scaledOrigin.x + orientedWidth + handleMargin - handleRadiusCorner, scaledOrigin.y + orientedHeight + handleMargin - handleRadiusCorner,
				scaledOrigin.x + orientedWidth + handleMargin + handleOffset, scaledOrigin.y + orientedHeight + handleMargin + handleOffset);

		Rect bottomHandle = new Rect(scaledOrigin.x + orientedWidth / 2 - handleRadiusEdge, scaledOrigin.y + orientedHeight + handleMargin - handleRadiusCorner,
				scaledOrigin.x + orientedWidth / 2 + handleRadiusEdge, scaledOrigin.y + orientedHeight + handleMargin + handleOffset);

		Rect bottomLeftHandle = new Rect(scaledOrigin.x - handleMargin - handleOffset, scaledOrigin.y + orientedHeight + handleMargin - handleRadiusCorner,
				scaledOrigin.x - handleMargin + handleRadiusCorner, scaledOrigin.y + orientedHeight + handleMargin + handleOffset);

		Rect leftHandle = new Rect(scaledOrigin.x - handleMargin - handleOffset, scaledOrigin.y + orientedHeight / 2 - handleRadiusEdge,
				scaledOrigin.x - handleMargin + handleRadiusCorner, scaledOrigin.y + orientedHeight / 2 + handleRadiusEdge);

		// Tests run in a fixed order, and resultId keeps the last handle that hit. Handles
		// therefore beat the body (256), and bottom-right, tested last, beats every other handle.
		// Top-right is tested only when the top handle missed. Rect.intersect also shrinks each
		// handle rect to the overlap, but no rect is used again afterwards.
		Rect borderRect = new Rect(scaledOrigin.x, scaledOrigin.y, scaledOrigin.x + orientedWidth, scaledOrigin.y + orientedHeight);
		if (borderRect.intersect(touchRect)) {
			bitmask |= 256;
			resultId = 256;
		}
		if (leftHandle.intersect(touchRect)) {
			bitmask |= 128;
			resultId = 128;
		}
		if (bottomLeftHandle.intersect(touchRect)) {
			bitmask |= 64;
			resultId = 64;
		}
		if (topLeftHandle.intersect(touchRect)) {
			bitmask |= 1;
			resultId = 1;
		}
		if (topHandle.intersect(touchRect)) {
			bitmask |= 2;
			resultId = 2;
		} else if (topRightHandle.intersect(touchRect)) {
			bitmask |= 4;
			resultId = 4;
		}
		if (bottomHandle.intersect(touchRect)) {
			bitmask |= 32;
			resultId = 32;
		}
		if (rightHandle.intersect(touchRect)) {
			bitmask |= 8;
			resultId = 8;
		}
		if (bottomRightHandle.intersect(touchRect)) {
			bitmask |= 16;
			resultId = 16;
		}
		this.hitResult = resultId;
		this.hitMask = bitmask;
	}
	
	/**
	 * Returns null for a title that the last initCoolBackground call did not parse.
	 */
	public ProgramSettings getCoolBackground(String name) {
		if (this.coolCache.containsKey(name)) {
			return (ProgramSettings)this.coolCache.get(name);
		}
		return null;
	}
	
	/**
	 * Stores the value divided by scale, truncated: x 25 at scale 2 stores 12.
	 */
	public void setPartitionX(int x, int scale) {
		this.partition.setX(x / scale);
	}
	
	public void setPartitionY(int y, int scale) {
		this.partition.setY(y / scale);
	}
	
	/**
	 * For orientation 0 or 2 the value goes to the model height, and for any other orientation to
	 * the model width, after integer division by scale.
	 */
	public void setPartitionWidthOrHeight(int width, byte orientation, int scale) {
		if (orientation == 0 || orientation == 2) {
			this.partition.setHeight(width / scale);
		} else {
			this.partition.setWidth(width / scale);
		}
	}
	
	/**
	 * For orientation 0 or 2 the value goes to the model width, and for any other orientation to
	 * the model height, after integer division by scale.
	 */
	public void setPartitionHeightOrWidth(int height, byte orientation, int scale) {
		if (orientation == 0 || orientation == 2) {
			this.partition.setWidth(height / scale);
		} else {
			this.partition.setHeight(height / scale);
		}
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
   public PartitionModel getPartitionModel() {
		
		return this.partition;
	}
	public Context getContext() {
		return this.context;
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	public void setReady(boolean flag) {
		this.ready = flag;
	}
	
	public abstract boolean isEditable();
	
	public void setCoolModels(List models) {
		this.coolModels = models;
	}
	
	public void setStartRow(int row) {
		this.startRow = row;
	}
	
	public int getStartRow() {
		return this.startRow;
	}
	
	/**
	 * Returns startRow, the same value that getStartRow returns.
	 */
	public int getFlags() {
		return this.startRow;
	}
	
	public void setStartCol(int col) {
		this.startCol = col;
	}
	
	public int getStartCol() {
		return this.startCol;
	}

	/** ORs change flags into the pending set (startCol) that the editor's timer hands on. */
	public void refresh(int flags) {
		this.startCol |= flags;
	}

	/**
	 * Delegates to refresh(int), so the flags are ORed into startCol.
	 */
	public void markChanged(int flags) {
		refresh(flags);
	}
	
	public void setEndRow(int row) {
		this.endRow = row;
	}
	
	public int getEndRow() {
		return this.endRow;
	}
	
	public void setEndCol(int col) {
		this.endCol = col;
	}
	
	public int getEndCol() {
		return this.endCol;
	}
	
	/**
	 * Replaces the cached border; passing null makes the next border query reload it from assets.
	 */
	public void setBorderBitmap(Bitmap bmp) {
		this.borderBitmap = bmp;
	}
	
	public Bitmap getBorderBitmap() {
		return this.borderBitmap;
	}
	
	/**
	 * Border thickness in unscaled pixels. It is 0 when borders are off or the asset cannot be
	 * loaded.
	 */
	public int getBorderHeight() {
		if (!this.partition.getBorderFlag()) {
			return 0;
		}
		if (this.borderBitmap == null) {
			loadBorderBitmap();
		}
		if (this.borderBitmap == null) {
			return 0;
		}
		return this.borderBitmap.getHeight();
	}
	
	/**
	 * Float-scale version of getInnerWidthUnits. The scaled thickness is truncated before it is
	 * doubled: width 64, scale 1.5 and border 3 give 96 - 2 * 4 = 88.
	 */
	public int getInnerWidth(byte orientation, float scale) {
		int innerWidth = getScaledOrientedWidth(orientation, scale);
		if (this.partition.getBorderFlag()) {
			if (this.borderBitmap == null) {
				loadBorderBitmap();
				if (this.borderBitmap == null) {
					return innerWidth;
				}
			}
			innerWidth -= ((int)(this.borderBitmap.getHeight() * scale)) * 2;
		}
		return innerWidth;
	}
	
	/**
	 * Vertical counterpart of getInnerWidth, with the same truncation of the scaled thickness.
	 */
	public int getInnerHeight(byte orientation, float scale) {
		int innerHeight = getScaledOrientedHeight(orientation, scale);
		if (this.partition.getBorderFlag()) {
			if (this.borderBitmap == null) {  //如果边框的图片为空
				loadBorderBitmap();  // 加载边框图片
				if (this.borderBitmap == null) {
					return innerHeight;
				}
			}
			innerHeight -= ((int)(this.borderBitmap.getHeight() * scale)) * 2;
		}
		return innerHeight;
	}
	
	/**
	 * Returns the single chosen handle code, not the overlap mask.
	 */
	public int getHitBits() {
		return this.hitResult;
	}
	
	/**
	 * Used when bottom-right (16) won. A hint n switches to handle bit 1 << (n - 1) (hints 1 to 4
	 * and 6 to 8) only if that bit is in the mask; otherwise the current choice is kept. Hint 5
	 * and any other value keep bottom-right.
	 */
	private int resolveBitSwitch(int hint) {
		switch(hint) {
		case 1:
			if ((this.hitMask & 1) == 1) {
				this.hitResult = 1;
			}
			break;
		case 2:
			if ((this.hitMask & 2) == 2) {
				this.hitResult = 2;
			}
			break;
		case 3:
			if ((this.hitMask & 4) == 4) {
				this.hitResult = 4;
			}
			break;
		case 4:
			if ((this.hitMask & 8) == 8) {
				this.hitResult = 8;
			}
			break;
		case 6:
			if ((this.hitMask & 32) == 32) {
				this.hitResult = 32;
			}
			break;
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Used when top (2) won: hints 1, 7 and 8 may switch to top-left, bottom-left or left if those
	 * overlapped.
	 */
	private int resolveBit1Or64(int hint) {
		switch(hint) {
		case 1:
			if ((this.hitMask & 1) == 1) {
				this.hitResult = 1;
			}
			break;
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Used when top-left (1) won: hints 7 and 8 may switch to bottom-left or left.
	 */
	private int resolveBit64Or128(int hint) {
		switch(hint) {
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Used when bottom-left (64) won: only hint 8 may switch to left.
	 */
	private int resolveBit128(int hint) {
		if (hint == 8 && (this.hitMask & 128) == 128) {
			this.hitResult = 128;
		}
		return this.hitResult;
	}
	
	/**
	 * Used when top-right (4) won: hints 1, 2, 7 and 8 may switch to top-left, top, bottom-left or
	 * left.
	 */
	private int resolveBit1Or2Or64(int hint) {
		switch(hint) {
		case 1:
			if ((this.hitMask & 1) == 1) {
				this.hitResult = 1;
			}
			break;
		case 2:
			if ((this.hitMask & 2) == 2) {
				this.hitResult = 2;
			}
			break;
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Used when bottom (32) won: hints 1, 2, 3, 7 and 8 may switch to top-left, top, top-right,
	 * bottom-left or left.
	 */
	private int resolveBit4(int hint) {
		switch(hint) {
		case 1:
			if ((this.hitMask & 1) == 1) {
				this.hitResult = 1;
			}
			break;
		case 2:
			if ((this.hitMask & 2) == 2) {
				this.hitResult = 2;
			}
			break;
		case 3:
			if ((this.hitMask & 4) == 4) {
				this.hitResult = 4;
			}
			break;
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Used when right (8) won: hints 1, 2, 3, 6, 7 and 8 may switch to any of those handles,
	 * including bottom.
	 */
	private int resolveBitByCode(int hint) {
		switch(hint) {
		case 1:
			if ((this.hitMask & 1) == 1) {
				this.hitResult = 1;
			}
			break;
		case 2:
			if ((this.hitMask & 2) == 2) {
				this.hitResult = 2;
			}
			break;
		case 3:
			if ((this.hitMask & 4) == 4) {
				this.hitResult = 4;
			}
			break;
		case 6:
			if ((this.hitMask & 32) == 32) {
				this.hitResult = 32;
			}
			break;
		case 7:
			if ((this.hitMask & 64) == 64) {
				this.hitResult = 64;
			}
			break;
		case 8:
			if ((this.hitMask & 128) == 128) {
				this.hitResult = 128;
			}
		}
		return this.hitResult;
	}
	
	// At the minimum height the bottom handle falls back to the whole area
	private int computeState32(int hint) {
		// Hints 1 to 3 turn a bottom-handle drag into a body drag only when the model height is
		// exactly 8, while hints 4 and 8 always do.
		if (hint == 1 || hint == 2 || hint == 3) {
			if (this.partition.getHeight() == 8) {
				this.hitResult = 256;
			}
		} else if (hint == 4 || hint == 8) {
			this.hitResult = 256;
		}
		return this.hitResult;
	}
	
	// At the minimum width the right handle falls back to the whole area
	private int computeState8(int hint) {
		// Hints 2 and 6 always turn a right-handle drag into a body drag; hints 1, 7 and 8 do so
		// only when the model width is exactly 8.
		if (hint == 2 || hint == 6) {
			this.hitResult = 256;
		} else if (hint == 1 || hint == 7 || hint == 8) {
			if (this.partition.getWidth() == 8) {
				this.hitResult = 256;
			}
		}
		return this.hitResult;
	}
	
	/**
	 * Only the bottom (32) and right (8) choices can fall back to the body; every other value
	 * passes through unchanged.
	 */
	private int applyStateExtension(int hint) {
		switch(this.hitResult) {
		case 32:
			computeState32(hint);
			break;
		case 8:
			computeState8(hint);
		}
		return this.hitResult;
	}
	
	/**
	 * On the first call after a hit test, the hint may move the choice to another overlapped
	 * handle. Each resolver accepts only handles that computeHitAt tests before the current
	 * winner; for example, a bottom-right hit with hint 3 becomes top-right if both overlapped.
	 * Left (128) and body (256) have no case. A result of 0 or 256 returns at once. Otherwise, and
	 * on every later call, bottom and right may still fall back to 256.
	 */
	public int computeHitState(int hint) {
		if (!this.dirty) {
			if (this.hitResult == 0) {
				return this.hitResult;
			}
			switch (this.hitResult) {
				case 1:
					this.hitResult = resolveBit64Or128(hint);
					break;
				case 2:
					this.hitResult = resolveBit1Or64(hint);
					break;
				case 4:
					this.hitResult = resolveBit1Or2Or64(hint);
					break;
				case 8:
					this.hitResult = resolveBitByCode(hint);
					break;
				case 16:
					this.hitResult = resolveBitSwitch(hint);
					break;
				case 32:
					this.hitResult = resolveBit4(hint);
					break;
				case 64:
					this.hitResult = resolveBit128(hint);
					break;
			}
			this.dirty = true;
			if (this.hitResult == 0 || this.hitResult == 256) {
				return this.hitResult;
			}
		}
		this.hitResult = applyStateExtension(hint);
		return this.hitResult;
	}
	
	/**
	 * When the inner width exceeds the bitmap, the bitmap is centred using the full width, border
	 * included. Integer halving gives 29 for width 100 and bitmap 41; that margin is then scaled
	 * and added to x. Otherwise the bitmap starts just inside the left border, and x is ignored.
	 */
	protected void drawAlignLeft(Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bmp) {
		int scaledWidth = getInnerWidthUnits((byte) 0, 1);
		int x1;
		if (scaledWidth > bmp.getWidth()) {
			int halfMargin = (int)Math.ceil((getOrientedWidthUnits((byte) 0, 1) - bmp.getWidth()) / 2);
			x1 = x + (int)(halfMargin * scale);
		} else {
			x1 = (int)(getBorderHeight() * scale);
		}
		drawBitmapScaled(canvas, paint, bmp, x1, y, scale);
	}
	
	/**
	 * The wide case centres the bitmap as drawAlignLeft does. Otherwise the bitmap ends at the
	 * inner right edge: inner 56, bitmap 70 and border 4 start it at -10 units, so it overhangs on
	 * the left.
	 */
	protected void drawAlignRight(Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bmp) {
		int scaledWidth = getInnerWidthUnits((byte) 0, 1);
		int x1;
		if (scaledWidth > bmp.getWidth()) {
			int halfMargin = (int)Math.ceil((getOrientedWidthUnits((byte) 0, 1) - bmp.getWidth()) / 2);
			x1 = x + (int)(halfMargin * scale);
		} else {
			x1 = (int)((getInnerWidthUnits((byte) 0, 1) - bmp.getWidth() + getBorderHeight()) * scale);
		}
		drawBitmapScaled(canvas, paint, bmp, x1, y, scale);
	}
	
	/**
	 * Vertical version of drawAlignLeft: the bitmap is centred when the inner height allows, and
	 * otherwise placed just below the top border with y ignored.
	 */
	protected void drawAlignTop(Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bmp) {
		int scaledHeight = getInnerHeightUnits((byte) 0, 1);
		int y1;
		if (scaledHeight > bmp.getHeight()) {
			int halfMargin = (int)Math.ceil((getOrientedHeightUnits((byte) 0, 1) - bmp.getHeight()) / 2);
			y1 = y + (int)(halfMargin * scale);
		} else {
			y1 = (int)(getBorderHeight() * scale);
		}
		drawBitmapScaled(canvas, paint, bmp, x, y1, scale);
	}
	
	/**
	 * Vertical version of drawAlignRight: the bitmap is centred when it fits, and otherwise its
	 * bottom meets the inner bottom edge.
	 */
	protected void drawAlignBottom(Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bmp) {
		int scaledHeight = getInnerHeightUnits((byte) 0, 1);
		int y1;
		if (scaledHeight > bmp.getHeight()) {
			int halfMargin = (int)Math.ceil((getOrientedHeightUnits((byte) 0, 1) - bmp.getHeight()) / 2);
			y1 = y + (int)(halfMargin * scale);
		} else {
			y1 = (int)((getInnerHeightUnits((byte) 0, 1) - bmp.getHeight() + getBorderHeight()) * scale);
		}
		drawBitmapScaled(canvas, paint, bmp, x, y1, scale);
	}
	
	/**
	 * 0 left, 1 top, 2 right, 3 bottom; any other value falls back to left.
	 */
	protected void drawAligned(int alignFlag, Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bmp) {
		switch(alignFlag) {
		case 0:
			drawAlignLeft(canvas, paint, scale, x, y, bmp);
			break;
		case 1:
			drawAlignTop(canvas, paint, scale, x, y, bmp);
			break;
		case 2:
			drawAlignRight(canvas, paint, scale, x, y, bmp);
			break;
		case 3:
			drawAlignBottom(canvas, paint, scale, x, y, bmp);
			break;
		default:
			drawAlignLeft(canvas, paint, scale, x, y, bmp);
		}
	}
	
	/**
	 * Scales about the bitmap origin first and then translates, so (x, y) is in canvas pixels and
	 * is not multiplied by scale. A null bitmap draws nothing.
	 */
	protected void drawBitmapScaled(Canvas canvas, Paint paint, Bitmap bmp, int x, int y, float scale) {
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(x, y);
		if (bmp != null) {
			canvas.drawBitmap(bmp, matrix, paint);
		}
	}
	
	public void deleteFromDatabase(SQLiteDatabase db) {
		PartitionDao dao = new PartitionDao(db);
		dao.delete(this.partition);
	}
	
	/**
	 * Deletes any existing file, creates the subfolder if needed, and writes a PNG. Any exception
	 * returns false, including one from flush or close; a null bitmap also ends in the catch,
	 * after the old file is already gone.
	 */
	public boolean saveBitmapToFile(Bitmap bmp, String subDir, String fileName) {
		boolean success = false;
		FileOutputStream fos = null;
		try {
			File outFile = new File(getPartitionDir() + File.separator + subDir + File.separator + fileName);
			outFile.delete();
			File dir = new File(getPartitionDir() + File.separator + subDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			fos = new FileOutputStream(outFile);
			success = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
			success = false;
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Exception e2) {
					success = false;
				}
			}
		}
		return success;
	}
	
	/**
	 * Draws two strokes, each one scale thick, in the border colour: along the top edge and down
	 * the right edge from the rotated top-left.
	 */
	private void drawCornerBorder(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale) {
		int w = getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		paint.setColor(this.partition.getBorderColorRGB());
		canvas.drawRect(orig.x, orig.y, orig.x + w, orig.y + scale, paint);
		canvas.drawRect(orig.x + w - scale, orig.y + scale, orig.x + w, orig.y + h, paint);
	}
	
	/**
	 * diag is the mean of width and height. When height exceeds width, it draws an L at the
	 * top-right (top bar plus a right leg diag - w long) and a mirrored L at the bottom-left.
	 * Otherwise it draws a top bar diag long from the left and a bottom bar diag long ending at
	 * the right: w 100 and h 60 give diag 80, a top bar from 0 to 80 and a bottom bar from 20 to
	 * 100.
	 */
	private void drawBorderDouble(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale) {
		int w = getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		Point pt = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		int color = this.partition.getBorderColorRGB();
		int diag = (w + h) / 2;
		paint.setColor(color);
		if (diag > w) {
			canvas.drawRect(pt.x, pt.y, pt.x + w, pt.y + scale, paint);
			canvas.drawRect(pt.x + w - scale, pt.y + scale, pt.x + w, pt.y + diag - w, paint);
		} else {
			canvas.drawRect(pt.x, pt.y, pt.x + diag, pt.y + scale, paint);
		}
		if (diag > w) {
			canvas.drawRect(pt.x, pt.y + h - diag + w, pt.x + scale, pt.y + h - scale, paint);
			canvas.drawRect(pt.x, pt.y + h - scale, pt.x + w, pt.y + h, paint);
		} else {
			canvas.drawRect(pt.x + w - diag, pt.y + h - scale, pt.x + w, pt.y + h, paint);
		}
	}
	
	/**
	 * Surrounds the rectangle with copies of the border tile. The top edge is the scaled tile
	 * repeated to full width. The bottom edge is the same tile turned 180 degrees. The left and
	 * right edges are the tile repeated over the remaining height and turned -90 and +90 degrees.
	 * A null tiling result stops the method early and leaves the later edges undrawn.
	 */
	private void drawBorderImage(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale) {
		if (this.borderBitmap == null) {
			loadBorderBitmap();
		}
		if (this.borderBitmap == null) {
			return;
		}
		int w = getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		int srcW = this.borderBitmap.getWidth();
		int srcH = this.borderBitmap.getHeight();
		
//		Matrix矩阵：Matrix对象可以通过设置矩阵的变化来改变Bitmap的变换，例如Matrix对象可以对Bitmap进行旋转、放大缩小、错切和平移    
		
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		Bitmap scaledTop = Bitmap.createBitmap(this.borderBitmap, 0, 0, srcW, srcH, m, true);
		//画顶边
		int drawX = orig.x;
		int drawY = orig.y;
		Bitmap topEdge = BitmapUtils.tileHorizontally(scaledTop, w);
		if (topEdge == null) {
			return;
		}
		canvas.drawBitmap(topEdge, drawX, drawY, paint);
		
		//画底边
		m.postRotate(180.0f);
		Bitmap scaledBottom = Bitmap.createBitmap(this.borderBitmap, 0, 0, srcW, srcH, m, true);
		drawX = orig.x;
		drawY = orig.y + h - (int)(srcH * scale);
		Bitmap bottomEdge = BitmapUtils.tileHorizontally(scaledBottom, w);
		if (bottomEdge == null) {
			return;
		}
		canvas.drawBitmap(bottomEdge, drawX, drawY, paint);
		
		//画左边
		drawX = orig.x;
		drawY = orig.y + (int)(srcH * scale);
		// The side length is worked out back in unscaled pixels because the unscaled tile is
		// repeated before scaling. For example, h 120, tile height 4 and scale 2 give (120 - 16) /
		// 2 = 52.
		int edgeLength = (int)((int)(h - srcH * 2 * scale) / scale);
		Bitmap scaledLeftEdge = BitmapUtils.tileHorizontally(this.borderBitmap, edgeLength);
		if (scaledLeftEdge == null) {
			return;
		}
		m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(-90.0f);
		Bitmap leftBmp = Bitmap.createBitmap(scaledLeftEdge, 0, 0, scaledLeftEdge.getWidth(), scaledLeftEdge.getHeight(), m, true);
		canvas.drawBitmap(leftBmp, drawX, drawY, paint);
		
		//画右边
		drawX = (int)(orig.x + w - srcH * scale);
		drawY = (int)(orig.y + srcH * scale);
		m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(90.0f);
		
		Bitmap rightBmp = Bitmap.createBitmap(scaledLeftEdge, 0, 0, scaledLeftEdge.getWidth(), scaledLeftEdge.getHeight(), m, true);
		if (rightBmp == null) {
			return;
		}
		canvas.drawBitmap(rightBmp, drawX, drawY, paint);
	}
	
	private void drawBorderSingle(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale) {
		drawBorderImage(canvas, paint, bounds, canvasRect, scale);
	}
	
	/**
	 * The effect index is shifted by one: indices 0 to 8 draw image tiles, 9 and 10 the corner
	 * style, 11 and 12 the double style, and any other value draws nothing.
	 */
	private void drawBorderByStyle(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale) {
		switch(this.partition.getBorderEffectsIndex() + 1) {
		case 1:case 2:case 3:case 4:case 5:case 6:case 7:case 8:case 9:
			drawBorderImage(canvas, paint, bounds, canvasRect, scale);
			break;
		case 10:case 11:
			drawCornerBorder(canvas, paint, bounds, canvasRect, scale);
			break;
		case 12:case 13:
			drawBorderDouble(canvas, paint, bounds, canvasRect, scale);
		}
	}
	
	/**
	 * Border type 1 picks a style by effect index, while every other type always tiles the border
	 * image.
	 */
	protected void drawBorder(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		if (preview) {
			return;
		}
		if (!this.partition.getBorderFlag()) {
			return;
		}
		if (this.partition.getBorderType() == 1) {
			drawBorderByStyle(canvas, paint, bounds, canvasRect, scale);
		} else {
			drawBorderSingle(canvas, paint, bounds, canvasRect, scale);
		}
	}
	
	/**
	 * Chooses the asset folder by border type. For type 1, pixels of the fixed colour -65536 are
	 * recoloured to the partition's border colour unless those colours match; other types keep the
	 * asset as loaded. The callers treat a null result as no border.
	 */
	public void loadBorderBitmap() {
		Bitmap src = null;
		if (this.partition.getBorderType() == 1) {
			src = BitmapUtils.loadAssetBitmap(this.context.getResources().getAssets(), "border/single", this.partition.getBorderName());
		} else {
			src = BitmapUtils.loadAssetBitmap(this.context.getResources().getAssets(), "border/double", this.partition.getBorderName());
		}
		if (this.partition.getBorderType() == 1 && this.partition.getBorderColorRGB() != -65536) {
			this.borderBitmap = animation.cache.BitmapUtils.replaceColor(src, -65536, this.partition.getBorderColorRGB());
		} else {
			this.borderBitmap = src;
		}
	}
	
	/**
	 * Strokes a repeating pattern inside the border, clipped to the inner area, and restores the
	 * canvas afterwards. Style 0 is treated as 1. A non-zero count from the model sets the number
	 * of columns; when the count is 0, enough columns are drawn to cover the width, including a
	 * final partial column. For example, width 100 at step 16 gives 7.
	 */
	protected void drawBackground(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		if (preview) {
			return;
		}
		if (!this.partition.getBackgroundFlag()) {
			return;
		}
		int innerWidth = getInnerWidth(this.partition.getOrientationT(), scale);
		int innerHeight = getInnerHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		if (this.partition.getBorderFlag()) {
			orig = new Point((int)(orig.x + getBorderHeight() * scale), (int)(orig.y + getBorderHeight() * scale));
		}
		int lineCount = this.partition.getBackgroundNumberValue();
		paint.setColor(this.partition.getBackgroundColorRGB());
		paint.setStyle(Paint.Style.STROKE);
		// A stroke width equal to scale keeps each model pixel one scaled pixel wide. The style,
		// colour and width stay set on the caller's Paint after this method returns.
		paint.setStrokeWidth(scale);
		byte style = this.partition.getBackgroundImageIndex();
		if (style == 0) {
			style = 1;
		}
		canvas.save();
		canvas.clipRect(orig.x, orig.y, orig.x + innerWidth, orig.y + innerHeight);
		
		switch (style) {
			// Vertical lines every 8 units; the break stops a model-supplied count from drawing
			// past the inner width.
			case 1: {
				int step = (int) (8.0f * scale);
				if (lineCount == 0) {
					lineCount = innerWidth / step;
					if (innerWidth % step != 0) {
						lineCount++;
					}
				}
				for (int i = 0; i < lineCount; i++) {
					int currentX = i * step;
					if (currentX >= innerWidth) {
						break;
					}
					int left2 = orig.x;
					int top2 = orig.y;
					canvas.drawLine(left2 + currentX, top2, left2 + currentX, top2 + innerHeight - 1, paint);
				}
				break;
			}
			// Diagonal lines spaced one step apart, measured along width plus height, with i = 0
			// skipped. Each branch picks end points on the left, top, bottom or right edge,
			// depending on whether the offset has passed the width, the height, or both.
			case 2: {
				int left2 = orig.x;
				int right = left2 + innerWidth - 1;
				int top2 = orig.y;
				int bottom = top2 + innerHeight - 1;
				int step = (int) (8.0f * scale);
				if (lineCount == 0) {
					int total = innerWidth + innerHeight;
					lineCount = total / step;
					if (total % step != 0) {
						lineCount++;
					}
				}
				for (int i = 0; i < lineCount; i++) {
					int currentX = i * step;
					if (currentX > 0 && currentX < innerWidth + innerHeight) {
						if (currentX < innerWidth) {
							if (currentX < innerHeight) {
								canvas.drawLine(left2, bottom - currentX + 1, currentX + left2 - 1, bottom, paint);
							} else {
								int lineEnd = currentX + left2;
								canvas.drawLine(lineEnd - innerHeight, top2, lineEnd - 1, bottom, paint);
							}
						} else if (currentX > innerHeight) {
							canvas.drawLine(left2 + currentX - innerHeight, top2, right, bottom - (currentX - innerWidth), paint);
						} else {
							canvas.drawLine(left2, bottom - currentX + 1, right, bottom - (currentX - innerWidth), paint);
						}
					}
				}
				break;
			}
			// Squares 15 units wide on an 18-unit grid. Rows are rounded up the same way as
			// columns, and the grid is inset one pixel from the inner origin.
			case 3: {
				int size = (int) (15.0f * scale);
				int step = (int) (18.0f * scale);
				if (lineCount == 0) {
					lineCount = innerWidth / step;
					if (innerWidth % step != 0) {
						lineCount++;
					}
				}
				int rows = innerHeight / step;
				if (innerHeight % step != 0) {
					rows++;
				}
				int left = orig.x + 1;
				int top = orig.y + 1;

				for (int i = 0; i < lineCount; i++) {
					for (int j = 0; j < rows; j++) {
						int left2 = i * step + left;
						int top2 = j * step + top;
						canvas.drawRect(left2, top2, left2 + size, top2 + size, paint);
					}
				}
				break;
			}
			// Diamonds on the same 18-unit grid, each built from the midpoints of a 15-unit cell.
			case 4: {
				int size = (int) (15.0f * scale);
				int step = (int) (18.0f * scale);
				if (lineCount == 0) {
					lineCount = innerWidth / step;
					if (innerWidth % step != 0) {
						lineCount++;
					}
				}
				int rows = innerHeight / step;
				if (innerHeight % step != 0) {
					rows++;
				}
				int left = orig.x + 1;
				int top = orig.y + 1;

				for (int i = 0; i < lineCount; i++) {
					for (int j = 0; j < rows; j++) {
						Path path = new Path();
						int left2 = i * step + left;
						int half = size / 2;
						float centerX = left2 + half;
						int top2 = j * step + top;
						path.moveTo(centerX, top2);
						float centerY = half + top2;
						path.lineTo(left2 + size, centerY);
						path.lineTo(centerX, top2 + size);
						path.lineTo(left2, centerY);
						path.close();
						canvas.drawPath(path, paint);
					}
				}
				break;
			}
			// Circles on the same grid, with radius equal to half the 15-unit size.
			case 5: {
				int size = (int) (15.0f * scale);
				int step = (int) (18.0f * scale);
				if (lineCount == 0) {
					lineCount = innerWidth / step;
					if (innerWidth % step != 0) {
						lineCount++;
					}
				}
				int rows = innerHeight / step;
				if (innerHeight % step != 0) {
					rows++;
				}
				int left = orig.x + 1;
				int top = orig.y + 1;

				for (int i = 0; i < lineCount; i++) {
					for (int j = 0; j < rows; j++) {
						int half = size / 2;
						canvas.drawCircle(i * step + left + half, j * step + top + half, half, paint);
					}
				}
				break;
			}
			// Triangles on the same grid, apex at the top centre of each cell and base along its
			// bottom.
			case 6: {
				int size = (int) (15.0f * scale);
				int step = (int) (18.0f * scale);
				if (lineCount == 0) {
					lineCount = innerWidth / step;
					if (innerWidth % step != 0) {
						lineCount++;
					}
				}
				int rows = innerHeight / step;
				if (innerHeight % step != 0) {
					rows++;
				}
				int left = orig.x + 1;
				int top = orig.y + 1;

				for (int i = 0; i < lineCount; i++) {
					for (int j = 0; j < rows; j++) {
						Path path = new Path();
						int left2 = i * step + left;
						float centerX = size / 2 + left2;
						int top2 = j * step + top;
						path.moveTo(centerX, top2);
						float baseY = top2 + size;
						path.lineTo(left2, baseY);
						path.lineTo(left2 + size, baseY);
						path.close();
						canvas.drawPath(path, paint);
					}
				}
				break;
			}
			default:
				break;
		}
		canvas.restore();
	}

	/**
	 * Asks each runner to stop but keeps the list, so allFramesFinished and allFramesLoaded still
	 * inspect those runners.
	 */
	public void refreshFrames() {
		for (Object obj : this.frameRunners) {
			WebCoolRenderer renderer = (WebCoolRenderer)obj;
			renderer.requestStop();
		}
	}

	/**
	 * Returns true only when every runner's started flag is set; an empty list also gives true.
	 */
	public boolean allFramesFinished() {
		for (Object obj : this.frameRunners) {
			WebCoolRenderer renderer = (WebCoolRenderer)obj;
			if (!renderer.started) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The list is cleared before the new runners are built, and the old runners are not asked to
	 * stop here. Each CoolItem gets one runner, which is handed this renderer and started
	 * immediately.
	 */
	public void reloadFrames() {
		this.frameRunners.clear();
		for (Object obj : this.frameList) {
			CoolItem item = (CoolItem)obj;
			WebCoolRenderer renderer = new WebCoolRenderer(this.context, this, item);
			this.frameRunners.add(renderer);
			renderer.requestStart();
		}
	}
	
	/**
	 * Draws a 1-pixel rectangle one pixel outside the area, in one fixed colour when the partition
	 * is selected and another when it is not.
	 */
	protected void drawSelectionOutline(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		if (preview) {
			return;
		}
		int w = getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);
		if (this.partition.getSelected()) {
			paint.setColor(-256);
		} else {
			paint.setColor(-1);
		}
		canvas.drawRect(orig.x - 1, orig.y - 1, orig.x + w + 1, orig.y + h + 1, paint);
	}
	
	/**
	 * Returns true only when every runner's done flag is set; an empty list also gives true.
	 */
	public boolean allFramesLoaded() {
		for (Object obj : this.frameRunners) {
			WebCoolRenderer renderer = (WebCoolRenderer)obj;
			if (!renderer.done) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Parses the model's content string: entries are separated by commas, fields by semicolons,
	 * and the first field is the file name. Names containing "gif" in any case keep their name as
	 * content. Other names get italic set and their content name with "swf" replaced by "png".
	 */
	public void initCoolBackground() {
		this.coolCache.clear();
		this.frameList.clear();
		this.frameIndexMap.clear();
		String cs = this.partition.getCoolBackgroundContent();
		// The content must not be null. An empty string leaves the caches empty and leaves the
		// model's counts unchanged.
		if (cs.isEmpty()) {
			return;
		}
		String[] parts = cs.split(",");
		String imageNumber = "";
		int startIndex = 0;
		int frameCount = 0;

		for(int i = 0; i < parts.length; ++i) {
			String[] p = parts[i].split(";");
			ProgramSettings ps = new ProgramSettings();
			String name = p[0];
			ps.title = name;
			String ss;
			if (name.toLowerCase().contains("gif")) {
				ps.italic = false;
				ss = name;
			} else {
				ps.italic = true;
				ss = name.replace("swf", "png");
			}

			// Names without a "u" are built-in entries and need at least six fields, or indexing
			// or parseInt throws. Names with a "u" are user backgrounds stored in this partition's
			// UserBackground folder; they get fontSize 2 and a frame count of 0.
			if (name.indexOf("u") == -1) {
				ps.fontName = "coolbackground" + File.separator + ps.title;
				ps.content = "coolbackground" + File.separator + ss;
				ps.fontSize = Integer.parseInt(p[1]);
				ps.exitMode = Integer.parseInt(p[2]);
				ps.speed = Integer.parseInt(p[3]);
				ps.stayTime = Integer.parseInt(p[4]);
				ps.entryMode = Integer.parseInt(p[5]);
			} else {
				ps.fontSize = 2;
				ps.italic = false;
				ps.fontName = this.getPartitionDir() + File.separator + "UserBackground" + File.separator + ps.title;
				ps.content = this.getPartitionDir() + File.separator + "UserBackground" + File.separator + ps.title;
				frameCount = 0;
			}

			// An optional seventh field sets the direction, which is copied into CoolItem.mode.
			if (p.length > 6) {
				ps.direction = Integer.parseInt(p[6]);
			}

			// Three named entries compute their frame count from the inner area in partition
			// units. Other built-in entries take the model's Frame value, replaced by the exitMode
			// field when fontSize is 1 and exitMode is non-zero.
			if (name.equals("00000006.gif")) {
				frameCount = SnowEffect.computeSpacing(this.getInnerWidthUnits(this.partition.getOrientationT(), 1), this.getInnerHeightUnits(this.partition.getOrientationT(), 1));
			} else if (name.equals("00000007.gif")) {
				frameCount = ScrollAnimation.computeStep(this.getInnerWidthUnits(this.partition.getOrientationT(), 1), this.getInnerHeightUnits(this.partition.getOrientationT(), 1));
			} else if (name.equals("00000008.gif")) {
				frameCount = StripeEffect.stripeLength(this.getInnerHeightUnits(this.partition.getOrientationT(), 1));
			} else if (ps.fontSize != 2) {
				frameCount = this.findCoolModel(name).Frame;
				if (ps.fontSize == 1) {
					if (ps.exitMode != 0) {
						frameCount = ps.exitMode;
					}
				}
			}

			// Each entry is assigned startIndex, the sum of the earlier counts. For example,
			// counts 12, 0 (a user entry) and 30 give indices 0, 12 and 12 and a total of 42,
			// while imageNumber lists only the built-in counts as "12,30".
			if (ps.fontSize != 2) {
				if (!ps.italic) {
					this.frameIndexMap.put(name, startIndex);
				} else {
					CoolItem item = new CoolItem();
					item.fileName = name;
					item.index = startIndex;
					item.mode = ps.direction;
					this.frameList.add(item);
				}

				if (!imageNumber.isEmpty()) {
					imageNumber = imageNumber + ",";
				}

				imageNumber = imageNumber + frameCount;
			} else {
				this.frameIndexMap.put(name, startIndex);
			}

			startIndex += frameCount;
			this.coolCache.put(ps.title, ps);
		}

		// The total frame count written here is the value at which drawCoolBackground wraps its
		// index.
		this.partition.setCoolBackgroundImageNumber(imageNumber);
		this.partition.setCoolBackgroundNumber(startIndex);
	}
	
	/**
	 * For orientations 1 and 3 the model width is the height on screen; the float product is
	 * truncated.
	 */
	public int getScaledOrientedHeight(byte orientation, float scale) {
		float height;
		if (orientation != 0 && orientation != 2) {
			height = (float)this.partition.getWidth();
		} else {
			height = (float)this.partition.getHeight();
		}
		height *= scale;
		return (int)height;
	}

	public int getOrientedHeightUnits(byte orientation, int scale) {
		int value;
		if (orientation != 0 && orientation != 2) {
			value = this.partition.getWidth();
		} else {
			value = this.partition.getHeight();
		}
		return value * scale;
	}
	
	/**
	 * Keeps this partition inside the parent's area minus the parent's border on every side. If it
	 * is larger than that area, it is shrunk, its own border is dropped when twice the thickness
	 * no longer fits, and it is shifted inside; it is saved at once unless deferred. If it only
	 * sticks out, it is shifted and always saved. A parent 100 by 50 with border 4 allows (4, 4)
	 * to (96, 46), so a child at x 90 and width 20 moves to x 76.
	 */
	public void fitToParent(SQLiteDatabase db, PartitionRenderer parentRenderer, int row, boolean deferRefresh) {
		int parentWidth = parentRenderer.getPartitionModel().getWidth();
		int parentHeight = parentRenderer.getPartitionModel().getHeight();
		int margin = 0;
		if (parentRenderer.getPartitionModel().getBorderFlag()) {
			margin = parentRenderer.getBorderHeight();
		}
		int usableWidth = parentWidth - margin * 2;
		int usableHeight = parentHeight - margin * 2;
		int rightBound = margin + usableWidth;
		int bottomBound = margin + usableHeight;
		if (this.partition.getWidth() > usableWidth || this.partition.getHeight() > usableHeight) {
			if (this.partition.getWidth() > usableWidth) {
				this.partition.setWidth(usableWidth);
			}
			if (this.partition.getHeight() > usableHeight) {
				this.partition.setHeight(usableHeight);
			}
			if (this.partition.getBorderFlag()) {
				int borderH = getBorderHeight() * 2;
				if (borderH >= this.partition.getWidth() || borderH >= this.partition.getHeight()) {
					this.partition.setBorderFlag(false);
					this.partition.setBorderIndex(0);
				}
			}
			if (this.partition.getX() < margin) {
				this.partition.setX(margin);
			}
			if (this.partition.getX() + this.partition.getWidth() > rightBound) {
				this.partition.setX(this.partition.getX() - (this.partition.getX() + this.partition.getWidth() - rightBound));
			}
			if (this.partition.getY() < margin) {
				this.partition.setY(margin);
			}
			if (this.partition.getY() + this.partition.getHeight() > bottomBound) {
				this.partition.setY(this.partition.getY() - (this.partition.getY() + this.partition.getHeight() - bottomBound));
			}
			if (!deferRefresh) {
				this.partition.setReCreate(true);
				updateInDatabase(db);
			} else {
				// The deferred path stores the row and calls the subclass refresh() instead of
				// writing to the database.
				setStartRow(row);
				refresh();
			}
		} else if (this.partition.getX() < margin || this.partition.getY() < margin || this.partition.getX() + this.partition.getWidth() > rightBound || this.partition.getY() + this.partition.getHeight() > bottomBound) {
			if (this.partition.getX() < margin) {
				this.partition.setX(margin);
			}
			if (this.partition.getX() + this.partition.getWidth() > rightBound) {
				this.partition.setX(this.partition.getX() - (this.partition.getX() + this.partition.getWidth() - rightBound));
			}
			if (this.partition.getY() < margin) {
				this.partition.setY(margin);
			}
			if (this.partition.getY() + this.partition.getHeight() > bottomBound) {
				this.partition.setY(this.partition.getY() - (this.partition.getY() + this.partition.getHeight() - bottomBound));
			}
			this.partition.setReCreate(true);
			updateInDatabase(db);
		}
	}
	
	/**
	 * For orientations 1 and 3, the turn codes passed here are swapped relative to rotateBitmap (3
	 * for 1 and 1 for 3); orientation 2 uses 2 in both. Null or any other orientation returns the
	 * input.
	 */
	protected Bitmap rotateBackground(int orientationIndex, Bitmap bmp) {
		if (bmp == null) {
			return bmp;
		}
		switch(orientationIndex) {
		case 1:
			return BitmapUtils.rotate(bmp, 3);
		case 2:
			return BitmapUtils.rotate(bmp, 2);
		case 3:
			return BitmapUtils.rotate(bmp, 1);
		default:
			return bmp;
		}
	}
	
	/**
	 * Reads partition dir/subDir/count.png and scales it by c when c is above 1. It returns null
	 * when the file is missing or any exception is thrown.
	 */
	protected Bitmap loadCoolBackgroundFrame(String subDir, int count, int c) {
		String path = this.getPartitionDir() + File.separator + subDir + File.separator + count + ".png";
		Bitmap bmp = null;
		try {
			File file = new File(path);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(path)) {
					bmp = BitmapFactory.decodeStream(fis);
				}
				if (c > 1) {
					bmp = BitmapUtils.scaleBy(bmp, c);
				}
			}
		} catch (Exception e) {
			bmp = null;
		}
		return bmp;
	}
	
	/**
	 * Advances coolIndex on each call and wraps it to 0 once it reaches total - 1, so with a total
	 * of 3 the sequence from -1 is 0, 1, 2, 0. If that frame file is missing, the index resets and
	 * frame 0 is drawn instead. Pixels of the fixed colour -16777216 are made transparent before
	 * rotation and drawing at the inner origin.
	 */
	protected void drawCoolBackground(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		if (preview) {
			return;
		}
		if (!this.partition.getCoolBackgroundFlag()) {
			return;
		}
		
		int innerWidth = getInnerWidth(this.partition.getOrientationT(), scale);
		int innerHeight = getInnerHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		if (this.partition.getBorderFlag()) {
			orig = new Point((int)(orig.x + getBorderHeight() * scale), (int)(orig.y + getBorderHeight() * scale));
		}
		canvas.save();
		canvas.clipRect(orig.x, orig.y, innerWidth + orig.x, innerHeight + orig.y);
		if (this.coolIndex >= this.partition.getCoolBackgroundNumber() - 1) {
			this.coolIndex = 0;
		} else {
			this.coolIndex++;
		}
		if (!this.partition.getCoolBackgroundContent().isEmpty()) {
			String subDir = "CoolBackground";
			Bitmap bmp = this.loadCoolBackgroundFrame(subDir, this.coolIndex, 1);
			if (bmp != null) {
				Bitmap transparent = BitmapUtils.makeColorTransparent(bmp, -16777216);
				this.drawBitmapScaled(canvas, paint, this.rotateBackground(this.partition.getOrientationT(), transparent), orig.x, orig.y, scale);
			} else {
				this.coolIndex = 0;
				Bitmap firstBmp = this.loadCoolBackgroundFrame(subDir, 0, 1);
				if (firstBmp != null) {
					Bitmap transparent = BitmapUtils.makeColorTransparent(firstBmp, -16777216);
					this.drawBitmapScaled(canvas, paint, this.rotateBackground(this.partition.getOrientationT(), transparent), orig.x, orig.y, scale);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Draws filled bars centred on each side and L-shaped corner marks across a rectangle grown by
	 * one pixel. The bars are 16 dp long and the corner arms 12 dp; both shrink to half the
	 * smaller side when two arms would not fit, so a 20-pixel side gives 10. The thickness is 4
	 * dp, split evenly across the outline, and the colour is whatever the caller's Paint holds.
	 */
	protected void drawSelectionHandles(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		if (preview) {
			return;
		}
		if (!this.partition.getSelected()) {
			return;
		}
		int w = getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(bounds.left, bounds.top, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		orig = new Point(orig.x - 1, orig.y - 1);
		w += 2;
		h += 2;
		int cornerRadius = BitmapUtils.dpToPx(this.context, 8.0f);
		int cornerArrowSize = BitmapUtils.dpToPx(this.context, 12.0f);
		int cornerOffset = BitmapUtils.dpToPx(this.context, 4.0f) / 2;
		int maxSize = Math.min(w, h);
		if (cornerArrowSize * 2 > maxSize) {
			cornerRadius = maxSize / 2;
			cornerArrowSize = cornerRadius;
		}
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(orig.x + w / 2 - cornerRadius, orig.y - cornerOffset, orig.x + w / 2 + cornerRadius, orig.y + cornerOffset, paint);
		canvas.drawRect(orig.x + w / 2 - cornerRadius, orig.y + h - cornerOffset, orig.x + w / 2 + cornerRadius, orig.y + h + cornerOffset, paint);
		canvas.drawRect(orig.x - cornerOffset, orig.y + h / 2 - cornerRadius, orig.x + cornerOffset, orig.y + h / 2 + cornerRadius, paint);
		canvas.drawRect(orig.x + w - cornerOffset, orig.y + h / 2 - cornerRadius, orig.x + w + cornerOffset, orig.y + h / 2 + cornerRadius, paint);
		// Each corner is a closed six-point L outline: one arm along the horizontal edge, back
		// along the inner side, then down the vertical edge. All four corners are appended to the
		// same Path.
		Path corner = new Path();
		corner.moveTo(orig.x - cornerOffset, orig.y - cornerOffset);
		corner.lineTo(orig.x - cornerOffset + cornerArrowSize, orig.y - cornerOffset);
		corner.lineTo(orig.x - cornerOffset + cornerArrowSize, orig.y + cornerOffset);
		corner.lineTo(orig.x + cornerOffset, orig.y + cornerOffset);
		corner.lineTo(orig.x + cornerOffset, orig.y - cornerOffset + cornerArrowSize);
		corner.lineTo(orig.x - cornerOffset, orig.y - cornerOffset + cornerArrowSize);
		corner.close();
		canvas.drawPath(corner, paint);
		corner.moveTo(orig.x - cornerOffset, orig.y + h + cornerOffset);
		corner.lineTo(orig.x - cornerOffset + cornerArrowSize, orig.y + h + cornerOffset);
		corner.lineTo(orig.x - cornerOffset + cornerArrowSize, orig.y + h - cornerOffset);
		corner.lineTo(orig.x + cornerOffset, orig.y + h - cornerOffset);
		corner.lineTo(orig.x + cornerOffset, orig.y + h + cornerOffset - cornerArrowSize);
		corner.lineTo(orig.x - cornerOffset, orig.y + h + cornerOffset - cornerArrowSize);
		corner.close();
		canvas.drawPath(corner, paint);
		corner.moveTo(orig.x + w + cornerOffset, orig.y + h + cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset, orig.y + h + cornerOffset - cornerArrowSize);
		corner.lineTo(orig.x + w - cornerOffset, orig.y + h + cornerOffset - cornerArrowSize);
		corner.lineTo(orig.x + w - cornerOffset, orig.y + h - cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset - cornerArrowSize, orig.y + h - cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset - cornerArrowSize, orig.y + h + cornerOffset);
		corner.close();
		canvas.drawPath(corner, paint);
		corner.moveTo(orig.x + w + cornerOffset, orig.y - cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset, orig.y - cornerOffset + cornerArrowSize);
		corner.lineTo(orig.x + w - cornerOffset, orig.y - cornerOffset + cornerArrowSize);
		corner.lineTo(orig.x + w - cornerOffset, orig.y + cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset - cornerArrowSize, orig.y + cornerOffset);
		corner.lineTo(orig.x + w + cornerOffset - cornerArrowSize, orig.y - cornerOffset);
		corner.close();
		canvas.drawPath(corner, paint);
	}
	
	/**
	 * Works out the rotated origin first and then subtracts the bounds, and it strokes with a
	 * Paint of its own. A selected partition gets a dashed outline, 8 on and 8 off, in one colour;
	 * an unselected one gets a solid outline in another.
	 */
	protected void drawUnselectedFrame(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
		int w;
		if (preview) {
			return;
		}
		w = this.getScaledOrientedWidth(this.partition.getOrientationT(), scale);
		int h = this.getScaledOrientedHeight(this.partition.getOrientationT(), scale);
		Point orig = getScreenPoint(0, 0, scale);
		orig = getRotatedPoint(this.partition.getOrientationT(), orig, canvasRect, scale);
		Point origin = new Point(orig.x - bounds.left, orig.y - bounds.top);
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(1.0f);
		if (this.partition.getSelected()) {
			p.setColor(-16711681);
			p.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
			canvas.drawRect(origin.x, origin.y, origin.x + w, origin.y + h, p);
		} else {
			p.setColor(-1);
			canvas.drawRect(origin.x, origin.y, origin.x + w, origin.y + h, p);
		}
	}
	
	/**
	 * Order matters: the border goes first, the background pattern and cool frame are clipped
	 * inside it, and the outlines go on top. forceRefresh chooses the outline with handles over
	 * the plain frame. A preview returns here, so the preview checks in the called methods are not
	 * reached from this path.
	 */
	public void drawDecorations(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview, boolean forceRefresh) {
		if (preview) {
			return;
		}
		drawBorder(canvas, paint, bounds, canvasRect, scale, preview);
		drawBackground(canvas, paint, bounds, canvasRect, scale, preview);
		drawCoolBackground(canvas, paint, bounds, canvasRect, scale, preview);
		if (forceRefresh) {
			drawSelectionOutline(canvas, paint, bounds, canvasRect, scale, preview);
			drawSelectionHandles(canvas, paint, bounds, canvasRect, scale, preview);
		} else {
			drawUnselectedFrame(canvas, paint, bounds, canvasRect, scale, preview);
		}
	}
	
	/**
	 * Directions 0, 2 and any unknown value join the bitmaps side by side, while 1 and 3 stack
	 * them vertically. If either bitmap is null, the other is returned as is.
	 */
	protected Bitmap combineBitmaps(int direction, Bitmap bmp1, Bitmap bmp2) {
		switch(direction) {
		case 0:
		case 2:
			return concatHorizontal(bmp1, bmp2);
		case 1:
		case 3:
			return concatVertical(bmp1, bmp2);
		default:
			return concatHorizontal(bmp1, bmp2);
		}
	}
	
	/**
	 * The result is as tall as the taller bitmap, and each bitmap is centred vertically: heights
	 * 40 and 30 put the second one at y 5.
	 */
	private Bitmap concatHorizontal(Bitmap bmp1, Bitmap bmp2) {
		if (bmp2 == null) {
			return bmp1;
		}
		if (bmp1 == null) {
			return bmp2;
		}
		int height = Math.max(bmp1.getHeight(), bmp2.getHeight());
		Bitmap result = Bitmap.createBitmap(bmp1.getWidth() + bmp2.getWidth(), height, ImageConstants.BITMAP_CONFIG);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp1, 0.0f, (height - bmp1.getHeight()) / 2.0f, (Paint)null);
		canvas.drawBitmap(bmp2, (float)bmp1.getWidth(), (height - bmp2.getHeight()) / 2.0f, (Paint)null);
		return result;
	}
	
	/**
	 * The result is as wide as the wider bitmap, and each bitmap is centred horizontally beneath
	 * or above the other.
	 */
	private Bitmap concatVertical(Bitmap bmp1, Bitmap bmp2) {
		if (bmp2 == null) {
			return bmp1;
		}
		if (bmp1 == null) {
			return bmp2;
		}
		int width = Math.max(bmp1.getWidth(), bmp2.getWidth());
		Bitmap result = Bitmap.createBitmap(width, bmp1.getHeight() + bmp2.getHeight(), ImageConstants.BITMAP_CONFIG);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp1, (width - bmp1.getWidth()) / 2.0f, 0.0f, (Paint)null);
		canvas.drawBitmap(bmp2, (width - bmp2.getWidth()) / 2.0f, (float)bmp1.getHeight(), (Paint)null);
		return result;
	}
	
	/**
	 * Adds extra pixels after the source, on the right for orientations 0, 2 and unknown values
	 * and at the bottom for 1 and 3. The source stays at (0, 0), and the added area holds whatever
	 * a new bitmap starts with.
	 */
	protected Bitmap extendBitmap(int orientationIndex, Bitmap source, int extra) {
		switch(orientationIndex) {
		case 0:
		case 2:
			return extendWidth(source, extra);
		case 1:
		case 3:
			return extendHeight(source, extra);
		default:
			return extendWidth(source, extra);
		}
	}
	
	private Bitmap extendWidth(Bitmap bmp, int extraWidth) {
		Bitmap result = Bitmap.createBitmap(bmp.getWidth() + extraWidth, bmp.getHeight(),
				ImageConstants.BITMAP_CONFIG);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp, 0.0f, 0.0f, (Paint) null);
		return result;
	}
	
	private Bitmap extendHeight(Bitmap bmp, int extraHeight) {
		Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() + extraHeight,
				ImageConstants.BITMAP_CONFIG);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bmp, 0.0f, 0.0f, (Paint) null);
		return result;
	}
	
	/**
	 * Always returns true in this class; subclasses can override it.
	 */
	protected boolean isInRange(Rect bounds, float scale) {
		return true;
	}
	
	/**
	 * For orientations 1 to 3 the turn code passed equals the orientation; null or any other
	 * orientation returns the input.
	 */
	public Bitmap rotateBitmap(int orientationIndex, Bitmap bmp) {
		if (bmp == null) {
			return bmp;
		}
		switch(orientationIndex) {
		case 1:
			return BitmapUtils.rotate(bmp, 1);
		case 2:
			return BitmapUtils.rotate(bmp, 2);
		case 3:
			return BitmapUtils.rotate(bmp, 3);
		default:
			return bmp;
		}
	}
	
	/**
	 * Same file layout as loadCoolBackgroundFrame but without scaling; any exception gives null.
	 */
	protected Bitmap loadFrameFile(String subDir, int index) {
		String path = getPartitionDir() + File.separator + subDir + File.separator + index + ".png";
		try {
			File file = new File(path);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(path)) {
					return BitmapFactory.decodeStream(fis);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Loads an arbitrary file name from a subfolder of the partition directory; a missing file or
	 * any exception gives null.
	 */
	public Bitmap loadUserBackground(String subDir, String fileName) {
		String path = getPartitionDir() + File.separator + subDir + File.separator + fileName;
		try {
			File file = new File(path);
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(path)) {
					return BitmapFactory.decodeStream(fis);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Builds files dir/displayID/programID/partitionID. Nothing is created here; saveBitmapToFile
	 * makes the subfolders it writes into.
	 */
	public String getPartitionDir() {
		String filesDir = this.context.getFilesDir().getAbsolutePath();
		String fullPath = filesDir + File.separator + this.partition.getDisplayID() + File.separator + this.partition.getProgramID() + File.separator + this.partition.getPartitionID();
		return fullPath;
	}
	
	/**
	 * No-op default; subclasses can override it to react to position changes.
	 */
	public void onPositionChanged(SQLiteDatabase db, long flashCapacity, Point center, int innerWidth, int innerHeight) {}
	
	public abstract void release();
	
	/**
	 * fitToParent calls this when deferring, after storing the row.
	 */
	public abstract void refresh();
	
	public abstract void onLayoutChanged(boolean needsRepaint);
	
	public abstract boolean needsRedraw();
}
