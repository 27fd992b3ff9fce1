/*
 * Turns exceptions that escape controllers into Result bodies with a code and a message. Business
 * errors and oversized uploads keep HTTP 200 and carry the failure only in the body. Validation
 * and parsing errors set 400, unsupported methods 405, unknown paths 404 and everything else 500.
 * Spring picks the handler for the most specific matching exception type, so the catch-all
 * Exception handler runs only when no other handler fits, and it is the only one that logs.
 */
package com.dradatro.training.common.exception;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.result.ResultCode;

import jakarta.validation.ConstraintViolationException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * 全局异常处理
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public Result<Void> handleBusinessException(BusinessException e) {
        // Without @ResponseStatus the HTTP status stays 200, so the code in the body is the only
        // failure signal.
        return Result.error(e.getResultCode(), e.getMessage());
    }

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(BindException.class)
    public Result<Void> handleBindException(BindException e) {
        // Only the first field error's message is returned; when there are only object-level
        // errors, getFieldError is null and Result.error falls back to BAD_REQUEST's default text.
        String message = e.getBindingResult().getFieldError() != null
                ? e.getBindingResult().getFieldError().getDefaultMessage() : null;
        return Result.error(ResultCode.BAD_REQUEST, message);
    }

    /**
     * IllegalArgumentException is listed, so argument checks such as ExecutorIdsUtil's size limit
     * surface as 400 with their own message.
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler({ConstraintViolationException.class, MissingServletRequestParameterException.class,
            MethodArgumentTypeMismatchException.class, HttpMessageNotReadableException.class, IllegalArgumentException.class,
            MissingServletRequestPartException.class, MultipartException.class})
    public Result<Void> handleBadRequest(Exception e) {
        return Result.error(ResultCode.BAD_REQUEST, e.getMessage());
    }

    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public Result<Void> handleMaxUploadSize(MaxUploadSizeExceededException e) {
        // This handler beats the MultipartException one because its type is more specific. A null
        // message makes Result.error use FILE_SIZE_EXCEEDED's stock text, and the status stays
        // 200.
        return Result.error(ResultCode.FILE_SIZE_EXCEEDED, null);
    }

    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public Result<Void> handleMethodNotAllowed(HttpRequestMethodNotSupportedException e) {
        return Result.error(ResultCode.METHOD_NOT_ALLOWED, e.getMessage());
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(NoResourceFoundException.class)
    public Result<Void> handleNotFound(NoResourceFoundException e) {
        // A null message gives NOT_FOUND's default text instead of the exception's own message.
        return Result.error(ResultCode.NOT_FOUND, null);
    }

    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    public Result<Void> handleException(Exception e) {
        // The stack trace is kept in the server log, and the client gets only INTERNAL_ERROR's
        // default message.
        log.error("系统异常", e);
        return Result.error(ResultCode.INTERNAL_ERROR, null);
    }
}
