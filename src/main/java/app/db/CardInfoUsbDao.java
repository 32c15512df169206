/*
 * Runs filtered queries against the CardInfoUsb table and builds CardInfoModel objects from the
 * rows. The filter and ordering rules match CardInfoDao.queryByFilter, but the row reader fills a
 * smaller set of fields. The class is read-only and returns a fresh list on each call.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fk189.fkshow.model.CardInfoModel;

import java.util.ArrayList;

import app.util.BoolConverter;

public class CardInfoUsbDao {

  /**
   * Used without a null check, so queryByFilter needs a live database.
   */
  private SQLiteDatabase database;

  public CardInfoUsbDao(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Reads twenty columns. MemCheck, Interface, Net, Wifi, Count, RemLastCount and OneToNHeigth are
   * never set, so they keep whatever default CardInfoModel gives them. Byte columns wrap above
   * 127, just as in CardInfoDao.
   */
  private void readCardInfo(Cursor cursor, CardInfoModel cardInfo) {
    cardInfo.setCardType(cursor.getInt(cursor.getColumnIndex("CardType")));
    cardInfo.setCardName(cursor.getString(cursor.getColumnIndex("CardName")));
    cardInfo.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
    cardInfo.setSerial(cursor.getString(cursor.getColumnIndex("Serial")));
    cardInfo.setColor((byte) cursor.getShort(cursor.getColumnIndex("Color")));
    cardInfo.setTotalDot(cursor.getInt(cursor.getColumnIndex("TotalDot")));
    cardInfo.setMaxHeight(cursor.getInt(cursor.getColumnIndex("MaxHeight")));
    cardInfo.setMaxFlash(cursor.getInt(cursor.getColumnIndex("MaxFlash")));
    cardInfo.setCanUsedFlashMax(cursor.getInt(cursor.getColumnIndex("CanUsedFlashMax")));
    cardInfo.setMcuMemMax(cursor.getInt(cursor.getColumnIndex("McuMemMax")));
    cardInfo.setOrderNo(cursor.getInt(cursor.getColumnIndex("OrderNo")));
    cardInfo.setWidth(cursor.getInt(cursor.getColumnIndex("Width")));
    cardInfo.setHeight(cursor.getInt(cursor.getColumnIndex("Height")));
    cardInfo.setT08((byte) cursor.getShort(cursor.getColumnIndex("T08")));
    cardInfo.setT12((byte) cursor.getShort(cursor.getColumnIndex("T12")));
    cardInfo.setT75((byte) cursor.getShort(cursor.getColumnIndex("T75")));
    cardInfo.setSingleGray(cursor.getString(cursor.getColumnIndex("SingleGray")));
    cardInfo.setDoubleGray(cursor.getString(cursor.getColumnIndex("DoubleGray")));
    cardInfo.setThreeGray(cursor.getString(cursor.getColumnIndex("ThreeGray")));
    cardInfo.setTempHumidity(
        BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TempHumidity"))));
  }


  /**
   * filter must hold four entries: filter[0] is the TotalDot lower bound and filter[1] to
   * filter[3] are raw SQL conditions joined with "and". Returns an empty list when nothing
   * matches.
   */
  public ArrayList queryByFilter(String[] filter) {
    ArrayList cardInfoList = new ArrayList();

    String sql = "select * from CardInfoUsb where TotalDot >=" + filter[0];

    sql += " and " + filter[1];

    sql += " and " + filter[2];

    sql += " and " + filter[3];

    // Highest Version first, then ascending OrderNo, so callers see newer card versions at the
    // top.
    sql += " order by Version DESC,OrderNo ASC";
    Cursor cursor = database.rawQuery(sql, null);

    if (cursor.moveToFirst()) {
      while (!cursor.isAfterLast()) {
        CardInfoModel cardInfo = new CardInfoModel();
        readCardInfo(cursor, cardInfo);
        cardInfoList.add(cardInfo);
        cursor.moveToNext();
      }
    }

    cursor.close();

    return cardInfoList;
  }

}
