/*
 * Thin wrapper that maps simple get/set calls onto a RedissonClient. Plain values live in buckets
 * with their own time to live. hget and hset read and write one field of a Redis hash, which has
 * no per-field expiry, so a hash's lifetime can only be set for the whole key through expire.
 */
package com.jalnerix.redisson.redis;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;

/**
 * Plain Redis operations over a RedissonClient, as CacheAspect uses them.
 */
public class RedissonTemplete {

    private final RedissonClient redissonClient;

    public RedissonTemplete(RedissonClient redissonClient){
        this.redissonClient=redissonClient;
    }

    public Object get(String key){
        return redissonClient.getBucket(key).get();
    }

    public void set(String key,Object value,long timeToLive,TimeUnit timeUnit){
        redissonClient.getBucket(key).set(value,timeToLive,timeUnit);
    }

    public Object hget(String hashKey,String field){
        return redissonClient.getMap(hashKey).get(field);
    }

    public void hset(String hashKey,String field,Object value){
        // fastPut does not fetch the previous value, so hset returns nothing.
        redissonClient.getMap(hashKey).fastPut(field,value);
    }

    public boolean expire(String key,long timeToLive,TimeUnit timeUnit){
        return redissonClient.getKeys().expire(key,timeToLive,timeUnit);
    }

    public long del(String key){
        return redissonClient.getKeys().delete(key);
    }
}
