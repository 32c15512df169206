/*
 * Extends SubtitleModel with one int line interval, defaulting to 0, read and written through a
 * plain getter and setter.
 */
package com.fk189.fkshow.model;

/**
 *
 * 文本业务模型。
 */
public class TextModel extends SubtitleModel {

    private int _LineInterval = 0;                   // 文本行距。

    public int getLineInterval() {
        return _LineInterval;
    }

    public void setLineInterval(int value) {
        this._LineInterval = value;
    }
}
