/*
 * Holds one helper that subclasses use to copy a partition's settings from one PartitionModel into
 * another, reading each value through its getter on src and passing it to the matching setter on
 * dest. The class keeps no state of its own, so each call works only on the two models passed in.
 */
package app.db;

import com.fk189.fkshow.model.PartitionModel;

public abstract class PartitionCopier {
    
    /**
     * Overwrites dest in place and returns nothing; any dest property not set below keeps its old
     * value. A null dest or src fails with a NullPointerException at the first call, before
     * anything is copied.
     */
    protected void copyProperties(PartitionModel dest, PartitionModel src) {
        // The ID values are copied as well, so dest ends up with src's IDs unless the caller sets
        // them again afterwards.
        dest.setProgramID(src.getProgramID());
        dest.setDisplayID(src.getDisplayID());
        dest.setCompanyID(src.getCompanyID());
        dest.setPartitionID(src.getPartitionID());
        dest.setRichID(src.getRichID());
        dest.setReCreate(src.getReCreate());
        dest.setColorType(src.getColorType());
        dest.setPartitionName(src.getPartitionName());
        dest.setOrderNo(src.getOrderNo());
        dest.setSelected(src.getSelected());
        dest.setPartitionType(src.getPartitionType());
        // Position and size are copied unchanged, so the copy sits exactly where src does.
        dest.setX(src.getX());
        dest.setY(src.getY());
        dest.setWidth(src.getWidth());
        dest.setHeight(src.getHeight());
        dest.setBorderFlag(src.getBorderFlag());
        dest.setBorderType(src.getBorderType());
        dest.setBorderIndex(src.getBorderIndex());
        dest.setBorderColorIndex(src.getBorderColorIndex());
        dest.setBorderColorRGB(src.getBorderColorRGB());
        dest.setBorderEffectsIndex(src.getBorderEffectsIndex());
        dest.setBorderSpeedValue(src.getBorderSpeedValue());
        dest.setBorderName(src.getBorderName());
        dest.setBackgroundFlag(src.getBackgroundFlag());
        dest.setBackgroundEffectsIndex(src.getBackgroundEffectsIndex());
        dest.setBorderEffectsValue(src.getBorderEffectsValue());
        dest.setBackgroundImageIndex(src.getBackgroundImageIndex());
        dest.setBackgroundColorIndex(src.getBackgroundColorIndex());
        dest.setBackgroundNumberValue(src.getBackgroundNumberValue());
        dest.setBackgroundSpeedValue(src.getBackgroundSpeedValue());
        dest.setBackgroundColorRGB(src.getBackgroundColorRGB());
        dest.setBackgroundColorRandom(src.getBackgroundColorRandom());
        dest.setGrayLevel(src.getGrayLevel());
        dest.setColorBytes(src.getColorBytes());
        dest.setCoolBackgroundFlag(src.getCoolBackgroundFlag());
        dest.setCoolBackgroundContent(src.getCoolBackgroundContent());
        dest.setCoolBackgroundSpeed(src.getCoolBackgroundSpeed());
        dest.setCoolBackgroundStayValue(src.getCoolBackgroundStayValue());
        dest.setCoolBackgroundNumber(src.getCoolBackgroundNumber());
        dest.setCoolBackgroundImageNumber(src.getCoolBackgroundImageNumber());
        // This is the last setter called.
        dest.setMirrorFlag(src.getMirrorFlag());
    }

}
