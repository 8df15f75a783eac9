/*
 * Keeps one process-wide static map from engine config to GTP client, so lookups depend on IConfig
 * equals and hashCode and return null when nothing was put.
 */
package cn.garlavik.aq.core.engine;

import cn.garlavik.lib.gtp.GtpEngine;

import java.util.HashMap;
import java.util.Map;

public class AQEngineLauncher {

    private static Map<IConfig, GtpEngine> clients = new HashMap<>();

    public static GtpEngine getClient(IConfig config) {
        return clients.get(config);
    }

    public static void putClient(IConfig config, GtpEngine client) {
        clients.put(config, client);
    }

    public static void removeClient(IConfig config) {
        clients.remove(config);
    }
}
