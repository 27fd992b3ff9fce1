/*
 * Maps demand-form states to integer codes and display text; of() reverses the mapping.
 */
package com.dradatro.training.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 需求表单状态枚举
 *
 */
public enum DemandStatus {

    DRAFT(0, "草稿"),
    PUBLISHED(1, "已发布"),
    UNDER_REVIEW(2, "审批中"),
    APPROVED(3, "已通过"),
    REJECTED(4, "已驳回");

    /**
     * MyBatis-Plus stores this code in the column, so renumbering a constant breaks saved rows.
     */
    @EnumValue
    private final int code;

    /**
     * Jackson serializes the constant as this text, not as its name.
     */
    @JsonValue
    private final String desc;

    DemandStatus(int code, String desc) {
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
     * Scans values() in order; an unknown code such as 5 yields null.
     */
    public static DemandStatus of(int code) {
        for (DemandStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }
}
