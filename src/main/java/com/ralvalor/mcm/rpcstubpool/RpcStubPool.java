/*
 * Lends RPC clients from a commons-pool2 GenericObjectPool. getResource borrows a client, and
 * returnResource gives it back for reuse after a good call. returnBrokenResource destroys a client
 * after a failed call, so the pool never lends it again. init must succeed before any other call,
 * since all of them use the pool it builds.
 */
package com.ralvalor.mcm.rpcstubpool;

import com.ralvalor.common.logger.LoggerUtil;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool of RPC clients over commons-pool2. A failed borrow is thrown unchecked; handing back or
 * invalidating a client never throws, so the caller's own answer stands.
 */
public class RpcStubPool<T> {

    private GenericObjectPool<T> pool;

    private String getClassName() {
        return "RpcStubPool";
    }

    @SuppressWarnings("unchecked")
    public boolean init(long logIndex, GenericObjectPoolConfig config, PooledObjectFactory<T> factory) {
        final String logFlag = getClassName() + ".init";
        try {
            // When this throws, init returns false and the pool field keeps its old value, so
            // callers must check the boolean before borrowing.
            pool = new GenericObjectPool<T>(factory, config);
            return true;
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] pool init failed! detail:{}", logIndex, logFlag, e);
            return false;
        }
    }

    /**
     * Unchecked exceptions from borrowObject pass through as they are. Checked ones, such as a
     * factory failing to make a client, are wrapped in IllegalStateException so callers need not
     * declare them.
     */
    public T getResource(long logIndex) {
        try {
            return pool.borrowObject();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot borrow a client: " + e, e);
        }
    }

    public void returnResource(long logIndex, T resource) {
        final String logFlag = getClassName() + ".returnResource";
        // Null is skipped so a finally block can hand back a client even when the borrow never
        // gave one.
        if (resource == null) {
            return;
        }
        try {
            pool.returnObject(resource);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] return failed! detail:{}", logIndex, logFlag, e.toString());
        }
    }

    public void returnBrokenResource(long logIndex, T resource) {
        final String logFlag = getClassName() + ".returnBrokenResource";
        if (resource == null) {
            return;
        }
        try {
            // invalidateObject destroys the client and frees its slot, so the pool can make a new
            // one in its place.
            pool.invalidateObject(resource);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] invalidate failed! detail:{}", logIndex, logFlag, e);
        }
    }

    public void destroy(long logIndex) {
        pool.close();
    }
}
