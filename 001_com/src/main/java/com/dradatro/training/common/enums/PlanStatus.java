/*
 * Training plan time status with a numeric code and a Chinese description; unlike ExamStatus, it
 * exposes the number through getCode.
 */
package com.dradatro.training.common.enums;

/**
 * 培训计划状态枚举
 */
public enum PlanStatus {

    NOT_STARTED(0, "未开始"),
    IN_PROGRESS(1, "进行中"),
    ENDED(2, "已结束");

    private final int code;

    private final String desc;

    PlanStatus(int code, String desc) {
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
     * Returns null when no constant has the code.
     */
    public static PlanStatus of(int code) {
        // Compares through getCode: of(2) gives ENDED, while any code outside 0 to 2 returns null,
        // which callers must handle.
        for (PlanStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }
}
