package com.af.v4.system.common.core.domain;

/**
 * 响应结果
 *
 * @param code 状态码，成功为200
 * @param msg  消息
 * @param data 数据
 */
public record R(int code, String msg, Object data) {

    public static R ok(Object data) {
        return new R(200, "操作成功", data);
    }

    public static R fail(int code, String msg) {
        return new R(code, msg, null);
    }
}
