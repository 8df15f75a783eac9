/*
 * Serializable holder for one yike game, filled by Gson from list and detail JSON and copied into
 * SGF by YikeCrawler. Field names match the capitalised JSON keys because Gson maps fields by
 * name. Content carries the game text that YikeDetailParser returns as page content. mBranches has
 * a different naming style, so Gson fills it only from a key spelled mBranches; otherwise only
 * setBranches sets it.
 */
package cn.garlavik.aq.common.crawler.yike;

import java.io.Serializable;

public class LiveSGF implements Serializable {
    private static final long serialVersionUID = 42L;

    /**
     * Status codes read by YikeCrawler.parseSgfs to choose the shown result; any other value
     * leaves the SGF result unset.
     */
    public static final int STATUS_LIVE_NOTICE = 1;
    public static final int STATUS_ON_LIVE = 2;
    public static final int STATUS_END = 3;

    private LiveSGFDetailBranches mBranches;
    private String BlackFace;
    private String BlackName;
    private String Content;
    private String GameDate;
    private String GameName;
    private String GameResult;
    /**
     * HandsCount, Id and Status are ints, so Gson leaves them 0 when their key is absent.
     */
    private int HandsCount;
    /**
     * YikeCrawler puts Id into the detail URL, so a missing Id gives .../detail/0/1.
     */
    private int Id;
    private String LiveMember;
    private int Status;
    private String WhiteFace;
    private String WhiteName;

    public LiveSGFDetailBranches getBranches() {
        return mBranches;
    }

    public void setBranches(LiveSGFDetailBranches branches) {
        mBranches = branches;
    }

    public String getBlackFace() {
        return this.BlackFace;
    }

    public String getBlackName() {
        return this.BlackName;
    }

    public String getContent() {
        return this.Content;
    }

    public String getGameDate() {
        return this.GameDate;
    }

    public String getGameName() {
        return this.GameName;
    }

    public String getGameResult() {
        return this.GameResult;
    }

    public int getHandsCount() {
        return this.HandsCount;
    }

    public int getId() {
        return this.Id;
    }

    public String getLiveMember() {
        return this.LiveMember;
    }

    public int getStatus() {
        return this.Status;
    }

    public String getWhiteFace() {
        return this.WhiteFace;
    }

    public String getWhiteName() {
        return this.WhiteName;
    }

    public void setBlackFace(String value) {
        this.BlackFace = value;
    }

    public void setBlackName(String value) {
        this.BlackName = value;
    }

    public void setContent(String value) {
        this.Content = value;
    }

    public void setGameDate(String value) {
        this.GameDate = value;
    }

    public void setGameName(String value) {
        this.GameName = value;
    }

    public void setGameResult(String value) {
        this.GameResult = value;
    }

    public void setHandsCount(int value) {
        this.HandsCount = value;
    }

    public void setId(int value) {
        this.Id = value;
    }

    public void setLiveMember(String value) {
        this.LiveMember = value;
    }

    public void setStatus(int value) {
        this.Status = value;
    }

    public void setWhiteFace(String value) {
        this.WhiteFace = value;
    }

    public void setWhiteName(String value) {
        this.WhiteName = value;
    }
}
