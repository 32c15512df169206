/*
 * Static helpers with no shared state. Each call opens and closes its own streams. Copies,
 * downloads and asset copies all write through saveStream, which makes the target folder, copies
 * in 8 KB chunks and closes both streams. Text is read and written as UTF-8. Each state file in
 * the app's files directory holds one value; readState gives "" when the file is missing, and the
 * typed readers turn that into false or 0.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: copying, deleting, text files, assets, content URIs, HTTP download, FTP upload,
 * and the small state files kept in the app's files directory.
 */
public class FileUtils {

    /**
     * Names of one-value text files under context.getFilesDir(), joined to it by readState and
     * saveState.
     */
    private static final String PHONE_FILE = "phone.txt";
    private static final String SIMPLE_FILE = "simple.txt";
    private static final String SENSITIVE_FILE = "sensitive.txt";
    private static final String PROFESSION_FILE = "profession.txt";
    private static final String PRIVACY_FILE = "privacy.txt";
    private static final String PASSWORD_FILE = "password.txt";
    private static final String LANGUAGE_FILE = "language.txt";

    // ---- files and folders ----

    public static boolean deleteRecursively(File file) {
        // Returns false for null or a missing file.
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a directory that is not empty cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child's failure is ignored; the result is only whether this file itself was
                // deleted.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean delete(File file) {
        return deleteRecursively(file);
    }

    /**
     * Deletes the files directly inside dir whose names end with suffix.
     */
    public static void deleteFilesWithSuffix(File dir, String suffix) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Only the top level is searched, subfolders are skipped, and a failed delete is
            // ignored.
            if (f.isFile() && f.getName().endsWith(suffix)) {
                f.delete();
            }
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // Reads until -1 and writes only the len bytes read, so a short last chunk adds no stale
        // bytes.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static boolean saveStream(InputStream in, File dst) {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The caller's stream is closed here too, even when opening the output fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            copyStream(input, out);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Copies src to dst; 0 when done, -1 when not.
     */
    public static int copyFile(String src, String dst) {
        try {
            // A missing src throws FileNotFoundException, an IOException, so the result is -1.
            return saveStream(new FileInputStream(src), new File(dst)) ? 0 : -1;
        } catch (IOException ex) {
            return -1;
        }
    }

    public static int copyFile(String src, String dstDir, String name) {
        return copyFileInto(src, dstDir, name);
    }

    /**
     * Copies src into folder dstDir under the given name, making the folder when needed.
     */
    public static int copyFileInto(String src, String dstDir, String name) {
        // Example: ("/a/b.txt", "/d", "c.txt") copies to "/d/c.txt"; saveStream makes "/d" when
        // needed.
        return copyFile(src, dstDir + File.separator + name);
    }

