/*
 * Puts the X-DataSource header of each request into a ThreadLocal before the handler runs and
 * removes it after completion, so the value does not carry over into a later request on the same
 * pooled thread.
 */
package com.af.v4.system.runtime.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 多数据源拦截器：请求头指定的数据源在本次请求的线程内有效，请求完成后清除
 */
public class DataSourceInterceptor implements HandlerInterceptor {
    private static final String HEADER_NAME = "X-DataSource";

    /**
     * 当前请求线程的数据源
     */
    public static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // An absent header stores null; requests are never blocked.
        DATA_SOURCE.set(request.getHeader(HEADER_NAME));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        DATA_SOURCE.remove();
    }
}
