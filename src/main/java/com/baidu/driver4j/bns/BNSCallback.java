package com.baidu.driver4j.bns;

import java.util.List;

/**
 * callback interface 
 */
public interface BNSCallback {
	
	/**
	 * get the registered service name
	 */
	public List<String> getServiceNames();
	
	/**
	 * when the instances under the service has changed, call this the instances
	 * query by the service name
	 */
	public void callback(String serviceName, List<Instance> instances);
}
