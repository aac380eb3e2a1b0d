package com.af.v4.system.common.core.enums;

/**
 * 环境类型
 */
public enum EnvType {
    /**
     * 开发环境
     */
    DEV,
    /**
     * 生产环境
     */
    PROD
}
