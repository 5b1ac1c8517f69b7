/*
 * Polls the group configuration on a background thread and pushes its balance strategy, timeout
 * and retry count into the node manager. The constructor only creates the thread; start() launches
 * it, and run() repeats updateConf() until stop() sets the closed flag. When updateConf() reports
 * a changed timeout, the loop refreshes the nodes while holding the node manager's monitor. stop()
 * does not interrupt the sleep, so the loop ends at its next check, up to one interval later.
 */
package com.baidu.driver4j.bdrp.bns;

import com.baidu.driver4j.bdrp.node.BnsGroupSupportsNodeManager;
import com.baidu.driver4j.bdrp.node.selector.RandomNodeSelector;
import com.baidu.driver4j.bdrp.node.selector.RoundRobbinNodeSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @ClassName: BnsGroupConfUpdater 
* @Description: bns 集群配置更新线程。
* 				1. 集群配置通过集群query_group接口获得的进行更新。
* 				2. 配置包括： 负载均衡策略、读超时、写超时、重试次数
* 				3. 超时时间变更时强制刷新bns节点
 */
public class BnsGroupConfUpdater implements Runnable{
	
	private static final Logger logger = LoggerFactory.getLogger(BnsGroupConfUpdater.class);
	private Thread bnsGroupConfUpdateThread;
	/**
	 * Milliseconds between the starts of two rounds, 1000 unless changed through
	 * setBnsGroupConfUpdateInterval.
	 */
	private int bnsGroupConfUpdateInterval = 1000;
	/**
	 * Volatile so that a stop() called from another thread is seen by the polling loop.
	 */
	private volatile boolean closed = false;
	private BnsGroupSupportsNodeManager nodeManager;

	public BnsGroupConfUpdater(BnsGroupSupportsNodeManager nodeManager) {
		// The thread runs this object's run(); it does not start until start() is called, and
		// Thread.start() may be called only once.
		this.bnsGroupConfUpdateThread = new Thread(this);
		this.nodeManager = nodeManager;
	}

	@Override
	public void run() {
		while(!closed){
			// Any exception from a round is logged and the loop carries on with the next round.
			try {
				long time = System.currentTimeMillis();
				boolean needForceRefesh = updateConf();
				if(needForceRefesh) {
					// Holding the manager's monitor keeps the forced refresh from interleaving
					// with other code that synchronizes on the same manager.
					synchronized(nodeManager) {
						nodeManager.refeshNodes(null, true);
					}
				}
				// The time the update took; the sleep subtracts it so each round starts roughly one
				// interval after the previous one started.
				long elapsedTime = System.currentTimeMillis() - time;
				// Example: with an interval of 1000 and an update that took 300, the thread sleeps
				// 700; if the update took 1000 or more, the next round starts at once.
				if (elapsedTime < bnsGroupConfUpdateInterval) {
					try {
						Thread.sleep(bnsGroupConfUpdateInterval - elapsedTime);
					} catch (Exception e) {
						logger.debug(e.getMessage(), e.getMessage(), e.getCause());
					}
				}
			} catch (Exception e) {
				logger.warn("BnsGroupConfUpdater update error : {}", e);
			}
		}
	}
	
	/**
	 * 更新BNS分组配置到nodeManager
	 * @return 返回是否需要强制刷新节点（超时时间变更时需要）
	 */
	public boolean updateConf() {
		boolean needForceRefesh = false;
		//1. 从bns分组配置中获取分组内服务负载均衡配置
		GroupIDCInstanceQuery groupQueryer = nodeManager.getBnsGroupInstanceQuery();
		// This reads the query's local group cache, so it returns null, and the round changes
		// nothing, until queryInstances has cached this service's group.
		BnsGroupConf bnsGroupConf = groupQueryer.getBnsGroupConf(nodeManager.getBnsService());
		if (bnsGroupConf == null) {
			return false;
		}
		//2. 获取超级策略中负载均衡配置，根据配置如果与当前负载均衡策略不同，则更新负载均衡策略；
		if (bnsGroupConf.getSuperStrategy() != null) {
			String balanceStrategy = (String) bnsGroupConf.getSuperStrategy().get("Balance");
			if (null != balanceStrategy && !"".equals(balanceStrategy.trim())) {
				// Only the exact values Random and RoundRobin switch the selector; the instanceof
				// checks mean a new selector is built only when the kind actually changes.
				if ("Random".equals(balanceStrategy) && !(nodeManager.getNodeSelector() instanceof RandomNodeSelector)) {
					nodeManager.setNodeSelector(new RandomNodeSelector());
				} else if ("RoundRobin".equals(balanceStrategy) && !(nodeManager.getNodeSelector() instanceof RoundRobbinNodeSelector)) {
					nodeManager.setNodeSelector(new RoundRobbinNodeSelector());
				}
			}
		}
		//3. 获取子服务最大读写超时时间，如果与当前超时不同，更新超时时间
		int timeout = 0;
		// The timeout is the larger of the read and write timeouts, e.g. read 200 and write 500
		// give 500; null or non-positive values are ignored.
		if (bnsGroupConf.getServiceRtimeout() != null && bnsGroupConf.getServiceRtimeout() > timeout) {
			timeout = bnsGroupConf.getServiceRtimeout();
		}
		if (bnsGroupConf.getServiceWtimeout() != null && bnsGroupConf.getServiceWtimeout() > timeout) {
			timeout = bnsGroupConf.getServiceWtimeout();
		}
		// Zero means neither timeout was set, so the manager keeps its own; only a real change
		// asks for a forced refresh.
		if (timeout > 0 && timeout != nodeManager.getTimeout()) {
			nodeManager.setTimeout(timeout);
			needForceRefesh = true;
		}
		
		//4. 获取子服务重试次数
		if (bnsGroupConf.getServiceRetry() != null && bnsGroupConf.getServiceRetry() >= 0) {
			// Applied on every round, including a retry count of 0.
			this.nodeManager.setRetryCountOnError(bnsGroupConf.getServiceRetry());
		}
		
		return needForceRefesh;
	}
	public void stop(){
		closed = true;
	}
	
	public void start(){
		this.bnsGroupConfUpdateThread.start();
	}

	public void setBnsGroupConfUpdateInterval(int bnsGroupConfUpdateInterval) {
		this.bnsGroupConfUpdateInterval = bnsGroupConfUpdateInterval;
	}

}
