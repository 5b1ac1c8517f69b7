/*
 * Builds one shared BNSQueryProxy for a Spring context once its properties are set. The proxy
 * comes from serviceUrl when that is non-empty, otherwise from the default factory, and the two
 * timeouts are then applied to it. Unset timeouts stay 0 and are passed on as 0.
 */
package com.baidu.driver4j.bns.spring;

import com.baidu.driver4j.bns.BNSQueryProxy;
import com.baidu.driver4j.bns.StringUtils;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class BNSQueryFactoryBean implements FactoryBean, InitializingBean,DisposableBean {
	
	private int connectTimeout;
	private int readTimeout;
	
	private BNSQueryProxy bnsQueryProxy;
	private String serviceUrl;
	
	public void destroy() throws Exception {
	}

	public void afterPropertiesSet() throws Exception {
		if(!StringUtils.isEmpty(serviceUrl)){
			bnsQueryProxy = BNSQueryProxy.proxy(serviceUrl);
		} else {
			bnsQueryProxy = BNSQueryProxy.proxy();
		}
		bnsQueryProxy.setConnectTimeout(connectTimeout);
		bnsQueryProxy.setReadTimeout(readTimeout);
	}

	public Object getObject() throws Exception {
		return bnsQueryProxy;
	}

	public Class getObjectType() {
		return BNSQueryProxy.class;
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Non-positive values are ignored, so the previous value, initially 0, is kept.
	 */
	public void setConnectTimeout(int connectTimeout) {
		if(connectTimeout > 0){
			this.connectTimeout = connectTimeout;
		}
	}

	public void setReadTimeout(int readTimeout) {
		if(readTimeout > 0){
			this.readTimeout = readTimeout;
		}
	}
	
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
}
