/*
 * Resolves a service name to its instances by delegating to a wrapped BNSQueryProxy, and can pick
 * one instance by scoring each candidate with a SelectionStrategy. Timeouts set here are stored
 * locally and also forwarded to the wrapped proxy. A framed socket exchange is also provided:
 * doRequest builds a message with getBNSMsgBytes (head then body), writes it, and reads the reply
 * through readBNSMsg, which checks the head before reading exactly body_len bytes.
 * getLocalNamedAddress picks the naming host from the JPAAS_HOST variable, else from a 192.168
 * default gateway found by getDefaultGateway, else loopback.
 */
package com.baidu.driver4j.bns;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Serves InstanceQuery callers through queryInstances, which resolves with the default read
 * timeout.
 */
public class BNSQueryAgentProxy implements InstanceQuery {

    private static final int QUERY_INSTANCE_STATUS = 0;
    private static final String PORT_NAME_SPLIT = "=";
    private static final String MULTI_PORT_SPLIT = ",";
    private static final String DEFAULT_TOKEN = "00000000";
    private static final String PROC_NET_ROUTE_COMMAND = "/proc/net/route";
    private static final String JPAAS_HOST_NAME = "JPAAS_HOST";
    private static final String LOCAL_IP_STARTS = "192.168";

    private final static Logger LOGGER
        = LoggerFactory.getLogger(BNSQueryAgentProxy.class.getName());

    /**
     * Every instance and service lookup goes through this proxy; it is set once by a constructor.
     */
    private BNSQueryProxy bnsQueryProxy;

    private static final String LOCAL_NAMED_ADDR = "127.0.0.1";
    private static final int LOCAL_NAMED_PORT = 793;
    // remote name的域名
    private static final String REMOTE_NAMED_ADDR = "unamed.naming-service.example";
    private static final int REMOTE_NAMED_PORT = 793;

    private static final int DEFAULT_TIMEOUT_MS = 3000;
    /**
     * connectTimeout is used by doRequest to open sockets; readTimeout is the default for lookups
     * and the fallback read timeout in doRequest.
     */
    private int connectTimeout = 1000;
    private int readTimeout = 3000;

    /**
     * Request types are written into the head id, and doRequest rejects any reply whose id differs
     * from the expected response type.
     */
    private static final short MSG_TYPE_NAMING_REQ = 1;      // REQUEST_NAMING
    private static final short MSG_TYPE_AUTH_REQ = 2;        // REQUEST_AUTHARPING
    private static final short MSG_TYPE_NAMING_RESP = 3;     // RESPONSE_NAMING
    private static final short MSG_TYPE_AUTH_RESP = 4;       // RESPONSE_AUTHARPING
    private static final short MSG_TYPE_CONF_REQ = 15;       // REQUEST_CONF
    private static final short MSG_TYPE_CONF_RESP = 16;      // RESPONSE_CONF

    /**
     * Non-zero return codes that checkResponseCode maps to specific error codes; any other
     * non-zero value becomes BNS_RET_UNKNOWN.
     */
    private static final int RET_CODE_SERVICE_NOTEXIST = -1;
    private static final int RET_CODE_BEYOND_THRESHOLD = -16;

    private static final int MIN_TIME_OUT = 500;

    private BNSQueryAgentProxy(String bnsService) {
        bnsQueryProxy = BNSQueryProxy.proxy(bnsService);
    }

    private BNSQueryAgentProxy(BNSQueryProxy proxy) {
        // Spring's Assert.notNull throws IllegalArgumentException, so a null proxy fails at
        // construction rather than on the first lookup.
        Assert.notNull(proxy, "Property 'proxy' of type BNSQueryProxy is null ");
        bnsQueryProxy = proxy;
    }

    public static BNSQueryAgentProxy proxy() {
        return new BNSQueryAgentProxy("http://naming-service.example/webfoot/index.php");
    }

    public static BNSQueryAgentProxy proxy(String bnsServiceUrl) {
        return new BNSQueryAgentProxy(bnsServiceUrl);
    }

