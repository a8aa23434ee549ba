package com.garletia.console.alert;

import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.io.Serializable;

/**
 * What the user's alert indicator shows: the number of unread alerts and a page of the alerts
 * that are new to the user.
 */
public class AlertSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private long unread;
    private PagingLoadResult<RaisedAlert> newAlerts;

    /**
     * For RPC serialization.
     */
    public AlertSummary() {
    }

    public AlertSummary(long unread, PagingLoadResult<RaisedAlert> newAlerts) {
        this.unread = unread;
        this.newAlerts = newAlerts;
    }

    public long getUnread() {
        return unread;
    }

    public PagingLoadResult<RaisedAlert> getNewAlerts() {
        return newAlerts;
    }
}
