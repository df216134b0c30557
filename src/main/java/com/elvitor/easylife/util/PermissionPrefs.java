/*
 * Keeps boolean flags in the private "permission" preferences file through one lazily created
 * instance. The constructor fills the static prefs and editor, so AppConstant.getAppContext() must
 * return a context before the first getInstance. putBoolean commits synchronously, and getBoolean
 * gives false for an unknown key.
 */
package com.elvitor.easylife.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitor.easylife.constant.AppConstant;

public class PermissionPrefs {

    private static SharedPreferences prefs;

    private static SharedPreferences.Editor editor;

    private static PermissionPrefs instance;

    private PermissionPrefs(){
        prefs = AppConstant.getAppContext().getSharedPreferences("permission", Context.MODE_PRIVATE) ;
        editor = prefs.edit();
    }

    public static PermissionPrefs getInstance(){
        if (instance == null){
            synchronized (PermissionPrefs.class){
                if (instance == null){
                    instance = new PermissionPrefs();
                }
            }
        }
        return instance;
    }
    private  final String FLAG_KEY = "flag";

    public void putBoolean(String key,boolean flag) {
        editor.putBoolean(key,flag);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key,false );
    }
}
