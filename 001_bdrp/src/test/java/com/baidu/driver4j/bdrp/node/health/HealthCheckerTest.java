package com.baidu.driver4j.bdrp.node.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
                second.start();
                awaitAvailable(manager, Set.of(first.node(), second.node()));
            } finally {
                manager.destroy();
            }
        }
    }

    static void awaitAvailable(NodeManager manager, Set<String> nodes) throws InterruptedException {
        for (int i = 0; i < 50 && !nodes.equals(manager.getAvailableNodes().keySet()); i++) {
            Thread.sleep(100);
        }
        assertEquals(nodes, manager.getAvailableNodes().keySet());
    }
}
