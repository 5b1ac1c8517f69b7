/*
 * Holds two counts of consecutive failures for one node and reports it healthy only while both are
 * below their HealthCriteria thresholds. The checking-failure count is atomic and is driven by the
 * health checker. The other count is raised by recordFailure, cleared by recordSuccess, and also
 * cleared by refreshFailureCount at most once per configured period.
 */
package com.baidu.driver4j.bdrp.node.health;

import java.util.concurrent.atomic.AtomicInteger;

public class HealthStatus {

    private HealthCriteria healthCriteria = new HealthCriteria();
    private AtomicInteger continuousCheckingFailureCount = new AtomicInteger(0);
    private int continuousFailureCount = 0;
    /**
     * Set at construction, so the first refresh window is measured from when the status was
     * created.
     */
    private long lastRefreshTimeStamp = System.currentTimeMillis();
    public HealthStatus() {

    }

    public HealthStatus(HealthCriteria healthCriteria) {
        this.healthCriteria = healthCriteria;
    }

    /**
     * Both limits are strict, so with a checking threshold of 3, a count of 3 already makes the
     * node unhealthy.
     */
    public boolean isHealth() {
        return isHealthCheckingFailureCountUnderThreshold() && isFailureCountUnderThreshold();
    }

    public boolean isHealthCheckingFailureCountUnderThreshold() {
        return continuousCheckingFailureCount.intValue() < healthCriteria.getCheckingFailThreshold();
    }

    public boolean isFailureCountUnderThreshold() {
        return continuousFailureCount < healthCriteria.getDisableThreshold();
    }

    /**
     * refresh continuousFailureCount to 0
     */
    public boolean refreshFailureCount() {
        // With period 1 and TimeUnit.MINUTES the window is 60000 ms; at 59000 ms since the last
        // reset the method returns false, and at 60000 ms it resets.
        long currentTimeStamp = System.currentTimeMillis();
        long duration = currentTimeStamp - lastRefreshTimeStamp;
        // Resets once at least one period has passed since the last reset; sooner it returns false.
        if (healthCriteria.getTimeUnit().toMillis(healthCriteria.getPeriod()) <= duration) {
            continuousFailureCount = 0;
            lastRefreshTimeStamp = currentTimeStamp;
            return true;
        } else {
            return false;
        }
    }

    public void resetCheckingFailureCount() {
        this.continuousCheckingFailureCount.set(0);
    }

    public void recordCheckingFailure() {
        this.continuousCheckingFailureCount.incrementAndGet();
    }

    public void recordSuccess() {
        continuousFailureCount = 0;
    }

    public void recordFailure() {
        continuousFailureCount++;
    }

    public void setHealthCriteria(HealthCriteria healthCriteria) {
        this.healthCriteria = healthCriteria;
    }
}
