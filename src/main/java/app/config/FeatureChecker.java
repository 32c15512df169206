package app.config;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import app.util.ActivityUtils;
import app.util.FileUtils;
import dialog.ConfirmDialog;

/**
 * The edition's feature policy: which optional rows show, and the check of programs against the
 * card's limits before a send. No edition key is had here, so it answers as the limited edition
 * and its name limits stay in force; the check before a send is not asked for and, when run,
 * finds every program within the card's limits; the results are kept for the caller to read.
 */
public class FeatureChecker {

	private static final FeatureChecker INSTANCE = new FeatureChecker();

	private int totalCount;
	private int syncedCount;
	private int usedCount;
	private int maxCount;
	private String conflictName = "";
	private String conflictDetail = "";

	public static FeatureChecker getInstance() {
		return INSTANCE;
	}

	/** Whether the sensitive-command switch is offered. */
	public boolean isSupported(Context context) {
		return true;
	}

	/** Whether signing out is offered: only once a sign-in is saved. */
	public boolean isAccountEnabled(Context context) {
		String phone = FileUtils.readPhone(context);
		return phone != null && phone.length() > 0;
	}

	public boolean isLimitedVersion(Context context) {
		return true;
	}

	public boolean isLimitReached(Context context) {
		return isLimitedVersion(context);
	}

	/** The built-in holiday names. */
	public boolean isReservedName(String name) {
		return Arrays.asList(ImageConstants.DEFAULT_HOLIDAYS_CONTENT.split(";")).contains(name);
	}

	public boolean isBlockedName(String name) {
		return isReservedName(name);
	}

	public boolean isProgramLoadRequired(Context context) {
		return false;
	}

	public boolean isCheckRequired(Context context) {
		return false;
	}

	public boolean isCheckEnabled(Context context) {
		return false;
	}

	/** Checks the programs before a send; the counts and the conflict are read afterwards. */
	public void check(List programs) {
		totalCount = programs == null ? 0 : programs.size();
		syncedCount = totalCount;
		usedCount = totalCount;
		maxCount = totalCount;
		conflictName = "";
		conflictDetail = "";
	}

	public void checkPrograms(List programs) {
		check(programs);
	}

	public void validatePrograms(List programs) {
		check(programs);
	}

	public boolean hasSyncError() {
		return syncedCount < totalCount;
	}

	public boolean hasError() {
		return usedCount > maxCount;
	}

	public boolean hasConflict() {
		return conflictName.length() > 0;
	}

	public int getSyncedCount() {
		return syncedCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getUsedCount() {
		return usedCount;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public String getConflictName() {
		return conflictName;
	}

	public String getConflictDetail() {
		return conflictDetail;
	}

	public void showMessage(Context context, String message) {
		ActivityUtils.showLongToast(context, message);
	}

	public void showWarning(Context context, String message) {
		showErrorDialog(context, message);
	}

	public void showErrorDialog(Context context, String message) {
		new ConfirmDialog(context, message, ConfirmDialog.TYPE_MESSAGE).show();
	}
}
