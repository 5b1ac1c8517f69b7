package com.baidu.driver4j.bns;

import java.util.List;

/**
 * Group counterpart of BNSServiceCallback, registered with BNSServiceGroupCallbackProxy, which
 * polls groups instead of services.
 */
public interface BNSServiceGroupCallback {
		/**
		 * 本回调实例需要关注的服务组名称,一个回调实例可以关注多个服务组名称的变化
		 * <p>
		 * 返回列表中的元素格式为idc.module.suffix，其中:<br>
		 * (1)idc必须是存在于BNS系统中的有效idc，如m1，m2，zw等；<br>
		 * (2)module和suffix之间一定要用点号"."分隔<br>
		 * @return 返回关注的服务组的名称
		 */
		List<String> getServiceGroupNames();
		
		/**
		 * 如果关注的服务组有变化，本方法会被调用
		 * @param serviceGroupName 变化的服务组名称
		 * @param newServiceGroup 新查询到的Group对象
		 */
		void callback(String serviceGroupName, Group newServiceGroup);
}
