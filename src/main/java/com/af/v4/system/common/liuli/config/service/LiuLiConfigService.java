/*
 * Serves front-end configuration kept as one JSON object file per name under liuli/config on the
 * classpath. get reads one file and getAll reads them all, and both parse through read, which
 * turns an I/O failure into a 404 ServiceException.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * 前端配置：类路径下liuli/config目录中，每个配置一个JSON文件，文件名即配置名
 */
@Service
public class LiuLiConfigService {
    private static final String CONFIG_PATH = "liuli/config/";
    private static final String SUFFIX = ".json";

    public JSONObject get(String configName) {
        // For example get("app") reads liuli/config/app.json.
        return read(new ClassPathResource(CONFIG_PATH + configName + SUFFIX));
    }

    public JSONObject getAll() throws IOException {
        JSONObject all = new JSONObject();
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:" + CONFIG_PATH + "*" + SUFFIX)) {
            String fileName = resource.getFilename();
            // Strips ".json", so test.json becomes key "test"; a name found in two classpath roots
            // keeps whichever was read last.
            all.put(fileName.substring(0, fileName.length() - SUFFIX.length()), read(resource));
        }
        return all;
    }

    private JSONObject read(Resource resource) {
        try (InputStream in = resource.getInputStream()) {
            return new JSONObject(new JSONTokener(in));
        } catch (IOException e) {
            // Only I/O errors become 404; malformed JSON escapes as the parser's JSONException.
            throw new ServiceException("配置[" + resource.getFilename() + "]不存在", 404);
        }
    }
}
