/*
 * Serializable reply telling whether a voiceprint is already enrolled, with an access token, an
 * interval and the voiceprint id.
 */
package com.elvitor.easylife.bean.voice;

import java.io.Serializable;

public class VoiceExistedBean implements Serializable {
    private String access_token;
    /**
     * interval is a boxed Integer, so it stays null when unset and getInterval can return null;
     * unboxing that into an int throws NullPointerException.
     */
    private Integer interval;
    private String voiceprint_id;
    /**
     * existed defaults to false.
     */
    private boolean existed; // 是否已录入声纹

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public String getVoiceprint_id() {
        return voiceprint_id;
    }

    public void setVoiceprint_id(String voiceprint_id) {
        this.voiceprint_id = voiceprint_id;
    }

    public boolean getExisted() {
        return existed;
    }

    public void setExisted(boolean existed) {
        this.existed = existed;
    }
}
