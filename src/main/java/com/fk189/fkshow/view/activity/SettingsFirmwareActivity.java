/*
 * Shows the controller card's firmware version beside the newest published one and runs an update
 * in three stages. The check button runs sendAllParams on a background FirmwareTask. The device
 * reply comes back through onResult and is handed to resultHandler on the main thread. A
 * code-1000, size-8 reply becomes a UIFWModel posted to cardModelHandler, which fills the local
 * panel and sets localReady. The local firmware item then downloads a version text file (task mode
 * 1), compares it in checkRemoteVersion and, if it is newer for the same hardware, downloads the
 * binary (mode 2) and sets remoteReady; the send button hands that file to SendActivity. Both
 * download file names are built from cardFirmware, so the card must be read before any download.
 */
package com.fk189.fkshow.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fk189.fkshow.R;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UIFWModel;

import app.albeno.BaseActivity;
import app.display.DisplayController;
import app.display.DisplayRecordStore;
import app.display.ProgramManager;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.util.ActivityUtils;
import app.util.BoolConverter;
import app.util.FileUtils;
import app.util.NetworkUtils;
import dialog.ConfirmDialog;
import dialog.WaitDialog;
import compat.ResourceUtils;
import R.CardInfo;
import R.DeviceState;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as its own click listener and as the DisplayController's result listener; onResult only
 * forwards to resultHandler, so the UI work in handleResult runs on the handler's thread.
 */
