/*
 * Each module constant carries a numeric id from 0 to 6, held in a private field.
 */
package com.qx.wz.location.model;

/**
 * 功能模块。
 */

public enum ModuleType {
    COMMON(0x0),
    JIMU(0x1),
    YUNOS(0x2),
    TUJU(0x3),
    IMAGEBOX2(0x4),
    VDR(0x5),
    PDR(0x6);

    private int typeId;
    ModuleType(int typeId) {
        this.typeId = typeId;
    }
}
