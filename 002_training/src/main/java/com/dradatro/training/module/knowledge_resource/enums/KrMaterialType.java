/*
 * Maps the integer material-type codes to constants, each with a display label; of(3) scans
 * values() and returns DOCUMENT, while an unlisted code such as 7 throws IllegalArgumentException.
 */
package com.dradatro.training.module.knowledge_resource.enums;

public enum KrMaterialType {
    VIDEO(0, "视频"),
    AUDIO(1, "音频"),
    IMAGE(2, "图片"),
    DOCUMENT(3, "文档");

    private final int code;
    private final String desc;

    KrMaterialType(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public static KrMaterialType of(int code) {
        for (KrMaterialType t : values()) {
            if (t.code == code) return t;
        }
        throw new IllegalArgumentException("未知素材类型: " + code);
    }

    public int getCode()    { return code; }
    public String getDesc() { return desc; }
}