    public static String readTextFile(String path, String def) {
        File file = new File(path);
        // A missing path or a directory gives def.
        if (!file.isFile()) {
            return def;
        }
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException ex) {
            return def;
        }
    }

    public static boolean writeTextFile(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Replaces any earlier content of the file.
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        // The whole stream is held in memory before decoding.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- names ----

    /**
     * The extension without its dot, or "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // getName drops the folders, so dots in folder names are ignored: "x/y.tar.gz" gives "gz",
        // and "name." gives "".
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getExtension(String path) {
        return getFileExtension(path);
    }

    /**
     * The file name without folder and extension: "fonts/j/a.ttf" gives "a".
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "a.tar", and ".hidden" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }

    // ---- assets ----

    /**
     * Copies asset srcDir/name into dstDir, only when dstDir holds no file of that name yet.
     */
    public static boolean copyAssetFile(AssetManager assets, String name, String srcDir, String dstDir) {
        File dst = new File(dstDir, name);
        // An existing file is kept even if its content differs, and the result is still true.
        if (dst.exists()) {
            return true;
        }
        try {
            return saveStream(assets.open(srcDir + "/" + name), dst);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The text of an asset, or "" when it is missing.
     */
    public static String readAssetText(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            return readAll(in);
        } catch (IOException ex) {
            // Any IOException, not only a missing asset, gives "".
            return "";
        }
    }

    // ---- URIs ----

    /**
     * A file path for a picked file: the path of a file URI, the file the media store names, or
     * else a copy of the content in the cache folder; null when it cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Media store rows may hold a file path in "_data"; queryColumn gives null when the
        // provider has no such column or the query fails.
        String path = queryColumn(context, uri, "_data");
        if (path != null) {
            return path;
        }
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        try {
            // Slashes are replaced so the name cannot make subfolders. A later copy with the same
            // name overwrites the earlier one, and a null name plus a null last segment ends in
            // the catch with null.
            File copy = new File(context.getCacheDir(), (name != null ? name : uri.getLastPathSegment()).replace('/', '_'));
            return saveStream(context.getContentResolver().openInputStream(uri), copy) ? copy.getAbsolutePath() : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // The projection has one column, so index 0 reads it, and the cursor is closed on every
        // path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
        }
        // Returns null for a null cursor, no rows, or any exception.
        return null;
    }

    public static String resolveFilePath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    public static Uri getUriForFile(Context context, File file) {
        // The authority must match a FileProvider declared under the package name plus
        // ".fileprovider", or getUriForFile throws.
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // ---- network ----

    public static InputStream openUrlStream(String url) throws IOException {
        // The caller must close the returned stream; the connection is not disconnected here.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits 10 s to connect and 30 s between reads.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn.getInputStream();
    }

    /**
     * Saves the body of an HTTP GET to dstPath; true when the server answered 200 and the file
     * was written.
     */
    public static boolean downloadFile(String url, String dstPath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status other than 200 returns false without creating the file.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            return saveStream(conn.getInputStream(), new File(dstPath));
        } catch (Exception ex) {
            return false;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early non-200 return.
                conn.disconnect();
            }
        }
    }

    /**
     * Uploads localDir + fileName over FTP into remoteDir of host:port.
     */
    public static boolean extractEncryptedZip(String host, String port, String user, String password,
                                              String remoteDir, String localDir, String fileName) {
        FTPClient ftp = new FTPClient();
        // The local path is localDir + fileName with no separator added, so localDir must end with
        // one, as in "/sdcard/x/" + "a.zip". A missing file fails here, before any network use.
        try (InputStream in = new FileInputStream(localDir + fileName)) {
            ftp.setConnectTimeout(10000);
            // A port that is not a number throws NumberFormatException, which ends in false.
            ftp.connect(host, Integer.parseInt(port));
            if (!ftp.login(user, password)) {
                return false;
            }
            // Passive mode is set after connecting and logging in, so data transfers use the
            // server's passive port.
            ftp.enterLocalPassiveMode();
            // Binary type keeps the bytes unchanged instead of converting line endings.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!ftp.changeWorkingDirectory(remoteDir)) {
                return false;
            }
            // The file is stored under fileName inside remoteDir; the finally block disconnects
            // after success and failure alike.
            boolean ok = ftp.storeFile(fileName, in);
            ftp.logout();
            return ok;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                ftp.disconnect();
            } catch (Exception ex) {
            }
        }
    }

    // ---- state files ----

    private static String readState(Context context, String name) {
        // A missing or unreadable file reads as "".
        return readTextFile(context.getFilesDir().getAbsolutePath() + File.separator + name, "");
    }

    private static boolean saveState(Context context, String name, String value) {
        return writeTextFile(context.getFilesDir().getAbsolutePath() + File.separator + name, value);
    }

    public static String readPhone(Context context) {
        return readState(context, PHONE_FILE);
    }

    public static boolean savePhone(Context context, String phone) {
        return saveState(context, PHONE_FILE, phone);
    }

    /**
     * "displayId,programId" of the program last opened, or "".
     */
    public static String readSimple(Context context) {
        return readState(context, SIMPLE_FILE);
    }

    public static boolean saveSimple(Context context, String value) {
        return saveState(context, SIMPLE_FILE, value);
    }

    public static String readSensitive(Context context) {
        return readState(context, SENSITIVE_FILE);
    }

    public static boolean saveSensitive(Context context, String value) {
        return saveState(context, SENSITIVE_FILE, value);
    }

    /**
     * True in professional mode, false (also when never saved) in simple mode.
     */
    public static boolean checkProfession(Context context) {
        // Trimmed "1", or "true" in any case, gives true; anything else, including "", gives
        // false.
        return BoolConverter.toBoolean(readState(context, PROFESSION_FILE));
    }

    public static boolean saveProfession(Context context, boolean profession) {
        // Stored as "1" or "0", which toBoolean reads back.
        return saveState(context, PROFESSION_FILE, profession ? "1" : "0");
    }

    public static String readPrivacyFlag(Context context) {
        return readState(context, PRIVACY_FILE);
    }

    public static boolean savePrivacyFlag(Context context, String value) {
        return saveState(context, PRIVACY_FILE, value);
    }

    /**
     * The Wi-Fi passwords used before, separated by ";".
     */
    public static String readPassword(Context context) {
        return readState(context, PASSWORD_FILE);
    }

    public static boolean savePassword(Context context, String value) {
        return saveState(context, PASSWORD_FILE, value);
    }

    /**
     * The language index LocaleHelper.updateLocale takes; 0 (the system's) when never saved.
     */
    public static int readLanguage(Context context) {
        try {
            // Trimming drops spaces and line breaks around the number, so " 2\n" gives 2; "" or
            // any text that is not a number gives 0.
            return Integer.parseInt(readState(context, LANGUAGE_FILE).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public static boolean saveLanguage(Context context, int index) {
        // Stored as decimal text, which readLanguage parses back.
        return saveState(context, LANGUAGE_FILE, "" + index);
    }

    public static String readRuleText(Context context) {
        // Both texts come from the app's assets; a missing asset gives "".
        return readAssetText(context.getAssets(), "text/rule.txt");
    }

    public static String readPrivacyAgreement(Context context) {
        return readAssetText(context.getAssets(), "text/privacy.txt");
    }
}
