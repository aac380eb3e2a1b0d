/*
 * Business error carrying a status code that GlobalExceptionHandler copies into the reply; the
 * message-only constructor uses 500.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {
    private final Integer code;

    public ServiceException(String message) {
        this(message, 500);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
