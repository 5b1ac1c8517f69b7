/*
 * Holds one BdrpNode, each with its own connection pool, for every "host:port" entry of a
 * semicolon-separated node list, keyed by that entry string. The manager also serves as the
 * commons-pool configuration that every BdrpPool receives. Under Spring, afterPropertiesSet calls
 * init, which starts a HealthChecker and then builds the map from the stored list. refreshNodes
 * adds entries that are new and destroys those no longer listed. Node selection is delegated to a
 * NodeSelector. refreshDisabledNodes copies each node's health flag into a disabled set, and
 * getAvailableNodes uses that set to filter nodes out.
 */
package com.baidu.driver4j.bdrp.node;

import com.baidu.driver4j.bdrp.node.health.HealthChecker;
import com.baidu.driver4j.bdrp.node.health.HealthCriteria;
import com.baidu.driver4j.bdrp.node.pool.BdrpPool;
import com.baidu.driver4j.bdrp.node.selector.NodeSelector;
import com.baidu.driver4j.bdrp.node.selector.RandomNodeSelector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * The BdrpNode manager container. Components like BdrpClient will obtain NodeManager to implement Node elimination and
 * recovery.
 */
public class NodeManager extends GenericObjectPoolConfig implements InitializingBean, DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(NodeManager.class);

    private Map<String, BdrpNode> nodeMap = new HashMap<>();
    /**
     * Holds keys of nodes whose isHealth was false at the last refreshDisabledNodes call.
     */
    private Set<String> disabledNodeSet = new HashSet<>();
    private String nodes = "";

    private HealthChecker healthChecker;
    private HealthCriteria healthCriteria = new HealthCriteria();

    private NodeSelector nodeSelector = new RandomNodeSelector();
    /**
     * Passed to each BdrpPool created in refreshNode; changing it later affects only pools created
     * afterwards.
     */
    private int timeout = 2000;
    /**
     * Zero means JedisInvocationHandler makes a single attempt with no retries.
     */
    private int retryCountOnError = 0;

    public NodeManager() {
        // Pool defaults: idle connections are tested, and an eviction run every 60000 ms checks up
        // to 5 of them. Those idle for over 300000 ms can be evicted.
        this.setTestWhileIdle(true);
        this.setTimeBetweenEvictionRunsMillis(60000);
        this.setMinEvictableIdleTimeMillis(300000);
        this.setNumTestsPerEvictionRun(5);
    }

    public void init() {
        if (healthCriteria == null) {
            healthCriteria = new HealthCriteria();
        }

        healthChecker = new HealthChecker();
        // TimeUnit.toSeconds truncates, so a period of 30000 with MILLISECONDS gives 30, and any
        // period under one second gives 0.
        healthChecker.setCheckInterval(healthCriteria.getTimeUnit().toSeconds(healthCriteria.getPeriod()));
        healthChecker.setNodeManager(this);
        healthChecker.startChecking();

        // Nodes are built after the checker has started, from whatever list setNodes stored.
        refreshNodes(nodes);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeSelector);

        init();
    }

    public void setNodeSelector(NodeSelector nodeSelector) {
        this.nodeSelector = nodeSelector;
    }

    public BdrpNode getNode() {
        String key = nodeSelector.selectNodeName(this);
        logger.info("Select a node: {}", key);
        // A blank selection yields null; the invocation handler asserts on that.
        if (!StringUtils.hasText(key)) return null;
        return nodeMap.get(key);
    }

    public BdrpNode getNode(String nodeName) {
        if (!StringUtils.hasText(nodeName)) return null;
        return nodeMap.get(nodeName);
    }

    public void refreshDisabledNodes() {
        // Every node is checked, so a node that has become healthy again leaves the disabled set.
        for (Map.Entry<String, BdrpNode> entry : getNodeMap().entrySet()) {
            if (entry.getValue().isHealth()) {
                disabledNodeSet.remove(entry.getKey());
            } else {
                disabledNodeSet.add(entry.getKey());
            }
        }
    }

    public void refreshNodes(String nodes) {
        refeshNodes(nodes, false);
    }

    public void refeshNodes(String nodes, boolean force) {
        // A null or blank argument keeps the stored list, so refreshNodes("") rebuilds from the
        // previous list.
        if (nodes != null && !"".equals(nodes.trim())) {
            this.nodes = nodes;
        }

        String[] nodeArr = splitString(this.nodes, ";");
        addNewNodes(nodeArr, force);
        // Removal is checked against the new array only, so a node that has just been added is
        // never removed in the same pass.
        removeNodes(nodeArr);
    }

    /**
     * Query available nodes.
     */
    public Map<String, BdrpNode> getAvailableNodes() {
        // A new map is built on each call, holding the same node objects as nodeMap except those
        // whose key is in the disabled set.
        Map<String, BdrpNode> availableNodes = new HashMap<>();
        for (Map.Entry<String, BdrpNode> entry : getNodeMap().entrySet()) {
            if (!getDisabledNodeSet().contains(entry.getKey())) {
                availableNodes.put(entry.getKey(), entry.getValue());
            }
        }
        return availableNodes;
    }

    @Override
    public void destroy() throws Exception {
        if (healthChecker != null) {
            try {
                healthChecker.stopChecking();
            } catch (Exception e) {
                logger.warn("Exception occurred while destroying the health checker thread", e);
            }
        }

        for (BdrpNode node : nodeMap.values()) {
            try {
                node.destroy();
            } catch (Exception e) {
                logger.error("Exception occurred while destroying the BDRP Node " + node, e);
            }
        }
    }

    private void removeNodes(String[] nodeArr) {
        Set<String> keysToBeRemoved = new HashSet<>();
        List<String> nodeList = Arrays.asList(nodeArr);
        // Keys are gathered first and removed in a second loop, so the map is not changed while
        // its key set is being iterated.
        for (String key : nodeMap.keySet()) {
            if (!nodeList.contains(key)) {
                keysToBeRemoved.add(key);
            }
        }
        for (String key : keysToBeRemoved) {
            BdrpNode node = nodeMap.remove(key);
            node.destroy();
        }
    }

    private void addNewNodes(String[] nodeArr, boolean force) {
        // An empty list adds nothing, and the following removeNodes call then destroys every
        // existing node.
        if (nodeArr.length <= 0) return;
        for (String node : nodeArr) {
            refreshNode(node, force);
        }
    }

    private void refreshNode(String node, boolean force) {
        // An existing entry is kept as it is unless force is set, in which case a new node and
        // pool replace it and the old pool is destroyed.
        if (nodeMap.containsKey(node) && !force) return;

        String[] nodeInfo = splitString(node, ":");
        if (nodeInfo == null) return;

        if (nodeInfo.length != 2) {
            logger.warn("Node format is NOT correct! Node:{}", node);
            return;
        }

        String host = nodeInfo[0];
        int port = -1;
        try {
            // "host:abc" fails parsing, so that entry is logged and skipped without touching the
            // map.
            port = Integer.parseInt(nodeInfo[1]);
        } catch (NumberFormatException e) {
            logger.warn("Port of Node {} is NOT correct!", node);
            return;
        }

        // The manager itself is passed as the pool configuration, so the eviction settings from
        // the constructor apply to every pool.
        BdrpNode oldNode = nodeMap.put(node, new BdrpNode(node, healthCriteria, new BdrpPool(this, host, port, timeout)));
        if (oldNode != null) {
            oldNode.destroy();
        }
    }

    private String[] splitString(String str, String splitter) {
        // Null or empty input gives an empty array rather than the one-element array that "".split
        // would return.
        if (null == str || str.length() == 0) return new String[0];
        return str.split(splitter);
    }

    public Map<String, BdrpNode> getNodeMap() {
        return nodeMap;
    }

    public Set<String> getDisabledNodeSet() {
        return disabledNodeSet;
    }

    public void setHealthCriteria(HealthCriteria healthCriteria) {
        this.healthCriteria = healthCriteria;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public String getNodes() {
        return nodes;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setRetryCountOnError(int retryCountOnError) {
        this.retryCountOnError = retryCountOnError;
    }

    public int getRetryCountOnError() {
        return retryCountOnError;
    }

    public NodeSelector getNodeSelector() {
        return nodeSelector;
    }

}
