// Stand-in for xUtils 2 (com.lidroid.xutils) BitmapDisplayConfig: the display settings handed to
// BitmapLoadCallBack.onLoadCompleted (this stand-in has no settings to hold).
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
