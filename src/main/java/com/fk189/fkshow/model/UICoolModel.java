/*
 * Serializable record with public fields. The constructor sets an empty name and cover, type and
 * meta index 0, and a frame of 50.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UICoolModel implements Serializable {
    public String Name;
    public String Cover;
    public int Type;
    public int Frame;
    public int MetaIndex;

    public UICoolModel() {
        Name = "";
        Cover = "";
        Type = 0;
        Frame = 50;
        MetaIndex = 0;
    }
}
