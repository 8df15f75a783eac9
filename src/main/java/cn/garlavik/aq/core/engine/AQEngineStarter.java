/*
 * Keeps one process-wide static map from engine config to Analyser; lookups rely on IConfig
 * equality and return null for an unregistered config.
 */
package cn.garlavik.aq.core.engine;

import java.util.HashMap;
import java.util.Map;

public class AQEngineStarter {

    private static Map<IConfig, Analyser> engines = new HashMap<>();

    public static Analyser getEngine(IConfig config) {
        return engines.get(config);
    }

    public static void putEngine(IConfig config, Analyser engine) {
        engines.put(config, engine);
    }

    public static void removeEngine(IConfig config) {
        engines.remove(config);
    }
}
