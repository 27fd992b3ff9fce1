/*
 * Manual review state of a record, stored and sent as the constant name; of accepts a missing code
 * but not an unknown one.
 */
package com.dradatro.training.common.enums;

/**
 * 人工审阅状态枚举
 */
public enum ReviewStatus {

    NO_REVIEW_NEEDED,
    PENDING_REVIEW,
    REVIEW_COMPLETED;

    /**
     * The code is the constant name.
     */
    public String getCode() {
        return name();
    }

    /**
     * A null code (records saved before review existed) reads as NO_REVIEW_NEEDED; any other
     * unmatched code gives null.
     */
    public static ReviewStatus of(String code) {
        if (code == null) {
            return NO_REVIEW_NEEDED;
        }
        for (ReviewStatus status : values()) {
            // The match is exact and case-sensitive: of("PENDING_REVIEW") finds the constant,
            // while of("pending_review") returns null.
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
