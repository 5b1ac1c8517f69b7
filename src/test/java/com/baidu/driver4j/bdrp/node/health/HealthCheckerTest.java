/*
 * Checks health tracking in two ways. First, a background check every second takes a stopped
 * server out of the available nodes and brings it back after a restart. Second, a HealthStatus
 * stops counting a recorded failure once its period has passed.
 */
package com.baidu.driver4j.bdrp.node.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bdrp.RedisServer;
import com.baidu.driver4j.bdrp.node.NodeManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HealthCheckerTest {

    @Test
    void disablesFailingNodesAndBringsThemBack() throws Exception {
        try (RedisServer first = new RedisServer(); RedisServer second = new RedisServer()) {
            HealthCriteria criteria = new HealthCriteria();
            // A one-second period leaves room for several check rounds within awaitAvailable's
            // five-second wait.
            criteria.setPeriod(1);
            criteria.setTimeUnit(TimeUnit.SECONDS);
            criteria.setCheckingFailThreshold(2);
            NodeManager manager = new NodeManager();
            manager.setHealthCriteria(criteria);
            manager.setNodes(first.node() + ";" + second.node());
            manager.init();
            try {
                second.stop();
                awaitAvailable(manager, Set.of(first.node()));
                // start reuses the same port, so the node name is unchanged and the node can
                // return to the available set.
                second.start();
                awaitAvailable(manager, Set.of(first.node(), second.node()));
            } finally {
                manager.destroy();
            }
        }
    }

    @Test
    void resetsFailureCountOncePeriodHasPassed() throws Exception {
        HealthCriteria criteria = new HealthCriteria();
        criteria.setPeriod(200);
        criteria.setTimeUnit(TimeUnit.MILLISECONDS);
        criteria.setDisableThreshold(1);
        HealthStatus status = new HealthStatus(criteria);
        status.recordFailure();
        // While the 200 ms period is still running, refreshFailureCount gives false; after 300 ms
        // it gives true and the status counts as healthy again.
        assertFalse(status.refreshFailureCount());
        Thread.sleep(300);
        assertTrue(status.refreshFailureCount());
        assertTrue(status.isHealth());
    }

    /**
     * Polls the available node set every 100 ms for up to 50 rounds, then asserts the expected
     * set.
     */
    static void awaitAvailable(NodeManager manager, Set<String> nodes) throws InterruptedException {
        for (int i = 0; i < 50 && !nodes.equals(manager.getAvailableNodes().keySet()); i++) {
            Thread.sleep(100);
        }
        assertEquals(nodes, manager.getAvailableNodes().keySet());
    }
}
