/*
 * Holds one app-wide AppUtil instance and a set of static helpers. The instance carries the
 * status-name maps, the action strings, the server host and the timeout. getInstance builds that
 * instance on its first call, and the constructor fills both maps, so they are ready whenever the
 * instance is obtained. The server host is the host part of the "easylife.server" system property,
 * parsed as a URI, when that property is set; otherwise it is a fixed literal. copyFile relies on
 * closeQuietly to release its streams, and deleteFileOrDirectory hands directories to the
 * recursive deleteDirectory.
 */
package com.elvitor.easylife.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;

/**
 * 一些公共常量定义.
 */
public class AppUtil {
    private static AppUtil instance = null;
    public int mode = 1;
    /**
     * 订单状态名称的map集合，依据key从map集合获取订单状态名称
     */
    public HashMap<String, String> orderStatusNames = null;
    /**
     * 审核状态名称的map集合，依据key从map集合获取审核状态名称
     */
    public HashMap<String, String> auditStatusNames = null;
    /**
     * 服务器的host地址.
     */
    public String serverHost = System.getProperty("easylife.server") == null ? "203.0.113.10"
            : URI.create(System.getProperty("easylife.server")).getHost();
    /**
     * 连接服务器时的延时毫秒数.
     */
    public int timeoutMillis = 1000;
    /**
     * Context 实例.
     */
    private Context context = null;

    /**
     * 结束主界面activity的action.
     */
    public String finishMainAction = "expert.action.finishMain";
    /**
     * Action strings for showing each screen. Every display action has a matching hide action
     * below, and only doctor and patient also have a refresh action. Sender and receiver must use
     * the identical string.
     */
    public String displayWorkbenchAction = "expert.action.display_workbench";
    public String displayDoctorAction = "expert.action.display_doctor";
    public String refreshDoctorAction = "expert.action.refresh_doctor";
    public String displayPatientAction = "expert.action.display_patient";
    public String refreshPatientAction = "expert.action.refresh_patient";
    public String displayLiuyanAction = "expert.action.display_liuyan";
    public String displayMyinfoAction = "expert.action.display_myinfo";

    public String displayHuizhenAction = "expert.action.display_huizhen";
    public String displayZhuanzhenAction = "expert.action.display_zhuanzhen";
    public String displayJieduAction = "expert.action.display_jiedu";
    /**
     * 隐藏主界面activity的action.
     */
    public String hideWorkbenchAction = "expert.action.hide_workbench";
    public String hideDoctorAction = "expert.action.hide_doctor";
    public String hidePatientAction = "expert.action.hide_patient";
    public String hideLiuyanAction = "expert.action.hide_liuyan";
    public String hideMyinfoAction = "expert.action.hide_myinfo";
    public String hideHuizhenAction = "expert.action.hide_huizhen";
    public String hideZhuanzhenAction = "expert.action.hide_zhuanzhen";
    public String hideJieduAction = "expert.action.hide_jiedu";
    public String logoutAction = "expert.action.logout";

    /**
     * 构造方法，进行初始化.
     */
    private AppUtil() {
        // Several codes share one label: 10, 20, 30 and 31 map to the same text, and so do 40 and
        // 41. A label therefore cannot be mapped back to a single code, and get returns null for
        // any code not listed.
        orderStatusNames = new HashMap<String, String>();
        // 状态码对应的状态名称
        orderStatusNames.put("10", "代审核");
        orderStatusNames.put("20", "代审核");
        orderStatusNames.put("30", "代审核");
        orderStatusNames.put("31", "代审核");
        orderStatusNames.put("40", "待会诊");
        orderStatusNames.put("41", "待会诊");
        orderStatusNames.put("50", "待提交会诊意见");
        orderStatusNames.put("60", "待患者确认");
        orderStatusNames.put("70", "已完成");
        orderStatusNames.put("0", "订单取消");

        // Audit codes follow the same scheme: 10, 20 and 21 share one label, 30 to 60 share
        // another, and 0 marks a cancelled order.
        auditStatusNames = new HashMap<String, String>();
        // 状态码对应的状态名称
        auditStatusNames.put("10", "代审核");
        auditStatusNames.put("20", "代审核");
        auditStatusNames.put("21", "代审核");
        auditStatusNames.put("30", "已审核");
        auditStatusNames.put("40", "已审核");
        auditStatusNames.put("50", "已审核");
        auditStatusNames.put("60", "已审核");
        auditStatusNames.put("0", "订单取消");
    }

