/*
 * A serializable weight-file path. Equality and hashing use only the path, so two entries for the
 * same file compare equal, and exists checks whether the file is still on disk.
 */
package cn.garlavik.aq.module.leela;

import java.io.File;
import java.io.Serializable;

public class LeelaHistoryWeight implements Serializable {

    private static final long serialVersionUID = 42L;

    public String mPath;

    public boolean exists() {
        File file = new File(mPath);
        return file.exists();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LeelaHistoryWeight)) return false;

        LeelaHistoryWeight that = (LeelaHistoryWeight) o;

        // A null path equals only another null path.
        return mPath != null ? mPath.equals(that.mPath) : that.mPath == null;
    }

    @Override
    public int hashCode() {
        return mPath != null ? mPath.hashCode() : 0;
    }
}
