/*
 * Keeps objects in a disk-backed LRU cache inside the app's private storage, shared through one
 * lazily created instance. Each value is wrapped in a CacheEntry that holds the object, its
 * creation time and a lifetime. The wrapper is written with Java serialization as the single value
 * of a cache entry. Reads deserialize the wrapper and return the object while it is younger than
 * its lifetime, removing it once it has expired. Every read and write first calls ensureCache2, so
 * they throw once close or delete has released the cache; getInstance then builds a new instance.
 */
package com.elvitor.easylife.util;

import android.content.Context;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lidroid.xutils.util.OtherUtils;
import com.elvitor.easylife.model.LoginModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * <b>ClassName:</b> CacheManager<br/>
 * <b>Function: </b> 缓存管理类   <br/>
 *      
 */
public final class CacheManager {

    /**
     * Held for the life of the process; reads and writes through it are serialized on the
     * instance's monitor.
     */
    private static CacheManager instance;
    
    /**
     * Upper bound of 50 MiB (52,428,800 bytes); initCache lowers it to the free space when less is
     * available.
     */
    private static final int MAX_DISK_SIZE = 50 * 1024 * 1024;
    /**
     * Subdirectory name placed under the private directory from getCacheDirPath.
     */
    private static final String CACHE_DIR = "bsCache";
    /**
     * Passed to Context.getDir; 0 equals Context.MODE_PRIVATE, so the directory is private to the
     * app.
     */
    private static final int PRIVATE_MODE = 0;

    /**
     * Its keys must match [a-z0-9_-]{1,64}, so the app's keys ("IS_BIND_UNION", "PRE_LOGIN_MODEL") go in lower case.
     */
    private DiskLruCache diskCache;

    /**
     * 
     * Description: 初始化
     * @param context   上下文
     */
    private void initCache(Context context) {
        // Opens only when there is no usable cache, so a second call on an open cache does
        // nothing.
        if (diskCache == null || diskCache.isClosed()) {
            File cachePath = new File(getCacheDirPath(context, CACHE_DIR));
            // Free bytes on the volume holding the cache path, as reported by xUtils; values of
            // zero or less are treated as unknown.
            long diskAvailable =  OtherUtils.getAvailableSpace(cachePath);
            long maxSize;
            // Takes the smaller of free space and the 50 MiB cap: with 20 MiB free the limit is 20
            // MiB, and with 0 reported or more than 50 MiB free it is 50 MiB.
            if (diskAvailable > 0L && MAX_DISK_SIZE > diskAvailable) {
                maxSize = diskAvailable;
            } else {
                maxSize= MAX_DISK_SIZE;
            }
            try {
                // App version 1 and one value per entry, so every read and write uses stream index
                // 0; DiskLruCache evicts least recently used entries once the total passes
                // maxSize.
                diskCache = DiskLruCache.open(cachePath, 1, 1, maxSize);
            } catch (Exception e) {
                diskCache = null;
                e.printStackTrace();
                // Rethrown unchecked, so the constructor and getInstance fail and the singleton
                // stays unset; a later getInstance call tries to open again.
                throw new RuntimeException("CacheManager init open fail," + e);
            }
        }
    }
    
    /**
     * 内部使用的构造器
     * 
     * @param context
     *            application context
     */
    private CacheManager(Context context) {
        initCache(context);
    }

    /**
     * 获取CacheManager实例
     * 
     * @param context
     * @return
     */
    public static synchronized CacheManager getInstance(Context context) {
        // Only the first call's Context is used; later calls return the same object whatever
        // Context they pass.
        if (instance == null) {
            if (instance == null) {
                instance = new CacheManager(context);
            }
        }
        return instance;
    }
    
