/*
 * Serializable holder for four firmware description strings: card type, software version, hardware
 * version and a date-time text. Each starts empty, so a fresh object has no null fields. Setters
 * store values as given without parsing, so the date-time stays free text.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UIFWModel implements Serializable {
    private String _CardType;
    private String _SWVersion;
    private String _HWVersion;
    private String _DateTime;

    public UIFWModel() {
        _CardType = "";
        _SWVersion = "";
        _HWVersion = "";
        _DateTime = "";
    }

    public String getCardType() {
        return _CardType;
    }

    public String getDateTime() {
        return _DateTime;
    }

    public String getHWVersion() {
        return _HWVersion;
    }

    public String getSWVersion() {
        return _SWVersion;
    }

    public void setCardType(String value) {
        _CardType = value;
    }

    public void setDateTime(String value) {
        _DateTime = value;
    }

    public void setHWVersion(String value) {
        _HWVersion = value;
    }

    public void setSWVersion(String value) {
        _SWVersion = value;
    }
}
