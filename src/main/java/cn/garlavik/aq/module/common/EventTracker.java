/*
 * Sends analytics events through MobclickAgent, adding the device country and the app channel to
 * every event as properties. The click, page-view and error helpers all pass through trackEvent or
 * trackEventWithProps, so those two methods are where the shared properties get attached.
 */
package cn.garlavik.aq.module.common;

import android.content.Context;

import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DeviceInfo;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {

    /**
     * The error message becomes the event name, and the code is sent as a string property; for
     * example, code 404 is sent as ErrorCode "404".
     */
    public static void trackErrorEvent(Context context, String errorMsg, int errorCode) {
        Map<String, String> map = new HashMap<>();
        map.put("ErrorCode", String.valueOf(errorCode));
        trackEventWithProps(context, errorMsg, map);
    }

    public static void trackClick(Context context, String clickType) {
        trackEvent(context, clickType);
    }

    public static void trackPageView(Context context, String pageName) {
        trackEvent(context, pageName);
    }

    public static void trackEvent(Context context, String eventName) {
        Map<String, String> map = new HashMap<>();
        map.put("Country", DeviceInfo.getCountry());
        map.put("Channel", AppInfo.getChannel(context));
        MobclickAgent.onEvent(context, eventName, map);
    }

    /**
     * Writes Country and Channel into the caller's map, so the map must be mutable, and any
     * entries it already has under those keys are overwritten.
     */
    public static void trackEventWithProps(Context context, String eventName, Map<String, String> map) {
        map.put("Country", DeviceInfo.getCountry());
        map.put("Channel", AppInfo.getChannel(context));
        MobclickAgent.onEvent(context, eventName, map);
    }

}