    /**
     * Guard run at the start of each read and write; it throws IllegalStateException when the
     * field is null or the cache is closed, instead of failing later on a null field.
     */
    private void ensureCache2() {
        if (diskCache == null || diskCache.isClosed()) {
            if (diskCache == null) {
                throw new IllegalStateException("CacheManager ensureCache()  mCache is null ");
            } else if (diskCache.isClosed()) {
                throw new IllegalStateException("CacheManager ensureCache()  mCache is closed ");
            }
        }
    }
    /**
     * 
     * Description: 获取cache dir
     * @param context
     * @param dir
     * @return
     */
    private static String getCacheDirPath(Context context, String dir) {
        // The cache lives in the bsCache subfolder of the directory that Context.getDir returns,
        // creating that directory if needed.
        String cacheDir = context.getDir("easyCache", PRIVATE_MODE).getPath();
        cacheDir = cacheDir + File.separator + dir;
        return cacheDir;
    }
    
    /**
     * 缓存表单对象
     * 
     * @param key
     *            键值
     * @param entry
     *            存储的实体
     */
    public synchronized <T extends Serializable> boolean put(String key, T entry) {
        // Stores without expiry: -1 makes the read check ce.expires <= 0 pass for as long as the
        // entry exists.
        return putWithExpiry(key, entry, -1);
    }
    
    /**
     * 缓存表单对象
     * 
     * @param key
     *            键值
     * @param entry
     *            存储的实体
     */
    public synchronized boolean putSerializable(String key, Serializable entry) {
        // Same as put but for an untyped Serializable; the value lands in
        // CacheEntry.serializableValue, so it is read back with getSerializable or
        // getSerializableAs.
        return putWithExpiry(key, entry, -1);
    }
    
    public synchronized boolean putObject(String key, Object entry) {
        // Stores into CacheEntry.value, which only getObject reads; the object still has to be
        // serializable at run time or the write fails and false is returned.
        return putObjectWithExpiry(key, entry, -1);
    }
    
