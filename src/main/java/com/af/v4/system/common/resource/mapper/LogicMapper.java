/*
 * Builds Logic resources from the registry file named by the logic.registry property. Each entry
 * adds optional settings on top of the common path, and every setting has a default when absent.
 */
package com.af.v4.system.common.resource.mapper;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Logic资源映射
 */
@Component
public class LogicMapper extends AbstractResourceMapper<LogicMapper.LogicResource> {

    public LogicMapper(@Value("${logic.registry}") String registryFile) {
        // LogicResource::new is the builder that the base constructor applies to every registry
        // entry.
        super(registryFile, LogicResource::new);
    }

    @Override
    public String getResType() {
        return "Logic";
    }

    @Override
    public boolean isSupportCompile() {
        return true;
    }

    /**
     * Logic资源
     */
    public static class LogicResource extends AbstractResourceMapper.CommonResource {
        private final boolean cache;
        private final String cacheKey;
        private final long time;
        private final String demoteLogicName;
        private final boolean callbackApi;

        public LogicResource(String alias, JSONObject config) {
            super(alias, config);
            // The opt readers never throw on absence: cache and callbackApi default to false, time
            // to 0, and cacheKey and demoteLogicName to null, so readers of those two must handle
            // null.
            this.cache = config.optBoolean("cache");
            this.cacheKey = config.optString("cacheKey", null);
            // Example: {"path": "x.logic", "cache": true, "time": 60} gives cache true, time 60
            // seconds and cacheKey null.
            this.time = config.optLong("time");
            this.demoteLogicName = config.optString("demoteLogicName", null);
            this.callbackApi = config.optBoolean("callbackApi");
        }

        public boolean isCache() {
            return cache;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        /**
         * 缓存时间（秒）
         */
        public long getTime() {
            return time;
        }

        public String getDemoteLogicName() {
            return demoteLogicName;
        }

        public boolean isCallbackApi() {
            return callbackApi;
        }
    }
}
