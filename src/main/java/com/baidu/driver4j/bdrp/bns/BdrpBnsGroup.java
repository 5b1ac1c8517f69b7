package com.baidu.driver4j.bdrp.bns;

import com.baidu.driver4j.bns.Group;
import com.baidu.driver4j.bns.Instance;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.CollectionUtils;

/** 
* @ClassName: BdrpBnsGroup 
* @Description: BNS Group操作封装类，包括queryservicegroup方法返回的group对象和group中每个bns service名称与ip:port的映射，并支持group信息的缓存与批量更新。
* 该类不是线程安全的。
 */
public class BdrpBnsGroup {
	
	/** 
	* @Fields VERIFICATION_TIME 缓存的bns ip:port与group中的bns ip:port相差倍数大于2,还需验证时间
	*                           超过VERIFICATION_TIME长度, 验证通过后才能更新缓存的ip:port
	*/ 
	private static Long VERIFICATION_TIME = 60 * 1000L;
	
	/** 
	* @Fields group 使用query_group接口获得的集群信息
	*/ 
	private Group group;
	
	/** 
	* @Fields serviceInstances 集群服务名与对应服务ip:port列表的映射
	*/ 
	private Map<String, List<Instance>> serviceInstances;
	
	/** 
	* @Fields verificationServiceInstances 需要验证serviceInstances中bns是否下线的bns service名称，新的bns ip:port列表
	*/ 
	private Map<String, Entry<Long, List<Instance>>> verificationServiceInstances;
	
	/** 
	* @Title: BdrpBnsGroup 构造方法
	* @param group 集群信息，query_group接口的返回结果
	* @param serviceInstances 集群内子服务名称和子服务的ip:port列表
	*/ 
	public BdrpBnsGroup(Group group, Map<String, List<Instance>> serviceInstances) {
		this.serviceInstances = new HashMap<String, List<Instance>>();
		this.group = group;
		this.serviceInstances = serviceInstances;
		this.verificationServiceInstances = new ConcurrentHashMap<String, Entry<Long,List<Instance>>>();
	}
	
	/** 
	* @Title: updateAndGet 
	* @Description: 根据最新的group信息和bns ip:port信息更新，更新后返回group的副本对象
	* @param group 新获取的集群信息
	* @param serviceInstances 新获取的集群内子服务名称和ip:port
	* @return
	* BdrpBnsGroup
	*/ 
	public BdrpBnsGroup updateAndGet(Group group, Map<String, List<Instance>> serviceInstances) {
		// The copy starts from this object's cached group and instance lists so needUpdateInstance
		// compares the new lists against them; the caller's cached object itself is left
		// unchanged.
		BdrpBnsGroup newGroup = new BdrpBnsGroup(this.group, this.serviceInstances);
		// The pending-verification map is shared, not copied, so a shrink seen on one refresh is
		// remembered by every later copy and the waiting period can complete across calls.
		newGroup.verificationServiceInstances = this.verificationServiceInstances;
		newGroup.update(group, serviceInstances);
		return newGroup;
	}
	
	/** 
	* @Title: update 
	* @Description: 根据最新的group信息和bns ip:port信息更新
	* @param group 新获取的集群信息
	* @param serviceInstances 新获取的集群内子服务名称和ip:port
	*/ 
	private void update(Group group, Map<String, List<Instance>> serviceInstances) {
		this.group = group;
		if (this.serviceInstances == null) {
			this.serviceInstances = new HashMap<String, List<Instance>>();
		}
		// An empty or null fresh map re-applies the cached lists, so a failed lookup keeps the
		// last known instances instead of clearing them; they are still filtered by the new
		// group's service names.
		updateServiceInstances(CollectionUtils.isEmpty(serviceInstances) ? this.serviceInstances : serviceInstances);
	}
	
	/** 
	* @Title: updateServiceInstances 
	* @Description: 按照从bns底层获取的ip:port列表刷新该group在本地缓存的ip:port，只保留属于当前group且判定需要更新的服务，数量缩小超过2倍的服务需经过验证。
	* @param serviceInstances 新的bns服务名称与ip:port列表映射
	* @return
	* void
	*/ 
	private void updateServiceInstances(Map<String, List<Instance>> serviceInstances) {
		Map<String, List<Instance>> tmpServiceInstanceMap = new HashMap<String, List<Instance>>();
		for (Entry<String, List<Instance>> serviceInstanceEntry : serviceInstances.entrySet()) {
			if (group != null && group.getSerivceNames() != null
					&& group.getSerivceNames().contains(serviceInstanceEntry.getKey())) {
				List<Instance> originInstanceList = this.serviceInstances.get(serviceInstanceEntry.getKey());
				if (needUpdateInstance(serviceInstanceEntry.getKey(), originInstanceList, serviceInstanceEntry.getValue())) {					
					tmpServiceInstanceMap.put(serviceInstanceEntry.getKey(), serviceInstanceEntry.getValue());
				} else {
					tmpServiceInstanceMap.put(serviceInstanceEntry.getKey(), originInstanceList);
				}
			}
		}
		// Services not in the group are absent from the replacement map; a service whose shrink
		// is still unverified keeps its old list.
		this.serviceInstances = tmpServiceInstanceMap;
	}
	
