/*
 * Carries one show flag as text, "yes" or "no", chosen from a boolean.
 */
package com.hikvision.vt.message.entity.json;

public class WebModalJson {
    private String show = "no";

    public WebModalJson(boolean isShow) {
        this.show = isShow ? "yes" : "no";
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }
}
