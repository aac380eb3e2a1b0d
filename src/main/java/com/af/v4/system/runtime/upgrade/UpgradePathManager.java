/*
 * Runs versioned upgrade steps at startup, but only in the production environment. On init,
 * executors from the bootstrap are registered into a static map keyed by target version code.
 * executeUpgrade then reads the last applied version from Redis and runs, in ascending order, the
 * executors above that version up to the running version. Redis is updated after each successful
 * step, so a failure stops startup and a later run resumes from the last completed version.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class UpgradePathManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePathManager.class);

    /**
     * Static and sorted by target version code, so iteration runs steps oldest first; registering
     * a second executor with the same code replaces the first.
     */
    private static final TreeMap<Integer, UpgradePathExecutor> UPGRADE_PATH_EXECUTORS = new TreeMap<>();

    private final RedisService redisService;

    private final ApplicationUtils applicationUtils;

    private final BaseUpgradeAppBootstrap bootstrap;

    public UpgradePathManager(RedisService redisService, ApplicationUtils applicationUtils, BaseUpgradeAppBootstrap bootstrap) {
        this.redisService = redisService;
        this.applicationUtils = applicationUtils;
        this.bootstrap = bootstrap;
    }

    /**
     * 注册一个升级路径 executor
     *
     * @param executor 升级路径 executor
     */
    public static void register(UpgradePathExecutor executor) {
        UPGRADE_PATH_EXECUTORS.put(executor.targetVersionCode(), executor);
    }

    /**
     * 进行服务升级
     */
    public void executeUpgrade() {
        LOGGER.info("检查服务升级...");

        String cacheKey = "System@AppVersion-" + applicationUtils.getApplicationName();
        String fromVersion = (String) redisService.get(cacheKey), toVersion;
        int fromVersionCode, toVersionCode;
        // With no stored version the running code is used, so a first deployment runs no steps and
        // only records the version.
        if (fromVersion == null) {
            fromVersionCode = ApplicationUtils.getAppVersionCode();
        } else {
            fromVersionCode = ApplicationUtils.buildVersionCode(fromVersion);
        }
        toVersion = ApplicationUtils.getAppVersion();
        toVersionCode = ApplicationUtils.getAppVersionCode();
        // Also covers a downgrade; either way the stored version is overwritten with the running
        // one.
        if (fromVersionCode >= toVersionCode) {
            LOGGER.info("没有需要升级的内容.");
            redisService.set(cacheKey, toVersion);
            return;
        }

        // 获取从 fromVersion（不含）到 toVersion（含）之间的所有 executor
        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = UPGRADE_PATH_EXECUTORS.subMap(fromVersionCode, false, toVersionCode, true);
        if (upgradePathExecutorMap.isEmpty()) {
            LOGGER.info("没有需要升级的内容.");
            redisService.set(cacheKey, toVersion);
            return;
        }

        LOGGER.info("待升级数据包数量：{}", upgradePathExecutorMap.size());

        for (UpgradePathExecutor executor : upgradePathExecutorMap.values()) {
            LOGGER.info("开始进行服务升级 ===============> {} to {}", fromVersion, executor.targetVersion());
            try {
                executor.upgrade();
            } catch (Exception e) {
                LOGGER.error("服务升级失败，请检查！", e);
                // Short pause before aborting; the exception propagates out of init and fails bean
                // creation.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                throw new ServiceException("服务升级失败，程序已强制中止.");
            }
            // Saved after each step, so a later failure leaves Redis at the last completed target.
            redisService.set(cacheKey, executor.targetVersion());
            LOGGER.info("{} => {} done.", fromVersion, executor.targetVersion());
            // Carries the reached version into the next step's log lines.
            fromVersion = executor.targetVersion();
        }
    }

    @PostConstruct
    public void init() {
        if (applicationUtils.getEnvType() == EnvType.PROD) {
            for (UpgradePathExecutor executor : bootstrap.getAllExecutor()) {
                UpgradePathManager.register(executor);
            }

            executeUpgrade();
        }
    }
}
