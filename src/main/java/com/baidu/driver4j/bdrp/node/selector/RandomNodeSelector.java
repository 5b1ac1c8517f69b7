/*
 * Copies the available node names into a fresh list on each call and returns one chosen uniformly
 * by ThreadLocalRandom, or null when none are available.
 */
package com.baidu.driver4j.bdrp.node.selector;

import com.baidu.driver4j.bdrp.node.NodeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Selects one of the available nodes at random.
 */
public class RandomNodeSelector implements NodeSelector {
    @Override
    public String selectNodeName(NodeManager nodeManager) {
        List<String> names = new ArrayList<>(nodeManager.getAvailableNodes().keySet());
        if (names.isEmpty()) return null;
        return names.get(ThreadLocalRandom.current().nextInt(names.size()));
    }
}
