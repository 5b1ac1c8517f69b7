/*
 * Polls instance lists for registered service names on one background thread and calls each name's
 * callback when that name's instance set changes. A caller first invokes start(), then registers
 * callbacks; each service name a callback returns is mapped to that callback. On each pass, run()
 * takes a snapshot of the mapping, queries every name through the InstanceQuery, keys the results
 * by host name, instance id and port, and compares them with a per-name cache. stop() sets the
 * closed flag, clears both maps and shuts the executor down.
 */
package com.baidu.driver4j.bns;

import java.util.ArrayList;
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

public class BNSCallbackProxy implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(BNSCallbackProxy.class.getName());

    /**
     * 间隔时间，默认1000ms
     */
    private int interval = 1000;

    /**
     * 是否覆盖已经存在的服务名的回调方法，若为false则表示不允许同时有两个回调同时作用于一个服务名
     */
    private boolean overrideExist = true;


    /**
     * 回调方法映射，服务名-对应回调方法
     */
    private final Map<String, BNSCallback> callbackMapping = new ConcurrentHashMap<String, BNSCallback>();

    //本地实例缓存
    private final Map<String, Map<String, Instance>> localInstancesCache = new ConcurrentHashMap<String, Map<String, Instance>>();

    /**
     * Created by start(). checkStart() tests only that this is non-null, so register, unRegister
     * and unRegisterAll throw BNSException before start(). They do not throw after stop(), because
     * the field stays set.
     */
    private ExecutorService executor;

    //default read time
    private static final int DEFAULT_READ_TIME = 5000;

    //default connect time
    private static final int DEFAULT_CONN_TIMEOUT = 1000;

    /**
     * Source that run() polls. The no-argument constructor uses the default BNSQueryProxy with
     * 1000 ms connect and 5000 ms read timeouts. The setters may replace it while the loop runs,
     * and the new source is used from the next query.
     */
    private InstanceQuery instanceQuery;

    //是否关闭
    private transient volatile boolean closed = false;

    /**
     * 注册回调方法
     * 
     * @param bnsCallback 回调方法
     */
    public void register(BNSCallback bnsCallback){
        // Runs before the null check, so even a null callback throws if start() has not run.
        checkStart();
        if(bnsCallback == null){
            return;
        }
        List<String> serviceNames = bnsCallback.getServiceNames();
        LOGGER.info("Do register callback for service names：" + serviceNames);
        if(serviceNames == null || serviceNames.isEmpty()){
            return;
        }
        for(String serviceName : serviceNames){
            // With overrideExist false, an already mapped name aborts with BNSException. Names
            // earlier in the same list stay registered, because each put happens inside the loop.
            if(callbackMapping.containsKey(serviceName) && !overrideExist){
                throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM, "service name '" + serviceName + "' to register already exist");
            }
            LOGGER.info("Register callback for service name:'" + serviceName + "'");
            // A later callback replaces an earlier one for this name, but the earlier one stays
            // mapped under any other names it had.
            callbackMapping.put(serviceName, bnsCallback);
        }
    }

    private void checkStart(){
        if(executor == null){
            throw new BNSException(BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
                    "expireExecutor is null please call start() first");
        }
    }

    /**
     * 去注册一个回调方法
     * 
     * @param bnsCallback
     */
    public void unRegister(BNSCallback bnsCallback){

        checkStart();
        if(bnsCallback == null){
            return;
        }

        List<String> serviceNames = bnsCallback.getServiceNames();

        LOGGER.info("Do unRegister callback for service names：" + serviceNames);

        if(serviceNames == null || serviceNames.isEmpty()){
            return;
        }

        for(String serviceName : serviceNames){
            if(callbackMapping.remove(serviceName) != null){
                LOGGER.info("Unregister callback for service name:'" + serviceName + "'");
            }
            // Dropping the cache means that if the name is registered again, its callback fires on
            // the next poll even when the instances are unchanged.
            localInstancesCache.remove(serviceName);
        }
    }

    /**
     * 去注册所有已注册的回调方法
     */
    public void unRegisterAll(){
        checkStart();
        callbackMapping.clear();
        localInstancesCache.clear();
    }

    /**
     * 构造一个BNS Callback管理对象<br/>
     * 注意：<me>
     * 需要调用start()方法开始线程监控
     * </me>
     * 注意：
     * 使用完毕需要调用stop()方法停止
     * 
     */
    public BNSCallbackProxy(){
        BNSQueryProxy bnsQueryProxy = BNSQueryProxy.proxy();
        bnsQueryProxy.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
        bnsQueryProxy.setReadTimeout(DEFAULT_READ_TIME);
        this.instanceQuery = bnsQueryProxy;
    }

    /**
     * 构造一个BNS Callback管理对象<br/>
     * 注意：<me>
     * 需要调用start()方法开始线程监控,
     * </me>
     * 注意：
     * 使用完毕需要调用stop()方法停止
     * 
     * @param instanceQuery 服务查询接口
     */
    public BNSCallbackProxy(InstanceQuery instanceQuery){
        // Unlike the no-argument constructor, no timeouts are set here; the given query is used as
        // it is.
        this.instanceQuery = instanceQuery;
    }

    /**
     * 启动
     */
    public synchronized void start(){
        // Repeated start() calls keep the existing one-thread executor, so only one polling loop
        // runs per object.
        if(executor == null){
            executor = Executors.newFixedThreadPool(1,
            		new ThreadFactory() {
						
						@Override
						public Thread newThread(Runnable r) {
							 return new Thread(r, "BNSCallbackProxy-timer-thread");
						}
					});
            executor.execute(this);
        }
    }

    /**
     * 停止
     */
    public synchronized void stop(){
    	 // Set before the null check, so run() ends after its current pass or sleep. shutdown()
    	 // does not interrupt the running thread.
    	 closed = true;
         if(executor != null){
             unRegisterAll();
             executor.shutdown();
         }
    }

    public void run(){
        //阻塞型单线程运行，防止在重试的时候多个线程同时执行回调，重复触发事件
        while (!closed) {
        	// With nothing registered, the loop only sleeps one interval. An interrupt is logged
        	// and swallowed, and the loop checks closed again.
        	if(callbackMapping.isEmpty()){
                try{
                    Thread.sleep(interval);
                    continue;
                }catch (Exception e){
                	LOGGER.debug(e.getMessage(), e);
                	continue;
                }
        	}
			long time = System.currentTimeMillis();
			// The pass iterates a copy, so register and unRegister calls made during it do not
			// change which names this pass visits.
			Map<String, BNSCallback> callbacks = new HashMap<String, BNSCallback>(callbackMapping);
			Iterator<Map.Entry<String, BNSCallback>> iterator = callbacks.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, BNSCallback> entry = iterator.next();
				String serviceName = entry.getKey();
				BNSCallback bnsCallback = entry.getValue();
				Map<String, Instance> cachedInstances = localInstancesCache.get(serviceName);
				
				try{
					// Each name is queried on its own. An exception is logged at warn level and
					// the pass moves on, leaving that name's cache as it was, so the next
					// successful poll is compared with the last good result.
					List<Instance> instanceByService = instanceQuery.queryInstances(serviceName);
					// Keyed by each instance's host name, instance id and port. Change detection
					// compares these maps, while the callback receives the full list.
					Map<String, Instance> queryedInstance = new HashMap<String, Instance>();
					if(instanceByService == null){
						// A null result becomes an empty list, so a callback never receives null.
						instanceByService = new ArrayList<Instance>();
					}else{
						for(Instance instance : instanceByService){
							queryedInstance.put(instance.getHostName() + ":" + instance.getInstanceId() + ":" + instance.getPort(), instance);
						}
					}
					// cachedInstances is null for a name not seen yet, so the first successful
					// poll always calls back, even with an empty list. HashMap.equals also
					// compares the values with Instance.equals.
					if(!queryedInstance.equals(cachedInstances)){
						// The cache is updated before the callback runs, so if the callback
						// throws, the same change is not reported again.
						localInstancesCache.put(serviceName, queryedInstance);
						LOGGER.info("Call back change for service name '" + serviceName + "'");
						bnsCallback.callback(serviceName, instanceByService);
					}else{
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("Check found no change for service name '" + serviceName + "'");
						}
					}
				}catch (Exception e){
					LOGGER.warn(e.getMessage(), e);
				}
			}
			//计算还需要睡眠的时间
			long elapsedTime = System.currentTimeMillis() - time;
			// Example: with interval 1000 and a pass of 300 ms, the thread sleeps 700 ms. A pass
			// of 1000 ms or more starts the next one at once.
			if(elapsedTime >= interval){
				continue;
			}
			try{
				Thread.sleep(interval - elapsedTime);
			}catch (Exception e){
				LOGGER.debug(e.getMessage(), e.getMessage(), e.getCause());
			}
			
		}
    }

    /**
     * 设置覆盖模式
     * 
     * @param overrideExist 是否覆盖已经存在的服务名的回调方法，若为false则表示不允许同时有两个回调同时作用于一个服务名
     */
    public void setOverrideExist(boolean overrideExist){
        this.overrideExist = overrideExist;
    }

    /**
     * 设置定时器间隔
     * 
     * @param interval 间隔时间
     */
    public void setInterval(int interval){
        this.interval = interval;
    }


    /**
     * 设置实例查询接口实现
     * 
     * @param instanceQuery
     */
    public void setInstanceQuery(InstanceQuery instanceQuery) {
        this.instanceQuery = instanceQuery;
    }
    
    /**
     * 设置BNS查询代理，轮询时通过它查询实例
     * 
     * @param bnsQueryAgentProxy
     */
    public void setBnsQueryAgentProxy(BNSQueryAgentProxy bnsQueryAgentProxy) {
        this.instanceQuery = bnsQueryAgentProxy;
    }

    protected Map<String, BNSCallback> getCallbackMapping(){
        // Returns a copy, so changing it does not alter the registrations.
        return new HashMap<String, BNSCallback>(callbackMapping);    
    }
}
