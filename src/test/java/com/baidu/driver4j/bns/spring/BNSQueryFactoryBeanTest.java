/*
 * Checks that BNSQueryFactoryBean, declared with a service URL and timeouts, produces a
 * BNSQueryProxy bean that reaches the given server. A service created there through BNSProxy must
 * then be reported to exist. The context is closed by try-with-resources, and the server is
 * stopped in finally.
 */
package com.baidu.driver4j.bns.spring;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baidu.driver4j.bns.BNSProxy;
import com.baidu.driver4j.bns.BNSQueryProxy;
import com.baidu.driver4j.bns.Service;
import com.baidu.driver4j.bns.stub.NamingServerStub;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

class BNSQueryFactoryBeanTest {

    @Test
    void givesAConfiguredQueryProxy() throws Exception {
        NamingServerStub server = NamingServerStub.start(0, "key");
        Service service = new Service();
        service.setServiceName("spring.redis.bj");
        BNSProxy.proxy(server.getUrl(), "key").createService(service);
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBeanDefinition("bnsQuery", BeanDefinitionBuilder
                    .genericBeanDefinition(BNSQueryFactoryBean.class)
                    .addPropertyValue("serviceUrl", server.getUrl())
                    .addPropertyValue("connectTimeout", 1000)
                    .addPropertyValue("readTimeout", 2000)
                    .getBeanDefinition());
            context.refresh();
            // Spring matches a factory bean by the type of object it produces, so lookup by
            // BNSQueryProxy returns the proxy the factory bean built.
            BNSQueryProxy query = context.getBean(BNSQueryProxy.class);
            assertTrue(query.isServiceExist("spring.redis.bj"));
        } finally {
            server.stop();
        }
    }
}
