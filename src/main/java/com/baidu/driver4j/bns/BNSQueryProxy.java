/*
 * Queries the BNS naming server with HTTP GET requests and turns its JSON replies into Service,
 * Instance and Group objects and lists of names. The constructor builds three base URLs by adding
 * an operation parameter to the server URL. Each lookup adds a command path and one more
 * parameter, sends the request through the shared SimpleHttpRequestExecutor, and parses the body
 * with BNSResponse. Failure handling differs: most lookups return null for an unsuccessful reply,
 * while queryNameByType throws, and I/O failures become BNSException with the unknown-return code.
 * queryInstances, the method BNSCallbackProxy polls, returns only enabled instances.
 */
package com.baidu.driver4j.bns;

import com.baidu.driver4j.bns.http.SimpleHttpRequestExecutor;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BNS查询代理类
 */
public class BNSQueryProxy implements InstanceQuery{
    
    private static final Logger LOG = LoggerFactory.getLogger(BNSQueryProxy.class.getName());

    //bns默认服务器地址
    protected static final String DEFAULT_BNS_SERVER = "http://naming-server.example/webfoot/index.php"; 

    //服务类oper fragment
    protected static final String SERVICE_OPER = "r=bns";
    //实例类oper fragment
    protected static final String INSTANCE_OPER = "r=webfoot";
    //分组类oper fragment
    protected static final String GROUP_OPER = "r=group";
    
    //URL参数标记
    protected static final String PARAM_MARK = "?";

    //URL参数连接符
    protected static final String PARAM_JOINER = "&";
    /**
     * Server URL as given. The three fields below are this URL plus "?" and an operation
     * parameter, for example bnsServerUrl + "?r=bns" for name searches.
     */
    protected String bnsServerUrl;
    protected String serivceOperUrl;
    protected String instanceOperUrl;
    protected String groupOperUrl;
    
    /**
     * These two fields serve only the getters and stay 0 until a setter runs. The values requests
     * actually use are the ones the setters pass to simpleHttpRequestExecutor.
     */
    protected int connectTimeout;
    protected int readTimeout;
    
    //服务执行器
    protected SimpleHttpRequestExecutor simpleHttpRequestExecutor = new SimpleHttpRequestExecutor();

    /**
     * The server URL is used as it is, so any path or query it already carries comes before the
     * "?" added here.
     */
    protected BNSQueryProxy(String bnsServerUrl){
        this.bnsServerUrl = bnsServerUrl;
        this.serivceOperUrl = bnsServerUrl + PARAM_MARK + SERVICE_OPER;
        this.instanceOperUrl = bnsServerUrl + PARAM_MARK + INSTANCE_OPER;
        this.groupOperUrl = bnsServerUrl + PARAM_MARK + GROUP_OPER;
    }

    /**
     * 获取一个BNSQueryProxy对象
     * 
     * @param bnsServerUrl bns服务端地址
     * @return BNS查询代理对象
     */
    public static BNSQueryProxy proxy(String bnsServerUrl){
        // Each call builds a new proxy with its own HTTP executor and no timeouts set through this
        // class.
        return new BNSQueryProxy(bnsServerUrl);
    }

    /**
     * 根据http协议获取默认服务器获取一个BNSQueryProxy对象
     * 
     * @return BNS查询代理对象
     */
    public static BNSQueryProxy proxy(){
        return proxy(DEFAULT_BNS_SERVER);
    }


    /**
     * 根据服务名查找服务
     * 
     * @param serviceName
     * @return Service 成功时返回BNS服务，失败时返回null
     */
    public Service getService(String serviceName) throws BNSException {
        BNSResponse bnsResponse = getBNSResponseByServiceName(serviceName, "/GetServiceInfo");
        // null means the server reported failure. Empty names and I/O failures surface as
        // BNSException instead.
        if(bnsResponse == null) {
            return null;
        }
        Service service = bnsResponse.wrapData(Service.class);
        return service;
    }

    /**
     * 判断服务是否存在
     * 
     * @param serviceName
     * @return true 如果服务存在
     */
    public boolean isServiceExist(String serviceName) throws BNSException {
        // Performs a full service lookup. A BNSException propagates instead of giving false.
        return getService(serviceName)!=null;
    }

