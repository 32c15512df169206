/*
 * Helpers shared by the settings screen tests: they reset and seed the app database, build the
 * start intent, and read back the selected display. Seeding runs before each screen is built,
 * because it clears the cached static helper and database handles so that the next open uses the
 * current test's application.
 */
package com.fk189.fkshow.view.activity;

import android.content.Context;
import android.content.Intent;

import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.util.FileUtils;

import com.fk189.fkshow.model.DisplayModel;

import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The database as the app starts it (the seed copied from the assets), with one display selected.
 */
final class SettingsTestSupport {

    private SettingsTestSupport() {
    }

    static DisplayModel seedWithSelectedDisplay() throws Exception {
        // Nulls three static fields by reflection, the helper singleton and DatabaseManager's
        // helper and database, so the next init builds them anew for this test's application
        // context.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Copies the seed fkshow.db from the assets' db folder into the app's database directory
        // before any handle is opened.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
        // Inserts one display, company "0" and ID "d1", marked selected so that loadSelected and
        // the screens find it.
        DisplayModel display = new DisplayModel();
        display.setCompanyID("0");
        display.setDisplayID("d1");
        display.setDisplayName("Shop front");
        display.setSelected(true);
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(context);
        new DisplayDao(manager.getDatabase()).insert(display);
        manager.release();
        // Returns the model as inserted; tests pass it as a start extra or update it.
        return display;
    }

    /** The start intent the settings menu gives its screens. */
    static Intent fromSettingsMenu() {
        Map<String, Object> map = new HashMap<>();
        // BackTitle is the only entry in the map.
        map.put("BackTitle", "Settings");
        return new Intent().putExtra("map", (Serializable) map);
    }

    /**
     * Opens and releases the manager around the single query, so each read sees what the screen
     * saved.
     */
    static DisplayModel loadSelected() {
        DatabaseManager manager = DatabaseManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        DisplayModel display = new DisplayDao(manager.getDatabase()).loadSelected();
        manager.release();
        return display;
    }
}
