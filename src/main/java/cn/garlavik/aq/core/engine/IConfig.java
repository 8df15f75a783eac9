/*
 * Serializable marker type used as the key of both engine registries.
 */
package cn.garlavik.aq.core.engine;

import java.io.Serializable;

public interface IConfig extends Serializable {
}
