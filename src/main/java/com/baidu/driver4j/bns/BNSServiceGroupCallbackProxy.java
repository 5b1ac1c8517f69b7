/*
 * Polls the query proxy on one background thread and calls each registered BNSServiceGroupCallback
 * when the Group returned for one of its names differs from the last one delivered. Caller threads
 * write the name-to-callback map and the per-name Group cache through register, unRegister and
 * unRegisterAll. run() copies the map at the start of each pass and updates the cache after each
 * callback. start() must be called before any registration call, and stop() ends polling by
 * setting closed, clearing both maps and shutting the executor down.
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

public class BNSServiceGroupCallbackProxy implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(BNSServiceGroupCallbackProxy.class.getName());
    /**
     * Target milliseconds per polling pass, including the padding sleep.
     */
    private int interval = 1000;
    private boolean overrideExist = true; // 如果注册已经存在, 是否覆盖
    // (service group, 回调对象)
    private final Map<String, BNSServiceGroupCallback> callbackMapping = new ConcurrentHashMap<String, BNSServiceGroupCallback>();
    /**
     * Written by the polling thread and also cleared or trimmed by unRegister and unRegisterAll
     * from caller threads, so it is synchronized; it holds null values, which ConcurrentHashMap
     * would refuse.
     */
    private final Map<String, Group> localServiceGroupsCache = Collections.synchronizedMap(new HashMap<String, Group>());
    /**
     * Null until start(); checkStart tests it, and because it is never nulled, start() after
     * stop() restarts nothing.
     */
    private ExecutorService executor;
    private static final int DEFAULT_READ_TIME = 5000;
    private static final int DEFAULT_CONN_TIMEOUT = 1000;
    private BNSQueryProxy bnsQueryProxy;
    /**
     * Volatile so that stop() on a caller thread is seen by the polling loop; never reset to
     * false.
     */
    private transient volatile boolean closed = false;

    
    /**
     * Throws BNSException if start() has not run. A null callback or an empty or null name list
     * returns quietly, and with overrideExist off a duplicate name throws after the earlier names
     * in the list are already bound.
     */
    public void register(BNSServiceGroupCallback bnsServiceCallback) {
    	checkStart();
       if (bnsServiceCallback == null) {
            return;
        }
        List<String> serviceGroupNames = bnsServiceCallback.getServiceGroupNames();
        LOGGER.info("Do register callback for service names："+serviceGroupNames);
        if (null == serviceGroupNames || serviceGroupNames.isEmpty()) {
            return;
        }
        for (String serviceGroupName : serviceGroupNames) {
            if (callbackMapping.containsKey(serviceGroupName) && !overrideExist) {
                throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                        "service group name '" + serviceGroupName + "' to register already exist");
            }
            LOGGER.info("Register callback for service group name:'" + serviceGroupName + "'");
            // A replaced mapping keeps the cached Group, so the new callback fires only on the
            // next real change.
            callbackMapping.put(serviceGroupName, bnsServiceCallback);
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
    public void unRegister(BNSServiceGroupCallback bnsCallback) {
    	checkStart();
        if (bnsCallback == null) {
            return;
        }
        List<String> serviceGroupNames = bnsCallback.getServiceGroupNames();
        LOGGER.info("Do unRegister callback for service group names："+serviceGroupNames);
        if (null == serviceGroupNames || serviceGroupNames.isEmpty()) {
            return;
        }
        for (String serviceGroupName : serviceGroupNames) {
            // Removal matches on the name alone, not on the callback instance that owns it.
            if (callbackMapping.remove(serviceGroupName) != null) {
                LOGGER.info("Unregister callback for service group name:" + "'" + serviceGroupName + "'");
            }
            // Clearing the cache entry makes a later registration of this name start from an empty
            // cache.
            localServiceGroupsCache.remove(serviceGroupName);
        }
    }

    /**
     * 取消所有BNS服务组的变化检测
     */
    public void unRegisterAll() {
    	checkStart();
        callbackMapping.clear();
        localServiceGroupsCache.clear();
    }

    public BNSServiceGroupCallbackProxy(){
        // The default constructor sets connect timeout 1000 and read timeout 5000 on a fresh
        // proxy; the injecting constructor leaves the given proxy's timeouts unchanged.
        BNSQueryProxy bnsQueryProxy=BNSQueryProxy.proxy();
        bnsQueryProxy.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
        bnsQueryProxy.setReadTimeout(DEFAULT_READ_TIME);
        this.bnsQueryProxy=bnsQueryProxy;
    }

    public BNSServiceGroupCallbackProxy(BNSQueryProxy bnsQueryProxy){
        this.bnsQueryProxy=bnsQueryProxy;
    }

    /**
     * 启动检测线程<br>
     * <p/>
     * !!!该方法必须在通过{@link #register(BNSServiceGroupCallback)}注册之前调用
     */
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    // Uses the same thread name as the service callback proxy, and the thread
                    // takes its daemon status from the caller of start().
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
        // No interrupt is sent by shutdown(), so the loop ends only once the running pass or sleep
        // finishes.
        this.closed=true;
        if (executor != null) {
            unRegisterAll();
            executor.shutdown();
        }
    }

    /**
     * 线程体中周期性检测各服务组是否有变化
     */
    public void run() {
        while (!closed) {
            if (callbackMapping.isEmpty()) {
                try {
                    // Interruption is swallowed here, so only closed stops the loop.
                    Thread.sleep(this.interval); // 无注册回调时休眠interval毫秒
                    continue;
                }catch (Exception e){
                    LOGGER.debug(e.getMessage(), e);
                    continue;
                }
            }
            long time = System.currentTimeMillis();
            // Works on a copy so concurrent registration changes take effect on the next pass; a
            // callback unregistered during this pass may still be invoked once.
            Map<String,BNSServiceGroupCallback> callbacks =new HashMap<String, BNSServiceGroupCallback>(callbackMapping);
            Iterator<Map.Entry<String,BNSServiceGroupCallback>> iterator=callbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,BNSServiceGroupCallback> entry= iterator.next();
                String serviceGroupName=entry.getKey();
                BNSServiceGroupCallback bnsCallback = entry.getValue();
                Group cachedServiceGroup=localServiceGroupsCache.get(serviceGroupName);
                try {
                    Group serviceGroup = bnsQueryProxy.getServiceGroup(serviceGroupName);
                    // A null result matters only if a non-null Group was cached; then the callback
                    // receives null and null is stored. A non-null result is skipped when its
                    // equals() matches the cached Group.
                    if (null == serviceGroup) {
                        if (null == cachedServiceGroup) { // 本地cache中的group为空，查询到的也为空，则认为无变化
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Check found no change for service group name '" + serviceGroupName + "'");
                            }
                            continue; // 检查下一个服务组
                        }
                    } else if (serviceGroup.equals(cachedServiceGroup)) {
                        // 前后两次查询结果相同，证明无变化
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Check found no change for service group name '" + serviceGroupName + "'");
                        }
                        continue; // 检查下一个服务组
                    }
                    LOGGER.info("Call back change for service group name '" + serviceGroupName + "'");
                    // The cache is updated only after the callback returns, so a throwing callback
                    // sees the same change again next pass.
                    bnsCallback.callback(serviceGroupName, serviceGroup);
                    localServiceGroupsCache.put(serviceGroupName, serviceGroup);
                } catch (Exception e) {
                    // Errors from the query or the callback are logged per name, and polling
                    // continues with the next name.
                    LOGGER.warn(e.getMessage(), e);
                }
            }
            long elapsedTime = System.currentTimeMillis() - time;
            // With an interval of 1000, a 250 ms pass sleeps 750 ms, and a pass at or over 1000 ms
            // begins the next pass immediately.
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
        // Takes effect at the next sleep. Zero or a negative value removes all pausing, since a
        // negative sleep throws and is caught.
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
