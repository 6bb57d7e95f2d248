/*
 * Pairs a CacheKey with the Runnable that builds the cache it names.
 */
package com.eldato.cache;

public final class CacheTask {
    public final CacheKey key;
    public final Runnable builder;

    public CacheTask(CacheKey key, Runnable builder) {
        this.key = key;
        this.builder = builder;
    }
}
