/*
 * Limits concurrent use of each (key, service) pair with a semaphore that is created on first use
 * and kept in a map nested by key, then by service. acquireSemaphore waits a fixed number of
 * seconds for a permit and throws if none frees up. releaseSemaphore returns one permit and throws
 * if the pair was never created. clearInactive drops whole key entries that are not in a given
 * list.
 */
package com.torlelin.iosinfra.api;

import com.google.common.annotations.VisibleForTesting;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwoLevelSemaphore {

    @VisibleForTesting
    static final String ACQUIRE_FAILED_FORMAT = "couldn't acquire lock in %d seconds for KEY: %s and SERVICE: %s";
    @VisibleForTesting
    static final String KEY_NOT_FOUND_FORMAT = "KEY:%s was not acquired";
    @VisibleForTesting
    static final String SERVICE_NOT_FOUND_FORMAT = "SERVICE:%s associated with KEY: %s was not acquired";

    private final Logger log = LoggerFactory.getLogger(TwoLevelSemaphore.class);
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Semaphore>> semaphoresMap = new ConcurrentHashMap<>();
    /**
     * Wait limit in seconds, used for every acquire and quoted in the timeout message.
     */
    private int timeToAcquire;

    public TwoLevelSemaphore(int timeToAcquire) {
        this.timeToAcquire = timeToAcquire;
    }

    /**
     * maxPermits only matters when the pair is first seen: a first call with 2 and a later one
     * with 5 leave the semaphore at 2 permits. Holding the monitor keeps this lookup from
     * interleaving with releaseSemaphore and clearInactive.
     */
    private synchronized Semaphore getSemaphore(String key, String service, int maxPermits) {
        ConcurrentHashMap<String, Semaphore> serviceSemaphoreMap = semaphoresMap.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        return serviceSemaphoreMap.computeIfAbsent(service, k -> new Semaphore(maxPermits));
    }

    public void acquireSemaphore(String key, String service, int maxPermits) throws InterruptedException {
        Semaphore semaphore = getSemaphore(key, service, maxPermits);

        // The wait runs outside the object monitor, because getSemaphore has already returned, so
        // a blocked acquirer does not stop releaseSemaphore from running.
        if (!semaphore.tryAcquire(timeToAcquire, TimeUnit.SECONDS)) {
            throw new RuntimeException(String.format(ACQUIRE_FAILED_FORMAT, timeToAcquire, key, service));
        }

        if (log.isTraceEnabled()) {
            log.trace("Available permits after acquire for SERVICE: {}, KEY {} is: {}", service, key, semaphore.availablePermits());
        }
    }

    /**
     * Throws if either map level lacks the entry, for example after clearInactive has removed the
     * key.
     */
    public synchronized void releaseSemaphore(String key, String service) {
        ConcurrentHashMap<String, Semaphore> serviceSemaphoreMap = semaphoresMap.get(key);

        if (serviceSemaphoreMap == null) {
            throw new RuntimeException(String.format(KEY_NOT_FOUND_FORMAT, key));
        }

        Semaphore semaphore = serviceSemaphoreMap.get(service);
        if (semaphore == null) {
            throw new RuntimeException(String.format(SERVICE_NOT_FOUND_FORMAT, service, key));
        }

        semaphore.release();

        if (log.isTraceEnabled()) {
            log.trace("Available permits after release for SERVICE: {}, KEY {} is: {}", service, key, semaphore.availablePermits());
        }
    }

    /**
     * A later acquire on a removed key gets a fresh semaphore with full permits.
     */
    public synchronized void clearInactive(List<String> activeKeys) {
        Iterator<Map.Entry<String, ConcurrentHashMap<String, Semaphore>>> it = semaphoresMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ConcurrentHashMap<String, Semaphore>> item = it.next();
            if (!activeKeys.contains(item.getKey())) {
                // Removing through the map while iterating is allowed because ConcurrentHashMap
                // iterators are weakly consistent and never throw ConcurrentModificationException.
                semaphoresMap.remove(item.getKey());
            }
        }
    }

    /**
     * Returns the live map itself, so tests see every later change.
     */
    @VisibleForTesting
    ConcurrentHashMap<String, ConcurrentHashMap<String, Semaphore>> getSemaphoresMap() {
        return semaphoresMap;
    }
}
