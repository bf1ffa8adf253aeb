/*
 * Caches method results through RedissonTemplete for methods annotated Cache or Cache2, and
 * deletes a Cache2 name after methods annotated Cache2del. Both caching advices build a key from
 * the target class, method name and arguments and look it up. On a miss they take the distributed
 * lock "cache_lock_"+key, check the cache again, and only then run the method and store its
 * result. The second check lets a caller that waited on the lock reuse the value stored by the
 * caller before it instead of running the method again. Null results are stored as the string
 * "null" so that they are cached too.
 */
package com.jalnerix.redisson.redis.cache;

import com.alibaba.fastjson.JSON;
import com.jalnerix.redisson.lock.RedissonDistributedLock;
import com.jalnerix.redisson.redis.RedissonTemplete;
import com.uniapis.logger.Ulog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

@Aspect
public class CacheAspect {
    private final Logger logger= LoggerFactory.getLogger(CacheAspect.class);

    @Autowired
    private RedissonTemplete redissonTemplete;

    @Autowired
    private RedissonDistributedLock redissonDistributedLock;

    /**
     * Sentinel stored in place of a null result; reading it back yields null, so a method that
     * returns null is not run again on every call.
     */
    private final String DEF_VALUE="null";

    @Pointcut("@annotation(Cache)")
    private void pointcut() {}

    @Pointcut("@annotation(Cache2)")
    private void pointcut2() {}

    @Pointcut("@annotation(Cache2del)")
    private void pointcut2Del() {}

    @Around("pointcut() && @annotation(cache)")
    public Object around(ProceedingJoinPoint point, Cache cache) throws Exception {
        String key = getCacheKey(point);
        // One-element array so the lambda below can assign the result, because a lambda captures
        // only effectively final locals.
        Object[] retval={redissonTemplete.get(key)};
        if (retval[0] != null) {
            if(DEF_VALUE.equals(retval[0]))return null;
            Ulog.debug("执行接口缓存,{0}" + key);
            return retval[0];
        }
        // Uses the default 5 s wait and 10 s lease; if the lock is not won within 5 s,
        // RedissonLockException is thrown and the method does not run.
        return redissonDistributedLock.locked(()->{
            retval[0]=redissonTemplete.get(key);
            if(retval[0]!=null) {
                if(DEF_VALUE.equals(retval[0]))return null;
                return retval[0];
            }
            try {
                // A throwing method passes its failure on to the caller and nothing is cached.
                retval[0]=point.proceed();
            } catch (Throwable throwable) {
                // RuntimeExceptions and Errors pass through unchanged; checked exceptions are
                // wrapped in UndeclaredThrowableException.
                ReflectionUtils.rethrowRuntimeException(throwable);
            }
            // cache.value() is the time to live, in seconds.
            redissonTemplete.set(key, retval[0]==null?DEF_VALUE:retval[0], cache.value(),TimeUnit.SECONDS);
            return retval[0];
        },"cache_lock_"+key);
    }

    @Around("pointcut2() && @annotation(cache2)")
    public Object around(ProceedingJoinPoint point, Cache2 cache2) throws Exception {
        Assert.notNull(cache2.key(),"cache2 key is not null");

        String key = getCacheKey(point);
        // The generated key is looked up under cache2.key(), so all calls of one annotated method
        // are grouped under that one name.
        Object[] retval={redissonTemplete.hget(cache2.key(),key)};
        if (retval[0] != null) {
            if(DEF_VALUE.equals(retval[0]))return null;
            Ulog.debug(String.format("执行接口缓存%s: 值,%s",key,JSON.toJSON(retval[0])));
            return retval[0];
        }
        return redissonDistributedLock.locked(()->{
            retval[0]=redissonTemplete.hget(cache2.key(),key);
            if(retval[0]!=null) {
                if(DEF_VALUE.equals(retval[0]))return null;
                Ulog.debug(String.format("执行接口缓存%s: %s",key,JSON.toJSON(retval[0])));
                return retval[0];
            }
            try {
                retval[0]=point.proceed();
            } catch (Throwable throwable) {
                ReflectionUtils.rethrowRuntimeException(throwable);
            }
            redissonTemplete.hset(cache2.key(),key, retval[0]==null?DEF_VALUE:retval[0]);

            // The expiry is set on cache2.key() as a whole, not on this result's key, and it is
            // set again on every store.
            redissonTemplete.expire(cache2.key(),cache2.expire(),TimeUnit.SECONDS);
            return retval[0];
        },"cache_lock_"+key);
    }

    @After(value="pointcut2Del() && @annotation(cache2del)")
    public void after(Cache2del cache2del){
        Assert.notNull(cache2del.key(),"cache2 key is not null");
        redissonTemplete.del(cache2del.key());
    }


    private String getCacheKey(ProceedingJoinPoint point) {

        Object target = point.getTarget();
        Method method = ((MethodSignature) point.getSignature()).getMethod();
        Object[] params = point.getArgs();// 参数
        return keyGenerator(target, method, params);
    }

    /**
     * Builds cache:<class simple name>.<method>:<parts>, where each part is followed by '-' and
     * the last '-' is cut off. For example, UserService.find(5, "a") gives
     * cache:UserService.find:5-a, and a call with no arguments returns cache:UserService.find:0
     * before any cutting.
     */
    public String keyGenerator(Object target, Method method, Object... params) {
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append("cache:");
        cacheKey.append(target.getClass().getSimpleName()).append(".").append(method.getName()).append(":");
        if (params.length == 0) {
            return cacheKey.append(0).toString();
        }
        for (Object param : params) {
            if (param == null) {
                // A null argument adds 0.
                cacheKey.append(0);
            } else if (ClassUtils.isPrimitiveArray(param.getClass())) {
                // Primitive arrays add each element followed by a comma; for example, int[]{1,2}
                // adds "1,2," before the '-'.
                int length = Array.getLength(param);
                for (int i = 0; i < length; i++) {
                    cacheKey.append(Array.get(param, i));
                    cacheKey.append(',');
                }
            } else if (ClassUtils.isPrimitiveOrWrapper(param.getClass()) || param instanceof String) {
                cacheKey.append(param);
            } else {// 使用json序列化, 再取hashCode
                // Other objects add the hashCode of their fastjson string, so arguments with equal
                // JSON give equal keys.
                cacheKey.append(JSON.toJSONString(param).hashCode());
            }
            cacheKey.append('-');
        }
        String key = cacheKey.toString();
        // Drops the trailing '-' left after the last argument.
        key = key.substring(0, key.length() - 1);

        return key;
    }


}
