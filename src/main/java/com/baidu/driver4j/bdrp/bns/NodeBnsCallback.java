/*
 * Receives the instance list pushed for a BNS service and hands it to the NodeManager as one
 * string of "ip:port;" entries. A list is accepted only when a manager is set, the list is
 * non-empty and the service name is in serviceNames; every other case is logged and ignored.
 */
package com.baidu.driver4j.bdrp.bns;

import com.baidu.driver4j.bdrp.node.NodeManager;
import com.baidu.driver4j.bns.BNSCallback;
import com.baidu.driver4j.bns.Instance;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BNS节点回调函数，解析BNS返回结果并交给NodeManager刷新节点地址列表
 */
public class NodeBnsCallback implements BNSCallback {

	private static final Logger logger = LoggerFactory.getLogger(NodeBnsCallback.class);

	private NodeManager nodeManager;

	/**
	 * Empty by default, so callbacks built without a service name reject every service until
	 * setServiceNames is called.
	 */
	private List<String> serviceNames = new ArrayList<String>();

	public NodeBnsCallback() {}
	public NodeBnsCallback(NodeManager nodeManager) {
		this.nodeManager = nodeManager;
	}

	public NodeBnsCallback(NodeManager nodeManager,String serviceName) {
		this.nodeManager = nodeManager;
		List<String> serviceNames = new ArrayList<>();
		serviceNames.add(serviceName);
		this.serviceNames = serviceNames;
	}

	public List<String> getServiceNames() {
		return serviceNames;
	}
	
	@Override
	public void callback(String serviceName, List<Instance> instances) {
		if (nodeManager == null) {
			logger.warn("nodeManager is NULL. Ignore!");
			return ;
		}
		
		if (instances != null && !instances.isEmpty()) {
			if (null != serviceName && serviceNames.contains(serviceName)) {
				// Example: two instances give "ip1:port1;ip2:port2;", with a trailing semicolon
				// after each entry.
				StringBuilder nodeList = new StringBuilder();
				for (Instance instance : instances) {
					nodeList.append(instance.getIp()).append(':').append(instance.getPort()).append(';');
				}
				// Refreshes under the manager's monitor, the same lock BnsGroupConfUpdater holds
				// for its forced refresh.
				synchronized(nodeManager) {
					nodeManager.refreshNodes(nodeList.toString());
				}
			} else {
				logger.warn("The given service name {} is NOT valid. Ignore!", serviceName);
			}
		} else {
			logger.warn("There's an empty list while refreshing the BNS nodes. Ignore!");
		}
	}

	
	public void setNodeManager(NodeManager nodeManager) {
		this.nodeManager = nodeManager;
	}

	public void setServiceNames(List<String> serviceNames) {
		this.serviceNames = serviceNames;
	}
}
