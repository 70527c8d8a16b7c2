package com.cyrenex.android.common.beans;

import android.location.Location;

import java.io.Serializable;
import java.util.Map;

/**
 * Base class for SDK locations. The raw Comparable leaves the ordering to subclasses, and getTech
 * returns a plain int rather than the enum. Location itself is not serializable, so a subclass
 * writes a replacement (see WzOutLocation.writeReplace).
 */
public abstract class WzLocation extends Location implements Serializable, Comparable {
    /**
     * 构造函数
     *
     * @param provider provider
     */
    public WzLocation(final String provider) {
        super(provider);
    }

    /**
     * 构造函数
     *
     * @param l     Location
     */
    public WzLocation(final Location l) {
        super(l);
    }

    /**
     * 获取定位技术
     *
     * @return 定位技术
     */
    public abstract int getTech();

    /**
     * 获取原始定位点
     *
     * @return 原始定位点
     */
    public abstract Location getOriginalLocation();

    /**
     * 获取extra map
     *
     * @return map
     */
    public abstract Map<String,String> getExtraMap();


}
