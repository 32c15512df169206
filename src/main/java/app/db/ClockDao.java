/*
 * Stores clock settings in the Clock table of a SQLite database and reads them back. fillValues
 * turns a ClockModel into column values for insertClock and updateClock, and readFromCursor turns
 * a row back into a ClockModel for findClockByPartition. deleteClock and updateClock pick rows by
 * five keys: CompanyID, DisplayID, ProgramID, PartitionID and RichID. Every method works through
 * the one database handle given to the constructor; the class opens no transaction and never
 * closes that handle.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.ClockModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockDao extends PartitionCopier {

	/**
	 * Handle shared by all methods; only findClockByPartition checks it for null.
	 */
	private SQLiteDatabase db;

	public ClockDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Writes the five key columns and every clock setting, but not ModifyDate or CreateDate, so
	 * insertClock leaves the two date columns unset and updateClock adds ModifyDate itself.
	 */
	private void fillValues(ContentValues values, ClockModel model) {
		values.put("ProgramID", model.getProgramID());
		values.put("DisplayID", model.getDisplayID());
		values.put("CompanyID", model.getCompanyID());
		values.put("PartitionID", model.getPartitionID());
		values.put("RichID", model.getRichID());

		values.put("IntegralPointSize", model.getIntegralPointSize());
		values.put("IntegralPointStyle", model.getIntegralPointStyle());
		values.put("IntegralPointRGB", model.getIntegralPointRGB());
		values.put("Point369Size", model.getPoint369Size());
		values.put("Point369Style", model.getPoint369Style());
		values.put("Point369RGB", model.getPoint369RGB());
		values.put("HourPointSize", model.getHourPointSize());
		values.put("HourPointStyle", model.getHourPointStyle());
		values.put("HourPointRGB", model.getHourPointRGB());
		values.put("MinutePointSize", model.getMinutePointSize());
		values.put("MinutePointStyle", model.getMinutePointStyle());
		values.put("MinutePointRGB", model.getMinutePointRGB());
		values.put("SecondPointRGB", model.getSecondPointRGB());
		values.put("ShowMinutePoint", model.getShowMinutePoint());
		values.put("EquationSelect", model.getEquationSelect());
		values.put("EquationHour", model.getEquationHour());
		values.put("EquationMinute", model.getEquationMinute());
		values.put("TextSelect", model.getTextSelect());
		values.put("TextValue", model.getTextValue());
		values.put("FontID", model.getFontID());
		values.put("FontSize", model.getFontSize());
		values.put("FontBold", model.getFontBold());
		values.put("FontItalic", model.getFontItalic());
		values.put("FontUnderline", model.getFontUnderline());
		values.put("FontColorRGB", model.getFontColorRGB());
		values.put("FontCoordinateX", model.getFontCoordinateX());
		values.put("FontCoordinateY", model.getFontCoordinateY());
	}

	/**
	 * Reads the current row of the cursor into the model, so the caller must have moved the cursor
	 * onto a row first. The columns read here cover those that fillValues writes, plus the two
	 * date columns.
	 */
	private void readFromCursor(Cursor cursor, ClockModel model) {
		model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
		model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
		model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
		model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
		model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));

		// Size, equation and similar columns are read as text and parsed with Byte.parseByte, so a
		// stored value must fit in -128..127. For example "12" gives 12, while "200", an empty
		// text or a null column throws NumberFormatException.
		model.setIntegralPointSize(Byte.parseByte(cursor.getString(cursor.getColumnIndex("IntegralPointSize"))));
		// Flag columns go through BoolConverter.parse rather than a numeric read, since they are
		// read as text.
		model.setIntegralPointStyle(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("IntegralPointStyle"))));
		model.setIntegralPointRGB(cursor.getInt(cursor.getColumnIndex("IntegralPointRGB")));
		model.setPoint369Size(Byte.parseByte(cursor.getString(cursor.getColumnIndex("Point369Size"))));
		model.setPoint369Style(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("Point369Style"))));
		model.setPoint369RGB(cursor.getInt(cursor.getColumnIndex("Point369RGB")));
		model.setHourPointSize(Byte.parseByte(cursor.getString(cursor.getColumnIndex("HourPointSize"))));
		model.setHourPointStyle(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("HourPointStyle"))));
		model.setHourPointRGB(cursor.getInt(cursor.getColumnIndex("HourPointRGB")));
		model.setMinutePointSize(Byte.parseByte(cursor.getString(cursor.getColumnIndex("MinutePointSize"))));
		model.setMinutePointStyle(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("MinutePointStyle"))));
		model.setMinutePointRGB(cursor.getInt(cursor.getColumnIndex("MinutePointRGB")));
		model.setSecondPointRGB(cursor.getInt(cursor.getColumnIndex("SecondPointRGB")));
		model.setShowMinutePoint(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("ShowMinutePoint"))));
		model.setEquationSelect(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("EquationSelect"))));
		model.setEquationHour(Byte.parseByte(cursor.getString(cursor.getColumnIndex("EquationHour"))));
		model.setEquationMinute(Byte.parseByte(cursor.getString(cursor.getColumnIndex("EquationMinute"))));
		model.setTextSelect(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("TextSelect"))));
		model.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
		model.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
		model.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
		model.setFontBold(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontBold"))));
		model.setFontItalic(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontItalic"))));
		model.setFontUnderline(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
		model.setFontColorRGB(cursor.getInt(cursor.getColumnIndex("FontColorRGB")));
		model.setFontCoordinateX(cursor.getInt(cursor.getColumnIndex("FontCoordinateX")));
		model.setFontCoordinateY(cursor.getInt(cursor.getColumnIndex("FontCoordinateY")));

		// The dates are passed through as text, in whatever form the table holds them.
		model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
		model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertClock(ClockModel model) {
		ContentValues values = new ContentValues();
		fillValues(values, model);
		return db.insert("Clock", null, values);
	}

	/**
	 * Deletes every row that matches all five keys and returns how many were removed.
	 * String.valueOf turns a null key into the text "null", so the query still runs, and it only
	 * matches rows that hold that text.
	 */
	public long deleteClock(ClockModel model) {
		return db.delete("Clock",
				"CompanyID=?"
						+ " and DisplayID=?"
						+ " and ProgramID=?"
						+ " and PartitionID=?"
						+ " and RichID=?",
				new String[] { String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
						String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
						String.valueOf(model.getRichID()) });
	}

	/**
	 * Returns null when there is no database handle or when no row matches, and otherwise the
	 * first matching clock.
	 */
	public ClockModel findClockByPartition(PartitionModel model) {
		if(db == null){
			return null;
		}
		ClockModel clockModel = null;
		// The condition ProgramID=RichID compares two columns of the same row, so only rows whose
		// RichID equals their ProgramID are found; the partition supplies the other four keys. If
		// several rows match, only the first one the cursor returns is used.
		Cursor cursor = db.rawQuery("select * from Clock where CompanyID=?"
				+ " and DisplayID=?"
				+ " and ProgramID=?"
				+ " and PartitionID=?"
				+ " and ProgramID=RichID"
				,
				new String[] { model.getCompanyID(), model.getDisplayID(), model.getProgramID(), model.getPartitionID() });
		if (cursor.moveToFirst()) {
			clockModel = new ClockModel();
			readFromCursor(cursor, clockModel);
			// Passes the new clock model and the partition it was found for to copyProperties from
			// PartitionCopier, after the row values are read.
			copyProperties(clockModel, model);
		}
		cursor.close();
		return clockModel;
	}

	/**
	 * Overwrites the matched rows with the model's values and the current time, and returns how
	 * many rows changed; zero means no row had those five keys.
	 */
	public long updateClock(ClockModel model) {
		ContentValues values = new ContentValues();
		fillValues(values, model);
		// Local time as text, for example 2 seconds past 14:05 gives "…14:05:02". A new
		// SimpleDateFormat is made on each call rather than shared.
		values.put("ModifyDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return db.update("Clock", values, "CompanyID=?"
				+ " and DisplayID=?"
				+ " and ProgramID=?"
				+ " and PartitionID=?"
				+ " and RichID=?",
				new String[] { String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
						String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
						String.valueOf(model.getRichID()) });
	}


}
