/*
 * Origin of a learning record, either free study or training, sent as the constant name.
 */
package com.dradatro.training.common.enums;

/**
 * 学习来源枚举
 */
public enum LearningSource {

    FREE,
    TRAINING;

    /**
     * The code is the constant name, as for LearningStatus.
     */
    public String getCode() {
        return name();
    }
}
