// Stand-in for the Umeng push SDK (com.umeng.message) IUmengCallback: the answer of PushAgent.enable/disable.
package com.umeng.message;

public interface IUmengCallback {
    void onSuccess();

    void onFailure(String s, String s1);
}
