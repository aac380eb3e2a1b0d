package com.af.v4.system.common.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 通用工具
 */
public final class CommonTools {

    private CommonTools() {
    }

    /**
     * 获取随机数
     *
     * @param min 最小值（含）
     * @param max 最大值（含）
     * @return 随机数
     */
    public static int getRandomNumber(int min, int max) {
        // The bound of nextInt is exclusive, so max + 1 makes max reachable. min > max throws, and
        // so does max = Integer.MAX_VALUE, because max + 1 overflows.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
