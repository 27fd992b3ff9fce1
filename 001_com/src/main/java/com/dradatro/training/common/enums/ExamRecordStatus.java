/*
 * Status of a user's exam attempt, in progress or submitted; the database column and the clients
 * see different forms of it.
 */
package com.dradatro.training.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;

/**
 * 考试记录状态枚举
 */
public enum ExamRecordStatus {

    IN_PROGRESS(0),
    SUBMITTED(1);

    /**
     * The column holds this number.
     */
    @EnumValue
    private final int value;

    ExamRecordStatus(int value) {
        this.value = value;
    }

    /**
     * The code sent to clients is the constant name.
     */
    public String getCode() {
        return name();
    }
}
