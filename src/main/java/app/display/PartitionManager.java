/*
 * Keeps one program's renderers in a single list, with the program's own renderer at index 0 and
 * its partitions after it, and keeps that list in step with the SQLite store. loadPartitions
 * rebuilds the list from ProgramDao rows and picks a renderer class from each row's partition
 * type. The add methods build a model, save it and append its renderer. The layout, snap and
 * resize methods rewrite each model's x, y, width and height against the screen renderer's inner
 * area. Several write paths open DatabaseManager themselves, run one transaction and swallow
 * exceptions; persistAll, resizeAll, resizeScreen, applyColorSettings and deletePartitions write
 * through a database the caller passes in.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;

import app.background.CoolModelLoader;
import app.db.CardInfoDao;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.db.ProgramDao;

import com.fk189.fkshow.model.AnimationModel;
import com.fk189.fkshow.model.CardInfoModel;
import com.fk189.fkshow.model.ClockModel;
import com.fk189.fkshow.model.CoolModel;
import com.fk189.fkshow.model.CountModel;
import com.fk189.fkshow.model.DateModel;
import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.HumidityModel;
import com.fk189.fkshow.model.NongliModel;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.PictureModel;
import com.fk189.fkshow.model.ProgramModel;
import com.fk189.fkshow.model.SubtitleModel;
import com.fk189.fkshow.model.TableModel;
import com.fk189.fkshow.model.TemperatureModel;
import com.fk189.fkshow.model.TextModel;
import com.fk189.fkshow.model.TimeModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import com.fk189.fkshow.R;

/**
 * One selection pointer and one layout mode are shared by the whole list. Index-based code assumes
 * the program renderer stays at index 0: applyLayout reads entries 1 to 3, isBasicLayout skips
 * index 0, and loadPartitions re-inserts screen first after clearing. The list is a raw List, so
 * every read casts to PartitionRenderer, and an entry of another class would fail at that cast.
 */
public class PartitionManager {
    /**
     * Used to open DatabaseManager, to construct each renderer, to load cool backgrounds and to
     * resolve the string resources that prefix new partition names.
     */
    private android.content.Context context;
    /**
     * Created once in the constructor and never reassigned. Every layout and snap method measures
     * the inner area through it, and every new model copies its company, display and program IDs,
     * colors and orientation from its program model.
     */
    private ProgramRenderer screen = null;
    /**
     * The renderer that the snap methods move and persistSelected stores. It starts as screen;
     * loadPartitions moves it to a loaded row whose selected flag is set, and otherwise only
     * setSelected changes it. The add methods leave it pointing at the previous renderer.
     */
    private PartitionRenderer selected = null;
    /**
     * Order matters: layout modes address entries by index, resizeAll needs a type-0 entry before
     * the others, and nextOrderNo scans every entry.
     */
    private List partitions = null;
    /**
     * Stays null until getBackgrounds first loads it. After that, the same list reference is
     * handed to every renderer whose cool-background flag is set.
     */
    private List backgrounds = null;
    /**
     * Read only by addSubtitle. When it is true, the new subtitle is created not ready, takes its
     * own name as text, fills the inner area, and leaves the previous selection's in-memory flag
     * set.
     */
    public boolean subtitleMode = false;
    /**
     * Starts at 1. setLayoutMode can store any value, but applyLayout acts only on 8 to 14 and
     * advanceLayout lifts only 1 to 7, so any other value is kept as it is by both.
     */
    private int layoutMode = 1;

    /**
     * Until loadPartitions runs, the list holds only the program renderer and the selection is
     * that renderer, so the layout methods return at once.
     */
    public PartitionManager(Context context, ProgramModel program) {
        this.context = context;
        screen = new ProgramRenderer(context, program);
        selected = screen;

        partitions = new ArrayList();
        partitions.add(screen);
    }

