/*
 * Integration tests that start the library configuration with the example beans against a live
 * Redis. The lock tests check that the supplier runs while the lock is held, that zero or negative
 * times fall back to defaults, and that a timeout gives the fallback or a RedissonLockException.
 * The cache tests check key format, expiry, null results, failures, hash fields and deletion. Each
 * test builds its own context and clears the example's cache keys first, so call counts start at
 * zero.
 */
package com.jalnerix.redisson;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.thread.ThreadUtil;

import com.jalnerix.redisson.Example.Svc;
import com.jalnerix.redisson.exception.RedissonLockException;
import com.jalnerix.redisson.lock.RedissonDistributedLock;
import com.jalnerix.redisson.redis.cache.CacheAspect;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Runs against the Redis at the setting redis.address, through the library's own configuration. */
class RedissonLockCacheTest {
    /**
     * A lock taken by a foreign thread id so that attempts from the test thread must wait.
     */
    private static final String HELD="test:held";

    private AnnotationConfigApplicationContext context;
    private Svc svc;
    private RedissonDistributedLock lock;
    private RedissonClient redisson;

    @BeforeEach
    void start(){
        context=new AnnotationConfigApplicationContext(RedissonCacheConfiguration.class,Example.Beans.class);
        svc=context.getBean(Svc.class);
        lock=context.getBean(RedissonDistributedLock.class);
        redisson=context.getBean(RedissonClient.class);
        redisson.getKeys().deleteByPattern("cache:Svc*");
    }

    @AfterEach
    void stop(){
        // Deleting the key drops the foreign lock, which would otherwise linger for its 20-second
        // lease into the next test.
        redisson.getKeys().delete(HELD);
        context.close();
    }

    /** Takes HELD for another thread id, as another caller would. */
    private void holdElsewhere() throws Exception {
        // The thread id -7 differs from the test thread's id, so the test thread cannot re-enter
        // this lock.
        redisson.getLock(HELD).lockAsync(20,TimeUnit.SECONDS,-7L).get();
    }

    @Test
    void lockedRunsSupplierUnderLockAndReleasesIt() throws Exception {
        assertSame(redisson,lock.getRedisson());
        assertEquals("held",lock.locked(()->lock.getLock("test:lock").isHeldByCurrentThread()?"held":"free","test:lock"));
        assertFalse(lock.getLock("test:lock").isLocked());
    }

    @Test
    void resultIsReturnedWhenSupplierOutlivesLease() throws Exception {
        // The supplier sleeps 1.5 seconds, past a one-second lease, yet its result must still come
        // back.
        assertEquals("done",lock.locked(()->{ThreadUtil.sleep(1500);return "done";},"test:lock",1,1));
    }

    @Test
    void zeroOrLessTimesFallBackToDefaults() throws Exception {
        // remainTimeToLive is in milliseconds, so a value between 9000 and 10000 shows a default
        // lease of ten seconds.
        long lease=lock.locked(()->lock.getLock("test:lock").remainTimeToLive(),"test:lock",0,-1);
        assertTrue(lease>9000&&lease<=10000,"lease "+lease);
        holdElsewhere();
        long start=System.nanoTime();
        assertEquals("fallback",lock.locked(()->"ran",HELD,0,0,()->"fallback"));
        // 4.5 seconds leaves slack for timer granularity under the expected five-second default
        // wait.
        assertTrue(System.nanoTime()-start>=4_500_000_000L,"waited less than the default 5 seconds");
    }

    @Test
    void timeoutGivesFallbackOrThrows() throws Exception {
        holdElsewhere();
        assertEquals("fallback",lock.locked(()->"ran",HELD,1,10,()->"fallback"));
        assertThrows(RedissonLockException.class,()->lock.locked(()->"ran",HELD,1,10));
    }

    @Test
    void cacheStoresResultUnderGeneratedKeyWithExpiry(){
        assertEquals(70,svc.find(7,"a"));
        assertEquals(70,svc.find(7,"a"));
        assertEquals(1,svc.calls());
        // Key form: the prefix, the simple class name and method name, then the arguments joined
        // with "-".
        RBucket<Object> bucket=redisson.getBucket("cache:Svc.find:7-a");
        assertEquals(70,bucket.get());
        // Milliseconds left must fit within the 60 seconds from @Cache(60).
        assertTrue(bucket.remainTimeToLive()>0&&bucket.remainTimeToLive()<=60000);
    }

    @Test
    void nullResultsAreCachedAndReturnedAsNull(){
        assertNull(svc.find(-1,"a"));
        assertNull(svc.find(-1,"a"));
        assertNull(svc.name(-1));
        assertNull(svc.name(-1));
        // Two runs in total, one per method, so each second call is served its cached null.
        assertEquals(2,svc.calls());
    }

    @Test
    void failuresAreThrownAndNotCached(){
        assertThrows(IllegalStateException.class,()->svc.find(0,"a"));
        // A thrown result leaves no key or field behind.
        assertFalse(redisson.getBucket("cache:Svc.find:0-a").isExists());
        assertThrows(IllegalStateException.class,()->svc.name(0));
        assertFalse(redisson.getMap("cache:Svc.names").containsKey("cache:Svc.name:0"));
    }

    @Test
    void cache2StoresResultAsHashFieldWithExpiry(){
        assertEquals("name1",svc.name(1));
        assertEquals("name1",svc.name(1));
        assertEquals(1,svc.calls());
        RMap<String,Object> hash=redisson.getMap("cache:Svc.names");
        // The field name is the generated method key, while the annotation's key names the hash.
        assertEquals("name1",hash.get("cache:Svc.name:1"));
        assertTrue(hash.remainTimeToLive()>0&&hash.remainTimeToLive()<=60000);
    }

    @Test
    void cache2delDeletesKeySoMethodRunsAgain(){
        svc.name(1);
        svc.clearNames();
        // The whole hash is removed, not just one field.
        assertFalse(redisson.getMap("cache:Svc.names").isExists());
        svc.name(1);
        assertEquals(2,svc.calls());
    }

    @Test
    void keyGeneratorForms() throws Exception {
        CacheAspect aspect=context.getBean(CacheAspect.class);
        Method find=Svc.class.getMethod("find",int.class,String.class);
        Svc target=new Svc();
        // With no arguments the key ends in ":0".
        assertEquals("cache:Svc.find:0",aspect.keyGenerator(target,find));
        assertEquals("cache:Svc.find:7-a",aspect.keyGenerator(target,find,7,"a"));
        // A null argument becomes "0", an int array becomes its elements each followed by a comma,
        // and a list becomes the hash code of its JSON text.
        assertEquals("cache:Svc.find:0-1,2,-"+"[\"x\"]".hashCode(),
                aspect.keyGenerator(target,find,null,new int[]{1,2},List.of("x")));
    }
}
