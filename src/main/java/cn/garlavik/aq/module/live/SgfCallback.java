/*
 * Receives each SGF the poller parses for a registered URL.
 */
package cn.garlavik.aq.module.live;

import cn.garlavik.aq.common.sgf.SGF;

public interface SgfCallback {

    void onSgfLoaded(SGF sgf);

}
