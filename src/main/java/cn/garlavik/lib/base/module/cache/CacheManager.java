/*
 * Process-wide object cache that reads from an in-memory map first and falls back to a DiskCache
 * once init has supplied one. Writes always go to memory, and also to disk when a disk cache is
 * set. Every method is synchronized on the single instance.
 */
package cn.garlavik.lib.base.module.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局对象缓存：内存中一份，init之后同时写入磁盘，重启后从磁盘读回
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<String, Object> memory = new HashMap<>();

    private DiskCache diskCache;

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    public synchronized Object get(String key) {
        Object value = memory.get(key);
        // A value found on disk is copied into memory, so later reads skip deserialisation.
        if (value == null && diskCache != null) {
            value = diskCache.get(key);
            if (value != null) {
                memory.put(key, value);
            }
        }
        return value;
    }

    public synchronized void put(String key, Serializable value) {
        memory.put(key, value);
        // Before init, values live only in memory and are lost when the process ends.
        if (diskCache != null) {
            diskCache.put(key, value);
        }
    }
}
