package com.garletia.common.agent.sla;

/**
 * An SLA broken when a watched value crosses a threshold. The threshold is kept as text and read
 * by the agent as a number; fireOnce makes the watch fire only once until the value recovers.
 */
public class ThresholdSLA extends SLA {

    private static final long serialVersionUID = 1L;

    private String threshold;
    private boolean fireOnce;

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    /**
     * A null threshold leaves the SLA without one.
     */
    public void setThreshold(Integer threshold) {
        this.threshold = threshold != null ? threshold.toString() : null;
    }

    public boolean isFireOnce() {
        return fireOnce;
    }

    public void setFireOnce(boolean fireOnce) {
        this.fireOnce = fireOnce;
    }
}
