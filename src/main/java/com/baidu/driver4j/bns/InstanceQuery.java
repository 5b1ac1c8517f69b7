package com.baidu.driver4j.bns;

import java.util.List;

/**
 * 实例查询接口
 */
public interface InstanceQuery {
	/**
	 * 查询服务列表
	 * 
	 * @param serviceName 服务名
	 * @return List<Instance>
	 */
	List<Instance> queryInstances(String serviceName) throws BNSException;    

}
