package com.af.v4.system.common.log.annotation;

import com.af.v4.system.common.log.enums.BusinessType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志记录
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Log {
    /**
     * 模块
     */
    String title();

    /**
     * 业务类型
     */
    BusinessType businessType();
}
