/*
 * Builds and sends configuration and program data for a display card. It reads the display model
 * through ProgramManager and turns it into protocol objects: the display packet, IC frame, control
 * info, time, power and brightness tables, and network and WiFi settings. It hands these to a
 * ConnectionManager, and the numeric mode given to init decides which one is sent. The controller
 * is a lazily created singleton: init or initWithModel must run first, and the setters store
 * per-job inputs that sendAllParams reads when it dispatches on that mode. As the connection
 * manager's callback it locates or generates the .fkp file for a pinned program or the whole
 * display under filesDir/displayId, using a ProgramSender that cancelSend can stop. Device states
 * flow back through onStateChanged to one listener and are cached for getCurrentState.
 */
package app.display;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import animation.cache.AnimationFile;
import animation.cache.Cancellable;
import animation.cache.ProgramSender;
import animation.cache.RandomFile;

import app.codec.ByteUtil;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.error.AbortException;
import app.error.ConnectionManager;
import app.error.ConnectionManager.Callback.Result;
import app.error.DeviceState;
import app.error.StateListener;
import app.util.FileUtils;
import app.util.LocaleHelper;
import app.util.NetworkUtils;
import app.util.StringUtils;
import R.CardInfo;
import R.ControllerConfig;
import app.util.protocol.ControlInfo;
import R.DeviceConfig;
import R.DeviceInfo;
import R.Frame;
import R.Info;
import R.IpUtil;
import R.NetSettings;
import R.Packet;
import R.Section;
import R.Settings;
import R.SlotTable;
import R.DetailConfig;
import R.SmartStepConfig;
import R.Params;
import R.TimeWindowList;

import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.ICTypeModel;
import com.fk189.fkshow.model.UISmartDetailModel;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Facade that wires {@link ProgramManager file generation},
 * {@link ConnectionManager sending} and the protocol model together.
 *
 * For each push the caller provides enough state so that the controller can
 * find/generate the corresponding .fkp file and hand it to the connection manager.
 * State-change notifications are pushed back to the registered {@link OnResultListener}.
 */
public class DisplayController implements StateListener, ConnectionManager.Callback {

	/**
	 * Created on the first getInstance call and shared afterwards; it holds no context or display
	 * until init or initWithModel is called on it.
	 */
	private static DisplayController instance;

	private Context context;
	/**
	 * Stays null until init or initWithModel runs; most send and build methods dereference it
	 * without a check, so those entry points must come first.
	 */
	private ProgramManager displayManager = null;
	private OnResultListener resultListener = null;
	/**
	 * Filled together by setProgramState: isFromSaved chooses between the current clock and the
	 * parsed savedTime in buildTimeInfo, and hasSavedTime and savedIndex are passed unchanged to
	 * sendDateTime in mode 10.
	 */
	private boolean isFromSaved;
	private String savedTime;
	private boolean hasSavedTime = false;
	private int savedIndex;
	/**
	 * Set by init; selects the branch in sendAllParams and, when it equals 25, makes
	 * buildDisplayParams compute a width from the unit width instead of using the model's width.
	 */
	private int currentMode = 0;
	/**
	 * Read only by mode 64 in sendAllParams; while it is null that mode sends nothing and reports
	 * no state.
	 */
	private CardInfo readbackListener = null;
	private ConnectionManager sendManager = new ConnectionManager();
	private boolean autoRefresh = true;
	/**
	 * Points at the ProgramSender while writeProgramFile or writeDisplayFile is running and is
	 * cleared when they return or abort, so cancelSend can reach the writer in progress.
	 */
	private Cancellable activeWriter = null;

	/**
	 * Reset to null at the start of sendAllParams, so getCurrentState shows only states reported
	 * for the current job.
	 */
	private DeviceState lastState = null;
	/**
	 * Held for mode 82 and sent as is by sendSmartStepConfig.
	 */
	private SmartStepConfig stateListener = null;
	/**
	 * Set by setProgramInfo. A nonzero value pins programId, but only if containsProgram finds
	 * that ID; otherwise the callbacks fall back to the whole-display file. programIndex is used
	 * as the sequence number for a pinned program and as the writer mode for the whole display.
	 */
	private int programSelected = 0;
	private String programId = "";
	private int programIndex = 1;
	private String netSsid = "";
	private String netPassword = "";
	/**
	 * Raw codes sent unchanged in mode 80 by sendScreenSize.
	 */
	private int screenWidthCode = 0;
	private int screenHeightCode = 0;
	private Section smartDetailList = null;
	/**
	 * Filled from the writer's task list when a write returns -5, then copied into the Result
	 * items so the caller sees the card types involved.
	 */
	private LinkedList cardTypeList = new LinkedList();

	/**
	 * Callback invoked whenever the connection manager reports a new device state.
	 */
	public interface OnResultListener {
		void onResult(DeviceState state);
	}

	/**
	 * Singleton accessor.
	 *
	 * @return shared controller instance
	 */
	public static DisplayController getInstance() {
		// Lazy creation without synchronisation; the first caller creates the instance.
		if (instance == null) {
			instance = new DisplayController();
		}
		return instance;
	}

	/**
	 * Initialises the controller for the given mode, loading the display and,
	 * for mode 27, its programs.
	 *
	 * @param context  application context
	 * @param mode     operation mode
	 */
	public void init(Context context, int mode) {
		this.context = context;
		DatabaseManager db = DatabaseManager.getInstance();
		db.init(this.context);
		displayManager = new ProgramManager(this.context);
		displayManager.loadDisplay();
		if (displayManager.getDisplayConfig().getModel() != null && mode == 27) {
			displayManager.loadPrograms(true, db.getDatabase(), true);
		}
		db.release();
		currentMode = mode;
		this.context = context;
		sendManager.setContext(context);
		sendManager.setCallback(this);
		sendManager.setWifiFlags(true, false);
	}

	/**
	 * Same as {@link #init} but supplies the {@link DisplayModel} directly.
	 */
	public void initWithModel(Context context, int mode, DisplayModel model) {
		this.context = context;
		DatabaseManager db = DatabaseManager.getInstance();
		db.init(this.context);
		displayManager = new ProgramManager(this.context, model);
		if (mode == 27) {
			displayManager.loadPrograms(true, db.getDatabase(), true);
		}
		db.release();
		currentMode = mode;
		this.context = context;
		sendManager.setContext(context);
		sendManager.setCallback(this);
		sendManager.setWifiFlags(true, false);
	}

	/** @return whether the connection manager reports itself ready */
	public boolean isConnected() {
		return sendManager.isReady();
	}

