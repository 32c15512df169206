package com.fk189.fkshow.view.user.ProgramView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import app.display.PartitionRenderer;

/**
 * The program canvas of the professional editor and the preview: the simple view's drawing and
 * touch handling, under the names those screens call.
 */
public class ProgramView extends ProgramSimpleView {

    private boolean professionalVersion = false;

    public ProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfessionalVersion(boolean professionalVersion) {
        this.professionalVersion = professionalVersion;
    }

    /**
     * The editor and the preview place the view over the program, so it is drawn from the view's
     * corner. Needs setProgramCtrl first.
     */
    public void setViewRegion(Rect viewRegion) {
        setScreenRect(viewRegion);
        updateViewport(0, 0);
    }

    public void setZoomLevel(int zoomLevel) {
        setScale(zoomLevel);
    }

    /**
     * Marks the partition as the one selected on the canvas.
     */
    public void setSelectedPartition(PartitionRenderer partition) {
        clearSelection();
        if (partition != null) {
            getSelectedPartitionList().add(partition);
        }
    }

    public void showPartition(PartitionRenderer partition) {
        setSelectedPartition(partition);
    }

    public void onTouchDown(int x, int y) {
        onPressAt(x, y);
    }

    public void onTouchMove(int x, int y) {
        onDragTo(x, y);
    }

    public void onTouchUp(int x, int y) {
        onReleaseAt(x, y);
    }
}
