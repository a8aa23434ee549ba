package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

import java.io.Serializable;

/**
 * What the agent records when a watch trips: the watch type, the SLA that was broken, where it was
 * broken and when. The console collects these with AlertService.getAndClear.
 */
public class AlertInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alertType;
    private SLA sla;
    private String source;
    private long timestamp;

    /**
     * The type of the watch that tripped. The console picks its AlertInfoTransformer by it.
     */
    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
