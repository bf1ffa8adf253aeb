/*
 * Runs a caller's Supplier while holding a Redisson lock named by a key, so callers using the same
 * key take turns. The overloads fill in the default wait of 5 seconds, the default lease of 10
 * seconds and a null fallback. All of them end in doLocked, which tries the lock, runs the
 * supplier or the fallback, and releases the lock in its finally block.
 */
package com.jalnerix.redisson.lock;

import cn.hutool.core.date.DateUtil;

import com.jalnerix.redisson.exception.RedissonLockException;
import com.uniapis.logger.Ulog;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分布式锁工具类
 *
 */
public class RedissonDistributedLock  {

    private static final Logger logger= LoggerFactory.getLogger(RedissonDistributedLock.class);
    /**
     * Client behind every lock this class hands out; it is set only by the constructor.
     */
    private RedissonClient redissonClient;


    /** 默认锁等待时间 */
    private int defaultLockWaitTime = 5;
    /** 默认锁保持时间 */
    private int defaultLockLeaseTime = 10;

    /**
     * 获取redisson实例
     * @return
     */
    public RedissonClient getRedisson(){
        return redissonClient;
    }

    public RedissonDistributedLock(RedissonClient redissonClient){
        this.redissonClient=redissonClient;
    }

    /**
     * Returns the bare lock for callers that lock and unlock it themselves, without doLocked's
     * timeouts or fallback.
     */
    public RLock getLock(String name){
        return getRedisson().getLock(name);
    }

    public <T> T locked(Supplier<T> supplier,String key) throws Exception{
        return this.locked(supplier,key,this.defaultLockWaitTime,this.defaultLockLeaseTime);
    }

    public <T> T locked(Supplier<T> supplier,String key,int lockWaitTime,int lockLeaseTime) throws Exception{
        // Passes a null fallback, so a lock timeout on this path ends in RedissonLockException.
        return this.locked(supplier,key,lockWaitTime,lockLeaseTime,null);
    }
    public <T> T locked(Supplier<T> supplier,String key,Supplier<T> errorSupplier) throws Exception{
        return this.doLocked(supplier,key,this.defaultLockWaitTime,this.defaultLockLeaseTime,errorSupplier);
    }

    public <T> T locked(Supplier<T> supplier,String key,int lockWaitTime,int lockLeaseTime,Supplier<T> errorSupplier) throws Exception{
        return this.doLocked(supplier,key,lockWaitTime,lockLeaseTime,errorSupplier);
    }

    public <T> T doLocked(Supplier<T> supplier,String key,int lockWaitTime,int lockLeaseTime,Supplier<T> errorSupplier) throws Exception{
        // Zero or negative times fall back to the defaults; for example, (0, 30) becomes a 5 s
        // wait with a 30 s lease.
        lockWaitTime=lockWaitTime<=0?this.defaultLockWaitTime:lockWaitTime;
        lockLeaseTime=lockLeaseTime<=0?this.defaultLockLeaseTime:lockLeaseTime;
        //获取默认实例
        RedissonClient redisson=getRedisson();
        //获取锁对象
        RLock lock=redisson.getLock(key);
        boolean locked=false;
        try{
            // Waits up to lockWaitTime seconds, and once held, Redisson frees the lock after
            // lockLeaseTime seconds even if the supplier is still running.
            locked=lock.tryLock(lockWaitTime,lockLeaseTime, TimeUnit.SECONDS);
            if(!locked){
                Ulog.info(String.format("分布式锁等待超时! 等待时长:%d,当前时间为:%s",lockWaitTime,DateUtil.now()));
                if(Objects.isNull(errorSupplier)) {
                    throw new RedissonLockException("获取分布式锁失败");
                }
                return errorSupplier.get();
            }

            return supplier.get();
        }catch (Exception e){
            // Failures from the supplier or the fallback are logged and passed on unchanged, and
            // the finally block still runs.
            Ulog.error(String.format("lock error  当前时间为:%s",DateUtil.now()));
            throw e;
        }finally {
            // Unlock only while this thread still holds the lock: the lease may have run out
            // during the supplier, and unlocking a lock this thread does not hold throws.
            if(locked && lock.isHeldByCurrentThread()) lock.unlock();
        }

    }



}
