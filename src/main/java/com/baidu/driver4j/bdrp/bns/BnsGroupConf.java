/*
 * Holds one service's group configuration as a plain bean that Jackson can bind from JSON. Each
 * property has a getter and setter, and only the IDC map is bound under an explicit key, idc_map.
 * The nested IdcMapInfo type is the value type of that map.
 */
package com.baidu.driver4j.bdrp.bns;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

/**
 * The conf of one service of a BNS group: balance strategy, timeouts, retries and the IDC mapping.
 */
public class BnsGroupConf {

	/**
	 * Values are kept as untyped Object, so any nested structure under this key is stored without
	 * conversion.
	 */
	private Map<String, Object> superStrategy;
	/**
	 * Boxed Integer rather than int, so an absent value stays null instead of becoming zero. The
	 * same holds for the write timeout and the retry count.
	 */
	private Integer serviceRtimeout;
	private Integer serviceWtimeout;
	private Integer serviceRetry;
	/**
	 * Bound from the key idc_map rather than the field name.
	 */
	@JsonProperty("idc_map")
	private Map<String, IdcMapInfo> idcMap;

	/**
	 * The IDCs whose services an IDC reads: prefer first, backup when those have no instance.
	 */
	public static class IdcMapInfo {
		private Set<String> prefer;
		private Set<String> backup;

		public Set<String> getPrefer() {
			// Returns the stored set itself, so changes the caller makes show up in this object.
			return prefer;
		}

		public void setPrefer(Set<String> prefer) {
			this.prefer = prefer;
		}

		public Set<String> getBackup() {
			return backup;
		}

		public void setBackup(Set<String> backup) {
			this.backup = backup;
		}
	}

	public Map<String, Object> getSuperStrategy() {
		return superStrategy;
	}

	public void setSuperStrategy(Map<String, Object> superStrategy) {
		this.superStrategy = superStrategy;
	}

	public Integer getServiceRtimeout() {
		return serviceRtimeout;
	}

	public void setServiceRtimeout(Integer serviceRtimeout) {
		this.serviceRtimeout = serviceRtimeout;
	}

	public Integer getServiceWtimeout() {
		return serviceWtimeout;
	}

	public void setServiceWtimeout(Integer serviceWtimeout) {
		this.serviceWtimeout = serviceWtimeout;
	}

	public Integer getServiceRetry() {
		return serviceRetry;
	}

	public void setServiceRetry(Integer serviceRetry) {
		this.serviceRetry = serviceRetry;
	}

	public Map<String, IdcMapInfo> getIdcMap() {
		return idcMap;
	}

	public void setIdcMap(Map<String, IdcMapInfo> idcMap) {
		this.idcMap = idcMap;
	}
}
