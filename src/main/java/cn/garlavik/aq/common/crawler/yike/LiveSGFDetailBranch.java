/*
 * Serializable Gson holder for one branch entry in a yike detail reply: a branch name, its content
 * and a nickname, read from keys spelled like the fields.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailBranch implements Serializable {
    private static final long serialVersionUID = 42L;

    private String BranchName;
    private String Content;
    private String NickName;

    public String getBranchName() {
        return this.BranchName;
    }

    public String getContent() {
        return this.Content;
    }

    public String getNickName() {
        return this.NickName;
    }

    public void setBranchName(String value) {
        this.BranchName = value;
    }

    public void setContent(String value) {
        this.Content = value;
    }

    public void setNickName(String value) {
        this.NickName = value;
    }
}