    public static BNSQueryAgentProxy proxy(BNSQueryProxy proxy) {
        return new BNSQueryAgentProxy(proxy);
    }

    /**
     * 设置连接超时时间, 单位:毫秒
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        // Forwarding keeps the wrapped proxy's connect timeout in step with the value doRequest
        // uses.
        bnsQueryProxy.setConnectTimeout(connectTimeout);
    }

    /**
     * 设置读取超时时间, 单位:毫秒
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        // Forwarding keeps the wrapped proxy's read timeout in step with the default used by
        // lookups here.
        bnsQueryProxy.setReadTimeout(readTimeout);
    }
    public Instance getInstanceByService(String serviceName,
        SelectionStrategy strategy) throws BNSException {
        return getInstanceByService(serviceName, strategy, readTimeout);
    }

    public Instance getInstanceByService(String serviceName,
        SelectionStrategy strategy, int timeout) throws BNSException {
        if (strategy == null) {
            // A null strategy is rejected before any lookup is made.
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                "SelectionStrategy 'strategy' is null.");
        }
        List<Instance> instances = getInstanceByService(serviceName, timeout);
        return selectOneByStrategy(instances, strategy);
    }

    /**
     * 通过selectionStrategy来具体选机
     */
    protected Instance selectOneByStrategy(List<Instance> instances,
        SelectionStrategy strategy) {
        // Each score is clamped to 0..SELECTED; a score of SELECTED returns that instance at once,
        // otherwise the highest score wins and ties keep the earlier instance because the
        // comparison is strict. Example: scores 30, 70, 70 return the second instance. Since
        // decideValue starts at -1, the first instance is always taken at least.
        if (instances == null || instances.isEmpty()) {
            return null;
        }
        Instance ret = null;
        int decideValue = -1;
        for (Instance instance : instances) {
            int deciding = strategy.deciding(instance);
            // Example: a score of -5 counts as 0, and 150 counts as SELECTED, so that instance is
            // returned immediately.
            if (deciding < 0) {
                deciding = 0;
            } else if (deciding > SelectionStrategy.SELECTED) {
                deciding = SelectionStrategy.SELECTED;
            }
            if (deciding == SelectionStrategy.SELECTED) { // 100的是最优的选择, 直接返回
                return instance;
            }
            if (deciding > decideValue) {
                ret = instance;
                decideValue = deciding;
            }
        }
        return ret;
    }

    public List<Instance> getInstanceByService(String serviceName)
        throws BNSException {
        return getInstanceByService(serviceName, readTimeout);
    }

