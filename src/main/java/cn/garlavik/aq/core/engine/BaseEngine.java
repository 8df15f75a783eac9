package cn.garlavik.aq.core.engine;

import cn.garlavik.lib.gtp.GtpEngine;

/**
 * A GTP engine that must also answer ladder checks on moves.
 */
public abstract class BaseEngine extends GtpEngine implements MoveValidator {
}
