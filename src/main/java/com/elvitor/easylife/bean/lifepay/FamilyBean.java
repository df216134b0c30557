/*
 * Serializable wrapper around a single list of FamilyInfoBean entries, exposed through getfList
 * and setfList without copying.
 */
package com.elvitor.easylife.bean.lifepay;

import java.io.Serializable;
import java.util.List;

public class FamilyBean implements Serializable {

    /**
     * Null until setfList is called.
     */
    private List<FamilyInfoBean> fList;

    public List<FamilyInfoBean> getfList() {
        return fList;
    }

    public void setfList(List<FamilyInfoBean> fList) {
        this.fList = fList;
    }

}
