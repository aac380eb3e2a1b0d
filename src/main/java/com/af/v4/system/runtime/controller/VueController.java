/*
 * Serves configuration JSON over GET, returning either one named config, with a trailing .json
 * stripped from the name, or all configs when no name is given. Both cases go through getResponse,
 * which fetches the config from LiuLiConfigService and returns its JSON text.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 描述：提供vue前端读取配置的控制器
 *
 */
@Deprecated(since = "1.0.0")
@RestController
@RequestMapping("/vue")
public class VueController {
    private final LiuLiConfigService liuLiConfigService;

    public VueController(LiuLiConfigService liuLiConfigService) {
        this.liuLiConfigService = liuLiConfigService;
    }

    /**
     * 获取指定名称的config
     *
     * @param configName 配置名称
     * @return 返回该配置
     */
    @GetMapping("/{configName}")
    public ResponseEntity<String> getConfig(@PathVariable String configName) {
        if (configName.endsWith(".json")) {
            // The name is cut at the first ".json", so "a.json.json" becomes "a".
            configName = configName.substring(0, configName.indexOf(".json"));
        }
        return getResponse(configName);
    }

    /**
     * 获取全部config
     *
     * @return 返回全部配置
     */
    @GetMapping
    public ResponseEntity<String> getAllConfig() {
        return getResponse(null);
    }

    private ResponseEntity<String> getResponse(String configName) {
        try {
            JSONObject config;
            // A null name means fetch every config, which is how getAllConfig uses this method.
            if (configName == null) {
                config = liuLiConfigService.getAll();
            } else {
                config = liuLiConfigService.get(configName);
            }
            return ResponseEntity.status(HttpStatus.OK).body(config.toString());
        } catch (Exception e) {
            // Any failure, including a null config that makes toString throw, is turned into HTTP
            // status 704 with a fixed message instead of being propagated.
            return ResponseEntity.status(704).body("获取配置信息失败");
        }
    }
}
