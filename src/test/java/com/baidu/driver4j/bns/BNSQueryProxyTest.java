package com.baidu.driver4j.bns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bns.stub.NamingServerStub;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BNSQueryProxyTest {
    private static final String SERVICE = "query.redis.bj";
    private static NamingServerStub server;
    private static BNSQueryProxy query;

    @BeforeAll
    static void setUp() throws Exception {
        server = NamingServerStub.start(0, "key");
        query = BNSQueryProxy.proxy(server.getUrl());
        BNSProxy admin = BNSProxy.proxy(server.getUrl(), "key");
        Service service = new Service();
        service.setServiceName(SERVICE);
        service.setNodePath("BAIDU_redis");
        admin.createService(service);
        admin.addInstance(SERVICE, instance("127.0.0.1", 6379, false, 0));
        admin.addInstance(SERVICE, instance("localhost", 6380, true, 1));
        Group group = new Group();
        group.setName("query.group");
        group.setNodePath("BAIDU_redis");
        group.addServiceName(SERVICE);
        group.setThresholdPercent(30);
        group.setConf("{\"services\":{}}");
        admin.createServiceGroup(group);
    }

    static Instance instance(String hostName, int port, boolean disable, int status) {
        Instance instance = new Instance();
        instance.setHostName(hostName);
        instance.addPort("main", port);
        instance.setDisable(disable);
        instance.setStatus(status);
        return instance;
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    @Test
    void looksUpAService() {
        assertEquals("BAIDU_redis", query.getService(SERVICE).getNodePath());
        assertTrue(query.isServiceExist(SERVICE));
        assertFalse(query.isServiceExist("missing.redis.bj"));
    }

    @Test
    void listsInstances() {
        assertEquals(2, query.getInstances(SERVICE).size());
        // With true, only the enabled instance on 6379 is left.
        List<Instance> enabled = query.getInstances(SERVICE, true);
        assertEquals(1, enabled.size());
        assertEquals(6379, enabled.get(0).getPort());
        assertEquals("127.0.0.1", enabled.get(0).getIp());
        // Filtering by the status array {1} keeps only the localhost instance.
        assertEquals("localhost", query.getInstances(SERVICE, new int[] {1}).get(0).getHostName());
        assertEquals(6380, query.getInstance(SERVICE, "localhost").getPort());
        // A host with no instance in the service gives null.
        assertNull(query.getInstance(SERVICE, "127.0.0.9"));
        // queryInstances is expected to return the same list as the enabled-only listing.
        assertEquals(enabled, query.queryInstances(SERVICE));
    }

    @Test
    void searchesNames() {
        // Searching by "query.redis" finds the service, and "query.g" finds the group.
        assertEquals(Collections.singletonList(SERVICE), query.queryServiceName("query.redis"));
        assertEquals(Collections.singletonList("query.group"), query.queryServiceGroupName("query.g"));
    }

    @Test
    void readsGroups() {
        Group group = query.getServiceGroup("query.group");
        assertEquals(Collections.singleton(SERVICE), group.getSerivceNames());
        assertEquals(30, group.getThresholdPercent());
        // The conf string comes back unchanged.
        assertEquals("{\"services\":{}}", group.getConf());
        assertEquals(Arrays.asList("query.group"), query.getServiceGroupListByNodePath("BAIDU_redis"));
    }

    @Test
    void failureRepliesAndEmptyNames() {
        // Missing names read as null, but a name search with no match throws BNS_RET_ERROR.
        assertNull(query.getService("missing.redis.bj"));
        assertNull(query.getInstances("missing.redis.bj"));
        assertNull(query.getServiceGroup("missing.group"));
        BNSException searchFailed = assertThrows(BNSException.class, () -> query.queryServiceName("nothing-like-it"));
        assertEquals(BNSException.ErrorCode.BNS_RET_ERROR, searchFailed.getErrorCode());

        // a proxy whose server is gone fails with BNS_RET_UNKNOWN if it sends anything
        BNSQueryProxy unreachable = BNSQueryProxy.proxy("http://127.0.0.1:1/webfoot/index.php");
        // No server listens on port 1, so a real request fails with BNS_RET_UNKNOWN.
        assertEquals(BNSException.ErrorCode.BNS_RET_UNKNOWN,
                assertThrows(BNSException.class, () -> unreachable.getService(SERVICE)).getErrorCode());
        // Empty or null names are rejected with BNS_INPUT_ERROR_PARAM even on the unreachable
        // proxy, so these calls fail on their input rather than on the connection.
        for (Runnable call : Arrays.<Runnable>asList(() -> unreachable.getService(""),
                () -> unreachable.getInstance(SERVICE, null), () -> unreachable.queryServiceName(""),
                () -> unreachable.getServiceGroup(null), () -> unreachable.getServiceGroupListByNodePath(""))) {
            assertEquals(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                    assertThrows(BNSException.class, call::run).getErrorCode());
        }
    }
}
