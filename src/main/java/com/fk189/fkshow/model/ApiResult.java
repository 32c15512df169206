package com.fk189.fkshow.model;

import java.io.Serializable;

/**
 * The weather service's answer: content holds the result as a JSON string.
 */
public class ApiResult implements Serializable {
    private String content = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
