package com.baidu.driver4j.bns;

import java.util.List;

/**
 * 实现这个接口，可以在BNS端指定的service发生变化时，对数据进行更改操作。
 * <p>
 * 使用方法：实例化本接口的实现子类，然后通过{@link BNSServiceCallbackProxy#register(BNSServiceCallback)}注册后，
 * 就可以得到callback的函数回调了
 * 
 */
public interface BNSServiceCallback {
    /**
     * 本回调实例需要关注的服务名称,一个回调实例可以关注多个服务名称的变化
     * <p>
	 * 返回列表中的元素格式为idc.module.suffix，其中:<br>
	 * (1)idc必须是存在于BNS系统中的有效idc，如m1，m2，zw等；<br>
	 * (2)module和suffix之间一定要用点号"."分隔<br>
     * @return 返回关注的服务的名称
     */
    List<String> getServiceNames();
    
    /**
     * 如果关注的服务有变化，本方法会被调用
     * @param serviceName 变化的服务名称
     * @param newService 新查询到的服务
     */
    void callback(String serviceName, Service newService);
}
