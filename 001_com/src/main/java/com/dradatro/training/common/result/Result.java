/*
 * Uniform response body with a numeric code, a message and a payload; success uses SUCCESS's code
 * and message, and error leaves data null.
 */
package com.dradatro.training.common.result;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class Result<T> {

    private int code;

    private String message;

    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(ResultCode.SUCCESS.getCode());
        result.setMessage(ResultCode.SUCCESS.getMessage());
        result.setData(data);
        return result;
    }

    public static <T> Result<T> error(ResultCode resultCode, String message) {
        Result<T> result = new Result<>();
        result.setCode(resultCode.getCode());
        // A null message falls back to the code's default text; handlers that pass null rely on
        // this to get the stock message.
        result.setMessage(message != null ? message : resultCode.getMessage());
        return result;
    }
}
