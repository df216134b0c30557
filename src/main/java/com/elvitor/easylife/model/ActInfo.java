/*
 * Serializable data holder for one contact entry, with six string fields and a plain getter and
 * setter for each. No method checks or changes its value, and every field stays null until it is
 * set.
 */
package com.elvitor.easylife.model;

import java.io.Serializable;

/**
 * Bean：好友信息
 *
 */

public class ActInfo implements Serializable{

    /**
     * These fields have package access, so code in this package can read or write them directly
     * without going through the setters.
     */
    String actId;
    String actName;
    String userLogo;
    String roleFlag;
    String checkId;
    String accNick;

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }

    public String getCheckId() {
        return checkId;
    }

    public void setCheckId(String checkId) {
        this.checkId = checkId;
    }

    public String getRoleFlag() {
        return roleFlag;
    }

    public void setRoleFlag(String roleFlag) {
        this.roleFlag = roleFlag;
    }

    public String getAccNick() {
        return accNick;
    }

    public void setAccNick(String accNick) {
        this.accNick = accNick;
    }
}
