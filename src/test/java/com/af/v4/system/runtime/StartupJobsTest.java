/*
 * Tests startup checks and version upgrades by building ResCheckService and UpgradePathManager by
 * hand with test inputs, against the real Redis and captured output.
 */
package com.af.v4.system.runtime;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.runtime.service.ResCheckService;
import com.af.v4.system.runtime.upgrade.BaseUpgradeAppBootstrap;
import com.af.v4.system.runtime.upgrade.UpgradePathExecutor;
import com.af.v4.system.runtime.upgrade.UpgradePathManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class StartupJobsTest {
    /**
     * Redis key under which the test expects the stored version of the application named
     * upgrade-test.
     */
    private static final String VERSION_KEY = "System@AppVersion-upgrade-test";

    @Autowired
    private ApplicationUtils applicationUtils;

    @Autowired
    private RedisService redisService;

    /**
     * Records finished upgrades; JUnit makes a new test instance per method, so each test starts
     * with an empty list.
     */
    private final List<String> upgraded = new ArrayList<>();

    @Test
    void checkReportsCompileErrorAndMissingFile(CapturedOutput output) {
        ResCheckService check = new ResCheckService(applicationUtils, List.of(new LogicMapper("bad-logic.json")));
        // Both the compile error and the missing file must be logged before the single abort
        // exception, so the check reports every bad resource before it stops.
        assertThatThrownBy(check::checkAll).isInstanceOf(ServiceException.class).hasMessage("资源检查未通过，程序已强制中止");
        assertThat(output.getOut()).contains("Logic资源[broken](test-logic/broken.logic)编译错误，",
                "Logic资源文件[missing]指向了一个不存在的位置：test-logic/missing.logic");
    }

    @Test
    void upgradeRunsNewerExecutorsInOrder() {
        upgrade("1.3.0", "1.0.0", "1.2.0", "1.1.0");
        // From stored 1.0.0 to current 1.2.0: 1.0.0 and 1.3.0 are skipped and the rest run in
        // ascending order despite the shuffled input.
        assertThat(upgraded).containsExactly("1.1.0", "1.2.0");
        assertThat(redisService.get(VERSION_KEY)).isEqualTo("1.2.0");
    }

    @Test
    void failingExecutorStopsAndKeepsLastFinishedVersion() {
        assertThatThrownBy(() -> upgrade("1.1.0", "1.2.0-fail")).hasMessage("服务升级失败，程序已强制中止.");
        assertThat(upgraded).containsExactly("1.1.0");
        // The version is saved after each finished step, so a failure at 1.2.0 leaves 1.1.0
        // stored.
        assertThat(redisService.get(VERSION_KEY)).isEqualTo("1.1.0");
    }

    /**
     * 已存1.0.0，当前版本1.2.0，应用提供给定目标版本的executor后启动升级；带-fail的目标版本升级失败
     */
    private void upgrade(String... targets) {
        // Resets the stored version so each run starts from 1.0.0 whatever earlier runs left
        // behind.
        redisService.set(VERSION_KEY, "1.0.0");
        List<UpgradePathExecutor> executors = new ArrayList<>();
        for (String target : targets) {
            // A target ending in -fail keeps its version number but makes upgrade throw.
            String version = target.replace("-fail", "");
            executors.add(new UpgradePathExecutor() {
                @Override
                public String targetVersion() {
                    return version;
                }

                @Override
                public void upgrade() {
                    if (!version.equals(target)) {
                        throw new IllegalStateException("升级失败");
                    }
                    upgraded.add(version);
                }
            });
        }
        BaseUpgradeAppBootstrap app = new BaseUpgradeAppBootstrap() {
            @Override
            public List<UpgradePathExecutor> getAllExecutor() {
                return executors;
            }
        };
        // Building ApplicationUtils here also resets the static application version to 1.2.0 for
        // the whole JVM.
        new UpgradePathManager(redisService, new ApplicationUtils(EnvType.PROD, "upgrade-test", "1.2.0"), app).init();
    }
}
