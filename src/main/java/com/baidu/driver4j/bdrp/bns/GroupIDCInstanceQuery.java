/*
 * Resolves a BNS group name into the instance list for the local IDC. queryInstances fetches the
 * group and the valid instances of each member service, merges them with the cached snapshot
 * through updateAndGet, and caches the result when it differs. It then parses the group's JSON
 * conf, picks the idc_map entry for this IDC or "default", and gathers instances of services whose
 * names end in "." plus a prefer IDC, falling back to the backup IDCs. getBnsGroupConf(String)
 * reads only that cache, so it yields null until queryInstances has run for the name.
 */
package com.baidu.driver4j.bdrp.bns;

import com.baidu.driver4j.bns.BNSException;
import com.baidu.driver4j.bns.BNSQueryAgentProxy;
import com.baidu.driver4j.bns.BNSQueryProxy;
import com.baidu.driver4j.bns.Group;
import com.baidu.driver4j.bns.Instance;
import com.baidu.driver4j.bns.InstanceQuery;
import com.baidu.driver4j.bns.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/** 
* @ClassName: GroupIDCInstanceQuery 
* @Description: 获取部署集群中指定IDC的bns节点列表；
* 				获取参数为：bns集群名称、集群配置conf、当前启动所在IDC;
* 				从conf的服务配置IDC映射获取的当前IDC下配置的bns服务列表；
* 				返回该bns列表下所有的实例列表List<Instance>,服务于底层bdrp节点选择逻辑；
* 				集群查询后自动将该bns group集群信息缓存在本地；
* 				对集群进行更新时，需重新结合新的集群信息和本地缓存的实例信息得到当前集群完整的副本对象。
 */
