package com.jalnerix.redisson;

import com.jalnerix.redisson.lock.RedissonDistributedLock;
import com.jalnerix.redisson.redis.RedissonTemplete;
import com.jalnerix.redisson.redis.cache.CacheAspect;

import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Registers the lock, the template and the cache aspect over the RedissonClient bean that the
 * application provides, and turns on AspectJ proxies.
 */
@Configuration
@EnableAspectJAutoProxy
public class RedissonCacheConfiguration {

    /**
     * Needs a RedissonClient bean from the application. The template and the lock share that one
     * client, and without it the context fails to start.
     */
    @Bean
    public RedissonTemplete redissonTemplete(RedissonClient redissonClient){
        return new RedissonTemplete(redissonClient);
    }

    @Bean
    public RedissonDistributedLock redissonDistributedLock(RedissonClient redissonClient){
        return new RedissonDistributedLock(redissonClient);
    }

    /**
     * No constructor arguments are passed here.
     */
    @Bean
    public CacheAspect cacheAspect(){
        return new CacheAspect();
    }
}
