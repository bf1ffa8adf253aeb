/*
 * Marks methods whose results CacheAspect caches under the name key(), keyed by class, method and
 * arguments, with the expire() seconds set on that name at each store.
 */
package com.jalnerix.redisson.redis.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Cache2 {
    /**
     * 使用hash形式
     * 自定义缓存key
     */
    String key();
    /**
     * 缓存过期时间
     * 默认10分钟
     * 单位：秒
     */
    long expire() default 600L;
}
