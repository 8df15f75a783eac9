/*
 * A map from key strings to branch lists, so Gson reads a JSON object of arrays straight into it.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class LiveSGFDetailBranches extends HashMap<String, List<LiveSGFDetailBranch>> implements Serializable {
    private static final long serialVersionUID = 42L;
}