public class GroupIDCInstanceQuery implements InstanceQuery {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GroupIDCInstanceQuery.class);
	
	/**
	 * idc_map key used when the configured IDC has no entry of its own.
	 */
	private static final String DEFAULT_IDC = "default";
	
	/**
	 * A service belongs to IDC x when its name ends with ".x", e.g. svc.bj belongs to bj.
	 */
	private static final String IDC_SPERATOR = ".";

	private String idc;

	private BNSQueryAgentProxy bnsQueryAgentProxy;
	
	/**
	 * Keyed by group name; entries are replaced whole and never removed here.
	 */
	private final Map<String, BdrpBnsGroup> localGroupsCache;

	protected GroupIDCInstanceQuery(String bnsServerUrl, String idc) {
		this.localGroupsCache = new ConcurrentHashMap<String, BdrpBnsGroup>();
		BNSQueryProxy bnsQueryProxy = BNSQueryProxy.proxy(bnsServerUrl);
		bnsQueryAgentProxy = BNSQueryAgentProxy.proxy(bnsQueryProxy);
		this.idc = idc;
	}
	
	public static GroupIDCInstanceQuery proxy(String bnsServerUrl, String idc) {
		return new GroupIDCInstanceQuery(bnsServerUrl, idc);
	}

	@Override
	public List<Instance> queryInstances(String bnsGroupName) throws BNSException {
		// The cached snapshot is read before the fresh query so the comparison below is against
		// the previous state.
		BdrpBnsGroup bdrpBnsGroup = this.localGroupsCache.get(bnsGroupName);
		BdrpBnsGroup newBdrpBnsGroup = getBnsGroup(bnsGroupName);
		if (bdrpBnsGroup != null) {
			// updateAndGet shares the verification map with the cached snapshot, so a service list
			// that shrinks to less than half is accepted only after the same list has been seen
			// for 60 seconds; if the fresh query found no instances at all, the cached lists are
			// reused.
			newBdrpBnsGroup = bdrpBnsGroup.updateAndGet(newBdrpBnsGroup.getGroup(), newBdrpBnsGroup.getServiceInstances());
		}
		
		// Stored on the first query or when group fields or instance lists differ; the
		// verification map is not part of that comparison.
		if (bdrpBnsGroup == null || (newBdrpBnsGroup != null && !newBdrpBnsGroup.equals(bdrpBnsGroup))) {
			this.localGroupsCache.put(bnsGroupName, newBdrpBnsGroup);
		}
		// Instances come from the merged snapshot even when it was not stored.
		return getIdcInstanceFromBnsGroup(newBdrpBnsGroup);
	}
	
	/** 
	* @Title: getBnsGroup 
	* @Description: 根据服务名获取集群信息，并获取集群中所有服务的实例列表
	* @param bnsGroupName 集群名
	* @return 集群Group对象与集群中所有服务的实例列表
	* BdrpBnsGroup
	*/ 
	public BdrpBnsGroup getBnsGroup(String bnsGroupName) {
		// A null group gives a null service map, and the snapshot carries both nulls.
		Group group = this.bnsQueryAgentProxy.getBnsQueryProxy().getServiceGroup(bnsGroupName);
		Map<String, List<Instance>> groupServiceInstances = getGroupServiceInstances(group == null ? null : group.getSerivceNames());
		return new BdrpBnsGroup(group, groupServiceInstances);
	}
	
	/** 
	* @Title: getGroupServiceInstances 
	* @Description: 获取由集群子服务名称列表组成的ip:port映射Map
	* @param serviceNames
	* @return
	* Map<String,List<Instance>>
	*/ 
	private Map<String, List<Instance>> getGroupServiceInstances(Set<String> serviceNames) {
		// Returns null, not an empty map, when there are no service names; services without valid
		// instances are left out of the map.
		if (CollectionUtils.isEmpty(serviceNames)) {
			return null;
		}
		Map<String, List<Instance>> groupServiceInstances = new HashMap<String, List<Instance>>();
		for (String serviceName : serviceNames) {
			List<Instance> serviceInstances = BnsHelper.queryValidInstances(bnsQueryAgentProxy, serviceName);
			if (!CollectionUtils.isEmpty(serviceInstances)) {
				groupServiceInstances.put(serviceName, serviceInstances);
			}
		}
		return groupServiceInstances;
	}
	
	/** 
	* @Title: getIdcInstanceFromBnsGroup 
	* @Description: 根据集群对象中集合配置情况来选择本IDC对应的读取列表，
	* @param bdrpBnsGroup bns 集群对象
	* @return
	* List<Instance>
	*/ 
	private List<Instance> getIdcInstanceFromBnsGroup(BdrpBnsGroup bdrpBnsGroup) {
		// A missing group yields null rather than an error.
		if (bdrpBnsGroup == null || bdrpBnsGroup.getGroup() == null) {
			return null;
		}
		Group group = bdrpBnsGroup.getGroup();
		BnsGroupConf bnsGroupConfObj = getBnsGroupConf(group);
		// These assertions throw IllegalArgumentException when the conf is absent, cannot be
		// parsed or has no idc_map.
		Assert.notNull(bnsGroupConfObj, "没有获取到bdrp的bns group配置信息!");
		Assert.notNull(bnsGroupConfObj.getIdcMap(), "没有获取到bdrp的bns group配置中idc_map信息!");
		// If neither this IDC nor "default" is mapped, idcMapInfo stays null, the lookup below
		// returns null and the warning is logged.
		BnsGroupConf.IdcMapInfo idcMapInfo = bnsGroupConfObj.getIdcMap().get(idc);
		if (idcMapInfo == null) {
			idcMapInfo = bnsGroupConfObj.getIdcMap().get(DEFAULT_IDC);
		}
		List<Instance> instances = getGroupIdcServices(bdrpBnsGroup, idcMapInfo);
		if (CollectionUtils.isEmpty(instances)) {
			LOGGER.warn("没有获取到bdrp的bns group下指定idc的bns实例,group conf 为:" + (group == null ? "" : group.getConf()));
		}
		return instances;
	}
	
	/** 
	* @Title: getBnsGroupConf 
	* @Description: 解析Group类中的BnsGroup配置信息，返回该集群对象下的BnsGroup配置类
	* @param group
	* @return
	* BnsGroupConf
	*/ 
	public BnsGroupConf getBnsGroupConf(Group group) {
		// The group must not be null; unlike the overload below, this parses whatever conf the
		// given group carries.
		String groupConf = group.getConf();
		return json2Object(groupConf);
	}
	
	/** 
	* @Title: getBnsGroupConf 
	* @Description: 从本地缓存的集群对象中解析BnsGroup配置信息，未缓存时返回null
	* @param bnsGroupName
	* @return
	* BnsGroupConf
	*/ 
	public BnsGroupConf getBnsGroupConf(String bnsGroupName) {
		BdrpBnsGroup bdrpBnsGroup = this.localGroupsCache.get(bnsGroupName);
		if (bdrpBnsGroup == null || bdrpBnsGroup.getGroup() == null) {
			return null;
		}
		String groupConf = bdrpBnsGroup.getGroup().getConf();
		return json2Object(groupConf);
	}
	
	/** 
	* @Title: getGroupIdcServices 
	* @Description: 根据IDC映射配置获取本地IDC对应的后端bns服务实例列表
	* @param bdrpBnsGroup bns 集群对象
	* @param idcMapInfo idc对应的bns服务名配置
	* @return
	* List<Instance>
	*/ 
	private List<Instance> getGroupIdcServices(BdrpBnsGroup bdrpBnsGroup, BnsGroupConf.IdcMapInfo idcMapInfo) {
		// Example: prefer {bj}, backup {sh}, services svc.bj and svc.sh; if svc.bj has no cached
		// instances, the instances of svc.sh are returned.
		Set<String> groupServiceNameList = bdrpBnsGroup.getGroup().getSerivceNames();
		if (idcMapInfo == null || CollectionUtils.isEmpty(groupServiceNameList)) {
			return null;
		}
		//优先使用prefer IDC下的实例，为空时使用backup IDC下的实例
		Set<String> preferServiceNames = getIdcServiceNames(groupServiceNameList, idcMapInfo.getPrefer());
		List<Instance> preferInstances = getInstanceByServices(preferServiceNames, bdrpBnsGroup.getServiceInstances());
		if (!CollectionUtils.isEmpty(preferInstances)) {
			return preferInstances;
		}
		
		Set<String> backupServiceNames = getIdcServiceNames(groupServiceNameList, idcMapInfo.getBackup());
		return getInstanceByServices(backupServiceNames, bdrpBnsGroup.getServiceInstances());
	}
	
	/** 
	* @Title: getInstanceByServices 
	* @Description: 通过bns服务名称获取对应的实例，结果返回ip:port列表
	* @param serviceNames 子服务名
	* @param groupServiceInstances 组内服务名与ip:port列表的映射
	* @return
	* List<Instance>
	*/ 
	private List<Instance> getInstanceByServices(Set<String> serviceNames, Map<String, List<Instance>> groupServiceInstances) {
		// Null when there are no names or no instance map; an empty list when names match but none
		// has instances; callers treat both as empty.
		if (CollectionUtils.isEmpty(serviceNames) || groupServiceInstances == null) {
			return null;
		}
		List<Instance> instances = new ArrayList<Instance>();
		for (String serviceName : serviceNames) {
			List<Instance> serviceInstances = groupServiceInstances.get(serviceName);
			if (!CollectionUtils.isEmpty(serviceInstances)) {
				instances.addAll(serviceInstances);
			}
		}
		return instances;
	}
	
	/** 
	* @Title: getIdcServiceNames 
	* @Description: 根据idc后缀过滤bns服务名称生成集群内属于某IDC的bns服务名称列表（不直接拼接idc对应的服务名，而是判断服务名是否以"."加IDC结尾）
	* @param groupSerivceNameList 集群内bns服务名称
	* @param idcs 指定的IDC列表
	* @return 集群内属于idcs的子集群名称列表
	* Set<String>
	*/ 
	private Set<String> getIdcServiceNames(Set<String> groupSerivceNameList, Set<String> idcs) {
		// Returns an empty set rather than null, so the caller can pass it straight on; the break
		// stops at the first matching IDC.
		Set<String> idcServiceNames = new HashSet<String>();
		if (CollectionUtils.isEmpty(idcs) || CollectionUtils.isEmpty(groupSerivceNameList)) {
			return idcServiceNames;
		}
		for (String groupServiceName : groupSerivceNameList) {
			for (String idc : idcs) {
				if (groupServiceName.endsWith(IDC_SPERATOR + idc)) {
					idcServiceNames.add(groupServiceName);
					break;
				}
			}
		}
		return idcServiceNames;
	}
	
	/** 
	* @Title: json2Object 
	* @Description: 将集群中保存的BnsGroup的配置信息从JSON格式转为类对象
	* @param json 集群中保存的BnsGroup的配置信息
	* @return BnsGroupConf类对象
	* BnsGroupConf
	*/ 
	private BnsGroupConf json2Object(String json) {
		// Null or empty conf gives null, which callers treat as no configuration.
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		// The parser is lenient: it accepts unquoted field names, single quotes and control
		// characters, and ignores fields BnsGroupConf does not declare.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(SerializationFeature.INDENT_OUTPUT, false);
		objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
		try {
			Map<String,Object> groupConf = objectMapper.readValue(json,Map.class);
			if (groupConf == null) {
				return null;
			}
			// The conf must be an object whose "services" member is itself an object; anything
			// else gives null.
			Object groupServicesConf = groupConf.get("services");
			if (groupServicesConf == null || (!(groupServicesConf instanceof Map))) {
				return null;
			}
			Collection<Object> bnsGroupConfValue = ((Map)groupServicesConf).values();
			if (bnsGroupConfValue == null || bnsGroupConfValue.isEmpty()) {
				return null;
			}
			// Takes the first entry under "services" in document order, since Jackson builds a
			// LinkedHashMap, and re-serializes it to bind it as BnsGroupConf; e.g.
			// {"services":{"x":{...}}} yields the object under "x".
			return objectMapper.readValue(objectMapper.writeValueAsString(bnsGroupConfValue.toArray()[0]), BnsGroupConf.class);
			 
		} catch (IOException e) {
			// A parse failure is logged and turned into null.
			LOGGER.error("Json Transfer BdrpBnsGroupConf Exception Occurred!", e);
		}
		
		return null;
	}
	
	
	/**
	 * Passed straight to the BNS agent proxy.
	 */
	public void setConnectTimeout(int connectTimeout) {
		bnsQueryAgentProxy.setConnectTimeout(connectTimeout);
	}

	public void setReadTimeout(int readTimeout) {
		bnsQueryAgentProxy.setReadTimeout(readTimeout);
	}
}
