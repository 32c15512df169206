/*
 * Keeps the app's font list and a font-ID-to-Typeface cache for the whole process. loadTypefaces
 * reads every font record from the database, puts the five built-in IDs into the cache with system
 * typefaces, and puts every other ID in with null. getTypeface turns a null entry into a typeface
 * loaded from a file in app storage. getDownloadedFonts and updateDownloadState read and change
 * the same list and cache.
 */
package com.fk189.fkshow.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.fk189.fkshow.model.FontModel;

import app.db.DatabaseManager;
import app.db.FontDao;
import app.util.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FkShowApp extends Application {
    /**
     * Font records from the last database load. The list starts empty, so updateDownloadState
     * matches nothing until loadTypefaces has run.
     */
    private List fontModels = new ArrayList();
    /**
     * Maps font ID to Typeface. A key whose value is null means the ID is known but its file has
     * not been read yet.
     */
    private Map typefaceCache = new HashMap();

    /**
     * Initialises the shared database manager with this Application, reads every font row through
     * FontDao, and releases the manager before returning the list.
     */
    private List loadFontModels(){
        DatabaseManager dm = DatabaseManager.getInstance();
        dm.init(this);

        FontDao fontDao = new FontDao(dm.getDatabase());

        List fontModels = fontDao.getAll();

        dm.release();

        return fontModels;
    }

    public List getDownloadedFonts() {
        List fontModels = new ArrayList();
        // Loads lazily: an empty list triggers a full database read, and that read also rebuilds
        // the typeface cache.
        if (this.fontModels == null || this.fontModels.size() == 0) {
            loadTypefaces();
        }

        // Returns a new list. For example, three records with two marked downloaded give a list of
        // those two, and the held list is left unchanged.
        for (int i = 0; i < this.fontModels.size(); i++) {
            FontModel fontModel = (FontModel)this.fontModels.get(i);
            if (fontModel.getDownLoad()) {
                fontModels.add(fontModel);
            }
        }
        return fontModels;
    }

    public void loadTypefaces() {
        fontModels = loadFontModels();

        for (int i = 0; i < fontModels.size(); i++) {
            FontModel fontModel = (FontModel)fontModels.get(i);
            // Built-in font IDs map to system typefaces; others are loaded from file on demand
            switch (fontModel.getFontID()) {
                case "100001":
                    cacheTypeface(fontModel.getFontID(), Typeface.DEFAULT);
                    break;
                case "100002":
                    cacheTypeface(fontModel.getFontID(), Typeface.DEFAULT_BOLD);
                    break;
                case "100003":
                    cacheTypeface(fontModel.getFontID(), Typeface.SANS_SERIF);
                    break;
                case "100004":
                    cacheTypeface(fontModel.getFontID(), Typeface.SERIF);
                    break;
                case "100005":
                    cacheTypeface(fontModel.getFontID(), Typeface.MONOSPACE);
                    break;
                default:
                    // Overwrites any typeface already cached for this ID with null, so after a
                    // reload each non-built-in font is read from its file again on first use.
                    cacheTypeface(fontModel.getFontID(), null);
                    break;
            }
        }
    }

    public Typeface getTypeface(Context context, FontModel fontModel){

        Typeface typeface1;

        // A null fontModel throws inside this try and falls back to Typeface.DEFAULT, so the file
        // lookup below is skipped.
        try {
            typeface1 = (Typeface)typefaceCache.get(fontModel.getFontID());
        }
        catch (Exception e){
            typeface1 = Typeface.DEFAULT;
        }

        // On a missing or null entry, the default face is returned unless the font file exists. A
        // missing file is not cached, so every later call checks the disk again.
        if (typeface1 == null) {
            typeface1 = Typeface.DEFAULT;

            if (context != null && fontModel != null && fontModel.getFontPath() != null && !fontModel.getFontPath().isEmpty()) {
                // The font path is relative to the app files directory. For example, a path of
                // fonts/a.ttf resolves to the files directory plus /fonts/a.ttf.
                File file = new File(context.getFilesDir().getAbsolutePath() + File.separator +  fontModel.getFontPath());
                if (file.exists()) {
                    typeface1 = Typeface.createFromFile(context.getFilesDir().getAbsolutePath() + File.separator + fontModel.getFontPath());
                    typefaceCache.put(fontModel.getFontID(), typeface1);
                }
            }
        }
        return typeface1;
    }

    public void updateDownloadState(FontModel fontModel){
        for (int i = 0; i < fontModels.size(); i++){
            FontModel model = (FontModel)fontModels.get(i);
            if (model.getFontID().equals(fontModel.getFontID())) {
                model.setDownLoad(fontModel.getDownLoad());
                // Only an entry that already holds a typeface is reset to null, which makes the
                // next getTypeface call reload the file. Absent keys stay absent.
                if (typefaceCache != null && !typefaceCache.isEmpty()) {
                    Object obj = typefaceCache.get(model.getFontID());
                    if (obj != null){
                        typefaceCache.put(model.getFontID(), null);
                    }
                }
            }
        }
    }

    public void cacheTypeface(String ID, Typeface typeface){
        typefaceCache.put(ID, typeface);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the locale at LocaleHelper's stored index once the framework has applied the
        // new configuration.
        LocaleHelper.getInstance().updateLocale(this, LocaleHelper.getInstance().getLocaleIndex());
    }
}
