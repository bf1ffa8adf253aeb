/*
 * Marks methods after which CacheAspect deletes whatever is stored under key(), whether the method
 * returns or throws, so a Cache2 key can be cleared this way.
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
public @interface Cache2del {
    /**
     * 自定义缓存key
     */
    String key() default "";
}
