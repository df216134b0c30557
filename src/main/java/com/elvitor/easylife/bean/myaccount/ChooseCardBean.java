/*
 * Pairs one MyCardBean with a public selection flag, which defaults to false.
 */
package com.elvitor.easylife.bean.myaccount;

import java.io.Serializable;

public class ChooseCardBean implements Serializable {
    public boolean isChoose;
    public MyCardBean cardBean;
}
