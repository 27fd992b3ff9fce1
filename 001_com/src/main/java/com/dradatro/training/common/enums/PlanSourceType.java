/*
 * Records whether a training plan was created by hand (0) or generated from a demand (1); of()
 * resolves a stored code back to its constant.
 */
package com.dradatro.training.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 培训计划来源类型枚举
 *
 */
public enum PlanSourceType {

    MANUAL(0, "手工新建"),
    FROM_DEMAND(1, "从需求生成");

    /**
     * Persisted through MyBatis-Plus, while JSON output carries desc instead.
     */
    @EnumValue
    private final int code;

    @JsonValue
    private final String desc;

    PlanSourceType(int code, String desc) {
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
     * Returns null for any code other than 0 or 1.
     */
    public static PlanSourceType of(int code) {
        for (PlanSourceType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }
}
