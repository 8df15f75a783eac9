/*
 * List payload: the games on one page, plus a since value that parseSgfs does not read.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;
import java.util.List;

public class LiveSGFListsResult implements Serializable {
    private static final long serialVersionUID = 42L;

    private List<LiveSGF> list;
    private int since;

    public List<LiveSGF> getList() {
        return this.list;
    }

    public int getSince() {
        return this.since;
    }

    public void setList(List<LiveSGF> value) {
        this.list = value;
    }

    public void setSince(int value) {
        this.since = value;
    }
}
