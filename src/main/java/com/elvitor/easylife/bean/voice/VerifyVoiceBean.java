/*
 * Voice verification reply holding an access token, session ids, the spoken text, a pass flag, a
 * score and two intervals, all with direct getters and setters. Unlike the other voice beans it
 * does not implement Serializable.
 */
package com.elvitor.easylife.bean.voice;

/**
 * 类描述：声音校验返回
 */
public class VerifyVoiceBean {
    private String access_token;
    private String session_id;
    private String upload_session_id;
    private String verifyText;
    /**
     * passed defaults to false and score to 0.0, so an instance whose fields were never set reads
     * as a failed check with a zero score.
     */
    private boolean passed; //声纹校验比对结果
    private double score; //	声纹校验比对得分
    /**
     * interval and accessInterval are separate ints, both 0 when unset.
     */
    private int interval;
    private int accessInterval;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getAccessInterval() {
        return accessInterval;
    }

    public void setAccessInterval(int accessInterval) {
        this.accessInterval = accessInterval;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getVerifyText() {
        return verifyText;
    }

    public void setVerifyText(String verifyText) {
        this.verifyText = verifyText;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getUpload_session_id() {
        return upload_session_id;
    }

    public void setUpload_session_id(String upload_session_id) {
        this.upload_session_id = upload_session_id;
    }

    /**
     * The boolean getter is named getPassed rather than isPassed.
     */
    public boolean getPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