    public static AppUtil getInstance() {
        if (instance == null) {
            instance = new AppUtil();
        }
        return instance;
    }

    /**
     * 自定义方法将广播接收器取消注册
     *
     * @param context
     * @param receiver
     */
    public void unregisterReceiverSafely(Context context,
                                         BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException for a receiver that is not registered.
        // Swallowing it lets this be called twice, or before registration, without failing.
        try {
            context.unregisterReceiver(receiver);
        } catch (final IllegalArgumentException e) {
        }
    }

    /*
     * 判断网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager, a
        // null array or no connected entry all give false.
        NetworkInfo[] networks = cm.getAllNetworkInfo();

        if (networks != null) {
            for (int i = 0; i < networks.length; i++) {
                if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 复制文件
     *
     * @param source 源文件
     * @param dest   目标文件
     * @return 是否成功
     */
    public static boolean copyFile(File source, File dest) {
        boolean result = false;
        // Both files must already exist; a missing dest is not created, and the method returns
        // false without copying. The copy moves 1024-byte chunks and returns true only after the
        // final flush. Any IOException returns false, and the finally block still closes both
        // streams.
        if (source != null && source.exists()) {
            if (dest != null && dest.exists()) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = new FileInputStream(source);
                    os = new FileOutputStream(dest);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    result = true;
                } catch (IOException e) {
                    return result;
                } finally {
                    closeQuietly(is);
                    closeQuietly(os);
                }
            }
        }
        return result;
    }

    /**
     * 删除一个目录下的所有子目录和文件
     *
     * @param directory 目录
     * @throws IOException 读入出异常
     */
    public static void deleteDirectory(File directory) throws IOException {
        // listFiles returns null for something that is not a readable directory. Subdirectories
        // are emptied recursively before their own delete, because a non-empty directory cannot be
        // deleted. The first failure stops the walk, and the directory passed in is itself kept.
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + directory);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }

    /**
     * 删除文件文件夹
     *
     * @param file 文件
     * @throws IOException 读入出异常
     */
    public static void deleteFileOrDirectory(File file) throws IOException {
        if (file == null) {
            throw new IOException("file is null");
        }
        // A directory is only emptied through deleteDirectory and the method returns here, so the
        // directory entry remains. A plain file is deleted, and a failed delete throws.
        if (file.isDirectory()) {
            deleteDirectory(file);
            return;
        }
        if (!file.delete()) {
            throw new IOException("failed to delete file: " + file.getPath());
        }
    }

    /**
     * 关闭流
     *
     * @param stream 流
     */
    public static void closeQuietly(Closeable stream) {
        // Null is ignored. A failing close prints its stack trace and is not rethrown, so a call
        // from a finally block does not throw.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last accepted click. It starts at 0, so the first call is never counted as fast.
     */
    private static long lastClickTime;

    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A click is fast when it comes less than 1000 ms after the last accepted one, and fast
        // clicks do not move lastClickTime. Example: accepted at 0, a click at 500 is fast, and a
        // click at 1200 is accepted and becomes the new base. A zero or negative gap is accepted.
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static void clearProxySettings() {
        // Sets all four HTTP and HTTPS proxy properties to empty strings rather than removing
        // them.
        System.setProperty("http.proxyHost", "");
        System.setProperty("http.proxyPort", "");
        System.setProperty("https.proxyHost", "");
        System.setProperty("https.proxyPort", "");
    }

    /**
     * 网页在本页面内打开链接，进度条随加载前进，加载完隐藏
     */
    public static void bindWebProgress(WebView webView, final ProgressBar progressBar) {
        // The maximum of 100 matches the range of newProgress; when newProgress reaches 100 the
        // bar is set to GONE.
        progressBar.setMax(100);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

}
