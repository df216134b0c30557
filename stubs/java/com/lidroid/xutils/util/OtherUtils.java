// Stand-in for xUtils 2 (com.lidroid.xutils) util.OtherUtils: free bytes on the volume of a directory.
package com.lidroid.xutils.util;

import android.os.StatFs;

import java.io.File;

public class OtherUtils {

    private OtherUtils() {
    }

    /** Free bytes, or -1 when the path cannot be read (as xUtils does). */
    public static long getAvailableSpace(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (Throwable e) {
            return -1;
        }
    }
}
