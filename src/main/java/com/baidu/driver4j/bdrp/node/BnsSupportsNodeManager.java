/*
 * Keeps the inherited node manager's node list filled from a BNS service instead of a fixed
 * string. The "nodes" property here holds the service name. init queries that service's valid
 * instances and turns them into the parent's "ip:port;" list. When callbacks are enabled, it wires
 * a NodeBnsCallback to this manager and registers it with a callback proxy that polls the service.
 * Only after that does it run the parent's init to build pools and start health checking. destroy
 * stops the polling proxy before the parent tears down the nodes.
 */
package com.baidu.driver4j.bdrp.node;

import com.baidu.driver4j.bdrp.bns.BnsHelper;
import com.baidu.driver4j.bdrp.bns.NodeBnsCallback;
import com.baidu.driver4j.bns.BNSCallbackProxy;
import com.baidu.driver4j.bns.BNSException;
import com.baidu.driver4j.bns.BNSQueryAgentProxy;
import com.baidu.driver4j.bns.Instance;
import com.baidu.driver4j.bns.InstanceQuery;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * The NodeManger which support dynamic nodes from BNS service.
 * This Manager will start a thread to check nodes in fixed intervals.
 * <p/>
 * Use BNSCallbackProxy to callback to refresh nodes.
 */
public class BnsSupportsNodeManager extends NodeManager {
    private static final Logger logger = LoggerFactory.getLogger(BnsSupportsNodeManager.class);

    private BNSQueryAgentProxy bnsQueryProxy;

    protected boolean enableCallback = true;
    private NodeBnsCallback nodeBnsCallback;
    protected BNSCallbackProxy bnsCallbackProxy;

    protected String bnsServer = "http://naming-service.example/webfoot/index.php";
    protected String bnsService;
    protected int bnsReadTimeout = 10000;
    protected int bnsConnectTimeout = 10000;
    protected int bnsUpdateInterval = 5000;

    @Override
    public void init() {
        //create bnshttp query proxy
        bnsQueryProxy = BNSQueryAgentProxy.proxy(bnsServer);
        // Timeouts must be applied before the first query below, which uses this proxy.
        initBnsQueryProxyTimeOut(bnsQueryProxy);
        //query initial instances
        List<Instance> instances = getInitedInstances();
        // A null instance list fails startup here, before any node, callback or pool exists.
        Assert.notNull(instances, bnsService + "'s instances can not be acquired.");
        // init nodes
        logger.info("Add {} nodes to this BnsSupportNodeManager.", instances.size());
        setNodeList(instances);
        if (enableCallback) {
            // An injected callback is reused, but it is always pointed at this manager and this
            // service.
            if (nodeBnsCallback == null) {
                nodeBnsCallback = new NodeBnsCallback();
            }
            nodeBnsCallback.setNodeManager(this);
            nodeBnsCallback.setServiceNames(Collections.singletonList(bnsService));
            if (bnsCallbackProxy == null) {
                bnsCallbackProxy = createBNSCallbackProxy();
                // The update interval is applied only to a proxy created here; an injected proxy
                // keeps its own interval.
                bnsCallbackProxy.setInterval(bnsUpdateInterval);
            }
            // start bns check thread
            bnsCallbackProxy.start();
            // Registration follows start, so the callback joins a proxy that is already running.
            bnsCallbackProxy.register(nodeBnsCallback);
        }
        // The parent's init runs last, so health checking and pool creation see the BNS-derived
        // node list. It holds the lock that the callback's refresh takes, so the callback's first
        // pass does not add nodes to the map at the same time.
        synchronized (this) {
            super.init();
        }
    }

    protected BNSCallbackProxy createBNSCallbackProxy() {
        return new BNSCallbackProxy(new InstanceQuery() {
            @Override
            public List<Instance> queryInstances(String serviceName) throws BNSException {
                // The query reads bnsQueryProxy when it runs, so it depends on init having created
                // that proxy first.
                return BnsHelper.queryValidInstances(bnsQueryProxy, serviceName);
            }
        });
    }

    protected void initBnsQueryProxyTimeOut(BNSQueryAgentProxy bnsQueryProxy) {
        bnsQueryProxy.setConnectTimeout(bnsConnectTimeout);
        bnsQueryProxy.setReadTimeout(bnsReadTimeout);
    }

    protected List<Instance> getInitedInstances() {
        return BnsHelper.queryValidInstances(bnsQueryProxy, bnsService); //init instance list
    }

    @Override
    public void destroy() throws Exception {
        // stop watcher
        if (bnsCallbackProxy != null) {
            // The watcher is stopped first, so no callback refresh runs while the parent destroys
            // the node pools.
            bnsCallbackProxy.stop();
        }
        super.destroy();
    }

    private void setNodeList(List<Instance> instances) {
        StringBuilder nodeList = new StringBuilder();
        for (Instance instance : instances) {
            nodeList.append(instance.getIp()).append(':').append(instance.getPort()).append(";");
        }
        // Calls the parent's setter directly, because this class's own setNodes override stores
        // the BNS service name instead.
        super.setNodes(nodeList.toString());
    }

    public void setEnableCallback(boolean enableCallback) {
        this.enableCallback = enableCallback;
    }

    public void setNodeBnsCallback(NodeBnsCallback nodeBnsCallback) {
        this.nodeBnsCallback = nodeBnsCallback;
    }

    public void setBnsCallbackProxy(BNSCallbackProxy bnsCallbackProxy) {
        this.bnsCallbackProxy = bnsCallbackProxy;
    }

    @Override
    public void setNodes(String nodes) {
        // Configuration's "nodes" value is taken as the BNS service name that init queries.
        bnsService = nodes;
    }

    public String getBnsService() {
        return bnsService;
    }

    public void setBnsServer(String bnsServer) {
        this.bnsServer = bnsServer;
    }

    public void setBnsReadTimeout(int bnsReadTimeout) {
        this.bnsReadTimeout = bnsReadTimeout;
    }

    public void setBnsConnectTimeout(int bnsConnectTimeout) {
        this.bnsConnectTimeout = bnsConnectTimeout;
    }

    public void setBnsUpdateInterval(int bnsUpdateInterval) {
        this.bnsUpdateInterval = bnsUpdateInterval;
    }
}
