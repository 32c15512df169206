package com.fk189.fkshow.view.user.ImagePicker;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Passes a null context and a span count of one to GridLayoutManager.
 */
public class WrapHeightGridLayoutManager extends GridLayoutManager {

    protected WrapHeightGridLayoutManager() {
        super(null, 1);
    }

}
