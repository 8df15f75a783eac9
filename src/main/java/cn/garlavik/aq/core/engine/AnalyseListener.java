/*
 * Optional callbacks, each a no-op by default, for an engine opening, closing and quitting.
 */
package cn.garlavik.aq.core.engine;

import cn.garlavik.lib.gtp.GtpEngine;

public interface AnalyseListener {

    default void onOpen(GtpEngine engine) {

    }

    default void onClose(GtpEngine engine) {

    }

    default void onQuit(GtpEngine engine) {

    }
}
