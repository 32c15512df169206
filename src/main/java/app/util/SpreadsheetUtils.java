/*
 * Helpers over Apache POI that turn spreadsheet colours into packed 0xAARRGGBB ints for both .xls
 * (HSSF) and .xlsx (XSSF) models, read a cell as a display value, open workbooks from content
 * URIs, and write them back out. Opening resolves the URI to a path through
 * FileUtils.resolveFilePath only to pick a parser from its extension; the bytes are then read
 * through the content resolver. Streams are closed through closeQuietly in finally blocks, and
 * failures come back as an empty list, null or false rather than as exceptions. The class has no
 * fields.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class SpreadsheetUtils {

    /**
     * Converts an XSSF colour or a non-automatic HSSF colour into an opaque ARGB int. A null
     * colour, any other Color type, or a missing RGB triple returns def.
     */
    public static int toRgbOrDefault(Color color, int def) {
        if (color instanceof XSSFColor) {

            byte[] rgb = ((XSSFColor) color).getRGB(); // bytes might be negative, hence the masks
            if (rgb == null) {
                return def;
            }
            // Java bytes are signed, so a red byte of 0xC8 is -56 and shifts to 0xFFC80000. The
            // mask keeps only 0x00C80000, and alpha is forced to 0xFF.
            return 0xff000000 | ((rgb[0] << 16) & 0x00ff0000) | ((rgb[1] << 8) & 0x0000ff00) | ((rgb[2]) & 0x000000ff);

        } else if (color instanceof HSSFColor && !(color instanceof HSSFColor.AUTOMATIC)) {

            // HSSF triplets are shorts, masked the same way so each channel stays within its own
            // byte.
            short[] rgb = ((HSSFColor) color).getTriplet();
            if (rgb == null) {
                return def;
            }
            return 0xff000000 | ((rgb[0] << 16) & 0x00ff0000) | ((rgb[1] << 8) & 0x0000ff00) | ((rgb[2]) & 0x000000ff);

        } else {
            return def;
        }
    }

    /**
     * Returns a String for text, numeric and most formula cells, a Boolean for boolean cells, and
     * a Date for formula cells with a date format and a non-text result. A null cell or any other
     * type, such as blank or error, yields the empty string.
     */
    public static Object getCellValue(Cell cell) {
        Object value = "";
        if (cell != null) {
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_FORMULA:
                    try {
                        // Read before setCellType changes it; the date check throws on a text result.
                        int resultType = cell.getCachedFormulaResultType();
                        if (resultType != Cell.CELL_TYPE_STRING && DateUtil.isCellDateFormatted(cell)) {
                            value = cell.getDateCellValue();
                        } else {
                            // setCellType changes the cell in its workbook, so reading a value has
                            // a side effect on the sheet.
                            cell.setCellType(Cell.CELL_TYPE_STRING);
                            String temp = cell.getStringCellValue();
                            if(resultType == Cell.CELL_TYPE_NUMERIC && temp.indexOf(".") > -1){
                                // A numeric result containing a dot is re-parsed through Double,
                                // so "1.50" comes back as "1.5".
                                value = String.valueOf(new Double(temp)).trim();
                            }else{
                                value = temp.trim();
                            }
                        }
                    }catch (Exception e) {
                        return "";
                    }

                    break;
                case Cell.CELL_TYPE_NUMERIC:
                    // Numeric cells are read as text without a date check, so a date stored as a
                    // plain number comes back as number text. Text with a dot is normalised
                    // through Double, as in the formula branch.
                    cell.setCellType(Cell.CELL_TYPE_STRING);
                    String temp = cell.getStringCellValue();
                    if(temp.indexOf(".") > -1){
                        value = String.valueOf(new Double(temp)).trim();
                    }else{
                        value = temp.trim();
                    }
                    break;
                case Cell.CELL_TYPE_STRING:
                    // Text cells come back untrimmed, unlike the numeric and formula branches.
                    value = cell.getRichStringCellValue().getString();
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    value = cell.getBooleanCellValue();
                    break;
            }
        }
        return value;
    }

    /**
     * Looks up an index in an .xls workbook's custom palette. Any other kind of workbook, an
     * unknown index or a missing triplet returns defaultColor.
     */
    public static int getPaletteColor(Workbook book, short colorIndex, int defaultColor) {
        if (book instanceof HSSFWorkbook) {
            HSSFWorkbook wb = (HSSFWorkbook) book;
            HSSFPalette palette = wb.getCustomPalette();
            HSSFColor hssfColor = palette.getColor(colorIndex);
            if (hssfColor == null) {
                return defaultColor;
            }
            short[] colors = hssfColor.getTriplet();
            if (colors == null) {
                return defaultColor;
            }
            return 0xff000000 | ((colors[0] << 16) & 0x00ff0000) | ((colors[1] << 8) & 0x0000ff00) | ((colors[2]) & 0x000000ff);
        }
        return defaultColor;
    }

    /**
     * XSSF counterpart that reads the colour's RGB bytes directly.
     */
    public static int getXssfRgbOrDefault(XSSFColor col, int defaultColor) {
        if (col == null) {
            return defaultColor;
        }
        byte[] colors = col.getRGB();
        if (colors == null) {
            return defaultColor;
        }
        // (255 << 24) masked with 0xff000000 is 0xFF000000, so the result is always opaque.
        return ((255 << 24) & 0xff000000) | ((colors[0] << 16) & 0x00ff0000) | ((colors[1] << 8) & 0x0000ff00) | ((colors[2]) & 0x000000ff);
    }

    /**
     * Lists the sheet names in workbook order and returns an empty list when the path can't be
     * resolved, the extension isn't supported, or opening fails. Names added before a failure stay
     * in the list.
     */
    public static List getSheetNames(Context context, Uri spreadsheetFile) {
        Workbook workbook = null;
        String pathname = FileUtils.resolveFilePath(context, spreadsheetFile);
        List sheetNames = new ArrayList();
        if (pathname == null) {
            return sheetNames;
        }
        // The extension check is case-sensitive, so a path ending in ".XLSX" is skipped.
        if (pathname.endsWith(".xls") || pathname.endsWith(".xlsx") || pathname.endsWith(".et")) {
            String pathExtension = pathname.substring(pathname.lastIndexOf("."));
            InputStream spreadsheetInputStream = null;
            try {
                spreadsheetInputStream = context.getContentResolver().openInputStream(spreadsheetFile);
                // Files ending in ".et" are parsed with the binary .xls reader, just like ".xls".
                if (".xls".equals(pathExtension) || ".et".equals(pathExtension)) {
                    workbook = new HSSFWorkbook(spreadsheetInputStream);
                } else if (".xlsx".equals(pathExtension)) {
                    workbook = new XSSFWorkbook(spreadsheetInputStream);
                }
                if (workbook != null) {
                    for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                        sheetNames.add(workbook.getSheetName(i));
                    }
                }
            }
            catch (Exception ex) {
                // do nothing
            }
            finally {
                closeQuietly(spreadsheetInputStream);
            }
        }
        return sheetNames;
    }

    /**
     * Same extension dispatch as getSheetNames, but it returns the parsed workbook itself. The
     * result is null for an unresolved path, an unsupported extension, or a parse failure.
     */
    public static Workbook openWorkbook(Context context, Uri spreadsheetFile) {
        Workbook workbook = null;
        String pathname = FileUtils.resolveFilePath(context, spreadsheetFile);
        if (pathname == null) {
            return null;
        }
        if (pathname.endsWith(".xls") || pathname.endsWith(".xlsx") || pathname.endsWith(".et")) {
            String pathExtension = pathname.substring(pathname.lastIndexOf("."));
            InputStream spreadsheetInputStream = null;
            try {
                spreadsheetInputStream = context.getContentResolver().openInputStream(spreadsheetFile);
                if (".xls".equals(pathExtension) || ".et".equals(pathExtension)) {
                    workbook = new HSSFWorkbook(spreadsheetInputStream);
                } else if (".xlsx".equals(pathExtension)) {
                    workbook = new XSSFWorkbook(spreadsheetInputStream);
                }
            }
            catch (Exception ex){
                // do nothing
            }
            finally {
                closeQuietly(spreadsheetInputStream);
            }
        }
        return workbook;
    }

    /**
     * Keeps only the low 24 bits, and any alpha is dropped. 0x336699 becomes the bytes 0x33, 0x66
     * and 0x99, the last stored as -103.
     */
    public static XSSFColor colorFromRgb(int rgb) {
        byte[] colorB = new byte[3];
        colorB[0] = (byte) ((rgb & 0xFF0000) >> 16);
        colorB[1] = (byte) ((rgb & 0xFF00) >> 8);
        colorB[2] = (byte) ((rgb & 0xFF));
        XSSFColor xc = new XSSFColor();
        xc.setRGB(colorB);
        return xc;
    }

    /**
     * Writes the workbook through the content resolver and returns false on any exception,
     * including a null stream from openOutputStream, after printing its stack trace.
     */
    public static boolean writeWorkbookToUri(Context context, Workbook workbook, Uri uri) {
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(uri);
            workbook.write(outputStream);
            // Flushing and closing inside the try lets a write error that only shows on close
            // return false. The finally block closes the stream when an earlier step threw.
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
        }
        return true;
    }

    /**
     * Same write sequence as writeWorkbookToUri, aimed at a local file, which is created or
     * overwritten.
     */
    public static boolean writeWorkbookToFile(Workbook workbook, File file) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            workbook.write(outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
        }
        return true;
    }

    /**
     * Accepts null because a stream may never have opened, and swallows IOException so a failed
     * close doesn't replace the caller's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
