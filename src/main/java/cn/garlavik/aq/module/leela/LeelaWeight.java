/*
 * Describes a downloadable weight as a BmobObject with public string fields, and works out where
 * its download is written. Identity is the url alone: two entries with the same url are equal, and
 * LeelaWeightDownloader relies on this because it keys its task map by weight.
 */
package cn.garlavik.aq.module.leela;

import cn.bmob.v3.BmobObject;
import cn.garlavik.aq.util.StoragePaths;

public class LeelaWeight extends BmobObject {

    private static final long serialVersionUID = 42L;

    public String name;
    public String source;
    public String description;
    public String descriptionEn;
    public String url;
    public String blocks;
    public String homepage;

    public LeelaWeight() {
    }

    public LeelaWeight(String name, String source, String description, String descriptionEn, String url, String blocks, String homepage) {
        this.name = name;
        this.source = source;
        this.description = description;
        this.descriptionEn = descriptionEn;
        this.url = url;
        this.blocks = blocks;
        this.homepage = homepage;
    }

    public String getDownloadUrl() {
        return url;
    }

    /**
     * A partial download uses the ".tmp" suffix and, once complete, is moved to the ".gz" path
     * from getTargetPath, which uses the same directory and name pattern.
     */
    public String getDownloadingPath() {
        return StoragePaths.getDirectory(5) + "Weight-" + name + "-" + blocks + ".tmp";
    }

    /**
     * LeelaWeightDownloader treats the existence of this file as a finished download; for example,
     * name "x" and blocks "20" give "Weight-x-20.gz" in that directory.
     */
    public String getTargetPath() {
        return StoragePaths.getDirectory(5) + "Weight-" + name + "-" + blocks + ".gz";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LeelaWeight)) return false;

        LeelaWeight that = (LeelaWeight) o;

        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "LeelaWeight{" +
                "name='" + name + '\'' +
                ", source='" + source + '\'' +
                ", description='" + description + '\'' +
                ", descriptionEn='" + descriptionEn + '\'' +
                ", url='" + url + '\'' +
                ", blocks='" + blocks + '\'' +
                ", homepage='" + homepage + '\'' +
                '}';
    }
}
