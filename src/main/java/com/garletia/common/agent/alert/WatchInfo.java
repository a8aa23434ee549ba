package com.garletia.common.agent.alert;

import com.garletia.common.agent.sla.SLA;

import java.io.Serializable;

/**
 * A watch for the agent to run: its type says what the agent checks, the SLA holds the limits and
 * the optional period says how often. The id is derived from the SLA id.
 */
public class WatchInfo<T extends SLA> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String watchType;
    private T sla;
    /**
     * Null leaves the period to the agent.
     */
    private Long periodMs;

    public WatchInfo(String watchType) {
        this.watchType = watchType;
    }

    /**
     * "watch(" + the SLA id + ")". The console rebuilds ids in this form to delete watches.
     */
    public String getId() {
        return "watch(" + getSLA().getId() + ")";
    }

    public String getWatchType() {
        return watchType;
    }

    public T getSLA() {
        return sla;
    }

    public void setSLA(T sla) {
        this.sla = sla;
    }

    public Long getPeriodMs() {
        return periodMs;
    }

    public void setPeriodMs(Long periodMs) {
        this.periodMs = periodMs;
    }

    @Override
    public String toString() {
        return getId() + " of type " + watchType;
    }
}