    /**
     * Each call clears the list and re-adds screen, then adds one renderer per stored row in the
     * order ProgramDao returns. A row whose type is outside 1 to 13 gets no renderer and is left
     * out of the list. Exceptions from the DAO or from a cast are not caught here. If no loaded
     * row is flagged selected, the selection keeps whatever it held before the call.
     */
    public void loadPartitions(android.database.sqlite.SQLiteDatabase db) {
        // Read once and handed to every renderer below. It is 0 when no display row is selected.
        long availableFlash = getFlashCapacity(db);

        // Clearing first lets repeated calls rebuild the list instead of appending duplicates of
        // screen and of every row.
        partitions.clear();

        partitions.add(screen);

        // getBackgrounds loads the backgrounds only on first use, so a program whose renderers
        // never set the flag never calls CoolModelLoader.
        if (screen.getPartitionModel().getCoolBackgroundFlag()) {
            screen.setCoolModels(getBackgrounds());
        }

        // The program model's company, display and program IDs scope the query to this program's
        // rows.
        PartitionModel pm = screen.getProgramModel();
        app.db.ProgramDao programDao = new app.db.ProgramDao(db);
        List loadedPartitions = programDao.loadAllPartitions(
                pm.getCompanyID(), pm.getDisplayID(), pm.getProgramID());

        for (int i = 0; i < loadedPartitions.size(); i++) {
            PartitionModel loaded = (PartitionModel) loadedPartitions.get(i);
            PartitionRenderer renderer;

            // The program's orientation replaces the stored one before the renderer is
            // constructed, so every renderer is built with the orientation currently set on the
            // program.
            loaded.setOrientationT(screen.getProgramModel().getOrientationT());

            // Each case casts the loaded model to the model class for its type and wraps it in the
            // matching renderer. For example, 8 pairs TableModel with TableItem, 10 pairs
            // TimeModel with TablePartition, and 13 pairs CountModel with CountPartition. A row
            // whose model class does not match its type throws ClassCastException out of this
            // method. All thirteen cases then run the same position, background, append and
            // selection steps.
            switch (loaded.getPartitionType()) {
                case 1:
                    renderer = new SubtitleElement(context, (SubtitleModel) loaded);
                    // The add methods pass the screen's centered point and inner size here, while
                    // loading passes null and two zeros.
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    // A later flagged row overrides an earlier one, so when two stored rows are
                    // both flagged the one ProgramDao returns last becomes the selection.
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 2:
                    renderer = new TextDrawable(context, (TextModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 3:
                    renderer = new AnimatedPictureItem(context, (PictureModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 4:
                    renderer = new AnimationPartition(context, (AnimationModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 5:
                    renderer = new CoolPartitionView(context, (CoolModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 6:
                    renderer = new ClockFaceView(context, (ClockModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 7:
                    renderer = new DatePartition(context, (DateModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 8:
                    renderer = new TableItem(context, (TableModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 9:
                    renderer = new NongliPartitionView(context, (NongliModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 10:
                    renderer = new TablePartition(context, (TimeModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 11:
                    renderer = new TemperatureText(context, (TemperatureModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 12:
                    renderer = new HumidityTextItem(context, (HumidityModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
                case 13:
                    renderer = new CountPartition(context, (CountModel) loaded);
                    renderer.onPositionChanged(db, availableFlash, null, 0, 0);
                    if (renderer.getPartitionModel().getCoolBackgroundFlag()) {
                        renderer.setCoolModels(getBackgrounds());
                    }
                    partitions.add(renderer);
                    if (loaded.getSelected()) {
                        selected = renderer;
                    }
                    break;
            }
        }
    }

    // Modes 8 to 14 are pending re-layouts of modes 1 to 7; applying one restores its base mode.
    public void applyLayout() {
        // A single entry means only the program renderer is present. Returning here also keeps the
        // get(1) calls below from throwing on a one-entry list.
        if (getPartitions().size() == 1) {
            return;
        }

        // These four values give the inner area's size and its top-left point, and every mode
        // measures from them. The helper methods below read the same four values again on their
        // own.
        int screenWidth = getScreen().getInnerWidthUnits((byte) 0, 1);
        int screenHeight = getScreen().getInnerHeightUnits((byte) 0, 1);
        int baseX = getScreen().getCenteredPoint(0, 0, 1).x;
        int baseY = getScreen().getCenteredPoint(0, 0, 1).y;

        PartitionRenderer p1;
        PartitionRenderer p2;
        PartitionRenderer p3;

        // Mode 8 stretches the entry at index 1 over the whole inner area; entries at index 2 and
        // above keep their geometry.
        if (layoutMode == 8) {
            p1 = (PartitionRenderer) getPartitions().get(1);
            p1.getPartitionModel().setX(baseX);
            p1.getPartitionModel().setY(baseY);
            p1.getPartitionModel().setWidth(screenWidth);
            p1.getPartitionModel().setHeight(screenHeight);
            if (p1.getPartitionModel().getPartitionType() == 6) {
                ((ClockFaceView) p1).centerText();
            }
            // The start column is reset for every partition a mode repositions, after its geometry
            // is written, in each branch below.
            p1.setStartCol(65535);
            layoutMode = 1;
        } else if (layoutMode == 9) {
            // Mode 9 needs at least three list entries, or get(2) throws. A clock (type 6) is
            // checked before a date (type 7), and p1 before p2. So with a clock at p1 and a date
            // at p2, the clock takes the square slot and the date is only placed beside it.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            // Example: on a 128 by 32 inner area with the clock at p1, p1 takes x 0 and is 32 by
            // 32, and placeBeside gives p2 x 32 and width 96.
            if (p1.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p1, 0);
                placeBeside(p2, p1);
            } else if (p2.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p2, 1);
                placeBeside(p1, p2);
            } else if (p1.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p1, 0);
                placeBeside(p2, p1);
            } else if (p2.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p2, 1);
                placeBeside(p1, p2);
            } else {
                // With neither a clock nor a date, the pair splits the full width: a width of 101
                // gives p1 50 units and p2 51.
                splitHorizontally(baseX, baseX + screenWidth, p1, p2);
            }
            // This loop walks every list entry, not only p1 and p2, so any clock anywhere in the
            // list is recentered. An entry is cast only when its type is 6.
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            layoutMode = 2;
        } else if (layoutMode == 10) {
            // Two stacked rows. The first is screenHeight / 2 high and the second takes the rest:
            // a height of 33 gives 16 above and 17 below.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            p1.getPartitionModel().setX(baseX);
            // Both rows start at the inner left edge and span the full inner width. Only their y
            // and height differ.
            p1.getPartitionModel().setY(baseY);
            p1.getPartitionModel().setWidth(screenWidth);
            p1.getPartitionModel().setHeight(screenHeight / 2);
            p2.getPartitionModel().setX(baseX);
            // The second row's y adds the same screenHeight / 2 used as the first row's height, so
            // the rows meet with no gap or overlap.
            p2.getPartitionModel().setY(baseY + screenHeight / 2);
            p2.getPartitionModel().setWidth(screenWidth);
            p2.getPartitionModel().setHeight(screenHeight - p1.getPartitionModel().getHeight());
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            layoutMode = 3;
        } else if (layoutMode == 11) {
            // Mode 11 needs at least four list entries. A clock or date is looked for only at p1
            // or p3, so one at p2 falls through to the plain three-column split.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            p3 = (PartitionRenderer) getPartitions().get(3);
            if (p1.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p1, 0);
                // The two remaining partitions share the span from the clock's right edge to the
                // inner right edge. On a 128 by 32 area the clock covers 0 to 32, p2 gets 32 to 80
                // and p3 gets 80 to 128.
                splitHorizontally(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth(),
                        baseX + screenWidth, p2, p3);
            } else if (p3.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p3, 1);
                // With the side item at the right, p1 and p2 share the span from the inner left
                // edge up to that item's x.
                splitHorizontally(baseX, p3.getPartitionModel().getX(), p1, p2);
            } else if (p1.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p1, 0);
                splitHorizontally(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth(),
                        baseX + screenWidth, p2, p3);
            } else if (p3.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p3, 1);
                splitHorizontally(baseX, p3.getPartitionModel().getX(), p1, p2);
            } else {
                // Without a side item the width is cut into thirds and p3 takes the remainder: a
                // width of 100 gives 33, 33 and 34.
                p1.getPartitionModel().setX(baseX);
                p1.getPartitionModel().setY(baseY);
                p1.getPartitionModel().setWidth(screenWidth / 3);
                p1.getPartitionModel().setHeight(screenHeight);
                p2.getPartitionModel().setX(baseX + p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setY(baseY);
                p2.getPartitionModel().setWidth(screenWidth / 3);
                p2.getPartitionModel().setHeight(screenHeight);
                p3.getPartitionModel().setX(p2.getPartitionModel().getX() + p2.getPartitionModel().getWidth());
                p3.getPartitionModel().setY(baseY);
                p3.getPartitionModel().setWidth(screenWidth - p1.getPartitionModel().getWidth() - p2.getPartitionModel().getWidth());
                p3.getPartitionModel().setHeight(screenHeight);
            }
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            p3.setStartCol(65535);
            layoutMode = 4;
        } else if (layoutMode == 12) {
            // Mode 12 stacks three full-width rows and the last row takes the remainder: a height
            // of 32 gives 10, 10 and 12.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            p3 = (PartitionRenderer) getPartitions().get(3);
            p1.getPartitionModel().setX(baseX);
            p1.getPartitionModel().setY(baseY);
            p1.getPartitionModel().setWidth(screenWidth);
            p1.getPartitionModel().setHeight(screenHeight / 3);
            p2.getPartitionModel().setX(baseX);
            p2.getPartitionModel().setY(baseY + p1.getPartitionModel().getHeight());
            p2.getPartitionModel().setWidth(screenWidth);
            p2.getPartitionModel().setHeight(screenHeight / 3);
            p3.getPartitionModel().setX(baseX);
            p3.getPartitionModel().setY(p2.getPartitionModel().getY() + p2.getPartitionModel().getHeight());
            p3.getPartitionModel().setWidth(screenWidth);
            p3.getPartitionModel().setHeight(screenHeight - p1.getPartitionModel().getHeight() - p2.getPartitionModel().getHeight());
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            p3.setStartCol(65535);
            layoutMode = 5;
        } else if (layoutMode == 13) {
            // Mode 13 puts p1 at the left at full height and stacks p2 over p3 on the right. Only
            // p1 is checked for a clock or a date.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            p3 = (PartitionRenderer) getPartitions().get(3);
            if (p1.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p1, 0);
                // p2 and p3 start at p1's right edge and take all the remaining width. On a 128 by
                // 32 area with a clock, p1 is 32 by 32, p2 is 96 by 16 at y 0, and p3 is 96 by 16
                // at y 16.
                p2.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setY(baseY);
                p2.getPartitionModel().setWidth(screenWidth - p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight / 2);
                p3.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p3.getPartitionModel().setY(baseY + p2.getPartitionModel().getHeight());
                p3.getPartitionModel().setWidth(p2.getPartitionModel().getWidth());
                p3.getPartitionModel().setHeight(screenHeight - p2.getPartitionModel().getHeight());
            } else if (p1.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p1, 0);
                p2.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setY(baseY);
                p2.getPartitionModel().setWidth(screenWidth - p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight / 2);
                p3.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p3.getPartitionModel().setY(baseY + p2.getPartitionModel().getHeight());
                p3.getPartitionModel().setWidth(p2.getPartitionModel().getWidth());
                p3.getPartitionModel().setHeight(screenHeight - p2.getPartitionModel().getHeight());
            } else {
                // Without a side item p1 takes half the width. On a 127 by 33 area, p1 is 63 wide,
                // p2 is 64 by 16 and p3 is 64 by 17, with p3 starting at y 16.
                p1.getPartitionModel().setX(baseX);
                p1.getPartitionModel().setY(baseY);
                p1.getPartitionModel().setWidth(screenWidth / 2);
                p1.getPartitionModel().setHeight(screenHeight);
                p2.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setY(baseY);
                p2.getPartitionModel().setWidth(screenWidth - p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight / 2);
                p3.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p3.getPartitionModel().setY(baseY + p2.getPartitionModel().getHeight());
                p3.getPartitionModel().setWidth(p2.getPartitionModel().getWidth());
                p3.getPartitionModel().setHeight(screenHeight - p2.getPartitionModel().getHeight());
            }
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            p3.setStartCol(65535);
            layoutMode = 6;
        } else if (layoutMode == 14) {
            // Mode 14 mirrors mode 13: p3 stands at the right at full height and p1 sits over p2
            // on the left. Only p3 is checked for a clock or a date.
            p1 = (PartitionRenderer) getPartitions().get(1);
            p2 = (PartitionRenderer) getPartitions().get(2);
            p3 = (PartitionRenderer) getPartitions().get(3);
            if (p3.getPartitionModel().getPartitionType() == 6) {
                placeSideSlot(p3, 1);
                p1.getPartitionModel().setX(baseX);
                p1.getPartitionModel().setY(baseY);
                // p1 and p2 share whatever width the side item leaves, measured from the inner
                // left edge.
                p1.getPartitionModel().setWidth(screenWidth - p3.getPartitionModel().getWidth());
                p1.getPartitionModel().setHeight(screenHeight / 2);
                p2.getPartitionModel().setX(baseX);
                p2.getPartitionModel().setY(baseY + p1.getPartitionModel().getHeight());
                p2.getPartitionModel().setWidth(p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight - p1.getPartitionModel().getHeight());
            } else if (p3.getPartitionModel().getPartitionType() == 7) {
                placeSideDate((DatePartition) p3, 1);
                p1.getPartitionModel().setX(baseX);
                p1.getPartitionModel().setY(baseY);
                p1.getPartitionModel().setWidth(screenWidth - p3.getPartitionModel().getWidth());
                p1.getPartitionModel().setHeight(screenHeight / 2);
                p2.getPartitionModel().setX(baseX);
                p2.getPartitionModel().setY(baseY + p1.getPartitionModel().getHeight());
                p2.getPartitionModel().setWidth(p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight - p1.getPartitionModel().getHeight());
            } else {
                // Without a side item, p1 fills the top-left quarter, p2 sits below it, and p3
                // takes the right half at full height. On a 128 by 32 area that gives p1 64 by 16
                // at (0, 0), p2 64 by 16 at (0, 16) and p3 64 by 32 at (64, 0).
                p1.getPartitionModel().setX(baseX);
                p1.getPartitionModel().setY(baseY);
                p1.getPartitionModel().setWidth(screenWidth / 2);
                p1.getPartitionModel().setHeight(screenHeight / 2);
                p2.getPartitionModel().setX(baseX);
                p2.getPartitionModel().setY(p1.getPartitionModel().getHeight() + baseY);
                p2.getPartitionModel().setWidth(p1.getPartitionModel().getWidth());
                p2.getPartitionModel().setHeight(screenHeight - p1.getPartitionModel().getHeight());
                p3.getPartitionModel().setX(p1.getPartitionModel().getX() + p1.getPartitionModel().getWidth());
                p3.getPartitionModel().setY(baseY);
                p3.getPartitionModel().setWidth(screenWidth - p1.getPartitionModel().getWidth());
                p3.getPartitionModel().setHeight(screenHeight);
            }
            for (Iterator it = getPartitions().iterator(); it.hasNext(); ) {
                PartitionRenderer tmp = (PartitionRenderer) it.next();
                if (tmp.getPartitionModel().getPartitionType() == 6) {
                    ((ClockFaceView) tmp).centerText();
                }
            }
            p1.setStartCol(65535);
            p2.setStartCol(65535);
            p3.setStartCol(65535);
            layoutMode = 7;
        }
    }

    /**
     * Makes a square whose side equals the inner height. Position 0 aligns it with the inner left
     * edge, and any other value right-aligns it. Example: inner width 128, height 32 and baseX 0
     * with position 1 give x 96 and a 32 by 32 slot.
     */
    private void placeSideSlot(PartitionRenderer slot, int position) {
        int screenWidth = getScreen().getInnerWidthUnits((byte) 0, 1);
        int screenHeight = getScreen().getInnerHeightUnits((byte) 0, 1);
        int baseX = getScreen().getCenteredPoint(0, 0, 1).x;
        int baseY = getScreen().getCenteredPoint(0, 0, 1).y;

        if (position == 0) {
            slot.getPartitionModel().setX(baseX);
            slot.getPartitionModel().setY(baseY);
            slot.getPartitionModel().setWidth(screenHeight);
            slot.getPartitionModel().setHeight(screenHeight);
        } else {
            slot.getPartitionModel().setX(baseX + screenWidth - screenHeight);
            slot.getPartitionModel().setY(baseY);
            slot.getPartitionModel().setWidth(screenHeight);
            slot.getPartitionModel().setHeight(screenHeight);
        }
    }

    /**
     * Gives the date its measured width at full inner height, at the left for position 0 and
     * right-aligned otherwise. Example: a measured width of 40 on a 128-wide area at baseX 0 gives
     * x 88 for position 1.
     */
    private void placeSideDate(DatePartition dateItem, int position) {
        int screenWidth = getScreen().getInnerWidthUnits((byte) 0, 1);
        int screenHeight = getScreen().getInnerHeightUnits((byte) 0, 1);
        int baseX = getScreen().getCenteredPoint(0, 0, 1).x;
        int baseY = getScreen().getCenteredPoint(0, 0, 1).y;
        int w = dateItem.measureMaxWidth();

        if (position == 0) {
            dateItem.getPartitionModel().setX(baseX);
            dateItem.getPartitionModel().setY(baseY);
            dateItem.getPartitionModel().setWidth(w);
            dateItem.getPartitionModel().setHeight(screenHeight);
        } else {
            dateItem.getPartitionModel().setX(baseX + screenWidth - w);
            dateItem.getPartitionModel().setY(baseY);
            dateItem.getPartitionModel().setWidth(w);
            dateItem.getPartitionModel().setHeight(screenHeight);
        }
    }

    /**
     * Gives the partition the full inner height and the part of the inner width the anchor does
     * not cover, with a floor of 8 units. Which edge it starts from depends only on whether the
     * anchor's x equals the inner left edge.
     */
    private void placeBeside(PartitionRenderer partition, PartitionRenderer anchor) {
        int screenWidth = getScreen().getInnerWidthUnits((byte) 0, 1);
        int screenHeight = getScreen().getInnerHeightUnits((byte) 0, 1);
        int baseX = getScreen().getCenteredPoint(0, 0, 1).x;
        int baseY = getScreen().getCenteredPoint(0, 0, 1).y;

        partition.getPartitionModel().setY(baseY);
        partition.getPartitionModel().setHeight(screenHeight);

        int anchorX = anchor.getPartitionModel().getX();

        // The anchor starts at the left edge, so the partition starts at the anchor's right edge.
        // With width 128 and an anchor 32 wide, px is 32 and pw is 96. With an anchor 124 wide, pw
        // would be 4, so the floor gives px 120 and pw 8, which starts 4 units inside the anchor.
        if (anchorX == baseX) {
            int px = anchor.getPartitionModel().getX() + anchor.getPartitionModel().getWidth();
            int pw = screenWidth - anchor.getPartitionModel().getWidth();
            if (pw < 8) {
                px = baseX + screenWidth - 8;
                pw = 8;
            }
            partition.getPartitionModel().setX(px);
            partition.getPartitionModel().setWidth(pw);
        } else {
            // The anchor is elsewhere, so the partition starts at the inner left edge. The same
            // 8-unit floor applies here, but x does not move.
            int pw = screenWidth - anchor.getPartitionModel().getWidth();
            if (pw < 8) {
                pw = 8;
            }
            partition.getPartitionModel().setX(baseX);
            partition.getPartitionModel().setWidth(pw);
        }
    }

    /**
     * Splits the span from left to right in two at full inner height; b takes the odd unit.
     * Example: left 32 and right 128 give a 48 units at x 32 and b 48 units at x 80. The two
     * halves meet exactly and do not overlap.
     */
    private void splitHorizontally(int left, int right, PartitionRenderer a, PartitionRenderer b) {
        int totalWidth = right - left;
        int halfWidth = totalWidth / 2;
        int screenHeight = getScreen().getInnerHeightUnits((byte) 0, 1);
        int centerY = getScreen().getCenteredPoint(0, 0, 1).y;

        a.getPartitionModel().setX(left);
        a.getPartitionModel().setY(centerY);
        a.getPartitionModel().setWidth(halfWidth);
        a.getPartitionModel().setHeight(screenHeight);

        b.getPartitionModel().setX(left + halfWidth);
        b.getPartitionModel().setY(centerY);
        b.getPartitionModel().setWidth(totalWidth - halfWidth);
        b.getPartitionModel().setHeight(screenHeight);
    }

    /**
     * In one transaction, this clears the stored selected flag for the program's partitions, then
     * runs markSelectedInDatabase on the current selection. Any exception is swallowed, so
     * setTransactionSuccessful is skipped and the caller gets no signal.
     */
    public void persistSelected() {
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();
            app.db.PartitionDao dao = new app.db.PartitionDao(dbManager.getDatabase());
            dao.clearSelected(screen.getProgramModel());
            selected.markSelectedInDatabase(dbManager.getDatabase());
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            // dbManager is still null only when getInstance itself throws, and then there is no
            // transaction to end or session to release.
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
    }

    /**
     * Flags every entry, screen included, for rebuild and writes it through the caller's database.
     * There is no transaction or catch here, so a failing write propagates and leaves earlier
     * entries already written within whatever transaction the caller holds.
     */
    public void persistAll(android.database.sqlite.SQLiteDatabase db) {
        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            p.getPartitionModel().setReCreate(true);
            p.updateInDatabase(db);
        }
    }

    /**
     * Writes only the program renderer's model, in its own transaction. Partitions are not
     * touched, and a failure is swallowed.
     */
    public void persistScreen() {
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();
            screen.updateInDatabase(dbManager.getDatabase());
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
    }

    /**
     * Only the program renderer is redrawn. The start row is reset before refresh, as on the
     * partial path of resizePartition and in applyOrientation.
     */
    public void refreshScreen() {
        screen.setStartRow(65535);
        screen.refresh();
    }

    /**
     * Deletes every partition and releases the screen inside one transaction, and swallows errors.
     * If an error occurs after loadPartitions, the in-memory list has already been rebuilt.
     */
    public void deleteProgram() {
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();
            // screen.release runs only after every partition's delete has returned, so an
            // exception in deletePartitions skips the release and the success mark alike.
            deletePartitions(dbManager.getDatabase());
            screen.release();
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
    }

    /**
     * loadPartitions rebuilds the renderers first, then each one, screen included, deletes its own
     * rows from the same database.
     */
    public void deletePartitions(android.database.sqlite.SQLiteDatabase db) {
        // Reloading first means the renderers that delete their rows are those built from the
        // stored rows at this moment, not whatever the list held before. It can also move the
        // selection.
        loadPartitions(db);
        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            p.deleteFromDatabase(db);
        }
    }

    /**
     * The program renderer is the same instance throughout this manager's life.
     */
    public ProgramRenderer getScreen() {
        return screen;
    }

    public PartitionRenderer getSelected() {
        return selected;
    }

    /**
     * getElement and getSelectedPartition both return exactly what getSelected returns.
     */
    public PartitionRenderer getElement() {
        return getSelected();
    }

    public PartitionRenderer getSelectedPartition() {
        return getSelected();
    }

    /**
     * Returns the live list, not a copy, so a caller that adds, removes or reorders entries
     * changes the manager's own state and the indexes applyLayout reads.
     */
    public List getPartitions() {
        return partitions;
    }

    /**
     * Matching uses equals, and the result is -1 when the renderer is not in the list.
     */
    public int indexOfPartition(PartitionRenderer p) {
        return partitions.indexOf(p);
    }

    /**
     * Builds a fresh CardInfoDao on the supplied database for each call, and nothing is cached
     * between calls.
     */
    public CardInfoModel getCardInfo(android.database.sqlite.SQLiteDatabase db, int cardType) {
        app.db.CardInfoDao dao = new app.db.CardInfoDao(db);
        return dao.findByCardType(cardType);
    }

    /**
     * Looks up the selected display's card type, then that card's maximum usable flash, and
     * multiplies it by 1024. Example: a maximum of 2048 gives 2097152. With no selected display it
     * returns 0 without touching the card table.
     */
    private long getFlashCapacity(android.database.sqlite.SQLiteDatabase db) {
        app.db.DisplayDao displayDao = new app.db.DisplayDao(db);
        com.fk189.fkshow.model.DisplayModel display = displayDao.loadSelected();
        if (display == null) {
            return 0;
        }
        app.db.CardInfoDao cardDao = new app.db.CardInfoDao(db);
        CardInfoModel cardInfo = cardDao.findByCardType(display.getCardType());
        return cardInfo.getCanUsedFlashMax() * 1024;
    }

    /**
     * Expects an entry of type 0 ahead of every other entry, because screenP is set only when one
     * is met and later entries read it. Type-0 entries are resized to the given width and height.
     * Every other entry copies that entry's orientation and fits itself to it, passing the same
     * partialRefresh flag.
     */
    public void resizeAll(android.database.sqlite.SQLiteDatabase db, int width, int height, boolean partialRefresh) {
        PartitionRenderer screenP = null;

        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            int oldType = p.getPartitionModel().getPartitionType();
            if (oldType == 0) {
                resizePartition(db, p, width, height, partialRefresh);
                screenP = p;
            } else {
                p.getPartitionModel().setOrientationT(screenP.getPartitionModel().getOrientationT());
                p.fitToParent(db, screenP, 65535, partialRefresh);
            }
        }
    }

    /**
     * Updates only the program renderer's stored size. Unlike resizePartition, it does no border
     * check, fits no partition and does no redraw. The rebuild flag is set before the write.
     */
    public void resizeScreen(android.database.sqlite.SQLiteDatabase db, int width, int height) {
        screen.getPartitionModel().setReCreate(true);
        screen.getPartitionModel().setWidth(width);
        screen.getPartitionModel().setHeight(height);
        screen.updateInDatabase(db);
    }

    /**
     * With partialRefresh false, the new size is stored, the border is checked and the row is
     * written. With partialRefresh true, only a redraw happens: no size change and no write.
     */
    private void resizePartition(android.database.sqlite.SQLiteDatabase db, PartitionRenderer p, int width, int height, boolean partialRefresh) {
        if (!partialRefresh) {
            p.getPartitionModel().setReCreate(true);
            p.getPartitionModel().setWidth(width);
            p.getPartitionModel().setHeight(height);

            // The border is turned off and its index reset when twice its height reaches either
            // side. Example: a border height of 3 gives 6, so a 64 by 6 partition loses its
            // border.
            if (p.getPartitionModel().getBorderFlag()) {
                int borderTotal = p.getBorderHeight() * 2;
                if (borderTotal >= width || borderTotal >= height) {
                    p.getPartitionModel().setBorderFlag(false);
                    p.getPartitionModel().setBorderIndex(0);
                }
            }
        }

        if (!partialRefresh) {
            p.updateInDatabase(db);
        } else {
            p.setStartRow(65535);
            p.refresh();
        }
    }

    /**
     * Card info is read in its own DatabaseManager session, released before the loop, and each
     * deletion opens its own transaction. deletePartition is called with false, so a deleted
     * renderer stays in the list during iteration and remains there until the next loadPartitions.
     */
    public void applyCardLimits(int cardType) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        dbManager.init(context);
        CardInfoModel cardInfo = getCardInfo(dbManager.getDatabase(), cardType);
        dbManager.release();

        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            switch (p.getPartitionModel().getPartitionType()) {
                // Types 11 and 12 are both dropped when the card lacks temperature and humidity
                // support.
                case 11:
                    if (!cardInfo.getTempHumidity()) {
                        deletePartition(p, false);
                    }
                    break;
                case 12:
                    if (!cardInfo.getTempHumidity()) {
                        deletePartition(p, false);
                    }
                    break;
                case 13:
                    // A count partition is kept when counting is supported, but when the card
                    // cannot remember the last count, remembering is switched off on the in-memory
                    // model only. This method does not write that change.
                    if (!cardInfo.getCount()) {
                        deletePartition(p, false);
                    } else if (!cardInfo.getRemLastCount()) {
                        ((CountPartition) p).getCountModel().setRememberLastValue(false);
                    }
                    break;
            }
        }
    }

    /**
     * Applies the new color type, gray level and color bytes to every entry, screen included,
     * flags each one for rebuild and writes it on the caller's database, with no transaction or
     * catch here.
     */
    public void applyColorSettings(android.database.sqlite.SQLiteDatabase db, byte colorType, byte originalColorType, byte grayLevel, byte colorBytes) {
        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            p.getPartitionModel().setReCreate(true);
            p.getPartitionModel().setColorType(colorType);
            p.getPartitionModel().setGrayLevel(grayLevel);
            p.getPartitionModel().setColorBytes(colorBytes);

            // A gray level of 0 clears the color effect on types 1, 2 and 5, the only types whose
            // model this code casts to EffectModel.
            if (grayLevel == 0) {
                int type = p.getPartitionModel().getPartitionType();
                if (type == 1 || type == 2 || type == 5) {
                    ((EffectModel) p.getPartitionModel()).setColorEffectNumber(0);
                    ((EffectModel) p.getPartitionModel()).setColorEffectContent("");
                }
            }

            // Only a drop in color type, where the original is greater than the new one, resets
            // border and background to index 0 and one fixed RGB value. Example: original 3 and
            // new 1 resets them, while original 1 and new 3 leaves them as they are.
            if (originalColorType > colorType) {
                p.getPartitionModel().setBorderColorIndex((byte) 0);
                p.getPartitionModel().setBorderColorRGB(0xFFFF0000);
                p.getPartitionModel().setBackgroundColorIndex((byte) 0);
                p.getPartitionModel().setBackgroundColorRGB(0xFFFF0000);
            }

            // When a count partition moves away from color type 1, a min or max value type of 4
            // falls back to 0 and other values stay. Example: min 4 and max 2 become min 0 and max
            // 2.
            if (p.getPartitionModel().getPartitionType() == 13) {
                if (originalColorType == 1 && colorType != 1) {
                    CountPartition countPartition = (CountPartition) p;
                    if (countPartition.getCountModel().getMinValueType() == 4) {
                        countPartition.getCountModel().setMinValueType(0);
                    }
                    if (countPartition.getCountModel().getMaxValueType() == 4) {
                        countPartition.getCountModel().setMaxValueType(0);
                    }
                }
            }

            p.updateInDatabase(db);
        }
    }

    /**
     * A pure mapping that reads no state. For grid types 1 and 3 it swaps 2 with 3 and 4 with 5.
     * Orientation 6 maps to 8 for grid 1, stays 6 for grid 2 and becomes 9 for grid 3; orientation
     * 7 maps to 9, 7 and 8 for the same grids. Any other pair comes back unchanged, for example
     * orientation 6 with grid 0 returns 6.
     */
    public int mapOrientation(byte gridType, int orientation) {
        switch (orientation) {
            case 6:
                if (gridType == 1) {
                    return 8;
                } else if (gridType == 2) {
                    return 6;
                } else if (gridType == 3) {
                    return 9;
                }
                return orientation;
            case 7:
                if (gridType == 1) {
                    return 9;
                } else if (gridType == 2) {
                    return 7;
                } else if (gridType == 3) {
                    return 8;
                }
                return orientation;
            case 2:
                if (gridType == 1 || gridType == 3) {
                    return 3;
                }
                return orientation;
            case 3:
                if (gridType == 1 || gridType == 3) {
                    return 2;
                }
                return orientation;
            case 4:
                if (gridType == 1 || gridType == 3) {
                    return 5;
                }
                return orientation;
            case 5:
                if (gridType == 1 || gridType == 3) {
                    return 4;
                }
                return orientation;
            default:
                return orientation;
        }
    }

    /**
     * Lifting 1 to 7 to its pending mode and calling applyLayout at once re-lays out the current
     * mode. Example: mode 3 becomes 10, the two rows are stacked, and applyLayout sets 3 again. A
     * mode already in 8 to 14 is applied directly.
     */
    public void advanceLayout() {
        switch (layoutMode) {
            case 1:
                layoutMode = 8;
                break;
            case 2:
                layoutMode = 9;
                break;
            case 3:
                layoutMode = 10;
                break;
            case 4:
                layoutMode = 11;
                break;
            case 5:
                layoutMode = 12;
                break;
            case 6:
                layoutMode = 13;
                break;
            case 7:
                layoutMode = 14;
                break;
        }
        applyLayout();
    }

    /**
     * Swapping changes which renderers applyLayout treats as p1 to p3. Example: moving a clock
     * from index 1 to 3 makes mode 4 give it the right-hand slot instead of the left. Nothing
     * happens when either renderer is missing from the list.
     */
    public void swapPartitions(PartitionRenderer a, PartitionRenderer b) {
        int idxA = partitions.indexOf(a);
        int idxB = partitions.indexOf(b);
        if (idxA != -1 && idxB != -1) {
            partitions.set(idxA, b);
            partitions.set(idxB, a);
        }
    }

    /**
     * True only when the list has at most four entries, the program plus three, and no entry after
     * index 0 has type 3, 4 or 8 to 13. Example: screen, text and clock give true; screen and
     * picture give false; any five entries give false.
     */
    public boolean isBasicLayout() {
       if (getPartitions().size() > 4) {
           return false;
       }
       int i=1;
       while (i < getPartitions().size()) {
           PartitionRenderer p = (PartitionRenderer) getPartitions().get(i);
            switch (p.getPartitionModel().getPartitionType()) {
                case 3:
                case 4:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    return false;
            }
            i++;
        }
        return true;
    }

    /**
     * In one transaction, this marks the display and the program's partitions for rebuild, deletes
     * and releases the renderer, and optionally drops it from the list. Errors are swallowed; if
     * one occurs before the removal, the renderer stays in the list.
     */
    public void deletePartition(PartitionRenderer partition, boolean removeFromList) {
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            DisplayDao displayDao = new DisplayDao(dbManager.getDatabase());
            displayDao.executeReCreateUpdate( new String[]{
                    "1",
                    partition.getPartitionModel().getCompanyID(),
                    partition.getPartitionModel().getDisplayID()
            });

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.updateReCreateFlag( new String[]{
                    "1",
                    partition.getPartitionModel().getCompanyID(),
                    partition.getPartitionModel().getDisplayID(),
                    partition.getPartitionModel().getProgramID(),
                    partition.getPartitionModel().getProgramID(),
                    "0",
                    partition.getPartitionModel().getProgramID()
            });

            partition.deleteFromDatabase(dbManager.getDatabase());
            partition.release();
            if (removeFromList) {
                partitions.remove(partition);
            }
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
    }

    /**
     * Loads the backgrounds once and returns the same list on every later call, even if that list
     * is empty. A null result from loadModels would cause a reload on the next call.
     */
    public List getBackgrounds() {
        if (backgrounds == null) {
            CoolModelLoader textModel = new CoolModelLoader(context);
            backgrounds = textModel.loadModels();
        }
        return backgrounds;
    }

    /**
     * Moves the selected renderer left until it meets the nearest partition on its left that
     * shares part of its vertical range, or else the inner left edge. A null selection or one of
     * type 0 returns false and does not move.
     */
    public boolean snapLeft() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            // rect1 and rect3 span x 0 to 1, so Rect.intersects compares only their vertical
            // ranges. The test is strict: a selection at y 0 to 16 and another at y 16 to 32 touch
            // but do not count as overlapping.
            Rect rect1 = new Rect(0, selected.getPartitionModel().getY(), 1, selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            // The screen model's full size, anchored at 0,0, is what is passed to moveBy.
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetX = screen.getCenteredPoint(0, 0,1).x;

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(0, p.getPartitionModel().getY(), 1, p.getPartitionModel().getY() + p.getPartitionModel().getHeight());
                    // Only partitions that end at or before the selection's left edge are
                    // candidates, so one overlapping the selection horizontally is ignored.
                    if (p.getPartitionModel().getX() + p.getPartitionModel().getWidth() <= selected.getPartitionModel().getX()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getX() + p.getPartitionModel().getWidth() > targetX) {
                            targetX = p.getPartitionModel().getX() + p.getPartitionModel().getWidth();
                        }
                    }
                }
            }

            // Example: a selection at x 50 whose nearest qualifying left neighbour ends at 40 gets
            // moveX -10. With no neighbour it moves to the inner left edge instead.
            int moveX = targetX - selected.getPartitionModel().getX();
            selected.moveBy(moveX, 0, rect2, 1, (byte) 0);
            // moved comes from the computed delta, not from anything moveBy reports.
            if (moveX != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Mirror of snapLeft. The target starts at the inner right edge and drops to the left edge of
     * the nearest right neighbour. Example: a selection at 40 to 80 with a neighbour starting at
     * 100 gets moveX 20.
     */
    public boolean snapRight() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(0, selected.getPartitionModel().getY(), 1, selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetX = screen.getCenteredPoint(0, 0,1).x + screen.getInnerWidthUnits((byte) 0, 1);

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(0, p.getPartitionModel().getY(), 1, p.getPartitionModel().getY() + p.getPartitionModel().getHeight());
                    if (p.getPartitionModel().getX() >= selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getX() < targetX) {
                            targetX = p.getPartitionModel().getX();
                        }
                    }
                }
            }

            int moveX = targetX - (selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth());
            selected.moveBy(moveX, 0, rect2, 1, (byte) 0);
            if (moveX != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Vertical counterpart of snapLeft. rect1 and rect3 span y 0 to 1, so only horizontal ranges
     * are compared. Example: a selection at y 30 under a neighbour ending at y 20 gets moveY -10.
     */
    public boolean snapUp() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(selected.getPartitionModel().getX(), 0, selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth(), 1);
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetY = screen.getCenteredPoint(0, 0,1).y;

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(p.getPartitionModel().getX(), 0, p.getPartitionModel().getX() + p.getPartitionModel().getWidth(), 1);
                    if (p.getPartitionModel().getY() + p.getPartitionModel().getHeight() <= selected.getPartitionModel().getY()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getY() + p.getPartitionModel().getHeight() > targetY) {
                            targetY = p.getPartitionModel().getY() + p.getPartitionModel().getHeight();
                        }
                    }
                }
            }

            int moveY = targetY - selected.getPartitionModel().getY();
            selected.moveBy(0, moveY, rect2, 1, (byte) 0);
            if (moveY != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Mirror of snapUp. The target starts at the inner bottom edge and rises to the top of the
     * nearest partition below. moveY is measured from the selection's bottom edge.
     */
    public boolean snapDown() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(selected.getPartitionModel().getX(), 0, selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth(), 1);
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetY = screen.getCenteredPoint(0, 0,1).y + screen.getInnerHeightUnits((byte) 0, 1);

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(p.getPartitionModel().getX(), 0, p.getPartitionModel().getX() + p.getPartitionModel().getWidth(), 1);
                    if (p.getPartitionModel().getY() >= selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getY() < targetY) {
                            targetY = p.getPartitionModel().getY();
                        }
                    }
                }
            }