	/** 
	* @Title: needUpdateInstance 
	* @Description: 判断是否需要需要更新该bns服务的ip:port列表。判断策略为：如果原列表为空，则直接更新；如果新列表缩小超过2倍，需验证VERIFICATION_TIME毫秒后再更新；否则直接更新（删除本地记录的需验证判定的ip:port列表）。
	* @param serviceName 当前需判断是否更新的bns服务集群名
	* @param originInstanceList 原列表
	* @param newInstanceList 新列表
	* @return true：更新该服务列表；false：不更新该服务列表
	* boolean
	*/ 
	private boolean needUpdateInstance(String serviceName, List<Instance> originInstanceList, List<Instance> newInstanceList) {
		boolean needUpdateInstance = true;
		if (CollectionUtils.isEmpty(originInstanceList)) {
			needUpdateInstance = true;
		} else {
			if (newInstanceList == null) {
				newInstanceList = new ArrayList<Instance>();
			}
			// A shrink counts only when the old size exceeds twice the new size; for example 10 to
			// 4 is held back, 10 to 5 is accepted at once. A null new list is treated as empty, so
			// any non-empty old list triggers the check.
			if (originInstanceList.size() > newInstanceList.size() * 2) {
				Entry<Long, List<Instance>> verificationInstancePair = this.verificationServiceInstances.get(serviceName);
				// The update passes only when the same new list was already recorded and at least
				// VERIFICATION_TIME has passed since that record; a different list restarts the
				// timer.
				if (verificationInstancePair == null || !objectEquals(verificationInstancePair.getValue(), newInstanceList) 
						|| System.currentTimeMillis() - verificationInstancePair.getKey() < VERIFICATION_TIME) {
					needUpdateInstance = false;				
					// The wait starts when a new list is first seen; the same list seen again keeps
					// its timestamp.
					if (verificationInstancePair == null || !objectEquals(verificationInstancePair.getValue(), newInstanceList)) {
						this.verificationServiceInstances.put(serviceName, 
								new AbstractMap.SimpleEntry<Long, List<Instance>>(System.currentTimeMillis(), newInstanceList));
					}
				}
			}
			if (needUpdateInstance) {
				// Any accepted update clears the pending entry so a later shrink starts a fresh
				// wait.
				this.verificationServiceInstances.remove(serviceName);
			}
		}
		return needUpdateInstance;
	}
		
	/** 
	* @Title: objectEquals 
	* @Description: 比较两个对象是否相等。
	* @param first
	* @param second
	* @return true:两个对象都为空,或两个对象相等;false:对象内容不相等
	* boolean
	*/ 
	private boolean objectEquals(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}
	
	/** 
	* @Title: getGroup 
	* @Description: 获取BnsGroup副本的Group对象
	* @return
	* Group
	*/ 
	public Group getGroup() {
		return this.group;
	}
	
	/** 
	* @Title: getServiceInstances 
	* @Description: 获取BnsGroup副本的所有bns服务ip:port的映射关系（ip:port列表）
	* @return
	* Map<String,List<Instance>>
	*/ 
	public Map<String, List<Instance>> getServiceInstances() {
		return this.serviceInstances;
	}
	
	/**
	 * 重写equals方法，判断两个bdrp group是否相等
	 * 不包含验证信息Map判断
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BdrpBnsGroup))
			return false;

		BdrpBnsGroup that = (BdrpBnsGroup) o;
		if (!groupEquals(this.group, that.group))
			return false;
		// The pending-verification map is left out, so two copies differing only in pending
		// shrinks compare equal and the cache is not replaced.
		return serviceInstances != null ? serviceInstances.equals(that.serviceInstances) : that.serviceInstances == null;
	}
	
	/** 
	* @Title: groupEquals 
	* @Description: 比较两个Group是否相等，包括阈值、配置、名称、服务名称列表和节点路径。
	* @param thisGroup
	* @param oGroup
	* @return
	* boolean
	*/ 
	private boolean groupEquals(Group thisGroup, Group oGroup) {
		if (thisGroup == oGroup) {
			return true;
		}
		if (thisGroup == null || oGroup == null) {
			return false;
		}
		
		// Threshold fields are compared with != , which is exact only if they are primitive
		// numbers.
		if (thisGroup.getThreshold() != oGroup.getThreshold())
			return false;
		if (thisGroup.getThresholdPercent() != oGroup.getThresholdPercent())
			return false;
		if (!objectEquals(thisGroup.getConf(), oGroup.getConf()))
			return false;
		if (!objectEquals(thisGroup.getName(), oGroup.getName()))
			return false;
		if (!objectEquals(thisGroup.getSerivceNames(), oGroup.getSerivceNames()))
			return false;
		if (!objectEquals(thisGroup.getNodePath(), oGroup.getNodePath()))
			return false;
		
		return true;
	}

}
