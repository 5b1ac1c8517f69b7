/*
 * Sends create, update and remove requests for services, instances, machine names and groups to a
 * BNS HTTP endpoint, on top of a query proxy whose base URLs, request executor and lookups
 * (getService, getInstance, getServiceGroup) it reuses. Each mutating method checks its input,
 * builds a GET URL from an operation base URL, a command path and URL-encoded "&key=value"
 * parameters, appends the auth key through wrapAuthKey, logs the request, executes it and parses
 * the JSON reply into a BNSResponse. An unsuccessful reply becomes a BNSException with
 * BNS_RET_ERROR and the server message, and an IOException is wrapped as BNS_RET_UNKNOWN.
 * checkAuthorize instead returns the success flag. All calls share the instance's authKey and
 * maxBatchAddSize.
 */
package com.baidu.driver4j.bns;

import com.baidu.driver4j.bns.BNSException.ErrorCode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BNSProxy extends BNSQueryProxy {
	
	private final static Logger LOG = LoggerFactory.getLogger(BNSProxy.class.getName());
	
	/**
	 * Parameter prefix that wrapAuthKey adds to every mutating request.
	 */
	private static final String AUTH_KEY = "authKey=";
	
	/**
	 * Key sent with each mutating request and as the token in checkAuthorize; it is null when the
	 * instance comes from proxy().
	 */
	protected String authKey;
	
	private static final int MAX_MACHINE_BATCH_SIZE = 500;
	
	/**
	 * Upper bound on how many machine names one addMachineNames call may send; defaults to 500 and
	 * can be changed through setMaxBatchAddSize.
	 */
	private int maxBatchAddSize = MAX_MACHINE_BATCH_SIZE;
	
	/**
	 * Protected so callers go through the static proxy factories.
	 */
	protected BNSProxy(String bnsServerUrl, String authKey) {		
		super(bnsServerUrl);
		this.authKey = authKey;
	}
	
	
	public static BNSProxy proxy(String bnsServerUrl, String authKey) {
		return new BNSProxy(bnsServerUrl, authKey);
	}

	public static BNSProxy proxy(String authKey) {
		return proxy("http://bns-server.example/webfoot/index.php", authKey);
	}
	
	/**
	 * Builds a proxy with a null authKey, so mutating requests carry an empty or missing key
	 * value; a warning is logged on each call.
	 */
	public static BNSProxy proxy() {
		LOG.warn("Warnning: no authKey of 'proxy()' method will cause all create/update/remove methods disabled.");
		return proxy("http://bns-server.example/webfoot/index.php", null);
	}
	
	public void createService(Service service) throws BNSException {
		// With dummyExist false the Create request is sent even if the service already exists.
		createService(service, false);
	}
	
	public void createService(Service service, boolean dummyExist) throws BNSException {
		if (service == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service is null");
		}
		String serviceName = service.getServiceName();
		// getService runs before dummyExist is tested, so every call makes a lookup round trip;
		// only when dummyExist is true and the service is found does the method return without
		// creating.
		if (getService(serviceName) != null && dummyExist) {
			return;
		}
		String command = "/Create";
		String serviceUrl = serivceOperUrl + command;
		// The service serializes its own fields joined by "&"; nodeName is added separately from
		// the service name and encoded here.
		serviceUrl = serviceUrl + "&" + service.toString("&");
		serviceUrl = serviceUrl + "&" + "nodeName=" + encodeParam(service.getServiceName());
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "createService");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			// Only transport failures land here; a failed BNS reply has already been turned into
			// BNS_RET_ERROR inside the try.
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 
	}
	
	
	public void removeService(String serviceName) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		String command = "/Delete";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "serviceName=" + encodeParam(serviceName);
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "removeService");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 
	}
	
	/**
	 * Unlike createService, this posts SaveService against instanceOperUrl and relies on the
	 * service's own serialization for the name.
	 */
	public void updateService(Service service) throws BNSException {
		if (service == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service is null");
		}
		if (StringUtils.isEmpty(service.getServiceName())) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		String command = "/SaveService";
		String serviceUrl = instanceOperUrl + command;
		serviceUrl = serviceUrl + "&" + service.toString("&");
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "updateService");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 
	}
		
	public void addInstance(String serviceName, Instance instance) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		if (instance == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "instance is null");
		}
		// Mutates the caller's Instance so its serialized fields carry the target service name.
		instance.setServiceName(serviceName);
		String command = "/AddInstance";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + instance.toString("&");
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "addInstance");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 	
	}

	/**
	 * The service name is checked before the list, so an empty name throws even for an empty list;
	 * a null or empty list sends no request.
	 */
	public void addInstances(String serviceName, List<Instance> intances) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		if (intances == null || intances.isEmpty()) {
			return;
		}
		// One request per instance in list order; the first failure stops the loop and leaves the
		// earlier instances already added.
		for (Instance instance : intances) {
			addInstance(serviceName, instance);
		}
	}
	
	public void updateInstance(String serviceName, Instance instance) throws BNSException {
		// ignoreNull false sends the instance as given, so its null fields overwrite stored
		// values.
		updateInstance(serviceName, instance, false);
	}
	
	/**
	 * @param ignoreNull Whether use fields which is null<br>     
	 * when update the instance</br>
	 * true: ignore null fields <br>
	 * false: overwrite the fields to null                         
	 */
	public void updateInstance(String serviceName, Instance instance, boolean ignoreNull) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		if (instance == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "instance is null");
		}
		//这里先get到原有值，再做增量更新。
		if (ignoreNull) {
			// The existing instance is found by host name; if none exists the method returns
			// quietly without sending an update.
			Instance eInstance = getInstance(serviceName, instance.getHostName());
			if (eInstance == null) {
				return;
			}
			// Non-null fields of the argument are copied onto the fetched instance, which then
			// replaces the argument so stored values fill in the nulls.
			eInstance.copyFrom(instance, ignoreNull);
			instance = eInstance;
		}
		String command = "/ModifyInstanceInfo";
		String serviceUrl = instanceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "serviceName=" + encodeParam(serviceName);
		serviceUrl = serviceUrl + "&" + "operation=update";
		// The whole instance is serialized with ";" separators and sent as one encoded
		// instanceInfo value.
		serviceUrl = serviceUrl + "&" + "instanceInfo=" + encodeParam(instance.toString(";", true));
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "updateInstance");		
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 
	}
	
	public void removeAllInstances(String serviceName) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		String command = "/ClearInstance";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "serviceName=" + encodeParam(serviceName);
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "removeAllInstances");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 		
	}
	
	public void removeInstance(String serviceName, String hostName, int instanceId) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		String command = "/DeleteInstance";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "serviceName=" + encodeParam(serviceName);
		// The host name is trimmed, so surrounding spaces never reach the server.
		serviceUrl = serviceUrl + "&" + "hostName=" + encodeParam(StringUtils.trimToEmpty(hostName));
		// Only a positive id is sent: 3 adds "&instanceId=3", while 0 or the -1 from the
		// two-argument overload omits the parameter.
		if (instanceId > 0) {
			serviceUrl = serviceUrl + "&" + "instanceId=" + instanceId;
		}
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "removeInstance");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 		
	}
	
	public void removeInstance(String serviceName, String hostName) throws BNSException{
		// Passes -1 so no instanceId parameter is sent.
		removeInstance(serviceName, hostName, -1);
	}
	
	/**
	 * @param disable true:enable machines false:disable machines 
	 */
	public void addMachineNames(String serviceName, List<String> machinenames, boolean disable) throws BNSException {
		if (StringUtils.isEmpty(serviceName)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
		}
		if (machinenames == null || machinenames.isEmpty()) {
			return;
		}
		// Exactly maxBatchAddSize names are allowed; with the default 500, a list of 501 throws
		// before any request is made.
		if(machinenames.size() > maxBatchAddSize){
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "the max machine name size is " + maxBatchAddSize
					+ " current size is " + machinenames.size());
		}
		String command = "/BatchAddHosts";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "serviceName=" + encodeParam(serviceName);
		// Each name is encoded on its own so a comma inside a name becomes %2C and cannot be
		// confused with the separator commas added by the join.
		List<String> encodedNames = new ArrayList<String>(machinenames.size());
		for (String machinename : machinenames) {
			encodedNames.add(encodeParam(machinename));
		}
		serviceUrl = serviceUrl + "&" + "hostNames=" + StringUtils.join(encodedNames.iterator(), ',');
		//This disable param is reverted by another key:disable
		String disableString = disable ? "0" : "1";
		serviceUrl = serviceUrl + "&" + "disable=" + disableString;
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "addMachineNames");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 		
	}
	
	
	/**
	 * check user if authorized to modify node path.
	 */
	public boolean checkAuthorize(String nodePath) throws BNSException{
		if (StringUtils.isEmpty(nodePath)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "node path is null");
		}
		// Uses the CheckToken command and sends the key as token rather than through wrapAuthKey,
		// so no authKey parameter is added.
		String command = "/CheckToken";
		String serviceUrl = serivceOperUrl + command;
		serviceUrl = serviceUrl + "&" + "nodePath=" + encodeParam(nodePath);
		// String.valueOf turns a null authKey into the text "null", which is then encoded and
		// sent.
		serviceUrl = serviceUrl + "&" + "token=" + encodeParam(String.valueOf(authKey));
		logHTTPRequestInfo(serviceUrl, "checkAuthorize");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			// A failed reply yields false instead of an exception; only an IOException is thrown.
			return bnsResponse.success();
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 	
	}
	
	public void createServiceGroup(Group group) throws BNSException {
		// With dummyExist false the group is saved even if it already exists.
		createServiceGroup(group, false);
	}
	
	public void createServiceGroup(Group group, boolean dummyExist) throws BNSException {
		if (group == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "group is null");
		}
		// A group without a service name is rejected before any request.
		if (!group.hasServiceName()) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "group must has service");
		}
		String groupName = group.getName();
		// As in createService, the lookup always runs; only dummyExist true with an existing group
		// skips the save.
		if (getServiceGroup(groupName) != null && dummyExist) {
			return;
		}
		String command = "/SaveGroup";
		String serviceUrl = groupOperUrl + command;
		serviceUrl = serviceUrl + "&" + group.toString("&");
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "createServiceGroup");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 	
	}

	public void removeServiceGroup(String name) throws BNSException {
		if (StringUtils.isEmpty(name)) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "group name is null");
		}
		String command = "/DelGroup";
		String serviceUrl = groupOperUrl + command;
		serviceUrl = serviceUrl + "&" + "groupName=" + encodeParam(name);
		serviceUrl = wrapAuthKey(serviceUrl);
		logHTTPRequestInfo(serviceUrl, "removeServiceGroup");
		try{
			String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);			
			BNSResponse bnsResponse = BNSResponse.fromJson(response);
			if (!bnsResponse.success()) {
				throw new BNSException(ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
			}
		}catch(IOException e) {
			throw new BNSException(ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);			
		} 	
	}
	
	private String wrapAuthKey(String serviceUrl) {
		// The key is trimmed and encoded, then appended after all operation parameters.
		serviceUrl = serviceUrl + "&" + AUTH_KEY + encodeParam(StringUtils.trimToEmpty(authKey));
		return serviceUrl;
	}
	
	/**
	 * A null value returns null, which string concatenation writes into the URL as "null";
	 * otherwise the value is form-encoded in UTF-8, so a space becomes "+" and "&" becomes %26.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java runtime, so this rethrow is unchecked rather
			// than declared.
			throw new IllegalStateException(e);
		}
	}
    
    protected String getAuthKey() {
    	return authKey;
    }
    
    /**
     * No range check: a value of 0 or less makes every non-empty addMachineNames call throw.
     */
    public void setMaxBatchAddSize(int maxBatchAddSize) {
		this.maxBatchAddSize = maxBatchAddSize;
	}
}
