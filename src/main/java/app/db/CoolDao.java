/*
 * Stores cool-text settings in the Cool table of a SQLite database and reads them back. fillValues
 * maps a CoolModel to column values for insertCool and updateCool, and readFromCursor maps a row
 * back for findCoolByPartition. deleteCool and updateCool select rows by CompanyID, DisplayID,
 * ProgramID, PartitionID and RichID. All calls go through the database handle passed to the
 * constructor, which the class never closes.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.CoolModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CoolDao extends PartitionCopier {

	/**
	 * Handle used by every method; only findCoolByPartition returns early when it is null.
	 */
	private SQLiteDatabase db;

	public CoolDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * SpeedValue and StopValue take the model's InSpeedValue and InStopValue, so the column names
	 * differ from the property names there. Neither date column is written: updateCool adds
	 * ModifyDate after this call.
	 */
	private void fillValues(ContentValues values, CoolModel model) {
		values.put("ProgramID", model.getProgramID());
		values.put("DisplayID", model.getDisplayID());
		values.put("CompanyID", model.getCompanyID());
		values.put("PartitionID", model.getPartitionID());
		values.put("RichID", model.getRichID());

		values.put("FontID", model.getFontID());
		values.put("FontSize", model.getFontSize());
		values.put("FontBold", model.getFontBold());
		values.put("FontItalic", model.getFontItalic());
		values.put("FontT", model.getFontT());
		values.put("FontUnderline", model.getFontUnderline());
		values.put("FontPositionX", model.getFontPositionX());
		values.put("FontPositionY", model.getFontPositionY());
		values.put("FontColorRGB", model.getFontColorRGB());
		values.put("FontInterval",model.getFontInterval());
		values.put("PartitionColorRGB", model.getPartitionColorRGB());
		values.put("SpeedValue", model.getInSpeedValue());
		values.put("StopValue", model.getInStopValue());
		values.put("Text", model.getText());
		values.put("ColorEffectContent", model.getColorEffectContent());
		values.put("ColorEffectSpeed", model.getColorEffectSpeed());
		values.put("ColorEffectStatic", model.getColorEffectStatic());
		values.put("ColorEffectNumber", model.getColorEffectNumber());
		values.put("ColorEffectImageNumber", model.getColorEffectImageNumber());
		values.put("FontScaleY", model.getFontScaleY());
		values.put("CoolContent", model.getCoolContent());
		values.put("ImageNum", model.getImageNum());
		values.put("CoolImageNumber", model.getCoolImageNumber());
		values.put("StrokeFlag", model.getStrokeFlag());
		values.put("StrokeValue", model.getStrokeValue());
		values.put("StrokeColorRGB", model.getStrokeColorRGB());
		values.put("IsHorizontalText", model.getIsHorizontalText());
	}

	/**
	 * Expects the cursor to already sit on a row and fills the model from it, including ModifyDate
	 * and CreateDate, which fillValues does not write.
	 */
	private void readFromCursor(Cursor cursor, CoolModel model) {
		model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
		model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
		model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
		model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
		model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));

		model.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
		model.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
		model.setFontBold(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontBold"))));
		model.setFontItalic(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontItalic"))));
		// FontT, the font positions, SpeedValue, ColorEffectSpeed and StrokeValue are read as text
		// and parsed as bytes. A value such as "5" gives 5, while a null column or a number
		// outside -128..127 makes Byte.parseByte throw NumberFormatException.
		model.setFontT(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontT"))));
		model.setFontUnderline(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
		model.setFontPositionX(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionX"))));
		model.setFontPositionY(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionY"))));
		model.setFontInterval(cursor.getInt(cursor.getColumnIndex("FontInterval")));
		model.setFontColorRGB(cursor.getInt(cursor.getColumnIndex("FontColorRGB")));
		model.setPartitionColorRGB(cursor.getInt(cursor.getColumnIndex("PartitionColorRGB")));
		// The SpeedValue column is read back into InSpeedValue, matching how fillValues writes it.
		model.setInSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("SpeedValue"))));
		model.setInStopValue(cursor.getInt(cursor.getColumnIndex("StopValue")));
		model.setText(cursor.getString(cursor.getColumnIndex("Text")));
		model.setColorEffectContent(cursor.getString(cursor.getColumnIndex("ColorEffectContent")));
		model.setColorEffectStatic(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("ColorEffectStatic"))));
		model.setColorEffectSpeed(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorEffectSpeed"))));
		model.setColorEffectNumber(cursor.getInt(cursor.getColumnIndex("ColorEffectNumber")));
		model.setColorEffectImageNumber(cursor.getString(cursor.getColumnIndex("ColorEffectImageNumber")));
		model.setFontScaleY(cursor.getInt(cursor.getColumnIndex("FontScaleY")));
		model.setCoolContent(cursor.getString(cursor.getColumnIndex("CoolContent")));
		model.setImageNum(cursor.getInt(cursor.getColumnIndex("ImageNum")));
		model.setCoolImageNumber(cursor.getString(cursor.getColumnIndex("CoolImageNumber")));
		model.setStrokeFlag(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("StrokeFlag"))));
		model.setStrokeValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("StrokeValue"))));
		model.setStrokeColorRGB(cursor.getInt(cursor.getColumnIndex("StrokeColorRGB")));
		model.setIsHorizontalText(BoolConverter.parse(cursor.getString(cursor.getColumnIndex("IsHorizontalText"))));

		model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
		model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
	}

	/**
	 * Returns the row id given by SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	public long insertCool(CoolModel model) {
		ContentValues values = new ContentValues();
		fillValues(values, model);
		return db.insert("Cool", null, values);
	}

	/**
	 * Removes the rows that match all five keys and returns their count. Keys go through
	 * String.valueOf, so a null key is bound as the text "null".
	 */
	public long deleteCool(CoolModel model) {
		return db.delete("Cool",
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
	 * Yields null without a database handle or without a matching row, and otherwise a model built
	 * from the first matching row.
	 */
	public CoolModel findCoolByPartition(PartitionModel model) {
		if(db == null){
			return null;
		}
		CoolModel coolModel = null;
		// Besides the four partition keys, the row must have RichID equal to its own ProgramID;
		// rows with any other RichID are never returned here.
		Cursor cursor = db.rawQuery("select * from Cool where CompanyID=?"
				+ " and DisplayID=?"
				+ " and ProgramID=?"
				+ " and PartitionID=?"
				+ " and ProgramID=RichID"
				,
				new String[] { model.getCompanyID(), model.getDisplayID(), model.getProgramID(), model.getPartitionID() });
		// The finally block closes the cursor even when readFromCursor throws, for example on a
		// byte value that cannot be parsed.
		try {
		if (cursor.moveToFirst()) {
			coolModel = new CoolModel();
			readFromCursor(cursor, coolModel);
			// Hands the found model and the partition to copyProperties from PartitionCopier once
			// the row has been read.
			copyProperties(coolModel, model);
		}
		} finally {
			cursor.close();
		}
		return coolModel;
	}

	/**
	 * Rewrites the rows matching the model's five keys and returns how many changed, so zero means
	 * nothing matched and nothing was inserted.
	 */
	public long updateCool(CoolModel model) {
		ContentValues values = new ContentValues();
		fillValues(values, model);
		// Sets ModifyDate to the local time as text, such as "…09:30:00" for half past nine, while
		// CreateDate is left as stored.
		values.put("ModifyDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return db.update("Cool", values, "CompanyID=?"
				+ " and DisplayID=?"
				+ " and ProgramID=?"
				+ " and PartitionID=?"
				+ " and RichID=?",
				new String[] { String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
						String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
						String.valueOf(model.getRichID()) });
	}


}
