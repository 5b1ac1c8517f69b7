/*
 * Checks a NodeManager built from a semicolon-separated host:port list. It covers node lookup,
 * round-robin alternation, rebuilding node objects and replacing the list. It also checks that
 * malformed entries are dropped, and that disabled nodes or a blank selector result make getNode
 * return null.
 */
package com.baidu.driver4j.bdrp.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bdrp.RedisServer;
import com.baidu.driver4j.bdrp.node.selector.RoundRobbinNodeSelector;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

class NodeManagerTest {

    @Test
    void managesStaticNodes() throws Exception {
        try (RedisServer first = new RedisServer(); RedisServer second = new RedisServer()) {
            NodeManager manager = new NodeManager();
            manager.setNodes(first.node() + ";" + second.node());
            manager.afterPropertiesSet();
            try {
                Jedis jedis = manager.getNode().getJedis();
                assertEquals("PONG", jedis.ping());
                assertTrue(manager.getNodeMap().containsValue(manager.getNode()));

                manager.setNodeSelector(new RoundRobbinNodeSelector());
                BdrpNode node = manager.getNode();
                // Round robin over two nodes alternates, so the next pick differs from node and
                // the pick after it equals node again.
                assertNotEquals(node, manager.getNode());
                assertEquals(node, manager.getNode());

                BdrpNode old = manager.getNode(first.node());
                // refeshNodes(null, true) is expected to replace the node object for first, after
                // which the old object throws JedisException from getJedis.
                manager.refeshNodes(null, true);
                assertNotSame(old, manager.getNode(first.node()));
                assertThrows(JedisException.class, old::getJedis);

                manager.refreshNodes(first.node() + ";127.0.0.1:1");
                assertEquals(set(first.node(), "127.0.0.1:1"), manager.getNodeMap().keySet());
            } finally {
                manager.destroy();
            }
        }
    }

    @Test
    void skipsMalformedNodesAndBlankSelections() throws Exception {
        NodeManager manager = new NodeManager();
        manager.setNodes("127.0.0.1;127.0.0.1:port;127.0.0.1:1:2;127.0.0.1:2");
        // init is used here instead of afterPropertiesSet, and no server needs to run for it.
        manager.init();
        try {
            assertEquals(set("127.0.0.1:2"), manager.getNodeMap().keySet());
            // With the only node disabled, both the default selector and round robin return null,
            // and a selector that names a blank node also gives null.
            manager.getDisabledNodeSet().add("127.0.0.1:2");
            assertNull(manager.getNode());
            manager.setNodeSelector(new RoundRobbinNodeSelector());
            assertNull(manager.getNode());
            manager.setNodeSelector(nodeManager -> " ");
            assertNull(manager.getNode());
        } finally {
            manager.destroy();
        }
    }

    static Set<String> set(String... names) {
        return new HashSet<>(java.util.Arrays.asList(names));
    }
}
