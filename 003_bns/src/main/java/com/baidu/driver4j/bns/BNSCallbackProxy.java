/*
 * Polls a query agent on one background thread and calls each registered callback when the
 * instance set of its service changes. start() must run before register, unRegister or
 * unRegisterAll, which otherwise throw. register maps every name a callback reports to that
 * callback. Each pass of run() copies that mapping, queries every name, keys the result by
 * Instance#getServiceName() and compares it with the cached map for that name, calling back only
 * on a difference. stop() ends the loop and clears the mapping and the cache.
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

	private final static Logger LOGGER = LoggerFactory.getLogger(BNSCallbackProxy.class
			.getName());

	// default check per second
	private int interval = 1000;
	
	// solve the exists excepiton. if the flag set to false the register
	// method will throw exception when exists the service name 
	private boolean overrideExist = true;
	
	// save the service name and callback mapping
	private final Map<String, BNSCallback> callbackMapping = new ConcurrentHashMap<String, BNSCallback>();

	// outer keys is the service name
	// inner keys come from Instance#getServiceName()
	private final Map<String, Map<String, Instance>> localInstancesCache = new HashMap<String, Map<String, Instance>>();

	// runs the polling loop
	private ExecutorService executor;

	private static final int DEFAULT_READ_TIME = 5000;

	private static final int DEFAULT_CONN_TIMEOUT = 1000;
	
	private BNSQueryAgentProxy bnsQueryAgentProxy;

	/**
	 * Set by stop() and read by the polling thread at the top of each pass, so a pass already
	 * running completes before the loop exits.
	 */
	private transient boolean closed = false;

	/**
	 * A null callback or a null or empty name list is ignored. When overrideExist is true, a later
	 * registration for a name replaces the earlier callback. When it is false, names before the
	 * duplicate in the list stay registered and the exception stops the rest.
	 */
	public void register(BNSCallback bnsCallback) {
		checkStart();
		if (bnsCallback == null) {
			return;
		}
		List<String> serviceNames = bnsCallback.getServiceNames();
		LOGGER.info("Do register callback for service names：" + serviceNames);
		if (serviceNames == null || serviceNames.isEmpty()) {
			return;
		}

		for (String serviceName : serviceNames) {

			if (callbackMapping.containsKey(serviceName) && !overrideExist) {
				throw new BNSException(
						BNSException.ErrorCode.BNS_INTERACT_TIMEOUT_ERROR,
						"service name '" + serviceName
								+ "' to register already exist");
			}
			LOGGER.info("Register callback for service name:'" + serviceName
					+ "'");
			callbackMapping.put(serviceName, bnsCallback);
		}

	}

	private void checkStart() {
		if (executor == null) {
			throw new BNSException(
					BNSException.ErrorCode.BNS_INPUT_ERROR_PARAM,
					"expireExecutor is null please call start() first");
		}
	}

	/**
	 * Removes by service name, not by callback identity, so it also drops a different callback
	 * registered under the same name. The cached instances are dropped too, so a name registered
	 * again is called back on its next poll.
	 */
	public void unRegister(BNSCallback bnsCallback) {
		checkStart();
		if (bnsCallback == null) {
			return;
		}
		List<String> serviceNames = bnsCallback.getServiceNames();
		LOGGER.info("Do unRegister callback for service names：" + serviceNames);
		if (serviceNames == null || serviceNames.isEmpty()) {
			return;
		}

		for (String serviceName : serviceNames) {
			if (callbackMapping.remove(serviceName) != null) {
				LOGGER.info("Unregister callback for service name:'"
						+ serviceName + "'");
			}
			localInstancesCache.remove(serviceName);
		}

	}

	public void unRegisterAll() {
		checkStart();
		callbackMapping.clear();
		localInstancesCache.clear();
	}

	/**
	 * Sets a 1000 ms connect and 5000 ms read timeout on the agent proxy. setBnsQueryAgentProxy
	 * replaces this proxy and these settings.
	 */
	public BNSCallbackProxy() {
		bnsQueryAgentProxy = BNSQueryAgentProxy.proxy();
		bnsQueryAgentProxy.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
		bnsQueryAgentProxy.setReadTimeout(DEFAULT_READ_TIME);
	}

	/**
	 * Only the first call creates the one-thread executor and submits this runnable; later calls
	 * do nothing, so at most one polling loop runs.
	 */
	public synchronized void start() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "BNSCallbackProxy-timer-thread");
				}
			});
			executor.execute(this);
		}
	}

	/**
	 * unRegisterAll checks the executor, so stop before start throws after closed has been set.
	 */
	public synchronized void stop() {
		closed = true;
		unRegisterAll();
		if (executor != null) {
			executor.shutdown();
		}
	}

	@Override
	public void run() {
		while (!closed) {
			if (callbackMapping.isEmpty()) {
				try {
					Thread.sleep(interval);
				} catch (Exception e) {
					LOGGER.debug(e.getMessage(), e);
				}
				continue;
			}
			long time = System.currentTimeMillis();
			// 每次都创建一个新的map，因为在后面的循环过程中值可能会有改变
			Map<String, BNSCallback> callbacks = new HashMap<String, BNSCallback>(
					callbackMapping);
			for (Iterator<Map.Entry<String, BNSCallback>> it = callbacks
					.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, BNSCallback> entry = it.next();

				String serviceName = entry.getKey();
				BNSCallback bnsCallback = entry.getValue();

				// This is null on the first poll for a name, so the first query always counts as a
				// change. An agent result of null becomes an empty list and an empty map, which is
				// not equal to null, so the callback still fires with an empty list.
				Map<String, Instance> cachedInstances = localInstancesCache
						.get(serviceName);
				List<Instance> instanceByService;
				try {
					instanceByService = bnsQueryAgentProxy
							.getInstanceByService(serviceName);
					// Instances that share a getServiceName() collapse to the last one. The change
					// test compares by that key and by Instance equality, while the callback still
					// gets the full list.
					Map<String, Instance> queryedInstance = new HashMap<String, Instance>();
					if (instanceByService == null) {
						instanceByService = new ArrayList<Instance>();
					} else {
						for (Instance instance : instanceByService) {
							queryedInstance.put(instance.getServiceName(),
									instance);
						}
					}
					if (!queryedInstance.equals(cachedInstances)) {
						// if changed then callback
						localInstancesCache.put(serviceName, queryedInstance);
						LOGGER.info("Call back change for service name '"
								+ serviceName + "'");
						bnsCallback.callback(serviceName, instanceByService);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Check found no change for service name '"
									+ serviceName + "'");
						}
					}

				} catch (Exception e) {
					// A failed query leaves the cache as it was, so the name is retried next pass.
					// A throwing callback happens after the cache was updated, so it is not
					// repeated until the set changes again. Either way, the other names in this
					// pass still run.
					LOGGER.debug(e.getMessage(), e.getCause());
				}
			}
			// This holds the elapsed time. With interval 1000 and a 300 ms pass, the thread sleeps
			// 700 ms; a pass of 1000 ms or more starts the next one at once.
			long timeToWait = System.currentTimeMillis() - time;
			if (timeToWait >= interval)
				continue;
			try {
				Thread.sleep(interval - timeToWait);
			} catch (Exception e) {
				LOGGER.debug(e.getMessage(), e.getMessage(), e.getCause());
			}
		}

	}

	public void setOverrideExist(boolean overrideExist) {
		this.overrideExist = overrideExist;
	}
	
	/**
	 * default is 1000
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setBnsQueryAgentProxy(BNSQueryAgentProxy bnsQueryAgentProxy) {
		this.bnsQueryAgentProxy = bnsQueryAgentProxy;
	}

	/**
	 * Returns a copy, so callers cannot alter the live mapping through it.
	 */
	protected Map<String, BNSCallback> getCallbackMapping() {
		return new HashMap<String, BNSCallback>(callbackMapping);
	}

}
