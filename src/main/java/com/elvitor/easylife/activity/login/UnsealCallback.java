/*
 * Forwards the server reply for an envelope request to handleRedEnvelopeResult, together with the
 * dialog and image held by the listener that sent the request.
 */
package com.elvitor.easylife.activity.login;

import com.elvitor.easylife.util.UnionHttpConnection;

class UnsealCallback implements UnionHttpConnection.CallbackListener {

    final UnsealClickListener clickListener;

    UnsealCallback(UnsealClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void callBack(String result) {
        clickListener.baseActivity.handleRedEnvelopeResult(result, clickListener.redenvDialog, clickListener.imgUnseamRedenv);
    }
}