    public List<Instance> getInstanceByService(String serviceName, int timeoutMs)
         throws BNSException {
        // An empty name is rejected before the proxy is called.
        if(StringUtils.isEmpty(serviceName)){
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                    "serivce name is blank.");
        }
        int timeout = timeoutMs;
        if (timeoutMs < MIN_TIME_OUT) { // 设置超时最小500毫秒
            timeout = MIN_TIME_OUT;
        }
        // The instance query asks for the single status code QUERY_INSTANCE_STATUS.
        List<Instance> instances = bnsQueryProxy.getInstances(serviceName,
            new int[] {QUERY_INSTANCE_STATUS});
        return instances;
    }

    public Service getService(String serviceName) {
        return getService(serviceName, readTimeout);
    }

    public Service getService(String serviceName, int timeoutMs) {
        if (StringUtils.isEmpty(serviceName)) {
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                "serivce name is blank.");
        }
        int timeout = timeoutMs;
        if (timeoutMs < MIN_TIME_OUT) { // 设置超时最小500毫秒
            timeout = MIN_TIME_OUT;
        }
        Service service = bnsQueryProxy.getService(serviceName);
        return service;
    }

    private void checkResponseCode(int responseCode) {
        // A code of 0 passes silently. Example: -1 gives BNS_SERVICE_NOTEXIST with an empty
        // message, while -5 gives BNS_RET_UNKNOWN with the code in the message.
        if (responseCode != 0) {
            String msg = "";
            BNSException.ErrorCode errorCode;
            if (responseCode == RET_CODE_SERVICE_NOTEXIST) {
                errorCode = BNSException.ErrorCode.BNS_SERVICE_NOTEXIST;
            } else if (responseCode == RET_CODE_BEYOND_THRESHOLD) {
                errorCode = BNSException.ErrorCode.BNS_SERVICE_BEYOND_THRESHOLD;
            } else {
                errorCode = BNSException.ErrorCode.BNS_RET_UNKNOWN;
                msg = "Unkow retCode from naming-agent:" + responseCode;

            }
            throw new BNSException(errorCode, msg);
        }
    }

    /**
     * A new socket is opened for each call and closed in finally if it is still connected; close
     * errors are ignored. Any exception, including a BNSException from readBNSMsg, is rethrown as
     * BNS_TALK_TO_AGENT_ERROR carrying only the original message.
     */
    protected byte[] doRequest(String host, int port, byte[] requestBodyBytes,
        short requestMsgType, short expectResponseType, int timeoutMs)
        throws BNSException {
        Socket socket = null;
        try {
            int timeout;
            // Example: timeoutMs 0 or -1 falls back to readTimeout, which is 3000 ms unless
            // changed.
            if (timeoutMs > 0) {
                timeout = timeoutMs;
            } else {
                timeout = readTimeout;
            }
            socket = SocketUtils.createSocket(host, port, connectTimeout, timeout);
            socket.setReuseAddress(true);
            SocketUtils.writeSocket(socket,
                getBNSMsgBytes(requestBodyBytes, requestMsgType));
            InputStream is = socket.getInputStream();
            return readBNSMsg(is, expectResponseType);
        } catch (Exception e) {
            throw new BNSException(
                BNSException.ErrorCode.BNS_TALK_TO_AGENT_ERROR, e.getMessage());
        } finally {
            try {
                if (SocketUtils.isSocketConnected(socket)) {
                    socket.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The head carries the message type, version 0, a random log_id and the body length, and is
     * followed directly by the body in a single array.
     */
    protected byte[] getBNSMsgBytes(byte[] requestBodyBytes, short requestMsgType)
        throws IOException {
        BNSHead reqHead = new BNSHead();
        reqHead.id = requestMsgType;
        reqHead.version = 0;
        reqHead.log_id = new Random().nextInt();
        reqHead.body_len = requestBodyBytes.length;
        byte[] reqHeadByte = reqHead.toBytes();
        ByteBuffer byteBuffer = ByteBuffer.allocate(requestBodyBytes.length
            + reqHeadByte.length);
        byteBuffer.put(reqHeadByte);
        byteBuffer.put(requestBodyBytes);
        // The buffer was allocated to exactly head plus body length and fully written, so its
        // backing array holds the whole message. clear() only resets the buffer's position and
        // does not alter the returned bytes.
        byte[] ret = byteBuffer.array();
        byteBuffer.clear();
        return ret;
    }

    /**
     * The fixed-length head is read and checked first, and only then is the body read, at exactly
     * the length the head declares.
     */
    protected byte[] readBNSMsg(InputStream is, short expectResponseType)
        throws IOException {
        // read bnsHead
        byte[] respHeadByte = new byte[BNSHead.HEAD_LEN];
        // The response head is a fixed 20 bytes, read until all arrive; a stream that ends
        // sooner is rejected.
        int readCount = is.readNBytes(respHeadByte, 0, BNSHead.HEAD_LEN);
        if (readCount != BNSHead.HEAD_LEN) {
            throw new BNSException(
                BNSException.ErrorCode.BNS_TALK_TO_AGENT_ERROR,
                "Bad BNSHead, not enough head len, got" + readCount);
        }
        // 返回值转成bnsHead对象
        BNSHead respHead = BNSHead.fromBytes(respHeadByte);
        // check BNSHead 中的几个内容 magic-num, body-len, type
        if (respHead == null || respHead.magic_num != BNSHead.MAGIC_NUM
            || respHead.body_len < 0
            || respHead.body_len > BNSHead.MAX_BODY_LEN) {
            throw new BNSException(
                BNSException.ErrorCode.BNS_TALK_TO_AGENT_ERROR, "Bad BNSHead");
        }
        // A reply of the wrong type is rejected even when its head is well formed.
        if (respHead.id != expectResponseType) {
            throw new BNSException(
                BNSException.ErrorCode.BNS_TALK_TO_AGENT_ERROR,
                "Not expected msg type, expect " + expectResponseType
                    + ", but got" + respHead.id);
        }
        // read body
        byte[] respBodyByte = new byte[respHead.body_len];
        readCount = 0;
        // read may return fewer bytes than asked, so the loop accumulates until body_len is
        // reached. A return of -1 means the stream ended early, and a body_len of 0 skips the loop
        // and returns an empty array.
        while (readCount < respHead.body_len) {
            int ret = is.read(respBodyByte, readCount, (respHead.body_len
                - readCount));
            if (ret >= 0) {
                readCount += ret;
            } else {
                throw new BNSException(
                    BNSException.ErrorCode.BNS_TALK_TO_AGENT_ERROR,
                    "Shorter body than expected, expect " + respHead.body_len
                        + "B, but got " + readCount + "B");
            }
        }
        return respBodyByte;
    }

    /**
     * 获得本地naming服务的地址
     * 
     * @return 地址字符串
     */
    public static String getLocalNamedAddress() {
        // The order of choice is a non-empty JPAAS_HOST, then a default gateway starting with
        // 192.168, then 127.0.0.1. The gateway is looked up even when JPAAS_HOST wins.
        String localNamedAddress = LOCAL_NAMED_ADDR;
        String defaultGateway = getDefaultGateway();
        String jpaasv2Host = null;
        try {
            // getenv can throw SecurityException; that is swallowed and leaves the value null, so
            // the gateway branch decides.
            jpaasv2Host = System.getenv(JPAAS_HOST_NAME);
        } catch (Exception e) {
        }
        if (jpaasv2Host != null && jpaasv2Host.length() > 0) {
            // jpaas内，使用JPAAS_HOST的值
            localNamedAddress = jpaasv2Host;
        } else {
            // 非jpaas
            if (defaultGateway != null && defaultGateway.startsWith(LOCAL_IP_STARTS)) {
                localNamedAddress = defaultGateway; // host network 模式
            }
        }
        return localNamedAddress;
    }

    /**
     * 寻找默认的gateway
     * 
     * @return defaultgw ip字符串
     */
    public static String getDefaultGateway() {
        // The route table is scanned line by line, split on whitespace, for the first row whose
        // second column equals DEFAULT_TOKEN, and its third column is converted from hex. If that
        // field is not 8 characters long, the scan stops with null. Read errors are logged at
        // debug level and also give null.
        String defaultGateway = null;
        FileReader file = null;
        BufferedReader reader = null;
        try {
            file = new FileReader(PROC_NET_ROUTE_COMMAND);
            reader = new BufferedReader(file);
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split("\\s+");
                // Skipping rows with three or fewer tokens keeps the tokens[1] and tokens[2]
                // accesses in range.
                if (tokens.length <= 3) {
                    continue; // default gw 至少应该有4个token，否则不予处理
                }
                if (tokens[1].equals(DEFAULT_TOKEN)) {
                    String gatewayHex = tokens[2];
                    if (gatewayHex.length() == 8) {
                        defaultGateway = SocketUtils.hexStringIp2DottedIp(gatewayHex);
                        break;
                    } else {
                        // 处理错误
                        defaultGateway = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e.getCause());
        } finally {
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

    @Override
    public List<Instance> queryInstances(String serviceName)
            throws BNSException {
        // Applies the default read timeout and the same empty-name check as the other lookups.
        return getInstanceByService(serviceName);
    }

    /**
     * Timeouts changed directly on the returned proxy are not reflected in this class's own
     * fields.
     */
    public BNSQueryProxy getBnsQueryProxy() {
        return bnsQueryProxy;
    }
}
