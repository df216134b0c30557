/*
 * Starts the HTTP upload of the image at the stanza listener's file path to the IM upload URL, and
 * routes the reply to an ImageUploadCallback.
 */
package com.elvitor.easylife.activity.im;

class ImageUploadRunnable implements Runnable {
    final com.elvitor.easylife.activity.im.ImageUploadStanzaListener imageUploadStanzaListener;

    ImageUploadRunnable(com.elvitor.easylife.activity.im.ImageUploadStanzaListener imageUploadStanzaListener) {
        this.imageUploadStanzaListener = imageUploadStanzaListener;
    }

    @Override
    public void run() {
        // Runs on the handler's thread, where ImageUploadStanzaListener posts it.
        new com.elvitor.easylife.util.AsyncHttpRequest(imageUploadStanzaListener.messageAdapter.chatActivity)
                .upload(com.elvitor.easylife.model.ServerUrls.getInstance().imUploadUrl(), imageUploadStanzaListener.filePath, new ImageUploadCallback(this));
    }
}
