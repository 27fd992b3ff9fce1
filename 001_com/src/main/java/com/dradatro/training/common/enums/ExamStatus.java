/*
 * Exam time status with a numeric code and a Chinese description; of maps a code back to its
 * constant.
 */
package com.dradatro.training.common.enums;

/**
 * 考试状态枚举
 */
public enum ExamStatus {

    NOT_STARTED(0, "未开始"),
    IN_PROGRESS(1, "进行中"),
    ENDED(2, "已结束");

    private final int code;

    private final String desc;

    ExamStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns null when no constant has the code.
     */
    public static ExamStatus of(int code) {
        // Linear scan over the three constants: of(1) gives IN_PROGRESS, while of(5) falls through
        // to null.
        for (ExamStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
