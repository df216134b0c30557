/*
 * Serializable holder pairing a contact's phone number with a contact name; both fields start as
 * non-null empty strings, so a default-built instance never returns null from its getters.
 */
package com.elvitor.easylife.bean.appstart;

import java.io.Serializable;

public class PhoneInfo implements Serializable {
    //联系人号码
    private String phoneNum = "";
    //联系人姓名
    private String PhonePeopleName = "";

    public PhoneInfo() {
    }

    /**
     * Stores its arguments as given, so passing null here replaces the non-null defaults with
     * null.
     */
    public PhoneInfo(String mPhoneNum, String mPhonePeopleName) {
        this.phoneNum = mPhoneNum;
        this.PhonePeopleName = mPhonePeopleName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPhonePeopleName() {
        return PhonePeopleName;
    }

    public void setPhonePeopleName(String phonePeopleName) {
        PhonePeopleName = phonePeopleName;
    }
}
