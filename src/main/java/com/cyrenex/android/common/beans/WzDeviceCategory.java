package com.cyrenex.android.common.beans;

/**
 * Description: device category
 */
public enum WzDeviceCategory {

    /**
     * RTK
     */
    RTK(1, "RTK"),
    /**
     * phone
     */
    PHONE(2, "PHONE"),
    /**
     * external sdk differential box
     */
    SDK_DIFF_BOX(3, "SDK_DIFF_BOX"),
    /**
     * chip differential box
     */
    CHIP_DIFF_BOX(4, "CHIP_DIFF_BOX"),
    /**
     * iphone
     */
    IPHONE(5, "IPHONE");


    /**
     * Store or send this id and convert it back with valueOf(int).
     */
    private int id;

    private String name;

    /**
     * 构造函数
     * @param id id
     * @param name name
     */
    private WzDeviceCategory(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * getter method
     *
     * @see WzDeviceCategory#id
     * @return the id
     */
    public final int getId() {
        return id;
    }

    /**
     * getter method
     *
     * @see WzDeviceCategory#name
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * 根据type ID返回类型
     * @param id 类型ID
     */
    public static WzDeviceCategory valueOf(int id) {
        // Overloads the enum's built-in valueOf(String) and matches on id, not ordinal. An unknown
        // id throws IllegalArgumentException with no message.
        for (final WzDeviceCategory t : values()) {
            if (t.id == id) {
                return t;
            }
        }

        throw new IllegalArgumentException();
    }

}
