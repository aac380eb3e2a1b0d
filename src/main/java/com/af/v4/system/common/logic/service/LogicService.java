/*
 * Runs a Logic by alias: the mapper finds it (404 if unknown), its source is reread from the
 * classpath on each call, and params must parse as a JSON object.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Logic执行服务
 */
@Service
public class LogicService {
    private final LogicMapper logicMapper;

    public LogicService(LogicMapper logicMapper) {
        this.logicMapper = logicMapper;
    }

    /**
     * 执行Logic
     *
     * @param logicName Logic名称
     * @param params    参数（JSON对象串），执行时作为data
     * @return 执行结果
     */
    public Object run(String logicName, String params) {
        String source = logicMapper.getResource(logicName).getSource();
        return new Program(source).run(new JSONObject(params));
    }

    /**
     * 异步执行Logic
     */
    public CompletableFuture<Object> runAsync(String logicName, String params) {
        // Runs on the common ForkJoinPool, so request-thread ThreadLocals such as the data source
        // are absent there.
        return CompletableFuture.supplyAsync(() -> run(logicName, params));
    }
}
