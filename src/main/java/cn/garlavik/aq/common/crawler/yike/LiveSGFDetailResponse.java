/*
 * Top-level Gson holder for a yike detail reply: a status code, a message, and a Result carrying
 * the live game and its branches. YikeDetailParser reads only Result and does not check Status or
 * Message.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailResponse implements Serializable {
    private static final long serialVersionUID = 42L;

    private String Message;
    private LiveSGFDetailResult Result;
    private int Status;

    public String getMessage() {
        return this.Message;
    }

    public LiveSGFDetailResult getResult() {
        return this.Result;
    }

    public int getStatus() {
        return this.Status;
    }

    public void setMessage(String value) {
        this.Message = value;
    }

    public void setResult(LiveSGFDetailResult value) {
        this.Result = value;
    }

    public void setStatus(int value) {
        this.Status = value;
    }
}
