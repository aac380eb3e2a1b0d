/*
 * Exposes HTTP endpoints that run a named logic, either synchronously or asynchronously, with or
 * without the @OpenApi marker. getRequestParams first folds the request body, query parameters
 * and, for non-JSON bodies, the request headers into one JSON string. For synchronous calls,
 * runMain reads the logic's resource settings to decide whether to run it directly or go through a
 * Redis cache guarded by a Redis lock. buildResponse then copies any headers the logic returned
 * onto the HTTP response, converts org.json values into plain maps and lists, and wraps the result
 * in R unless the resource is marked as a callback API.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.plugins.core.ConvertTools;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.runtime.annotation.OpenApi;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 描述：Logic接口控制类
 *
 */
@RestController
@RequestMapping("/logic")
public class LogicController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);
    /**
     * Key under which request headers are stored in the params, and from which buildResponse reads
     * response headers; it is also excluded from the default cache key.
     */
    private static final String RESPONSE_HEADER = "header";
    /**
     * Key holding the real body when a logic result also carries a header object.
     */
    private static final String RESPONSE_CONTENT = "content";
    /**
     * Key used to wrap a scalar result into a single-entry map.
     */
    private static final String RESPONSE_VALUE = "value";
    private final LogicService logicService;

    private final LogicMapper logicMapper;

    private final RedisService redisService;

    public LogicController(LogicService logicService,
                           LogicMapper logicMapper,
                           RedisService redisService) {
        this.logicService = logicService;
        this.logicMapper = logicMapper;
        this.redisService = redisService;
    }

    /**
     * 执行函数
     *
     * @param logicName 函数名称
     * @param values    参数
     * @return 返回
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "{logicName}", produces = "application/json")
    public Object run(@PathVariable("logicName") String logicName,
                      @RequestBody(required = false) String values,
                      HttpServletResponse response,
                      HttpServletRequest request) {
        // Normalises the body and query into one JSON string before the synchronous run.
        String params = getRequestParams(values, request);
        return runMain(logicName, params, request, response);
    }

    /**
     * 执行函数（异步）
     *
     * @param logicName 函数名称
     * @param values    参数
     * @return 返回
     */
    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = "application/json")
    public Object runAsync(@PathVariable("logicName") String logicName,
                           @RequestBody(required = false) String values,
                           HttpServletRequest request) {
        String params = getRequestParams(values, request);
        // The request does not wait for the logic: R.ok("ok") is returned as soon as the future is
        // started, so the result or failure only ever reaches the log.
        logicService.runAsync(logicName, params)
                .whenComplete((o, e) -> {
                    if (o != null) {
                        LOGGER.info("异步调用结果：{}", o);
                    }
                    if (e != null) {
                        LOGGER.error("异步调用Logic[{}]失败", logicName, e);
                    }
                });
        return R.ok("ok");
    }

    /**
     * 执行函数(无token调用)
     *
     * @param logicName 函数名称
     * @param values    参数
     * @return 返回
     */
    @Log(title = "无token调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/{logicName}", produces = "application/json")
    @OpenApi
    public Object runByNoToken(@PathVariable("logicName") String logicName,
                               @RequestBody(required = false) String values,
                               HttpServletResponse response,
                               HttpServletRequest request) {
        // Delegates straight to run, so the only differences from the token-checked endpoint are
        // the @OpenApi marker and the @Log title.
        return run(logicName, values, response, request);
    }

    /**
     * 执行函数（异步）(无token调用)
     *
     * @param logicName 函数名称
     * @param values    参数
     * @return 返回
     */
    @Log(title = "无token异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/async/{logicName}", produces = "application/json")
    @OpenApi
    public Object runAsyncByNoToken(@PathVariable("logicName") String logicName,
                                    @RequestBody(required = false) String values,
                                    HttpServletRequest request) {
        return runAsync(logicName, values, request);
    }

    /**
     * 参数预处理
     *
     * @param values  接口参数
     * @param request 请求对象
     * @return JSON对象
     */
    private String getRequestParams(String values,
                                    HttpServletRequest request) {
        JSONObject paramsJson;
        // Only a body that both starts with { and ends with } is parsed as JSON; "[1,2]", "abc" or
        // a null body take the else branch, and because org.json drops null values on put, a null
        // body leaves no str key.
        if (values != null && values.startsWith("{") && values.endsWith("}")) {
            //参数以JSON为载体
            paramsJson = new JSONObject(values);
        } else {
            //原始字符串作为参数值
            paramsJson = new JSONObject();
            paramsJson.put("str", values);
            //请求header.
            Enumeration<String> headerNames = request.getHeaderNames();
            // Request headers are captured only on this non-JSON path, so a JSON body carries no
            // header entry unless the client put one in it.
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    // When a header appears more than once, only the value getHeader returns is
                    // kept.
                    header.put(headerName, request.getHeader(headerName));
                }
                paramsJson.put(RESPONSE_HEADER, header);
            }
        }
        //请求query
        Map<String, String[]> parameterMap = request.getParameterMap();
        parameterMap.forEach((key, value) -> {
            // Query parameters fill only keys the params do not already have, and only their first
            // value; e.g. body {"a":1} with ?a=2&b=3&b=4 yields a=1 and b="3".
            if (value.length > 0 && !paramsJson.has(key)) {
                paramsJson.put(key, value[0]);
            }
        });
        return paramsJson.toString();
    }

    /**
     * 主函数
     *
     * @param logicName 函数名称
     * @param values    参数值
     * @param request   请求对象
     * @param response  响应对象
     * @return 返回数据
     */
    private Object runMain(String logicName,
                           String values,
                           HttpServletRequest request,
                           HttpServletResponse response) {
        //打印请求唯一标识
        String requestId = request.getHeader("X-Request-ID");
        // The request id is only logged and plays no part in caching or execution.
        if (requestId != null) {
            LOGGER.info("请求唯一标识：{}", requestId);
        }
        //查询Logic资源配置
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        //判断是否开启缓存
        boolean isEnableCache = resource.isCache();
        // Without caching enabled on the resource, the logic runs on every call and Redis is not
        // touched.
        if (!isEnableCache) {
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }
        //缓存模式
        //判断缓存key值
        String cacheKeyValue = resource.getCacheKey();
        if (!values.startsWith("{")) {
            //参数不是JSON串时无法生成缓存key，直接执行不走缓存
            LOGGER.warn("Logic[{}}]的请求参数不满足获取自定义缓存Key，已跳过获取缓存", logicName);
            Object runResult = logicService.run(logicName, values);
            return buildResponse(logicName, runResult, response);
        }
        String paramsStr;
        //请求参数转JSON
        JSONObject params = new JSONObject(values);
        // When the resource names a cache key field that is present in the params, that field's
        // value alone identifies the cache entry, so calls differing only in other fields share
        // one entry; e.g. cacheKey "id" with {"id":5,"page":2} gives paramsStr "5".
        if (cacheKeyValue != null && params.has(cacheKeyValue)) {
            //根据用户自定义键获取缓存值
            paramsStr = params.get(cacheKeyValue).toString();
        } else {
            //采取默认的缓存key值：排序后的参数（不含请求header）做base64编码
            Map<String, Object> keyParams = new TreeMap<>(params.toMap());
            // The header entry is dropped so that requests which differ only in their headers
            // still map to the same cache entry.
            keyParams.remove(RESPONSE_HEADER);
            // Because the TreeMap sorts the keys, {"b":1,"a":2} and {"a":2,"b":1} both become
            // "{a=2, b=1}" before Base64 encoding and so produce the same key.
            paramsStr = ConvertTools.base64Encode(keyParams.toString().getBytes(StandardCharsets.UTF_8));
        }
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
        //根据key取Redis值
        Object cacheResult = redisService.get(cacheKey);
        // This first lookup runs without the lock, so a cache hit costs no lock round trip.
        if (cacheResult != null) {
            LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
            return buildResponse(logicName, cacheResult, response);
        }
        try {
            //redis加锁，设置缓存时间
            long cacheTime = resource.getTime();
            // The supplier runs while holding the Redis lock on cacheKey, and its return value
            // becomes result; the second argument is 0 when the cache time is not positive and 60
            // otherwise.
            var result = redisService.lock(cacheKey, cacheTime <= 0 ? 0 : 60, 300, () -> {
                //如果缓存时间为<=0，则不缓存，直接读取最新值
                if (cacheTime <= 0) {
                    // With a non-positive cache time the logic still runs under the lock, but its
                    // result is never stored.
                    return logicService.run(logicName, values);
                }
                //第二次取缓存数据
                Object newCacheResult = redisService.get(cacheKey);
                if (newCacheResult != null) {
                    LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
                    return newCacheResult;
                }
                //执行Logic.
                newCacheResult = logicService.run(logicName, values);
                // Null results are never cached, so a logic that returns null runs again on every
                // call.
                if (newCacheResult != null) {
                    //缓存数据
                    redisService.set(cacheKey, newCacheResult, cacheTime);
                    LOGGER.info("Logic[{}]缓存成功，存活时间：{}秒", logicName, cacheTime);
                }
                return newCacheResult;
            });
            return buildResponse(logicName, result, response);
        } catch (InterruptedException e) {
            //拿锁异常
            String demoteLogicName = resource.getDemoteLogicName();
            // If waiting for the lock is interrupted, a configured fallback logic runs with the
            // same params; its result is still shaped by the original logicName's resource in
            // buildResponse.
            if (demoteLogicName != null) {
                return buildResponse(logicName, logicService.run(demoteLogicName, values), response);
            }
            // Without a fallback logic, the caller receives a ServiceException with code 409.
            throw new ServiceException("重复请求", 409);
        }
    }

    /**
     * 组装返回结果.
     */
    private Object buildResponse(String logicName,
                                 Object runResult,
                                 HttpServletResponse response) {
        //填入Header.
        if (runResult instanceof JSONObject object) {
            // A result is unwrapped only when it has both header and content: each header entry is
            // set on the HTTP response and content replaces the result; e.g.
            // {"header":{"X-A":1},"content":[1]} sets X-A: 1 and continues with [1].
            if (object.has(RESPONSE_HEADER) && object.has(RESPONSE_CONTENT)) {
                JSONObject paramHeader = object.getJSONObject(RESPONSE_HEADER);
                for (String key : paramHeader.keySet()) {
                    response.setHeader(key, String.valueOf(paramHeader.get(key)));
                }
                runResult = object.get(RESPONSE_CONTENT);
            }
        }

        //org.json转原始数据
        Object result;
        // org.json objects and arrays become maps and lists, plain Maps and Collections pass
        // through unchanged, and null stays null.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else if (runResult == null) {
            result = null;
        } else {
            // Any other value is wrapped; e.g. a result of 5 becomes {"value":5}.
            Map<String, Object> map = new HashMap<>(1);
            map.put(RESPONSE_VALUE, runResult);
            result = map;
        }
        //组装返回结构
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        //处理回调函数
        if (resource.isCallbackApi()) {
            // Callback APIs get the converted result as is, without the R envelope or any status
            // handling.
            return result;
        }
        //处理R格式函数
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            // Parsing through BigDecimal makes 200, "200" and 200.0 all give 200; a non-numeric
            // status throws NumberFormatException.
            int status = new BigDecimal(String.valueOf(map.get("status"))).intValue();
            if (status == 200 && map.containsKey("data")) {
                return R.ok(map.get("data"));
            }
            if (status != 200 && map.containsKey("msg")) {
                // The msg value is cast to String, so a msg that is not a string fails this cast.
                return R.fail(status, (String) map.get("msg"));
            }
        }
        // Results without a status key, and status maps that lack the matching data or msg key,
        // are wrapped whole as a success.
        return R.ok(result);
    }
}
