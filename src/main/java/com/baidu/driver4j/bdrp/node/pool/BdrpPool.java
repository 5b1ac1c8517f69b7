/*
 * Jedis pool whose connections come from a BdrpFactory bound to one host and port. The first
 * constructor uses Protocol.DEFAULT_TIMEOUT, and the second takes the timeout from the caller.
 */
package com.baidu.driver4j.bdrp.node.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.util.Pool;

public class BdrpPool extends Pool<Jedis> {
    public BdrpPool(final GenericObjectPoolConfig poolConfig, final String host, int port) {
        super(poolConfig, new BdrpFactory(host, port, Protocol.DEFAULT_TIMEOUT, null, 0, null));
    }

    public BdrpPool(final GenericObjectPoolConfig poolConfig, final String host, int port,
                    final int timeout) {
        super(poolConfig, new BdrpFactory(host, port, timeout, null, 0, null));
    }

    @Override
    public void returnBrokenResource(final Jedis resource) {
        // Broken connections are invalidated by the underlying pool instead of being reused.
        returnBrokenResourceObject(resource);
    }

    @Override
    public void returnResource(final Jedis resource) {
        // Clears leftover transaction or pipeline state first, so the next borrower gets a
        // connection in its default state.
        resource.resetState();
        returnResourceObject(resource);
    }
}
