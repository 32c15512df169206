/*
 * Extends EffectModel with four subtitle settings: a stored bitmap column total, a loop flag, a
 * text direction flag and a horizontal-text flag. Each setting is read and written through one
 * getter and one setter.
 */
package com.fk189.fkshow.model;

/**
 * 字幕业务模型。
 */
public class SubtitleModel extends EffectModel {

    /**
     * _LastBmpLength starts at 0 and is never computed here; it holds whatever count a caller last
     * set.
     */
    private int _LastBmpLength = 0;                   // 生成位图总列数。
    /**
     * All three flags start true.
     */
    private boolean _LoopFlag = true;                  // 文字是否循环。
    private boolean _WordDirection = true;             // 文字方向。
    private boolean _IsHorizontalText = true;          // 是否横向文字。

    public boolean getIsHorizontalText() {
        return _IsHorizontalText;
    }

    public int getLastBmpLength() {
        return _LastBmpLength;
    }

    public boolean getLoopFlag() {
        return _LoopFlag;
    }

    public boolean getWordDirection() {
        return _WordDirection;
    }

    public void setIsHorizontalText(boolean value) {
        this._IsHorizontalText = value;
    }

    public void setLastBmpLength(int value) {
        this._LastBmpLength = value;
    }

    public void setLoopFlag(boolean value) {
        this._LoopFlag = value;
    }

    public void setWordDirection(boolean value) {
        this._WordDirection = value;
    }
}
