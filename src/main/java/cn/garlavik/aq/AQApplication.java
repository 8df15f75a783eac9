/*
 * Sets the app up at process start: after the base class's own setup, it gives the shared
 * CacheManager a disk cache, so any screen can use it from the start.
 */
package cn.garlavik.aq;

import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.module.cache.DiskCache;

import java.io.File;

/**
 * 应用入口：全局实例见BaseApplication.instance；启动时初始化磁盘缓存，页面创建前即可读写
 */
public class AQApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化缓存
        CacheManager.getInstance().init(new DiskCache(this,
                new File(StoragePaths.getDirectory(12)), 256 * 1024 * 1024));
    }
}
