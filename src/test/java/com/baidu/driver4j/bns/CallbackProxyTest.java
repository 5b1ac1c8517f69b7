/*
 * Tests the polling callback proxies against an in-process NamingServerStub. One server and one
 * admin BNSProxy are shared by all tests, and each test creates its own uniquely named service so
 * tests do not see each other's data. Each test starts a proxy with an interval of 100, registers
 * a callback that pushes whatever it receives onto a queue, and then reads that queue. The test
 * expects a first call for the current state, silence while nothing changes, a new call after an
 * admin write, and silence after unregistering. Every started proxy is stopped in a finally block.
 */
package com.baidu.driver4j.bns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baidu.driver4j.bns.stub.NamingServerStub;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallbackProxyTest {
    private static NamingServerStub server;
    private static BNSProxy admin;

    @BeforeAll
    static void setUp() throws Exception {
        // Port 0 binds a free port, and getUrl reports the port that was actually bound.
        server = NamingServerStub.start(0, "key");
        // The server accepts write commands only with the key it was started with, so the admin
        // proxy is given that same key.
        admin = BNSProxy.proxy(server.getUrl(), "key");
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Returns the local Service so a test can change its fields and send it back with
     * updateService.
     */
    static Service createService(String name) {
        Service service = new Service();
        service.setServiceName(name);
        admin.createService(service);
        return service;
    }

    /**
     * Instances in a test differ only by host name, and the server uses the host name to refuse
     * duplicates.
     */
    static Instance instance(String hostName) {
        Instance instance = new Instance();
        instance.setHostName(hostName);
        instance.addPort("main", 6379);
        return instance;
    }

    /**
     * Returns null after 3 seconds without a call, so a missing callback fails the assertion
     * instead of hanging the test.
     */
    static <T> T next(BlockingQueue<T> calls) throws InterruptedException {
        return calls.poll(3, TimeUnit.SECONDS);
    }

    /**
     * Expected to return null; a value arriving within 400 ms means an unexpected callback.
     */
    static <T> T none(BlockingQueue<T> calls) throws InterruptedException {
        return calls.poll(400, TimeUnit.MILLISECONDS);
    }

    /**
     * A queue that is also the callback, so that each delivered instance list is queued and can be
     * read with next or none. The callback's serviceName argument is ignored.
     */
    static class InstanceCalls extends LinkedBlockingQueue<List<Instance>> implements BNSCallback {
        private final String serviceName;

        InstanceCalls(String serviceName) {
            this.serviceName = serviceName;
        }

        public List<String> getServiceNames() {
            return Collections.singletonList(serviceName);
        }

        public void callback(String serviceName, List<Instance> instances) {
            add(instances);
        }
    }

    @Test
    void callsBackOnServiceChanges() throws Exception {
        Service service = createService("watch.service");
        BlockingQueue<Service> calls = new LinkedBlockingQueue<>();
        BNSServiceCallbackProxy proxy = new BNSServiceCallbackProxy(BNSQueryProxy.proxy(server.getUrl()));
        proxy.setInterval(100);
        proxy.start();
        BNSServiceCallback callback = new BNSServiceCallback() {
            public List<String> getServiceNames() {
                return Collections.singletonList("watch.service");
            }

            public void callback(String serviceName, Service newService) {
                calls.add(newService);
            }
        };
        proxy.register(callback);
        try {
            // The first poll after registration delivers the service even though nothing changed.
            assertNotNull(next(calls));
            assertNull(none(calls));
            service.setRunUser("changed");
            admin.updateService(service);
            // Only the changed runUser tells this call apart from the first one.
            assertEquals("changed", next(calls).getRunUser());
            proxy.unRegister(callback);
            service.setRunUser("unwatched");
            admin.updateService(service);
            // After unRegister, a real change to the service must produce no call.
            assertNull(none(calls));
        } finally {
            proxy.stop();
        }
    }

    @Test
    void callsBackOnGroupChanges() throws Exception {
        createService("watch.group.member");
        Group group = new Group();
        group.setName("watch.group");
        group.addServiceName("watch.group.member");
        group.setThresholdPercent(10);
        admin.createServiceGroup(group);
        BlockingQueue<Group> calls = new LinkedBlockingQueue<>();
        BNSServiceGroupCallbackProxy proxy = new BNSServiceGroupCallbackProxy(BNSQueryProxy.proxy(server.getUrl()));
        proxy.setInterval(100);
        proxy.start();
        proxy.register(new BNSServiceGroupCallback() {
            public List<String> getServiceGroupNames() {
                return Collections.singletonList("watch.group");
            }

            public void callback(String serviceGroupName, Group newServiceGroup) {
                calls.add(newServiceGroup);
            }
        });
        try {
            assertEquals(10, next(calls).getThresholdPercent());
            assertNull(none(calls));
            group.setThresholdPercent(20);
            // The server's SaveGroup replaces a group of the same name, so a second
            // createServiceGroup call acts as the update here.
            admin.createServiceGroup(group);
            assertEquals(20, next(calls).getThresholdPercent());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void callsBackOnInstanceChanges() throws Exception {
        createService("watch.instances");
        admin.addInstance("watch.instances", instance("127.0.0.1"));
        InstanceCalls calls = new InstanceCalls("watch.instances");
        BNSCallbackProxy proxy = new BNSCallbackProxy(BNSQueryProxy.proxy(server.getUrl()));
        proxy.setInterval(100);
        proxy.start();
        proxy.register(calls);
        try {
            assertEquals(1, next(calls).size());
            assertNull(none(calls));
            admin.addInstance("watch.instances", instance("127.0.0.2"));
            assertEquals(2, next(calls).size());
            admin.removeInstance("watch.instances", "127.0.0.1");
            assertEquals("127.0.0.2", next(calls).get(0).getHostName());
        } finally {
            proxy.stop();
        }
    }

    @Test
    void registrationRules() throws Exception {
        createService("watch.rules");
        admin.addInstance("watch.rules", instance("127.0.0.1"));
        InstanceCalls calls = new InstanceCalls("watch.rules");
        // With no query proxy set, register is expected to fail with BNS_INPUT_ERROR_PARAM before
        // start is ever called.
        BNSCallbackProxy proxy = new BNSCallbackProxy();
        assertEquals(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                assertThrows(BNSException.class, () -> proxy.register(calls)).getErrorCode());

        proxy.setBnsQueryAgentProxy(BNSQueryAgentProxy.proxy(server.getUrl()));
        proxy.setInterval(100);
        // With overriding off, a second callback for the same service name must be refused, as the
        // next register checks.
        proxy.setOverrideExist(false);
        proxy.start();
        proxy.register(calls);
        try {
            assertThrows(BNSException.class, () -> proxy.register(new InstanceCalls("watch.rules")));
            assertEquals("127.0.0.1", next(calls).get(0).getHostName());
            proxy.unRegister(calls);
            admin.addInstance("watch.rules", instance("127.0.0.2"));
            assertNull(none(calls));
        } finally {
            proxy.stop();
        }
    }
}
