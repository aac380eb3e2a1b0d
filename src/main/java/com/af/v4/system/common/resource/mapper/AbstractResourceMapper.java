/*
 * Loads a registry JSON file once in the constructor and keeps one resource per top-level alias,
 * built by the subclass's builder. getResource then looks aliases up and fails with a 404
 * ServiceException, while each resource reads its own file from the classpath only when getSource
 * is called.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.core.io.ClassPathResource;

/**
 * 资源映射：从类路径下的注册文件读取一类资源（别名 -> 路径及配置）
 *
 * @param <T> 资源类型
 */
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {
    /**
     * 资源检查标识，资源检查期间在检查线程上为true
     */
    public static final ThreadLocal<Boolean> RESOURCE_CHECK_FLAG = new ThreadLocal<>();

    private final Map<String, T> resourceMap = new HashMap<>();

    protected AbstractResourceMapper(String registryFile, BiFunction<String, JSONObject, T> resourceBuilder) {
        // A missing registry file fails construction with UncheckedIOException, so creating the
        // mapper bean, and with it startup, fails.
        JSONObject registry = new JSONObject(readText(registryFile));
        for (String alias : registry.keySet()) {
            // Each alias must map to a JSON object, otherwise getJSONObject throws.
            resourceMap.put(alias, resourceBuilder.apply(alias, registry.getJSONObject(alias)));
        }
    }

    private static String readText(String path) {
        try (InputStream in = new ClassPathResource(path).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 资源类型
     */
    public abstract String getResType();

    /**
     * 是否支持编译
     */
    public abstract boolean isSupportCompile();

    public Map<String, T> getAllMap() {
        // Returns the live map, not a copy, so changes made by callers alter later lookups.
        return resourceMap;
    }

    public T getResource(String alias) {
        T resource = resourceMap.get(alias);
        if (resource == null) {
            throw new ServiceException(getResType() + "资源[" + alias + "]不存在", 404);
        }
        return resource;
    }

    /**
     * 通用资源
     */
    public static class CommonResource {
        private final String alias;
        private final String path;

        public CommonResource(String alias, JSONObject config) {
            this.alias = alias;
            // path is required; a config without it throws JSONException.
            this.path = config.getString("path");
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        /**
         * 读取类路径下path处的资源内容
         */
        public String getSource() {
            // Reread on every call with no caching; a missing file throws UncheckedIOException
            // rather than ServiceException.
            return readText(path);
        }
    }
}