    /**
     * 缓存表单对象
     * 
     * @param key
     *            键值
     * @param entry
     *            存储的实体
     * @param expirationInMillis
     *            缓存时间，毫秒为单位
     */
    public synchronized boolean putSerializableWithExpiry(String key, Serializable entry, long expirationInMillis) {
        ensureCache2();
        boolean result = true;
        ObjectOutputStream oos = null;
        DiskLruCache.Editor editor = null;
        try {
            // The key is lower-cased here and in every other lookup, so "Key" and "key" name the
            // same entry.
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            // A new key is edited directly and an existing one through its snapshot; DiskLruCache
            // returns null for either when another edit is open or the entry changed, which
            // surfaces as an exception and a false result.
            editor = (null == snapshot) ? diskCache.edit(key.toLowerCase(Locale.US)) : snapshot.edit();
            if (null != snapshot) {
                // Closed after getting the editor because the snapshot holds open input streams on
                // the entry's file.
                snapshot.close();
            }
            OutputStream os = editor.newOutputStream(0);
            oos = new ObjectOutputStream(os);
            oos.writeObject(createEntry(entry, expirationInMillis));
            // If serialization throws before this, the edit is aborted in finally and the
            // method returns false.
            editor.commit();
        } catch (IOException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        } finally {
            IoUtils.close(oos);
            // Only a failed write with an editor in hand is aborted, releasing the key for later
            // edits; a successful commit leaves nothing to abort.
            if (!result && null != editor) {
                try {
                    editor.abort();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }
    
    /**
     * 缓存表单对象
     * 
     * @param key
     *            键值
     * @param entry
     *            存储的实体
     * @param expirationInMillis
     *            缓存时间，毫秒为单位
     */
    public synchronized <T extends Serializable> boolean putWithExpiry(String key, T entry, long expirationInMillis) {
        // Same write sequence as putSerializableWithExpiry, wrapping the value with createEntry;
        // an expirationInMillis of 60000 keeps the entry readable for one minute after this call.
        ensureCache2();
        boolean result = true;
        ObjectOutputStream oos = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            DiskLruCache.Editor editor = (null == snapshot) ? diskCache.edit(key.toLowerCase(Locale.US)) : snapshot.edit();
            if (null != snapshot) {
                snapshot.close();
            }
            OutputStream os = editor.newOutputStream(0);
            oos = new ObjectOutputStream(os);
            oos.writeObject(createEntry(entry, expirationInMillis));
            editor.commit();
        } catch (IOException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        } finally {
            IoUtils.close(oos);
        }
        return result;
    }
    /**
     * Variant for any Object: createObjectEntry puts it in CacheEntry.value, which only getObject
     * reads back.
     */
    public synchronized boolean putObjectWithExpiry(String key, Object entry, long expirationInMillis) {
        ensureCache2();
        boolean result = true;
        ObjectOutputStream oos = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            DiskLruCache.Editor editor = (null == snapshot) ? diskCache.edit(key.toLowerCase(Locale.US)) : snapshot.edit();
            if (null != snapshot) {
                snapshot.close();
            }
            OutputStream os = editor.newOutputStream(0);
            oos = new ObjectOutputStream(os);
            oos.writeObject(createObjectEntry(entry, expirationInMillis));
            editor.commit();
        } catch (IOException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        } finally {
            IoUtils.close(oos);
        }
        return result;
    }
    /**
     * 获取缓存
     * 
     * @param key
     *            键值
     * 
     * @param clazz
     *            要返回的类型
     * @return 缓存获取的表单对象，没有数据或者已过期时返回null
     */
    public synchronized <T extends Serializable> T getSerializableAs(String key, Class<T> clazz) {
        ensureCache2();
        // Stays null for a missing key, an expired entry or any read or deserialization error,
        // which the empty catch below swallows.
        T value = null;
        ObjectInputStream ois = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            if (null != snapshot) {
                InputStream is = snapshot.getInputStream(0);
                ois = new ObjectInputStream(is);
                CacheEntry ce = (CacheEntry) ois.readObject();
                // Zero or negative lifetimes never expire; otherwise age is compared with the
                // lifetime. Example: stored with 60000 ms and read after 30000 ms, 30000 < 60000
                // returns the value; read after 90000 ms, the entry is removed and null returned.
                if (ce.expires <= 0 || DateUtils.millisSince(ce.createdTime) < ce.expires) {
                    // Unchecked cast: a stored value of another type is not caught here but throws
                    // ClassCastException where the caller assigns the result.
                    value = (T)ce.serializableValue;
                }
                else {
                    diskCache.remove(key.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
        } finally {
            IoUtils.close(ois);
        }
        return value;
    }
    
    /**
     * 获取缓存,支持非Serializable接口
     * 
     * @param key
     *            键值
     * @return 缓存获取的对象，没有数据或者已过期时返回null
     */
    public synchronized Object getObject(String key) {
        ensureCache2();
        Object value = null;
        ObjectInputStream ois = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            if (null != snapshot) {
                InputStream is = snapshot.getInputStream(0);
                ois = new ObjectInputStream(is);
                CacheEntry ce = (CacheEntry) ois.readObject();
                if (ce.expires <= 0 || DateUtils.millisSince(ce.createdTime) < ce.expires) {
                    // Entries written by put or putWithExpiry leave CacheEntry.value unset, so for
                    // them this yields null even when the entry is live.
                    value =  ce.value;
                }
                else {
                    diskCache.remove(key.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
        } finally {
            IoUtils.close(ois);
        }
        return value;
    }

    /**
     * 获取缓存
     *
     * @param key
     *            键值
     * @return 缓存内容，当没有内容或者内容过期则返回null
     */
    public synchronized Serializable getSerializable(String key) {
        ensureCache2();
        Serializable value = null;
        ObjectInputStream ois = null;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key.toLowerCase(Locale.US));
            if (null != snapshot) {
                InputStream is = snapshot.getInputStream(0);
                ois = new ObjectInputStream(is);
                CacheEntry ce = (CacheEntry) ois.readObject();
                if (ce.expires <= 0 || DateUtils.millisSince(ce.createdTime) < ce.expires) {
                    // Reads only serializableValue, so entries stored by putObject come back as
                    // null here.
                    value = ce.serializableValue;
                }
                else {
                    diskCache.remove(key.toLowerCase(Locale.US));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(ois);
        }


        //没有登录记录时返回一个空的LoginModel
        if (value == null) {
            // Compared with the key as passed, before lower-casing, so only the exact spelling
            // "PRE_LOGIN_MODEL" gets an empty LoginModel instead of null; any other missing key
            // still returns null.
            if (key.equals("PRE_LOGIN_MODEL")) {
                value = new LoginModel();
            }
        }

        return value;
    }

    
    /**
     * 移除缓存
     * 
     * @param key
     *            键值
     * @return 是否成功移除
     */
    public synchronized boolean remove(String key) {
        ensureCache2();
        boolean result = true;
        try {
            // DiskLruCache.remove reports a missing key by returning false, which is ignored here,
            // so removing an absent key still returns true; only an IOException gives false.
            diskCache.remove(key.toLowerCase(Locale.US));
        } catch (IOException e) {
            result = false;
        }
        return result;
    }
    
    /**
     * 总缓存大小
     * 
     * @return
     */
    public long size() {
        ensureCache2();
        // Total bytes currently stored across entries, as tracked by DiskLruCache; this method is
        // not synchronized.
        return diskCache.size();
    }

    /**
     * 删除所有缓存
     */
    public void delete() {
        synchronized (this) {
            // Does nothing when the cache is already null or closed, leaving the singleton as it
            // is.
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    // After delete the field is null, so later reads and writes on this instance
                    // throw; the next getInstance call opens a fresh cache.
                    diskCache.delete();
                } catch (Throwable e) {
                }
                // Both fields are cleared even when delete threw, since its exception is
                // swallowed.
                diskCache = null;
                instance = null;
            }
        }
    }

    /**
     * 写入磁盘
     */
    public void flush() {
        synchronized (this) {
            if (diskCache != null) {
                try {
                    // Writes pending journal changes to disk; any failure is swallowed, and a null
                    // cache is skipped.
                    diskCache.flush();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * 会刷，关闭
     */
    public void close() {
        synchronized (this) {
            if (diskCache != null) {
                try {
                    // A cache closed elsewhere keeps both fields set, and if close throws they
                    // stay set as well.
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                        // Clearing the singleton lets the next getInstance call open a fresh
                        // cache; delete() does the same.
                        instance = null;
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * 创建缓存实体
     * 
     * @param value
     * @param expirationInMillis
     * @return
     */
    private static CacheEntry createEntry(Serializable value, long expirationInMillis) {
        // Stamps the current time as createdTime; later age checks measure from this moment.
        CacheEntry entry = new CacheEntry();
        entry.serializableValue = value;
        entry.createdTime = new Date();
        entry.expires = expirationInMillis;
        return entry;
    }
    /**
     * Same as createEntry, but fills value instead of serializableValue.
     */
    private static CacheEntry createObjectEntry(Object value, long expirationInMillis) {
        CacheEntry entry = new CacheEntry();
        entry.value = value;
        entry.createdTime = new Date();
        entry.expires = expirationInMillis;
        return entry;
    }
    /**
     * Wrapper written to each entry: exactly one of serializableValue and value is filled,
     * depending on which create method built it, and each reader picks its own field.
     */
    private static class CacheEntry implements Serializable{
        /**
         * Fixed so entries already on disk stay deserializable across compatible changes to this
         * class; a mismatch makes reads fail and return null.
         */
        private static final long serialVersionUID = 5149284229739114237L;
        /**
         * value需要序列化的对象
         */
        Serializable serializableValue;
        /**
         * Declared as Object, so Java serialization still needs the runtime value to be
         * Serializable, or writeObject throws.
         */
        Object value;
        /**
         * entry保存时间
         */
        Date createdTime;
        /**
         * 过期时间，默认为-1， 表示永久不过期
         */
        long expires;
    }
}
