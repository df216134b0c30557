/*
 * Hands out one process-wide Volley ImageLoader backed by an in-memory LRU bitmap cache keyed by
 * URL. The loader is built on the first call with the queue passed at that time. Later calls
 * return that same loader whatever queue they pass, until release() clears it.
 */
package com.elvitor.easylife.util.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public class ImageLoaderProvider {

    private static ImageLoader cache;

    public static ImageLoader getImageLoader(RequestQueue queue) {
        if (cache == null) {
            // The cache budget is a quarter of the maximum heap in bytes; a 64 MB heap allows 16
            // MB of bitmaps.
            cache = new ImageLoader(queue, new ImageLoader.ImageCache() {
                // 将缓存空间设置为最大可用内存的四分之一
                private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
                        (int) Runtime.getRuntime().maxMemory() / 4) {
                    // Bitmaps evicted for space are recycled at once, so a bitmap handed out
                    // earlier must not be drawn after the cache drops it. Removals caused by
                    // replacement have evicted false and are not recycled.
                    @Override
                    protected void entryRemoved(boolean evicted, String key,
                                                Bitmap oldValue, Bitmap newValue) {
                        super.entryRemoved(evicted, key, oldValue, newValue);
                        if (evicted) {
                            // 可以弄一个软引用,保存Bitmap.也可以考虑将图片保存在本地SD卡上
                            oldValue.recycle();// 总之肯定要回收了
                        }
                    }

                    // Counts bytes to match the byte budget: a 100×100 ARGB_8888 bitmap has
                    // 400-byte rows and counts 40,000.
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getRowBytes() * value.getHeight();
                    }
                };

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    memoryCache.put(url, bitmap);
                }

                @Override
                public Bitmap getBitmap(String url) {
                    return memoryCache.get(url);
                }
            });
        }
        return cache;
    }

    /**
     * Only drops the static reference; the next getImageLoader call builds a new loader with an
     * empty cache.
     */
    public static void release(){
        cache = null;
    }
}
