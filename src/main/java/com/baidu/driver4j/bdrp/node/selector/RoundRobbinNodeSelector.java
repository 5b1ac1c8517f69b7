/*
 * Cycles through the available node names in sorted order with one shared counter, returning null
 * when none are available.
 */
package com.baidu.driver4j.bdrp.node.selector;

import com.baidu.driver4j.bdrp.node.NodeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Selects the available nodes in turn, in the order of their names.
 */
public class RoundRobbinNodeSelector implements NodeSelector {
    private final AtomicInteger counter = new AtomicInteger();

    @Override
    public String selectNodeName(NodeManager nodeManager) {
        List<String> names = new ArrayList<>(nodeManager.getAvailableNodes().keySet());
        if (names.isEmpty()) return null;
        Collections.sort(names);
        // floorMod keeps the index in range even after the counter wraps negative; with 3 names,
        // counts 0, 1, 2, 3 pick 0, 1, 2, 0.
        return names.get(Math.floorMod(counter.getAndIncrement(), names.size()));
    }
}
