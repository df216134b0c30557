// Stand-in for the Baidu map SDK (com.baidu.mapapi) SDKInitializer: records that the SDK was initialised.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static boolean initialized;

    private SDKInitializer() {
    }

    /**
     * Only sets a flag and checks no API key, unlike the real SDK.
     */
    public static synchronized void initialize(Context context) {
        initialized = true;
    }
}
