/*
 * Reads card descriptions from the CardInfo table into CardInfoModel objects and never writes to
 * the table. Every query orders by Version descending, then OrderNo ascending, and turns each row
 * into a model through readCardInfo. The rawBy methods hand back an open Cursor that the caller
 * must close, while their matching listBy methods read every row and close it themselves.
 * findByCardType keeps only the first row in that order.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fk189.fkshow.model.CardInfoModel;

import java.util.ArrayList;

import app.util.BoolConverter;

public class CardInfoDao {

  /**
   * rawByVersion, rawByVersionAndSerial and findByCardType check this for null; queryAll and
   * queryByFilter do not.
   */
  private SQLiteDatabase database;

  public CardInfoDao(SQLiteDatabase database) {
    this.database = database;
  }

  /**
   * Color, T08, T12 and T75 are read as short and narrowed to byte, so stored values above 127
   * wrap around: 200 becomes -56. Seven flag columns are stored as text and converted with
   * BoolConverter.toBoolean.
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
    cardInfo.setMemCheck(
        BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MemCheck"))));
    cardInfo.setInterface(cursor.getString(cursor.getColumnIndex("Interface")));
    cardInfo.setOneToNHeigth(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OneToNHeigth"))));
    cardInfo.setNet(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("Net"))));
    cardInfo.setWifi(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("Wifi"))));
    cardInfo.setCount(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("Count"))));
    cardInfo.setRemLastCount(
            BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("RemLastCount"))));
  }

  /**
   * Returns a raw list of CardInfoModel, which is empty when the table has no rows.
   */
  public ArrayList queryAll() {
    ArrayList cardInfoList = new ArrayList();

    String sql = "select * from CardInfo order by Version DESC,OrderNo ASC";
    Cursor cursor = database.rawQuery(sql, null);

    // moveToFirst is false for an empty result, which skips the loop.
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

  /**
   * filter needs at least four entries, or ArrayIndexOutOfBoundsException is thrown. filter[0]
   * becomes the lower bound for TotalDot, and filter[1] to filter[3] are pasted in as SQL
   * conditions joined by "and". For example, {"1024", "Color=1", "Version=2", "1=1"} gives "...
   * where TotalDot >=1024 and Color=1 and Version=2 and 1=1 order by ...".
   */
  public ArrayList queryByFilter(String[] filter) {
    ArrayList cardInfoList = new ArrayList();

    String sql = "select * from CardInfo where TotalDot >=" + filter[0];

    sql += " and " + filter[1];

    sql += " and " + filter[2];

    sql += " and " + filter[3];

    sql += " order by Version DESC,OrderNo ASC";
    // There are no bind arguments, so the assembled string is the entire query.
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

  /**
   * The caller owns the returned cursor and must close it. Returns null when there is no database,
   * and the int version is bound as text.
   */
  public Cursor rawByVersionAndSerial(int version, String serial) {
    if (database != null) {
      String sql = "select * from CardInfo where Version=? and Serial=? order by Version DESC,OrderNo ASC";
      return database.rawQuery(sql, new String[] { "" + version, serial });
    }
    return null;
  }

  /**
   * Needs a non-null database, because the cursor from rawByVersionAndSerial is used without a
   * null check.
   */
  public ArrayList listByVersionAndSerial(int version, String serial) {
    ArrayList cardInfoList = new ArrayList();
    Cursor cursor = rawByVersionAndSerial(version, serial);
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

  /**
   * Same contract as rawByVersionAndSerial, filtered on Version alone.
   */
  public Cursor rawByVersion(int version) {
    if (database != null) {
      String sql = "select * from CardInfo where Version=? order by Version DESC,OrderNo ASC";
      return database.rawQuery(sql, new String[] { "" + version });
    }
    return null;
  }

  /**
   * Like listByVersionAndSerial, this needs a non-null database, since the cursor is dereferenced
   * directly.
   */
  public ArrayList listByVersion(int version) {
    ArrayList cardInfoList = new ArrayList();
    Cursor cursor = rawByVersion(version);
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

  /**
   * When several rows share a CardType, the one returned has the highest Version, with ties broken
   * by the lowest OrderNo. Returns null when no row matches.
   */
  public CardInfoModel findByCardType(int cardType) {
    CardInfoModel cardInfoModel = null;
    if (database == null) return null;

    String sql = "select * from CardInfo where CardType=? order by Version DESC,OrderNo ASC";
    Cursor cursor = database.rawQuery(sql, new String[] { "" + cardType });

    if (cursor.moveToFirst()) {
      cardInfoModel = new CardInfoModel();
      readCardInfo(cursor, cardInfoModel);
    }
    cursor.close();

    return cardInfoModel;
  }
}
