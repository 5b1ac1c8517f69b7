/*
 * The library's example: registers a service whose instance is a local Redis server in the naming
 * server, starts a BnsSupportsNodeManager on that service, gets a BdrpClient from the factory bean,
 * writes a key, reads it back and prints it.
 *
 * example/run.sh starts what it needs (the naming-server stand-in and a redis-server) and runs it.
 */
package com.baidu.driver4j.example;

import com.baidu.driver4j.bdrp.client.BdrpClient;
import com.baidu.driver4j.bdrp.client.BdrpClientFactoryBean;
import com.baidu.driver4j.bdrp.node.BnsSupportsNodeManager;
import com.baidu.driver4j.bns.BNSProxy;
import com.baidu.driver4j.bns.Instance;
import com.baidu.driver4j.bns.Service;

public class BdrpExample {

    public static void main(String[] args) throws Exception {
        String bnsServer = args[0];
        String authKey = args[1];
        int redisPort = Integer.parseInt(args[2]);

        BNSProxy bnsProxy = BNSProxy.proxy(bnsServer, authKey);
        Service service = new Service();
        service.setServiceName("example.redis.bj");
        bnsProxy.createService(service, true);
        Instance instance = new Instance();
        instance.setHostName("127.0.0.1");
        instance.addPort("main", redisPort);
        bnsProxy.addInstance("example.redis.bj", instance);

        BnsSupportsNodeManager nodeManager = new BnsSupportsNodeManager();
        nodeManager.setBnsServer(bnsServer);
        nodeManager.setNodes("example.redis.bj");
        nodeManager.setBnsUpdateInterval(1000);
        nodeManager.afterPropertiesSet();
        try {
            BdrpClientFactoryBean factoryBean = new BdrpClientFactoryBean();
            factoryBean.setNodeManager(nodeManager);
            factoryBean.afterPropertiesSet();
            BdrpClient client = (BdrpClient) factoryBean.getObject();

            client.set("example:greeting", "hello from bdrp");
            System.out.println(client.get("example:greeting"));
        } finally {
            nodeManager.destroy();
        }
    }
}
