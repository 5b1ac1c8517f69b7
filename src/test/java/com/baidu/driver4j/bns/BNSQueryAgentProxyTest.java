package com.baidu.driver4j.bns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baidu.driver4j.bns.stub.NamingServerStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BNSQueryAgentProxyTest {
    private static final String SERVICE = "agent.redis.bj";
    private static NamingServerStub server;
    private static BNSQueryAgentProxy agent;

    @BeforeAll
    static void setUp() throws Exception {
        server = NamingServerStub.start(0, "key");
        BNSProxy admin = BNSProxy.proxy(server.getUrl(), "key");
        Service service = new Service();
        service.setServiceName(SERVICE);
        service.setRunUser("redis");
        admin.createService(service);
        for (int i = 1; i <= 3; i++) {
            Instance instance = new Instance();
            instance.setHostName("127.0.0." + i);
            instance.addPort("main", 6378 + i);
            instance.setStatus(i == 3 ? 1 : 0);
            admin.addInstance(SERVICE, instance);
        }
        agent = BNSQueryAgentProxy.proxy(server.getUrl());
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    @Test
    void readsRunningInstancesAndService() {
        List<Instance> running = agent.getInstanceByService(SERVICE);
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), hostNames(running));
        // The overload with 100 and queryInstances are expected to give the same two instances.
        assertEquals(running, agent.getInstanceByService(SERVICE, 100));
        assertEquals(running, agent.queryInstances(SERVICE));
        assertEquals("redis", agent.getService(SERVICE).getRunUser());
        assertEquals("redis", agent.getService(SERVICE, 1000).getRunUser());
    }

    @Test
    void picksOneInstanceByStrategy() {
        Instance picked = agent.getInstanceByService(SERVICE, instance -> instance.getPort() == 6380 ? 60 : 10);
        assertEquals("127.0.0.2", picked.getHostName());
        assertEquals("127.0.0.2", agent.getInstanceByService(SERVICE, instance -> 60 - instance.getPort() % 2, 1000)
                .getHostName());
    }

    @Test
    void strategyScores() {
        List<Instance> instances = agent.getInstanceByService(SERVICE);
        List<Instance> asked = new ArrayList<>();
        // Returning SELECTED ends the scan at once, so only the first instance is asked and it is
        // returned.
        assertSame(instances.get(0), agent.selectOneByStrategy(instances, instance -> {
            asked.add(instance);
            return SelectionStrategy.SELECTED;
        }));
        assertEquals(1, asked.size());
        // With equal scores of 50, the first instance is kept.
        assertSame(instances.get(0), agent.selectOneByStrategy(instances, instance -> 50));
        // A null strategy is rejected with BNS_INPUT_ERROR_PARAM.
        assertEquals(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                assertThrows(BNSException.class, () -> agent.getInstanceByService(SERVICE, null)).getErrorCode());
    }

    private static List<String> hostNames(List<Instance> instances) {
        List<String> names = new ArrayList<>();
        for (Instance instance : instances) {
            names.add(instance.getHostName());
        }
        return names;
    }
}
