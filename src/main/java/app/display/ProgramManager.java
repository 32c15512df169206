/*
 * Manages one display record and the list of its programs, each wrapped in a PartitionManager, and
 * writes their changes to the database. Every database method gets the DatabaseManager singleton,
 * calls init with the context and calls release when its work is done. Most writing methods wrap
 * their work in a transaction that is marked successful only at the end, catch any exception and
 * report it only through a false, null or unchanged result. The colour, size and correction fields
 * are compared by updateDisplay with the display model's current values to decide which programs
 * must be recoloured, resized, saved again or re-laid out.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.ICTypeDao;
import app.db.ModuleDao;
import app.db.ProgramDao;
import app.util.FileUtils;

import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ICTypeModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.ProgramModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProgramManager {

	/**
	 * Assigned by the two-argument constructor or by loadDisplay; nearly every other method
	 * dereferences it.
	 */
	private DisplayRecordStore display;
	/**
	 * Raw list of PartitionManager objects, one per program, in load or insertion order;
	 * loadPrograms clears and refills it and moveProgram reorders it.
	 */
	private List programs;
	/**
	 * This field and the ones through greenCorrection are written only by the constructors and
	 * setters and read only by updateDisplay, which compares each with the display model; the
	 * corrections start at 100 and the rest at 0.
	 */
	private byte colorType;
	private int width;
	private int height;
	private byte grayLevel;
	private int gammaCorrection;
	private byte redCorrection;
	private byte blueCorrection;
	private byte greenCorrection;
	private Context context;

	/**
	 * Deletes the display record, then has each program delete its partitions with the same
	 * database. Each program's screen then deletes the program's own row.
	 */
	private void deleteDisplayAndPrograms(SQLiteDatabase pDatabase) {
		display.deleteRecord(pDatabase);
		Iterator iter = programs.iterator();
		while (iter.hasNext()) {
			PartitionManager ptMgr = (PartitionManager) iter.next();
			ptMgr.deletePartitions(pDatabase);
			ptMgr.getScreen().deleteFromDatabase(pDatabase);
		}
	}

	/**
	 * Deletes the folder returned by getDisplayFilePath and everything under it.
	 */
	private void deleteDisplayFile() {
		String displayFileFolder = getDisplayFilePath();
		FileUtils.deleteRecursively(new File(displayFileFolder));
	}
	
	/**
	 * Leaves display null, so loadDisplay must run before any method that reads the display.
	 */
	public ProgramManager(Context pContext) {
		display = null;
		programs = null;
		colorType = 0;
		width = 0;
		height = 0;
		grayLevel = 0;
		gammaCorrection = 100;
		redCorrection = 100;
		blueCorrection = 100;
		greenCorrection = 100;
		context = pContext;
		programs = new ArrayList();
	}

	/**
	 * Wraps the given model in a new DisplayRecordStore, so this instance can use the display
	 * without calling loadDisplay.
	 */
	public ProgramManager(Context pContext, DisplayModel pDisplayModel) {
		display = null;
		programs = null;
		colorType = 0;
		width = 0;
		height = 0;
		grayLevel = 0;
		gammaCorrection = 100;
		redCorrection = 100;
		blueCorrection = 100;
		greenCorrection = 100;
		context = pContext;
		programs = new ArrayList();
		display = new DisplayRecordStore(context, pDisplayModel);
	}

	public void setWidth(int pWidth) {
		width = pWidth;
	}

	/**
	 * Writes the display record in its own transaction; a failure is swallowed, so the caller
	 * cannot tell whether the write happened, unlike trySaveDisplayConfig.
	 */
	public void saveDisplayConfig() {
		DatabaseManager mgr = null;
		try {
			mgr = DatabaseManager.getInstance();
			mgr.init(context);
			mgr.beginTransaction();

			display.updateRecord(mgr.getDatabase());
			mgr.setTransactionSuccessful();
		} catch (Exception localException) {
		} finally {
			if (mgr != null) {
				mgr.endTransaction();
				mgr.release();
			}
		}
	}

	/**
	 * Creates and saves a new program sized and coloured like the display, appends its
	 * PartitionManager and returns it; any exception returns null instead.
	 */
	public PartitionManager addProgram(String sProgramId, String sName) {
		PartitionManager localPartitionManager = null;
		DatabaseManager mgr = null;
		try {
			mgr = DatabaseManager.getInstance();
			mgr.init(context);
			mgr.beginTransaction();
			ProgramModel program = new ProgramModel();
			program.setCompanyID("1");
			program.setDisplayID(display.getDisplayModel().getDisplayID());
			program.setProgramID(sProgramId);
			program.setPartitionType((byte) 0);
			// The partition ID and the rich ID are both the program ID.
			program.setPartitionID(program.getProgramID());
			program.setRichID(program.getProgramID());
			program.setWidth(display.getDisplayModel().getWidth());
			program.setHeight(display.getDisplayModel().getHeight());
			program.setColorType(display.getDisplayModel().getColorType());
			program.setGrayLevel(display.getDisplayModel().getGrayLevel());
			program.setColorBytes(display.getDisplayModel().getColorBytes());
			program.setPartitionName(sName);
			// Order numbers are 1-based and the new program goes last: with three programs it gets
			// 4, and an empty list gives 1 by either branch.
			if ((programs == null) || (programs.size() == 0))
				program.setOrderNo(1);
			else
				program.setOrderNo(programs.size() + 1);
			localPartitionManager = new PartitionManager(context, program);

			// The screen's checked state mirrors the program's selected flag, as in loadPrograms.
			localPartitionManager.getScreen().setChecked(
					program.getSelected());
			localPartitionManager.getScreen().saveToDatabase(
					mgr.getDatabase());

			// Added only after the save has returned, so a failed save leaves the list as it was.
			programs.add(localPartitionManager);

			mgr.setTransactionSuccessful();
		} catch (Exception localException) {
			localPartitionManager = null;
		} finally {
			if (mgr != null) {
				mgr.endTransaction();
				mgr.release();
			}
		}
		return localPartitionManager;
	}

	/**
	 * Pushes the display model's current settings into every program in one transaction. Returns
	 * true only if every step ran without an exception, including the passes that follow the
	 * success mark.
	 */
	public boolean updateDisplay() {
		boolean flag = false;
		DatabaseManager mgr = null;
		try {
			mgr = DatabaseManager.getInstance();
			mgr.init(context);
			mgr.beginTransaction();

			// The reCreate flag is set on the model before its record is written.
			display.getDisplayModel().setReCreate(true);
			display.updateRecord(mgr.getDatabase());

			// Programs are reloaded with their partitions, so the changes below act on stored data
			// rather than on the list held before the call.
			loadPrograms(true, mgr.getDatabase(), false);
			boolean oldDirection = false;
			// Colour type or gray level changed: each program gets the new colour type, the
			// previous one from the colorType field, the new gray level and the display's colour
			// bytes.
			if ((colorType != display.getDisplayModel().getColorType())
					|| (grayLevel != display.getDisplayModel().getGrayLevel())) {
				List<?> ptMgrs = programs;
				Iterator<?> localIterator = ptMgrs.iterator();
				while (localIterator.hasNext()) {
					PartitionManager ptMgr = (PartitionManager) localIterator
							.next();
					ptMgr.applyColorSettings(mgr.getDatabase(), display
							.getDisplayModel().getColorType(), colorType, display
							.getDisplayModel().getGrayLevel(), display
							.getDisplayModel().getColorBytes());
				}

			}

			// Size changed. With FileUtils.checkProfession true and neither axis shrinking, only
			// the screen is resized and oldDirection is set; if either axis shrank, resizeAll is
			// used. With it false, each screen is resized and laid out again, and the program's
			// orientation is copied into each partition before its refresh() call. Example: stored
			// 64x32 with new 128x32 takes resizeScreen, while new 32x32 takes resizeAll.
			if ((width != display.getDisplayModel().getWidth())
					|| (height != display.getDisplayModel().getHeight())) {
				if (FileUtils.checkProfession(context)) {
					if ((width <= display.getDisplayModel().getWidth()) && (height <= display.getDisplayModel().getHeight())) {
						List<?> ptMgrs = programs;
						Iterator<?> localIterator = ptMgrs.iterator();
						while (localIterator.hasNext()) {
							PartitionManager ptMgr = (PartitionManager) localIterator
									.next();
							ptMgr.resizeScreen(mgr.getDatabase(),
									display.getDisplayModel().getWidth(), display
											.getDisplayModel().getHeight());
						}
						
						oldDirection = true;
					} else {
						List<?> ptMgrs = programs;
						Iterator<?> localIterator = ptMgrs.iterator();
						while (localIterator.hasNext()) {
							PartitionManager ptMgr = (PartitionManager) localIterator
									.next();
							ptMgr.resizeAll(mgr.getDatabase(),
									display.getDisplayModel().getWidth(), display
											.getDisplayModel().getHeight(), false);
						}
						
					}
				} else {
					List<?> ptMgrs = programs;
					Iterator<?> localIterator = ptMgrs.iterator();
					while (localIterator.hasNext()) {
						PartitionManager ptMgr = (PartitionManager) localIterator
								.next();
						ptMgr.resizeScreen(mgr.getDatabase(),
								display.getDisplayModel().getWidth(), display
										.getDisplayModel().getHeight());
						ptMgr.getScreen().setStartCol(65535);
						ptMgr.applyLayout();
						for (int i = 0; i < ptMgr.getPartitions().size(); i++) {
							((PartitionRenderer) ptMgr.getPartitions()
									.get(i)).getPartitionModel()
									.setOrientationT(
											ptMgr.getScreen().getProgram()
													.getOrientationT());
							((PartitionRenderer) ptMgr.getPartitions()
									.get(i)).refresh();
						}
					}
				}
			}

			// Any change to gamma or to one colour correction makes every program run persistAll,
			// with no other change.
			if ((gammaCorrection != display.getDisplayModel()
					.getGammaCorrection())
					|| (redCorrection != display.getDisplayModel()
							.getRedCorrection())
					|| (blueCorrection != display.getDisplayModel()
							.getBlueCorrection())
					|| (greenCorrection != display.getDisplayModel()
							.getGreenCorrection()))
				for (Iterator<?> it = programs.iterator(); it.hasNext();) {
					PartitionManager pm = (PartitionManager) it.next();
					pm.persistAll(mgr.getDatabase());
				}

			// The passes below run after this success mark; an exception there skips flag = true,
			// so the method returns false.
			mgr.setTransactionSuccessful();

			// Growth in colour type or gray level, or shrinking on either axis, makes every
			// program run applyOrientation. Otherwise, if the grow-only resize branch ran, every
			// program runs refreshScreen. With stored 64x32 and new 32x32, width 32 < 64 picks
			// applyOrientation.
			if ((display.getDisplayModel().getColorType() > colorType)
					|| (display.getDisplayModel().getGrayLevel() > grayLevel)
					|| (display.getDisplayModel().getWidth() < width)
					|| (display.getDisplayModel().getHeight() < height)) {
				
				for (Iterator<?> it = programs.iterator(); it.hasNext();) {
					PartitionManager pm = (PartitionManager) it.next();
					pm.applyOrientation();
				}
			} else if(oldDirection){
				for (Iterator<?> it = programs.iterator(); it.hasNext();) {
					PartitionManager pm = (PartitionManager) it.next();
					pm.refreshScreen();
				}
			}

			flag = true;
		} catch (Exception localException) {
		} finally {
			if (mgr != null) {
				mgr.endTransaction();
				mgr.release();
			}
		}
		return flag;
	}

	/**
	 * Reloads programs with partitions, releases the database, then passes the display's card type
	 * to every program; there is no transaction and no exception is caught.
	 */
	public void applyCardType() {
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		loadPrograms(true, mgr.getDatabase(), false);
		mgr.release();
		for (Iterator<?> it = programs.iterator(); it.hasNext();) {
			PartitionManager pm = (PartitionManager) it.next();
			pm.applyCardLimits(display.getDisplayModel().getCardType());
		}
	}

	/**
	 * Rows go first, then the display's folder on disk; the transaction is marked successful only
	 * after the folder deletion returns.
	 */
	public void deleteDisplay() {
		DatabaseManager mgr = null;
		try {
			mgr = DatabaseManager.getInstance();
			mgr.init(context);
			mgr.beginTransaction();
			deleteDisplayAndPrograms(mgr.getDatabase());

			deleteDisplayFile();
			mgr.setTransactionSuccessful();
		} catch (Exception localException) {
		} finally {
			if (mgr != null) {
				mgr.endTransaction();
				mgr.release();
			}
		}
	}

	/**
	 * Finds the card info for the display's card type, without a transaction.
	 */
	public CardInfoModel getCardInfo() {
		CardInfoModel cardInfo = null;
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		CardInfoDao dao = new CardInfoDao(mgr.getDatabase());

		cardInfo = dao.findByCardType(display.getDisplayModel().getCardType());
		mgr.release();
		return cardInfo;
	}

	/**
	 * Looks up a module by ID and colour type; this does not depend on the display.
	 */
	public ModuleModel getModule(String moduleID, byte colorType) {
		ModuleModel module = null;
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		ModuleDao dao = new ModuleDao(mgr.getDatabase());
		module = dao.getById(moduleID, colorType);
		mgr.release();
		return module;
	}
	
	public DisplayRecordStore getDisplayConfig() {
		return display;
	}
	
	/**
	 * The app's files directory joined with the display ID; deleteDisplayFile removes this folder.
	 */
	public String getDisplayFilePath(){
		return context.getFilesDir().getAbsolutePath() + File.separator + display.getDisplayModel().getDisplayID();
	}

	/**
	 * Returns the module DAO's default entry for the given colour value.
	 */
	public ModuleModel getModuleByType(byte pInfoColor) {
		ModuleModel module = null;
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		ModuleDao dao = new app.db.ModuleDao(mgr.getDatabase());
		module = dao.getDefault(pInfoColor);
		mgr.release();
		return module;
	}

	/**
	 * The display's IC type ID is turned into a string by concatenation before the lookup.
	 */
	public ICTypeModel getIcType() {
		ICTypeModel icType = null;
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		ICTypeDao dao = new ICTypeDao(mgr.getDatabase());
		icType = dao.getById("" + display.getDisplayModel().getICTypeID());
		mgr.release();
		return icType;
	}

	/**
	 * Returns the live list rather than a copy, so callers' changes affect this manager.
	 */
	public List<PartitionManager> getPrograms() {
		return programs;
	}

	/**
	 * Returns the first program whose model is selected, or null when none is or the list is
	 * empty; unlike getOrSelectFirstProgram, it never changes the selection.
	 */
	public PartitionManager getSelectedProgram() {
		PartitionManager part = null;
		if ((programs == null) || (programs.size() == 0))
			return part;

		for (Iterator<?> it = programs.iterator(); it.hasNext();) {
			PartitionManager pm = (PartitionManager) it.next();
			if (pm.getScreen().getProgram().getSelected())
				return pm;
		}
		return part;
	}

	/**
	 * Always clears programs first, so a null result from listPrograms leaves the list empty.
	 * reLoad decides whether each program's partitions are also read from db, and withoutRender is
	 * passed to listPrograms unchanged. The caller owns db and any transaction on it.
	 */
	public void loadPrograms(boolean reLoad, SQLiteDatabase db,
			boolean withoutRender) {
		programs.clear();
		ProgramDao dao = new ProgramDao(db);
		List<ProgramModel> programs2 = dao.listPrograms(
				display.getDisplayModel().getCompanyID(), display
						.getDisplayModel().getDisplayID(), withoutRender);
		if (programs2 == null)
			return;

		Iterator<ProgramModel> it = programs2.iterator();
		while (it.hasNext()) {
			ProgramModel program = it.next();
			PartitionManager pm = new PartitionManager(context, program);
			pm.getScreen().setChecked(program.getSelected());
			if (reLoad) {
				pm.loadPartitions(db);
			}
			programs.add(pm);
		}
	}

	/**
	 * Replaces display with a store wrapping the selected display row; the program list is left as
	 * it was.
	 */
	public void loadDisplay() {
		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		DisplayDao dao = new DisplayDao(mgr.getDatabase());
		DisplayModel model = dao.loadSelected();
		mgr.release();
		display = new DisplayRecordStore(context, model);
	}

	// moveType 1 moves the program one place towards the front, 2 one place
	// towards the back; moveTo is its current 1-based position.
	public void moveProgram(PartitionManager pm, int moveType, int moveTo) {
		if ((programs == null) || (programs.size() == 0))
			return;

		DatabaseManager mgr = DatabaseManager.getInstance();
		mgr.init(context);
		switch (moveType) {
		// Swap with the program before: with moveTo 3, the program at index 1 gets order 3, pm
		// gets order 2 and is reinserted at index 1. Position 1 is left alone.
		case 1:
			if (moveTo == 1) {
				mgr.release();
				return;
			}

			PartitionManager pm2 = (PartitionManager) programs
					.get(moveTo - 2);

			pm2.getScreen().getProgram().setOrderNo(moveTo);
			pm2.getScreen().updateInDatabase(mgr.getDatabase());
			pm.getScreen().getProgram().setOrderNo(moveTo - 1);
			pm.getScreen().updateInDatabase(mgr.getDatabase());
			// Removes pm as an object, not by index, before inserting it at its new index.
			programs.remove(pm);
			programs.add(moveTo - 2, pm);
			break;
		// Swap with the next program: in a list of four with moveTo 2, the program at index 2 gets
		// order 2, pm gets order 3 and ends at index 2. The last position is left alone.
		case 2:
			if (moveTo == programs.size()) {
				mgr.release();
				return;
			}

			PartitionManager pm3 = (PartitionManager) programs.get(moveTo);

			pm3.getScreen().getProgram().setOrderNo(moveTo);
			pm3.getScreen().updateInDatabase(mgr.getDatabase());
			pm.getScreen().getProgram().setOrderNo(moveTo + 1);
			pm.getScreen().updateInDatabase(mgr.getDatabase());
			programs.remove(pm);
			programs.add(moveTo, pm);
			break;
		}
		// Each order update is written on its own, without a transaction; any other moveType value
		// only releases the database.
		mgr.release();
	}

	/**
	 * Writes the display record without a transaction and returns false if that write throws.
	 */
	public boolean trySaveDisplayConfig() {
		boolean bContinue = true;
		DatabaseManager mgr = null;
		try {
			mgr = DatabaseManager.getInstance();
			mgr.init(context);

			display.updateRecord(mgr.getDatabase());
		} catch (Exception e) {
			bContinue = false;
		} finally {
			if (mgr != null)
				mgr.release();
		}

		return bContinue;
	}
	
	/**
	 * Returns the first selected program. If none is selected, the first program is marked
	 * selected and the display's reCreate flag is set and saved with it in one transaction. On
	 * failure its flag is reset but it is still returned; with no programs the result is null.
	 */
	public PartitionManager getOrSelectFirstProgram(){
		PartitionManager pm = null;
		for (PartitionManager program : getPrograms()) {
			if (program.getScreen().getProgram().getSelected())
				return program;
		}
		if (getPrograms().size() > 0) {
			DatabaseManager dbMgr = null;
			pm = getPrograms().get(0);
			try {
				dbMgr = DatabaseManager.getInstance();
				dbMgr.init(context);
				dbMgr.beginTransaction();
				pm.getScreen().getProgram().setSelected(true);
				getDisplayConfig().getDisplayModel().setReCreate(true);
				getDisplayConfig().updateReCreate(dbMgr.getDatabase());
				pm.getScreen().getProgram()
						.setSelected(true);
				pm.getScreen().updateInDatabase(
						dbMgr.getDatabase());
				dbMgr.setTransactionSuccessful();
			} catch (Exception localException) {
				pm.getScreen().getProgram().setSelected(false);

			} finally {
				if (dbMgr != null) {
					dbMgr.endTransaction();
					dbMgr.release();
				}
			}
		}
		return pm;
	}

	public void setBlueCorrection(byte blueCorrection) {
		this.blueCorrection = blueCorrection;
	}

	public void setColorType(byte colorType) {
		this.colorType = colorType;
	}

	public void setGammaCorrection(int gammaCorrection) {
		this.gammaCorrection = gammaCorrection;
	}

	public void setGrayLevel(byte grayLevel) {
		this.grayLevel = grayLevel;
	}

	public void setGreenCorrection(byte greenCorrection) {
		this.greenCorrection = greenCorrection;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setRedCorrection(byte redCorrection) {
		this.redCorrection = redCorrection;
	}
}
