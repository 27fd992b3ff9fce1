/*
 * A learner's progress through content, from not started to completed, sent to clients as the
 * constant name.
 */
package com.dradatro.training.common.enums;

/**
 * 学习状态枚举
 */
public enum LearningStatus {

    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED;

    /**
     * The code is the constant name, so getCode() and name() give the same text.
     */
    public String getCode() {
        return name();
    }
}