	/**
	 * Asks the connection manager for the card list matching the cached card types.
	 *
	 * @param filterType card-type filter
	 * @return the list from the connection manager, or an empty list on failure
	 */
	public LinkedList readCardList(int filterType) {
		LinkedList result = new LinkedList();
		try {
			int[] cardTypes = readCardTypes();
			// The display's fixed-IP mode sends the search to its address, as sendAllParams does.
			DisplayModel model = displayManager != null ? displayManager.getDisplayConfig().getModel() : null;
			// A fixed-IP display sets a unicast target here that stays on the shared connection
			// manager after the search, until another call sets the target again.
			if (model != null && model.getWiFiSelectMode()) {
				sendManager.setWifiFlags(false, false);
				sendManager.setTarget(model.getWiFiFixedCardIP(), model.getWiFiFixedPort());
			}
			return sendManager.filterCards(cardTypes, filterType);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reads every card type from the card info table and sorts them ascending; an empty table
	 * gives an empty array, and a failure before the array is built gives null. Callers pass the
	 * result straight to the connection manager.
	 */
	private int[] readCardTypes() {
		int[] cardTypes = null;
		try {
			DatabaseManager db = DatabaseManager.getInstance();
			db.init(this.context);
			CardInfoDao dao = new CardInfoDao(db.getDatabase());
			ArrayList data = dao.queryAll();
			db.release();
			int count = data.size();
			cardTypes = new int[count];
			for (int i = 0; i < count; i++) {
				CardInfoModel temp = (CardInfoModel) data.get(i);
				cardTypes[i] = temp.getCardType();
			}
			Arrays.sort(cardTypes);
		} catch (Exception ex) {
		}
		return cardTypes;
	}

	/**
	 * Builds the display parameters and sends them.
	 *
	 * @return the result reported by the connection manager
	 */
	public boolean sendDisplayParams() {
		Packet data = buildDisplayParams();
		Frame icFrame = buildIcParams();
		if (data != null) {
			if (icFrame != null) {
				// Example: IC type 3 with color type 2 gives no frame, so the bit is cleared even
				// though buildDisplayParams set it.
				data.scanType = Packet.BitFlags.setIcEnabled(data.scanType, true);
			} else {
				data.scanType = Packet.BitFlags.setIcEnabled(data.scanType, false);
			}
		}
		return sendManager.sendPacket(data, icFrame, getLanguageCode());
	}

	/**
	 * Toggles auto refresh on the connection manager.
	 *
	 * @param data {@code true} to enable, {@code false} otherwise
	 */
	public void setAutoRefresh(boolean data) {
		autoRefresh = data;
		sendManager.setAutoRefresh(data);
	}

	/**
	 * Only stores values; buildTimeInfo and sendAllParams mode 10 read them later, so call this
	 * before sendAllParams.
	 */
	public void setProgramState(boolean src, String src1, boolean src2, int index) {
		isFromSaved = src;
		savedTime = src1;
		hasSavedTime = src2;
		savedIndex = index;
	}

	/**
	 * Only stores values; checkState, checkStatus and sendProgram read them when the connection
	 * manager calls back.
	 */
	public void setProgramInfo(int isT, String str, int index) {
		programSelected = isT;
		programId = str;
		programIndex = index;
	}

	/**
	 * Installs the {@link OnResultListener}.
	 *
	 * @param listener observer to be notified of state changes
	 */
	public void setResultListener(OnResultListener listener) {
		resultListener = listener;
	}

	public void setSmartParams(Section src) {
		smartDetailList = src;
	}

	public void setReadbackParams(CardInfo src) {
		readbackListener = src;
	}

	public void setScreenCodes(int width, int height) {
		screenWidthCode = width;
		screenHeightCode = height;
	}

	public void setPowerParams(SmartStepConfig src) {
		stateListener = src;
	}

	public void setNetCredentials(String str, String str1) {
		netSsid = str;
		netPassword = str1;
	}

	public void sendAllParams() {
		lastState = null;
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		// A missing model counts as automatic WiFi, so the fixed branch below runs only with a
		// non-null model.
		boolean isWiFi = model != null ? !model.getWiFiSelectMode() : true;
		int[] cardType = readCardTypes();
		sendManager.setCardTypes(cardType);
		if (isWiFi) {
			configureNetwork(model);
		} else {
			sendManager.setWifiFlags(false, false);
			if (model.getWiFiFixedDomainSelect()) {
				sendManager.setTarget(model.getWiFiFixedDomainName(), model.getWiFiFixedPort());
			} else {
				sendManager.setTarget(model.getWiFiFixedCardIP(), model.getWiFiFixedPort());
			}
		}
		switch (currentMode) {
		case 10:
			Params info = buildTimeInfo();
			sendManager.sendDateTime(info, isFromSaved, hasSavedTime, savedIndex);
			break;
		case 15:
			// Card types are read again here even though they were read above.
			cardType = readCardTypes();
			ControlInfo config = buildControlInfo();
			if (config == null) {
				// A null control info, from a failed packet build, is reported to the listener as
				// a failure state instead of starting a send.
				reportFailure(15);
				break;
			}
			// Card version comes from the card info table; 0 when the card type is not listed.
			int cardVersion = getCardVersion(displayManager.getDisplayConfig().getModel().getCardType());
			sendManager.sendDeviceState(cardType, config, 1, cardVersion);
			break;
		case 16:
			sendManager.sendTimeSet();
			break;
		case 17:
			sendManager.sendPowerInfo();
			break;
		case 18:
			sendManager.sendReset();
			break;
		case 19:
			TimeWindowList data2 = buildPowerParams();
			sendManager.sendPowerTimes(data2);
			break;
		case 20:
			SlotTable data3 = buildLightParams();
			sendManager.sendLightTimes(data3);
			break;
		case 21:
			int value = model.getLightMenuValue();
			// The model keeps a zero-based menu value; the card receives it plus one, so a stored
			// 0 is sent as 1.
			sendManager.sendLightMenu(value + 1);
			break;
		case 25:
			// Same IC-bit handling as sendDisplayParams; because currentMode is 25,
			// buildDisplayParams derives the width from the unit width.
			Packet data1 = buildDisplayParams();
			Frame icFrame = buildIcParams();
			if (data1 != null) {
				if (icFrame != null) {
					data1.scanType = Packet.BitFlags.setIcEnabled(data1.scanType, true);
				} else {
					data1.scanType = Packet.BitFlags.setIcEnabled(data1.scanType, false);
				}
			}
			sendManager.sendDisplayPacket(data1, icFrame, getLanguageCode());
			break;
		case 27:
			// Registered before the send, because this job's file preparation relies on the
			// callback methods of this class: checkState, checkStatus and sendProgram.
			sendManager.prepareCallback(this);
			cardType = readCardTypes();
			config = buildControlInfo();
			if (config == null) {
				reportFailure(27);
				break;
			}
			cardVersion = getCardVersion(displayManager.getDisplayConfig().getModel().getCardType());
			// Passes the model's adjust time along with the control info, unlike mode 15.
			sendManager.sendWithAdjust(cardType, config, cardVersion, displayManager.getDisplayConfig().getModel().getAdjustTime());
			break;
		case 28:
			Settings netData = buildNetParams();
			sendManager.sendNetSettings(netData);
			break;
		case 64:
			if (readbackListener != null) {
				sendManager.sendReadbackInfo(readbackListener);
			}
			break;
		case 73:
      ControllerConfig wifiData = buildWifiConfig();
			// The second argument is true only when the card info table lists the display's card
			// type with WiFi.
			sendManager.sendConfig(wifiData, hasWifiCard());
			break;
		case 77:
			// The boolean WiFi flag is sent as 1 or 0.
			sendManager.sendWifiEnable(model.getCardWiFiEnable() ? 1 : 0);
			break;
		case 80:
			sendManager.sendScreenSize(screenWidthCode, screenHeightCode);
			break;
		case 82:
			sendManager.sendSmartStepConfig(stateListener);
			break;
		case 96:
			sendManager.sendSmartParams(smartDetailList);
			break;
		case 97:
			sendManager.sendBlank();
			break;
		case 1000:
			cardType = readCardTypes();
			sendManager.sendCardInfo(cardType);
			break;
		case 1001:
			cardType = readCardTypes();
			sendManager.sendCardVersions(cardType);
			break;
		case 1002:
			String dir = context.getFilesDir().getAbsolutePath();
			Date date = Calendar.getInstance().getTime();
			// The pattern gives 17 digits down to milliseconds, so each readback gets its own file
			// name. Locale.CHINA only fixes the digits and calendar used for formatting.
			DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
			String path = dir + File.separator + "Readback" + format.format(date) + ".fxd";
			cardType = readCardTypes();
			sendManager.readbackTo(cardType, path);
			break;
		case 1003:
			cardType = readCardTypes();
			sendManager.readCardData(cardType);
			break;
		case 1004:
			sendManager.sendNetCredentials(netSsid, netPassword);
			break;
		}
	}

	/**
	 * Cancels the in-flight file writer and stops sending.
	 */
	public void cancelSend() {
		Cancellable writer = activeWriter;
		if (writer != null) {
			writer.cancel();
		}
		sendManager.stopSend();
	}

	/**
	 * Checks the whole-display file.
	 *
	 * @return code 1 when the file exists and need not be rebuilt, otherwise 7
	 */
	public Result checkDisplayState() {
		// Starts at 7 so that any exception, such as a missing model, reports "needs building".
		Result result = new Result();
		result.code = 7;
		try {
			String dir = context.getFilesDir().getAbsolutePath();
			String displayId = displayManager.getDisplayConfig().getModel().getDisplayID();
			String fileName = displayId + ".fkp";
			String filePath = dir + File.separator + displayId + File.separator + fileName;
			// A display-wide reCreate flag forces 7 even when the file exists.
			if (!isReCreate() && fileExists(filePath)) {
				result.code = 1;
			} else {
				result.code = 7;
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Caches the latest device state and forwards it to the registered
	 * {@link OnResultListener}.
	 *
	 * @param src newly reported device state
	 */
	@Override
	public void onStateChanged(DeviceState src) {
		// Cached before notifying, so a listener that calls getCurrentState sees the same state.
		lastState = src;
		OnResultListener listener = resultListener;
		if (listener != null) {
			listener.onResult(src);
		}
	}

	/** Reports a job that could not start as failed (phase 7, reason 4), as ConnectionManager does. */
	private void reportFailure(int code) {
		DeviceState state = new DeviceState();
		state.setCode(code);
		state.setSize(7);
		state.setPort(4);
		onStateChanged(state);
	}

	/**
	 * Callback: checks whether the file for the pinned program, or for the whole
	 * display, is already available.
	 *
	 * @return classified {@link Result}
	 */
	@Override
	public Result checkState() {
		// A pinned program is used only when selection is on and the ID is among the loaded
		// programs; a stale ID falls back to the display check.
		if (programSelected != 0 && containsProgram(programId)) {
			return checkProgramState(programId, programIndex);
		}
		return checkDisplayState();
	}

	/**
	 * Callback: generates the file for the pinned program, or for the whole display.
	 *
	 * @return {@link Result} describing the outcome
	 * @throws AbortException when file generation is aborted
	 */
	@Override
	public Result sendProgram() throws AbortException {
		// Generates or reuses the file chosen as in checkState; an abort from the writer
		// propagates after the partial file is removed.
		return sendCurrentProgram();
	}

	/** @return the underlying {@link ConnectionManager} */
	public ConnectionManager getSendManager() {
		return sendManager;
	}

	/**
	 * Callback: checks the display and its programs before sending.
	 *
	 * @return {@link Result} describing the outcome
	 */
	@Override
	public Result checkStatus() {
		// Same program-or-display choice as checkState, but checks partition counts instead of
		// files.
		if (programSelected != 0 && containsProgram(programId)) {
			return checkProgramStatus(programId);
		}
		return checkDisplayStatus();
	}

	/** @return {@code true} unless the display uses a fixed WiFi target. */
	public boolean isWifiSelectMode() {
		if (displayManager == null || displayManager.getDisplayConfig().getModel() == null) {
			return true;
		}
		return !displayManager.getDisplayConfig().getModel().getWiFiSelectMode();
	}

	/**
	 * Configures the target and lets the connection manager send over WiFi.
	 *
	 * @param progIndex value passed to the connection manager
	 * @return {@code true} for success, {@code false} otherwise
	 */
	public boolean sendWithWifi(int progIndex) {
		boolean success = false;
		try {
			DisplayModel model = displayManager.getDisplayConfig().getModel();
			boolean isWiFi = model != null ? !model.getWiFiSelectMode() : true;
			int[] cardType = readCardTypes();
			sendManager.setCardTypes(cardType);
			if (isWiFi) {
				configureNetwork(model);
			} else {
				sendManager.setWifiFlags(false, false);
				if (model.getWiFiFixedDomainSelect()) {
					sendManager.setTarget(model.getWiFiFixedDomainName(), model.getWiFiFixedPort());
				} else {
					sendManager.setTarget(model.getWiFiFixedCardIP(), model.getWiFiFixedPort());
				}
			}
			success = sendManager.sendToWifi(progIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/** @return the last reported device state ({@code null} until one arrives) */
	public DeviceState getCurrentState() {
		return lastState;
	}

	/** @return the active {@link ProgramManager} */
	public ProgramManager getDisplayManager() {
		return displayManager;
	}

	/**
	 * True only when a loaded program with this ID has its reCreate flag set; unknown IDs give
	 * false, so an existing file is reused.
	 */
	private boolean hasRecreateProgram(String programId) {
		boolean result = false;
		List programs = displayManager.getPrograms();
		if (programs != null) {
			for (int i = 0; i < programs.size(); i++) {
				PartitionManager program = (PartitionManager) programs.get(i);
				if (program.getScreen().getProgram().getProgramID().equals(programId) && program.getScreen().getProgram().getReCreate()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Display-wide flag; it makes the whole-display file be rebuilt even if present.
	 */
	private boolean isReCreate() {
		return displayManager.getDisplayConfig().getModel().getReCreate();
	}

	/**
	 * With isFromSaved true the current clock is used. Otherwise savedTime is parsed as yyyy-MM-dd
	 * HH:mm:ss, and a parse failure leaves the current clock in place. Calendar months are
	 * zero-based, so MONTH 2 is sent as 3; a time of 08:05:09 gives hour 8, minute 5 and second 9.
	 */
	private Params buildTimeInfo() {
		Params result = new Params();
		Calendar calendar = Calendar.getInstance();
		if (!isFromSaved) {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				calendar.setTime(format.parse(savedTime));
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
		result.year = calendar.get(Calendar.YEAR);
		result.month = calendar.get(Calendar.MONTH) + 1;
		result.day = calendar.get(Calendar.DAY_OF_MONTH);
		result.hour = calendar.get(Calendar.HOUR_OF_DAY);
		result.minute = calendar.get(Calendar.MINUTE);
		result.second = calendar.get(Calendar.SECOND);
		return result;
	}

	/**
	 * Turns the display model into the parameter packet. Any exception, such as a missing model or
	 * a zero unit width, makes the result null, and callers treat null as failure.
	 */
	private Packet buildDisplayParams() {
		Packet result = null;
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		result = new Packet();
		try {
			int lang = getLanguageCode();
			result.cardType = model.getCardType();
			result.mode = 1;
			// Language goes in the high nibble and 4 in the low nibble: language 1 gives 0x14 (20)
			// and language 3 gives 0x34 (52).
			result.headerByte = (byte)(((byte)(lang & 255) << 4) | (byte)(4 & 0xf));
			// 4 shifted right by 4 is 0, so shiftBits is always 0.
			result.shiftBits = Byte.valueOf("4") >> 4;
			result.dataType = 0;
			String[] sizeValues = { "16*8", "32*16", "64*32", "64*16", "8*8", "32*8", "64*8", "96*8", "128*8", "16*16", "96*16", "128*16", "32*32", "96*32", "128*32", "20*10", "24*12", "64*64", "128*64", "128*128", "40*20", "80*40", "48*24", "96*48" };
			result.unitFlag = 0;
			result.sizeIndex = 0;
			// Looks up the unit size in the table and stores its 1-based index: a 64*32 unit
			// matches entry 2 and gives 3, and an unlisted size keeps 0.
			String data = model.getUnitWidth() + "*" + model.getUnitHeight();
			for (int i = 0; i < sizeValues.length; i++) {
				if (sizeValues[i].equals(data)) {
					result.sizeIndex = i + 1;
					break;
				}
			}
			if (currentMode == 25) {
				// Width becomes the largest multiple of the unit width that fits in 128: unit 32
				// gives 32*4 = 128 and unit 48 gives 48*2 = 96. A zero unit width throws and nulls
				// the packet.
				result.width = (model.getUnitWidth() * (128 / model.getUnitWidth()));
				result.height = model.getUnitHeight();
			} else {
				result.width = model.getWidth();
				result.height = model.getHeight();
			}
			result.scanType = model.getScanTypeValue();
			// Model color types 1, 2 and 4 map to 0, 1 and 2; any other value maps to 0.
			switch(model.getColorType()) {
				case 1:
					result.colorType = 0;
					break;
				case 2:
					result.colorType = 1;
					break;
				case 4:
					result.colorType = 2;
					break;
				default:
					result.colorType = 0;
					break;
			}
			// Checks only the low four bits of scanType: 0 there gives 12 data bits and anything
			// else gives 13.
			if ((result.scanType & 15) == 0) {
				result.dataBits = 12;
			} else {
				result.dataBits = 13;
			}
			result.setGrayLevel(model.getGrayLevel());
			result.setColorBytes(model.getColorBytes());
			if (model.getDataPolarity()) {
				result.dataPolarity = 1;
			} else {
				result.dataPolarity = 0;
			}
			if (model.getOEPolarity()) {
				result.oePolarity = 1;
			} else {
				result.oePolarity = 0;
			}
			if (model.getLinePolarity()) {
				result.linePolarity = 1;
			} else {
				result.linePolarity = 0;
			}
			result.lockPort = model.getLockPort();
			result.ckPolarity = model.getCKPolarity();
			result.setChangeRG(model.getChangeRG());
			result.setDisplayMode(model.getDisplayMode());
			result.flowBits = 0;
			if (model.getDataFlow()) {
				result.flowBits = 1;
			}
			// Data flow is bit 0 and the row order sits from bit 4 up: row order 2 with data flow
			// on gives 0x21 (33).
			result.flowBits |= model.getRowOrder() << 4;
			result.scanDot = model.getScanDot();
			result.lineClearShadow = model.getLineClearShadow();
			result.extension.mode = 2;
			result.extension.reserved = 0;
			result.extension.ipAddress = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetCardIP()));
			result.extension.subnetMask = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetSubnetIP()));
			result.extension.gateway = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetGatewayIP()));
			result.extension.port = model.getWiFiSetPort();
			// The IC bit follows only the IC type ID here; callers that build an IC frame set it
			// again from the frame.
			result.scanType = Packet.BitFlags.setIcEnabled(result.scanType, false);
			if (model.getICTypeID() != 0) {
				result.scanType = Packet.BitFlags.setIcEnabled(result.scanType, true);
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	/**
	 * A static variant for writeFileHeader that needs only the model. Its header byte is fixed at
	 * 0x14 (20), the value buildDisplayParams gives for language 1. The width is always the model
	 * width, a nonzero low scan nibble gives 15 data bits, and flowBits and the IC bit are left
	 * untouched. Any exception returns null.
	 */
	private static Packet buildDisplayParamsSimple(DisplayModel model) {
		Packet result = null;
		result = new Packet();
		try {
			result.cardType = model.getCardType();
			result.mode = 1;
			result.headerByte = (byte)(16 | (byte)(4 & 0xf));
			result.shiftBits = Byte.valueOf("4") >> 4;
			result.dataType = 0;
			String[] sizeValues = { "16*8", "32*16", "64*32", "64*16", "8*8", "32*8", "64*8", "96*8", "128*8", "16*16", "96*16", "128*16", "32*32", "96*32", "128*32", "20*10", "24*12", "64*64", "128*64", "128*128", "40*20", "80*40", "48*24", "96*48" };
			result.unitFlag = 0;
			result.sizeIndex = 0;
			String data = model.getUnitWidth() + "*" + model.getUnitHeight();
			for (int i = 0; i < sizeValues.length; i++) {
				if (sizeValues[i].equals(data)) {
					result.sizeIndex = i + 1;
					break;
				}
			}
			result.width = model.getWidth();
			result.height = model.getHeight();
			result.scanType = model.getScanTypeValue();
			switch(model.getColorType()) {
				case 1:
					result.colorType = 0;
					break;
				case 2:
					result.colorType = 1;
					break;
				case 4:
					result.colorType = 2;
					break;
				default:
					result.colorType = 0;
					break;
			}
			if ((result.scanType & 15) == 0) {
				result.dataBits = 12;
			} else {
				result.dataBits = 15;
			}
			result.setGrayLevel(model.getGrayLevel());
			result.setColorBytes(model.getColorBytes());
			if (model.getDataPolarity()) {
				result.dataPolarity = 1;
			} else {
				result.dataPolarity = 0;
			}
			if (model.getOEPolarity()) {
				result.oePolarity = 1;
			} else {
				result.oePolarity = 0;
			}
			if (model.getLinePolarity()) {
				result.linePolarity = 1;
			} else {
				result.linePolarity = 0;
			}
			result.lockPort = model.getLockPort();
			result.ckPolarity = model.getCKPolarity();
			result.setChangeRG(model.getChangeRG());
			result.setDisplayMode(model.getDisplayMode());
			result.scanDot = model.getScanDot();
			result.lineClearShadow = model.getLineClearShadow();
			result.extension.mode = 2;
			result.extension.reserved = 0;
			result.extension.ipAddress = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetCardIP()));
			result.extension.subnetMask = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetSubnetIP()));
			result.extension.gateway = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetGatewayIP()));
			result.extension.port = model.getWiFiSetPort();
		} catch (Exception ex) {
			return null;
		}
		return result;
	}

	/**
	 * Returns null unless at least one of these holds: an IC type is set with color type 4,
	 * one-to-N height is on with color type 4, or the decode type exceeds 1. Whenever a frame is
	 * returned its enabled flag is 1.
	 */
	private Frame buildIcParams() {
		Frame result = null;
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		if (model.getICTypeID() == 0 || model.getColorType() != 4) {
			result = null;
		} else {
			result = new Frame();
			try {
				result.enabled = 1;
				result.icTypeId = model.getICTypeID();
			} catch (Exception value) {
			}
			try {
				ICTypeModel icType = displayManager.getIcType();
				if (icType != null) {
					String param = icType.getDefaultParam();
					if (!StringUtils.isEmpty(param)) {
						// The IC type's default parameter is a comma-separated list of numbers
						// written in order into the color slots: "100,200" sets slot 0 to 100 and
						// slot 1 to 200. A parse error stops the loop but keeps the slots already
						// set.
						String[] cs = param.split(",");
						for (int i = 0; i < cs.length; i++) {
							int vv = (int) Long.parseLong(cs[i]);
							result.setColor(i, vv);
						}
					}
				}
			} catch (Exception listener) {
			}
		}
		if (model.getOneToNHeigth()) {
			if (model.getColorType() == 4) {
				if (result == null) {
					result = new Frame();
				}
				try {
					result.oneToN = 1;
					result.width = model.getUnitWidth();
					result.height = model.getUnitHeight();
				} catch (Exception listener) {
				}
			}
		}
		// Decode types 0 and 1 are copied only into a frame that already exists; a higher value
		// creates a frame on its own.
		if (model.getDecodeType() > 1) {
			if (result == null) {
				result = new Frame();
			}
			result.decodeType = model.getDecodeType();
		} else if (result != null) {
			result.decodeType = model.getDecodeType();
		}
		if (result != null) {
			result.enabled = 1;
		}
		return result;
	}

	/**
	 * Combines the display packet, smart detail and IC frame and sets the matching scanType bits.
	 * It returns null only when the packet cannot be built. The smart bits are set only when a
	 * detail exists and smart is selected in the model.
	 */
	private ControlInfo buildControlInfo() {
		ControlInfo result = new ControlInfo();
		result.deviceInfo = new DeviceInfo();
		result.packet = buildDisplayParams();
		if (result.packet == null) {
			return null;
		}
		result.deviceInfo.cardType = result.packet.cardType;
		result.detail = buildSmartParams();
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		if (result.detail == null || !model.getSmartSelected()) {
			result.packet.scanType = Packet.BitFlags.setSmartEnabled(result.packet.scanType, false);
		} else {
			result.packet.scanType = Packet.BitFlags.setSmartEnabled(result.packet.scanType, true);
			// The smart bit copies bit 7 of param1: param1 0x80 gives 1 and 0x7F gives 0. Flags A
			// and B are cleared whenever smart is on.
			result.packet.scanType = Packet.BitFlags.setSmartBit(result.packet.scanType, (result.detail.param1 >> 7) & 1);
			result.packet.scanType = Packet.BitFlags.setFlagA(result.packet.scanType, 0);
			result.packet.scanType = Packet.BitFlags.setFlagB(result.packet.scanType, 0);
		}
		result.frame = buildIcParams();
		if (result.frame != null) {
			result.packet.scanType = Packet.BitFlags.setIcEnabled(result.packet.scanType, true);
		} else {
			result.packet.scanType = Packet.BitFlags.setIcEnabled(result.packet.scanType, false);
		}
		return result;
	}

	/**
	 * Fills the controller config for mode 73 from the model's WiFi fields. Connect mode 0 maps to
	 * send mode 0 and mode 1 to send mode 2; other values leave the default from the
	 * ControllerConfig constructor.
	 */
	private ControllerConfig buildWifiConfig() {
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		ControllerConfig cardSet = new ControllerConfig();
		byte mode = model.getWiFiConnectMode();
		switch(mode) {
			case 0:
				cardSet.deviceConfig.sendMode = 0;
				break;
			case 1:
				cardSet.deviceConfig.sendMode = 2;
				break;
		}
		// The card's WiFi name and password go into the fields named ipAddress and gateway, and
		// the byte-swapped DEFAULT_IP and DEFAULT_MASK constants go into brightness and gamma, as
		// below.
		cardSet.deviceConfig.ipAddress = model.getWiFiCardWiFiName();
		cardSet.deviceConfig.gateway = model.getWiFiCardPwd();
		cardSet.deviceConfig.scanMode = 4;
		cardSet.deviceConfig.rotation = 4;
		cardSet.deviceConfig.height = 3;
		cardSet.deviceConfig.colorMode = 1;
		cardSet.deviceConfig.brightness = ByteUtil.swapInt(DeviceConfig.DEFAULT_IP);
		cardSet.deviceConfig.gamma = ByteUtil.swapInt(DeviceConfig.DEFAULT_MASK);
		cardSet.deviceConfig.userName = model.getWiFiSetRouterWiFiName();
		cardSet.deviceConfig.password = model.getWiFiSetRouterPwd();
		cardSet.deviceConfig.reserved1 = 4;
		cardSet.deviceConfig.reserved2 = 4;
		cardSet.displayConfig.netSettings.cardType = model.getCardType();
		NetSettings netSettings = cardSet.displayConfig.netSettings;
		netSettings.mode = 2;
		netSettings.ipAddress = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetCardIP()));
		netSettings.subnetMask = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetSubnetIP()));
		netSettings.gateway = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetGatewayIP()));
		netSettings.port = model.getWiFiSetPort();
		// The server block mirrors buildNetParams, so changes to one usually belong in both.
		Settings settings = cardSet.displayConfig;
		settings.enabled = true;
		settings.info.serverSelect = model.getWiFiSetServerSelect();
		settings.info.domainSelect = model.getWiFiSetServerDomainSelect();
		settings.info.serverIp = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetServerIP()));
		settings.info.serverDomainName = model.getWiFiSetServerDomainName();
		settings.info.dnsServerIp = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetDnsServerIP()));
		settings.info.serverPort = model.getWiFiSetServerPort();
		settings.info.serverCycle = model.getWiFiSetServerCycle();
		Info info = settings.info;
		info.enabled = true;
		info.reserved1 = 0;
		info.reserved2 = 0;
		info.companyId = model.getCompanyID();
		settings.info.deviceId = model.getDeviceID();
		return cardSet;
	}

	/**
	 * False when the card type is missing from the card info table as well as when it lacks WiFi.
	 */
	private boolean hasWifiCard() {
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		CardInfoModel cardModel = getCardModel(model.getCardType());
		if (cardModel != null && cardModel.getWifi()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty DetailConfig when smart is not selected, and null when it is selected but
	 * no detail is stored at that index. buildControlInfo checks both the null and the model flag
	 * for that reason.
	 */
	private DetailConfig buildSmartParams() {
		DetailConfig result = new DetailConfig();
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		if (model.getSmartSelected()) {
			SmartManager manager = new SmartManager(context);
			manager.setMode(model.getColorType());
			UISmartDetailModel smart = manager.loadDetail(model.getSmartSelectedIndex());
			if (smart != null) {
				result.applyModel(smart, model.getSmartSelectedIndex());
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Builds four brightness slots from the model. Each slot's kind is 1 when selected and 0
	 * otherwise, its time is copied, and its mode is the stored value plus one, so stored 0
	 * becomes mode 1. Any exception yields null.
	 */
	private SlotTable buildLightParams() {
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		SlotTable table = new SlotTable();
		try {
			if (model.getLightSelect1()) {
				table.kinds[0] = 1;
			} else {
				table.kinds[0] = 0;
			}
			table.times[0] = model.getLightTimeValue1();
			table.modes[0] = ((byte) (model.getLightValue1() + 1));
			if (model.getLightSelect2()) {
				table.kinds[1] = 1;
			} else {
				table.kinds[1] = 0;
			}
			table.times[1] = model.getLightTimeValue2();
			table.modes[1] = ((byte) (model.getLightValue2() + 1));
			if (model.getLightSelect3()) {
				table.kinds[2] = 1;
			} else {
				table.kinds[2] = 0;
			}
			table.times[2] = model.getLightTimeValue3();
			table.modes[2] = ((byte) (model.getLightValue3() + 1));
			if (model.getLightSelect4()) {
				table.kinds[3] = 1;
			} else {
				table.kinds[3] = 0;
			}
			table.times[3] = model.getLightTimeValue4();
			table.modes[3] = ((byte) (model.getLightValue4() + 1));
		} catch (Exception ex) {
			table = null;
		}
		return table;
	}

	/**
	 * Sorts the four power windows into selected and unselected groups, adding all selected ones
	 * first and then the rest, each group keeping slot order. For example, with slots 2 and 4
	 * selected the windows are added in the order 2, 4, 1, 3. Any exception yields null.
	 */
	private TimeWindowList buildPowerParams() {
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		TimeWindowList windowList = new TimeWindowList();

		LinkedList windowA = new LinkedList();
		LinkedList windowB = new LinkedList();
		try {
			if (model.getPowerTimeSelect1()) {
				windowA.add(new Integer[] { model.getPowerTimeOn1(), model.getPowerTimeOff1() });
			} else {
				windowB.add(new Integer[] { model.getPowerTimeOn1(), model.getPowerTimeOff1() });
			}
			if (model.getPowerTimeSelect2()) {
				windowA.add(new Integer[] { model.getPowerTimeOn2(), model.getPowerTimeOff2() });
			} else {
				windowB.add(new Integer[] { model.getPowerTimeOn2(), model.getPowerTimeOff2() });
			}
			if (model.getPowerTimeSelect3()) {
				windowA.add(new Integer[] { model.getPowerTimeOn3(), model.getPowerTimeOff3() });
			} else {
				windowB.add(new Integer[] { model.getPowerTimeOn3(), model.getPowerTimeOff3() });
			}
			if (model.getPowerTimeSelect4()) {
				windowA.add(new Integer[]{ model.getPowerTimeOn4(), model.getPowerTimeOff4() });
			} else {
				windowB.add(new Integer[] { model.getPowerTimeOn4(), model.getPowerTimeOff4() });
			}
			for (int i = 0; i < windowA.size(); i++) {
				Integer[] ss = (Integer[]) windowA.get(i);
				windowList.addWindow(true, ss[0], ss[1]);
			}
			for (int i = 0; i < windowB.size(); i++) {
				Integer[] ss = (Integer[]) windowB.get(i);
				windowList.addWindow(false, ss[0], ss[1]);
			}
		} catch (Exception ex) {
			windowList = null;
		}
		return windowList;
	}

	/**
	 * Locales whose country is CN or TW give 1; every other country, including an empty one, gives
	 * 3.
	 */
	private int getLanguageCode() {
		String country = LocaleHelper.getInstance().getLocale().getCountry();
		return !country.equals("CN") && !country.equals("TW") ? 3 : 1;
	}

	/**
	 * Local network addressing comes from the NetSet fields, while the server block still reads
	 * the WiFiSet fields, as buildWifiConfig does.
	 */
	private Settings buildNetParams() {
		Settings result = new Settings();
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		result.netSettings.cardType = model.getCardType();
		NetSettings value = result.netSettings;
		value.mode = 2;
		value.ipAddress = ByteUtil.swapInt(IpUtil.parseAddress(model.getNetSetCardIP()));
		value.subnetMask = ByteUtil.swapInt(IpUtil.parseAddress(model.getNetSetSubnetIP()));
		value.gateway = ByteUtil.swapInt(IpUtil.parseAddress(model.getNetSetGatewayIP()));
		value.port = model.getNetSetPort();
		result.enabled = true;
		result.info.serverSelect = model.getWiFiSetServerSelect();
		result.info.domainSelect = model.getWiFiSetServerDomainSelect();
		result.info.serverIp = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetServerIP()));
		result.info.serverDomainName = model.getWiFiSetServerDomainName();
		result.info.dnsServerIp = ByteUtil.swapInt(IpUtil.parseAddress(model.getWiFiSetDnsServerIP()));
		result.info.serverPort = model.getWiFiSetServerPort();
		result.info.serverCycle = model.getWiFiSetServerCycle();
		Info info = result.info;
		info.enabled = true;
		info.reserved1 = 0;
		info.reserved2 = 0;
		info.companyId = model.getCompanyID();
		result.info.deviceId = model.getDeviceID();
		return result;
	}

	/**
	 * Writes the display file of the given display into {@code destPath} as 512-byte
	 * blocks: a header block with the display parameters, then the file content in
	 * chunks of up to 508 bytes, each padded to 4 bytes and followed by a marker and a
	 * 16-bit checksum.
	 *
	 * @return {@code true} on success
	 */
	public static boolean writeFileHeader(Context context, DisplayModel model, String destPath) {
		boolean result = true;
		String sourcePath = context.getFilesDir().getAbsolutePath();
		String displayId = model.getDisplayID();
		// The source is the whole-display file, so it must already exist; otherwise opening it
		// throws and the method returns false.
		String parentPath = sourcePath + File.separator + displayId + File.separator + displayId + ".fkp";
		String contentPath = sourcePath + File.separator + displayId + File.separator + destPath;
		Packet info = buildDisplayParamsSimple(model);
		int bytesToRead = 0;
		byte[] header = new byte[512];
		RandomAccessFile parentFile = null;
		RandomAccessFile contentFile = null;
		RandomAccessFile outputFile = null;
		try {
			// The old output is deleted first so the "rw" open starts from an empty file instead
			// of overwriting the start of an old, longer one.
			FileUtils.deleteRecursively(new File(contentPath));
			parentFile = new RandomAccessFile(parentPath, "r");
			contentFile = new RandomAccessFile(contentPath, "rw");
			outputFile = contentFile;
			byte[] binData = info.toBytes();
			System.arraycopy(binData, 0, header, 0, binData.length);
			header[504] = 1;
			header[508] = 2;
			header[509] = 35;
			int sum = 0;
			// The checksum is the sum of unsigned bytes 0 to 509, stored low byte first. Only the
			// low 16 bits are kept, since 510 bytes of 0xFF sum to 130050, which exceeds 65535.
			for (int i = 0; i < 510; i++) {
				sum += (header[i] & 0xff);
			}
			header[510] = (byte)(sum & 0xff);
			header[511] = (byte)((sum >> 8) & 0xff);
			contentFile.write(header);
			int bound = 508;
			long total = parentFile.length();
			long i = 0;
			while (i < total) {
				// Every chunk but the last holds 508 bytes, which with the 4 trailer bytes fills
				// one 512-byte block.
				bytesToRead = (i + bound > total) ? ((int)(total - i)) : bound;
				parentFile.read(header, 0, bytesToRead);
				int pos = bytesToRead;
				if (bytesToRead % 4 != 0) {
					pos = ((bytesToRead + 3) / 4 * 4);
				}
				header[pos] = 1;
				header[pos + 1] = 2;
				int sum2 = 0;
				for (int j = 0; j < pos + 2; j++) {
					sum2 += (header[j] & 0xff);
				}
				header[pos + 2] = (byte)(sum2 & 0xff);
				header[pos + 3] = (byte)((sum2 >> 8) & 0xff);
				contentFile.write(header, 0, pos + 4);
				i += bytesToRead;
			}
		} catch (Exception e) {
      result = false;
		} finally {
			if (parentFile != null) {
				try {
          parentFile.close();
				} catch (Exception e) {
				}
			}
			// outputFile is the same object as contentFile, so this closes the output.
			if (outputFile != null) {
				try {
          outputFile.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Example: display D1 and program P3 give D1_P3.fkp.
	 */
	private String buildProgramFileName(String displayId, String programId, int seq) {
		String result = "";
		result = displayId + "_" + programId + ".fkp";
		return result;
	}

	/**
	 * Codes: 6 with no model, 5 with no programs, 1 as soon as any program has more than one
	 * partition, and 4 otherwise.
	 */
	private Result checkDisplayStatus() {
		Result result = new Result();
		if (displayManager.getDisplayConfig().getModel() == null) {
			result.code = 6;
			return result;
		}
		List programs = displayManager.getPrograms();
		if (programs == null || programs.size() == 0) {
			result.code = 5;
			return result;
		}
		for (int i = 0; i < programs.size(); i++) {
			PartitionManager programGroup = (PartitionManager) programs.get(i);
			if (programGroup.getPartitions().size() > 1) {
				result.code = 1;
				return result;
			}
		}
		result.code = 4;
		return result;
	}

	/**
	 * Same codes as checkDisplayStatus, but only a program with the given ID and more than one
	 * partition gives 1.
	 */
	private Result checkProgramStatus(String programId) {
		Result result = new Result();
		if (displayManager.getDisplayConfig().getModel() == null) {
			result.code = 6;
			return result;
		}
		List programs = displayManager.getPrograms();
		if (programs == null || programs.size() == 0) {
			result.code = 5;
			return result;
		}
		for (int i = 0; i < programs.size(); i++) {
			PartitionManager programGroup = (PartitionManager) programs.get(i);
			if (programGroup.getScreen().getProgram().getProgramID().equals(programId) && programGroup.getPartitions().size() > 1) {
				result.code = 1;
				return result;
			}
		}
		result.code = 4;
		return result;
	}

	/**
	 * Checks the file of a single program.
	 *
	 * @return code 1 when the file exists and need not be rebuilt, otherwise 7
	 */
	public Result checkProgramState(String programId, int seq) {
		Result result = new Result();
		result.code = 7;
		try {
			String root = context.getFilesDir().getAbsolutePath();
			String displayId = displayManager.getDisplayConfig().getModel().getDisplayID();
			String fileName = buildProgramFileName(displayId, programId, seq);
			String path = root + File.separator + displayId + File.separator + fileName;
			if (!hasRecreateProgram(programId) && fileExists(path)) {
				result.code = 1;
			} else {
				result.code = 7;
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reuses the whole-display file when it exists and no rebuild is flagged, after backupFile
	 * refreshes its info block. Otherwise it recreates the display folder if needed, deletes the
	 * old file and writes a new one within the card's flash limit. An abort deletes the partial
	 * file and rethrows; other exceptions are printed and return the result without a path.
	 */
	private Result sendDisplayData(int mode) throws AbortException {
		Result result = null;
		RandomAccessFile outputFile = null;
		boolean err = false;
		int flashSize = getFlashLimit();
		result = new Result();
		String root = context.getFilesDir().getAbsolutePath();
		String displayId = displayManager.getDisplayConfig().getModel().getDisplayID();
		String path = root + File.separator + displayId + File.separator + displayId + ".fkp";
		try {
			if (!isReCreate() && fileExists(path)) {
				// backupFile works on a copy and replaces the original only on success, so a
				// failure there still returns the old file with code 1.
				backupFile(path, context, displayManager.getDisplayConfig().getModel());
				result.path = path;
				result.code = 1;
				return result;
			}
			File dir = new File(root + File.separator + displayId);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtils.deleteRecursively(new File(path));
			outputFile = new RandomAccessFile(path, "rw");
			int res = writeDisplayFile(outputFile, flashSize, mode);
			// Writer results map to result codes: positive gives 1, -1 (a failed write) gives 0
			// and deletes the partial file, -2 gives 2, -4 gives 8, and -5 gives 9 with the card
			// type list. Any other value leaves result as constructed, with no path.
			if (res > 0) {
				result.path = path;
				result.code = 1;
			} else if (res == -1) {
				result.path = path;
				result.code = 0;
				err = true;
			} else if (res == -2) {
				result.path = path;
				result.code = 2;
			} else if (res == -4) {
				result.path = path;
				result.code = 8;
			} else if (res == -5) {
				result.path = path;
				result.code = 9;
				result.items.clear();
				result.items.addAll(cardTypeList);
			}
		} catch (AbortException ex) {
			err = true;
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (err) {
				FileUtils.deleteRecursively(new File(path));
			}
		}
		return result;
	}

	/**
	 * Same flow and code mapping as sendDisplayData, but for one program's file. An existing file
	 * is reused only if patchFile can stamp it with seq.
	 */
	private Result sendProgramData(String programId, int seq) throws AbortException {
		Result result = null;
		RandomAccessFile outputFile = null;
		boolean err = false;
		int flashSize = getFlashLimit();
		result = new Result();
		String root = context.getFilesDir().getAbsolutePath();
		String displayId = displayManager.getDisplayConfig().getModel().getDisplayID();
		String fileName = buildProgramFileName(displayId, programId, seq);
		String path = root + File.separator + displayId + File.separator + fileName;
		try {
			if (!hasRecreateProgram(programId) && fileExists(path)) {
				if (patchFile(path, seq)) {
					backupFile(path, context, displayManager.getDisplayConfig().getModel());
					result.path = path;
					result.code = 1;
					return result;
				}
				// A file that exists but cannot be patched gives code 0 and is kept, not deleted.
				result.path = path;
				result.code = 0;
				return result;
			}
			File dir = new File(root + File.separator + displayId);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileUtils.deleteRecursively(new File(path));
			outputFile = new RandomAccessFile(path, "rw");
			int res = writeProgramFile(outputFile, flashSize, programId, seq);
			if (res > 0) {
				result.path = path;
				result.code = 1;
			} else if (res == -1) {
				result.path = path;
				result.code = 0;
				err = true;
			} else if (res == -2) {
				result.path = path;
				result.code = 2;
			} else if (res == -4) {
				result.path = path;
				result.code = 8;
			} else if (res == -5) {
				result.path = path;
				result.code = 9;
				result.items.clear();
				result.items.addAll(cardTypeList);
			}
		} catch (AbortException ex) {
			err = true;
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (outputFile != null) {
				try {
					outputFile.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (err) {
				FileUtils.deleteRecursively(new File(path));
			}
		}
		return result;
	}

	/**
	 * programIndex is the sequence number for a pinned program and the writer mode for the whole
	 * display.
	 */
	private Result sendCurrentProgram() throws AbortException {
		if (programSelected != 0 && containsProgram(programId)) {
			return sendProgramData(programId, programIndex);
		}
		return sendDisplayData(programIndex);
	}

	/**
	 * Null or empty IDs give false without touching the program list; the first matching program
	 * ends the search.
	 */
	private boolean containsProgram(String programId) {
		boolean result = false;
		if (programId == null || programId.length() == 0) {
			return result;
		}
		List programs = displayManager.getPrograms();
		if (programs == null) {
			return result;
		}
		Iterator iterator = programs.iterator();
		while (iterator.hasNext()) {
			PartitionManager program = (PartitionManager) iterator.next();
			if (program.getScreen().getProgram().getProgramID().equals(programId)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Asks AnimationFile to update the flag with seq and treats a positive returned size as
	 * success. The file is closed on both outcomes, and the trailing close covers an exception
	 * thrown before that.
	 */
	private boolean patchFile(String path, int seq) {
		boolean result = false;
		RandomFile file = null;
		try {
			file = new RandomFile(path, "rw");
			AnimationFile af = new AnimationFile();
			long size = af.updateFlag(file, seq);
			if (size > 0) {
				file.close();
				file = null;
				result = true;
			} else {
				file.close();
				file = null;
        result = false;
			}
		} catch (Exception ex) {
      result = false;
		}
		if (file != null) {
			try {
				file.close();
			} catch (Exception ex) {
			}
		}
		return result;
	}

	private boolean fileExists(String fileUri) {
		boolean result = false;
		try {
			File file = new File(fileUri);
			if (file.exists()) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Defaults to 2097152 bytes (2048 * 1024) when the card type is not in the card info table.
	 * Otherwise the listed value is multiplied by 1024, so 1024 gives 1048576.
	 */
	private int getFlashLimit() {
		int flashSize = 2097152;
		DisplayModel model = displayManager.getDisplayConfig().getModel();
		CardInfoModel cardModel = getCardModel(model.getCardType());
		if (cardModel != null) {
			flashSize = cardModel.getCanUsedFlashMax() * 1024;
		}
		return flashSize;
	}

	private int getCardVersion(int cardType) {
		CardInfoModel cardModel = getCardModel(cardType);
		if (cardModel != null) {
			return cardModel.getVersion();
		}
		return 0;
	}

	/**
	 * Opens the database for each lookup and releases it in finally; a lookup failure gives null,
	 * which callers treat as "card unknown".
	 */
	private CardInfoModel getCardModel(int cardType) {
		CardInfoModel result = null;
		DatabaseManager db = null;
		try {
			db = DatabaseManager.getInstance();
			db.init(this.context);
			CardInfoDao dao = new CardInfoDao(db.getDatabase());
			result = dao.findByCardType(cardType);
		} catch (Exception ex) {
			result = null;
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return result;
	}

	/**
	 * Returns the writer's result, or -1 if an exception other than an abort occurs before
	 * writeProgram returns. A -5 copies the writer's task list into cardTypeList for the Result.
	 * activeWriter is cleared on every exit so cancelSend does not reach a finished writer.
	 */
	private int writeProgramFile(RandomAccessFile file, int maxSize, String prgId, int seq) throws AbortException {
		int offset = -1;
		try {
			ProgramSender writer = new ProgramSender(displayManager, context);
			activeWriter = writer;
			offset = writer.writeProgram(file, maxSize, prgId, seq);
			if (offset == -5) {
				cardTypeList.clear();
				cardTypeList.addAll(writer.getTaskList());
			}
		} catch (AbortException ex) {
			activeWriter = null;
      throw ex;
		} catch (Exception ex) {
		}
		activeWriter = null;
		return offset;
	}

	/**
	 * Same as writeProgramFile, but writes the whole display in the given mode through writeAll.
	 */
	private int writeDisplayFile(RandomAccessFile file, int maxSize, int mode) throws AbortException {
		int offset = -1;
		try {
			ProgramSender writer = new ProgramSender(displayManager, context);
			activeWriter = writer;
			offset = writer.writeAll(file, maxSize, mode);
			if (offset == -5) {
				cardTypeList.clear();
				cardTypeList.addAll(writer.getTaskList());
			}
		} catch (AbortException ex) {
			activeWriter = null;
      throw ex;
		} catch (Exception ex) {
		}
		activeWriter = null;
		return offset;
	}

	/**
	 * Appends the display info block to a copy of the file and replaces the
	 * original with it.
	 */
	private void backupFile(String originalPath, Context context, DisplayModel model) {
		// All edits happen on the .bak copy, and the original is replaced only when updating the
		// data length succeeds.
		String backupPath = originalPath + ".bak";
		RandomFile outputFile = null;
		try {
			int res = FileUtils.copyFile(originalPath, backupPath);
			if (res != 0) {
				return;
			}
			byte[] infoData = ProgramSender.buildInfoBytes(context, model);
			// Nothing to append, so the copy is dropped and the original stays as it was.
			if (infoData == null || infoData.length == 0) {
				FileUtils.deleteRecursively(new File(backupPath));
				return;
			}
			outputFile = new RandomFile(backupPath, "rw");
			long contentLength = outputFile.length();
			// The last four bytes decide whether an info block trailer is already present.
			outputFile.seek(contentLength - 4);
			int value = outputFile.readInt();
			long offset;
			if (value == -839931050) {
				// a trailer is present: write over the existing block
				long sizePos = contentLength - 8L;
				outputFile.seek(sizePos);
				// The int before the trailer is the block size. Example: a length of 10000 and a
				// size of 100 give sizePos 9992 and blockStart 9992 - 100 - 8 = 9884, and 120
				// bytes of info then give offset 10004.
				long blockStart = sizePos - outputFile.readInt() - 8L;
				outputFile.seek(blockStart);
				if (value == -839931050) {
					outputFile.seek(blockStart);
					offset = blockStart + infoData.length;
				} else {
					outputFile.seek(contentLength);
					offset = contentLength + infoData.length;
				}
			} else {
				outputFile.seek(contentLength);
				// With no trailer the block is appended: length 10000 and 120 bytes of info give
				// offset 10120.
				offset = contentLength + infoData.length;
			}
			outputFile.getFile().write(infoData);
			AnimationFile af = new AnimationFile();
			long size = af.updateDataLength(outputFile, offset);
			outputFile.close();
			outputFile = null;
			if (size > 0) {
				FileUtils.deleteRecursively(new File(originalPath));
				File newFile = new File(backupPath);
				File oldFile = new File(originalPath);
				newFile.renameTo(oldFile);
			}
		} catch (Exception ex) {
		}
		try {
			// After a successful rename the .bak path no longer exists, so this delete only
			// removes copies left by a failed or skipped replacement.
			FileUtils.deleteRecursively(new File(backupPath));
		} catch (Exception ex) {
		}
		if (outputFile != null) {
			try {
				outputFile.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Deletes the given file inside the display's folder.
	 */
	public static void deleteProgramFile(Context context, DisplayModel model, String fileName) {
		String root = context.getFilesDir().getAbsolutePath();
		String displayId = model.getDisplayID();
		String path = root + File.separator + displayId + File.separator + fileName;
		try {
			FileUtils.deleteRecursively(new File(path));
		} catch (Exception ex) {
		}
	}

	private void configureNetwork(DisplayModel model) {
    WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wm.getConnectionInfo();
		DhcpInfo dhcp = wm.getDhcpInfo();

		String serverIp = "10.189.189.189";
		boolean isBroadcast = true;
		String ssid = NetworkUtils.getCurrentSsid(this.context);
		if (ssid != null && !ssid.isEmpty()) {
			int ipInt = wifiInfo.getIpAddress();
			int mask = dhcp.netmask;
			int gw = dhcp.gateway;
			if (ssid.length() >= 3) {
				String prefix = ssid.substring(0, 3);
				if (prefix.equals("FK-")) {
					// the card's access point is the gateway of the current network
					if ((gw & mask) == (ipInt & mask)) {
						String ip = IpUtil.toDotted(ByteUtil.swapInt(dhcp.gateway));
						if (ip != null && !ip.isEmpty()) {
							serverIp = ip;
							isBroadcast = false;
						}
					}
				}
			}
		}
		int port = model != null ? model.getWiFiFixedPort() : 5858;
		this.sendManager.setWifiFlags(false, isBroadcast);
		this.sendManager.setTarget(serverIp, port);
	}
}
