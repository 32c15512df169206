package com.fk189.fkshow.view.user.ImagePicker;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Passes a null context and null attributes, with zero style values, to GridLayoutManager.
 */
public class WrapHeightGridLayoutManager extends GridLayoutManager {

    protected WrapHeightGridLayoutManager() {
        super(null, null, 0, 0);
    }

}
