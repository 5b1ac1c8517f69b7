/*
 * Builds the client once in afterPropertiesSet; getObject then returns that same proxy on every
 * call, which isSingleton reports to the container.
 */
package com.baidu.driver4j.bdrp.client;

import com.baidu.driver4j.bdrp.node.NodeManager;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Gives the BdrpClient: a JDK proxy whose calls go through JedisInvocationHandler over the nodes of
 * the NodeManager.
 */
public class BdrpClientFactoryBean implements FactoryBean, InitializingBean {

	private NodeManager nodeManager;

	private BdrpClient bdrpClient;

	/**
	 * The handler is given the NodeManager set at this moment, so setNodeManager must come first
	 * and a later call does not reach the client; until this runs, getObject returns null.
	 */
	public void afterPropertiesSet() throws Exception {
		JedisInvocationHandler handler = new JedisInvocationHandler();
		handler.setNodeManager(nodeManager);
		bdrpClient = (BdrpClient) Proxy.newProxyInstance(BdrpClient.class.getClassLoader(),
				new Class[] {BdrpClient.class}, handler);
	}

	public Object getObject() throws Exception {
		return bdrpClient;
	}

	public Class getObjectType() {
		return BdrpClient.class;
	}

	public boolean isSingleton() {
		return true;
	}

	public void setNodeManager(NodeManager nodeManager) {
		this.nodeManager = nodeManager;
	}
}
