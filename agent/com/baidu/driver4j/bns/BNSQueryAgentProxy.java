/*
 * Resolves a service name to its instances, trusted hosts or service configuration by sending
 * protobuf requests over TCP to a naming agent, each framed as a BNSHead followed by the
 * serialized body. Each public lookup builds its request, then doRequest writes the frame and
 * readBNSMsg checks the reply head and returns the body. That body is parsed, checked by
 * checkResponseCode and wrapped into Instance or Service objects. Lookups try the address from
 * getLocalNamedAddress first, then REMOTE_NAMED_ADDR, splitting the time budget between tries.
 * Instance and service lookups then fall back to BNSQueryProxy, while the auth lookup does not.
 */
package com.baidu.driver4j.bns;

import com.baidu.driver4j.bns.BNSException.ErrorCode;
import com.baidu.noah.naming.msg.NamingProtos.ClientInfo;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingAuthResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalNamingResponse;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfRequest;
import com.baidu.noah.naming.msg.NamingProtos.LocalServiceConfResponse;
import com.baidu.noah.naming.msg.ServiceProtos.HostIpPair;
import com.baidu.noah.naming.msg.ServiceProtos.InstanceInfo;
import com.baidu.noah.naming.msg.ServiceProtos.ServiceHostList;
import com.baidu.noah.naming.msg.ServiceProtos.ServiceInfo;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BNSQueryAgentProxy {
	
	/**
	 * Separators for the multi-port string parsed in wrapInstance, shaped like
	 * "http=8080,rpc=8081".
	 */
	private static final String PORT_NAME_SPLIT = "=";	
	private static final String MULTI_PORT_SPLIT = ",";	
	/**
	 * Compared with the second column of each /proc/net/route line; the first line that matches
	 * supplies the gateway column.
	 */
	private static final String DEFAULT_TOKEN = "00000000";
	private static final String PROC_NET_ROUTE_COMMAND = "/proc/net/route";
	/**
	 * Name of the environment variable whose non-empty value overrides the local agent address in
	 * getLocalNamedAddress.
	 */
	private static final String JPAAS_HOST_NAME = "JPAAS_HOST";
	/**
	 * A default gateway is used as the local agent address only if it starts with this prefix.
	 */
	private static final String LOCAL_IP_STARTS = "192.168";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BNSQueryAgentProxy.class.getName());
	
	/**
	 * Used as the last fallback for instance and service lookups; the timeout setters keep its
	 * timeouts equal to this object's.
	 */
	private BNSQueryProxy bnsQueryProxy;
	//BNS客户端使用的NameAgent
	private static final String LOCAL_NAMED_ADDR = "127.0.0.1";
	/**
	 * Both agent endpoints use the same port; only the host differs between the local and the
	 * remote try.
	 */
	private static final int LOCAL_NAMED_PORT = 793;
	//BNS服务端使用的NameAgent
	private static final String REMOTE_NAMED_ADDR = "naming-agent.example";
	private static final int REMOTE_NAMED_PORT = 793;
	
	//DEFAULT_TIMEOUT and MIN_TIMEOUT for Agent only
	@SuppressWarnings("unused")
	private static final int DEFAULT_TIMEOUT_MS = 3 * 1000;
	
	/**
	 * Request and reply types travel in pairs: 1 expects 3 (naming), 2 expects 4 (auth) and 15
	 * expects 16 (conf). readBNSMsg rejects a reply whose head id differs from the expected one.
	 */
	private static final short MSG_TYPE_NAMING_REQ = 1;
	private static final short MSG_TYPE_AUTH_REQ = 2;
	private static final short MSG_TYPE_NAMING_RESP = 3;
	private static final short MSG_TYPE_AUTH_RESP = 4;
	private static final short MSG_TYPE_CONF_REQ = 15;
	private static final short MSG_TYPE_CONF_RESP = 16;
	
	/**
	 * Non-zero retcodes that checkResponseCode maps to specific error codes; 0 means success.
	 */
	private static final int RET_CODE_SERVICE_NOTEXIST = -1;
	private static final int RET_CODE_BEYOND_THRESHOLD = -16;
	
	/**
	 * Floor for a whole lookup budget; smaller values are raised to 500 ms before they are split
	 * between tries.
	 */
	private static final int MIN_TIME_OUT = 500;
	
	/**
	 * Connect timeout used for every agent socket, in milliseconds.
	 */
	private int connectTimeout = 1000;
	/**
	 * Budget used by the overloads without a timeout argument, and by doRequest when it is given a
	 * non-positive timeout.
	 */
	private int readTimeout = DEFAULT_TIMEOUT_MS;
	
	/**
	 * Instances come only from proxy(); each one gets the BNSQueryProxy returned by
	 * BNSQueryProxy.proxy().
	 */
	private BNSQueryAgentProxy() {
		bnsQueryProxy = BNSQueryProxy.proxy();
	}
	
	public static BNSQueryAgentProxy proxy() {
		return new BNSQueryAgentProxy();
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		// Forwarded so a fallback through bnsQueryProxy connects with the same limit.
		bnsQueryProxy.setConnectTimeout(connectTimeout);
	}


	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		// Forwarded as well, so this value is the default budget here and the read timeout of the
		// fallback.
		bnsQueryProxy.setReadTimeout(readTimeout);
	}
	
	/**
	 * 获取符合选择策略的单个实例
	 *
	 * @param serviceName 服务名称
	 * @param strategy 实例选择策略
	 * @return 符合选择策略的单个实例，若无符合实例，则返回null
	 */
	public Instance getInstanceByService(String serviceName, SelectionStrategy strategy) throws BNSException{
		return getInstanceByService(serviceName, strategy, readTimeout);
	}
	
	/**
	 * 获取符合选择策略的单个实例
	 *
	 * @param serviceName 服务名称
	 * @param strategy 实例选择策略
	 * @param timeout 同步返回的超时时间
	 * @return 符合选择策略的单个实例，若无符合实例，则返回null
	 */
	public Instance getInstanceByService(String serviceName, SelectionStrategy strategy, int timeout) throws BNSException{
		// A null strategy is rejected before any network call; the service name is checked later
		// by the list overload.
		if (strategy == null) {
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM, "SelectionStrategy 'strategy' is null.");
		}		
		
		// The list may come from an agent or from the fallback, and may be empty, in which case
		// the selection returns null.
		List<Instance> instances = getInstanceByService(serviceName,timeout);
		
		return selectOneByStrategy(instances, strategy);
	}
	
	/**
	 * 获取符合选择策略的单个实例
	 *
	 * @param instances 候选实例列表
	 * @param strategy 实例选择策略
	 * @return 符合选择策略的单个实例，若无符合实例，则返回null
	 */
	protected Instance selectOneByStrategy(List<Instance> instances, SelectionStrategy strategy) {
		if(instances==null||instances.isEmpty()) {
			return null;
		}
		Instance ret = null;
		// Scores are clamped to at least 0 and decideValue starts at -1, so the first instance is
		// always taken; a non-empty list never yields null.
		int decideValue = -1;
		for(Instance instance:instances) {
			// Scores are clamped into 0..SELECTED, so out-of-range values from a strategy act like
			// the nearest bound.
			int deciding = strategy.deciding(instance);
			if (deciding < 0) {
				deciding = 0;
			} else if (deciding > SelectionStrategy.SELECTED) {
				deciding = SelectionStrategy.SELECTED;
			}
			// The first instance that reaches SELECTED wins at once; the strategy is not asked
			// about the later ones.
			if (deciding == SelectionStrategy.SELECTED) {
				return instance;
			}
			// A strict comparison keeps the earliest of equal scores. Example: raw scores -5, 2, 2
			// become 0, 2, 2, and the second instance is returned.
			if (deciding > decideValue) {
				ret = instance;
				decideValue = deciding;
			}
		}
		return ret;
	}
	
	
	/**
	 * 透传的方式请求BNS，支持timeout陷阱。
	 * @param serviceName
	 */
	public List<Instance> getInstanceByService(String serviceName) throws BNSException{
		return getInstanceByService(serviceName, readTimeout);
    }	
	
	
	/**
	 * 透传的方式请求BNS，支持timeout陷阱。
	 * @param serviceName
	 * @param timeoutMs 超时时间
	 */
	public List<Instance> getInstanceByService(String serviceName, int timeoutMs) throws BNSException{
		if(StringUtils.isEmpty(serviceName)){
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM,"serivce name is blank.");
		}
		// Example: timeoutMs 3000 gives 1000 ms per try; timeoutMs 200 is raised to 500, giving
		// 166 ms per try after integer division.
		int timeout = timeoutMs < MIN_TIME_OUT ? MIN_TIME_OUT : timeoutMs;
		//first time local, second time remote, third http
		int eachTimeout = timeout/3;
		// After each failed try the deadline is checked. Once it has passed, a timeout error
		// carrying the last failure's message is thrown instead of trying the next source.
		long expiredTime = System.currentTimeMillis()+timeoutMs;
		//build request
		LocalNamingRequest.Builder builder = LocalNamingRequest.newBuilder();
		builder.setAll(true).setPid(0).setServiceName(serviceName);
        builder.setClientInfo(ClientInfo.newBuilder().setType(20));
        LocalNamingRequest request = builder.build();
        
        // The same serialized body is reused for the local and the remote try.
        byte[] requestBodyBytes = request.toByteArray();
        byte[] bytesRet = null;
        //try to get from local agent
        try {
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug("Try to getInstanceByService by local agent");
        	}
        	// The local address is recomputed on every call, which rereads /proc/net/route.
        	bytesRet = doRequest(getLocalNamedAddress(), LOCAL_NAMED_PORT, requestBodyBytes, MSG_TYPE_NAMING_REQ, MSG_TYPE_NAMING_RESP, eachTimeout);
        } catch (BNSException e) {
        	if(System.currentTimeMillis()>expiredTime){
        		throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
        	}
        	//try to get from remote agent
        	try {
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Failed to get from local agent, try to getInstanceByService by remote agent");
        		}
        		bytesRet = doRequest(REMOTE_NAMED_ADDR, REMOTE_NAMED_PORT, requestBodyBytes, MSG_TYPE_NAMING_REQ, MSG_TYPE_NAMING_RESP, eachTimeout);
        	}catch (BNSException e1) {
        		if(System.currentTimeMillis()>expiredTime){
            		throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e1.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
            	}
        		//try to get from BNS HTTP Service
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Failed to get from remote agent, try to getInstanceByService by HTTP API");
        		}
        		// The fallback gets no share of the split budget; it runs with bnsQueryProxy's own
        		// timeouts, and its list is returned without a retcode check here.
        		List<Instance> instances = bnsQueryProxy.getInstances(serviceName,true);
        		return instances;
			}
		}
        
        LocalNamingResponse responsePb;
 	    try {
 	    	// Reached only when one agent answered with a body of the expected reply type.
 	    	responsePb = LocalNamingResponse.parseFrom(bytesRet);
 	    } catch (InvalidProtocolBufferException e) {
 	        throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,"Parse recv data error:" + e.getMessage());
 	    }
 	    
 	    // A non-zero retcode throws before any instance is read from the reply.
 	    checkResponseCode(responsePb.getRetcode());
 	    
		List<InstanceInfo> instanceInfoList = responsePb.getInstanceInfoList();
		// One Instance per InstanceInfo, kept in reply order.
		List<Instance> result = new ArrayList<Instance>(instanceInfoList.size());
        for(InstanceInfo instanceInfo : instanceInfoList){
        	Instance instance = wrapInstance(instanceInfo);
            result.add(instance);
        }
        return result;
    }	
	
	/**
	 * 透传的方式请求BNS Auth，支持timeout陷阱。
	 * @param serviceName
	 */
	public List<Instance> getAuthInstanceByService(String serviceName) throws BNSException{
		return getAuthInstanceByService(serviceName, readTimeout);
    }	
	
	
	/**
	 * 透传的方式请求BNS Auth，支持timeout陷阱。
	 * @param serviceName
	 * @param timeoutMs 超时时间
	 */
	public List<Instance> getAuthInstanceByService(String serviceName, int timeoutMs) throws BNSException{
		if(StringUtils.isEmpty(serviceName)){
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM,"serivce name is blank.");
		}
		int timeout = timeoutMs < MIN_TIME_OUT ? MIN_TIME_OUT : timeoutMs;
		//first time local, second time remote
		int eachTimeout = timeout/2;
		long expiredTime = System.currentTimeMillis()+timeoutMs;
		//build request
		LocalNamingAuthRequest request = LocalNamingAuthRequest.newBuilder().setAll(true)
				          .setPid(0).setServiceName(serviceName).build();
        
        byte[] requestBodyBytes = request.toByteArray();
        byte[] bytesRet = null;
        //try to get from local agent
        try {
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug("Try to getInstanceByService by local agent");
        	}
        	bytesRet = doRequest(getLocalNamedAddress(), LOCAL_NAMED_PORT, requestBodyBytes, MSG_TYPE_AUTH_REQ, MSG_TYPE_AUTH_RESP, eachTimeout);
        } catch (BNSException e) {
        	if(System.currentTimeMillis()>expiredTime){
        		throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
        	}
        	//try to get from remote agent
        	try {
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Failed to get from local agent, try to getInstanceByService by remote agent");
        		}
        		bytesRet = doRequest(REMOTE_NAMED_ADDR, REMOTE_NAMED_PORT, requestBodyBytes, MSG_TYPE_AUTH_REQ, MSG_TYPE_AUTH_RESP, eachTimeout);
        	}catch (BNSException e1) {
        		if(System.currentTimeMillis()>expiredTime){
        			throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e1.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
        		}
        		// No further fallback exists for auth lookups; a remote failure inside the
        		// deadline is rethrown unchanged.
        		throw e1;
			}
        }
        
        LocalNamingAuthResponse responsePb;
 	    try {
 	    	responsePb = LocalNamingAuthResponse.parseFrom(bytesRet);
 	    } catch (InvalidProtocolBufferException e) {
 	        throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,"Parse recv data error:" + e.getMessage());
 	    }
 	    
 	    checkResponseCode(responsePb.getRetcode());
 	    
		List<ServiceHostList> serviceHostList = responsePb.getTrustedServicesList();
		// Sized by the number of services, but the list holds one entry per host pair, so it can
		// grow past that size.
		List<Instance> result = new ArrayList<Instance>(serviceHostList.size());
		for(ServiceHostList instanceInfo : serviceHostList){
			for(HostIpPair host : instanceInfo.getHostIpPairList()){
				// These entries carry only service name, host name and IP; no port, status or load
				// is set.
				Instance instance = new Instance();
				instance.setServiceName(instanceInfo.getServiceName());
				instance.setHostName(host.getHostName());
				instance.setIp(host.getHostIp());
				result.add(instance);
			}
		}
        return result;
    }	
	
	public Service getService(String serviceName) {
		return getService(serviceName, readTimeout);
	}
	
	public Service getService(String serviceName, int timeoutMs){
		if(StringUtils.isEmpty(serviceName)){
			throw new BNSException(ErrorCode.BNS_INPUT_ERROR_PARAM,"serivce name is blank.");
		}
		int timeout = timeoutMs < MIN_TIME_OUT ? MIN_TIME_OUT : timeoutMs;
		//first time local, second time remote, third http
		int eachTimeout = timeout/3;
		long expiredTime = System.currentTimeMillis()+timeoutMs;
		//build request
		LocalServiceConfRequest request = LocalServiceConfRequest.newBuilder().setPid(-1).setServiceName(serviceName)
				               .setClientInfo(ClientInfo.newBuilder().setType(20)).build();
        
        byte[] requestBodyBytes = request.toByteArray();
        byte[] bytesRet = null;
        //try to get from local agent
        try {
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug("Try to getInstanceByService by local agent");
        	}
        	bytesRet = doRequest(getLocalNamedAddress(), LOCAL_NAMED_PORT, requestBodyBytes, MSG_TYPE_CONF_REQ, MSG_TYPE_CONF_RESP, eachTimeout);
        } catch (BNSException e) {
        	if(System.currentTimeMillis()>expiredTime){
        		throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
        	}
        	//try to get from remote agent
        	try {
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Failed to get from local agent, try to getInstanceByService by remote agent");
        		}
        		bytesRet = doRequest(REMOTE_NAMED_ADDR, REMOTE_NAMED_PORT, requestBodyBytes, MSG_TYPE_CONF_REQ, MSG_TYPE_CONF_RESP, eachTimeout);
        	}catch (BNSException e1) {
        		if(System.currentTimeMillis()>expiredTime){
            		throw new BNSException(ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,"A error found '"+e1.getMessage()+" '  then cause time out of " +timeoutMs  +" ms");
            	}
        		//try to get from BNS HTTP Service
        		if(LOGGER.isDebugEnabled()){
        			LOGGER.debug("Failed to get from remote agent, try to getInstanceByService by HTTP API");
        		}
        		// Fallback through bnsQueryProxy; its result is returned as is.
        		Service serviceClass = bnsQueryProxy.getService(serviceName);
        		return serviceClass;
			}
		}
        
        LocalServiceConfResponse responsePb;
 	    try {
 	    	responsePb = LocalServiceConfResponse.parseFrom(bytesRet);
 	    } catch (InvalidProtocolBufferException e) {
 	        throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,"Parse recv data error:" + e.getMessage());
 	    }
 	    
 	    checkResponseCode(responsePb.getRetcode());
 	    
		ServiceInfo serviceInfo = responsePb.getServiceInfo();
		
		// The single ServiceInfo of the reply is copied into a Service by wrapService.
		return wrapService(serviceInfo);
	}
	
	private Service wrapService(ServiceInfo serviceInfo) {
		// Copies the reply's fields one to one into a new Service, without any checks or defaults.
		Service service = new Service();
		service.setServiceName(serviceInfo.getServiceName());
		service.setServiceConf(serviceInfo.getServiceConf());
		service.setFlowCtlConf(serviceInfo.getFlowctlconf());
		service.setGroupNames(serviceInfo.getGroupNames());
		service.setQosinfo(serviceInfo.getQosInfo());
		service.setQosopen(serviceInfo.getQosOpen());
		service.setSuType(serviceInfo.getSuType());
		service.setGianoSUser(serviceInfo.getGianoInfo());
		
		return service;
	}

	private void checkResponseCode(int responseCode) {
		// Example: -1 gives BNS_SERVICE_NOTEXIST and -16 gives BNS_SERVICE_BEYOND_THRESHOLD, both
		// with an empty message; -5 gives BNS_RET_UNKNOWN with the message "Unkow retCode from
		// naming-agent:-5".
		if(0!=responseCode){
        	ErrorCode errorCode;
        	String msg = "";
     		if (RET_CODE_SERVICE_NOTEXIST == responseCode) {
    			errorCode = ErrorCode.BNS_SERVICE_NOTEXIST;
    		} else if (RET_CODE_BEYOND_THRESHOLD == responseCode) {
    			errorCode = ErrorCode.BNS_SERVICE_BEYOND_THRESHOLD;
    		} else {
    			errorCode = ErrorCode.BNS_RET_UNKNOWN;
    			msg = "Unkow retCode from naming-agent:" + responseCode;
    		}
      		throw new BNSException(errorCode,msg);
        }
	}
	
	//根据返回结果进行包装
	private Instance wrapInstance(InstanceInfo instanceInfo){
		
		Instance instance = new Instance();
		// Port, extra, tags and status come from the nested instance status; IP, offset, host and
		// service name come from the top level.
		instance.setIp(instanceInfo.getHostIp());
		instance.setOffset(instanceInfo.getOffset());
		instance.setPortNumber(instanceInfo.getInstanceStatus().getPort());
		instance.setHostName(instanceInfo.getHostName());
		instance.setExtra(instanceInfo.getInstanceStatus().getExtra());
		instance.setTag(instanceInfo.getInstanceStatus().getTags());
		instance.setServiceName(instanceInfo.getServiceName());
		instance.setStatus(instanceInfo.getInstanceStatus().getStatus());
		
		// 解析多端口配置，格式为 name=port,name=port
		String multiPort = instanceInfo.getInstanceStatus().getMultiPort();
		if(!StringUtils.isEmpty(multiPort)){
			// Example: "http=8080,rpc=8081" adds the ports http→8080 and rpc→8081.
			String[] multiPorts = multiPort.split(MULTI_PORT_SPLIT);
			for (String mp : multiPorts) {
				String[] ports = mp.split(PORT_NAME_SPLIT);
				// Entries without exactly one separator are skipped. "a=1=2" splits into three
				// parts, and "http=" splits into one because String.split drops trailing empty
				// strings.
				if (ports.length == 2) {
					// An empty name such as in "=8080" is skipped as well.
					if(!StringUtils.isEmpty(ports[0])){
						instance.addPort(ports[0], ports[1]);
					}
				}
			}
		}
		// Load comes from the separate instance-load message.
		instance.setLoad(instanceInfo.getInstanceLoad().getLoad());
		
		return instance;
	}
	
	protected byte[] doRequest(String host, int port, byte[] requestBodyBytes, 
			short requestMsgType, short expectResponseType, int timeoutMs) throws BNSException {
		Socket socket = null;      
        try {
			int timeout = 0;
			// A non-positive timeoutMs falls back to readTimeout; for example 0 becomes 3000 with
			// the default settings.
			if(timeoutMs>0){
				timeout = timeoutMs;
			}else{
				timeout = readTimeout;
			}

        	// connectTimeout bounds connecting; timeout is passed on as the socket's read limit.
        	socket = SocketUtils.createSocket(host, port, connectTimeout, timeout);
        	socket.setReuseAddress(true);
        	//socket write --request
        	SocketUtils.writeSocket(socket,getBNSMsgBytes(requestBodyBytes, requestMsgType));
        	
    	    InputStream is = socket.getInputStream();
    	    return readBNSMsg(is, expectResponseType);
		} catch(Exception e){
        	// Every failure, including a BNSException from readBNSMsg, is rewrapped as
        	// BNS_TALK_TO_AGENT_ERROR with only its message. Callers treat that single code as the
        	// signal to try the next source.
        	throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,e.getMessage());
        } finally {
        	try{
            	// The socket is closed only when SocketUtils reports it connected; errors during
            	// close are ignored.
            	if(SocketUtils.isSocketConnected(socket)){
            		socket.close();
            	}
        	} catch(Exception e){
        		
        	}
        }
	}
	
	protected byte[] getBNSMsgBytes(byte[] requestBodyBytes,short requestMsgType) throws IOException{
    	BNSHead reqHead = new BNSHead();
    	reqHead.id = requestMsgType;
    	reqHead.version = 0;
    	// The log id is a fresh random int for each message; the reply's log id is not compared
    	// with it.
    	reqHead.log_id = new Random().nextInt();
    	reqHead.body_len = requestBodyBytes.length;
    	byte[] reqHeadByte = reqHead.toBytes();
    	
    	// socket write 的内容是  
    	// beghead:20byte | message:bodylen byte
    	ByteBuffer byteBuffer = ByteBuffer.allocate(requestBodyBytes.length + reqHeadByte.length);
    	byteBuffer.put(reqHeadByte);
    	byteBuffer.put(requestBodyBytes);
    	// array() returns the backing array, which is completely filled because the capacity
    	// equals the bytes written; clear() only resets the position.
    	byte[] ret = byteBuffer.array() ;
    	byteBuffer.clear();    	
		return ret;
	}
	
	/**
	 * Reads one framed reply: a 20-byte head, then exactly body_len bytes. The head is read until
	 * all 20 bytes arrive or the stream ends.
	 */
	protected byte[] readBNSMsg(InputStream is, short expectResponseType) throws IOException{
		byte[] respHeadByte = new byte[BNSHead.HEAD_LEN];
		// readNBytes blocks until HEAD_LEN bytes arrive or the stream ends, so a short count means
		// the peer closed early.
		int readCount = is.readNBytes(respHeadByte, 0, BNSHead.HEAD_LEN);
		if (readCount != BNSHead.HEAD_LEN) {
			throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,
					"Bad BNSHead, not enough head len, got"+ readCount);
		}

		BNSHead respHead = BNSHead.fromBytes(respHeadByte);

		// The magic number and the body length bound are checked before anything is allocated, so
		// a corrupt head cannot cause a huge array.
		if (null == respHead || respHead.magic_num != BNSHead.MAGIC_NUM
				|| respHead.body_len < 0
				|| respHead.body_len > BNSHead.MAX_BODY_LEN) {
			throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,
					"Bad BNSHead");
		}
		// 2.解析BodyBuffer
		if(respHead.id==expectResponseType){
			byte[] respBodyByte = new byte[respHead.body_len];
			readCount = 0;
			// read may return fewer bytes than asked, so the loop continues until body_len bytes
			// arrive; -1 means the stream ended early. A body_len of 0 returns an empty array.
			while(readCount<respHead.body_len){
				int ret = is.read(respBodyByte, readCount, respHead.body_len-readCount);
				if(ret<0){
					throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,"Shorter body than expected, expect " + respHead.body_len +"B, but got " + readCount + "B");
				}
				readCount += ret;
			}
			return respBodyByte;
		}else{
			throw new BNSException(ErrorCode.BNS_TALK_TO_AGENT_ERROR,
					"Not expected msg type, expect "+ expectResponseType + ", but got"+ respHead.id);
		}
	}
	
	public static String getLocalNamedAddress() {
		// Precedence: a non-empty JPAAS_HOST, then a gateway starting with "192.168", otherwise
		// 127.0.0.1.
		String localNamedAddress = LOCAL_NAMED_ADDR;
		// The route file is read even when the environment variable later wins.
		String defaultGateway = getDefaultGateway();
		String jpaasv2Host = null;
		try {
			// System.getenv can throw a SecurityException; any exception leaves the value null, as
			// if it were unset.
			jpaasv2Host = System.getenv(JPAAS_HOST_NAME);
		} catch (Exception e) {
		}
		if (jpaasv2Host != null && jpaasv2Host.length() > 0) {
			localNamedAddress = jpaasv2Host;
		} else {
			if (defaultGateway != null && defaultGateway.startsWith(LOCAL_IP_STARTS)) {
				localNamedAddress = defaultGateway;
			}
		}
		return localNamedAddress;
	}
	
    public static String getDefaultGateway() {
        String defaultGateway = null;
        FileReader file = null;
        BufferedReader reader = null;
        try {
            file = new FileReader(PROC_NET_ROUTE_COMMAND);
            reader = new BufferedReader(file);
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\\s+");
                // Lines with fewer than four whitespace-separated tokens are skipped.
                if (tokens.length > 3) {
                    if (tokens[1].equals(DEFAULT_TOKEN)) {
                        // found
                        String gatewayHex = tokens[2];
                        // Only an 8-character gateway column is converted by SocketUtils; any
                        // other length gives null. The scan stops at the first matching line
                        // either way.
                        if (gatewayHex.length() == 8) {
                            defaultGateway = SocketUtils
                                    .hexStringIp2DottedIp(gatewayHex);
                        } else {
                            defaultGateway = null;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any error, such as the file being absent, gives null, so getLocalNamedAddress keeps
            // its default.
            LOGGER.debug(e.getMessage(), e.getCause());
            defaultGateway = null;
        } finally {
            // Both readers are closed separately; close errors are only logged at debug level.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    LOGGER.debug(e.getMessage(), e.getCause());
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.debug(e.getMessage(), e.getCause());
                }
            }
        }
        return defaultGateway;
    }
}
