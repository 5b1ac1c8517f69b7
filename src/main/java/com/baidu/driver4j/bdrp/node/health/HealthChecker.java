/*
 * Periodically probes every node held by a NodeManager and records the outcome in each node's
 * health status. For each node it borrows a Jedis connection, sends a GET on a fixed key, and
 * either returns the connection and clears the node's checking-failure count, or discards the
 * connection and adds one to that count. After all nodes are probed, it asks the manager to
 * refresh disabled nodes. startChecking schedules this task on its own daemon timer.
 */
package com.baidu.driver4j.bdrp.node.health;

import com.baidu.driver4j.bdrp.node.BdrpNode;
import com.baidu.driver4j.bdrp.node.NodeManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class HealthChecker extends TimerTask {
    private static final Logger logger = LoggerFactory.getLogger(HealthChecker.class);
    /**
     * health checking interval in seconds, default 60 seconds(1 mins)
     */
    private long checkInterval = 60L;

    private Lock lock = new ReentrantLock();
    private NodeManager nodeManager;
    /**
     * A daemon timer, so it does not keep the JVM running. After stopChecking cancels it,
     * startChecking throws IllegalStateException. A second startChecking call throws too, because
     * a TimerTask can be scheduled only once.
     */
    private Timer timer = new Timer(true);

    @Override
    public void run() {
        // tryLock returns at once, so an overlapping run is skipped rather than queued behind the
        // current one.
        if (!lock.tryLock()) {
            logger.warn("Last checking is not ended, ignore this checking.");
            return;
        }
        try {
            check();
        } catch (Exception e) {
            logger.error("Exception occurred while checking BDRP nodes", e);
        } finally {
            lock.unlock();
        }
    }

    public void check() {
        if (nodeManager == null) {
            logger.warn("NodeManager is Null!");
            return;
        }
        Map<String, BdrpNode> nodeMap = nodeManager.getNodeMap();
        for (Map.Entry<String, BdrpNode> entry : nodeMap.entrySet()) {
            BdrpNode node = entry.getValue();
            Jedis jedis = null;
            try {
                jedis = node.getJedis();
                // The reply is ignored; only whether the round trip throws decides the outcome.
                jedis.get("DO_NOT_USE_THIS_KEY_JUST_FOR_TEST_IN_BAIDU_DRIVER".getBytes());
                node.returnJedis(jedis);
                node.getHealthStatus().resetCheckingFailureCount();
            } catch (Exception e) {
                // jedis is still null when getJedis itself threw, so there is no connection to
                // give back.
                if (jedis != null) {
                    node.returnBrokenJedis(jedis);
                }
                logger.warn("Exception occurred while checking BDRP Node " + entry.getKey(), e);
                node.getHealthStatus().recordCheckingFailure();
            }
        }

        // Runs after the whole sweep, so it sees every node's updated checking-failure count.
        nodeManager.refreshDisabledNodes();
    }

    public void stopChecking() {
        timer.cancel();
    }

    public void startChecking() {
        // Seconds become milliseconds for both the first delay and the period, so the default 60
        // gives a first check after 60000 ms, then one every 60000 ms.
        timer.scheduleAtFixedRate(this, checkInterval * 1000, checkInterval * 1000);
    }

    public void setNodeManager(NodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }
}
