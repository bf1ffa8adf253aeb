package com.jalnerix.redisson.exception;

/**
 * Thrown when a distributed lock is not acquired within its wait time and no fallback is given.
 */
public class RedissonLockException extends RuntimeException {

    /**
     * Carries only a message, never a cause.
     */
    public RedissonLockException(String message){
        super(message);
    }
}
