/*
 * Who submitted an exam: the user, or the system on timeout.
 */
package com.dradatro.training.common.enums;

/**
 * 交卷来源枚举
 */
public enum SubmitSource {

    USER,
    SYSTEM_TIMEOUT
}
