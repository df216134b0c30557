/*
 * Handles taps on a voice-message bubble in the chat list. When the audio is already cached under
 * the message's file name, it plays or stops it through the chat activity's shared playingIcon,
 * isPlayingAudio, mediaPlayer and timer, so a new clip replaces the one in progress. Otherwise it
 * swaps the bubble for a progress bar and starts a download whose VoiceDownloadCallback makes the
 * same playback choice once the file arrives. The fields are package-private so that callback can
 * read them.
 */
package com.elvitor.easylife.activity.im;

import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elvitor.easylife.R;
import com.elvitor.easylife.model.ImageCache;
import com.elvitor.easylife.model.MyChatInfo;
import com.elvitor.easylife.util.AsyncHttpRequest;

class VoiceMessageClickListener implements OnClickListener {

    /**
     * Each listener is bound to one message row; these references are set once and shared with
     * VoiceDownloadCallback.
     */
    final MyChatInfo info;
    final ProgressBar progressBar;
    final LinearLayout layout;
    final ImageView imageView;
    final MessageAdapter adapter;

    VoiceMessageClickListener(MessageAdapter adapter, MyChatInfo info, ProgressBar progressBar, LinearLayout layout, ImageView voiceImageView) {
        this.adapter = adapter;
        this.info = info;
        this.progressBar = progressBar;
        this.layout = layout;
        this.imageView = voiceImageView;
    }

    @Override
    public void onClick(View v) {
        // Play the cached voice file, or download it first
        if (ImageCache.getInstance(adapter.chatActivity).exists(info.getMessage().substring(info.getMessage().lastIndexOf("/") + 1))) {
            // Hide any spinner left from an earlier download so the bubble is shown.
            progressBar.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            // The file name is the text after the last "/" of the message, the same key checked by
            // exists above and used by the download callback.
            Uri fileUri = Uri.fromFile(ImageCache.getInstance(adapter.chatActivity).getFile(info.getMessage().substring(info.getMessage().lastIndexOf("/") + 1)));
            // Tapping a different bubble, or tapping when no icon has played yet, starts this
            // clip.
            if (adapter.chatActivity.playingIcon == null || adapter.chatActivity.playingIcon != imageView) {
                if (!adapter.chatActivity.isPlayingAudio) {
                    adapter.chatActivity.playVoice(imageView, info, fileUri);
                } else {
                    // Clear the flag, stop the player and cancel its timer first, so the old clip
                    // ends before playVoice starts this one.
                    adapter.chatActivity.isPlayingAudio = false;
                    adapter.chatActivity.mediaPlayer.stop();
                    adapter.chatActivity.timer.cancel();

                    if (adapter.chatActivity.playingIcon.getTag().equals("left")) {
                        adapter.chatActivity.playingIcon.setBackgroundResource(R.drawable.icon_chat_left_record3);
                    } else if (adapter.chatActivity.playingIcon.getTag().equals("right")) {
                        adapter.chatActivity.playingIcon.setBackgroundResource(R.drawable.icon_chat_right_record3);
                    }

                    adapter.chatActivity.playVoice(imageView, info, fileUri);
                }
            } else {
                // Same bubble tapped again: it plays if idle, or stops and shows its idle
                // drawable, picked by chat direction, if playing.
                if (!adapter.chatActivity.isPlayingAudio) {
                    adapter.chatActivity.playVoice(imageView, info, fileUri);
                } else {
                    adapter.chatActivity.isPlayingAudio = false;
                    adapter.chatActivity.mediaPlayer.stop();
                    adapter.chatActivity.timer.cancel();
                    if (info.getChatDirection().equals("left")) {
                        imageView.setBackgroundResource(R.drawable.icon_chat_left_record3);
                    } else if (info.getChatDirection().equals("right")) {
                        imageView.setBackgroundResource(R.drawable.icon_chat_right_record3);
                    }
                }
            }
        } else {
            // Loading state stays until VoiceDownloadCallback reverses it, on success or failure.
            progressBar.setVisibility(View.VISIBLE);
            layout.setVisibility(View.GONE);
            String downloadPath = ImageCache.getInstance(adapter.chatActivity).getSavePath();
            // The cache save directory and file name are joined directly, with no separator added
            // here.
            String savePath = downloadPath + info.getMessage().substring(info.getMessage().lastIndexOf("/") + 1);
            // Passing this listener lets the callback reuse its views and message after the
            // download.
            new AsyncHttpRequest(adapter.chatActivity).download(info.getMessage(), "filePath#,#" + savePath, new VoiceDownloadCallback(this));
        }
    }
}
