/*
 * Runnable demo that wires the library configuration to a single-server RedissonClient and to a
 * Svc whose methods carry the cache annotations. It calls each method twice and prints the
 * results, how many method bodies ran and a value computed under a lock. The tests reuse Beans and
 * Svc as their fixtures.
 */
package com.jalnerix.redisson;

import com.jalnerix.redisson.lock.RedissonDistributedLock;
import com.jalnerix.redisson.redis.cache.Cache;
import com.jalnerix.redisson.redis.cache.Cache2;
import com.jalnerix.redisson.redis.cache.Cache2del;

import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Example: the library's configuration, a RedissonClient for the setting redis.address and a
 * small cached service. Run it with: mvn -B -q test-compile exec:java
 */
public class Example {

    @Configuration
    public static class Beans {
        @Bean
        public RedissonClient redissonClient(){
            Config config=new Config();
            // The address comes from the system property redis.address, falling back to a local
            // Redis on the default port.
            config.useSingleServer().setAddress(System.getProperty("redis.address","redis://127.0.0.1:6379"));
            return Redisson.create(config);
        }

        @Bean
        public Svc svc(){
            return new Svc();
        }
    }

    public static class Svc {
        /**
         * Counts only bodies that actually ran, so cache hits leave it unchanged.
         */
        private final AtomicInteger calls=new AtomicInteger();

        public int calls(){
            return calls.get();
        }

        /**
         * Per the Cache annotation's unit, 60 means a sixty-second expiry. Id 0 throws and a
         * negative id returns null, so failures and null results can both be exercised.
         */
        @Cache(60)
        public Integer find(int id,String name){
            calls.incrementAndGet();
            if(id==0) throw new IllegalStateException("no id 0");
            return id<0?null:id*10;
        }

        /**
         * All results of name share one hash under this key, and each call's generated key is its
         * field.
         */
        @Cache2(key="cache:Svc.names",expire=60)
        public String name(int id){
            calls.incrementAndGet();
            if(id==0) throw new IllegalStateException("no id 0");
            return id<0?null:"name"+id;
        }

        /**
         * The body is empty: only the annotation's deletion of the shared hash matters.
         */
        @Cache2del(key="cache:Svc.names")
        public void clearNames(){}
    }

    public static void main(String[] args) throws Exception {
        try(AnnotationConfigApplicationContext context=
                    new AnnotationConfigApplicationContext(RedissonCacheConfiguration.class,Beans.class)){
            Svc svc=context.getBean(Svc.class);
            RedissonDistributedLock lock=context.getBean(RedissonDistributedLock.class);
            // Clears cache keys left by earlier runs, so the first call of each method really runs
            // its body.
            lock.getRedisson().getKeys().deleteByPattern("cache:Svc*");
            System.out.println("find(7,a): "+svc.find(7,"a")+", again: "+svc.find(7,"a"));
            System.out.println("find(-1,a): "+svc.find(-1,"a")+", again: "+svc.find(-1,"a"));
            System.out.println("name(1): "+svc.name(1)+", again: "+svc.name(1));
            svc.clearNames();
            System.out.println("after clearNames, name(1): "+svc.name(1));
            System.out.println("method calls: "+svc.calls());
            // The supplier runs while the lock named example:lock is held, and its value is what
            // locked returns.
            System.out.println("locked: "+lock.locked(()->"ran under lock","example:lock"));
        }
    }
}
