/*
 * Builds, checks and writes back the record for one display partition. build reads the model of
 * the renderer held by this object and fills a RecordHeader with position, size, a type code with
 * fit bits, and sizes. It creates one PartitionData for the partition type, plus an optional
 * border and either background or colour-effect items, and gathers every item's units into
 * contents and its secondary units into extras. validate checks the header and items against a
 * ProgramRenderer's inner area. applyToModel copies the header and each item's settings back into
 * a renderer's model; it reads info without a null check, so build or some other filling of info
 * must come first.
 */
package animation.cache;

import app.db.DatabaseManager;
import app.display.AnimatedPictureItem;
import app.display.AnimationPartition;
import app.display.ClockFaceView;
import app.display.TablePartition;
import app.display.CountPartition;
import app.display.CoolPartitionView;
import app.display.DatePartition;
import app.display.EffectItem;
import app.display.NongliPartitionView;
import app.display.PartitionRenderer;
import app.display.ProgramRenderer;
import app.display.SensorView;
import app.display.SubtitleElement;
import app.display.TableItem;
import app.display.TextDrawable;
import app.error.AbortException;

import android.content.Context;

import com.fk189.fkshow.model.EffectModel;
import com.fk189.fkshow.model.PartitionModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PartitionManager2 {

    /**
     * Set only by the two-argument constructor; createPartitions passes it as the source of date,
     * temperature, humidity and type-13 items.
     */
    PartitionManager screen = null;
    /**
     * Renderer whose model build, validate and the colour-effect branch read, rather than the
     * renderer passed to build; with the no-argument constructor it stays null.
     */
    PartitionRenderer item = null;

    /**
     * Header filled by build: formatVersion and trackId hold the partition's X and Y, and posX and
     * posY hold its width and height.
     */
    public RecordHeader info = null;

    // PartitionData
    public LinkedList<PartitionData> items = new LinkedList<PartitionData>();

    /**
     * Units of every item, followed by the border's groups when there is a border, in the order
     * they were added during build.
     */
    public LinkedList contents = new LinkedList();

    /**
     * Secondary units, kept in step with contents: the border adds its frames here while its
     * groups go to contents.
     */
    public LinkedList extras = new LinkedList();

    public int partitionType = 0;
    /**
     * Cleared at the start of build and set only when build fails with a RecordException, so a
     * true value marks an incomplete record.
     */
    public boolean dirty = false;

    /**
     * Leaves screen and item null, so build and validate cannot be used on an instance made this
     * way.
     */
    public PartitionManager2() {
    }

    /**
     * Returns the manager only when initCoolBackground succeeds; it takes no z order or record
     * offsets, and build adds nothing it creates to items, contents or extras.
     */
    private BackgroundEffectManager createSimpleBackground(PartitionRenderer item, RecordHeader info, int index) {
        BackgroundEffectManager backgroundEffect = new BackgroundEffectManager();
        if (!backgroundEffect.initCoolBackground(item, info, index)) {
            return null;
        }
        return backgroundEffect;
    }

    /**
     * Returns null when the model's border flag is off or applyEffect reports failure; otherwise
     * returns the border, whose units are numbered from the given record and entry indexes.
     */
    private BorderEffect createBorder(PartitionRenderer item, int colorBytesCount, int recordIndex, int entryIndex) throws RenderAbortException {
        if (!item.getPartitionModel().getBorderFlag()) {
            return null;
        }
        try {
            BorderEffect border = new BorderEffect();
            if (border.applyEffect(item, colorBytesCount, recordIndex, entryIndex)) {
                return border;
            }
            return null;

        } catch (RenderAbortException e2) {
            // Every failure, including a RenderAbortException, is rethrown as a new
            // RenderAbortException without its cause, so callers see only that the border step
            // aborted.
            throw new RenderAbortException();
        } catch (Exception e) {
            throw new RenderAbortException();
        }
    }

    /**
     * Null on failure; on success the caller reads the manager's items list and appends those
     * items to the partition.
     */
    private BackgroundEffectManager createCoolBackground(PartitionRenderer item, RecordHeader info, int index, int colorBytesCount, int zOrder, int recordIndex, int entryIndex) {
        BackgroundEffectManager backgroundEffect = new BackgroundEffectManager();
        if (!backgroundEffect.applyCoolBackground(item, info, index, colorBytesCount, zOrder, recordIndex, entryIndex)) {
            return null;
        }
        return backgroundEffect;
    }

    /**
     * Same contract as createCoolBackground, but builds a colour-effect layer through
     * applyColorEffect.
     */
    private BackgroundEffectManager createColorEffect(PartitionRenderer item, RecordHeader info, int index, int colorBytesCount, int zOrder, int recordIndex, int entryIndex) {
        BackgroundEffectManager backgroundEffect = new BackgroundEffectManager();
        if (!backgroundEffect.applyColorEffect(item, info, index, colorBytesCount, zOrder, recordIndex, entryIndex)) {
            return null;
        }
        return backgroundEffect;
    }

    /**
     * Returns a list with at most one PartitionData chosen by the model's partition type (1 to
     * 13); for any other type the list is empty and build gets no content item.
     */
    private List createPartitions(ProgramSender sender, PartitionRenderer item, int colorBytesCount, int zOrder, int recordIndex, int entryIndex) {
        ArrayList arrayList = new ArrayList(1);

        PartitionData data;
        // Each item gets the sender as listener and is added to the list before loadFromModel
        // runs, so the list already holds it while it loads.
        switch (item.getPartitionModel().getPartitionType()) {
            case 2:
                data = new TextBitmapFrame();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 3:
                data = new EffectResource();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 6:
                data = new ClockDial();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 4:
                data = new BitmapDiskCache();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 5:
                data = new CoolEffect();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 7:
                data = new ClockItem();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 8:
                data = new BitmapAnimationItem();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 9:
                data = new CounterElement();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 1:
                data = new BitmapTextItem();
                data.listener = sender;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 10:
                data = new DateTimeElement();
                data.listener = sender;
                // Types 10 to 13 also receive the screen as source; the other types leave it
                // unset.
                data.source = screen;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 11:
                data = new TemperatureItem();
                data.listener = sender;
                data.source = screen;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 12:
                data = new HumidityPage();
                data.listener = sender;
                data.source = screen;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
            case 13:
                data = new EffectElement();
                data.listener = sender;
                data.source = screen;
                arrayList.add(data);
                data.loadFromModel(item, colorBytesCount, zOrder, recordIndex, entryIndex);
                break;
        }

        return arrayList;

    }

    /**
     * True before any successful build, or when the partition type produced no items.
     */
    public boolean isEmpty2() {
        if (this.items.size() == 0 || this.info == null) {
            return true;
        }
        return false;
    }

    // 检查分区位置、尺寸及各数据项是否超出节目范围
    public int validate(ProgramRenderer program) {
        // Returns 0 when everything fits and 1 at the first failed check; when info is null the
        // bounds checks are skipped and only the items are tested.
        int width = program.getInnerWidthUnits((byte) 0, 1);
        int height = program.getInnerHeightUnits((byte) 0, 1);
        // The origin is the program's inner corner, inside its border.
        int xOffset = program.getXUnits(1) + program.getBorderHeight();
        // gwidth and gheight are the last valid coordinates, inclusive: with xOffset 2 and width
        // 64, x may run from 2 to 65.
        int gwidth = xOffset + width - 1;
        int yOffset = program.getYUnits(1) + program.getBorderHeight();
        int gheight = yOffset + height - 1;
        RecordHeader recordHeader = this.info;
        if (recordHeader != null) {
            // A partition wider or taller than the whole inner area fails before its position is
            // checked.
            if (recordHeader.posX > width) {
                return 1;
            }
            if (this.info.posY > height) {
                return 1;
            }
            // formatVersion is the partition's X (set from getX in build), and trackId is its Y.
            if (this.info.formatVersion < xOffset || this.info.formatVersion > gwidth) {
                return 1;
            }
            if (this.info.trackId < yOffset || this.info.trackId > gheight) {
                return 1;
            }
            // Far edges, inclusive: with X 10 and width 60, right is 69, which exceeds a gwidth of
            // 65, so the method returns 1.
            int right = this.info.formatVersion + this.info.posX - 1;
            int bottom = this.info.trackId + this.info.posY - 1;
            if (right < xOffset || right > gwidth || bottom < yOffset || bottom > gheight) {
                return 1;
            }
        }
        // Any item whose resolveState returns a positive value makes the partition invalid.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).resolveState(this.item) > 0) {
                return 1;
            }
        }
        RecordHeader recordHeader2 = this.info;
        if (recordHeader2 == null || recordHeader2.extraData == null) {
            return 0;
        }
        // extraData is the sender stored by build; it is asked about cancellation only after all
        // checks have passed.
        this.info.extraData.checkCancelled();
        return 0;
    }

    /**
     * headerCount, recordCount and entryCount are numbering bases: new border and background items
     * are numbered after the units already collected. Returns true on success; it never returns
     * false, and every failure is thrown instead.
     */
    public boolean build(ProgramSender sender, PartitionManager screen1, PartitionRenderer item, int headerCount, int zOrder, int recordCount, int entryCount) throws AbortException, RecordException, RenderAbortException {
        int colorBytesCount = sender.getColorBytesCount();
        this.dirty = false;
        // The model comes from the field item, while createPartitions, createBorder, the
        // background helpers and sendData get the item parameter.
        PartitionModel partitionModel = this.item.getPartitionModel();
        this.partitionType = partitionModel.getPartitionType();
        this.info = new RecordHeader();
        this.info.extraData = sender;
        this.info.formatVersion = partitionModel.getX();
        this.info.trackId = partitionModel.getY();
        this.info.posX = partitionModel.getWidth();
        this.info.posY = partitionModel.getHeight();
        // flagsB starts as the type's partition code; the fit bits are ORed in further down.
        this.info.flagsB = PartitionData.toPartitionCode(partitionModel.getPartitionType());
        this.info.zOrder = zOrder;
        this.info.flagsA = 1;
        this.info.label = partitionModel.getPartitionName();
        // Clearing all three lists makes a second build replace the earlier result instead of
        // appending to it.
        this.items.clear();
        this.contents.clear();
        this.extras.clear();
        try {
            // The content item is numbered from recordCount and entryCount, because contents and
            // extras are empty at this point.
            List list = createPartitions(sender, item, colorBytesCount, zOrder, recordCount, entryCount);
            if (list != null && list.size() > 0) {
                this.items.addAll(list);
            }
            // contents and extras are filled item by item, so units of one item stay together and
            // in item order.
            for (int i = 0; i < this.items.size(); i++) {
                this.contents.addAll(this.items.get(i).getUnits());
                this.extras.addAll(this.items.get(i).getSecondaryUnits());
            }
            // The border's indexes start after the content item's units: with recordCount 5 and
            // three units collected, the border starts at record 8.
            BorderEffect border = createBorder(item, colorBytesCount, recordCount + this.contents.size(), entryCount + this.extras.size());
            int borderSize = 0;
            // flagsC bit 0 marks a border; applyToModel restores the border only when this bit is
            // set and innerTransform is not null.
            this.info.innerTransform = border;
            if (border == null) {
                this.info.flagsC = 0;
            } else {
                borderSize = border.byteSize;
                this.contents.addAll(border.getGroups());
                this.extras.addAll(border.getFrames());

                this.info.flagsC = 1;
            }
            // timeIn becomes the summed body size and timeOut the largest stride; background items
            // added further down are not counted.
            this.info.timeIn = 0;
            this.info.timeOut = 0;

            // 累加各数据项的大小，取最大步长，并收集填充标志
            boolean useWidth = false, useHeight = false, useWidthHeight = false;
            // Any single item asking to fit width, height or both sets the matching flag for the
            // whole partition.
            for (int i = 0; i < this.items.size(); i++) {
                this.info.timeIn += this.items.get(i).bodySize;
                if (this.info.timeOut < this.items.get(i).stride) {
                    this.info.timeOut = this.items.get(i).stride;
                }
                if (this.items.get(i).fitWidth) {
                    useWidth = true;
                }
                if (this.items.get(i).fitHeight) {
                    useHeight = true;
                }
                if (this.items.get(i).fitBoth) {
                    useWidthHeight = true;
                }
            }

            // 每个数据项另加 112，再加边框大小
            this.info.timeIn = this.info.timeIn + (this.items.size() * 112) + borderSize;
            // Example: bodies of 100 and 200, strides of 30 and 50 and a border of 16 give timeIn
            // 300 + 224 + 16 = 540 and timeOut 50 + 224 + 16 = 290.
            this.info.timeOut = this.info.timeOut + (this.items.size() * 112) + borderSize;


            // 根据数据项的填充需求设置标志位
            if (useWidth) {
                // Bits 0x20, 0x40 and 0x80 sit above the partition code in flagsB.
                this.info.flagsB |= 0x20;
            }
            if (useHeight) {
                this.info.flagsB |= 0x40;
            }
            if (useWidthHeight) {
                this.info.flagsB |= 0x80;
            }

            // Left null by build, so the innerContainer branch of applyToModel is never taken
            // after build alone.
            this.info.innerContainer = null;

            // Types 1, 2 and 5 take the else branch, which can use a colour effect instead of a
            // background.
            if (partitionModel.getPartitionType() != 1 && partitionModel.getPartitionType() != 2 && partitionModel.getPartitionType() != 5) {

                // 无背景效果，有背景色，或者有普通背景图，则需要填充
                if (partitionModel.getBackgroundFlag() || partitionModel.getCoolBackgroundFlag()) {
                    // 有酷炫背景则优先填充
                    if (partitionModel.getCoolBackgroundFlag() && partitionModel.getCoolBackgroundNumber() > 0 && !partitionModel.getCoolBackgroundContent().isEmpty() && !partitionModel.getCoolBackgroundImageNumber().isEmpty()) {
                        // A cool background needs its flag, a positive number, and non-empty
                        // content and image number; otherwise the simple background is used.
                        // Background items start at index headerCount + 1 and at the z order
                        // after the existing items.
                        BackgroundEffectManager createCoolBackground = createCoolBackground(item, this.info, headerCount + 1, colorBytesCount, zOrder + this.items.size(), recordCount + this.contents.size(), entryCount + this.extras.size());
                        if (createCoolBackground != null) {
                            LinkedList backgroundEffectItems = createCoolBackground.items;
                            this.items.addAll(backgroundEffectItems);
                            for (int i = 0; i < backgroundEffectItems.size(); i++) {
                                this.contents.addAll(((PartitionData) backgroundEffectItems.get(i)).getUnits());
                                this.extras.addAll(((PartitionData) backgroundEffectItems.get(i)).getSecondaryUnits());
                            }
                        }
                    } else {
                        // Used when only the plain background flag is set, or when the cool
                        // background lacks its number, content or image number.
                        createSimpleBackground(item, this.info, headerCount + 1);
                    }
                }

            }
            else {
                // 判断是否有颜色变换
                EffectModel effect = ((EffectItem) this.item).getEffect();
                // The field item is cast to EffectItem here, so for types 1, 2 and 5 the renderer
                // must implement it, or a ClassCastException follows.
                String colorEffectContent = effect.getColorEffectContent();
                // A colour effect replaces the background only when its content is non-empty and
                // it is not static; otherwise the same background rules apply as for other types.
                if (colorEffectContent == null || colorEffectContent.length() <= 0 || effect.getColorEffectStatic()) {
                    // 无背景效果，有背景色，或者有普通背景图，则需要填充
                    if (partitionModel.getBackgroundFlag() || partitionModel.getCoolBackgroundFlag()) {
                        // 有酷炫背景则优先填充
                        if (partitionModel.getCoolBackgroundFlag() && partitionModel.getCoolBackgroundNumber() > 0 && !partitionModel.getCoolBackgroundContent().isEmpty() && !partitionModel.getCoolBackgroundImageNumber().isEmpty()) {
                            // Background items are placed after the content and border in z order,
                            // record and entry numbering.
                            BackgroundEffectManager createCoolBackground2 = createCoolBackground(item, this.info, headerCount + 1, colorBytesCount, zOrder + this.items.size(), recordCount + this.contents.size(), entryCount + this.extras.size());
                            if (createCoolBackground2 != null) {
                                LinkedList backgroundEffectItems2 = createCoolBackground2.items;
                                this.items.addAll(backgroundEffectItems2);
                                for (int i = 0; i < backgroundEffectItems2.size(); i++) {
                                    this.contents.addAll(((PartitionData) backgroundEffectItems2.get(i)).getUnits());
                                    this.extras.addAll(((PartitionData) backgroundEffectItems2.get(i)).getSecondaryUnits());
                                }
                            }

                        } else {
                            createSimpleBackground(item, this.info, headerCount + 1);
                        }
                    }
                } else {
                    // Numbered like the cool background; its items, units and secondary units are
                    // appended in the same way.
                    BackgroundEffectManager createColorEffect = createColorEffect(item, this.info, headerCount + 1, colorBytesCount, zOrder + this.items.size(), recordCount + this.contents.size(), entryCount + this.extras.size());
                    if (createColorEffect != null) {
                        LinkedList backgroundEffectItems3 = createColorEffect.items;
                        this.items.addAll(backgroundEffectItems3);
                        for (int i = 0; i < backgroundEffectItems3.size(); i++) {
                            this.contents.addAll(((PartitionData) backgroundEffectItems3.get(i)).getUnits());
                            this.extras.addAll(((PartitionData) backgroundEffectItems3.get(i)).getSecondaryUnits());
                        }
                    }
                }
            }
            // Stores the renderer's model only after all items were built; a failure inside
            // sendData does not make build fail.
            sendData(item);
            return true;
        } catch (RecordException e) {
            // Only a RecordException marks the partition dirty; abort exceptions pass through
            // unchanged.
            this.dirty = true;
            throw e;
        } catch (RenderAbortException e2) {
            throw e2;
        } catch (AbortException e3) {
            throw e3;
        }
    }

    /**
     * Always returns 0, and the Context parameter is not read. Border and background flags are
     * first cleared and then set again only from the header, so the model ends up matching the
     * record.
     */
    public int applyToModel(Context context, PartitionRenderer renderer) {
        PartitionModel partitionModel = renderer.getPartitionModel();
        partitionModel.setX(this.info.formatVersion);
        partitionModel.setY(this.info.trackId);
        partitionModel.setWidth(this.info.posX);
        partitionModel.setHeight(this.info.posY);

        partitionModel.setBorderFlag(false);
        partitionModel.setBackgroundFlag(false);

        // The name "win1" and an empty or null label leave the model's existing name unchanged.
        if (this.info.label != null && this.info.label.length() > 0 && !this.info.label.equals("win1")) {
            partitionModel.setPartitionName(this.info.label);
        }

        // Needs both the border bit in flagsC and a stored BorderEffect; the border then writes
        // its own settings into the model.
        if ((this.info.flagsC & 1) == 1 && this.info.innerTransform != null) {
            renderer.getPartitionModel().setBorderFlag(true);
            this.info.innerTransform.applyTo(renderer, this);
        }

        // Applies only when info.dirty is set, flagsC has bit 64 and innerContainer is not null.
        if (this.info.dirty && (this.info.flagsC & 64) == 64 && this.info.innerContainer != null) {
            this.info.innerContainer.applyToPartition(renderer);
        }

        // ReCreate is cleared before the items write into the model.
        renderer.getPartitionModel().setReCreate(false);

        for (PartitionData data : this.items) {
            // Switches on each item's own type code, which is not the model's partition type: an
            // EffectResource, built for model type 3, has code 2 here. The renderer must be of the
            // class each case casts to, or a ClassCastException is thrown; unlisted codes are
            // skipped.
            switch (data.partitionType) {
                case 2:
                    ((EffectResource) data).writeEffectParams((AnimatedPictureItem) renderer);
                    break;
                case 3:
                    ((ClockDial) data).unpackSettings((ClockFaceView) renderer);
                    break;
                case 20:
                    ((ClockItem) data).applyToModel((DatePartition) renderer);
                    break;
                case 1:
                    ((TextBitmapFrame) data).applyTextParams((TextDrawable) renderer);
                    break;
                case 10:
                    ((DateTimeElement) data).writeBitmaps((TablePartition) renderer);
                    break;
                case 11:
                    ((TemperatureItem) data).applyTemperatureType((SensorView) renderer);
                    break;
                case 12:
                    ((HumidityPage) data).applyHumidityType((SensorView) renderer);
                    break;
                case 14:
                    ((BitmapDiskCache) data).applyHeader((AnimationPartition) renderer);
                    break;
                case 18:
                    ((CounterElement) data).applyToModel((NongliPartitionView) renderer);
                    break;
                case 16:
                    // A CoolEffect serves two model types: model type 5 uses display settings on a
                    // CoolPartitionView, and any other type uses image settings on an
                    // AnimationPartition.
                    CoolEffect coolEffect = (CoolEffect) data;
                    if (renderer.getPartitionModel().getPartitionType() == 5) {
                        coolEffect.applyDisplaySettings((CoolPartitionView) renderer);
                    } else {
                        coolEffect.applyImageSettings((AnimationPartition) renderer);
                    }
                    break;
                case 9:
                    ((BitmapTextItem) data).applyTo((SubtitleElement) renderer);
                    break;
                case 15:
                    ((BitmapAnimationItem) data).prepare((TableItem) renderer);
                    break;
                case 21:
                    ((EffectElement) data).saveFrames((CountPartition) renderer);
                    break;
            }
        }
        return 0;
    }

    /**
     * Any exception from setup or from the update is swallowed, so a failed save leaves no trace
     * for the caller.
     */
    public void sendData(PartitionRenderer item) {
        DatabaseManager dbManager = null;
        try {
            // When getInstance itself throws, dbManager stays null and the finally block skips
            // release.
            dbManager = DatabaseManager.getInstance();
            dbManager.init(item.getContext());

            // ReCreate is cleared before updateInDatabase runs.
            item.getPartitionModel().setReCreate(false);
            // ReCreate is set to false before the write, so the stored model carries the cleared
            // flag.
            item.updateInDatabase(dbManager.getDatabase());
        } catch (Exception e) {
        } finally {
            // Release runs whether the update succeeded or failed, as long as a manager was
            // obtained.
            if (dbManager != null) {
                dbManager.release();
            }
        }
    }

    public LinkedList getContents() {
        return this.contents;
    }

    public LinkedList getExtras() {
        return this.extras;
    }

    public LinkedList getItems() {
        return this.items;
    }

    public RecordHeader getInfo() {
        return this.info;
    }

    /**
     * The constructor to use before build or validate, since both read item, and createPartitions
     * reads screen.
     */
    public PartitionManager2(PartitionManager screen, PartitionRenderer item) {
        this.screen = screen;
        this.item = item;
    }
}
