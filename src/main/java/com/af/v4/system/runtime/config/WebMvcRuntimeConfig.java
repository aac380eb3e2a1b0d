/*
 * Registers the multi-data-source interceptor with Spring MVC for every request path, at order -9
 * so it runs ahead of interceptors that have higher order values.
 */
package com.af.v4.system.runtime.config;

import com.af.v4.system.runtime.interceptor.DataSourceInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcRuntimeConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //多数据源拦截器
        registry.addInterceptor(getInterceptor()).addPathPatterns("/**").order(-9);
    }

    /**
     * Builds a new interceptor instance on each call rather than returning a shared bean.
     */
    public DataSourceInterceptor getInterceptor(){
        return new DataSourceInterceptor();
    }
}
