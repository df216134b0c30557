// Stand-in for Baidu mobile statistics (com.baidu.mobstat) StatService: sends nothing, only records the
// calls (recorded() gives them, oldest first).
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {

    private static final List<String> RECORDED = new ArrayList<String>();

    private StatService() {
    }

    public static synchronized void onEvent(Context context, String eventId, String label, int acc) {
        RECORDED.add("onEvent " + eventId + " " + label + " " + acc);
    }

    public static synchronized void autoTrace(Context context) {
        RECORDED.add("autoTrace");
    }

    public static synchronized List<String> recorded() {
        return new ArrayList<String>(RECORDED);
    }
}
