/*
 * Codes training delivery as online (0), offline (1) or hybrid (2) for storage and JSON; of() maps
 * a code back to its constant.
 */
package com.dradatro.training.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 培训形式枚举
 *
 */
public enum TrainingForm {

    ONLINE(0, "线上"),
    OFFLINE(1, "线下"),
    HYBRID(2, "混合");

    /**
     * Stored column value, so it must not be renumbered once data exists.
     */
    @EnumValue
    private final int code;

    @JsonValue
    private final String desc;

    TrainingForm(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null, not an exception, for codes outside 0–2.
     */
    public static TrainingForm of(int code) {
        for (TrainingForm form : values()) {
            if (form.getCode() == code) {
                return form;
            }
        }
        return null;
    }
}
