package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.liuli.utils.ApplicationUtils;

/**
 * 升级路径 executor：应用实现它完成一步升级，由 BaseUpgradeAppBootstrap 提供
 */
public interface UpgradePathExecutor {

    /**
     * 目标版本，如1.2.0
     */
    String targetVersion();

    /**
     * 目标版本号，用于排序
     */
    default int targetVersionCode() {
        // Uses the same encoding as getAppVersionCode, so the two compare directly. 1.2.0 gives
        // 1002000.
        return ApplicationUtils.buildVersionCode(targetVersion());
    }

    /**
     * 升级到目标版本
     *
     * @throws Exception 升级失败
     */
    void upgrade() throws Exception;
}
