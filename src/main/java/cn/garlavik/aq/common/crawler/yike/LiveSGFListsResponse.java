/*
 * Top-level Gson holder for a yike list reply: status, message, and a Result holding one page of
 * games. YikeCrawler.parseSgfs reads only Result and does not check Status.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;

public class LiveSGFListsResponse implements Serializable {
    private static final long serialVersionUID = 42L;

    private String Message;
    private LiveSGFListsResult Result;
    private int Status;

    public String getMessage() {
        return this.Message;
    }

    public LiveSGFListsResult getResult() {
        return this.Result;
    }

    public int getStatus() {
        return this.Status;
    }

    public void setMessage(String value) {
        this.Message = value;
    }

    public void setResult(LiveSGFListsResult value) {
        this.Result = value;
    }

    public void setStatus(int value) {
        this.Status = value;
    }
}
