/*
 * Holds a single process-wide picker selection: a list of ProgramSettings, a maximum count, a
 * checkable flag, and listeners told of each change. select keeps each item's bold flag equal to
 * its membership and notifies the listeners. restoreSelected and clearSelected change the list
 * without notifying, so callers refresh the display themselves. getSelectedItems returns the live
 * list, which the adapter and the activity's result read directly.
 */
package com.fk189.fkshow.view.user.ImagePicker;

import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageSelectionManager {
    private static ImageSelectionManager instance;
    private boolean checkable = true;
    private int maxCount = 9;
    private int cropWidth = 280;
    private int cropHeight = 280;
    private List listeners;

    private List imageList;
    private ArrayList selectedItems = new ArrayList();
    private int pickedCount = 0;

    private ImageSelectionManager() {
    }

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static ImageSelectionManager getInstance() {
        if (instance == null) {
            synchronized (ImageSelectionManager.class) {
                if (instance == null) {
                    instance = new ImageSelectionManager();
                }
            }
        }
        return instance;
    }

    private void notifyListeners(int position, ProgramSettings item, boolean isSelected) {
        if (listeners == null) return;
        for (Iterator<SelectionListener> iter = listeners.iterator(); iter.hasNext(); ) {
            iter.next().onSelectionChanged(position, item, isSelected);
        }
    }

    public void addListener(SelectionListener listener) {
        if (listeners == null) listeners = new ArrayList();
        listeners.add(listener);
    }

    /**
     * Selecting an item already in the list does not add it again. Deselecting an absent item
     * still clears its bold flag and notifies the listeners.
     */
    public void select(int position, ProgramSettings item, boolean isSelected) {
        if (isSelected) {
            if (!selectedItems.contains(item)) selectedItems.add(item);
            item.bold = true;
        }
        else {
            if (selectedItems.contains(item)) selectedItems.remove(item);
            item.bold = false;
        }
        notifyListeners(position, item, isSelected);
    }

    public void restoreSelected(int position, ProgramSettings item, boolean isSelected) {
        if (isSelected) {
            if (!selectedItems.contains(item)) selectedItems.add(item);
        }
        else {
            if (selectedItems.contains(item)) selectedItems.remove(item);
        }
    }

    /**
     * Resets the manager for a new picker. It drops the listeners and imageList and empties the
     * selection list in place, so anyone holding that list sees it empty. checkable, maxCount and
     * the crop sizes are kept.
     */
    public void release() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        if (imageList != null) {
            imageList.clear();
            imageList = null;
        }
        if (selectedItems != null) {
            selectedItems.clear();
        }
        pickedCount = 0;
    }

    /**
     * Resets bold on each selected item before emptying the list, so later bold-based restores
     * find nothing. Listeners are not notified.
     */
    public void clearSelected() {
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                ((ProgramSettings) selectedItems.get(i)).bold = false;
            }
            selectedItems.clear();
        }
    }

    public int getSelectedCount() {
        if (selectedItems == null) return 0; else return selectedItems.size();
    }

    public int getMaxCount() {
        return maxCount;
    }

    public ArrayList getSelectedItems() {
        return selectedItems;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void removeListener(SelectionListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
    }

    public interface SelectionListener {
        void onSelectionChanged(int position, ProgramSettings item, boolean isSelected);
    }
}