public class SettingsFirmwareActivity extends BaseActivity
                                      implements DisplayController.OnResultListener, View.OnClickListener {
	private TextView titleText;
	private TextView backText;
	private ImageView backIcon;
	private LinearLayout checkButton;
	private LinearLayout wifiButton;
	private LinearLayout remoteSwItem;
	private LinearLayout localSwItem;
	private LinearLayout localFwItem;
	private LinearLayout sendButton;
	private TextView cardInfoText;
	private TextView cardNameText;
	private TextView localDateText;
	private TextView localHwText;
	private TextView localSwText;
	private TextView remoteNameText;
	private TextView remoteDateText;
	private TextView remoteHwText;
	private TextView remoteSwText;
	private LinearLayout localPanel;
	private LinearLayout remotePanel;

	/**
	 * Supplies the expected card type, color type and size, and the card type used in download
	 * file names; it is rebuilt from a saved DisplayModel or loaded once by initCardSession.
	 */
	private DisplayRecordStore cardSession = null;
	private String cardName = "";
	/**
	 * downloadTask runs modes 1 and 2 and cardLoadTask runs mode 3; onDestroy cancels only
	 * cardLoadTask.
	 */
	private FirmwareTask downloadTask;
	private FirmwareTask cardLoadTask;
	/**
	 * Non-null while the mobile-network warning is open; downloadFirmware returns early while it
	 * is set, and each of its listeners clears it so a later click can open a new one.
	 */
	private ConfirmDialog alertDialog = null;
	
	/**
	 * cardFirmware comes from the card's reply and remoteFirmware from the downloaded version
	 * file; startCardLoad clears both, and downloadFirmware clears remoteFirmware.
	 */
	private UIFWModel cardFirmware = null;
	private UIFWModel remoteFirmware = null;
	private DisplayController sender = new DisplayController();
	
	/**
	 * Flags that are 1 once the card matched the session card type (local) and once the newer
	 * binary finished downloading (remote); they are saved with the models so updateCardInfoViews
	 * can re-enable the panels after recreation.
	 */
	private int localReady = 0;
	private int remoteReady = 0;
	
	@SuppressLint("HandlerLeak")
	private Handler cardModelHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case 1: {
					UIFWModel card = (UIFWModel)msg.obj;
					onCardModelLoaded(card);
				}
				break;
			}
		}
	};

	/**
	 * Message codes: 3 carries a device result from onResult, 1 a finished download with the task
	 * mode in obj, and anything else (2) a failed download.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 3) {
				// A false result means the card could not be read, so neither panel may be used
				// until the next successful check.
				if(!handleResult((app.error.DeviceState) msg.obj)) {
					localSwItem.setEnabled(false);
					localFwItem.setEnabled(false);
					localPanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
	
					remoteSwItem.setEnabled(false);
					sendButton.setEnabled(false);
					remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
				}
			}
			else if(msg.what == 1) {
				// Mode 1 means the version file arrived and must be compared; mode 2 means the
				// firmware binary arrived and may be sent.
				int mode = (int) msg.obj;
				switch(mode) {
					case 1: {
						checkRemoteVersion();
					}
					break;
					case 2: {
						enableRemoteUpdate();
					}
					break;
				}					
			}
			else {
				// A failed download of either file closes the remote panel and shows the offline
				// message.
				remoteSwItem.setEnabled(false);
				sendButton.setEnabled(false);
				remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
				ActivityUtils.showLongToast(SettingsFirmwareActivity.this,
						getString(R.string.offlineMessage2));
			}
		}
	};
	
	/**
	 * Each instance runs once, in the background stage chosen by mode: 1 downloads the version
	 * file, 2 the firmware binary, 3 queries the card. Mode must be set before execute() because
	 * onPreExecute reads it to pick the dialog text.
	 */
	private class FirmwareTask extends AsyncTask<Integer, Void, Integer> {
		public int mode;
		private WaitDialog loadingDialog = null;
		
	    @Override
	    protected void onPreExecute() {
	    	showProgress();
	    }
	    
	    @Override 
	    protected void onCancelled() {
	    	dismissProgress();
	    	super.onCancelled();
	    }
		
	    @SuppressLint("DefaultLocale")
		private void showProgress() {
	    	// The dialog is built only when none exists; dismissProgress nulls it, so each run
	    	// gets a fresh one.
	    	if(loadingDialog==null) {
	    		loadingDialog = new WaitDialog(SettingsFirmwareActivity.this);
	    		loadingDialog.setCancelable(false);
	    		// Mode 3 (reading the card) gets the tip3 text; both downloads share the loading
	    		// text.
	    		String s = (mode == 3) ? getString(R.string.tip3):getString(R.string.imageloading);
	    		loadingDialog.setMessage(s);
	    	}
	    	loadingDialog.show();	    		    	
	    }
	    
	    public void dismissProgress() {
	    	if(loadingDialog!=null) {
	    		// Errors from dismiss are ignored, and the finally block still drops the reference
	    		// so a later showProgress starts clean.
	    		try {
	    			loadingDialog.dismiss();		    		
	    		}
	    		catch(Exception ex) {	    			
	    		}
	    		finally {
	    			loadingDialog = null;
	    		}
	    	}
	    }
	    
		@Override
		protected Integer doInBackground(Integer... params) {
			// Any exception is only printed; in modes 1 and 2 no message is then sent, so the
			// panels keep their current state.
			try {
				switch(mode) {
				case 1: {
						boolean b = FileUtils.downloadFile(getVersionUrl(), getLocalVersionPath());
						Message msg = new Message();
						if(b) {
		    				msg.what = 1;
		    			}
		    			else {
		    				msg.what = 2;
		    			}
		    			// The mode travels in obj so resultHandler knows whether to compare
		    			// versions or enable sending.
		    			msg.obj = mode;
		    			resultHandler.sendMessage(msg);					
					}
					break;
					
					case 2: {
						boolean b = FileUtils.downloadFile(getFirmwareUrl(), getLocalFirmwarePath());
						Message msg = new Message();
		    			if(b) {
		    				msg.what = 1;
		    			}
		    			else {
		    				msg.what = 2;
		    			}
		    			msg.obj = mode;
		    			resultHandler.sendMessage(msg);
					}
					break;
					
					case 3: {
						// Mode 3 posts no message itself; the card's answer arrives through
						// onResult.
						sender.sendAllParams();
					}
					break;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			// The result is always null, so onPostExecute only closes the dialog.
			return null;
		}
		
	    @Override
	    protected void onPostExecute(Integer result) {
	    	onTaskDone(result);
	    }
	    
	    protected void onTaskDone(Integer result) {
	    	dismissProgress();
	    }
	}
	
	private void downloadFirmware() {
		// Any earlier remote result is discarded before a new check, so an old binary cannot stay
		// marked ready.
		remoteReady = 0;
		remoteFirmware = null;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable()) {
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// A Wi-Fi network whose SSID contains "FK-" is rejected with the same no-network
				// tip and no download starts.
				if(NetworkUtils.getCurrentSsid(SettingsFirmwareActivity.this).contains("FK-")) {
					ActivityUtils.showLongToast(this, getString(R.string.noNetworkTip));
					return;
				}
				downloadTask = new FirmwareTask();
				downloadTask.mode = 1;
				downloadTask.execute();
			}
			else {
				// On a non-Wi-Fi network the download starts only after the user confirms the
				// warning.
				if(alertDialog != null) return;
				alertDialog = new ConfirmDialog(this, getString(R.string.devicenotWifi), ConfirmDialog.TYPE_WARNING);
				alertDialog.show();
				alertDialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog.dismiss();
						alertDialog = null;
						downloadTask = new FirmwareTask();
						downloadTask.mode = 1;
						downloadTask.execute();
					}
				});
				alertDialog.setOnNegativeListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				});
				alertDialog.setDialogCancelListener(new ConfirmDialog.DialogCancelListener() {
					@Override
					public void onCancel() {
						alertDialog.dismiss();
						alertDialog = null;
					}
				});
			}
		} 
		else {
			ActivityUtils.showLongToast(this, getString(R.string.noNetworkTip));
		}
	}

	private void sendFirmware() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Request code 1 is matched in onActivityResult to read the update status.
		map.put("CommandType", 64);
		CardInfo card = buildFirmwareInfo();
		map.put("FirmwareInfo", card);
		map.put("ReturnData", true);
		ActivityUtils.startActivityForResultNoAnim(this, SendActivity.class, map, 1);
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.functionTitleText);
		backText = (TextView) findViewById(R.id.functionBackText);
		backIcon = (ImageView) findViewById(R.id.functionBackButton);
		cardInfoText = (TextView) findViewById(R.id.cardInfoTextView);
		checkButton = (LinearLayout) findViewById(R.id.checkButton);
		wifiButton = (LinearLayout) findViewById(R.id.networkSettingsButton);
		remoteSwItem = (LinearLayout) findViewById(R.id.remoteSwItem);
		localSwItem = (LinearLayout) findViewById(R.id.localSwItem);
		localFwItem = (LinearLayout) findViewById(R.id.localFwItem);
		sendButton = (LinearLayout) findViewById(R.id.sendButton);
		cardNameText = (TextView) findViewById(R.id.localNameTextView);
		localDateText = (TextView) findViewById(R.id.localDateTextView);
		localHwText = (TextView) findViewById(R.id.localHwTextView);
		localSwText = (TextView) findViewById(R.id.localSwTextView);
		remoteNameText = (TextView) findViewById(R.id.remoteNameTextView);
		remoteDateText = (TextView) findViewById(R.id.remoteDateTextView);
		remoteHwText = (TextView) findViewById(R.id.remoteHwTextView);
		remoteSwText = (TextView) findViewById(R.id.localSwTextView);
		remoteSwText = (TextView) findViewById(R.id.remoteSwTextView);
		localPanel = (LinearLayout) findViewById(R.id.localPanel);
		remotePanel = (LinearLayout) findViewById(R.id.remotePanel);
	}
	
	/**
	 * Picks the binary name from the card type and, for card info version 8 or later, the hardware
	 * version; for example card type 5 with hardware "2.1" and version 8 gives "5_2.1.bin", while
	 * version 7 gives "5.bin". It needs cardFirmware and cardSession to be non-null.
	 */
	private String getFirmwareFileName() {
		// The version is looked up by the type the card reported, while the name uses the
		// session's type; onCardModelLoaded only enables downloading when the two match.
		CardInfoModel remoteFw = getCardInfo(Integer.parseInt(cardFirmware.getCardType()));
		int fwcardver = remoteFw.getVersion();
		String name = cardSession.getDisplayModel().getCardType() + ".bin";
		if(fwcardver >= 8) {
			String hw = cardFirmware.getHWVersion();
			name = cardSession.getDisplayModel().getCardType() + "_" + hw + ".bin";
		}	
		return name;
	}
	
	private String getLocalFirmwarePath() {
		String sep = File.separator;
		// The binary is stored under the app's private files directory in a "fw" folder.
		return getFilesDir().getAbsolutePath() + sep + "fw" + sep + getFirmwareFileName();
	}
	
	private String getFirmwareUrl() {
		String sep = File.separator;
		String url = "https://updates.example/uploads/wf/fw" + sep + getFirmwareFileName();
		return url;
	}
	
	private CardInfo buildFirmwareInfo() {
		CardInfo fw = new CardInfo();
		String filepath = getLocalFirmwarePath();
		// Uses the remote model, so it is only meaningful after the version file has been read in
		// checkRemoteVersion.
		fw.configure(remoteFirmware, cardSession.getDisplayModel(), filepath);
		return fw;
	}	
	
	private String getLocalVersionPath() {
		String sep = File.separator;
		return getFilesDir().getAbsolutePath() + sep + "fw" + sep + getVersionFileName();
	}
	
	private String getVersionUrl() {
		String sep = File.separator;
		String url = "https://updates.example/uploads/wf/fw" + sep + getVersionFileName();
		return url;
	}
	
	/**
	 * Same naming rule as the firmware file but with a ".txt" extension, so the version file and
	 * the binary always share a stem.
	 */
	private String getVersionFileName() {
		CardInfoModel remoteFw = getCardInfo(Integer.parseInt(cardFirmware.getCardType()));
		int fwcardver = remoteFw.getVersion();
		String name = cardSession.getDisplayModel().getCardType() + ".txt";
		if(fwcardver >= 8) {
			String hw = cardFirmware.getHWVersion();
			name = cardSession.getDisplayModel().getCardType() + "_" + hw + ".txt";
		}	
		return name;		
	}

	/**
	 * Both panels start disabled; they are enabled only by a successful card read or download, or
	 * by restored ready flags.
	 */
	private void resetViews() {
		titleText.setText(getString(R.string.funcStetFirm));
		backText.setVisibility(View.VISIBLE);
		backText.setText(getString(R.string.backBtnText));
		backIcon.setVisibility(View.VISIBLE);
		localSwItem.setEnabled(false);
		localFwItem.setEnabled(false);
		
		sendButton.setEnabled(false);
		remoteSwItem.setEnabled(false);
		localPanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
		remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));	
	}

	private void initCardSession() {
		// A session restored in onCreate is kept, so the saved display model wins over a fresh
		// load.
		if(cardSession != null) return;
		ProgramManager pm = new ProgramManager(this);
		pm.loadDisplay();
		cardSession = pm.getDisplayConfig();
	}
	
	private void updateCardInfoViews() {
		// Nothing to show until the card has been read.
		if(cardFirmware == null) return;
		CardInfoModel lfi = getCardInfo(Integer.parseInt(cardFirmware.getCardType()));
		cardName = lfi.getCardName();
		cardNameText.setText(cardName);
		localHwText.setText(cardFirmware.getHWVersion());
		localSwText.setText(cardFirmware.getSWVersion());
		localDateText.setText(cardFirmware.getDateTime());
		// Panels are re-enabled only from the saved flags; the values alone do not mean the data
		// was valid.
		if(localReady == 1) {
			localSwItem.setEnabled(true);
			localFwItem.setEnabled(true);
			localPanel.setBackgroundColor(Color.WHITE);
		}
		// Remote fields are filled only when a version file was parsed.
		if(remoteFirmware == null) return;
		remoteNameText.setText(cardName);
		// The version file stores its date in the yyyyMMdd pattern; it is shown as yyyy-MM-dd,
		// while the card date is shown as received.
		remoteDateText.setText(BoolConverter.convertDate(remoteFirmware.getDateTime(), "yyyyMMdd", "yyyy-MM-dd"));
		remoteHwText.setText(remoteFirmware.getHWVersion());
		remoteSwText.setText(remoteFirmware.getSWVersion());
		if(remoteReady == 1) {
			remoteSwItem.setEnabled(true);
			sendButton.setEnabled(true);
			remotePanel.setBackgroundColor(Color.WHITE);
		}
	}
	
	private void startCardLoad()
	{
		// Clearing all results first means a failed check leaves no stale version data to send.
		cardFirmware = null;
		remoteFirmware = null;
		localReady = 0;
		remoteReady = 0;
		sender.init(this, 1000);
		sender.setResultListener(this);
		// The controller is set to answer once per call instead of refreshing on its own.
		sender.setAutoRefresh(false);
		cardLoadTask = new FirmwareTask();
		cardLoadTask.mode = 3;
		cardLoadTask.execute();
	}
	
	private void showCardInfo() {
		String cname = "";
		// Color type 1 shows red, 2 blue and 4 full; any other value falls back to red.
		byte color = cardSession.getDisplayModel().getColorType();
		switch(color) {
		case 1:
			cname = getString(R.string.red);
			break;
		case 2:
			cname = getString(R.string.blue);
			break;
		case 4:
			cname = getString(R.string.full);
			break;
		default:
			cname = getString(R.string.red);
			break;
		}
		CardInfoModel lfi = getCardInfo(cardSession.getDisplayModel().getCardType());
		cardName = lfi.getCardName();
		// Yields for example "name   red   64 X 32" for a 64-wide, 32-high display.
		String str = cardName + "   " + cname + "   " + cardSession.getDisplayModel()
				.getWidth() + " X " + cardSession.getDisplayModel().getHeight();
		cardInfoText.setText(str);
	}
	
	private void setClickListeners() {
		backText.setOnClickListener(this);
		backIcon.setOnClickListener(this);
		checkButton.setOnClickListener(this);
		wifiButton.setOnClickListener(this);
		localSwItem.setOnClickListener(this);
		localFwItem.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		remoteSwItem.setOnClickListener(this);
	}

	/**
	 * Returns false for any error reply or exception, which makes resultHandler disable both
	 * panels. The checks run in order: size-7 replies with port 6, 11 or 14, then port 20, then
	 * port 23, then code 1000 by size.
	 */
	private boolean handleResult(app.error.DeviceState info) {
		try {
			if(info.getSize() == 7)
			{
				int port = info.getPort();
				switch(port) {
					case 6: {
						ActivityUtils.showLongToast(this, getString(R.string.offlineMessage10));
						return false;
					}
					case 11: {
						ActivityUtils.showLongToast(this, getString(R.string.offlineMessage1));
						return false;
					}
					case 14: {
						ActivityUtils.showLongToast(this, getString(R.string.offlineMessage));
						return false;
					}
				}
			}
			if(info.getPort() == 20) {			
				ActivityUtils.showLongToast(this, getString(R.string.offlineMessage4));
				return false;
			}
			if(info.getPort() == 23) {			
				ActivityUtils.showLongToast(this, getString(R.string.offlineMessage7));
				return false;
			}
			// Only a size-8 reply with code 1000 carries card data; size 7 is reported with tip8
			// as a failure, and other sizes return true without changes.
			if(info.getCode() == 1000) {
				int size = info.getSize();
				switch(size) {
					case 7: {
						ActivityUtils.showLongToast(this, getString(R.string.tip8));
						return false;
					}
					case 8: {
						ActivityUtils.showLongToast(this, getString(R.string.tip6));
						DeviceState device = (DeviceState) info.getPayload();
						// A missing payload still returns true but posts nothing, so the panels
						// stay as resetViews left them.
						if(device != null) {
							UIFWModel firmware = new UIFWModel();
							firmware.setCardType(String.format(Locale.US, "%d", device.cardInfo.cardType));
							// The date bytes are turned into a string and trimmed so any padding
							// does not reach the view.
							firmware.setDateTime(new String(device.cardInfo.dateTime).trim());
							// Versions become "major.minor" text, for example major 2 and minor 1
							// give "2.1", the form versionNumber parses.
							firmware.setHWVersion(String.format(Locale.US, "%d.%d", device.cardInfo.hwMajor, device.cardInfo.hwMinor));
							firmware.setSWVersion(String.format(Locale.US, "%d.%d", device.cardInfo.swMajor, device.cardInfo.swMinor));
							postCardModel(firmware);
						}
					}
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private void checkRemoteVersion() {
		// The text file is expected to hold at least three ';'-separated fields; fewer makes the
		// indexing below throw ArrayIndexOutOfBoundsException.
		String text = FileUtils.readTextFile(getLocalVersionPath(), "");
		// version file: hardware;software;date
		String[] a = text.split(";");
		remoteFirmware = new UIFWModel();
		remoteFirmware.setHWVersion(a[0]);
		remoteFirmware.setSWVersion(a[1]);
		remoteFirmware.setDateTime(a[2]);
		remoteNameText.setText(cardName);
		remoteDateText.setText(BoolConverter.convertDate(remoteFirmware.getDateTime(), "yyyyMMdd", "yyyy-MM-dd"));
		remoteHwText.setText(remoteFirmware.getHWVersion());
		remoteSwText.setText(remoteFirmware.getSWVersion());
		
		// Compares numbers, not strings; for example local software "1.9" (1009) and remote "1.10"
		// (1010) with equal hardware start the binary download.
		int localSw = versionNumber(cardFirmware.getSWVersion());
		int remoteSw = versionNumber(remoteFirmware.getSWVersion());
		int localHw = versionNumber(cardFirmware.getHWVersion());
		int remoteHw = versionNumber(remoteFirmware.getHWVersion());
		
		// A binary for different hardware is never fetched, even if its software version is
		// higher.
		if((remoteSw > localSw) && (remoteHw== localHw)) {
			downloadTask = new FirmwareTask();
			downloadTask.mode = 2;
			downloadTask.execute();
		}
		else {
			ActivityUtils.showLongToast(this, getString(R.string.tip7));
			remoteSwItem.setEnabled(false);
			sendButton.setEnabled(false);
			remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));			
		}
	}

	// "major.minor" as one number ordered by major, then minor: "1.10" gives 1010, above "1.9".
	private static int versionNumber(String version) {
		// A part that is not a whole number makes parseInt throw NumberFormatException.
		String[] parts = version.split("\\.");
		return Integer.parseInt(parts[0]) * 1000 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
	}

	private void enableRemoteUpdate()
	{
		remoteSwItem.setEnabled(true);	
		sendButton.setEnabled(true);
		remotePanel.setBackgroundColor(Color.WHITE);	
		ActivityUtils.showLongToast(this, getString(R.string.tip2));
		// Set only after the binary download succeeded; sendFirmware relies on the file and
		// remoteFirmware being present.
		remoteReady = 1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1) {
			if(data != null) {			
				if(data.hasExtra("FirmwareUpdateStatus")) {
					// The extra is read as a Boolean; only a true status resets the screen.
					boolean s = (Boolean)data.getSerializableExtra("FirmwareUpdateStatus");
					if(s) {
						localReady = 0;
						remoteReady = 0;
						resetViews();
						// The path is computed before the file is deleted and still needs
						// cardFirmware, which is not cleared here; deleting forces a fresh
						// download for the next update.
						String filename = this.getLocalFirmwarePath();
						FileUtils.deleteRecursively(new File(filename));
					}					
				}
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onResult(app.error.DeviceState state) {
		// Posts the device result to resultHandler under code 3 instead of touching views here.
		Message msg = new Message();
    	msg.what = 3;
    	msg.obj = state;
    	resultHandler.sendMessage(msg);
	}

	public void onCardModelLoaded(UIFWModel model)
	{
		// Local readiness is cleared before validation so every early return leaves the flag at 0.
		localReady = 0;
		if(model == null) {
			localSwItem.setEnabled(false);
			localFwItem.setEnabled(false);		
			localPanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
			remoteSwItem.setEnabled(false);
			sendButton.setEnabled(false);
			remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
			ActivityUtils.showLongToast(this, getString(R.string.tip9));
			return;
		}
		
		cardFirmware = model;
		CardInfoModel lfi = getCardInfo(Integer.parseInt(model.getCardType()));		
		cardNameText.setText(lfi.getCardName());
		localHwText.setText(model.getHWVersion());
		localSwText.setText(model.getSWVersion());
		localDateText.setText(model.getDateTime());
		
		// The card type is compared as text against the session's numeric type; a mismatch
		// disables both panels.
		if(!model.getCardType().equals("" + cardSession.getDisplayModel().getCardType())) {
			ActivityUtils.showLongToast(this, getString(R.string.tip10));
			localSwItem.setEnabled(false);
			localFwItem.setEnabled(false);		
			localPanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
			remoteSwItem.setEnabled(false);
			sendButton.setEnabled(false);
			remotePanel.setBackgroundColor(ResourceUtils.getColor(getApplication(), R.color.disableBgColor));
			return;
		}		
		
		localSwItem.setEnabled(true);
		localFwItem.setEnabled(true);		
		localPanel.setBackgroundColor(Color.WHITE);
		localReady = 1;
	}
	
	/**
	 * Hands the parsed model to cardModelHandler under code 1, the only code it reacts to.
	 */
	public void postCardModel(UIFWModel model) {
    	Message msg = new Message();
    	msg.what = 1;
    	msg.obj = model;
    	cardModelHandler.sendMessage(msg);    	
    }
	
	public CardInfoModel getCardInfo(int cardType) {
		// Opens the shared database for each lookup and releases it right after, so callers hold
		// no connection.
		DatabaseManager dm = DatabaseManager.getInstance();
		dm.init(this);
		CardInfoModel info = new CardInfoDao(dm.getDatabase()).findByCardType(cardType);
		dm.release();		
		return info;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.checkButton: {
				startCardLoad();
			}
			break;
			case R.id.functionBackText:
			case R.id.functionBackButton: {
				ActivityUtils.finishWithAnim(this);				
			}
			break;
			case R.id.networkSettingsButton:
			// The remote and local software items, like the network button, only open the system
			// Wi-Fi settings.
			case R.id.remoteSwItem:
			case R.id.localSwItem: {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
			break;
			case R.id.localFwItem: {
				downloadFirmware();
			}
			break;
			case R.id.sendButton: {
				sendFirmware();
			}
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the display model, both firmware models and both ready flags written by
		// onSaveInstanceState.
		if(savedInstanceState != null) {
			DisplayModel dm = (DisplayModel) savedInstanceState.getSerializable("DisplayModel");
			if(dm != null) {
				cardSession = new DisplayRecordStore(this, dm);
			}
			
			cardFirmware = (UIFWModel) savedInstanceState.getSerializable("UIFWModelByCard");
			localReady = (int)savedInstanceState.getSerializable("First");
			remoteFirmware = (UIFWModel) savedInstanceState.getSerializable("UIFWModelByUrl");
			remoteReady = (int)savedInstanceState.getSerializable("Second");
		}
		
		// The order matters: the session must exist before showCardInfo, and the views must be
		// bound and reset before updateCardInfoViews re-enables panels from the restored flags.
		initCardSession();
		setContentView(R.layout.activity_settings_firmware);
		bindViews();
		resetViews();
		setClickListeners();
		showCardInfo();
		updateCardInfoViews();
	}
	
	@Override
	protected void onDestroy() {
		// An unfinished card query has its dialog dismissed and is cancelled so it does not
		// outlive the activity.
		if(cardLoadTask != null && cardLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			cardLoadTask.dismissProgress();
			cardLoadTask.cancel(true);			
		}
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// All five keys are written together and only when a session exists.
		if(cardSession != null) {
			outState.putSerializable("DisplayModel", cardSession.getDisplayModel());
			outState.putSerializable("UIFWModelByCard", cardFirmware);
			outState.putSerializable("First", localReady);
			outState.putSerializable("UIFWModelByUrl", remoteFirmware);
			outState.putSerializable("Second", remoteReady);
		}
	    super.onSaveInstanceState(outState);
    }
}
