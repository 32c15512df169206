/*
 * Serves as the launch screen. onCreate copies the bundled database asset, seeds smart-library
 * content from assets and compares a stored version file with the package version to decide
 * whether to run a schema upgrade. It then applies the saved language, loads typefaces and creates
 * a default display, program and partition when none exist. Next it deletes leftover FkShow.apk
 * files and records whether the profession check passes. onStart either shows the privacy dialog
 * or schedules navigation after three seconds on handler, and onStop cancels any navigation still
 * pending.
 */
package com.fk189.fkshow.view.activity;

import app.display.DisplayListManager;
import app.display.PartitionManager;
import app.display.PartitionRenderer;
import app.display.ProgramManager;
import app.display.SmartManager;
import app.config.DbSchemaUpgrader;
import app.albeno.BaseActivity;
import app.util.FileUtils;
import app.util.LocaleHelper;
import com.fk189.fkshow.R;
import com.fk189.fkshow.common.FkShowApp;
import dialog.PrivacyDialog;
import app.util.ActivityUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StartActivity extends BaseActivity {
	FkShowApp app = null;
	/**
	 * Set as a side effect of isUpgraded and read by onCreate to choose the upgrade range. A saved
	 * code of 0 means no version was saved before.
	 */
	private int savedVersionCode = 0;
	private int currentVersionCode = 0;
	/**
	 * Chooses between MainActivity and ProgramSimpleActivity once the login step is skipped.
	 */
	private boolean privacyAccepted = false;
	private final Handler handler = new Handler();

	/**
	 * A true result skips the login screen. It returns false, which leads to LoginActivity, only
	 * when the locale country is CN, the SIM is Chinese and no phone number has been saved.
	 */
	private boolean isLoginRequired() {

		Locale currentLocale = LocaleHelper.getInstance().getLocale();
		if(!currentLocale.getCountry().equals("CN")){
			return true;
		}			

        if(!LocaleHelper.isSimInChina(this)){
        	//非中国大陆卡不登录
        	return true;
        }
       
        String phone = FileUtils.readPhone(this);
        if(phone.equals("")){
        	return false;
        } else {
        	return true;
        }

	}
	
	/**
	 * Passes "0" along with the path. A saved value of "0" parses to code 0, which onCreate treats
	 * as having no earlier version.
	 */
	private String readSavedVersion() {
		String filename = getFilesDir().getAbsolutePath() + File.separator + "version.txt";
		
		return FileUtils.readTextFile(filename, "0");
	}

	private void initAppConfig(){
		Locale systemLocale = null;
		
		// API 24 and later read the first locale from the list; older releases read the single
		// locale field.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
			systemLocale = getResources().getConfiguration().getLocales().get(0);
		} else {
			systemLocale = getResources().getConfiguration().locale;
		}
		
		LocaleHelper.getInstance().setSystemLocale(systemLocale);
		LocaleHelper.getInstance().setCustomLocale(true);
		int lang = FileUtils.readLanguage(this);
		LocaleHelper.getInstance().updateLocale(this, lang);
		
	}
	/**
	 * 获取包信息
	 * @return 包信息
	 */
	private PackageInfo getPackageInfoOrNull() {
		PackageInfo result = null;
		PackageManager pm = getPackageManager();
		String packageName = getPackageName();
		try {
			result = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private String getVersionName() {
		PackageInfo pInfo = getPackageInfoOrNull();
		
		return pInfo.versionName;
	}

	/**
	 * Removes the dots and compares the versions as integers. For example, saved "1.2.0" gives 120
	 * and current "1.2.3" gives 123; since 123 > 120, the app counts as upgraded.
	 */
	private boolean isUpgraded() {
		String savedVersionName = readSavedVersion();
		String currentVersionName = getVersionName();
		
		savedVersionCode = Integer.parseInt(savedVersionName.replace(".", ""));
		currentVersionCode = Integer.parseInt(currentVersionName.replace(".", ""));
		if(currentVersionCode > savedVersionCode){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 确定是否存在默认项目，如果没有，就创建一个
	 */
	private void ensureDefaultProject(){
		DisplayListManager displayListManager = new DisplayListManager(this);
		displayListManager.reload(false); //首先读取显示屏列表
		
		//已有显示屏配置时返回
		if(displayListManager.getDisplays().size() != 0){
			return;
		}
		
		//添加显示屏
		String timeCode = "" + System.currentTimeMillis();
		displayListManager.addDisplay(timeCode, getString(R.string.default_display_name) + timeCode.substring(timeCode.length()-3));
		
		ProgramManager program = displayListManager.getDisplays().get(0);
		
		//添加节目
		String programTimeCode = "" + System.currentTimeMillis();
		program.addProgram(programTimeCode, getString(R.string.default_program_name) + programTimeCode.substring(programTimeCode.length()-3));
		
		//添加分区
		PartitionManager partitionManager = program.getPrograms().get(0);
		partitionManager.subtitleMode = true;
		PartitionRenderer partitionRenderer = partitionManager.createPartition((byte) 1);
		
		partitionRenderer.setStartRow(3);
		
		partitionRenderer.refresh();
		
	}
	
	private void goToNextScreen(){
		
        // Pending callbacks are removed first, so a repeated call leaves only one navigation
        // scheduled. Each branch finishes this activity after starting the next one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(isLoginRequired()){
					if(privacyAccepted){
						Intent intent = new Intent(StartActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(StartActivity.this, ProgramSimpleActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					//启动登录页面
					Intent intent = new Intent(StartActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
        }, 3000);
	}

	/**
	 * Writes to the same version.txt that readSavedVersion reads.
	 */
	private boolean saveVersion(String text) {
		String filename = getFilesDir().getAbsolutePath() + File.separator + "version.txt";

		return FileUtils.writeTextFile(filename, text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		//复制数据库文件
		String filename = "fkshow.db";
        String srcDirectory = "db";
        String destDirectory = getDatabasePath(filename).getParent();
        // Copies fkshow.db from the assets "db" folder into the app's database directory.
        FileUtils.copyAssetFile(getResources().getAssets(), filename, srcDirectory, destDirectory);
		
		//从智能库中拷贝内容
		SmartManager smartManager = new SmartManager(this);
		smartManager.initFromAssets();
		
		if (isUpgraded()) {
			//升级版本
			saveVersion(getVersionName());

			if( savedVersionCode != 0){
				//执行升级
				DbSchemaUpgrader upgrader = new DbSchemaUpgrader(this, savedVersionCode, currentVersionCode);
				upgrader.upgrade();
			}
		}
		
		initAppConfig();
		
		app = (FkShowApp) getApplication();
		app.loadTypefaces();
		
		//确定存在默认项目数据
		ensureDefaultProject();

		//删除安装文件FkShow.apk(缓存目录)
		String oldFile = getCacheDir().getPath() + File.separator + "FkShow.apk";
		File oldSetupFile = new File(oldFile);
		if (oldSetupFile.exists()) {
			FileUtils.deleteRecursively(oldSetupFile);
		}
		
		//删除安装文件FkShow.apk(公共目录)
		try {
			// Any exception here is swallowed so startup continues, including the case where the
			// external files directory is null.
			oldFile = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "FkShow.apk";
			oldSetupFile = new File(oldFile);
			if (oldSetupFile.exists()) {
				FileUtils.deleteRecursively(oldSetupFile);
			}
		} catch(Exception e){}
		
		// Read in onCreate and used later by the delayed navigation in goToNextScreen.
		privacyAccepted = FileUtils.checkProfession(this);
	}

	@Override
	protected void onStop() {
		// Cancels the three-second navigation, so leaving the screen early does not launch the
		// next activity. onStart schedules it again on return.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// An empty flag shows the dialog. Accepting saves "true" and navigates. Declining or
		// cancelling finishes the activity. The third and fourth buttons open the rule and privacy
		// texts, after which onStart shows the dialog again because the flag is still empty.
		String dutyText = FileUtils.readPrivacyFlag(this);
		if(dutyText.equals("")){
			PrivacyDialog privacyDialog = new PrivacyDialog(this);
			privacyDialog.show();
			privacyDialog.setPositiveListener(new DialogInterface.OnClickListener() {  
	              
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();
	                FileUtils.savePrivacyFlag(StartActivity.this, "true");
	                goToNextScreen();
	            }  
	        });  
	        privacyDialog.setNegativeListener(new DialogInterface.OnClickListener() {  
	              
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();
	                StartActivity.this.finish();
	            }  
	        });
	        privacyDialog.setThirdListener(new DialogInterface.OnClickListener() {  
	              
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();
	                Map<String,Object> map = new HashMap<String,Object>();
	                map.put("count", FileUtils.readRuleText(StartActivity.this));
	                map.put("title", StartActivity.this.getString(R.string.btn_login_rule));
	                ActivityUtils.startActivityWithAnim(StartActivity.this, PrivacyAndRuleActivity.class, map);
	            }  
	        });
	        privacyDialog.setFourthListener(new DialogInterface.OnClickListener() {  
              
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	                dialog.dismiss();
	                Map<String,Object> map = new HashMap<String,Object>();
	                map.put("count", FileUtils.readPrivacyAgreement(StartActivity.this));
	                map.put("title", StartActivity.this.getString(R.string.btn_login_privacy));
	                ActivityUtils.startActivityWithAnim(StartActivity.this, PrivacyAndRuleActivity.class, map);
	            }  
	        });
	        
	        privacyDialog.setCancelListener(new PrivacyDialog.OnDialogCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				    StartActivity.this.finish();
				}
			});
		} else {
			goToNextScreen();
		}
	}
}
