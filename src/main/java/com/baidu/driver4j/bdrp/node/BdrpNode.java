/*
 * Wraps one pool and updates health on each borrow and return. A failed borrow or a broken return
 * counts as a failure, and a normal return counts as a success. Each borrowed Jedis must come back
 * through returnJedis or returnBrokenJedis so the pool and the health status stay in step.
 */
package com.baidu.driver4j.bdrp.node;

import com.baidu.driver4j.bdrp.node.health.HealthCriteria;
import com.baidu.driver4j.bdrp.node.health.HealthStatus;
import com.baidu.driver4j.bdrp.node.pool.BdrpPool;

import redis.clients.jedis.Jedis;

/**
 * A BDRP node: the connection pool of one "host:port" and its health status.
 */
public class BdrpNode {
    private final String name;
    private final HealthStatus healthStatus;
    private final BdrpPool pool;

    public BdrpNode(String name, HealthCriteria healthCriteria, BdrpPool pool) {
        this.name = name;
        this.healthStatus = new HealthStatus(healthCriteria);
        this.pool = pool;
    }

    public Jedis getJedis() {
        try {
            return pool.getResource();
        } catch (RuntimeException e) {
            // Only a RuntimeException is counted. The failure is recorded before rethrowing, so
            // the caller still sees the original exception.
            healthStatus.recordFailure();
            throw e;
        }
    }

    public void returnJedis(Jedis jedis) {
        // Success is recorded only after the pool takes the resource back. If returnResource
        // throws, no success is counted.
        pool.returnResource(jedis);
        healthStatus.recordSuccess();
    }

    public void returnBrokenJedis(Jedis jedis) {
        pool.returnBrokenResource(jedis);
        healthStatus.recordFailure();
    }

    public boolean isHealth() {
        return healthStatus.isHealth();
    }

    public HealthStatus getHealthStatus() {
        return healthStatus;
    }

    public void destroy() {
        pool.destroy();
    }

    @Override
    public String toString() {
        return "BdrpNode [" + name + "]";
    }
}
