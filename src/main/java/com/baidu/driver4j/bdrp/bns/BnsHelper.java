/*
 * Filters a service's instances down to those not marked disabled. Any query failure is logged at
 * warn level and turned into a null result instead of being thrown.
 */
package com.baidu.driver4j.bdrp.bns;

import com.baidu.driver4j.bns.BNSException;
import com.baidu.driver4j.bns.BNSQueryAgentProxy;
import com.baidu.driver4j.bns.Instance;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BnsHelper {
    private static final Logger logger = LoggerFactory.getLogger(BnsHelper.class);

    /**
     * The service's instances that are not disabled, or null when the query fails.
     */
    public static List<Instance> queryValidInstances(BNSQueryAgentProxy bnsQueryAgentProxy, String serviceName) {
        List<Instance> instances;
        try {
            // Uses the proxy's readTimeout overload, which may fall back from the local agent to
            // the remote agent and then to HTTP.
            instances = bnsQueryAgentProxy.getInstanceByService(serviceName);
        } catch (BNSException e) {
            logger.warn("Query instances of BNS service {} failed: {}", serviceName, e.getMessage());
            // Null signals failure. An empty list instead means the query succeeded but no
            // instance was enabled.
            return null;
        }
        if (instances == null) {
            return null;
        }
        List<Instance> validInstances = new ArrayList<Instance>();
        for (Instance instance : instances) {
            if (!instance.isDisable()) {
                validInstances.add(instance);
            }
        }
        return validInstances;
    }
}
