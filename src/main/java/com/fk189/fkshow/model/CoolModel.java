/*
 * Holds cool-effect settings on top of EffectModel: a content code that defaults to "1", an image
 * number string and a horizontal-text flag that starts true. Each has a plain getter and setter.
 * Both codes are stored as strings, so numeric use needs parsing.
 */
package com.fk189.fkshow.model;

public class CoolModel extends EffectModel{
    private String      _CoolContent = "1";
    private String      _CoolImageNumber = "";
    private boolean     _IsHorizontalText = true;

    public String getCoolContent() {
        return _CoolContent;
    }

    public void setCoolContent(String coolContent){
        _CoolContent = coolContent;
    }

    public String getCoolImageNumber() {
        return _CoolImageNumber;
    }

    public void setCoolImageNumber(String coolImageNumber) {
        this._CoolImageNumber = coolImageNumber;
    }

    public boolean getIsHorizontalText() {
        return _IsHorizontalText;
    }

    public void setIsHorizontalText(boolean isHorizontalText) {
        this._IsHorizontalText = isHorizontalText;
    }
}
