/*
 * Turns a ServiceException into an R reply. The HTTP status stays 200 and the error code travels
 * only in the body, while other exceptions fall to Spring's default handling.
 */
package com.af.v4.system.runtime.config;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 业务异常以R.fail返回给调用方
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(ServiceException.class)
    public R handleServiceException(ServiceException e) {
        return R.fail(e.getCode(), e.getMessage());
    }
}
