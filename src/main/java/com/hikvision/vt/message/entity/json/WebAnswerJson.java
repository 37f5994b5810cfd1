package com.hikvision.vt.message.entity.json;

/**
 * Wraps one answer string, fixed at construction and without getters.
 */
public class WebAnswerJson {
    private String answer = "";

    public WebAnswerJson(String answer) {
        this.answer = answer;
    }
}
