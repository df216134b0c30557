// Stand-in for the Umeng push SDK (com.umeng.message) UTrack: holds ICallBack, the answer of
// PushAgent.addExclusiveAlias.
package com.umeng.message;

public class UTrack {

    private UTrack() {
    }

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
