/*
 * Closes a Closeable when it is non-null and discards any exception thrown by close.
 */
package com.elvitor.easylife.util;

import java.io.Closeable;

public class IoUtils {

    /**
     * 关闭流资源，忽略异常
     * @param closeable
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

}
