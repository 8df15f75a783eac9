/*
 * Detail payload inside LiveSGFDetailResponse, read from the lowercase keys branch and live.
 * YikeDetailParser takes the content from live and keeps branch.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailResult implements Serializable {
    private static final long serialVersionUID = 42L;

    private LiveSGFDetailBranches branch;
    private LiveSGF live;

    public LiveSGFDetailBranches getBranch() {
        return this.branch;
    }

    public LiveSGF getLive() {
        return this.live;
    }

    public void setBranch(LiveSGFDetailBranches value) {
        this.branch = value;
    }

    public void setLive(LiveSGF value) {
        this.live = value;
    }
}
