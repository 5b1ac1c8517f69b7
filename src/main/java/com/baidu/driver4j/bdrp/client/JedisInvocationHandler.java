/*
 * Routes each call on a proxy interface through a pooled Jedis connection taken from a node that
 * the NodeManager selects, retrying on failure. invoke first lets processSpecialMethods handle the
 * two pool-handout methods by name, and a non-null result from it ends the call. Any other method
 * is invoked by reflection on a borrowed Jedis up to retryCountOnError + 1 times. After each
 * failure the connection goes back to its pool as broken and the disabled-node set is refreshed.
 * setNodeManager must be called before the first invocation.
 */
package com.baidu.driver4j.bdrp.client;

import com.baidu.driver4j.bdrp.node.BdrpNode;
import com.baidu.driver4j.bdrp.node.BdrpUtils;
import com.baidu.driver4j.bdrp.node.NodeManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.Jedis;

/**
 * Invocation Handler for JDK Proxy which is used to process Jedis operations for failover.
 */

public class JedisInvocationHandler implements InvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger(JedisInvocationHandler.class);

    private NodeManager nodeManager;

    @Override
    public Object invoke(Object proxy, Method method, Object[] objects) throws Throwable {
        Assert.notNull(nodeManager, "NodeManager should NOT be null!");
        Object ret = processSpecialMethods(method, objects);
        if (ret != null) {
            return ret;
        }
        // A negative or zero retry count gives one attempt, and a count of 2 gives three attempts;
        // each attempt asks the manager for a node again.
        int maxInvokeCount = nodeManager.getRetryCountOnError() >= 0 ? nodeManager.getRetryCountOnError() + 1 : 1;
        Throwable throwable = null;
        for (int i = 0; i < maxInvokeCount; i++) {
            // The error is cleared on each pass, so a success after earlier failures returns
            // normally. Only the last attempt's failure, the Redis call's own exception, is rethrown.
            throwable = null;
            Jedis jedis = null;
            BdrpNode node = nodeManager.getNode();
            Assert.notNull(node, "Can't obtain a property BdrpNode!");
            try {
                jedis = node.getJedis();
                ret = method.invoke(jedis, objects);
                // Only a successful call reaches this return; on failure the catch block hands the
                // connection back as broken instead.
                node.returnJedis(jedis);
                break;
            } catch (Throwable t) {
                if (jedis != null) {
                    node.returnBrokenJedis(jedis);
                }
                // Brings the disabled set up to date with each node's health flag before the next
                // attempt selects a node.
                nodeManager.refreshDisabledNodes();
                logger.error("Exception occurred while invoking Jedis operation: " + method.getName(), t);
                throwable = t instanceof InvocationTargetException ? ((InvocationTargetException) t).getTargetException() : t;
            }
        }
        if (throwable != null) {
            throw throwable;
        }
        return ret;
    }

    /**
     * Returns null for every method other than the two pool methods, which sends invoke on to the
     * normal retry path.
     */
    protected Object processSpecialMethods(Method method, Object[] objects) {
        if ("getJedisFromPool".equals(method.getName())) {
            BdrpNode node = nodeManager.getNode();
            Assert.notNull(node, "Can't obtain a property BdrpNode!");
            // The connection is not tracked here; the caller must hand it back through
            // returnJedisToPool so it reaches the right pool.
            return node.getJedis();
        }
        if ("returnJedisToPool".equals(method.getName())) {
            Assert.isTrue(objects != null && objects.length == 1);
            Jedis jedis = (Jedis) objects[0];
            // Builds the same "host:port" form that NodeManager uses as map keys, so a connection
            // finds the node that lent it.
            String nodeName = jedis.getClient().getHost() + ":" + jedis.getClient().getPort();
            BdrpNode node = nodeManager.getNode(nodeName);
            // If no managed node has this key, the connection is closed, and the call still
            // reports "OK".
            if (node == null) {
                jedis.close();
                return "OK";
            }
            // Depending on validateJedis, the connection goes back as healthy or as broken, and in
            // the broken case the disabled set is refreshed.
            if (BdrpUtils.validateJedis(jedis)) {
                node.returnJedis(jedis);
            } else {
                node.returnBrokenJedis(jedis);
                nodeManager.refreshDisabledNodes();
            }
            return "OK";
        }
        return null;
    }

    public void setNodeManager(NodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }
}
