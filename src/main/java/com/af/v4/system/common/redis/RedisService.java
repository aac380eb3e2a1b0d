/*
 * Thin Redisson wrapper: key-value access through buckets, optionally with expiry, and a helper
 * that runs code while holding a distributed lock.
 */
package com.af.v4.system.common.redis;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Service;

/**
 * Redis服务
 */
@Service
public class RedisService {
    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public Object get(String key) {
        return redissonClient.getBucket(key).get();
    }

    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    /**
     * 设置值
     *
     * @param seconds 存活时间（秒）
     */
    public void set(String key, Object value, long seconds) {
        // The value expires after the given seconds, whereas set(key, value) stores it with no
        // expiry.
        redissonClient.getBucket(key).set(value, Duration.ofSeconds(seconds));
    }

    /**
     * 持有key的分布式锁执行
     *
     * @param waitSeconds  等待锁的时间（秒）
     * @param leaseSeconds 锁的租期（秒）
     * @return supplier的返回值
     * @throws InterruptedException 在等待时间内未拿到锁
     */
    public <T> T lock(String key, int waitSeconds, int leaseSeconds, Supplier<T> supplier) throws InterruptedException {
        // The Lock@ prefix keeps the lock name apart from any data bucket that uses the same key.
        RLock lock = redissonClient.getLock("Lock@" + key);
        // waitSeconds 0 tries only once; Redisson frees the lock after leaseSeconds even if the
        // supplier is still running, so the work must end sooner.
        if (!lock.tryLock(waitSeconds, leaseSeconds, TimeUnit.SECONDS)) {
            throw new InterruptedException("未拿到锁：" + key);
        }
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }
}
