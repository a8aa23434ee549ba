package com.garletia.common.agent.jmx;

import java.io.Serializable;

/**
 * Tells the agent to sample one JMX attribute every period milliseconds, as the statistic of the
 * chart with the given id. With trackDelta the change since the last sample is recorded instead.
 */
public class JmxCollectorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String objectName;
    private String attribute;
    private long period;
    private boolean trackDelta;

    public JmxCollectorInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isTrackDelta() {
        return trackDelta;
    }

    public void setTrackDelta(boolean trackDelta) {
        this.trackDelta = trackDelta;
    }
}
