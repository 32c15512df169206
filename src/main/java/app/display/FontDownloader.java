/*
 * Downloads, unpacks and deletes font packages for fonts that are not system fonts, and records in
 * the database whether each font is downloaded. The constructor opens the database once to load
 * the non-system fonts, and each later operation opens its own transaction on the shared
 * DatabaseManager instance. Both the download and delete steps derive the package location from
 * the model's font path. The download URL also depends on the model's type. A font counts as
 * downloaded only after its package is fetched and extracted, and the updated model is then
 * written back inside the same transaction.
 */
package app.display;

import android.content.Context;

import com.fk189.fkshow.model.FontModel;

import java.io.File;
import java.util.List;

import app.db.DatabaseManager;
import app.db.FontDao;
import app.util.FileUtils;
import app.util.ZipUtil;

/**
 * 字体下载器
 */
public class FontDownloader {

    private Context context;
    /**
     * Filled once by the constructor and never reloaded, so later downloads or deletions do not
     * change which fonts it holds.
     */
    private List fontList = null;

    public FontDownloader(Context context) {
        // 保存页面类
        this.context = context;
        // 初始化数据库
        DatabaseManager manager = DatabaseManager.getInstance();
        // The manager must be initialised with a context before getDatabase can be used, and it is
        // released right after the query.
        manager.init(this.context);
        // 加载字体列表
        FontDao dao = new FontDao(manager.getDatabase());
        fontList = dao.getNonSystem();
        // 释放数据库
        manager.release();
    }

    /**
     * Compose font file path
     * @param model The font model
     * @return The font file path
     */
    private String getFontFilePath(FontModel model) {
        // 将文件后缀名改为 zip
        String path = model.getFontPath();
        // The archive keeps the font file's base name with a .zip suffix, so a font path such as
        // fonts/a.ttf gives a.zip.
        String fontName = FileUtils.getFileNameWithoutExtension(path) + ".zip";
        // The archive sits in the same directory under the app files directory as the extracted
        // font, so fonts/a.ttf maps to <filesDir>/fonts/a.zip.
        String zipFilePathName = context.getFilesDir().getAbsolutePath()
            + File.separator + (new File(path)).getParent()
            + File.separator + fontName;

        return zipFilePathName;
    }

    /**
     * Get font file download URL
     * @param model The font model
     * @return The download URL
     */
    private String getFontDownloadUrl(FontModel model) {
        String url = "";
        String path = model.getFontPath();
        String fontName = FileUtils.getFileNameWithoutExtension(path) + ".zip";

        // Type 1 and type 2 select different remote folders, and any other type yields an empty
        // URL, which is passed to the downloader unchanged.
        switch (model.getType()) {
            case 1:
                url = "https://fonts.example/uploads/wf/fonts/j" + File.separator + fontName;
                break;
            case 2:
                url = "https://fonts.example/uploads/wf/fonts/f" + File.separator + fontName;
                break;
            default:
                url = "";
        }

        return url;
    }

    /**
     * 删除字体文件
     */
    public boolean deleteFont(FontModel model) {
        // Declared outside the try so the finally block can end the transaction and release the
        // manager even when init or a later step throws.
        DatabaseManager manager = null;
        try {
            // 初始化数据库
            manager = DatabaseManager.getInstance();
            manager.init(context);
            manager.beginTransaction();

            String zip = getFontFilePath(model);

            // 删除文件
            FileUtils.deleteRecursively(new File(zip));
            // Removes both the leftover archive and the extracted font at its stored path, so the
            // font is gone whether or not extraction had finished.
            FileUtils.deleteRecursively(new File(context.getFilesDir().getAbsolutePath()
                + File.separator + model.getFontPath()));

            // 更新字体记录
            model.setDownLoad(false);
            FontDao dao = new FontDao(manager.getDatabase());
            dao.update(model);

            // Reached only after both deletions and the record update succeed, so an exception
            // before this point ends the transaction without marking it successful.
            manager.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            // 向调用方报告错误
            return false;
        } finally {
            if (manager != null) {
                manager.endTransaction();
                manager.release();
            }
        }
    }

    /**
     * Downloads the archive, extracts it next to where the font path points, deletes the archive
     * and marks the model downloaded. It returns true only when every step succeeds.
     */
    public boolean downloadFont(FontModel model) {
        DatabaseManager manager = null;
        try {
            // 初始化数据库
            manager = DatabaseManager.getInstance();
            manager.init(context);
            manager.beginTransaction();

            // 加载字库文件
            String url = getFontDownloadUrl(model);
            String zipFilePathName = getFontFilePath(model);

            // A failed download or extraction returns false before setTransactionSuccessful. The
            // finally block still ends the transaction and releases the manager.
            if (!FileUtils.downloadFile(url, zipFilePathName)) {
                return false;
            }
            // 解压文件
            if (!ZipUtil.extract(zipFilePathName,
                context.getFilesDir().getAbsolutePath()
                    + File.separator + (new File(model.getFontPath())).getParent()
            )
            ) {
                return false;
            }
            // 删除文件
            FileUtils.deleteRecursively(new File(zipFilePathName));

            // 更新字体记录
            model.setDownLoad(true);
            FontDao dao = new FontDao(manager.getDatabase());
            dao.update(model);

            manager.setTransactionSuccessful();

            return true;

        } catch (Exception ex) {
            ex.getStackTrace();
        } finally {
            if (manager != null) {
                manager.endTransaction();
                manager.release();
            }
        }
        // Reached only when an exception was caught, because every other path returns inside the
        // try.
        return false;
    }

    public List getFontList() {
        return fontList;
    }
}
