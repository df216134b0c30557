// Stand-in for the Pgyer SDK (com.pgyersdk) update.javabean.AppBean: a newer build found by the update check.
package com.pgyersdk.update.javabean;

public class AppBean {

    private String downloadURL;

    public AppBean(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }
}
