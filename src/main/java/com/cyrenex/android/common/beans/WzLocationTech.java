package com.cyrenex.android.common.beans;

/**
 * Description: 高精度定位技术
 */
public enum WzLocationTech {

    /**
     * 位置指纹
     */
    FINGERPRINT(2, "FINGERPRINT"),
    /**
     * inertial
     */
    INERTIAL(3, "INERTIAL"),
    /**
     * server
     */
    SERVER(4, "SERVER"),
    /**
     * Random
     */
    RANDOM(7, "RANDOM"),
    /**
     * GNSS
     */
    GNSS(1, "GNSS"),
    /**
     * chip difference
     */
    CHIP_DIFF(5, "CHIP_DIFF"),
    /**
     * sdk difference
     */
    SDK_DIFF(6, "SDK_DIFF"),
    /**
     * rtk
     */
    RTK(8, "RTK"),
    /**
     * walk with imu
     */
    WALKINERTIAL(9, "WALKINERTIAL");

    private String name;
    private int id;
    private WzLocationTech(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * getter method
     *
     * @see WzLocationTech#name
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * getter method
     *
     * @see WzLocationTech#id
     * @return the id
     */
    public final int getId() {
        return id;
    }

    /**
     * 根据type ID返回类型
     * @param id 类型ID
     */
    public static WzLocationTech valueOf(int id) {
        // Ids do not follow declaration order (GNSS is 1 but declared fifth), so ordinal() differs
        // from getId(). Convert ints with this method; an unknown id throws
        // IllegalArgumentException.
        for (final WzLocationTech t : values()) {
            if (t.id == id) {
                return t;
            }
        }

        throw new IllegalArgumentException();
    }
}
