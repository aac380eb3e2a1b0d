package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public final class CacheKey {

    private CacheKey() {
    }

    /**
     * 获取Logic数据缓存键
     *
     * @param logicName Logic名称
     * @param key       缓存key值
     * @return Redis键
     */
    public static String getLogicDataCacheKey(String logicName, String key) {
        // Logic "a" with key "1" gives LogicData@a-1.
        return "LogicData@" + logicName + "-" + key;
    }
}
