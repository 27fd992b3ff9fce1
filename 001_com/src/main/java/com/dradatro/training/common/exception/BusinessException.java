/*
 * Unchecked exception carrying a ResultCode; the global handler turns it into an error Result with
 * that code and this exception's message, which defaults to the code's own message.
 */
package com.dradatro.training.common.exception;

import com.dradatro.training.common.result.ResultCode;

import lombok.Getter;

/**
 * 业务异常
 */
@Getter
public class BusinessException extends RuntimeException {

    private final ResultCode resultCode;

    public BusinessException(ResultCode resultCode) {
        this(resultCode, resultCode.getMessage());
    }

    public BusinessException(ResultCode resultCode, String message) {
        super(message);
        this.resultCode = resultCode;
    }

    public int getCode() {
        return resultCode.getCode();
    }
}
