package com.af.v4.system.common.expression.core;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 替身（stand-in）：Logic语言是外部的专有语言，此处不重建。
 * 本类把Logic源码交给Spring的SpEL解析与执行：请求参数以变量#data（Map）传入，
 * 结果中的Map转为JSONObject、集合转为JSONArray，与Logic的org.json取值一致。
 */
public class Program {
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private final String source;

    public Program(String source) {
        this.source = source;
    }

    /**
     * 解析源码，源码有误时抛出带解析器消息的RuntimeException
     */
    public Expression parse() {
        return PARSER.parseExpression(source);
    }

    /**
     * 以data为参数执行
     */
    public Object run(JSONObject data) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        context.setVariable("data", data.toMap());
        Object result = parse().getValue(context);
        if (result instanceof Map<?, ?> map) {
            return new JSONObject(map);
        }
        if (result instanceof Collection<?> list) {
            return new JSONArray(list);
        }
        return result;
    }
}
