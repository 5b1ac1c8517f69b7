/*
 * Runs node managers against a naming-server stub. A service-backed manager takes its nodes from
 * the service's instances and picks up an instance added later. An unknown service makes startup
 * throw. A group-backed manager picks the service for its idc from the group conf's idc_map,
 * falling back to backup or default entries. It also takes its retry count, timeout and balance
 * strategy from that conf. The static admin proxy registers the services and instances the
 * managers read.
 */
package com.baidu.driver4j.bdrp.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bdrp.RedisServer;
import com.baidu.driver4j.bdrp.node.selector.RoundRobbinNodeSelector;
import com.baidu.driver4j.bns.BNSProxy;
import com.baidu.driver4j.bns.Group;
import com.baidu.driver4j.bns.Instance;
import com.baidu.driver4j.bns.Service;
import com.baidu.driver4j.bns.stub.NamingServerStub;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BnsSupportsNodeManagerTest {
    private static NamingServerStub server;
    private static BNSProxy admin;

    @BeforeAll
    static void setUp() throws Exception {
        // One stub serves every test in the class, so each test uses service names of its own.
        server = NamingServerStub.start(0, "key");
        admin = BNSProxy.proxy(server.getUrl(), "key");
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    static void createService(String name, int... ports) {
        Service service = new Service();
        service.setServiceName(name);
        admin.createService(service);
        for (int port : ports) {
            addInstance(name, port);
        }
    }

    static void addInstance(String name, int port) {
        Instance instance = new Instance();
        instance.setHostName("127.0.0.1");
        instance.setInstanceId(port);
        instance.addPort("main", port);
        admin.addInstance(name, instance);
    }

    /**
     * Polls every 100 ms for up to 50 rounds, about five seconds, then asserts, so a slow refresh
     * fails with the actual node set in the message.
     */
    static void awaitNodes(NodeManager manager, Set<String> nodes) throws InterruptedException {
        for (int i = 0; i < 50 && !nodes.equals(manager.getNodeMap().keySet()); i++) {
            Thread.sleep(100);
        }
        assertEquals(nodes, manager.getNodeMap().keySet());
    }

    @Test
    void takesNodesFromAService() throws Exception {
        try (RedisServer first = new RedisServer(); RedisServer second = new RedisServer()) {
            createService("bdrp.redis.bj", first.getPort());
            BnsSupportsNodeManager manager = new BnsSupportsNodeManager();
            manager.setBnsServer(server.getUrl());
            manager.setNodes("bdrp.redis.bj");
            // A short update interval lets the instance added later show up within awaitNodes'
            // wait.
            manager.setBnsUpdateInterval(100);
            manager.afterPropertiesSet();
            try {
                // The node set is asserted right after afterPropertiesSet with no waiting, so
                // startup is expected to have read the service already.
                assertEquals(Set.of(first.node()), manager.getNodeMap().keySet());
                assertEquals("PONG", manager.getNode().getJedis().ping());
                addInstance("bdrp.redis.bj", second.getPort());
                awaitNodes(manager, Set.of(first.node(), second.node()));
            } finally {
                // destroy runs even when an assertion fails, so the manager never outlives the
                // test.
                manager.destroy();
            }
        }
    }

    @Test
    void stopsWhenTheServiceCannotBeRead() {
        BnsSupportsNodeManager manager = new BnsSupportsNodeManager();
        manager.setBnsServer(server.getUrl());
        manager.setNodes("bdrp.missing.bj");
        // Starting up on a service the stub does not know is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, manager::afterPropertiesSet);
    }

    @Test
    void takesNodesFromAGroupByIdc() throws Exception {
        createService("grp.bj", 7001);
        createService("grp.sh", 7002);
        createService("grp.gz", 7003);
        // grp.tj is created with no instances, so the tj idc has nothing in its prefer entry and
        // falls back to its backup, sh, which is port 7002.
        createService("grp.tj");
        Group group = new Group();
        group.setName("grp");
        for (String idc : new String[] {"bj", "sh", "gz", "tj"}) {
            group.addServiceName("grp." + idc);
        }
        // In this conf, bj prefers bj with backup sh, tj prefers tj with backup sh, and any other
        // idc uses the default gz. It also sets read timeout 300, write timeout 500, retry 2 and
        // round-robin balance.
        group.setConf("{\"services\":{\"grp\":{\"superStrategy\":{\"Balance\":\"RoundRobin\"},"
                + "\"serviceRtimeout\":300,\"serviceWtimeout\":500,\"serviceRetry\":2,\"idc_map\":{"
                + "\"bj\":{\"prefer\":[\"bj\"],\"backup\":[\"sh\"]},\"tj\":{\"prefer\":[\"tj\"],\"backup\":[\"sh\"]},"
                + "\"default\":{\"prefer\":[\"gz\"]}}}}}");
        admin.createServiceGroup(group);

        BnsGroupSupportsNodeManager bj = groupManager("bj");
        try {
            assertEquals(Set.of("127.0.0.1:7001"), bj.getNodeMap().keySet());
            BdrpNode before = bj.getNode();
            // The retry count from the conf is expected to arrive after the node list, so the test
            // waits up to about five seconds for it to reach 2.
            for (int i = 0; i < 50 && bj.getRetryCountOnError() != 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, bj.getRetryCountOnError());
            // getTimeout is expected to equal serviceWtimeout 500, not serviceRtimeout 300.
            assertEquals(500, bj.getTimeout());
            assertTrue(bj.getNodeSelector() instanceof RoundRobbinNodeSelector);
            assertNotSame(before, bj.getNode("127.0.0.1:7001"));
        } finally {
            bj.destroy();
        }
        // tj falls back to sh at 7002, and hz, which is not in idc_map, gets the default gz at
        // 7003; the node map can still be read after destroy.
        for (String[] idcNode : new String[][] {{"tj", "127.0.0.1:7002"}, {"hz", "127.0.0.1:7003"}}) {
            BnsGroupSupportsNodeManager manager = groupManager(idcNode[0]);
            manager.destroy();
            assertEquals(Set.of(idcNode[1]), manager.getNodeMap().keySet());
        }
    }

    /**
     * Starts a manager for group grp in the given idc; the caller must destroy it.
     */
    static BnsGroupSupportsNodeManager groupManager(String idc) throws Exception {
        BnsGroupSupportsNodeManager manager = new BnsGroupSupportsNodeManager();
        manager.setBnsServer(server.getUrl());
        manager.setNodes("grp");
        manager.setIdc(idc);
        manager.afterPropertiesSet();
        return manager;
    }
}
