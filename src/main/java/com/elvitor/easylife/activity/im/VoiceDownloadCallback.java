/*
 * Finishes a tap on a voice message once its audio download ends. It restores the bubble view,
 * then either plays or stops the clip through the chat activity's shared playback fields, or
 * deletes the cached file when the download did not succeed. Every view and message value comes
 * from the VoiceMessageClickListener that created it, so its success branch mirrors that
 * listener's cached-file branch.
 */
package com.elvitor.easylife.activity.im;

import android.net.Uri;
import android.view.View;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.util.AsyncHttpRequest;

import java.io.File;

class VoiceDownloadCallback implements AsyncHttpRequest.ResultCallback {

    /**
     * Source of the progress bar, bubble layout, icon, message and adapter; the callback keeps no
     * state of its own.
     */
    private final VoiceMessageClickListener listener;

    VoiceDownloadCallback(VoiceMessageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void callBack(String result) {
        // Undo the loading state the listener set before starting the download, whether or not it
        // succeeded.
        listener.progressBar.setVisibility(View.GONE);
        listener.layout.setVisibility(View.VISIBLE);
        // The cache name is the message text after its last "/", e.g. "voice/abc.amr" gives
        // "abc.amr"; with no "/", lastIndexOf returns -1 and the whole message is used.
        File file = ImageCache.getInstance(listener.adapter.chatActivity).getFile(listener.info.getMessage()
                .substring(listener.info.getMessage().lastIndexOf("/") + 1));
        Uri fileUri = Uri.fromFile(file);

        // A "success" result with a zero-length file goes to the delete branch, so an empty file
        // is never handed to playVoice.
        if (result.equals("success") && file.length() > 0) {
            // Another bubble, or none, holds the player: start this clip, first stopping any clip
            // in progress.
            if (listener.adapter.chatActivity.playingIcon == null || listener.adapter.chatActivity.playingIcon != listener.imageView) {
                if (!listener.adapter.chatActivity.isPlayingAudio) {
                    listener.adapter.chatActivity.playVoice(listener.imageView, listener.info, fileUri);
                } else {
                    listener.adapter.chatActivity.isPlayingAudio = false;
                    listener.adapter.chatActivity.mediaPlayer.stop();
                    listener.adapter.chatActivity.timer.cancel();

                    // Reset the previously playing icon to its idle drawable, chosen by the "left"
                    // or "right" tag it carries.
                    if (listener.adapter.chatActivity.playingIcon.getTag().equals("left")) {
                        listener.adapter.chatActivity.playingIcon.setBackgroundResource(R.drawable.icon_chat_left_record3);
                    } else if (listener.adapter.chatActivity.playingIcon.getTag().equals("right")) {
                        listener.adapter.chatActivity.playingIcon.setBackgroundResource(R.drawable.icon_chat_right_record3);
                    }

                    listener.adapter.chatActivity.playVoice(listener.imageView, listener.info, fileUri);
                }
            } else {
                // This bubble already owns the player: a tap while playing stops it, otherwise the
                // clip plays again.
                if (!listener.adapter.chatActivity.isPlayingAudio) {
                    listener.adapter.chatActivity.playVoice(listener.imageView, listener.info, fileUri);
                } else {
                    listener.adapter.chatActivity.isPlayingAudio = false;
                    listener.adapter.chatActivity.mediaPlayer.stop();
                    listener.adapter.chatActivity.timer.cancel();
                    if (listener.info.getChatDirection().equals("left")) {
                        listener.imageView.setBackgroundResource(R.drawable.icon_chat_left_record3);
                    } else if (listener.info.getChatDirection().equals("right")) {
                        listener.imageView.setBackgroundResource(R.drawable.icon_chat_right_record3);
                    }
                }
            }

        } else {
            // Remove the file stored under that name so a failed or empty download is not played
            // from the cache.
            File errFile = ImageCache.getInstance(listener.adapter.chatActivity).getFile(listener.info.getMessage()
                    .substring(listener.info.getMessage().lastIndexOf("/") + 1));
            errFile.delete();
        }
    }
}
