/*
 * Account status persisted as its numeric code; only ENABLED users can log in or get past the auth
 * interceptor.
 */
package com.dradatro.training.common.enums;

import com.baomidou.mybatisplus.annotation.EnumValue;

/**
 * 用户状态枚举
 */
public enum UserStatus {

    DISABLED(0),
    ENABLED(1);

    /**
     * The column holds this code; the lecturer page query reads it back as a numeric string.
     */
    @EnumValue
    private final int code;

    UserStatus(int code) {
        this.code = code;
    }

    /**
     * Returns null when no constant has the code.
     */
    public static UserStatus of(int code) {
        // of(1) returns ENABLED; any code other than 0 or 1 gives null.
        for (UserStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
