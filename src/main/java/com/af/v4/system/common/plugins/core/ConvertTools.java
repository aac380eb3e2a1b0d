/*
 * Static conversion helpers; the private constructor blocks instances.
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;

/**
 * 转换工具
 */
public final class ConvertTools {

    private ConvertTools() {
    }

    /**
     * Base64编码
     */
    public static String base64Encode(byte[] bytes) {
        // Standard Base64 alphabet, padded, with no line breaks.
        return Base64.getEncoder().encodeToString(bytes);
    }
}
