/*
 * Serializable list entry that pairs an index with a name; it starts as 0 and an empty string.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UISmartListModel implements Serializable {
    public int Index;
    public String Name;

    public UISmartListModel() {
        Index = 0;
        Name = "";
    }
}
