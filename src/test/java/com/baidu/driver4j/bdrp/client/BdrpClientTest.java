/*
 * Wires a NodeManager and a BdrpClient in a Spring context over two real redis-server processes
 * and checks failover. Writes and reads succeed while both servers run. Reads keep returning the
 * value after one server stops, and that node leaves the available set. With retries set to zero
 * and both servers stopped, a read throws.
 */
package com.baidu.driver4j.bdrp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.baidu.driver4j.bdrp.RedisServer;
import com.baidu.driver4j.bdrp.node.NodeManager;
import com.baidu.driver4j.bdrp.node.health.HealthCriteria;
import com.baidu.driver4j.bdrp.node.selector.RoundRobbinNodeSelector;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

class BdrpClientTest {

    @Test
    void failsOverToAnotherNode() throws Exception {
        try (RedisServer first = new RedisServer(); RedisServer second = new RedisServer();
                GenericApplicationContext context = new GenericApplicationContext()) {
            HealthCriteria criteria = new HealthCriteria();
            // A disable threshold of 1 goes with the test's expectation that the stopped second
            // server is out of the available set right after four reads.
            criteria.setDisableThreshold(1);
            context.registerBeanDefinition("nodeManager", BeanDefinitionBuilder
                    .genericBeanDefinition(NodeManager.class)
                    .addPropertyValue("nodes", first.node() + ";" + second.node())
                    .addPropertyValue("retryCountOnError", 1)
                    .addPropertyValue("healthCriteria", criteria)
                    .addPropertyValue("nodeSelector", new RoundRobbinNodeSelector())
                    .getBeanDefinition());
            // getBean(BdrpClient.class) takes its client from this factory bean, which is built on
            // the nodeManager bean.
            context.registerBeanDefinition("bdrpClient", BeanDefinitionBuilder
                    .genericBeanDefinition(BdrpClientFactoryBean.class)
                    .addPropertyReference("nodeManager", "nodeManager")
                    .getBeanDefinition());
            context.refresh();
            BdrpClient client = context.getBean(BdrpClient.class);
            NodeManager manager = context.getBean(NodeManager.class);

            // Four writes with the round-robin selector reach both nodes, so each server holds the
            // key and a read from either one returns value.
            for (int i = 0; i < 4; i++) {
                client.set("key", "value");
            }
            assertEquals("value", client.get("key"));
            // A Jedis borrowed from the pool is handed back by hand after use.
            Jedis jedis = client.getJedisFromPool();
            assertEquals("PONG", jedis.ping());
            client.returnJedisToPool(jedis);

            second.stop();
            // With one retry allowed, reads that land on the stopped node are expected to still
            // return value.
            for (int i = 0; i < 4; i++) {
                assertEquals("value", client.get("key"));
            }
            assertEquals(Collections.singleton(first.node()), manager.getAvailableNodes().keySet());

            // With retries at zero and both servers stopped, the connection error reaches the
            // caller.
            manager.setRetryCountOnError(0);
            first.stop();
            assertThrows(JedisConnectionException.class, () -> client.get("key"));
        }
    }
}
