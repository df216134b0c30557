package com.elvitor.easylife.activity.voice;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音文件读写工具
 */
public class AudioFileUtil {

    private static final String AUDIO_DIR = "AudioRecorderNew";

    /**
     * Reads the whole stream and closes it. Returns null when reading fails.
     */
    public static byte[] readStream(FileInputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reads in chunks of up to 4096 bytes until read returns -1 at end of stream.
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // null tells a failed read apart from an empty file, which gives a zero-length array.
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps a copy of a recording (raw 16 kHz PCM) on external storage, in the
     * "AudioRecorderNew" folder, named by the current time. Nothing is written when the data is
     * null or the storage is not mounted.
     */
    public static void saveAudioBytes(byte[] audioBytes) {
        if (audioBytes == null
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), AUDIO_DIR);
        // If the folder cannot be created, nothing is written.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Names have one-second resolution. A second save within the same second reuses the name
        // and overwrites the first file.
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".raw";
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(new File(dir, fileName));
            outputStream.write(audioBytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
