/*
 * Holds mutable health-check settings with defaults of a 60-second period and both thresholds at
 * 3. The setters do no range checks, so zero or negative values are stored unchanged.
 */
package com.baidu.driver4j.bdrp.node.health;

import java.util.concurrent.TimeUnit;

/**
 * Criteria of node health: the checking period, and how many continuous failures disable a node.
 */
public class HealthCriteria {
    /**
     * The period is counted in this unit, so the defaults mean 60 seconds; changing only the unit
     * to MILLISECONDS would make it 60 ms.
     */
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    private long period = 60L;
    private int checkingFailThreshold = 3;
    private int disableThreshold = 3;

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public int getCheckingFailThreshold() {
        return checkingFailThreshold;
    }

    public void setCheckingFailThreshold(int checkingFailThreshold) {
        this.checkingFailThreshold = checkingFailThreshold;
    }

    public int getDisableThreshold() {
        return disableThreshold;
    }

    public void setDisableThreshold(int disableThreshold) {
        this.disableThreshold = disableThreshold;
    }
}
