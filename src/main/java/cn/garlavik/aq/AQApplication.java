package cn.garlavik.aq;

import cn.garlavik.lib.base.BaseApplication;

/**
 * 应用入口：全局实例见BaseApplication.instance
 */
public class AQApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
