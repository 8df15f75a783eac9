/*
 * A Bmob-stored row that describes one ad position through a position id, a title and an action
 * code. AdBanner treats action 0 as disabling that position and reads rows through these getters.
 */
package cn.garlavik.aq.module.advertise;

import cn.bmob.v3.BmobObject;

public class Advertise extends BmobObject {

    private static final long serialVersionUID = 42L;

    private int action;

    private int position;

    private String title;

    public int getAction() {
        return this.action;
    }

    public int getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
