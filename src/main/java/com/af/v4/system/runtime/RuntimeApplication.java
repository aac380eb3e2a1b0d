/*
 * Starts the Spring Boot application, scanning all of com.af.v4.system so that common and runtime
 * components become beans, and supplies the Redisson client those components share.
 */
package com.af.v4.system.runtime;

import com.af.v4.system.runtime.upgrade.BaseUpgradeAppBootstrap;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Logic平台运行时启动类，同时是应用的升级引导（默认不提供升级路径）
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class RuntimeApplication extends BaseUpgradeAppBootstrap {

    public static void main(String[] args) {
        SpringApplication.run(RuntimeApplication.class, args);
    }

    @Bean
    public RedissonClient redissonClient(@Value("${redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }
}
