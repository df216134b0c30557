/*
 * Holds the display data for one chat list entry as a plain Serializable bean. Every field is a
 * String that starts empty, except the group flag, which starts false. Each field has a getter and
 * setter that store and return the value as given, with no checks or conversion.
 */
package com.elvitor.easylife.model;

import java.io.Serializable;

/**
 * Serializable, so an instance can be passed whole wherever Java serialization is used; all fields
 * take part, since none is transient.
 */
public class ChatSession implements Serializable {
    
    private boolean isGroupChat = false; // default is single chat
    private String avatar = "";
    private String name = "";
    private String lastMessage = "";
    private String dateTime = "";
    private String userId = "";
    /**
     * Kept as text rather than a number, so callers must parse it themselves; the empty default is
     * not a valid number.
     */
    private String unreadMsgNum = "";
    
    private String realName = "";
    private String unionAccount = "";
    /**
     * Held as a String, not a boolean; the class puts no limit on what text it carries.
     */
    private String hasCertification = "";
    
    private String msgFrom = "";
    
    public boolean isGroupChat() {
        return isGroupChat;
    }
    
    public void setGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }
    
    public String getAvatar() {
        return avatar;
    }
    
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getLastMessage() {
        return lastMessage;
    }
    
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }
    
    public String getDateTime() {
        
        return dateTime;
    }
    
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getUnreadMsgNum() {
        return unreadMsgNum;
    }
    
    /**
     * Stores the value as given. Passing null replaces the empty default, so the matching getter
     * can then return null.
     */
    public void setUnreadMsgNum(String unreadMsgNum) {
        this.unreadMsgNum = unreadMsgNum;
    }
    
    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUnionAccount() {
        return unionAccount;
    }

    public void setUnionAccount(String unionAccount) {
        this.unionAccount = unionAccount;
    }

    public String getHasCertification() {
        return hasCertification;
    }

    public void setHasCertification(String hasCertification) {
        this.hasCertification = hasCertification;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

}
