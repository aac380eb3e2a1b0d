/*
 * Exposes environment, application name and version from Spring properties. The version is static,
 * so every new instance overwrites it for the whole JVM, and it stays null until the first
 * instance exists.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用信息：环境、应用名称、版本
 */
@Component
public class ApplicationUtils {
    private static String appVersion;

    private final EnvType envType;

    private final String applicationName;

    public ApplicationUtils(@Value("${app.env}") EnvType envType,
                            @Value("${spring.application.name}") String applicationName,
                            @Value("${app.version}") String version) {
        this.envType = envType;
        this.applicationName = applicationName;
        appVersion = version;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static int getAppVersionCode() {
        return buildVersionCode(appVersion);
    }

    /**
     * 生成版本号，每段占三位，保持点分版本的顺序（1.2.10 > 1.2.9）
     *
     * @param version 点分版本，如1.2.10
     * @return 版本号
     */
    public static int buildVersionCode(String version) {
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < 3; i++) {
            // Shifts earlier segments up three digits: "1.2.10" gives 1, then 1002, then 1002010,
            // which is above 1002009 for "1.2.9". "1.2" pads to 1002000, segments past the third
            // are ignored, a non-numeric segment throws NumberFormatException, and order holds
            // only while each segment stays below 1000.
            code = code * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return code;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
