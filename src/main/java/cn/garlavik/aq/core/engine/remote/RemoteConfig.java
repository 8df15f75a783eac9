/*
 * Holds the connection and launch settings for a remote engine, the side it plays and the SGF path
 * of the game. Equality and hash cover every instance field, so two configs match only when all of
 * their fields match.
 */
package cn.garlavik.aq.core.engine.remote;

import cn.garlavik.aq.core.engine.IConfig;

public class RemoteConfig implements IConfig {

    private static final long serialVersionUID = 42L;

    public boolean mIsBlack;

    public String mUserName;
    public String mPassword;
    public String mHost;
    public int mPort;
    /**
     * Defaults to "./", and both panels set it to "./" again on launch.
     */
    public String mDir = "./";
    public String mCommand;

    public String mSGFPath;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoteConfig)) {
            return false;
        }

        RemoteConfig that = (RemoteConfig) o;

        // The primitive fields are compared first, then each string in a null-safe way: two nulls
        // match, but a null and a non-null string do not.
        if (mIsBlack != that.mIsBlack) {
            return false;
        }
        if (mPort != that.mPort) {
            return false;
        }
        if (mUserName != null ? !mUserName.equals(that.mUserName) : that.mUserName != null) {
            return false;
        }
        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null) {
            return false;
        }
        if (mHost != null ? !mHost.equals(that.mHost) : that.mHost != null) {
            return false;
        }
        if (mDir != null ? !mDir.equals(that.mDir) : that.mDir != null) {
            return false;
        }
        if (mCommand != null ? !mCommand.equals(that.mCommand) : that.mCommand != null) {
            return false;
        }
        // A different SGF path alone is enough to make two configs unequal.
        return mSGFPath != null ? mSGFPath.equals(that.mSGFPath) : that.mSGFPath == null;
    }

    @Override
    public int hashCode() {
        // Starts at 1 for black and 0 for white, then folds in each field that equals compares
        // with the factor 31; a null string adds 0.
        int result = (mIsBlack ? 1 : 0);
        result = 31 * result + (mUserName != null ? mUserName.hashCode() : 0);
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + (mHost != null ? mHost.hashCode() : 0);
        result = 31 * result + mPort;
        result = 31 * result + (mDir != null ? mDir.hashCode() : 0);
        result = 31 * result + (mCommand != null ? mCommand.hashCode() : 0);
        result = 31 * result + (mSGFPath != null ? mSGFPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists every field as name=value, with strings in quotes, so a null string prints as
        // 'null'.
        return "RemoteConfig{" +
                "mIsBlack=" + mIsBlack +
                ", mUserName='" + mUserName + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mHost='" + mHost + '\'' +
                ", mPort=" + mPort +
                ", mDir='" + mDir + '\'' +
                ", mCommand='" + mCommand + '\'' +
                ", mSGFPath='" + mSGFPath + '\'' +
                '}';
    }
}