            int moveY = targetY - (selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            selected.moveBy(0, moveY, rect2, 1, (byte) 0);
            if (moveY != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Stretches the top edge up to the nearest partition above, or the inner top, and the bottom
     * edge down to the nearest one below, or the inner bottom, keeping x and width. The deltas are
     * passed to resizeToFit in left, top, right, bottom order.
     */
    public boolean snapVertical() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(selected.getPartitionModel().getX(), 0, selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth(), 1);
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetY = screen.getCenteredPoint(0, 0,1).y;

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(p.getPartitionModel().getX(), 0, p.getPartitionModel().getX() + p.getPartitionModel().getWidth(), 1);
                    if (p.getPartitionModel().getY() + p.getPartitionModel().getHeight() <= selected.getPartitionModel().getY()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getY() + p.getPartitionModel().getHeight() > targetY) {
                            targetY = p.getPartitionModel().getY() + p.getPartitionModel().getHeight();
                        }
                    }
                }
            }

            // This second scan uses the same filters as snapDown to find the lower limit.
            int endY = screen.getCenteredPoint(0, 0,1).y + screen.getInnerHeightUnits((byte) 0, 1);
            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(p.getPartitionModel().getX(), 0, p.getPartitionModel().getX() + p.getPartitionModel().getWidth(), 1);
                    if (p.getPartitionModel().getY() >= selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getY() < endY) {
                            endY = p.getPartitionModel().getY();
                        }
                    }
                }
            }

            // Example: a selection at y 10 to 20 on a 0 to 32 inner area with no neighbours gives
            // topDelta -10 and bottomDelta 12.
            int topDelta = targetY - selected.getPartitionModel().getY();
            int bottomDelta = endY - (selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            selected.resizeToFit(0, topDelta, 0, bottomDelta, rect2, 1, (byte) 0);
            if (topDelta != 0 || bottomDelta != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Horizontal counterpart of snapVertical. The left edge goes to the nearest left neighbour or
     * the inner left edge, and the right edge to the nearest right neighbour or the inner right
     * edge. y and height stay as they are.
     */
    public boolean snapHorizontal() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(0, selected.getPartitionModel().getY(), 1, selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            Rect rect2 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());
            int targetX = screen.getCenteredPoint(0, 0,1).x;

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(0, p.getPartitionModel().getY(), 1, p.getPartitionModel().getY() + p.getPartitionModel().getHeight());
                    if (p.getPartitionModel().getX() + p.getPartitionModel().getWidth() <= selected.getPartitionModel().getX()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getX() + p.getPartitionModel().getWidth() > targetX) {
                            targetX = p.getPartitionModel().getX() + p.getPartitionModel().getWidth();
                        }
                    }
                }
            }

            int endX = screen.getCenteredPoint(0, 0,1).x + screen.getInnerWidthUnits((byte) 0, 1);
            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect3 = new Rect(0, p.getPartitionModel().getY(), 1, p.getPartitionModel().getY() + p.getPartitionModel().getHeight());
                    if (p.getPartitionModel().getX() >= selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth()) {
                        if (Rect.intersects(rect1, rect3) && p.getPartitionModel().getX() < endX) {
                            endX = p.getPartitionModel().getX();
                        }
                    }
                }
            }

            // Example: a selection at x 40 to 60 with a neighbour ending at 30 and another
            // starting at 90 gives leftDelta -10 and rightDelta 30.
            int leftDelta = targetX - selected.getPartitionModel().getX();
            int rightDelta = endX - (selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth());
            selected.resizeToFit(leftDelta, 0, rightDelta, 0, rect2, 1, (byte) 0);
            if (leftDelta != 0 || rightDelta != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Finds all four limits in a single pass. rect1 is compared with each rect5 to judge left and
     * right neighbours by vertical overlap, and rect2 with each rect4 to judge upper and lower
     * ones by horizontal overlap.
     */
    public boolean snapToNeighbors() {
        if (selected == null) {
            return false;
        }
        boolean moved = false;
        if (selected.getPartitionModel().getPartitionType() != 0) {
            Rect rect1 = new Rect(0, selected.getPartitionModel().getY(), 1, selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());
            Rect rect2 = new Rect(selected.getPartitionModel().getX(), 0, selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth(), 1);
            Rect rect3 = new Rect(0, 0, screen.getPartitionModel().getWidth(), screen.getPartitionModel().getHeight());

            int leftBound = screen.getCenteredPoint(0, 0,1).x;
            int rightBound = screen.getCenteredPoint(0, 0,1).x + screen.getInnerWidthUnits((byte) 0, 1);
            int topBound = screen.getCenteredPoint(0, 0,1).y;
            int bottomBound = screen.getCenteredPoint(0, 0,1).y + screen.getInnerHeightUnits((byte) 0, 1);

            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                if (p.getPartitionModel().getPartitionType() != 0 && p != selected) {
                    Rect rect4 = new Rect(p.getPartitionModel().getX(), 0, p.getPartitionModel().getX() + p.getPartitionModel().getWidth(), 1);
                    Rect rect5 = new Rect(0, p.getPartitionModel().getY(), 1, p.getPartitionModel().getY() + p.getPartitionModel().getHeight());

                    if (p.getPartitionModel().getX() + p.getPartitionModel().getWidth() <= selected.getPartitionModel().getX()) {
                        if (Rect.intersects(rect1, rect5) && p.getPartitionModel().getX() + p.getPartitionModel().getWidth() > leftBound) {
                            leftBound = p.getPartitionModel().getX() + p.getPartitionModel().getWidth();
                        }
                    }
                    if (p.getPartitionModel().getX() >= selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth()) {
                        if (Rect.intersects(rect1, rect5) && p.getPartitionModel().getX() < rightBound) {
                            rightBound = p.getPartitionModel().getX();
                        }
                    }
                    if (p.getPartitionModel().getY() + p.getPartitionModel().getHeight() <= selected.getPartitionModel().getY()) {
                        if (Rect.intersects(rect2, rect4) && p.getPartitionModel().getY() + p.getPartitionModel().getHeight() > topBound) {
                            topBound = p.getPartitionModel().getY() + p.getPartitionModel().getHeight();
                        }
                    }
                    if (p.getPartitionModel().getY() >= selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight()) {
                        if (Rect.intersects(rect2, rect4) && p.getPartitionModel().getY() < bottomBound) {
                            bottomBound = p.getPartitionModel().getY();
                        }
                    }
                }
            }

            int leftDelta = leftBound - selected.getPartitionModel().getX();
            int topDelta = topBound - selected.getPartitionModel().getY();
            int rightDelta = rightBound - (selected.getPartitionModel().getX() + selected.getPartitionModel().getWidth());
            int bottomDelta = bottomBound - (selected.getPartitionModel().getY() + selected.getPartitionModel().getHeight());

            // Example: a selection at 40 to 60 by 10 to 20 on a 128 by 32 area with no neighbours
            // gives deltas -40, -10, 68 and 12, so it fills the whole inner area.
            selected.resizeToFit(leftDelta, topDelta, rightDelta, bottomDelta, rect3, 1, (byte) 0);
            if (leftDelta != 0 || rightDelta != 0 || topDelta != 0 || bottomDelta != 0) {
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Returns null for a type outside 1 to 13, or when the add method for that type failed. On
     * success the new renderer is already at the end of the list.
     */
    public PartitionRenderer createPartition(byte type) {
        PartitionRenderer partition = null;
        switch (type) {
            case 1:
                partition = addSubtitle();
                break;
            case 2:
                partition = addText();
                break;
            case 3:
                partition = addPicture();
                break;
            case 4:
                partition = addAnimation();
                break;
            case 5:
                partition = addCool();
                break;
            case 6:
                partition = addClock();
                break;
            case 7:
                partition = addDate();
                break;
            case 8:
                partition = addTable();
                break;
            case 9:
                partition = addNongli();
                break;
            case 10:
                partition = addTime();
                break;
            case 11:
                partition = addTemperature();
                break;
            case 12:
                partition = addHumidity();
                break;
            case 13:
                partition = addCount();
                break;
        }
        return partition;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int value) {
        layoutMode = value;
    }

    public void setSelected(PartitionRenderer value) {
        selected = value;
    }

    // Copies the program's orientation to every partition and redraws it.
    public void applyOrientation() {
        Iterator it = partitions.iterator();
        while (it.hasNext()) {
            PartitionRenderer p = (PartitionRenderer) it.next();
            p.getPartitionModel().setOrientationT(screen.getProgramModel().getOrientationT());
            p.setStartRow(65535);
            p.refresh();
        }
    }

    /**
     * Scans every entry, screen included, and returns one more than the largest order number.
     * Example: orders 0, 2 and 5 give 6. An empty list gives 1.
     */
    private int nextOrderNo() {
        int maxOrder = 0;
        if (partitions != null) {
            for (int i=0; i<partitions.size(); i++) {
                PartitionRenderer p = (PartitionRenderer) partitions.get(i);
                maxOrder = Math.max(p.getPartitionModel().getOrderNo(), maxOrder);
            }
        }
        return maxOrder + 1;
    }

    /**
     * All the add methods run the same steps in one transaction. They clear the stored selection
     * flags, build a model carrying the program's IDs, colors and orientation with its own flag
     * set, wrap it in a renderer, position it in the inner area, save it, clear the previous
     * selection's in-memory flag and append the renderer.
     */
    private PartitionRenderer addSubtitle() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            // The program's stored selection flags are cleared before the new row is saved with
            // its own flag set, all inside the same transaction.
            partitionDao.clearSelected(screen.getProgramModel());

            SubtitleModel subtitle = new SubtitleModel();
            subtitle.setInEffectsIndex((byte) 2);
            subtitle.setInStopValue(0);
            // The ID comes from the current millisecond count, and the name adds its last three
            // characters to a localized label. Example: an ID ending in 482 gives the label
            // followed by 482.
            String partitionID = "" + System.currentTimeMillis();
            subtitle.setPartitionID(partitionID);
            subtitle.setCompanyID(screen.getProgramModel().getCompanyID());
            subtitle.setDisplayID(screen.getProgramModel().getDisplayID());
            subtitle.setProgramID(screen.getProgramModel().getProgramID());
            subtitle.setRichID(screen.getProgramModel().getProgramID());
            subtitle.setPartitionType((byte) 1);
            subtitle.setPartitionName(context.getString(R.string.partition_label_subtitle) + partitionID.substring(partitionID.length() - 3));
            subtitle.setSelected(true);
            subtitle.setColorType(screen.getProgramModel().getColorType());
            subtitle.setGrayLevel(screen.getProgramModel().getGrayLevel());
            subtitle.setColorBytes(screen.getProgramModel().getColorBytes());
            subtitle.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new SubtitleElement(context, subtitle);
            // In subtitle mode, the new subtitle is created not ready and shows its name as text
            // across the full inner area. Otherwise it is ready and gets no geometry of its own
            // before onPositionChanged.
            if (subtitleMode) {
                partition.setReady(false);
                subtitle.setText(subtitle.getPartitionName());
                subtitle.setWidth(screen.getInnerWidthUnits((byte) 0, 1));
                subtitle.setHeight(screen.getInnerHeightUnits((byte) 0, 1));
                subtitle.setX(screen.getCenteredPoint(0, 0,1).x);
                subtitle.setY(screen.getCenteredPoint(0, 0,1).y);
            } else {
                partition.setReady(true);
            }

            // The screen's inner top-left point and inner size are passed here. In subtitle mode
            // the model already holds that same area.
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            // In subtitle mode the previous selection's in-memory flag stays set, even though the
            // stored flags were cleared above.
            if (!subtitleMode) {
                selected.getPartitionModel().setSelected(false);
            }
            // Appending comes after the save, so a failed save leaves the list unchanged.
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            // On any exception the caller gets null and the DatabaseManager transaction ends
            // without the success mark. In-memory changes made before the exception are not
            // undone.
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps as addSubtitle outside subtitle mode, for type 2 with TextModel and TextDrawable.
     * It also assigns an order number and starts with an in-stop value of 3000 rather than 0.
     */
    private PartitionRenderer addText() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            TextModel text = new TextModel();
            text.setInStopValue(3000);
            String partitionID = "" + System.currentTimeMillis();
            text.setPartitionID(partitionID);
            text.setCompanyID(screen.getProgramModel().getCompanyID());
            text.setDisplayID(screen.getProgramModel().getDisplayID());
            text.setProgramID(screen.getProgramModel().getProgramID());
            text.setRichID(screen.getProgramModel().getProgramID());
            text.setPartitionType((byte) 2);
            text.setPartitionName(context.getString(R.string.partition_label_text) + partitionID.substring(partitionID.length() - 3));
            // The order number is computed before this renderer is appended, so it is above every
            // existing entry's number.
            text.setOrderNo(nextOrderNo());
            text.setSelected(true);
            text.setColorType(screen.getProgramModel().getColorType());
            text.setGrayLevel(screen.getProgramModel().getGrayLevel());
            text.setColorBytes(screen.getProgramModel().getColorBytes());
            text.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new TextDrawable(context, text);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            // Only the previous selection's model flag is cleared; the selected field still points
            // at that renderer after this method returns.
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps as addText for type 3, pairing PictureModel with AnimatedPictureItem, and also
     * starting with an in-stop value of 3000.
     */
    private PartitionRenderer addPicture() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            PictureModel picture = new PictureModel();
            picture.setInStopValue(3000);
            String partitionID = "" + System.currentTimeMillis();
            picture.setPartitionID(partitionID);
            picture.setCompanyID(screen.getProgramModel().getCompanyID());
            picture.setDisplayID(screen.getProgramModel().getDisplayID());
            picture.setProgramID(screen.getProgramModel().getProgramID());
            picture.setRichID(screen.getProgramModel().getProgramID());
            picture.setPartitionType((byte) 3);
            picture.setPartitionName(context.getString(R.string.partition_type_picture) + partitionID.substring(partitionID.length() - 3));
            picture.setOrderNo(nextOrderNo());
            picture.setSelected(true);
            picture.setColorType(screen.getProgramModel().getColorType());
            picture.setGrayLevel(screen.getProgramModel().getGrayLevel());
            picture.setColorBytes(screen.getProgramModel().getColorBytes());
            picture.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new AnimatedPictureItem(context, picture);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 4, pairing AnimationModel with AnimationPartition. No in-stop value is
     * set here, so the model keeps its own default.
     */
    private PartitionRenderer addAnimation() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            AnimationModel animation = new AnimationModel();
            String partitionID = "" + System.currentTimeMillis();
            animation.setPartitionID(partitionID);
            animation.setCompanyID(screen.getProgramModel().getCompanyID());
            animation.setDisplayID(screen.getProgramModel().getDisplayID());
            animation.setProgramID(screen.getProgramModel().getProgramID());
            animation.setRichID(screen.getProgramModel().getProgramID());
            animation.setPartitionType((byte) 4);
            animation.setPartitionName(context.getString(R.string.partition_type_animation) + partitionID.substring(partitionID.length() - 3));
            animation.setOrderNo(nextOrderNo());
            animation.setSelected(true);
            animation.setColorType(screen.getProgramModel().getColorType());
            animation.setGrayLevel(screen.getProgramModel().getGrayLevel());
            animation.setColorBytes(screen.getProgramModel().getColorBytes());
            animation.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new AnimationPartition(context, animation);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 5, pairing CoolModel with CoolPartitionView. A later gray level of 0 in
     * applyColorSettings clears this type's color effect.
     */
    private PartitionRenderer addCool() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            CoolModel cool = new CoolModel();
            String partitionID = "" + System.currentTimeMillis();
            cool.setPartitionID(partitionID);
            cool.setCompanyID(screen.getProgramModel().getCompanyID());
            cool.setDisplayID(screen.getProgramModel().getDisplayID());
            cool.setProgramID(screen.getProgramModel().getProgramID());
            cool.setRichID(screen.getProgramModel().getProgramID());
            cool.setPartitionType((byte) 5);
            cool.setPartitionName(context.getString(R.string.partition_type_cool_text) + partitionID.substring(partitionID.length() - 3));
            cool.setOrderNo(nextOrderNo());
            cool.setSelected(true);
            cool.setColorType(screen.getProgramModel().getColorType());
            cool.setGrayLevel(screen.getProgramModel().getGrayLevel());
            cool.setColorBytes(screen.getProgramModel().getColorBytes());
            cool.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new CoolPartitionView(context, cool);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 6, pairing ClockModel with ClockFaceView. This is the type the layout
     * modes give a square side slot and recenter with centerText.
     */
    private PartitionRenderer addClock() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            ClockModel clock = new ClockModel();
            String partitionID = "" + System.currentTimeMillis();
            clock.setPartitionID(partitionID);
            clock.setCompanyID(screen.getProgramModel().getCompanyID());
            clock.setDisplayID(screen.getProgramModel().getDisplayID());
            clock.setProgramID(screen.getProgramModel().getProgramID());
            clock.setRichID(screen.getProgramModel().getProgramID());
            clock.setPartitionType((byte) 6);
            clock.setPartitionName(context.getString(R.string.partition_type_clock) + partitionID.substring(partitionID.length() - 3));
            clock.setOrderNo(nextOrderNo());
            clock.setSelected(true);
            clock.setColorType(screen.getProgramModel().getColorType());
            clock.setGrayLevel(screen.getProgramModel().getGrayLevel());
            clock.setColorBytes(screen.getProgramModel().getColorBytes());
            clock.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new ClockFaceView(context, clock);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 7, pairing DateModel with DatePartition. This is the type the layout
     * modes size with measureMaxWidth.
     */
    private PartitionRenderer addDate() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            DateModel dateModel = new DateModel();
            String partitionID = "" + System.currentTimeMillis();
            dateModel.setPartitionID(partitionID);
            dateModel.setCompanyID(screen.getProgramModel().getCompanyID());
            dateModel.setDisplayID(screen.getProgramModel().getDisplayID());
            dateModel.setProgramID(screen.getProgramModel().getProgramID());
            dateModel.setRichID(screen.getProgramModel().getProgramID());
            dateModel.setPartitionType((byte) 7);
            dateModel.setPartitionName(context.getString(R.string.partition_type_date) + partitionID.substring(partitionID.length() - 3));
            dateModel.setOrderNo(nextOrderNo());
            dateModel.setSelected(true);
            dateModel.setColorType(screen.getProgramModel().getColorType());
            dateModel.setGrayLevel(screen.getProgramModel().getGrayLevel());
            dateModel.setColorBytes(screen.getProgramModel().getColorBytes());
            dateModel.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new DatePartition(context, dateModel);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 8, pairing TableModel with TableItem. This type makes isBasicLayout
     * return false.
     */
    private PartitionRenderer addTable() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            TableModel table = new TableModel();
            String partitionID = "" + System.currentTimeMillis();
            table.setPartitionID(partitionID);
            table.setCompanyID(screen.getProgramModel().getCompanyID());
            table.setDisplayID(screen.getProgramModel().getDisplayID());
            table.setProgramID(screen.getProgramModel().getProgramID());
            table.setRichID(screen.getProgramModel().getProgramID());
            table.setPartitionType((byte) 8);
            table.setPartitionName(context.getString(R.string.partition_type_table) + partitionID.substring(partitionID.length() - 3));
            table.setOrderNo(nextOrderNo());
            table.setSelected(true);
            table.setColorType(screen.getProgramModel().getColorType());
            table.setGrayLevel(screen.getProgramModel().getGrayLevel());
            table.setColorBytes(screen.getProgramModel().getColorBytes());
            table.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new TableItem(context, table);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 9, pairing NongliModel with NongliPartitionView.
     */
    private PartitionRenderer addNongli() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            NongliModel nongli = new NongliModel();
            String partitionID = "" + System.currentTimeMillis();
            nongli.setPartitionID(partitionID);
            nongli.setCompanyID(screen.getProgramModel().getCompanyID());
            nongli.setDisplayID(screen.getProgramModel().getDisplayID());
            nongli.setProgramID(screen.getProgramModel().getProgramID());
            nongli.setRichID(screen.getProgramModel().getProgramID());
            nongli.setPartitionType((byte) 9);
            nongli.setPartitionName(context.getString(R.string.partition_type_lunar) + partitionID.substring(partitionID.length() - 3));
            nongli.setOrderNo(nextOrderNo());
            nongli.setSelected(true);
            nongli.setColorType(screen.getProgramModel().getColorType());
            nongli.setGrayLevel(screen.getProgramModel().getGrayLevel());
            nongli.setColorBytes(screen.getProgramModel().getColorBytes());
            nongli.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new NongliPartitionView(context, nongli);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Follows the same steps for type 10, which pairs a TimeModel with a TablePartition.
     */
    private PartitionRenderer addTime() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            TimeModel timeModel = new TimeModel();
            String partitionID = "" + System.currentTimeMillis();
            timeModel.setPartitionID(partitionID);
            timeModel.setCompanyID(screen.getProgramModel().getCompanyID());
            timeModel.setDisplayID(screen.getProgramModel().getDisplayID());
            timeModel.setProgramID(screen.getProgramModel().getProgramID());
            timeModel.setRichID(screen.getProgramModel().getProgramID());
            timeModel.setPartitionType((byte) 10);
            timeModel.setPartitionName(context.getString(R.string.partition_type_time) + partitionID.substring(partitionID.length() - 3));
            timeModel.setOrderNo(nextOrderNo());
            timeModel.setSelected(true);
            timeModel.setColorType(screen.getProgramModel().getColorType());
            timeModel.setGrayLevel(screen.getProgramModel().getGrayLevel());
            timeModel.setColorBytes(screen.getProgramModel().getColorBytes());
            timeModel.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new TablePartition(context, timeModel);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 11, pairing TemperatureModel with TemperatureText. applyCardLimits
     * deletes this type on cards without temperature and humidity support.
     */
    private PartitionRenderer addTemperature() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            TemperatureModel temp = new TemperatureModel();
            String partitionID = "" + System.currentTimeMillis();
            temp.setPartitionID(partitionID);
            temp.setCompanyID(screen.getProgramModel().getCompanyID());
            temp.setDisplayID(screen.getProgramModel().getDisplayID());
            temp.setProgramID(screen.getProgramModel().getProgramID());
            temp.setRichID(screen.getProgramModel().getProgramID());
            temp.setPartitionType((byte) 11);
            temp.setPartitionName(context.getString(R.string.partition_type_temperature) + partitionID.substring(partitionID.length() - 3));
            temp.setOrderNo(nextOrderNo());
            temp.setSelected(true);
            temp.setColorType(screen.getProgramModel().getColorType());
            temp.setGrayLevel(screen.getProgramModel().getGrayLevel());
            temp.setColorBytes(screen.getProgramModel().getColorBytes());
            temp.setOrientationT(screen.getProgramModel().getOrientationT());
            // The integer length is set on the model before the renderer is built, so the renderer
            // is constructed with a length of 2.
            temp.setIntegerLength((byte) 2);

            partition = new TemperatureText(context, temp);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 12, pairing HumidityModel with HumidityTextItem, with the same integer
     * length of 2 as temperature.
     */
    private PartitionRenderer addHumidity() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            HumidityModel humidity = new HumidityModel();
            String partitionID = "" + System.currentTimeMillis();
            humidity.setPartitionID(partitionID);
            humidity.setCompanyID(screen.getProgramModel().getCompanyID());
            humidity.setDisplayID(screen.getProgramModel().getDisplayID());
            humidity.setProgramID(screen.getProgramModel().getProgramID());
            humidity.setRichID(screen.getProgramModel().getProgramID());
            humidity.setPartitionType((byte) 12);
            humidity.setPartitionName(context.getString(R.string.partition_type_humidity) + partitionID.substring(partitionID.length() - 3));
            humidity.setOrderNo(nextOrderNo());
            humidity.setSelected(true);
            humidity.setColorType(screen.getProgramModel().getColorType());
            humidity.setGrayLevel(screen.getProgramModel().getGrayLevel());
            humidity.setColorBytes(screen.getProgramModel().getColorBytes());
            humidity.setOrientationT(screen.getProgramModel().getOrientationT());
            humidity.setIntegerLength((byte) 2);

            partition = new HumidityTextItem(context, humidity);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }

    /**
     * Same steps for type 13, pairing CountModel with CountPartition. applyCardLimits and
     * applyColorSettings later adjust this type's remember-last flag and min and max value types.
     */
    private PartitionRenderer addCount() {
        PartitionRenderer partition = null;
        DatabaseManager dbManager = null;
        try {
            dbManager = DatabaseManager.getInstance();
            dbManager.init(context);
            dbManager.beginTransaction();

            PartitionDao partitionDao = new PartitionDao(dbManager.getDatabase());
            partitionDao.clearSelected(screen.getProgramModel());

            CountModel count = new CountModel();
            String partitionID = "" + System.currentTimeMillis();
            count.setPartitionID(partitionID);
            count.setCompanyID(screen.getProgramModel().getCompanyID());
            count.setDisplayID(screen.getProgramModel().getDisplayID());
            count.setProgramID(screen.getProgramModel().getProgramID());
            count.setRichID(screen.getProgramModel().getProgramID());
            count.setPartitionType((byte) 13);
            count.setPartitionName(context.getString(R.string.partition_type_count) + partitionID.substring(partitionID.length() - 3));
            count.setOrderNo(nextOrderNo());
            count.setSelected(true);
            count.setColorType(screen.getProgramModel().getColorType());
            count.setGrayLevel(screen.getProgramModel().getGrayLevel());
            count.setColorBytes(screen.getProgramModel().getColorBytes());
            count.setOrientationT(screen.getProgramModel().getOrientationT());

            partition = new CountPartition(context, count);
            partition.setReady(true);
            partition.onPositionChanged(
                    dbManager.getDatabase(),
                    getFlashCapacity(dbManager.getDatabase()),
                    screen.getCenteredPoint(0, 0,1),
                    screen.getInnerWidthUnits((byte) 0, 1),
                    screen.getInnerHeightUnits((byte) 0, 1));
            partition.saveToDatabase(dbManager.getDatabase());
            selected.getPartitionModel().setSelected(false);
            partitions.add(partition);
            dbManager.setTransactionSuccessful();
        } catch (Exception ignored) {
            partition = null;
        } finally {
            if (dbManager != null) {
                dbManager.endTransaction();
                dbManager.release();
            }
        }
        return partition;
    }
}
