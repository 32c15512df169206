/*
 * Runs the DAOs against the real seed database under Robolectric. Before each test the static
 * singletons are cleared, the seed file is put in place and the manager opens it. After each test
 * it is released and the statics are cleared again. The tests cover the seeded rows, display,
 * partition and element round trips, and DbSchemaUpgrader putting back rows that an older database
 * lacks. freshSeed is public and static, so the render tests start from the same state.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;


import app.config.DbSchemaUpgrader;
import app.util.FileUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.AnimationModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.model.ModuleModel;
import com.fk189.fkshow.model.NongliModel;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.TextModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The database as the app starts it: the seed copied from the assets the way StartActivity does,
 * then reached through DatabaseManager and the DAOs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;
    private DatabaseManager manager;
    private SQLiteDatabase db;

    /**
     * The helper and the manager keep a test's context in static fields.
     */
    static void forgetDatabase() throws Exception {
        // Nulls the helper's instance and the manager's helper and database by reflection, so
        // nothing from an earlier test's context stays in them. The class and field names must
        // match the declarations exactly, or forName or getDeclaredField throws.
        for (String[] f : new String[][] {{"app.db.DisplayDatabaseHelper", "instance"},
                {"app.db.DatabaseManager", "helper"}, {"app.db.DatabaseManager", "database"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * A first start's database: no open helper, the seed copied from the assets as StartActivity
     * does. Other tests begin with it too.
     */
    public static Context freshSeed() throws Exception {
        // Clearing runs before the copy, so no handle from an earlier test is held in the statics
        // when the seed file is put in place.
        forgetDatabase();
        Context context = RuntimeEnvironment.getApplication();
        copySeed(context);
        return context;
    }

    @Before
    public void setUp() throws Exception {
        context = freshSeed();
        manager = DatabaseManager.getInstance();
        manager.init(context);
        db = manager.getDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Releases through the manager while its fields still hold the database, then clears them
        // for the next freshSeed.
        manager.release();
        forgetDatabase();
    }

    private static void copySeed(Context context) {
        // Copies the seed asset into the folder that getDatabasePath gives for the same database
        // name.
        FileUtils.copyAssetFile(context.getAssets(), "fkshow.db", "db", context.getDatabasePath("fkshow.db").getParent());
    }

    @Test
    public void seedIsCopiedOnceAndHoldsTheRowsTheScreensRead() {
        List<String> fontIds = new ArrayList<>();
        for (Object o : new FontDao(db).getAll()) {
            fontIds.add(((FontModel) o).getFontID());
        }
        for (int id = 100001; id <= 100005; id++) {
            assertTrue(fontIds.contains("" + id));
        }
        FkShowApp app = (FkShowApp) context;
        app.loadTypefaces();
        // After loadTypefaces, the seeded font 100002 is expected to resolve to
        // Typeface.DEFAULT_BOLD. The cast holds because the Robolectric application is the app's
        // own application class.
        assertSame(Typeface.DEFAULT_BOLD, app.getTypeface(context, new FontDao(db).getById("100002")));
        // A new DisplayModel's default card type, module with its colour type, and IC type must
        // each have a seeded row.
        DisplayModel fresh = new DisplayModel();
        assertNotNull(new CardInfoDao(db).findByCardType(fresh.getCardType()));
        assertEquals(23, new CardInfoDao(db).queryAll().size());
        assertEquals(3, new ICTypeDao(db).getAll().size());
        assertNotNull(new ModuleDao(db).getById(fresh.getModuleID(), fresh.getColorType()));
        for (byte colorType : new byte[] {1, 2, 4}) {
            assertNotNull(new ModuleDao(db).getDefault(colorType));
        }
        assertNotNull(new ICTypeDao(db).getById("" + fresh.getICTypeID()));
        assertEquals(23, new HolidayDao(db).getAll().size());

        // A module learned from a card is found again by its scan settings.
        ModuleModel learned = new ModuleModel();
        learned.setModuleID("900001");
        learned.setModuleName("learned");
        learned.setColorType((byte) 4);
        // 4294967295 is above Integer.MAX_VALUE, so this checks that the scan type is stored and
        // matched as a long.
        learned.setScanTypeValue(4294967295L);
        assertTrue(new ModuleDao(db).insert(learned) >= 0);
        assertEquals("learned", new ModuleDao(db).getByScanType(4294967295L, 4, (byte) 0, (byte) 0).getModuleName());

        // A second start keeps what the user saved.
        HolidayModel holiday = new HolidayModel();
        holiday.setID("99");
        holiday.setName("Mine");
        holiday.setIsUser(true);
        new HolidayDao(db).insert(holiday);
        // Copying the seed again must not replace the database in use: the 23 seeded holidays plus
        // the user's one must still be 24.
        copySeed(context);
        assertEquals(24, new HolidayDao(db).getAll().size());
    }

    /**
     * Fills the key shared by the partition table and the element tables. Program and rich IDs are
     * both p1, and loadAllPartitions later queries company 0, display d1, program p1.
     */
    private static void key(PartitionModel m, String partitionId, byte type) {
        m.setCompanyID("0");
        m.setDisplayID("d1");
        m.setProgramID("p1");
        m.setRichID("p1");
        m.setPartitionID(partitionId);
        m.setPartitionType(type);
    }

    @Test
    public void displayRowIsRenamedSelectedAndDeleted() {
        DisplayDao displayDao = new DisplayDao(db);
        DisplayModel display = new DisplayModel();
        display.setCompanyID("0");
        display.setDisplayID("d1");
        display.setDisplayName("first");
        assertTrue(displayDao.insert(display) >= 0);
        display.setDisplayName("renamed");
        assertEquals(1, displayDao.update(display));
        displayDao.markSelected(display);
        assertEquals("renamed", displayDao.loadSelected().getDisplayName());
        displayDao.clearSelected("0");
        assertNull(displayDao.loadSelected());

        assertEquals(1, displayDao.delete(display));
        // An empty list after the delete shows that the seed itself holds no display rows.
        assertEquals(0, displayDao.loadAll().size());
    }

    @Test
    public void programLoadsEachPartitionFromItsElementTable() {
        PartitionDao partitionDao = new PartitionDao(db);
        TextModel text = new TextModel();
        key(text, "a1", (byte) 2);
        text.setOrderNo(1);
        // Each partition is written twice, to the partition table and to its element table.
        // loadAllPartitions must return the right model class for types 2, 4 and 9.
        partitionDao.insert(text);
        new TextDao(db).insertText(text);
        AnimationModel animation = new AnimationModel();
        key(animation, "a2", (byte) 4);
        animation.setOrderNo(2);
        animation.setPartitionName("anim");
        partitionDao.insert(animation);
        new AnimationDao(db).insert(animation);
        NongliModel nongli = new NongliModel();
        key(nongli, "a3", (byte) 9);
        nongli.setOrderNo(3);
        nongli.setTextValue("note");
        partitionDao.insert(nongli);
        new NongliDao(db).insert(nongli);

        List loaded = new ProgramDao(db).loadAllPartitions("0", "d1", "p1");
        assertEquals(3, loaded.size());
        assertTrue(loaded.get(0) instanceof TextModel);
        assertEquals("anim", ((AnimationModel) loaded.get(1)).getPartitionName());
        assertEquals("note", ((NongliModel) loaded.get(2)).getTextValue());
    }

    @Test
    public void upgradeAddsTheRowsAnOlderDatabaseLacks() {
        // Deleting card type 102 and three modules makes the seed look like an older database. An
        // upgrade from 92 to 99 must report true and put both back.
        db.execSQL("delete from CardInfo where CardType=102");
        db.execSQL("delete from Module where ModuleID in ('100018','300034','300035')");
        assertTrue(new DbSchemaUpgrader(context, 92, 99).upgrade());
        // The database is taken from the manager again after the upgrade instead of reusing the
        // one opened in setUp.
        assertNotNull(new CardInfoDao(db = manager.getDatabase()).findByCardType(102));
        assertNotNull(new ModuleDao(db).getById("300035", (byte) 4));
    }

    @Test
    public void upgradeOverRowsAlreadyThereReportsFalse() {
        // From 98 the rows the upgrade would add are already in the seed, and the upgrader reports
        // false.
        assertFalse(new DbSchemaUpgrader(context, 98, 99).upgrade());
    }
}
