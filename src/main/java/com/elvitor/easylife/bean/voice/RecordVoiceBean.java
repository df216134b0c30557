/*
 * Serializable record for a voice recording session, holding two int counters and five Strings,
 * each with a getter and setter that store and return the value unchanged. The recorded text lives
 * in the field text but is reached through getRecordText and setRecordText, so the accessor name
 * and the field name differ.
 */
package com.elvitor.easylife.bean.voice;

import java.io.Serializable;

public class RecordVoiceBean implements Serializable {
    /**
     * interval and uploaded_count are primitive ints and default to 0, so an unset value cannot be
     * told apart from a real zero.
     */
    private int interval;
    private int uploaded_count;
    /**
     * Three separate session identifiers are kept; setting one leaves the others untouched.
     */
    private String session_id;
    private String text; // 录音的文字
    private String upLoad_session_id;
    private String stayed_session_id;
    private String voiceprint_id;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getRecordText() {
        return text;
    }

    public void setRecordText(String text) {
        this.text = text;
    }

    public String getUpLoad_session_id() {
        return upLoad_session_id;
    }

    public void setUpLoad_session_id(String upLoad_session_id) {
        this.upLoad_session_id = upLoad_session_id;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getUploaded_count() {
        return uploaded_count;
    }

    public void setUploaded_count(int uploaded_count) {
        this.uploaded_count = uploaded_count;
    }

    public String getStayed_session_id() {
        return stayed_session_id;
    }

    public void setStayed_session_id(String stayed_session_id) {
        this.stayed_session_id = stayed_session_id;
    }

    public String getVoiceprint_id() {
        return voiceprint_id;
    }

    public void setVoiceprint_id(String voiceprint_id) {
        this.voiceprint_id = voiceprint_id;
    }
}
