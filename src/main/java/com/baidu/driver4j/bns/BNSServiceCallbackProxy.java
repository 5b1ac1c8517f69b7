/*
 * Polls the query proxy on one background thread and calls each registered BNSServiceCallback when
 * the Service returned for one of its names differs from the last one delivered. register,
 * unRegister and unRegisterAll write the name-to-callback map and the per-name cache from caller
 * threads, while run() reads a snapshot of the map each pass and updates the cache. start() must
 * come first, because checkStart rejects every registration call until the executor exists. stop()
 * sets the closed flag, clears both maps and shuts the executor down.
 */
package com.baidu.driver4j.bns;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务变化回调管理类 <br>
 * 本类在后台线程中周期性地查询BNS服务，在服务发生变化时调用注册的{@link BNSServiceCallback} <br>
 * <p>
 * BNSServiceCallbackProxy.start()：启动检测线程，必须在注册回调之前调用
 * </p>
 * <p>
 * BNSServiceCallbackProxy.register(callback)：为{@link BNSServiceCallbackProxy}注册回调函数，此回调函数对应到一个service或不同的service
 * </p>
 *
 */
public class BNSServiceCallbackProxy implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BNSServiceCallbackProxy.class.getName());
    /**
     * Target length in milliseconds of one polling pass, including the sleep that pads a short
     * pass.
     */
    private int interval = 1000;
    /**
     * When false, register throws if a name is already mapped to a callback.
     */
    private boolean overrideExist = true; // 如果注册已经存在, 是否覆盖
    // (service, 回调对象)
    private final Map<String, BNSServiceCallback> callbackMapping = new ConcurrentHashMap<String, BNSServiceCallback>();
    /**
     * Written by the polling thread and also cleared or trimmed by unRegister and unRegisterAll
     * from caller threads, so it is synchronized; it holds null values, which ConcurrentHashMap
     * would refuse.
     */
    private final Map<String, Service> localServicesCache = Collections.synchronizedMap(new HashMap<String, Service>());
    /**
     * Stays null until start() and is never reset, so a start() after stop() starts no new polling
     * thread.
     */
    private ExecutorService executor;
    private static final int DEFAULT_READ_TIME = 5000;
    private static final int DEFAULT_CONN_TIMEOUT = 1000;
    private BNSQueryProxy bnsQueryProxy;
    /**
     * Volatile so the polling loop sees the write made by stop() on another thread; once true it
     * is never cleared.
     */
    private transient volatile boolean closed = false;

    /**
     * 注册服务变化回调函数，以便于在程序中可以随时更改服务节点列表依赖的属性
     * @param bnsServiceCallback 回调对象
     */
    public void register(BNSServiceCallback bnsServiceCallback) {
    	checkStart();
        if (bnsServiceCallback == null) {
            return;
        }
        List<String> serviceNames = bnsServiceCallback.getServiceNames();
        LOGGER.info("Do register callback for service names："+serviceNames);
        // A null or empty name list registers nothing and raises no error.
        if (null == serviceNames || serviceNames.isEmpty()) {
            return;
        }
        for (String serviceName : serviceNames) {

            // Checked name by name, so if the third of four names is a duplicate, the first two
            // are already bound to this callback when the exception is thrown.
            if (callbackMapping.containsKey(serviceName) && !overrideExist) {
                throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                        "service name '" + serviceName + "' to register already exist");
            }
            LOGGER.info("Register callback for service name:'" + serviceName + "'");
            // Replacing a callback leaves the cached Service in place, so the new callback is not
            // called until the service changes again.
            callbackMapping.put(serviceName, bnsServiceCallback);
        }
    }
    private void checkStart() {
    	if(executor == null){
    		throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "expireExecutor is null please call start() first");
    	}
    }

    /**
     * 取消注册回调
     */
    public void unRegister(BNSServiceCallback bnsCallback) {
    	checkStart();
        if (bnsCallback == null) {
            return;
        }
        List<String> serviceNames = bnsCallback.getServiceNames();
        LOGGER.info("Do unRegister callback for service names："+serviceNames);
        if (null == serviceNames || serviceNames.isEmpty()) {
            return;
        }
        for (String serviceName : serviceNames) {
            // Removal goes by name only, so it also drops a mapping that another callback object
            // registered under the same name.
            if (callbackMapping.remove(serviceName) != null) {
                LOGGER.info("Unregister callback for service name:" + "'" + serviceName + "'");
            }
            // Dropping the cached value means a later registration of this name starts again from
            // an empty cache.
            localServicesCache.remove(serviceName);
        }
    }

    /**
     * 取消所有BNS服务的变化检测
     */
    public void unRegisterAll() {
    	checkStart();
        callbackMapping.clear();
        localServicesCache.clear();
    }

    public BNSServiceCallbackProxy(){
        // Builds its own query proxy with connect timeout 1000 and read timeout 5000; the other
        // constructor uses its argument without setting either timeout.
        BNSQueryProxy bnsQueryProxy=BNSQueryProxy.proxy();
        bnsQueryProxy.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
        bnsQueryProxy.setReadTimeout(DEFAULT_READ_TIME);
        this.bnsQueryProxy=bnsQueryProxy;
    }

    public BNSServiceCallbackProxy(BNSQueryProxy bnsQueryProxy){
        this.bnsQueryProxy=bnsQueryProxy;
    }

    /**
     * 启动检测线程<br>
     * <p/>
     * !!!该方法必须在通过{@link #register(BNSServiceCallback)}注册之前调用
     */
    public synchronized void start() {
        // A second call does nothing while the executor exists.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    // The thread is created with new Thread, so it inherits its daemon status from
                    // the thread that calls start().
                    return new Thread(r, "BNSCallbackProxy-timer-thread");
                }
            });
            executor.execute(this);
        }
    }

    /**
     * 停止检测线程
     */
    public synchronized void stop() {
        // shutdown() does not interrupt the thread, so it exits only after its current pass or
        // sleep ends and it checks closed again.
        this.closed=true;
        if (executor != null) {
            unRegisterAll();
            executor.shutdown();
        }
    }

    /**
     * 线程体中周期性检测各服务是否有变化
     */
    public void run() {
        while (!closed) {
            if (callbackMapping.isEmpty()) {
                try {
                    // An interrupted sleep is logged and the loop continues; only closed ends the
                    // loop.
                    Thread.sleep(this.interval); // 无注册回调时休眠interval毫秒
                    continue;
                }catch (Exception e){
                    LOGGER.debug(e.getMessage(), e);
                    continue;
                }
            }
            long time = System.currentTimeMillis();
            // Iterates a copy, so register or unRegister on other threads only take effect on the
            // next pass, and a callback removed mid-pass can still be called once.
            Map<String,BNSServiceCallback> callbacks =new HashMap<String, BNSServiceCallback>(callbackMapping);
            Iterator<Map.Entry<String,BNSServiceCallback>> iterator=callbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,BNSServiceCallback> entry= iterator.next();
                String serviceName=entry.getKey();
                BNSServiceCallback bnsCallback = entry.getValue();
                // A null here means either that the name was never delivered or that the last
                // delivered result was null; both are handled the same way.
                Service cachedService=localServicesCache.get(serviceName);
                try {
                    Service service = bnsQueryProxy.getService(serviceName);
                    // A null result is a change only if a non-null value was cached, in which case
                    // the callback receives null and null is cached. A non-null result is a change
                    // unless its equals() matches the cached value.
                    if (null == service) {
                        if (null == cachedService) { // 本地cache中的service为空，查询到的也为空，则认为无变化
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Check found no change for service name '" + serviceName + "'");
                            }
                            continue; // 检查下一个服务
                        }
                    } else if (service.equals(cachedService)) {
                        // 前后两次查询结果相同，证明无变化
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Check found no change for service name '" + serviceName + "'");
                        }
                        continue; // 检查下一个服务
                    }
                    LOGGER.info("Call back change for service name '" + serviceName + "'");
                    // The callback runs before the cache is written, so if it throws, the cache
                    // keeps the old value and the same change is reported again on the next pass.
                    bnsCallback.callback(serviceName, service);
                    localServicesCache.put(serviceName, service);
                } catch (Exception e) {
                    // A failure on one name is logged and the pass moves on to the next name.
                    LOGGER.warn(e.getMessage(), e);
                }
            }
            long elapsedTime = System.currentTimeMillis() - time;
            // With an interval of 1000, a pass of 300 ms sleeps 700 ms, while a pass of 1200 ms
            // starts the next pass at once.
            if (elapsedTime >= this.interval) {
                continue;
            }
            // 当前执行停顿逻辑，支持interval间隔
            try {
                Thread.sleep(this.interval - elapsedTime);
            }catch (Exception e){
                LOGGER.debug(e.getMessage(), e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * 如果bns回调注册时已经存在，那么是否继续注册
     */
    public void setOverrideExist(boolean overrideExist) {
        this.overrideExist = overrideExist;
    }

    /**
     * 循环检测的间隔时间
     */
    public void setInterval(int interval) {
        // Read fresh on every sleep. With zero or a negative value the loop never pauses, because
        // a negative sleep throws and the exception is caught.
        this.interval = interval;
    }

    /**
     * 设置查询组件代理
     *
     * @param bnsQueryProxy 真正发起bns查询的组件对象
     */
    public void setBnsQueryProxy(BNSQueryProxy bnsQueryProxy) {
        this.bnsQueryProxy = bnsQueryProxy;
    }
}
