/*
 * Exercises the write-capable proxy against a naming-server stub. It covers creating, updating,
 * reading and removing services, instances and groups, batch machine adds with a size limit, and
 * authorization with the right and a wrong key. It also checks the error codes for refused or
 * invalid calls. All tests share one stub and one admin proxy, so each test uses its own names.
 */
package com.baidu.driver4j.bns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bns.stub.NamingServerStub;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BNSProxyTest {
    private static NamingServerStub server;
    private static BNSProxy admin;

    @BeforeAll
    static void setUp() throws Exception {
        server = NamingServerStub.start(0, "key");
        admin = BNSProxy.proxy(server.getUrl(), "key");
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    static Service createService(String name) {
        Service service = new Service();
        service.setServiceName(name);
        service.setNodePath("BAIDU_test");
        admin.createService(service);
        return service;
    }

    static Instance instance(String hostName, int port, int instanceId) {
        Instance instance = new Instance();
        instance.setHostName(hostName);
        instance.addPort("main", port);
        instance.setInstanceId(instanceId);
        return instance;
    }

    /**
     * Asserts that the call throws BNSException and that its error code equals code.
     */
    static void assertError(BNSException.ErrorCode code, Executable call) {
        assertEquals(code, assertThrows(BNSException.class, call).getErrorCode());
    }

    @Test
    void managesServices() {
        Service service = createService("manage.service");
        // On an existing name, createService with true is expected to succeed, while plain
        // createService fails with BNS_RET_ERROR.
        admin.createService(service, true);
        assertError(BNSException.ErrorCode.BNS_RET_ERROR, () -> admin.createService(service));
        service.setRunUser("work");
        service.setMatrixSu(true);
        admin.updateService(service);
        Service read = admin.getService("manage.service");
        assertEquals("work", read.getRunUser());
        assertTrue(read.isMatrixSu());
        admin.removeService("manage.service");
        assertFalse(admin.isServiceExist("manage.service"));
    }

    @Test
    void managesInstances() {
        createService("manage.instances");
        admin.addInstance("manage.instances", instance("127.0.0.1", 6379, 1));
        admin.addInstances("manage.instances",
                Arrays.asList(instance("127.0.0.2", 6379, 1), instance("127.0.0.3", 6379, 1)));
        assertEquals(3, admin.getInstances("manage.instances").size());

        Instance whole = instance("127.0.0.1", 7000, 1);
        // The full update replaces the main port, so 6379 becomes 7000.
        admin.updateInstance("manage.instances", whole);
        assertEquals(7000, admin.getInstance("manage.instances", "127.0.0.1").getPort());

        Instance tagOnly = new Instance();
        tagOnly.setHostName("127.0.0.1");
        tagOnly.setTag("master");
        // With true, only the tag set on tagOnly is applied, so port 7000 and instance id 1 stay
        // as they were.
        admin.updateInstance("manage.instances", tagOnly, true);
        Instance merged = admin.getInstance("manage.instances", "127.0.0.1");
        assertEquals("master", merged.getTag());
        assertEquals(7000, merged.getPort());
        assertEquals(1, merged.getInstanceId());

        // One removal names the instance id and the other only the host; three instances minus two
        // leaves one.
        admin.removeInstance("manage.instances", "127.0.0.2", 1);
        admin.removeInstance("manage.instances", "127.0.0.3");
        assertEquals(1, admin.getInstances("manage.instances").size());
        admin.removeAllInstances("manage.instances");
        assertTrue(admin.getInstances("manage.instances").isEmpty());
    }

    @Test
    void addsMachinesInABatch() {
        createService("manage.machines");
        // Adds two host names as instances, and getInstances with true is expected to list both.
        admin.addMachineNames("manage.machines", Arrays.asList("127.0.0.4", "127.0.0.5"), true);
        List<Instance> instances = admin.getInstances("manage.machines", true);
        assertEquals(2, instances.size());

        // A batch of two against a limit of one fails with BNS_INPUT_ERROR_PARAM; the limit goes
        // back to 500 afterwards because the proxy is shared.
        admin.setMaxBatchAddSize(1);
        try {
            assertError(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                    () -> admin.addMachineNames("manage.machines", Arrays.asList("127.0.0.6", "127.0.0.7"), true));
        } finally {
            admin.setMaxBatchAddSize(500);
        }
    }

    @Test
    void checksAuthorization() {
        assertTrue(admin.checkAuthorize("BAIDU_test"));
        // A proxy built with a wrong key is refused for the same node path.
        assertFalse(BNSProxy.proxy(server.getUrl(), "wrong").checkAuthorize("BAIDU_test"));
    }

    @Test
    void managesGroups() {
        createService("manage.group.member");
        Group group = new Group();
        group.setName("manage.group");
        group.setNodePath("BAIDU_test");
        group.addServiceName("manage.group.member");
        admin.createServiceGroup(group);
        // Creating the same group again with true is accepted.
        admin.createServiceGroup(group, true);
        assertEquals("BAIDU_test", admin.getServiceGroup("manage.group").getNodePath());
        admin.removeServiceGroup("manage.group");
        // A removed group reads back as null instead of throwing.
        assertNull(admin.getServiceGroup("manage.group"));

        Group empty = new Group();
        empty.setName("manage.empty");
        // A group with no service names is rejected with BNS_INPUT_ERROR_PARAM.
        assertError(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, () -> admin.createServiceGroup(empty));
    }

    @Test
    void writeFailures() {
        BNSProxy wrongKey = BNSProxy.proxy(server.getUrl(), "wrong");
        Service service = new Service();
        service.setServiceName("manage.refused");
        assertError(BNSException.ErrorCode.BNS_RET_ERROR, () -> wrongKey.createService(service));
        // The create refused for the wrong key leaves no service behind.
        assertFalse(admin.isServiceExist("manage.refused"));
        assertError(BNSException.ErrorCode.BNS_RET_ERROR, () -> admin.removeService("manage.missing"));
        assertError(BNSException.ErrorCode.BNS_RET_ERROR,
                () -> admin.addInstance("manage.missing", instance("127.0.0.1", 6379, 1)));
        assertError(BNSException.ErrorCode.BNS_RET_ERROR, () -> admin.removeServiceGroup("manage.missing"));
        // An empty service name is rejected as bad input.
        assertError(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, () -> admin.removeInstance("", "127.0.0.1"));
    }
}