    /**
     * 根据服务名从BNS服务端获取返回结果
     *
     * @param serviceName
     * @param command 命令
     * @return BNSResponse 返回结果包装对象
     */
    public BNSResponse getBNSResponseByServiceName(String serviceName, String command) throws BNSException {

        if(StringUtils.isEmpty(serviceName)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
        }

        // Service and instance lookups both use the instance operation URL. For command
        // "/GetInstanceInfo" and name "a", the URL is instanceOperUrl +
        // "/GetInstanceInfo&serviceName=a", with the name appended as given.
        String serviceUrl = instanceOperUrl + command;
        serviceUrl += PARAM_JOINER + "serviceName=" + serviceName;
        logHTTPRequestInfo(serviceUrl,"getService");
        try {
            String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);
            BNSResponse bnsResponse = BNSResponse.fromJson(response);
            // An unsuccessful reply leads to the null below rather than an exception.
            if(bnsResponse.success()) {
                return bnsResponse;
            }
        } catch (IOException e) {
            throw new BNSException(BNSException.ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);
        }
        return null;
    }


    /**
     * 查询单个服务实例<br/>
     * 注意：
     * 当存在多台实例ip:port相同而ident:port不同的情况时候，
     * 只能获取到第一个，此时应该采用getInstances方法去遍历，而不是该方法
     * 
     * @param serviceName 服务名
     * @param hostName 主机名
     * @return Instance 服务实例
     */
    public Instance getInstance(String serviceName, String hostName) throws BNSException {

        if(StringUtils.isEmpty(hostName)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "host name is null");
        }
        // Looks through all instances, disabled ones included, and returns the first whose host
        // name equals hostName.
        List<Instance> instances = getInstances(serviceName);
        if(instances == null) {
            return null;
        }

        for(Instance instance: instances) {
            if(hostName.equals(instance.getHostName())){
                instance.reSetPort();
                return instance;
            }
        }
        return null;
    }

    /**
     * 查询服务实例列表,该方法会返回服务所有服务实例,包括软删除no-weight之类的属性
     * 
     * @param serviceName 服务名
     * @return List<Instance> 服务实例列表
     */
    public List<Instance> getInstances(String serviceName) throws BNSException {
        return getInstances(serviceName, false);
    }


    /**
     * 查询服务实例列表
     * @param serviceName 服务名
     * @param enabledOnly true表示仅查询启用状态的实例，false表示查询所有状态所有实例
     * @return List<Instance> 服务实例列表
     * @throws BNSException
     */
    public List<Instance> getInstances(String serviceName, boolean enabledOnly) throws BNSException {
        BNSResponse bnsResponse = getBNSResponseByServiceName(serviceName, "/GetInstanceInfo");
        if(bnsResponse == null) {
            return null;
        }

        // The anonymous TypeToken subclass keeps the generic element type for Gson, which
        // List.class alone would not carry.
        Type listType = new TypeToken<List<Instance>>(){}.getType();

        // The list is read from the instanceInfo field of the reply's data. A missing list gives
        // null, not an empty list.
        List<Instance> instances = bnsResponse.wrap(listType, "instanceInfo");
        if( instances == null) {
            return null;
        }

        Iterator<Instance> iter = instances.iterator();
        // Removal goes through the iterator, so the list can shrink while it is walked without a
        // ConcurrentModificationException.
        while(iter.hasNext()) {
            Instance instance = iter.next();
            if(enabledOnly && (instance.isDisable())) {
                iter.remove();
            }
            // When the host name resolves, its address replaces the instance's ip. Otherwise the
            // ip from the reply is kept.
            String ip = SocketUtils.getIpByHost(instance.getHostName());
            if(ip != null) {
                instance.setIp(ip);
            }
            instance.reSetPort();
        }

        return instances;
    }


    /**
     * 查询指定状态的服务实例列表
     * @param serviceName 服务名
     * @param statuses 需要的实例状态
     * @return List<Instance> 状态为其中之一的服务实例列表
     * @throws BNSException
     */
    public List<Instance> getInstances(String serviceName, int[] statuses) throws BNSException {
        // Starts from every instance, enabled or not, and keeps those whose status is in statuses.
        // For example, statuses {0} with instance statuses 0, 2, 0 leaves two entries, and an
        // empty array removes every instance.
        List<Instance> instances = getInstances(serviceName);
        if(instances == null) {
            return null;
        }
        Iterator<Instance> iter = instances.iterator();
        while(iter.hasNext()) {
            int status = iter.next().getStatus();
            if(!IntStream.of(statuses).anyMatch(s -> s == status)) {
                iter.remove();
            }
        }
        return instances;
    }

    /**
     * 查询真实对应service name
     * 
     * @param serviceName 服务名
     * @return
     * @throws BNSException
     */
    public List<String> queryServiceName(String serviceName) throws BNSException{
        // Runs a name search and returns the reply's services list. queryServiceGroupName reads
        // the groups list from the same search.
        return queryNameByType(serviceName, "services");
    }

    /**
     * 查询真实对应分组名
     * 
     * @param serviceName 服务名
     * @return
     * @throws BNSException
     */
    public List<String> queryServiceGroupName(String serviceName) throws BNSException{
        return queryNameByType(serviceName, "groups");
    }

    
    /**
     * Unlike the instance and group lookups, an unsuccessful reply here throws BNSException with
     * the server's message instead of returning null.
     */
    private List<String> queryNameByType(String serviceName, String queryTypeName) throws BNSException{
        if(StringUtils.isEmpty(serviceName)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "service name is null");
        }
        String command = "/SearchName";
        // Uses the service operation URL, for example serivceOperUrl + "/SearchName&key=" +
        // serviceName.
        String serviceUrl = serivceOperUrl + command;
        serviceUrl += PARAM_JOINER + "key=" + serviceName;
        logHTTPRequestInfo(serviceUrl, "queryServiceName");
        try {
            String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);
            BNSResponse bnsResponse = BNSResponse.fromJson(response);
            if(!bnsResponse.success()){
                throw new BNSException(BNSException.ErrorCode.BNS_RET_ERROR, bnsResponse.getMsg());
            }
            JsonObject data = bnsResponse.getData();
            Type listType = new TypeToken<List<String>>(){}.getType();
            List<String> serviceNames = BNSResponse.wrapJson(data.get(queryTypeName), listType);
            return serviceNames;
        } catch (IOException e) {
            throw new BNSException(BNSException.ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);
        }
    }
    
    
    /**
     * 根据服务分组名称获取服务分组对象<br/>
     * 该方法比getServiceGroupListByNodePath返回有json数据比较丰富
     * 
     * @param name 分组名称
     * @return 成功时返回Group对象，失败时返回null
     */
    public Group getServiceGroup(String name) throws BNSException {
        if(StringUtils.isEmpty(name)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "group name is null");
        }
        // Uses the group operation URL with the group name as the groupName parameter.
        String command = "/GroupInfo_v2";
        String serviceUrl = groupOperUrl + command;
        serviceUrl += PARAM_JOINER + "groupName=" + name;
        logHTTPRequestInfo(serviceUrl,"getGroup");
        try {
            String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);
            BNSResponse bnsResponse = BNSResponse.fromJson(response);
            if(!bnsResponse.success()) {
                return null;
            }
            Group group = bnsResponse.wrapData(Group.class);
            // mergeServiceName runs, and threshold_percent is copied in, only when the data could
            // be wrapped into a Group.
            if(group!=null) {
                group.mergeServiceName();
                // threshold_percent is read as an int straight from the data object, separately
                // from the wrapData mapping above.
                group.setThresholdPercent(bnsResponse.getData().get("threshold_percent").getAsInt());
            }
            return group;
        } catch (IOException e) {
            throw new BNSException(BNSException.ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);
        }
    }

    /**
     * 根据节点路径获取服务分组名称<br/>
     * 
     * @param nodePath 节点路径
     * @return 成功时返回服务分组名称列表，失败时返回null
     */
    public List<String> getServiceGroupListByNodePath(String nodePath) throws BNSException {
        if(StringUtils.isEmpty(nodePath)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "node path is null");
        }
        String command = "/GroupsOnNodePath";
        String serviceUrl = groupOperUrl + command;
        // Same request pattern as getServiceGroup, but the group names come from the data's names
        // field.
        serviceUrl += PARAM_JOINER + "nodePath=" + nodePath;
        logHTTPRequestInfo(serviceUrl,"getServiceGroupListByNodePath");
        try {
            String response = simpleHttpRequestExecutor.doExecuteGETRequest(serviceUrl);
            BNSResponse bnsResponse = BNSResponse.fromJson(response);
            if(!bnsResponse.success()) {
                return null;
            }
            JsonObject data = bnsResponse.getData();
            Type listType = new TypeToken<List<String>>(){}.getType();
            List<String> serviceGroupNames = BNSResponse.wrapJson(data.get("names"), listType);
            return serviceGroupNames;
        } catch (IOException e) {
            throw new BNSException(BNSException.ErrorCode.BNS_RET_UNKNOWN, e.getMessage(), e);
        }
    }

    /**
     * Log HTTP request content
     * 
     * @param serviceUrl
     * @param method
     */
    protected void logHTTPRequestInfo(String serviceUrl, String method){
        // The guard skips building the log string when debug logging is off.
        if(LOG.isDebugEnabled()){
            LOG.debug("Execute " + method+ " http api of url '" + serviceUrl + "'");
        }
    }


    protected int getConnectTimeout() {
        return connectTimeout;
    }


    protected int getReadTimeout() {
        return readTimeout;
    }


    protected String getSerivceOperUrl() {
        return serivceOperUrl;
    }


    protected String getInstanceOperUrl() {
        return instanceOperUrl;
    }


    protected String getGroupOperUrl() {
        return groupOperUrl;
    }


    protected String getBnsServerUrl() {
        return bnsServerUrl;
    }

    /**
     * Also passes the value to the HTTP executor, so it applies to every later request made by
     * this proxy.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        this.simpleHttpRequestExecutor.setConnectTimeout(connectTimeout);
    }

    /**
     * Same as setConnectTimeout, for the read timeout.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        this.simpleHttpRequestExecutor.setReadTimeout(readTimeout);
    }

	/**
	 * Polling entry point: equal to getInstances(serviceName, true), so disabled instances are
	 * left out and ip and port are set as in that method.
	 */
	@Override
	public List<Instance> queryInstances(String serviceName) throws BNSException {
		return getInstances(serviceName, true);
	}

}
